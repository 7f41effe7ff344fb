package app.dlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.device2.DeviceRecord;
import app.epg.model.ContentDetail;
import app.parse.MediaItem;
import app.remote.DigaApiClientTest;

import com.zennolor.avc.diga.main.HomeRecorder;
import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.StandIns;
import com.zennolor.avc.diga.moj.R;

import java.io.File;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** Downloads: a recording taken out from queued to done (row and file), one cancelled while it runs, one refused for lack of space. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskHandlerTest {

    private MOJApplication app;
    private DownloadTaskHandler downloads;
    /** Every state a task went through, by record id; and its last message. */
    private final Map<Integer, List<Integer>> states = new ConcurrentHashMap<>();
    private final Map<Integer, String> messages = new ConcurrentHashMap<>();

    @Before
    public void setUp() throws Exception {
        app = HomeRecorder.paired();
        // Signed in, with the recorders' capabilities (takeout qualities) the browser screen then fetches.
        DigaApiClientTest.signIn(app.getDigaApiClient());
        app.getDigaApiClient().fetchStatus();
        downloads = app.getDownloadTaskHandler();
        downloads.addTaskListener((id, item, state, progress, message) -> {
            states.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>()).add(state);
            messages.put(id, message);
        });
    }

    @After
    public void tearDown() {
        StandIns.stopAll();
    }

    @Test
    public void downloadsARecordingFromQueuedToDone() {
        int id = enqueueFirstTitle();
        HomeRecorder.waitFor(() -> last(id) == 3, states);

        assertEquals(1, (int) states.get(id).get(0));
        assertTrue(states.get(id).toString(), states.get(id).contains(2));
        assertEquals(2, downloads.getRecordById(id).status);
        File dir = new File(downloads.getDownloadDirPath(), String.format("%08x", id));
        assertEquals(30L * 50 * 188, new File(dir, "content.ts").length());
        assertTrue(new File(dir, "chap.dat").length() > 0);
    }

    @Test
    public void cancelsARunningDownload() {
        StandIns.recorder.setChunkDelayMs(100);
        int id = enqueueFirstTitle();
        HomeRecorder.waitFor(() -> last(id) == 2, states);

        downloads.cancelDownload(id, false);
        HomeRecorder.waitFor(() -> last(id) == 6, states);
        assertEquals(app.getString(R.string.download_canceled), messages.get(id));
        assertNull(downloads.getRecordById(id));
        assertFalse(new File(downloads.getDownloadDirPath(), String.format("%08x/content.ts", id)).exists());
    }

    @Test
    public void refusesADownloadWithoutFreeSpace() {
        // External storage on a file system with no free space (procfs reports none).
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/proc"));
        int id = enqueueFirstTitle();
        HomeRecorder.waitFor(() -> last(id) == 4, states);

        assertEquals(app.getString(R.string.not_enough_space_on_storage), messages.get(id));
        assertEquals(4, downloads.getRecordByStatus(id, 4).status);
        assertFalse(states.get(id).contains(2));
    }

    @Test
    public void keepsTheChosenQualityOfADownloadFromTheRecordingList() {
        // Queued as the recording list queues it (auto-delete, not manual, silent), in the quality
        // the user chose; the takeout list's quality index names the other one.
        int id = enqueueFirstTitle(true, false, true);
        HomeRecorder.waitFor(() -> last(id) == 3 || last(id) == 4, states);

        assertEquals(messages.get(id), 3, last(id));
        assertEquals("TVGA650", downloads.getRecordById(id).quality);
    }

    private int enqueueFirstTitle() {
        return enqueueFirstTitle(false, true, false);
    }

    /**
     * Queues the recorder's first title as the automatic download does: the takeout list entry,
     * made a MediaItem, queued in the export quality.
     */
    private int enqueueFirstTitle(boolean autoDelete, boolean manual, boolean silent) {
        DeviceRecord device = app.findSelectedItem();
        ContentDetail detail = app.getDigaApiClient()
                .buildRequestA(null, null, null, null, 0, 1, app.getIpAddress(), device.session.getRsregPort()).items.get(0);
        MediaItem item = new MediaItem();
        item.setFromContent(device.session.getDeviceId(), detail);
        int id = downloads.enqueueDownload(detail.origin, detail.sourceTag, item, "TVGA650", autoDelete, manual, silent);
        assertTrue(id > 0);
        return id;
    }

    private int last(int id) {
        List<Integer> seen = states.get(id);
        return seen == null || seen.isEmpty() ? 0 : seen.get(seen.size() - 1);
    }
}
