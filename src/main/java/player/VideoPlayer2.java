/*
 * Wraps a Media3 ExoPlayer for one stream and forwards its events to registered PlayerListener
 * objects. Each public control method posts its work to the main looper, so calls run later and in
 * the order they were made. The expected order is prepare, which builds an HLS or progressive
 * media source from a URL, then start, which loads it paused, then setPlayWhenReady(true) to play.
 * After start, a 200 ms polling loop caches the current position; release stops the loop, releases
 * the player and turns later start calls into no-ops.
 */
package player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.media3.exoplayer.hls.HlsMediaSource;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoPlayer2 implements Player.Listener, TransferListener {
    /**
     * Shared by all instances; every posted control call runs on the main thread through it.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static int TYPE_HLS = 1;
    /**
     * Left at its default of 0, so any type other than TYPE_HLS selects a progressive source.
     */
    public static int DEFAULT_TYPE;

    private int type = DEFAULT_TYPE;
    /**
     * A copy-on-write list lets listeners be added from another thread while player callbacks are
     * iterating it.
     */
    private CopyOnWriteArrayList<PlayerListener> listeners;
    private final ExoPlayer player;
    private final LoadControl trackSelector;

    private Context context;
    private DataSource.Factory dataSourceFactory;
    private MediaSource mediaSource;
    private Surface surface;
    private SurfaceHolder surfaceHolder;
    /**
     * Set only by releaseInternal; once true, scheduleProgress and startPlayback return without
     * touching the player.
     */
    private boolean released = false;
    // Puts the Intel AVC decoder at the end of the decoder list
    private MediaCodecSelector codecSelector = new MediaCodecSelector() {
        @Override
        public List<MediaCodecInfo> getDecoderInfos(String mimeType, boolean requiresSecureDecoder, boolean requiresTunnelingDecoder) throws MediaCodecUtil.DecoderQueryException {
            List<MediaCodecInfo> list = MediaCodecUtil.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder);
            ArrayList<MediaCodecInfo> results = new ArrayList<>();

            MediaCodecInfo intelDecoder = null;

            for (MediaCodecInfo info : list) {
                if ("OMX.Intel.VideoDecoder.AVC".equals(info.name)) {
                    intelDecoder = info;
                } else {
                    results.add(info);
                }
            }

            // Every other decoder keeps its original order; when the Intel decoder is absent the
            // result holds the same entries as the query result.
            if (intelDecoder != null) {
                results.add(intelDecoder);
            }

            return results;
        }
    };

    /**
     * Duration is captured when the player reaches the ready state and position by the polling
     * loop; both reset to 0 on release.
     */
    private long duration = 0;
    private long position = 0;

    /**
     * Bound to the looper of the thread that constructs this object, and that looper runs the
     * polling loop.
     */
    private Handler progressHandler = new Handler(Looper.myLooper());
    private final Runnable progressRunnable = new Runnable() {
        private void updatePosition() {
            if (player != null) {
                position = player.getCurrentPosition();
            }
        }

        // Reads the position on the main thread, then posts itself again after 200 ms, so polling
        // continues until release sets the flag and removes the pending run.
        @Override
        public void run() {
            runOnMainThread(() -> {
                updatePosition();
            });

            scheduleProgress();
        }
    };

    public VideoPlayer2(Context context, int type) {
        this.context = context;
        listeners = new CopyOnWriteArrayList<>();

        DefaultRenderersFactory rendererFactory = new DefaultRenderersFactory(this.context);
        // Mode 0 turns extension renderers off, leaving only the built-in decoders chosen through
        // codecSelector.
        rendererFactory.setExtensionRendererMode(0);
        rendererFactory.setMediaCodecSelector(codecSelector);
        int i = DEFAULT_TYPE;

        // Buffering honours time thresholds ahead of size limits and keeps 15 000 ms of already
        // played media, counted from a keyframe, so short backward seeks can be served from the
        // buffer.
        trackSelector = new DefaultLoadControl.Builder()
                .setPrioritizeTimeOverSizeThresholds(true)
                .setBackBuffer(15_000, true)
                .build();

        this.type = type;
        player = new ExoPlayer.Builder(this.context, rendererFactory)
            .setLoadControl(trackSelector)
            .build();
        // Registering this object is what routes player events to the PlayerListener list.
        player.addListener(this);
    }

    private void scheduleProgress() {
        if (released) {
            return;
        }

        progressHandler.postDelayed(progressRunnable, 200);
    }

    public void seekTo(long posicao) {
        runOnMainThread(() -> {
            seekInternal(posicao);
        });
    }

    public interface PlayerListener {
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
        public void onRenderedFirstFrame();
        public void onStateChanged(boolean playing, int playbackState);
        public void onError(Exception error);
    }

    private void startPlayback() {
        if (released) {
            return;
        }

        if (mediaSource == null) {
            return;
        }

        // The source starts at position 0 every time start runs.
        player.setMediaSource(mediaSource, 0L);

        scheduleProgress();

        // Preparing with play-when-ready false begins loading but holds playback until
        // setPlayWhenReady(true) is posted.
        player.setPlayWhenReady(false);
        player.prepare();
    }

    private void releaseInternal() {
        // The pending poll is removed and released is set below, so the loop stops rescheduling
        // itself once the player is gone.
        progressHandler.removeCallbacks(progressRunnable);

        surface = null;

        player.release();

        mediaSource = null;
        duration = 0;
        position = 0;
        released = true;
    }

    private void seekInternal(long position) {
        player.seekTo(position);
    }

    private void prepareInternal(String url) {
        MediaItem mediaItem = new MediaItem.Builder()
            .setUri(url)
            .build();

        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(context);
        this.dataSourceFactory = dataSourceFactory;

         mediaSource = type == TYPE_HLS ? new HlsMediaSource.Factory(dataSourceFactory)
                .createMediaSource(mediaItem) : new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
    }

    protected void prepare(String url) {
        runOnMainThread(() -> {
            prepareInternal(url);
        });
    }

    public void setPlayWhenReady(boolean playing) {
        runOnMainThread(() -> {
            setPlayWhenReadyInternal(playing);
        });
    }

    private void setPlayWhenReadyInternal(boolean playing) {
        player.setPlayWhenReady(playing);
    }

    public void setSurface(Surface surface) {
        // The field is written on the caller's thread, while applySurface reads it when the posted
        // task runs, so the task applies whichever surface was set most recently by then.
        this.surface = surface;

        runOnMainThread(() -> {
            applySurface();
        });
    }

    private void applySurface() {
        if (this.surface != null) {
            player.setVideoSurface(this.surface);
        } else {
            player.clearVideoSurface();
        }
    }

    public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
        runOnMainThread(() -> {
            applySurfaceHolder(surfaceHolder);
        });
    }

    private void applySurfaceHolder(SurfaceHolder surfaceHolder) {
        if (surfaceHolder != null) {
            player.setVideoSurfaceHolder(surfaceHolder);
        } else {
            // When the holder is null, the player's video output is cleared and the field ends up
            // null.
            player.clearVideoSurface();
            surfaceHolder = null;
        }

        this.surfaceHolder = surfaceHolder;
    }

    public void pause() {
        runOnMainThread(() -> {
            pausePlayer();
        });
    }

    private void pausePlayer() {
        player.setPlayWhenReady(false);
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        // 3: the player is ready
        if (playbackState == 3) {
            // The cached duration is read only here, so it stays 0 until the first ready state.
            duration = player.getDuration();
        }

        // One isPlaying snapshot is sent to every listener for this state change.
        boolean isPlaying = player.isPlaying();

        for (PlayerListener listener : listeners) {
            listener.onStateChanged(isPlaying, playbackState);
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        // Each listener receives the PlaybackException as a plain Exception.
        for (PlayerListener listener : listeners) {
            listener.onError(error);
        }
    }

    @Override
    public void onIsLoadingChanged(boolean value) {

    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onRenderedFirstFrame() {
        for (PlayerListener listener : listeners) {
            listener.onRenderedFirstFrame();
        }
    }

    @Override
    public void onTimelineChanged(Timeline timeline,  int reason) {

    }

    @Override
    public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {

    }

    @Override
    public void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {

    }

    @Override
    public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {

    }

    public void addListener(PlayerListener playerListener) {
        listeners.add(playerListener);
    }

    /**
     * Returns the cached value, which can lag the player by up to one polling interval of about
     * 200 ms and is 0 before the first poll and after release.
     */
    public long getPosition() {
        return position;
    }

    @Override
    public void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytes) {

    }

    public void release() {
        runOnMainThread(() -> {
            releaseInternal();
        });
    }

    public void start() {
        runOnMainThread(() -> {
            startPlayback();
        });
    }

    @Override
    public void onVideoSizeChanged(VideoSize size) {
        for (PlayerListener listener : listeners) {
            listener.onVideoSizeChanged(size.width, size.height, size.unappliedRotationDegrees, size.pixelWidthHeightRatio);
        }
    }

    /**
     * Always posts, even when already on the main thread, so no control call runs synchronously.
     */
    private void runOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
