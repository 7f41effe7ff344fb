package app.thumbnail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.connection.ConnectionThread;
import app.parse.ConnectionState;
import app.parse.MediaItem;

import com.zennolor.avc.diga.main.HomeRecorder;
import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.StandIns;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Thumbnails: a recording's thumbnail fetched from the paired recorder and served by the local httpd; a missing one reported. */
@RunWith(RobolectricTestRunner.class)
public class ThumbnailTaskHandlerTest {

    @After
    public void tearDown() {
        StandIns.stopAll();
    }

    @Test
    public void fetchesAThumbnailAndServesItLocally() throws Exception {
        MOJApplication app = HomeRecorder.paired();
        // As the browser screen does on showing its content: httpd up, connection attached.
        ThumbnailTaskHandler thumbnails = app.getThumbnailTaskHandler();
        thumbnails.start();
        app.getConnectionManager().attach(app);
        HomeRecorder.waitFor(() -> app.getConnectionManager().getStatus() == ConnectionThread.STATUS_CONNECTED_HOME);

        ConnectionState request = new ConnectionState("{\"deviceId16\":\"" + StandIns.recorder.getDeviceId16() + "\"}");
        String[] found = request(thumbnails, item("00000001"), request);
        assertEquals("0000000000", found[1]);
        HttpURLConnection connection = (HttpURLConnection) new URL(found[0]).openConnection();
        assertEquals(200, connection.getResponseCode());
        assertTrue(connection.getContentLength() > 0);
        assertEquals(found[0], thumbnails.getCachedUrl(item("00000001")));

        // A title the recorder does not hold: no image, no URL.
        String[] missing = request(thumbnails, item("000000ff"), request);
        assertEquals("3000000005", missing[1]);
        assertNull(missing[0]);
    }

    private static MediaItem item(String itemId) {
        MediaItem item = new MediaItem();
        item.parse("{\"type\":\"rec\",\"contentId\":\"c" + itemId + "\",\"folderId\":\"0\",\"itemId\":\"" + itemId + "\"}");
        return item;
    }

    /** Requests a thumbnail and waits for the callback: {url, result code}. */
    private static String[] request(ThumbnailTaskHandler thumbnails, MediaItem item, ConnectionState request) {
        AtomicReference<String[]> result = new AtomicReference<>();
        thumbnails.requestThumbnail(item, request, (url, code, i, m) -> result.set(new String[] {url, code}));
        HomeRecorder.waitFor(() -> result.get() != null);
        return result.get();
    }
}
