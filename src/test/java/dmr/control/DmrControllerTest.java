package dmr.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import app.parse.ConnectionState;
import app.parse.MediaItem;

import com.zennolor.avc.diga.main.HomeRecorder;
import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.StandIns;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Playing to a TV: a recording sent to the renderer, then pause, play, seek and stop, with the TV's state read back after each. */
@RunWith(RobolectricTestRunner.class)
public class DmrControllerTest {

    private DmrController tv;
    private ConnectionState request;

    @After
    public void tearDown() {
        if (tv != null) tv.release();
        StandIns.stopAll();
    }

    @Test
    public void sendsARecordingToTheTvAndControlsIt() throws Exception {
        MOJApplication app = HomeRecorder.paired();
        app.addToFavorites(app.findSelectedItem()); // the recorder's renderer chosen as the TV
        tv = app.getNotifier();
        tv.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        tv.onResume();
        // The page's listener hears from the renderer poller once it has found and subscribed to the TV.
        java.util.List<Integer> changes = new java.util.concurrent.CopyOnWriteArrayList<>();
        tv.addInfoChangeListener(changes::add);
        HomeRecorder.waitFor(() -> changes.size() > 1, changes);
        request = new ConnectionState("{\"deviceId16\":\"" + StandIns.recorder.getDeviceId16() + "\"}");
        MediaItem item = new MediaItem();
        item.parse("{\"type\":\"rec\",\"flags\":\"2\",\"deviceId16\":\"" + StandIns.recorder.getDeviceId16()
                + "\",\"folderId\":\"0\",\"itemId\":\"00000001\",\"title\":\"Stand-in recording\",\"duration\":\"30\"}");

        AtomicReference<Integer> started = new AtomicReference<>();
        tv.startRenderer(item, request, (r, target, code, flags) -> started.set(code));
        HomeRecorder.waitFor(() -> started.get() != null);
        assertEquals(0, (int) started.get());
        awaitState(1);

        assertEquals("0000000000", control(cb -> tv.pauseRenderer(request, cb)));
        awaitState(2);
        assertEquals("0000000000", control(cb -> tv.playRenderer(request, cb)));
        awaitState(1);
        assertEquals("1000000002", control(cb -> tv.seekRenderer("00:00:10", request, cb))); // seconds only
        assertEquals("0000000000", control(cb -> tv.seekRenderer("10", request, cb)));
        assertTrue(info().resultCode >= 10); // the position it reports, in seconds
        assertEquals("0000000000", control(cb -> tv.stopRenderer(request, cb)));
        awaitState(3);
    }

    /** Sends one control call and returns the result code it reports. */
    private static String control(Consumer<DmrController.Callback> call) {
        AtomicReference<Object[]> result = new AtomicReference<>();
        call.accept(args -> result.set(args));
        HomeRecorder.waitFor(() -> result.get() != null);
        return (String) result.get()[1];
    }

    /** Reads the TV's transport state back (the info request's status) until it is expected; its events arrive asynchronously. */
    private void awaitState(int expected) {
        java.util.List<Integer> seen = new java.util.ArrayList<>();
        HomeRecorder.waitFor(() -> seen.add(info().status) && seen.get(seen.size() - 1) == expected, seen);
    }

    /** The TV's state as the info request reports it (status, position in resultCode). */
    private DmrController.Result info() {
        AtomicReference<DmrController.Result> info = new AtomicReference<>();
        tv.getRendererInfo(request, (r, code, result) -> info.set((DmrController.Result) result));
        HomeRecorder.waitFor(() -> info.get() != null);
        return info.get();
    }
}
