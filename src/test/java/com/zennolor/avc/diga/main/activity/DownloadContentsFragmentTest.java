package com.zennolor.avc.diga.main.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.zennolor.avc.diga.main.HomeRecorder;
import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.StandIns;
import com.zennolor.avc.diga.moj.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** One recorder's downloads list: the recorder's downloaded recordings listed under its name while it is out of reach. */
@RunWith(RobolectricTestRunner.class)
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
}
