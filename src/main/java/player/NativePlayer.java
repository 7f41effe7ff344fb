/*
 * Plays an HLS stream through a VideoPlayer2 core and turns the core's callbacks into
 * MediaPlayer-style prepared, completion and error listener calls. setDataSource resolves the URL
 * through the controller and stores it. prepareAsync creates the core on the main thread, and a
 * worker thread then polls controller.isReady every 100 ms before attaching the surface and
 * starting the core paused. start and pause toggle play-when-ready. A static LOCK guards the core,
 * the surface and the listener calls, and the volatile stopped flag makes each pending step return
 * after stop. When initialize gets a record id, resume positions are also written to that download
 * task record.
 */
package player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.zennolor.avc.diga.main.MOJApplication;

import app.device2.DeviceRecord;
import app.dlc.ContentRecord;
import app.dlc.DownloadTaskHandler;
import app.dlna.control3.DmpRetryConfig;
import app.log.Logger;
import app.parse.ConnectionState;
import app.parse.MediaItem;
import app.ui.AppUtils;

import java.util.ArrayList;

public class NativePlayer extends BasePlayer implements VideoPlayer2.PlayerListener {
    private static final String TAG = NativePlayer.class.getSimpleName();
    /**
     * Static, so every NativePlayer instance serializes on the same monitor, including instances
     * that are being torn down and recreated.
     */
    private static final Object LOCK = new Object();

    /**
     * Lets the anonymous Runnables and the listener calls pass this instance.
     */
    private NativePlayer self = this;
    private Context appContext = null;
    private String sourceUrl = null;

    private int seekOffset = 0;
    private int videoWidth = 0;
    private int videoHeight = 0;

    private VideoPlayer2 nativeCore = null;
    private boolean surfaceDetached = false;

    private OnPreparedListener preparedListener = null;
    private OnCompletionListener completionListener = null;
    private OnErrorListener errorListener = null;

    private SurfaceHolder surfaceHolder = null;
    /**
     * Last playback state reported by the core; it starts at 1, and isPlaying is true only while
     * it equals 3.
     */
    private int playState = 1;
    /**
     * Volatile because the main-looper task and the worker thread read it without holding LOCK. It
     * is set only in stop and never cleared, so an instance cannot be reused after stop.
     */
    private volatile boolean stopped = false;
    private boolean resumeApplied = false;

    private DownloadTaskHandler downloadTaskHandler = null;
    private ContentRecord mediaEntry = null;

    private void runOnMain(Runnable task) {
        // A new main-looper Handler is made on each call. The task runs later, so prepareAsync
        // returns before the core exists.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(task);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // Cached for getVideoWidth and getVideoHeight, which return 0 until the core reports a
        // size.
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
        // After stop, state changes are ignored entirely: playState freezes and no prepared or
        // completion callback fires.
        if (stopped) {
            return;
        }

        playState = playbackState;
        // State 2 fires the prepared listener and state 4 the completion listener; any other value
        // only updates playState.
        if (playbackState == 2) {
            synchronized (LOCK) {
                if (preparedListener != null) {
                    preparedListener.onPrepared(self);
                }
            }
        }
        else if (playbackState == 4) {
            synchronized (LOCK) {
                if (completionListener != null) {
                    completionListener.onCompletion(self);
                }
            }
        }
    }

    @Override
    public void onError(Exception ex) {
        Logger.log(TAG, "onError " + ex);

        synchronized (LOCK) {
            if (errorListener != null) {
                // Every core error is reported as MEDIA_ERROR_UNKNOWN with extra 0; the exception
                // itself is only logged.
                errorListener.onError(self, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    @Override
    public ArrayList<Integer> getChapterTimes(String filePath) {
        return controller.getContentIndexes(filePath);
    }

    @Override
    public String getLengthSeconds(String filePath) {
        String result = null;
        DeviceRecord device = app.findSelectedItem();
        if (device.session.hasDeviceCap("MC_RP")) {
            String addr = app.getIpAddress();
            String path = device.session.getControlPath();
            String port = device.session.getControlPort();
            if (addr != null && path != null && port != null) {
                String url = "http://" + addr + ":" + port + path;
                String sec = app.getServiceHub().getResumePoint(url, filePath);
                // The device's resume point, converted to whole seconds with truncation.
                int sec2 = AppUtils.parseTimecodeToMillis(sec) / 1000;
                result = String.valueOf(sec2);
            }
        }

        return result;
    }

    // Position reported by the core is relative to the seek offset the stream was opened at
    @Override
    public int getCurrentPosition() {
        int result = 0;
        synchronized (LOCK) {
            // Returns 0 until prepareAsync has created the core. After that it returns the offset
            // plus the core position, for example 60000 + 5000 = 65000.
            if (nativeCore != null) {
                result = seekOffset + (int)nativeCore.getPosition();
            }
        }

        return result;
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
        return seekOffset;
    }

    @Override
    public int openSource(boolean resume, String filePath, String name) {
        int result = 0;

        if (resume) {
            result = controller.acquireResume(filePath, name);
            if (result >= 0) {
                resumeApplied = true;
            }
        }

        return result;
    }

    @Override
    public boolean isPlaying() {
        // Only state 3 counts as playing, so buffering or paused states report false.
        return playState == 3;
    }

    @Override
    public void setPosition(long value) {
        synchronized (LOCK) {
            if (nativeCore != null) {
                // Moves the running core directly. seekOffset is not changed, so
                // getCurrentPosition still adds the offset the stream was opened at.
                nativeCore.seekTo(value);
            }
        }
    }

    /**
     * A non-zero initialOffset is used as a record id in the downloadTaskHandler; zero means no record.
     */
    @Override
    public void initialize(Context object, int initialOffset) {
        super.initialize(object, initialOffset);

        this.appContext = object;
        MOJApplication app = (MOJApplication) object.getApplicationContext();
        downloadTaskHandler = app.getDownloadTaskHandler();

        // initialOffset is used as a record id here. Zero clears mediaEntry, so onChunkSaved skips
        // all download-record updates.
        if (initialOffset != 0) {
            mediaEntry = downloadTaskHandler.getRecordById(initialOffset);
        }
        else {
            mediaEntry = null;
        }
    }

    @Override
    public void pause() {
        synchronized (LOCK) {
            if (nativeCore != null) {
                // Only clears play-when-ready, so the core stays prepared and start can resume it.
                nativeCore.setPlayWhenReady(false);
            }

            controller.notifyPause();
        }
    }

    @Override
    public void prepareAsync() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (stopped) {
                    return;
                }

                synchronized (LOCK) {
                    // sourceUrl is null when resolution failed or release already ran; then no
                    // core is created and no prepared callback can come.
                    if (sourceUrl != null) {
                        nativeCore = new VideoPlayer2(appContext, VideoPlayer2.TYPE_HLS);
                        nativeCore.addListener(self);
                        nativeCore.prepare(sourceUrl);

                        // Waits until the controller is ready before attaching the surface
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Polls every 100 ms and checks stopped after each sleep, so
                                    // stop ends the wait within about one interval. An exception,
                                    // such as an interrupt, leaves the loop and goes on to attach
                                    // the surface.
                                    while (! controller.isReady()) {
                                        Thread.sleep(100);
                                        if (stopped) {
                                            return;
                                        }
                                    }
                                }
                                catch (Exception ex) {
                                }

                                synchronized (LOCK) {
                                    // Checked again under LOCK because stop may have paused and
                                    // released the core while this thread was waiting.
                                    if (stopped) {
                                        return;
                                    }

                                    if (surfaceHolder != null) {
                                        nativeCore.setSurface(surfaceHolder.getSurface());
                                    }
                                    else {
                                        nativeCore.setSurface(null);
                                    }

                                    // The core is started but immediately set not to play when
                                    // ready, so it loads paused. Playback begins only when start
                                    // runs after the core exists, such as from the prepared
                                    // callback.
                                    nativeCore.start();
                                    nativeCore.setPlayWhenReady(false);
                                }
                            }
                        }).start();
                    }
                }
            }
        });
    }

    @Override
    public void onChunkSaved(String key, String chapters, ConnectionState system, MediaItem content) {
        if ("temp".equals(content.storageType)) {
            if (mediaEntry != null) {
                // Despite its name, sec holds milliseconds from the timecode. The record gets that
                // position together with the current time in milliseconds.
                int sec = AppUtils.parseTimecodeToMillis(chapters);
                long now = AppUtils.nowTokyoMillis();

                downloadTaskHandler.recordDeadline(mediaEntry.id, sec, now);
            }

            MOJApplication app = (MOJApplication) appContext;
            app.getDigaApiClient().saveResumePoint(chapters, content, system);
        }
        else {
            if (mediaEntry != null) {
                // Non-"temp" items store the parsed millisecond position on the record before the
                // device update is tried.
                int sec = AppUtils.parseTimecodeToMillis(chapters);
                downloadTaskHandler.setRecordCount(mediaEntry.id, sec);
            }

            MOJApplication app = (MOJApplication) appContext;
            if (app.findSelectedItem().session.hasDeviceCap("MC_RP")) {
                String addr = ((MOJApplication) appContext).getIpAddress();
                String path = ((MOJApplication) appContext).findSelectedItem().session.getControlPath();
                String port = ((MOJApplication) appContext).findSelectedItem().session.getControlPort();
                if (addr != null && path != null && port != null) {
                    String url = "http://" + addr + ":" + port + path;
                    ((MOJApplication) appContext).getServiceHub().setResumePoint(url, key, chapters);
                }
            }
        }
    }

    @Override
    public void release() {
        // Closes the controller side only. The core is paused and released in stop, and clearing
        // sourceUrl makes a later prepareAsync create nothing.
        synchronized (LOCK) {
            controller.closeStream();
            controller.closeSession();

            sourceUrl = null;

            if (resumeApplied) {
                controller.releaseResume();
                resumeApplied = false;
            }
        }
    }

    /**
     * Intentionally empty: no state is cleared here.
     */
    @Override
    public void reset() {
    }

    @Override
    public void seekTo(int timestamp) {
        synchronized (LOCK) {
            // Only records the offset and the controller's start position for the next open; the
            // running core is moved by setPosition instead.
            seekOffset = timestamp;
            controller.setStartPosition(timestamp);
        }
    }

    @Override
    public void setDataSource(String url) {
        synchronized (LOCK) {
            // Once stopped, no session is opened and no URL is resolved.
            if (stopped) {
                return;
            }

            controller.openSession();
            String newUrl = controller.resolveUrl(url);
            // On a null resolution the retry config goes to the command listener and sourceUrl is
            // not set, so prepareAsync does nothing.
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

            sourceUrl = newUrl;
        }
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        synchronized (LOCK) {
            surfaceHolder = sh;
            surfaceDetached = (sh == null) ? true : false;

            if (nativeCore != null) {
                // Above Android 10 (API level Q) the holder itself is given to the core; otherwise
                // its raw Surface is, and null detaches in both paths.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    nativeCore.setSurfaceHolder(sh == null ? null : sh);
                }
                else {
                    nativeCore.setSurface(sh == null ? null : sh.getSurface());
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
            if (nativeCore != null) {
                nativeCore.setPlayWhenReady(true);
            }

            controller.notifyStart();
        }
    }

    @Override
    public void stop() {
        // Set before taking LOCK so the waiting worker and the main task can see it and exit
        // without needing the lock.
        stopped = true;

        synchronized (LOCK) {
            controller.notifyStop();

            if (nativeCore != null) {
                // The core is paused and then released; the reference is kept, and the stopped
                // flag prevents any further use.
                nativeCore.pause();
                nativeCore.release();
            }
        }
    }
}
