package com.zennolor.avc.diga.main.activity;

import static com.zennolor.avc.diga.main.activity.RecListFragment2Test.recorded;
import static com.zennolor.avc.diga.main.activity.RecListFragment2Test.titles;
import static com.zennolor.avc.diga.main.activity.RecListFragment2Test.waitFor;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennolor.avc.diga.main.HomeRecorder;
import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.StandIns;
import com.zennolor.avc.diga.moj.R;

import java.util.Arrays;

import app.dlc.ContentRecord;
import app.dlc.DownloadTaskHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.cloud.CloudServer;
import standin.platform.RealTabHost;

/** Drama series: the series of a recorder, opening one, playing its title or adding it to watch later, the empty list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class RecListFragmentTest {
    private MOJBrowserActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        StandIns.startAll();
        HomeRecorder.paired();
        MOJBrowserActivityTest.signIn();
        activity = Robolectric.buildActivity(MOJBrowserActivity.class).setup().get();
        // The portal's page has loaded before the user goes on from it.
        MOJBrowserActivityTest.waitForPage(activity, StandIns.cloud.getBaseUrl() + "portal/");
        list = activity.findViewById(R.id.fragment_drama).findViewById(R.id.program_list);
    }

    @After
    public void tearDown() {
        StandIns.stopAll();
    }

    /** Opens the screen as the portal's showDramaSeries call does, for the registered recorder. */
    private void open() throws Exception {
        MOJBrowserActivityTest.callBridge(activity.findViewById(R.id.moj_webview), "{\"_className\":\"mojIf\","
                + "\"_methodName\":\"showDramaSeries\",\"deviceId16\":\"" + CloudServer.RECORDER_DEVICE_ID16 + "\",\"update\":\"1\"}");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_drama).getVisibility());
    }

    /** Opens the screen, checks its series list and opens the newest series (M0002) to its titles. */
    private void openNewestSeries() throws Exception {
        open();
        // Each series under its newest title, newest series first.
        waitFor(() -> titles(list).size() == 3);
        assertEquals(Arrays.asList(recorded("M0002", true).get(0), recorded("M0001", true).get(0),
                recorded("M0003", true).get(0)), titles(list));

        list.getAdapter().getView(0, null, list).performClick();
        waitFor(() -> titles(list).equals(recorded("M0002", false)));
        Thread.sleep(600); // the list takes no tap within 500 ms of the last one
    }

    @Test
    public void listsTheSeriesAndPlaysATitleOfOne() throws Exception {
        openNewestSeries();
        // The opened series' header shows the thumbnail the recorder serves for it.
        ImageView thumbnail = activity.findViewById(R.id.fragment_drama).findViewById(R.id.summary_thumbnail);
        waitFor(() -> thumbnail.getVisibility() == View.VISIBLE);
        Bitmap shown = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
        assertEquals("160x90", shown.getWidth() + "x" + shown.getHeight()); // the stand-in's image, not the 24 px fallback
        View firstTitle = list.getAdapter().getView(1, null, list);
        firstTitle.findViewById(R.id.program_menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.overflow_play_top).performClick();
        RecListFragment2Test.assertPlaying(activity);
    }

    @Test
    public void downloadStartsFromATitleOfASeries() throws Exception {
        StandIns.recorder.setChunkDelayMs(100);
        MOJApplication app = (MOJApplication) activity.getApplication();
        app.getDigaApiClient().fetchStatus(); // the recorder's takeout qualities, as once signed in
        openNewestSeries();
        View row = null;
        for (int i = 1; row == null; i++) {
            View view = list.getAdapter().getView(i, null, list);
            row = view.findViewById(R.id.btn_download_Layout).getVisibility() == View.VISIBLE ? view : null;
        }
        RecListFragment.RecItemHolder holder = (RecListFragment.RecItemHolder) row.getTag();
        row.findViewById(R.id.btn_download_img).performClick();
        waitFor(() -> holder.transferId > 0);

        // The handler runs the task for the recorder's copy of the row's programme.
        DownloadTaskHandler downloads = app.getDownloadTaskHandler();
        waitFor(() -> downloads.findTaskById(holder.transferId).getState() == 2);
        ContentRecord record = downloads.getRecordByStatus(holder.transferId, 1);
        assertEquals("M0002", StandIns.cloud.recordings.stream().filter(r -> r.title.equals(record.title)).findFirst().get().matomeId);
        assertEquals(holder.entry.startMillis / 1000, record.startMillis / 1000);
    }

    @Test
    public void addToWatchLaterFromATitlesMenu() throws Exception {
        openNewestSeries();
        View firstTitle = list.getAdapter().getView(1, null, list);
        String requestId = ((RecListFragment.RecItemHolder) firstTitle.getTag()).entry.metadata.requestId;
        firstTitle.findViewById(R.id.program_menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.overflow_add_wal).performClick();
        waitFor(() -> StandIns.cloud.watchLater.stream().anyMatch(w -> requestId.equals(w.requestId)));
    }

    @Test
    public void emptyRecorderShowsTheEmptyText() throws Exception {
        StandIns.cloud.recordings.clear();
        open();
        TextView empty = activity.findViewById(R.id.fragment_drama).findViewById(R.id.program_nocontents);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(activity.getString(R.string.summarylist_nocontent), empty.getText().toString());
    }
}
