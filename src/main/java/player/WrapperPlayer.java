/*
 * Uses the real MediaPlayer for playback while keeping the DLNA manager in step: pause, start and
 * release call the MediaPlayer method first and then the matching controller action, while stop
 * resets the browse first. setDataSource lets the controller filter the path first and hands only
 * a non-null result to MediaPlayer, otherwise reporting failure as a command. A seek offset is
 * kept here and added to the MediaPlayer position. openSource and release bracket the browse and
 * an optional transfer through two flags.
 */
package player;

import com.zennolor.avc.diga.main.MOJApplication;

import app.device2.DeviceRecord;
import app.dlna.control3.DmpRetryConfig;
import app.parse.ConnectionState;
import app.parse.MediaItem;
import app.ui.AppUtils;

import java.util.ArrayList;

public class WrapperPlayer extends BasePlayer {
    private int offset = 0;
    private boolean localCopy = false;
    private boolean opened = false;

    @Override
    public ArrayList<Integer> getChapterTimes(String path) {
        return controller.getContentIndexes(path);
    }

    @Override
    public String getLengthSeconds(String path) {
        DeviceRecord record = app.findSelectedItem();
        if (!record.session.hasDeviceCap("MC_RP")) {
            return null;
        }
        String host = app.getIpAddress();
        String controlPath = record.session.getControlPath();
        String port = record.session.getControlPort();
        if (host == null || controlPath == null || port == null) {
            return null;
        }
        String uri = "http://" + host + ":" + port + controlPath;
        String contentUri = app.getDlnaManager().getContentUrl(uri, path);
        int milli = AppUtils.parseTimecodeToMillis(contentUri);
        return String.valueOf(milli / 1000);
    }

    @Override
    public int getCurrentPosition() {
        // Example: seekTo(20000) followed by 3000 ms of MediaPlayer playback gives 23000, since
        // seekTo never moves MediaPlayer itself.
        return offset + super.getCurrentPosition();
    }

    @Override
    public int getStartOffset() {
        return offset;
    }

    @Override
    public int openSource(boolean state, String path, String name) {
        int count = controller.getContentAt(0);
        if (count >= 0) {
            opened = true;
            if (state) {
                // When getContentAt(0) succeeds and state is true, the transfer result replaces
                // the count; a negative transfer result still leaves opened true.
                count = controller.queryTransfer(path, name);
                if (count >= 0) {
                    localCopy = true;
                }
            }
        }
        return count;
    }

    @Override
    public void pause() {
        super.pause();
        controller.releaseBrowse();
    }

    @Override
    public void onChunkSaved(String uri, String path, ConnectionState state, MediaItem item) {
        // Temp chunks only save the resume point. Other chunks reach the device only when it has
        // MC_RP and host, control path and port are all known.
        if ("temp".equals(item.kind)) {
            ((MOJApplication) context).getDigaApiClient().saveResumePoint(path, item, state);
        } else {
            if (!((MOJApplication) context).findSelectedItem().session.hasDeviceCap("MC_RP")) {
                return;
            }
            String host = ((MOJApplication) context).getIpAddress();
            String controlPath = ((MOJApplication) context).findSelectedItem().session.getControlPath();
            String port = ((MOJApplication) context).findSelectedItem().session.getControlPort();
            if (host == null || controlPath == null || port == null) {
                return;
            }
            String controlUri = "http://" + host + ":" + port + controlPath;
            ((MOJApplication) context).getDlnaManager().browseContent(controlUri, uri, path);
        }
    }

    // override MediaPlayer methods

    @Override
    public void release() {
        // MediaPlayer release and listener removal come first. Then content is cleared and the
        // transfer and browse are closed, each guarded by a flag that is reset so it happens only
        // once.
        super.release();
        controller.clearContent();
        if (localCopy) {
            controller.getTransferId();
            localCopy = false;
        }
        if (opened) {
            controller.stopBrowse();
            opened = false;
        }
    }

    @Override
    public void seekTo(int msec) {
        offset = msec;
        controller.setContentIndex(offset);
    }

    @Override
    public void setDataSource(String path) {
        try {
            // Any exception, including one from MediaPlayer.setDataSource, is swallowed, so a
            // failure there reaches no listener.
            String result = controller.getContentFilter(path, "");
            if (result == null) {
                int retry = controller.getContentCursor();
                int total = controller.getBrowseCount();
                DmpRetryConfig command = new DmpRetryConfig();
                command.setValue(1);
                command.setRetryCount(retry);
                command.setTimeoutSeconds(total);
                notifyCommand(command);
                return;
            }
            super.setDataSource(result);
        } catch (Exception x) {
        }
    }

    @Override
    public void start() {
        super.start();
        controller.clearBrowseCache();
    }

    @Override
    public void stop() {
        // The browse is reset before MediaPlayer stops.
        controller.resetBrowse();
        super.stop();
    }
}
