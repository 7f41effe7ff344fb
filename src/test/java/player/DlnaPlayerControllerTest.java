package player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zennolor.avc.diga.main.HomeRecorder;
import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.StandIns;
import com.zennolor.avc.diga.main.service.MOJService;
import com.zennolor.avc.diga.moj.R;

import app.connection.ConnectionThread;
import app.dlc.ContentRecord;
import app.parse.ConnectionState;
import app.parse.MediaItem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Playing on the phone: a recording streamed from the recorder (at home, or away over the P2P tunnel) starts and brings up the media service, leaves its resume point and play log when it ends; a stream or tunnel that fails reaches the error message. */
@RunWith(RobolectricTestRunner.class)
public class DlnaPlayerControllerTest {

    private final List<String> events = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        // As the player screen does on closing (an error has closed it already): the player lets
        // go of its connection, whose thread ends, so it does not act on the next test's recorder.
        if (events.contains("onStart") && events.stream().noneMatch(e -> e.startsWith("onError"))) {
            ((MOJApplication) RuntimeEnvironment.getApplication()).getDlnaPlayerController().finishPlayer();
            HomeRecorder.waitFor(() -> events.contains("onFinish"), events);
        }
        StandIns.stopAll();
    }

    @Test
    public void playsARecordingFromTheRecorder() throws Exception {
        MOJApplication app = HomeRecorder.paired();
        DlnaPlayerController player = HomeRecorder.play(app, "00000001", events);
        HomeRecorder.waitFor(() -> events.contains("onStart"), events);

        assertTrue(events.toString(), events.indexOf("onConnected") < events.indexOf("onStart"));
        assertTrue(player.isActive());
        Intent service = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(MOJService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void finishingPlaybackLeavesTheResumePointAndThePlayLog() throws Exception {
        MOJApplication app = HomeRecorder.paired();
        DlnaPlayerController player = HomeRecorder.play(app, "00000001", events);
        HomeRecorder.waitFor(() -> events.contains("onStart"), events);
        player.seekPlayer(12000);
        HomeRecorder.waitFor(() -> player.getPositionMs() == 12000, events);
        player.finishPlayer();

        // The recorder keeps where the title was left; the service gets the play log of the session.
        HomeRecorder.waitFor(() -> StandIns.cloud.lastRequest("dc/api/2016-10-05/playlog.do") != null, events);
        HomeRecorder.waitFor(() -> "0:00:12".equals(StandIns.recorder.getResumePoints().get("0-00000001")),
                StandIns.recorder.getResumePoints());
        JSONArray log = new JSONObject(StandIns.cloud.lastRequest("dc/api/2016-10-05/playlog.do").body).getJSONArray("playlog");
        assertEquals(12, log.getJSONObject(log.length() - 1).getInt("position"));
    }

    @Test
    public void playsADownloadedRecordingOffline() throws Exception {
        MOJApplication app = HomeRecorder.paired();
        ContentRecord record = HomeRecorder.downloaded(app, "Stand-in recording");

        // As the downloads list hands its row to the player.
        MediaItem item = new MediaItem();
        item.setFromRecord(record);
        DlnaPlayerController player = app.getDlnaPlayerController();
        HomeRecorder.listen(player, events);
        player.playItem(item, null, record.id);
        player.startPlayer();
        HomeRecorder.waitFor(() -> events.contains("onStart"), events);
        assertTrue(player.isTunerMode());
    }

    @Test
    public void aStreamThatFailsReachesTheErrorMessage() throws Exception {
        MOJApplication app = HomeRecorder.paired();
        HomeRecorder.play(app, "000000ff", events);
        HomeRecorder.waitFor(() -> events.stream().anyMatch(e -> e.startsWith("onError")), events);

        String error = events.stream().filter(e -> e.startsWith("onError")).findFirst().get();
        assertTrue(error, error.contains(app.getString(R.string.error_message_player_mediaplayer_err)));
        assertFalse(events.toString(), events.contains("onStart"));
    }

    @Test
    public void playsARecordingAwayFromHomeOverTheP2pTunnel() throws Exception {
        MOJApplication app = awayFromHome();
        DlnaPlayerController player = playRemotely(app);
        HomeRecorder.waitFor(() -> events.contains("onStart"), events);

        // Connected over the internet; the recorder's address is the tunnel's far end.
        assertEquals(ConnectionThread.STATUS_CONNECTED_INET, app.getConnectionManager().getStatus());
        assertEquals("127.0.0.1", app.getIpAddress());
        assertTrue(player.isActive());
    }

    @Test
    public void aRefusedTunnelReachesTheErrorMessage() throws Exception {
        MOJApplication app = awayFromHome();
        StandIns.recorder.stop();
        playRemotely(app);
        HomeRecorder.waitFor(() -> events.stream().anyMatch(e -> e.startsWith("onError")), events);

        String error = events.stream().filter(e -> e.startsWith("onError")).findFirst().get();
        assertTrue(error, error.contains(app.getString(R.string.error_message_mobile_and_device_err)));
        assertFalse(events.toString(), events.contains("onConnected"));
    }

    /** Paired, with its device ids from the cloud and a one-time key, then on mobile data, away from the recorder's LAN. */
    private static MOJApplication awayFromHome() throws Exception {
        MOJApplication app = HomeRecorder.paired();
        AtomicInteger auth = new AtomicInteger();
        app.getDigaApiClient().startAuth(auth::set);
        HomeRecorder.waitFor(() -> auth.get() == 1, auth);
        app.setCurrentOnetimeKey(StandIns.cloud.issueOnetimeKey());
        app.setIpAddress(null);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        return app;
    }

    /** As {@link HomeRecorder#play}, for a recording the recorder lets out of the home (flags bit 0 set). */
    private DlnaPlayerController playRemotely(MOJApplication app) {
        MediaItem item = new MediaItem();
        item.parse("{\"type\":\"rec\",\"sourceType\":\"rec\",\"flags\":\"3\",\"deviceId16\":\""
                + StandIns.recorder.getDeviceId16() + "\",\"folderId\":\"0\",\"itemId\":\"00000001\","
                + "\"title\":\"Stand-in recording\",\"duration\":\"30\"}");
        DlnaPlayerController player = app.getDlnaPlayerController();
        HomeRecorder.listen(player, events);
        player.playItem(item, new ConnectionState("{\"deviceId16\":\"" + StandIns.recorder.getDeviceId16() + "\"}"), 0);
        player.startPlayer();
        return player;
    }
}
