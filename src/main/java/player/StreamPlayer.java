/*
 * Plays content streamed from the selected DLNA device through a VideoPlayer2 HLS player,
 * optionally linked to a downloaded record. initialize looks up a record only for a non-zero id.
 * setDataSource has the DLNA manager filter the given path into a playable one, and prepareAsync
 * builds the player on the main thread. A background thread then waits for the manager to have
 * content before it attaches the surface. Player callbacks feed the standard prepared, completion
 * and error listeners. A static lock guards shared state across threads, the volatile stopped flag
 * ends pending steps after stop, and openSource and release bracket the browse and an optional
 * transfer.
 */
package player;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import app.dlc.ContentRecord;
import app.dlc.DownloadTaskHandler;
import app.device2.DeviceRecord;
import app.dlna.control3.DmpRetryConfig;
import app.log.Logger;
import app.parse.ConnectionState;
import app.parse.MediaItem;
import app.ui.AppUtils;

import com.zennolor.avc.diga.main.MOJApplication;

import java.util.ArrayList;

public class StreamPlayer extends BasePlayer implements VideoPlayer2.PlayerListener {
    private static final String TAG = StreamPlayer.class.getSimpleName();
    /**
     * Because it is static, all StreamPlayer instances share this one lock.
     */
    private static final Object LOCK = new Object();

    /**
     * Inside the anonymous Runnables this would be the Runnable, so callbacks pass self instead.
     */
    private StreamPlayer self = this;
    private Context context3 = null;
    private String path = null;
    private int offset = 0;
    private int videoWidth = 0;
    private int videoHeight = 0;
    private VideoPlayer2 player = null;
    private boolean displayDetached = false;
    private OnPreparedListener preparedListener = null;
    private OnCompletionListener completionListener = null;
    private OnErrorListener errorListener = null;
    private SurfaceHolder display = null;
    /**
     * Holds VideoPlayer2's last playbackState: 2 triggers onPrepared, 3 makes isPlaying true, 4
     * triggers onCompletion.
     */
    private int state = 1;
    /**
     * Volatile since the main-thread task and the waiting thread read it without holding the lock.
     */
    private volatile boolean stopped = false;
    /**
     * Set when openSource's transfer query succeeds; release then calls getTransferId and clears
     * it.
     */
    private boolean localCopy = false;
    private boolean opened = false;
    private DownloadTaskHandler downloadTaskHandler = null;
    private ContentRecord item = null;

    private void postToMainThread(Runnable runnable) {
        (new Handler(Looper.getMainLooper())).post(runnable);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        videoWidth = width;
        videoHeight = height;
        if (videoListener != null) {
            videoListener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }
    }

    @Override
    public void onRenderedFirstFrame() {
        if (videoListener != null) {
            videoListener.onRenderedFirstFrame();
        }
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        // Once stopped, no listener fires and state keeps its last value.
        if (stopped) {
            return;
        }
        state = playbackState;
        switch (state) {
            case 2:
                synchronized (LOCK) {
                    if (preparedListener != null) {
                        preparedListener.onPrepared(self);
                    }
                }
                break;
            case 4:
                synchronized (LOCK) {
                    if (completionListener != null) {
                        completionListener.onCompletion(self);
                    }
                }
                break;
        }
    }

    @Override
    public void onError(Exception e) {
        Logger.log(TAG, "onError " + e);
        // call registered listener
        synchronized (LOCK) {
            if (errorListener != null) {
                // All failures appear as MEDIA_ERROR_UNKNOWN with extra 0; only the log keeps the
                // exception.
                errorListener.onError(self, MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    @Override
    public ArrayList<Integer> getChapterTimes(String path) {
        // Chapter times come straight from the controller for the given path, with no local file
        // read.
        return controller.getContentIndexes(path);
    }

    @Override
    public String getLengthSeconds(String path) {
        DeviceRecord record = app.findSelectedItem();
        // Returns null when the selected device lacks the MC_RP capability, or when host, control
        // path or port is missing.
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
        // Integer division truncates, so for example 5999 ms gives "5".
        return String.valueOf(milli / 1000);
    }

    @Override
    public int getCurrentPosition() {
        synchronized (LOCK) {
            // Example: seekTo(30000) followed by 2000 ms of playback gives 32000. The result is 0
            // before prepareAsync creates the player.
            return player == null ? 0 : offset + (int) player.getPosition();
        }
    }

    @Override
    public int getVideoHeight() {
        return videoHeight;
    }

    @Override
    public int getVideoWidth() {
        return videoWidth;
    }

    @Override
    public int getStartOffset() {
        return offset;
    }

    @Override
    public int openSource(boolean state, String path, String name) {
        // Example: getContentAt(0) returns 0, state is true and queryTransfer returns -1; opened
        // stays true, localCopy stays false and -1 is returned. A negative first result is
        // returned without a transfer query.
        int count = controller.getContentAt(0);
        if (count >= 0) {
            opened = true;
            if (state) {
                count = controller.queryTransfer(path, name);
                if (count >= 0) {
                    localCopy = true;
                }
            }
        }
        return count;
    }

    @Override
    public boolean isPlaying() {
        return state == 3;
    }

    @Override
    public void setPosition(long positionMs) {
        synchronized (LOCK) {
            if (player != null) {
                // Seeks the VideoPlayer2 directly and does not change offset.
                player.seekTo(positionMs);
            }
        }
    }

    @Override
    public void initialize(Context context, int media) {
        super.initialize(context, media);
        context3 = context;
        downloadTaskHandler = ((MOJApplication) context.getApplicationContext()).getDownloadTaskHandler();
        // Id 0 means no record, so item stays null and onChunkSaved skips the record bookkeeping.
        item = media == 0 ? null : downloadTaskHandler.getRecordById(media);
    }

    @Override
    public void pause() {
        synchronized (LOCK) {
            if (player != null) {
                player.setPlayWhenReady(false);
            }
        }
    }

    @Override
    public void prepareAsync() {
        // call on UI thread
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                // Posted work can run after stop, so it returns first in that case.
                if (stopped) {
                    return;
                }
                synchronized (LOCK) {
                    // path is null unless setDataSource succeeded, and then nothing is built here.
                    if (path != null) {
                        player = new VideoPlayer2(context3, VideoPlayer2.TYPE_HLS);
                        player.addListener(self);
                        player.prepare(path);
                        // wait until the controller has content, then attach the surface and start
                        Thread readerThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Checks every 100 ms; an exception ends the loop early and
                                    // falls through to the attach step.
                                    while (!controller.hasContent()) {
                                        Thread.sleep(100);
                                        if (stopped) {
                                            return;
                                        }
                                    }
                                } catch (Exception x) {
                                }
                                synchronized (LOCK) {
                                    // stop may have run during the wait and released the player,
                                    // so the flag is checked again under the lock.
                                    if (stopped) {
                                        return;
                                    }
                                    if (display != null) {
                                        player.setSurface(display.getSurface());
                                    } else {
                                        player.setSurface(null);
                                    }
                                    // The player is prepared and started but kept paused until
                                    // start sets playWhenReady to true.
                                    player.start();
                                    player.setPlayWhenReady(false);
                                }
                            }
                        });
                        readerThread.start();
                    }
                }
            }
        });
    }

    @Override
    public void onChunkSaved(String uri, String path, ConnectionState state, MediaItem item) {
        // In this branch the resume point is saved whether or not a record is linked.
        if ("temp".equals(item.kind)) {
            if (this.item != null) {
                // The chunk path is parsed as a timecode in ms and stored with the current time as
                // the record's deadline.
                int index = AppUtils.parseTimecodeToMillis(path);
                long time = AppUtils.nowTokyoMillis();
                downloadTaskHandler.recordDeadline(this.item.id, index, time);
            }
            ((MOJApplication) context3).getDigaApiClient().saveResumePoint(path, item, state);
        } else {
            if (this.item != null) {
                int index = AppUtils.parseTimecodeToMillis(path);
                downloadTaskHandler.setRecordCount(this.item.id, index);
            }
            // Other chunk kinds reach the device only if it has MC_RP and the control URI can be
            // built from host, port and control path.
            if (!((MOJApplication) context3).findSelectedItem().session.hasDeviceCap("MC_RP")) {
                return;
            }
            String host = ((MOJApplication) context3).getIpAddress();
            String controlPath = ((MOJApplication) context3).findSelectedItem().session.getControlPath();
            String port = ((MOJApplication) context3).findSelectedItem().session.getControlPort();
            if (host == null || controlPath == null || port == null) {
                return;
            }
            String controlUri = "http://" + host + ":" + port + controlPath;
            ((MOJApplication) context3).getDlnaManager().browseContent(controlUri, uri, path);
        }
    }

    // override MediaPlayer methods

    @Override
    public void release() {
        synchronized (LOCK) {
            controller.clearContent();
            // Closes the transfer that openSource queried, then the browse it opened. Both flags
            // are cleared, so a repeat release does no more than clearContent.
            if (localCopy) {
                controller.getTransferId();
                localCopy = false;
            }
            if (opened) {
                controller.stopBrowse();
                opened = false;
            }
        }
    }

    @Override
    public void reset() {
    }

    @Override
    public void seekTo(int msec) {
        synchronized (LOCK) {
            // Records the offset and moves the controller's content index; getCurrentPosition adds
            // this offset to the player position.
            offset = msec;
            controller.setContentIndex(offset);
        }
    }

    @Override
    public void setDataSource(String path) {
        synchronized (LOCK) {
            if (stopped) {
                return;
            }
            // On null, the command listener gets value 1 with the controller's cursor as retry
            // count and its browse count as timeout, and path stays null.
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
            this.path = result;
        }
    }

    @Override
    public void setDisplay(SurfaceHolder display) {
        synchronized (LOCK) {
            this.display = display;
            if (display != null) {
                displayDetached = false;
            } else {
                displayDetached = true;
            }
            if (player != null) {
                // API levels above Q receive the holder and older ones its Surface; in both cases
                // null is passed when detached.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    player.setSurfaceHolder(display == null ? null : display);
                } else {
                    player.setSurface(display == null ? null : display.getSurface());
                }
            }
        }
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    @Override
    public void start() {
        synchronized (LOCK) {
            if (player != null) {
                // The browse cache is cleared even when no player exists.
                player.setPlayWhenReady(true);
            }
            controller.clearBrowseCache();
        }
    }

    @Override
    public void stop() {
        // Raised before taking the lock so the waiting thread stops polling even while this thread
        // waits.
        stopped = true;
        synchronized (LOCK) {
            controller.resetBrowse();
            if (player != null) {
                player.pause();
                player.release();
            }
        }
    }
}
