package com.zennolor.avc.diga.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.dlc.ContentRecord;
import app.dlc.DlcDatabase;

import com.zennolor.avc.diga.main.HomeRecorder;
import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.StandIns;
import com.zennolor.avc.diga.moj.R;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.platform.RealTabHost;

/** Downloads list: all downloads listed, one deleted from its row's menu (files gone, row no longer finished), and one played from its row. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class AllDownloadContentsFragmentTest {

    @After
    public void tearDown() {
        StandIns.stopAll();
    }

    @Test
    public void listsDownloadsAndDeletesOne() throws Exception {
        MOJApplication app = HomeRecorder.paired();
        ContentRecord first = HomeRecorder.downloaded(app, "First recording");
        HomeRecorder.downloaded(app, "Second recording");

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AllDownloadContentsFragment list = new AllDownloadContentsFragment();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();
        list.activate(false, true, StandIns.recorder.getDeviceId16());
        ShadowLooper.idleMainLooper();

        ListView rows = host.findViewById(R.id.dlc_program_list);
        assertEquals(2, rows.getAdapter().getCount());
        View row = row(rows, "First recording");

        row.findViewById(R.id.dlc_overflow_img).performClick();
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.overflow_delete).performClick();
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(1, rows.getAdapter().getCount());
        assertNull(app.getDownloadTaskHandler().getRecordById(first.id));
        assertEquals(3, app.getDownloadTaskHandler().getRecordByStatus(first.id, 3).status);
        assertFalse(new File(app.getDownloadTaskHandler().getDownloadDirPath(), String.format("%08x", first.id)).exists());
    }

    @Test
    public void tappingADownloadedRowPlaysItsFile() throws Exception {
        MOJApplication app = HomeRecorder.paired();
        MOJBrowserActivityTest.signIn();
        ContentRecord record = HomeRecorder.downloaded(app, "First recording");
        // The recorder's resume point, which the download stores with the record (12 s).
        new DlcDatabase(app).updateResumePoint(record.id, 12000);
        MOJBrowserActivity activity = Robolectric.buildActivity(MOJBrowserActivity.class).setup().get();

        // The portal opens all downloads; a tap on the row plays its file on the phone from the
        // stored resume point.
        MOJBrowserActivityTest.callBridge(activity.findViewById(R.id.moj_webview),
                "{\"_className\":\"mojIf\",\"_methodName\":\"showAllExportContentList\",\"update\":\"1\"}");
        ShadowLooper.idleMainLooper();
        ListView rows = activity.findViewById(R.id.fragment_alldlc).findViewById(R.id.dlc_program_list);
        row(rows, record.title).findViewById(R.id.linearLayout).performClick();
        RecListFragment2Test.assertPlayingDownload(activity, record);
        assertEquals(12, app.getDlnaPlayerController().getCurrentItem().startSec);
    }

    /** The list's row showing title. */
    private static View row(ListView rows, String title) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            if (title.contentEquals(((TextView) row.findViewById(R.id.dlc_text_title)).getText())) return row;
        }
        throw new AssertionError("no row " + title);
    }
}
