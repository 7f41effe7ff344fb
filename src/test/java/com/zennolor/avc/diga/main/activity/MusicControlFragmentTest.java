package com.zennolor.avc.diga.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;

import com.zennolor.avc.diga.main.HomeRecorder;
import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.StandIns;
import com.zennolor.avc.diga.moj.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import app.dlna.control.DlnaManager;
import standin.platform.RealTabHost;

/** The music remote (J25): the page's showMusicControl opens the recorder's own music-control page, found on the LAN. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class MusicControlFragmentTest {

    @Before
    public void setUp() throws Exception {
        HomeRecorder.paired();
    }

    @After
    public void tearDown() {
        StandIns.stopAll();
    }

    @Test
    public void showMusicControlLoadsTheRecordersPage() throws Exception {
        MOJBrowserActivity activity = Robolectric.buildActivity(MOJBrowserActivity.class).setup().get();
        assertTrue(MOJBrowserActivityTest.callBridge(activity.findViewById(R.id.moj_webview),
                "{\"_className\":\"mojIf\",\"_methodName\":\"showMusicControl\",\"deviceId16\":\""
                        + StandIns.recorder.getDeviceId16() + "\"}"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_music_control).getVisibility());

        ShadowWebView page = Shadows.shadowOf((WebView) activity.findViewById(R.id.music_control_webview));
        HomeRecorder.waitFor(() -> page.getLastLoadedUrl() != null || page.getLastLoadDataWithBaseURL() != null, page);
        assertEquals("http://" + StandIns.recorder.getAddress().split(":")[0] + "/m", page.getLastLoadedUrl());
    }

    /** Back while the recorder is still being looked up: the page stays blank when the lookup ends. */
    @Test
    public void backDuringTheLookupKeepsTheBlankPage() throws Exception {
        MOJBrowserActivity activity = Robolectric.buildActivity(MOJBrowserActivity.class).setup().get();
        ShadowWebView page = Shadows.shadowOf((WebView) activity.findViewById(R.id.music_control_webview));
        DlnaManager dlna = ((MOJApplication) activity.getApplication()).getDlnaManager();
        Thread lookup;
        // The lookup waits for the device search, which waits while this test holds the manager.
        synchronized (dlna) {
            assertTrue(MOJBrowserActivityTest.callBridge(activity.findViewById(R.id.moj_webview),
                    "{\"_className\":\"mojIf\",\"_methodName\":\"showMusicControl\",\"deviceId16\":\""
                            + StandIns.recorder.getDeviceId16() + "\"}"));
            Thread[] found = new Thread[1];
            HomeRecorder.waitFor(() -> (found[0] = lookupThread()) != null);
            lookup = found[0];
            activity.onBackPressed();
            assertEquals("about:blank", page.getLastLoadedUrl());
        }
        lookup.join(30000);
        ShadowLooper.idleMainLooper();
        assertEquals("about:blank", page.getLastLoadedUrl());
    }

    private static Thread lookupThread() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : e.getValue()) {
                if (frame.getClassName().startsWith(MusicControlFragment.class.getName())) return e.getKey();
            }
        }
        return null;
    }
}
