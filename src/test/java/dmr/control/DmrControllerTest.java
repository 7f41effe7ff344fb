package dmr.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.zennolor.avc.diga.main.HomeRecorder;
import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.StandIns;
import com.zennolor.avc.diga.main.activity.MOJBrowserActivity;
import com.zennolor.avc.diga.main.activity.MOJBrowserActivityTest;
import com.zennolor.avc.diga.moj.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import standin.platform.RealTabHost;

/** Playing to a TV from the portal: a recording sent to the renderer, then pause, play, seek and stop, with the TV's state read back after each. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class DmrControllerTest {

    private WebView web;

    @After
    public void tearDown() {
        StandIns.stopAll();
    }

    @Test
    public void sendsARecordingToTheTvAndControlsIt() throws Exception {
        MOJApplication app = HomeRecorder.paired();
        MOJBrowserActivityTest.signIn();
        app.setRendererItem(app.findSelectedItem()); // the recorder's renderer chosen as the TV
        // The browser screen searches the network again as it starts, then watches the TV.
        MOJBrowserActivity activity = Robolectric.buildActivity(MOJBrowserActivity.class).setup().get();
        web = activity.findViewById(R.id.moj_webview);

        // The portal's item: a recording of the recorder, played from its start.
        JSONObject started = call("startRenderer", "\"type\":\"rec\",\"sourceType\":\"rec\",\"flags\":\"2\","
                + "\"deviceId16\":\"" + StandIns.recorder.getDeviceId16() + "\",\"folderId\":\"0\","
                + "\"itemId\":\"00000001\",\"title\":\"Stand-in recording\",\"duration\":\"30\",\"resumePosition\":\"0\"");
        assertEquals(started.toString(), "0000000000", started.getString("reason"));
        assertEquals(3, started.getInt("capability") & 3); // a recording's capabilities (bits 1 and 2)
        awaitState("playing");

        assertEquals("0000000000", call("pauseRenderer", "").getString("reason"));
        awaitState("paused");
        assertEquals("0000000000", call("playRenderer", "").getString("reason"));
        awaitState("playing");
        assertEquals("1000000002", call("seekRenderer", "\"seekPoint\":\"00:00:10\"").getString("reason")); // seconds only
        assertEquals("0000000000", call("seekRenderer", "\"seekPoint\":\"10\"").getString("reason"));
        assertTrue(info().getInt("currentPoint") >= 10); // the position it reports, in seconds
        assertEquals("1000000002", call("setRendererVolume", "\"volume\":\"loud\"").getString("reason")); // a number only
        assertEquals("0000000000", call("stopRenderer", "").getString("reason"));
        awaitState("stopped");
    }

    /** Sends one bridge call for the recorder (params: more JSON members) and returns the page's reply. */
    private JSONObject call(String method, String params) throws Exception {
        String reply = "on" + method;
        web.loadUrl("about:blank");
        MOJBrowserActivityTest.callBridge(web, "{\"_className\":\"mojIf\",\"_methodName\":\"" + method
                + "\",\"_outputFunc\":\"" + reply + "\",\"deviceId16\":\"" + StandIns.recorder.getDeviceId16() + "\""
                + (params.isEmpty() ? "" : "," + params) + "}");
        String prefix = "javascript:" + reply + "(";
        HomeRecorder.waitFor(() -> String.valueOf(Shadows.shadowOf(web).getLastLoadedUrl()).startsWith(prefix));
        String url = Shadows.shadowOf(web).getLastLoadedUrl();
        return new JSONObject(url.substring(prefix.length(), url.length() - 2));
    }

    /** Reads the TV's state back (getRendererInfo) until it is expected; its events arrive asynchronously. */
    private void awaitState(String expected) {
        List<String> seen = new ArrayList<>();
        HomeRecorder.waitFor(() -> seen.add(info().optString("state")) && seen.get(seen.size() - 1).equals(expected), seen);
    }

    /** The TV's state as the portal's getRendererInfo reads it. */
    private JSONObject info() {
        try {
            return call("getRendererInfo", "");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
