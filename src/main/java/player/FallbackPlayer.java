/*
 * Adapts a base player to a controller-driven stream. setDataSource resolves the URL through the
 * controller and passes the result to the base player; seekTo stores a start offset so reported
 * positions are absolute; start, pause and stop are forwarded to the controller as well. Resume
 * points are read from and written to the selected device over HTTP when it reports the "MC_RP"
 * capability, and items whose storage type is "temp" are saved through the API client instead. A
 * resume acquired in openSource is released by release, so openSource and seekTo are meant to run
 * before setDataSource.
 */
package player;

import com.zennolor.avc.diga.main.MOJApplication;

import app.device2.DeviceRecord;
import app.dlna.control3.DmpRetryConfig;
import app.parse.ConnectionState;
import app.parse.MediaItem;
import app.ui.AppUtils;

import java.util.ArrayList;

public class FallbackPlayer extends BasePlayer {
    /**
     * Start position last passed to seekTo. getCurrentPosition adds it to the base player's
     * relative position: an offset of 60000 and a base position of 5000 report 65000.
     */
    private int seekOffset = 0;
    /**
     * Set only when acquireResume succeeded, so release calls releaseResume once for each
     * successful acquisition and then clears it.
     */
    private boolean resumeApplied = false;

    @Override
    public ArrayList<Integer> getChapterTimes(String filePath) {
        return controller.getContentIndexes(filePath);
    }

    @Override
    public String getLengthSeconds(String filePath) {
        // Stays null when the device lacks the "MC_RP" capability or when any of the address, path
        // or port is null.
        String result = null;
        DeviceRecord device = app.findSelectedItem();
        if (device.session.hasDeviceCap("MC_RP")) {
            String addr = app.getIpAddress();
            String path = device.session.getControlPath();
            String port = device.session.getControlPort();
            if (addr != null && path != null && port != null) {
                String url = "http://" + addr + ":" + port + path;
                String sec = app.getServiceHub().getResumePoint(url, filePath);
                // The value is the device's stored resume point for the file, converted to whole
                // seconds by integer division, so 83999 ms becomes "83".
                int sec2 = AppUtils.parseTimecodeToMillis(sec) / 1000;
                result = String.valueOf(sec2);
            }
        }

        return result;
    }

    // Position reported by the player is relative to the seek offset the stream was opened at
    @Override
    public int getCurrentPosition() {
        return seekOffset + super.getCurrentPosition();
    }

    @Override
    public int getStartOffset() {
        return seekOffset;
    }

    @Override
    public int openSource(boolean resume, String filePath, String name) {
        int result = 0;

        if (resume) {
            // A negative result counts as failure: resumeApplied stays false and the value is
            // handed back to the caller unchanged.
            result = controller.acquireResume(filePath, name);
            if (result >= 0) {
                resumeApplied = true;
            }
        }

        return result;
    }

    @Override
    public void pause() {
        super.pause();
        controller.notifyPause();
    }

    /**
     * Unlike NativePlayer, no downloadTaskHandler record is updated here.
     */
    @Override
    public void onChunkSaved(String key, String chapters, ConnectionState system, MediaItem content) {
        // Items with storage type "temp" go to the API client; anything else is sent to the device
        // only when it has the capability and a complete endpoint, and is otherwise not saved at
        // all.
        if ("temp".equals(content.storageType)) {
            MOJApplication app = (MOJApplication) context;
            app.getDigaApiClient().saveResumePoint(chapters, content, system);
        }
        else {
            MOJApplication app = (MOJApplication) context;
            if (app.findSelectedItem().session.hasDeviceCap("MC_RP")) {
                String addr = ((MOJApplication) context).getIpAddress();
                String path = ((MOJApplication) context).findSelectedItem().session.getControlPath();
                String port = ((MOJApplication) context).findSelectedItem().session.getControlPort();
                if (addr != null && path != null && port != null) {
                    String url = "http://" + addr + ":" + port + path;
                    ((MOJApplication) context).getServiceHub().setResumePoint(url, key, chapters);
                }
            }
        }
    }

    @Override
    public void release() {
        super.release();
        // The base player is released first, then the stream and the session are closed.
        controller.closeStream();
        controller.closeSession();

        if (resumeApplied) {
            controller.releaseResume();
            resumeApplied = false;
        }
    }

    @Override
    public void seekTo(int timestamp) {
        // Only records the position; the controller opens the stream there on the next
        // setDataSource, so a seek takes effect only when the source is opened again.
        seekOffset = timestamp;
        controller.setStartPosition(timestamp);
    }

    @Override
    public void setDataSource(String url) {
        try {
            controller.openSession();
            String newUrl = controller.resolveUrl(url);
            // A null resolution means no playable URL: a retry config carrying the controller's
            // retry limit and expiration goes to the command listener, and the base player never
            // gets a source.
            if (newUrl == null) {
                int max = controller.getMaxRetries();
                int expiration = controller.getExpiration();

                DmpRetryConfig tag = new DmpRetryConfig();
                tag.setValue(1);
                tag.setRetryCount(max);
                tag.setTimeoutSeconds(expiration);

                notifyCommand(tag);
                return;
            }

            super.setDataSource(newUrl);
        }
        catch (Exception ignore) {
        }
    }

    @Override
    public void start() {
        super.start();
        controller.notifyStart();
    }

    @Override
    public void stop() {
        // The controller is told about the stop before the base player stops, while start notifies
        // it only after the base player has started.
        controller.notifyStop();
        super.stop();
    }
}
