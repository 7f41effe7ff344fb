package player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zennolor.avc.diga.main.HomeRecorder;
import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.StandIns;
import com.zennolor.avc.diga.main.service.MOJService;
import com.zennolor.avc.diga.moj.R;

import app.dlc.ContentRecord;
import app.parse.MediaItem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Playing on the phone: a recording streamed from the recorder starts and brings up the media service; a stream that fails reaches the error message. */
@RunWith(RobolectricTestRunner.class)
public class DlnaPlayerControllerTest {

    private final List<String> events = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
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
    public void playsADownloadedRecordingOffline() throws Exception {
        MOJApplication app = HomeRecorder.paired();
        ContentRecord record = HomeRecorder.downloaded(app, "Stand-in recording");

        // As the downloads list hands its row to the player.
        MediaItem item = new MediaItem();
        item.setFromRecord(record);
        DlnaPlayerController player = app.getScheduler();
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
}
