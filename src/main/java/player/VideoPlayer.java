/*
 * Front end that chooses a BasePlayer implementation by playback mode and single-mode flag, wraps
 * listener registrations so callbacks carry this VideoPlayer, and logs playback events to a
 * playlog session. The usual flow is the constructor, then setSource, which opens a playlog
 * session when tracked, sets the data source and starts the seek and resume handler threads, then
 * prepare and start. Once a source is set, seeks run on the seek thread by tearing down the player
 * and rebuilding it at the new position with the stored resume settings, surface and listeners.
 * Resume-point saves are posted to their own thread with cloned arguments. Most public methods
 * synchronize on this instance, and so do the background tasks.
 */
package player;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceHolder;

import com.zennolor.avc.diga.main.MOJApplication;

import app.dlna.control3.DmpRetryConfig;
import app.dlna.control3.StreamParams;
import app.parse.ConnectionState;
import app.parse.MediaItem;

import java.util.ArrayList;
import java.util.Date;

public class VideoPlayer {
    private VideoPlayer self = this;
    private BasePlayer player = null;
    /**
     * Decides whether setSource opens a playlog session. Modes 0 and 1 track, mode 2 does not,
     * mode 3 tracks only when a ConnectionState is given, any other mode keeps the default false,
     * and an app in the background never tracks.
     */
    private boolean trackResume = false;
    private PlaylogSession reporter = null;
    /**
     * started and paused gate which calls add playlog entries; seekTo and stop clear started, and
     * only onResume sets it.
     */
    private boolean started = false;
    private boolean paused = false;
    private MediaItem content = null;

    private boolean resumeEnabled = false;
    private String resumeId = null;
    private String resumeName = null;

    private Date startedAt = null;
    /**
     * One-shot guard shared by the completion, error and buffer wrappers, so at most one of the
     * three listeners is reached.
     */
    private boolean completed = false;

    /**
     * Non-null after setSource, and from then on seekTo goes through player recreation instead of
     * a direct seek.
     */
    private String sourceUrl = null;
    private SurfaceHolder surface = null;

    private PreparedListener preparedListener = null;
    private CompletionListener completionListener = null;
    private ErrorListener errorListener = null;
    private BufferListener bufferListener = null;
    private InfoListener infoListener = null;
    private VideoSizeListener videoSizeListener = null;

    private HandlerThread seekThread = null;
    private Handler seekHandler = null;

    private HandlerThread resumeThread = null;
    private Handler resumeHandler = null;

    private MOJApplication app;
    private int mode;
    /**
     * Resume value given to the constructor; it is passed to initialize again each time the player
     * is recreated.
     */
    private int startPosition = 0;

    public interface CompletionListener {
        void onCompletion(VideoPlayer p);
    }

    public interface ErrorListener {
        boolean onError(VideoPlayer p, int type, int reason);
    }

    public interface PreparedListener {
        void onPrepared(VideoPlayer p);
    }

    public interface BufferListener {
        void onBuffer(VideoPlayer p, DmpRetryConfig flag);
    }

    public interface InfoListener {
        void onInfo(VideoPlayer p, StreamParams tuple);
    }

    public interface VideoSizeListener {
        void onVideoSizeChanged(int w, int h, int ratio, float sar);
        void onVideoReady();
    }

    public VideoPlayer(MOJApplication application, int playbackMode, MediaItem media, int resume, ConnectionState system) {
        app = application;
        mode = playbackMode;

        player = createPlayer(resume);
        content = media;

        switch (mode) {
            case 0:
            case 1:
                trackResume = true;
                break;

            case 2:
                trackResume = false;
                break;

            case 3:
                if (system != null) {
                    trackResume = true;
                }
                else {
                    trackResume = false;
                }
                break;
        }

        if (app.isInBackground()) {
            trackResume = false;
        }

        completed = false;
        startPosition = resume;
    }

    private BasePlayer createPlayer(int resume) {
        BasePlayer result = null;
        // Mode 0 uses StreamPlayer in single mode and WrapperPlayer otherwise, mode 1 uses
        // NativePlayer or FallbackPlayer, 2 uses BasicPlayer and 3 uses LocalPlayer. Any other
        // mode leaves result null, and the initialize call then throws a NullPointerException.
        switch (mode) {
            case 0:
                if (app.isSingleMode()) {
                    result = new StreamPlayer();
                }
                else {
                    result = new WrapperPlayer();
                }
                break;

            case 2:
                result = new BasicPlayer();
                break;

            case 1:
                if (app.isSingleMode()) {
                    result = new NativePlayer();
                }
                else {
                    result = new FallbackPlayer();
                }
                break;

            case 3:
                result = new LocalPlayer();
                break;
        }

        result.initialize(app.getApplicationContext(), resume);
        return result;
    }

    // For tuner playback the position is the time elapsed since playback began
    private int elapsedPosition(int offset) {
        // For tuner items the given offset is replaced by milliseconds since onResume, so onResume
        // must have run first; otherwise startedAt is null.
        if (content.type.equals("tuner")) {
            Date time = new Date();
            offset = (int)(time.getTime() - startedAt.getTime());
        }

        return offset;
    }

    public void onResume(int offset) {
        // Because started is set just above, an entry is logged whenever a reporter exists, and
        // the tuner clock restarts from now.
        started = true;
        paused = false;

        startedAt = new Date();
        if (started && reporter != null) {
            reporter.addEntry(1, elapsedPosition(offset));
        }
    }

    public synchronized void onPause(int offset) {
        player.pause();
        // started is left set, so a later start still logs its entry.
        if (started && reporter != null) {
            reporter.addEntry(3, elapsedPosition(offset));
        }
    }

    public synchronized void prepare() {
        player.prepareAsync();
    }

    public synchronized void releasePlayer() {
        player.release();
    }

    public synchronized void resetPlayer() {
        player.reset();
    }

    public synchronized void setTimestamp(long timestamp) {
        player.setPosition(timestamp);
    }

    public synchronized void seekTo(int position, int offset, int type) {
        int state = 11;

        // Seek types map to entry codes: 0 to 11, 2 to 6, 3 to 7, 4 to 8 and 5 to 9. Type 1 or any
        // unlisted type keeps 11.
        switch (type) {
            case 0:
                state = 11;
                break;

            case 2:
                state = 6;
                break;

            case 3:
                state = 7;
                break;

            case 4:
                state = 8;
                break;

            case 5:
                state = 9;
                break;
        }

        if (started && reporter != null) {
            // A seek ends the started phase, so start logs nothing until onResume sets started
            // again.
            started = false;
            paused = true;

            reporter.addEntry(state, elapsedPosition(offset));
        }

        // With a source already set, the seek is queued for background recreation; before that,
        // the player only records the position for its first open.
        if (sourceUrl != null) {
            final int value = position;
            seekInBackground(value);
        }
        else {
            player.seekTo(position);
        }
    }

    public void setSource(ConnectionState system, String url) {
        try {
            if (trackResume) {
                // Pending entries are flushed before the new session opens.
                app.getPlaylogQueue().sendPending();

                reporter = app.getPlaylogQueue().openSession(system, content);
            }

            player.setDataSource(url);
            // Recorded even when the player could not resolve the URL. If anything above throws,
            // the exception is swallowed and the handler threads are not started, so later seeks
            // and resume saves are dropped.
            sourceUrl = url;

            startSeekThread();
            startResumeThread();
        }
        catch (Exception ignore) {
        }
    }

    public synchronized void setDisplay(SurfaceHolder holder) {
        player.setDisplay(holder);
        // Kept so the recreated player can get the same display.
        surface = holder;
    }

    public synchronized void setCompletionListener(CompletionListener listener) {
        completionListener = listener;

        MediaPlayer.OnCompletionListener wrapper = null;
        if (listener != null) {
            wrapper = new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer p) {
                    // Completion reaches the listener only while completed is false, and then sets
                    // it.
                    if (! VideoPlayer.this.completed) {
                        VideoPlayer.this.completed = true;
                        completionListener.onCompletion(self);
                    }
                }
            };
        }

        player.setOnCompletionListener(wrapper);
    }

    public synchronized void setBufferListener(BufferListener listener) {
        bufferListener = listener;

        BasePlayer.CommandListener wrapper = null;
        if (listener != null) {
            wrapper = new BasePlayer.CommandListener() {
                @Override
                public void onCommand(DmpRetryConfig tag) {
                    // Buffer commands share the completion guard, so a retry config after a
                    // completion or error is dropped, and the other way round.
                    if (! VideoPlayer.this.completed) {
                        VideoPlayer.this.completed = true;
                        bufferListener.onBuffer(self, tag);
                    }
                }
            };
        }

        player.setCommandListener(wrapper);
    }

    public synchronized void setInfoListener(InfoListener listener) {
        infoListener = listener;

        BasePlayer.NotifyListener wrapper = null;
        if (listener != null) {
            wrapper = new BasePlayer.NotifyListener() {
                @Override
                public void onNotify(StreamParams data) {
                    // Info is passed on every time, with no guard.
                    infoListener.onInfo(self, data);
                }
            };
        }

        player.setNotifyListener(wrapper);
    }

    public synchronized void setErrorListener(ErrorListener listener) {
        errorListener = listener;

        MediaPlayer.OnErrorListener wrapper = null;
        if (listener != null) {
            wrapper = new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer p, int type, int reason) {
                    if (! VideoPlayer.this.completed) {
                        VideoPlayer.this.completed = true;
                        errorListener.onError(self, type, reason);
                    }
                    // Always returns false to the player, whether or not the listener was called.
                    return false;
                }
            };
        }

        player.setOnErrorListener(wrapper);
    }

    public synchronized void setVideoSizeListener(VideoSizeListener listener) {
        videoSizeListener = listener;

        BasePlayer.VideoListener wrapper = null;
        if (listener != null) {
            wrapper = new BasePlayer.VideoListener() {
                @Override
                public void onVideoSizeChanged(int videoWidth, int videoHeight, int ratio, float sar) {
                    videoSizeListener.onVideoSizeChanged(videoWidth, videoHeight, ratio, sar);
                }

                @Override
                public void onRenderedFirstFrame() {
                    videoSizeListener.onVideoReady();
                }
            };
        }

        player.setVideoListener(wrapper);
    }

    public synchronized void setPreparedListener(PreparedListener listener) {
        preparedListener = listener;

        MediaPlayer.OnPreparedListener wrapper = null;
        if (listener != null) {
            wrapper = new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer p) {
                    // Not guarded, so the prepared listener fires for each recreated player.
                    preparedListener.onPrepared(self);
                }
            };
        }

        player.setOnPreparedListener(wrapper);
    }

    public synchronized void start(int position) {
        player.start();
        if (started && reporter != null) {
            reporter.addEntry(1, elapsedPosition(position));
        }
    }

    public synchronized void stop(int position) {
        // recreatePlayer is synchronized like stop, so a running recreation finishes first, and
        // any that start later find seekHandler null and return.
        stopSeekThread();
        stopResumeThread();

        player.stop();

        // Stopping closes the playlog: entry 0 is added, the session is closed and flushed, and
        // reporter is cleared so a second stop logs nothing.
        if (paused || started) {
            if (reporter != null) {
                started = false;
                paused = false;

                reporter.addEntry(0, elapsedPosition(position));
                app.getPlaylogQueue().closeSession(reporter);
                app.getPlaylogQueue().sendPending();
                reporter = null;
            }
        }
    }

    public void saveResumePoint(String path, String name, ConnectionState system, MediaItem content) {
        // Returns right away; the save runs on the resume thread.
        updateResumePoint(path, name, system, content);
    }

    public synchronized ArrayList<Integer> getChapterTimes(String filePath) {
        return player.getChapterTimes(filePath);
    }

    public synchronized int getPosition() {
        return player.getCurrentPosition();
    }

    public synchronized String getNameForKey(String filePath) {
        // Returns the player's stored resume point in seconds for the key, or null when none could
        // be fetched.
        return player.getLengthSeconds(filePath);
    }

    public synchronized int getLastPosition() {
        return player.getStartOffset();
    }

    public synchronized int getVideoHeight() {
        return player.getVideoHeight();
    }

    public synchronized int getVideoWidth() {
        return player.getVideoWidth();
    }

    public synchronized int resolveResume(boolean record, String filePath, String name) {
        // Stored so recreatePlayer can reopen the new player with the same resume settings.
        resumeEnabled = record;
        resumeId = filePath;
        resumeName = name;

        return player.openSource(record, filePath, name);
    }

    public synchronized boolean isHardwarePlayer() {
        boolean result = false;
        // Only StreamPlayer and NativePlayer count, and these get their display detached before a
        // rebuild.
        if (player != null && (player instanceof StreamPlayer || player instanceof NativePlayer)) {
            result = true;
        }

        return result;
    }

    public synchronized boolean isPlaying() {
        return player.isPlaying();
    }

    private void seekInBackground(final int timestamp) {
        if (seekHandler == null) {
            return;
        }

        // Drops queued seeks so only the latest target survives: seeks to 30000 and then 60000
        // queued before the thread runs lead to one rebuild at 60000.
        seekHandler.removeCallbacksAndMessages(null);
        seekHandler.post(new Runnable() {
            @Override
            public void run() {
                recreatePlayer(timestamp);
            }
        });
    }

    private void updateResumePoint(final String path, final String name, final ConnectionState system, MediaItem content) {
        if (resumeHandler == null) {
            return;
        }

        // Only the newest save is kept; any earlier queued save is discarded.
        resumeHandler.removeCallbacksAndMessages(null);

        ConnectionState s = null;
        if (system != null) {
            s = system.clone();
        }

        final ConnectionState system2 = s;
        // The task gets the clones rather than the caller's objects; content must be non-null,
        // while system may be null.
        final MediaItem content2 = content.clone();

        resumeHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs under the VideoPlayer lock so it cannot interleave with a rebuild, and it
                // saves through whichever player is current when it runs.
                synchronized (VideoPlayer.this) {
                    player.onChunkSaved(path, name, system2, content2);
                }
            }
        });
    }

    // Seeking while streaming tears down the player and opens the source again at the new position
    private synchronized void recreatePlayer(int timestamp) {
        if (seekHandler == null) {
            return;
        }

        // Listeners are detached first so stopping and releasing the old player sends nothing to
        // the app.
        player.setOnCompletionListener(null);
        player.setOnErrorListener(null);
        player.setOnPreparedListener(null);
        player.setCommandListener(null);
        player.setNotifyListener(null);

        player.stop();

        if (isHardwarePlayer()) {
            player.setDisplay(null);
        }

        player.reset();
        player.release();

        // The new player is initialized with the original resume value, reopens the same resume,
        // and stores timestamp as its start offset, so reported positions continue from the seek
        // target.
        player = createPlayer(startPosition);

        player.openSource(resumeEnabled, resumeId, resumeName);
        player.seekTo(timestamp);

        player.setDisplay(surface);
        // Registering again builds new wrappers bound to the new player. completed is not reset,
        // so callbacks that were already suppressed stay suppressed.
        setCompletionListener(completionListener);
        setErrorListener(errorListener);
        setPreparedListener(preparedListener);
        setBufferListener(bufferListener);
        setInfoListener(infoListener);
        setVideoSizeListener(videoSizeListener);

        // A failure here is passed to the error listener and prepareAsync is skipped.
        try {
            player.setDataSource(sourceUrl);

            player.prepareAsync();
        }
        catch (Exception e) {
            if (errorListener != null && ! completed) {
                completed = true;
                errorListener.onError(self, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
        }
    }

    private void startSeekThread() {
        seekThread = new HandlerThread("seekHandlerThread");
        seekThread.start();

        // The Handler is bound to the thread's Looper, so posted seeks run one at a time in order.
        seekHandler = new Handler(seekThread.getLooper());
    }

    private void startResumeThread() {
        resumeThread = new HandlerThread("updateResumePointThread");
        resumeThread.start();

        resumeHandler = new Handler(resumeThread.getLooper());
    }

    private void stopSeekThread() {
        if (seekThread != null) {
            // Clearing seekHandler makes both seekInBackground and any recreation still queued
            // return early.
            seekThread.quit();
            seekThread = null;
        }

        if (seekHandler != null) {
            seekHandler.removeCallbacksAndMessages(null);
            seekHandler = null;
        }
    }

    // Pending resume point updates run first; the thread is shut down afterwards
    private void stopResumeThread() {
        if (resumeHandler == null) {
            return;
        }

        // The shutdown task queues behind pending saves, and a separate thread then clears the
        // handler and quits the looper.
        resumeHandler.post(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (resumeHandler != null) {
                            resumeHandler.removeCallbacksAndMessages(null);
                            resumeHandler = null;
                        }

                        if (resumeThread != null) {
                            resumeThread.quit();
                            resumeThread = null;
                        }
                    }
                }).start();
            }
        });
    }
}
