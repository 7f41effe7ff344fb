/*
 * Plays a downloaded recording from the app's download folder through a VideoPlayer2 HLS player
 * while keeping the DLNA manager in step. The expected order is initialize, which looks up the
 * record by id, then setDataSource, which turns the record's folder and key into a playable path
 * or reports failure as a command, then prepareAsync. prepareAsync builds the player on the main
 * thread and starts a thread that waits for the manager to have content before it attaches the
 * surface. Player callbacks are mapped onto the standard MediaPlayer prepared, completion and
 * error listeners. A static lock guards the player, display and offset across threads, and a
 * volatile stopped flag ends every pending step once stop runs.
 */
package player;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import app.dlc.ContentRecord;
import app.dlc.DownloadTaskHandler;
import app.dlna.control3.DmpRetryConfig;
import app.log.Logger;
import app.parse.ConnectionState;
import app.parse.MediaItem;
import app.ui.AppUtils;

import com.zennolor.avc.diga.main.MOJApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

public class LocalPlayer extends BasePlayer implements VideoPlayer2.PlayerListener {
    private static final String TAG = LocalPlayer.class.getSimpleName();
    /**
     * Because it is static, every LocalPlayer instance shares this one lock.
     */
    private static final Object LOCK = new Object();

    /**
     * Lets the anonymous Runnables pass this player, since inside them this refers to the
     * Runnable.
     */
    private LocalPlayer self = this;
    private Context context2 = null;
    private String path = null;
    /**
     * Start position in ms set by seekTo and added to the player's own position in
     * getCurrentPosition.
     */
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
     * Last playbackState from VideoPlayer2: 2 fires the prepared listener, 3 counts as playing, 4
     * fires completion.
     */
    private int state = 1;
    /**
     * Volatile because the posted main-thread task and the waiting thread read it without the
     * lock.
     */
    private volatile boolean stopped = false;
    /**
     * Set once openSource succeeds, so release knows to call stopBrowse, and only once.
     */
    private boolean opened = false;
    private DownloadTaskHandler downloadTaskHandler = null;
    private ContentRecord item = null;

    private void postToMainThread(Runnable runnable) {
        (new Handler(Looper.getMainLooper())).post(runnable);
    }

    /**
     * Joins all lines with their line breaks dropped, so a file holding lines a and b gives "ab".
     * Any error, including a missing file, is swallowed and the text read so far is returned,
     * often empty.
     */
    public String readFileText(String filename) {
        String content = "";
        try {
            File file = new File(filename);
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line = "";
            while ((line = reader.readLine()) != null) {
                content = content + line;
            }
            reader.close();
        } catch (Exception e) {
        }
        return content;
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
        // After stop, late callbacks from the released player are ignored and state keeps its last
        // value.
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
                // Every exception is reported as MEDIA_ERROR_UNKNOWN with extra 0; only the log
                // keeps the detail.
                errorListener.onError(self, MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    @Override
    public ArrayList<Integer> getChapterTimes(String path) {
        // The folder name is the record id as eight lowercase hex digits, e.g. id 255 gives
        // 000000ff. Needs downloadTaskHandler and item from initialize().
        String file = downloadTaskHandler.getDownloadDirPath()
                + "/" + String.format("%08x", item.id) + "/chap.dat";
        String text = readFileText(file);
        // The joined file text is handed to the controller, which turns it into the chapter list.
        return controller.getContentIds(text);
    }

    @Override
    public String getLengthSeconds(String path) {
        // Ignores path. Integer division truncates, so a resumePoint of 90500 ms gives "90".
        return String.valueOf(item.resumePoint / 1000);
    }

    @Override
    public int getCurrentPosition() {
        synchronized (LOCK) {
            // Example: after seekTo(60000) and 1500 ms of playback this returns 61500. It stays 0
            // until prepareAsync has created the player.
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
        // The parameters are ignored. A non-negative count from getContentAt(2) marks the source
        // opened; a negative one is returned as it is.
        int count = controller.getContentAt(2);
        if (count >= 0) {
            opened = true;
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
                // Unlike seekTo, this moves the VideoPlayer2 itself and leaves offset unchanged;
                // it does nothing before the player exists.
                player.seekTo(positionMs);
            }
        }
    }

    @Override
    public void initialize(Context context, int media) {
        super.initialize(context, media);
        context2 = context;
        downloadTaskHandler = ((MOJApplication) context.getApplicationContext()).getDownloadTaskHandler();
        // If item ends up null, setDataSource reports failure through the command listener;
        // getChapterTimes, getLengthSeconds and onChunkSaved read item without a null check.
        item = downloadTaskHandler.getRecordById(media);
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
                // The task runs later on the main thread, so stop may already have been called.
                if (stopped) {
                    return;
                }
                synchronized (LOCK) {
                    // path is set only by a successful setDataSource; without it no player is
                    // built and no prepared listener ever fires.
                    if (path != null) {
                        player = new VideoPlayer2(context2, VideoPlayer2.TYPE_HLS);
                        player.addListener(self);
                        player.prepare(path);
                        // wait until the controller has content, then attach the surface and start
                        Thread readerThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Polls every 100 ms. An interrupt or other exception ends the
                                    // wait early and falls through to the attach step.
                                    while (!controller.hasContent()) {
                                        Thread.sleep(100);
                                        if (stopped) {
                                            return;
                                        }
                                    }
                                } catch (Exception x) {
                                }
                                synchronized (LOCK) {
                                    // Checked again under the lock because stop may have released
                                    // the player while this thread slept.
                                    if (stopped) {
                                        return;
                                    }
                                    if (display != null) {
                                        // Uses whatever holder setDisplay left at this moment, so
                                        // a display set after prepareAsync but before content
                                        // arrives is still used.
                                        player.setSurface(display.getSurface());
                                    } else {
                                        player.setSurface(null);
                                    }
                                    // Calling start and then setPlayWhenReady(false) leaves the
                                    // player prepared but paused until this class's start sets
                                    // playWhenReady to true.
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
        // this.item is the downloaded record, while item is the saved chunk's media item.
        if ("temp".equals(item.kind)) {
            // The chunk path is parsed as a timecode in ms and stored, together with the current
            // time, as the record's deadline.
            int index = AppUtils.parseTimecodeToMillis(path);
            long time = AppUtils.nowTokyoMillis();
            downloadTaskHandler.recordDeadline(this.item.id, index, time);
            // The resume point is sent to the device API only while the app is in the foreground.
            if (!app.isInBackground()) {
                ((MOJApplication) context2).getDigaApiClient().saveResumePoint(path, item, state);
            }
        } else {
            int index = AppUtils.parseTimecodeToMillis(path);
            // Other chunk kinds only update the record's count with the parsed timecode.
            downloadTaskHandler.setRecordCount(this.item.id, index);
        }
    }

    // override MediaPlayer methods

    @Override
    public void release() {
        synchronized (LOCK) {
            // The VideoPlayer2 is released in stop, not here; this step only clears controller
            // content and closes the browse opened by openSource.
            controller.clearContent();
            if (opened) {
                controller.stopBrowse();
                // Cleared so that a second release does not call stopBrowse again.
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
            // Records the offset and moves the controller's content index only; the VideoPlayer2
            // position is left as it is.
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
            // With no record, a command with value 1 and zero retry and timeout goes to the
            // command listener and path stays null, so prepareAsync builds nothing.
            if (item == null) {
                DmpRetryConfig command = new DmpRetryConfig();
                command.setValue(1);
                command.setRetryCount(0);
                command.setTimeoutSeconds(0);
                notifyCommand(command);
                return;
            }
            // ensures all possible physical files are marked readable and writable
            String folder = downloadTaskHandler.getDownloadDirPath() + "/" + String.format("%08x", item.id);
            try {
                // listFiles returns null when the folder is missing; the resulting exception is
                // swallowed and getContentFilter still runs.
                File[] files = new File(folder).listFiles();
                for (File file : files) {
                    if (file.isFile()) {
                        file.setReadable(true);
                        file.setWritable(true);
                    }
                }
            } catch (Exception x) {
            }
            // The path argument is ignored; the playable path comes from the record's folder and
            // encKey.
            String result = controller.getContentFilter(folder, item.encKey);
            if (result == null) {
                // On failure the command carries the controller's cursor as retry count and its
                // browse count as timeout, for example 2 and 30, for the command listener to act
                // on.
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
                // API levels above Q get the holder itself and older ones get its Surface; both
                // get null when the display is detached.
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
                // Resumes playback that the waiting thread left paused. The browse cache is
                // cleared even if no player exists yet.
                player.setPlayWhenReady(true);
            }
            controller.clearBrowseCache();
        }
    }

    @Override
    public void stop() {
        // Set before taking the lock so the waiting thread and the posted task see it even while
        // this call waits for the lock.
        stopped = true;
        synchronized (LOCK) {
            controller.resetBrowse();
            if (player != null) {
                player.pause();
                // From now on stopped blocks setDataSource, prepareAsync and state callbacks, so
                // this player cannot be started again.
                player.release();
            }
        }
    }
}
