package com.zennolor.avc.diga.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.zennolor.avc.diga.main.HomeRecorder;
import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.StandIns;
import com.zennolor.avc.diga.moj.R;

import app.epg.model.OptionList;
import app.remote.DigaApiClientTest;

import standin.platform.RealTabHost;
import standin.recorder.RecorderServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** One recorder's downloads list: its downloaded recordings listed while it is out of reach; its downloadable titles listed and one downloaded from the list; a title downloaded there played from its row. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class DownloadContentsFragmentTest {

    @After
    public void tearDown() {
        StandIns.stopAll();
    }

    @Test
    public void listsTheRecordersDownloads() throws Exception {
        MOJApplication app = HomeRecorder.paired();
        HomeRecorder.downloaded(app, "First recording");
        HomeRecorder.downloaded(app, "Second recording");

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DownloadContentsFragment list = new DownloadContentsFragment();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();
        list.bindDevice(true, StandIns.recorder.getDeviceId16(), true, null);

        ListView rows = host.findViewById(R.id.dlc_program_list);
        HomeRecorder.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            titles.add(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.dlc_text_title)).getText().toString());
        }
        assertEquals(List.of("Second recording", "First recording"), titles);
        assertEquals(StandIns.recorder.getFriendlyName(),
                ((TextView) host.findViewById(R.id.dlc_friendly_name)).getText().toString());
    }

    @Test
    public void listsTheRecordersDownloadableTitlesAndDownloadsOne() throws Exception {
        MOJApplication app = HomeRecorder.paired();
        // Signed in, with the recorders' takeout qualities the browser screen fetches.
        DigaApiClientTest.signIn(app.getDigaApiClient());
        app.getDigaApiClient().fetchStatus();
        List<Integer> states = new CopyOnWriteArrayList<>();
        app.getDownloadTaskHandler().addTaskListener((id, item, state, progress, message) -> states.add(state));

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DownloadContentsFragment list = new DownloadContentsFragment();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();
        list.bindDevice(true, StandIns.recorder.getDeviceId16(), true, null);

        // Every title the recorder offers for takeout is listed, in its quality.
        List<String> offered = new ArrayList<>();
        for (RecorderServer.Title title : StandIns.recorder.getTitles()) offered.add(title.name);
        ListView rows = host.findViewById(R.id.dlc_program_list);
        HomeRecorder.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == offered.size());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < offered.size(); i++) {
            titles.add(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.dlc_text_title)).getText().toString());
        }
        Collections.sort(offered);
        Collections.sort(titles);
        assertEquals(offered, titles);
        OptionList qualities = app.findDevice(StandIns.recorder.getDeviceId16());
        android.view.View row = rows.getAdapter().getView(0, null, rows);
        assertEquals(qualities.getLabelForValue(qualities.getValueById(1)),
                ((TextView) row.findViewById(R.id.dlc_program_quality)).getText().toString());

        // Its download button, on a copy-once title, asks twice before it queues the title in the
        // row's quality; the download then runs to the end.
        for (RecorderServer.Title title : StandIns.recorder.getTitles()) title.dubbingCount = 1;
        row.findViewById(R.id.dlc_download_img).performClick();
        HomeRecorder.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog copyOnce = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.alert_download_copyonce_content), Shadows.shadowOf(copyOnce).getMessage().toString());
        copyOnce.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.alert_confirm_download_copyonce_content), Shadows.shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        HomeRecorder.waitFor(() -> states.contains(3), states);
        assertEquals(qualities.getValueById(1), app.getDownloadTaskHandler().listRecordsByDevice(StandIns.recorder.getDeviceId16()).get(0).quality);
    }

    @Test
    public void aTitleWithACommaIsListedWhole() throws Exception {
        MOJApplication app = HomeRecorder.paired();
        DigaApiClientTest.signIn(app.getDigaApiClient());
        app.getDigaApiClient().fetchStatus();
        StandIns.recorder.addTitle(new RecorderServer.Title("0", "00000009", "News, weather", 30));

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DownloadContentsFragment list = new DownloadContentsFragment();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();
        list.bindDevice(true, StandIns.recorder.getDeviceId16(), true, null);

        int offered = StandIns.recorder.getTitles().size();
        ListView rows = host.findViewById(R.id.dlc_program_list);
        HomeRecorder.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == offered);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < offered; i++) {
            titles.add(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.dlc_text_title)).getText().toString());
        }
        assertTrue(titles.toString(), titles.contains("News, weather"));
    }

    @Test
    public void aTitleDownloadedFromTheListPlaysItsFileOnTap() throws Exception {
        MOJApplication app = HomeRecorder.paired();
        MOJBrowserActivityTest.signIn();
        DigaApiClientTest.signIn(app.getDigaApiClient());
        app.getDigaApiClient().fetchStatus();
        List<Integer> states = new CopyOnWriteArrayList<>();
        app.getDownloadTaskHandler().addTaskListener((id, item, state, progress, message) -> states.add(state));
        MOJBrowserActivity activity = Robolectric.buildActivity(MOJBrowserActivity.class).setup().get();

        // The portal opens the recorder's downloads; a title is downloaded from its row, then a
        // tap on the row plays the downloaded file on the phone.
        MOJBrowserActivityTest.callBridge(activity.findViewById(R.id.moj_webview), "{\"_className\":\"mojIf\","
                + "\"_methodName\":\"showExportContentList\",\"deviceId16\":\"" + StandIns.recorder.getDeviceId16() + "\",\"update\":\"1\"}");
        ListView rows = activity.findViewById(R.id.fragment_dlc).findViewById(R.id.dlc_program_list);
        HomeRecorder.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        android.view.View row = rows.getAdapter().getView(0, null, rows);
        row.findViewById(R.id.dlc_download_img).performClick();
        HomeRecorder.waitFor(() -> states.contains(3), states);
        // The tap comes a moment later: the list takes no tap within half a second of the last.
        Thread.sleep(600);
        row.findViewById(R.id.linearLayout).performClick();
        RecListFragment2Test.assertPlayingDownload(activity,
                app.getDownloadTaskHandler().listRecordsByDevice(StandIns.recorder.getDeviceId16()).get(0));
    }
}
