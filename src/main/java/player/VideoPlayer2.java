package player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.media3.exoplayer.hls.HlsMediaSource;

import f1.b0_2;
import f1.p_2;
import f1.s_2;

import i1.g0_2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import t0.a0_2;
import t0.d1_2;
import t0.o0_2;
import t0.q0_2;
import t0.q1_2;
import t0.r0_2;

import z0.g1_2;
import z0.n_2;

/**
 * Public methods post their work to the main looper and return at once, so the work runs later in
 * the order the calls were made.
 */
public class VideoPlayer2 implements r0_2.d_2, x0.w_2 {
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static int TYPE_HLS = 1;
    public static int DEFAULT_TYPE;

    private int type = DEFAULT_TYPE;
    /**
     * A copy-on-write list lets a listener be added while callbacks are iterating, without a
     * ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<PlayerListener> listeners;
    private final n_2 player;
    private final g1_2 trackSelector;

    private Context context;
    private x0.e_2.a_2 dataSourceFactory;
    private i1.s_2 mediaSource;
    private Surface surface;
    private SurfaceHolder surfaceHolder;
    private boolean released = false;
    // Puts the Intel AVC decoder at the end of the decoder list
    private s_2 codecSelector = new s_2() {
        @Override
        public List<p_2> a(String mimeType, boolean requiresSecureDecoder, boolean requiresTunnelingDecoder) throws b0_2.c_2 {
            List<p_2> list = b0_2.s(mimeType, requiresSecureDecoder, requiresTunnelingDecoder);
            ArrayList<p_2> results = new ArrayList<>();

            p_2 intelDecoder = null;

            for (p_2 info : list) {
                if ("OMX.Intel.VideoDecoder.AVC".equals(info.a)) {
                    intelDecoder = info;
                } else {
                    results.add(info);
                }
            }

            // The Intel decoder is moved to the end rather than dropped, so it is still tried when
            // nothing else is listed. The other decoders keep their relative order.
            if (intelDecoder != null) {
                results.add(intelDecoder);
            }

            return results;
        }
    };

    private long duration = 0;
    private long position = 0;

    /**
     * This handler is bound to the looper of the thread that constructs the player. The progress
     * tick repeats on it every 200 ms.
     */
    private Handler progressHandler = new Handler(Looper.myLooper());
    private final Runnable progressRunnable = new Runnable() {
        private void updatePosition() {
            if (player != null) {
                position = player.B();
            }
        }

        @Override
        public void run() {
            // The position read is posted to the main thread, so getPosition returns the value
            // from the last completed read and not a live one.
            runOnMainThread(() -> {
                updatePosition();
            });

            // The tick re-posts itself, so the loop keeps running until released becomes true.
            scheduleProgress();
        }
    };

    public VideoPlayer2(Context context, int type) {
        this.context = context;
        listeners = new CopyOnWriteArrayList<>();

        z0.k_2 rendererFactory = new z0.k_2(this.context);
        rendererFactory.j(0);
        int i = DEFAULT_TYPE;

        trackSelector = new z0.i_2.a_2()
                .c(true)
                .b(15_000, true)
                .a();

        this.type = type;
        player = new n_2.b_2(this.context, rendererFactory)
            .l(trackSelector)
            .f();
        player.x(this);
    }

    private void scheduleProgress() {
        // Once released, no further ticks are queued. releaseInternal also removes any tick that
        // is still pending.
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

        // Calling start before prepare does nothing. Both go through the same main-thread queue,
        // so calling prepare first is enough.
        if (mediaSource == null) {
            return;
        }

        player.A(mediaSource, 0L);

        // Polling starts here and not in the constructor, so position stays 0 until start.
        scheduleProgress();

        player.o(false);
        player.a();
    }

    private void releaseInternal() {
        // The pending tick is cancelled first. Together with released, set below, this stops the
        // loop for good.
        progressHandler.removeCallbacks(progressRunnable);

        surface = null;

        player.release();

        mediaSource = null;
        duration = 0;
        position = 0;
        // Release is one-way. After it, start and scheduleProgress return early.
        released = true;
    }

    private void seekInternal(long position) {
        player.e(position);
    }

    private void prepareInternal(String url) {
        a0_2 mediaItem = new a0_2.c_2()
            .f(url)
            .a();

        // Each prepare builds a new data source factory, and the field keeps only the latest one.
        x0.j_2.a_2 dataSourceFactory = new x0.j_2.a_2(context);
        this.dataSourceFactory = dataSourceFactory;

         // Only TYPE_HLS (1) selects HLS. Any other type, including DEFAULT_TYPE (0 unless
         // reassigned), builds the other source.
         mediaSource = type == TYPE_HLS ? new HlsMediaSource.Factory(dataSourceFactory)
                .a(mediaItem) : new g0_2.b_2(dataSourceFactory).b(mediaItem);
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
        player.o(playing);
    }

    public void setSurface(Surface surface) {
        // The field is written on the caller's thread. The posted task reads whatever value is
        // current when it runs, and a null surface takes the else branch.
        this.surface = surface;

        runOnMainThread(() -> {
            applySurface();
        });
    }

    private void applySurface() {
        if (this.surface != null) {
            player.c(this.surface);
        } else {
            player.l();
        }
    }

    public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
        runOnMainThread(() -> {
            applySurfaceHolder(surfaceHolder);
        });
    }

    private void applySurfaceHolder(SurfaceHolder surfaceHolder) {
        if (surfaceHolder != null) {
            player.m(surfaceHolder);
        } else {
            // When the holder is null, the previously stored holder is passed to the player and
            // the field ends up null.
            player.m(this.surfaceHolder);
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
        player.o(false);
    }

    @Override
    public void J(int playbackState) {
        // 3: the player is ready
        if (playbackState == 3) {
            // The duration is captured only in the ready state and is kept until release.
            duration = player.getDuration();
        }

        boolean isPlaying = player.g();

        for (PlayerListener listener : listeners) {
            listener.onStateChanged(isPlaying, playbackState);
        }
    }

    @Override
    public void a0(o0_2 error) {
        for (PlayerListener listener : listeners) {
            listener.onError(error);
        }
    }

    @Override
    public void E(boolean value) {

    }

    @Override
    public void P(r0_2.e_2 oldPosition, r0_2.e_2 newPosition, int reason) {

    }

    @Override
    public void j(q0_2 playbackParameters) {

    }

    @Override
    public void b() {
        for (PlayerListener listener : listeners) {
            listener.onRenderedFirstFrame();
        }
    }

    @Override
    public void d0(d1_2 timeline,  int reason) {

    }

    @Override
    public void B(x0.e_2 source, x0.i_2 dataSpec, boolean isNetwork) {

    }

    @Override
    public void L(x0.e_2 source, x0.i_2 dataSpec, boolean isNetwork) {

    }

    @Override
    public void O(x0.e_2 source, x0.i_2 dataSpec, boolean isNetwork) {

    }

    public void addListener(PlayerListener playerListener) {
        // Duplicates are allowed, so a listener added twice is notified twice. Listeners are never
        // removed.
        listeners.add(playerListener);
    }

    public long getPosition() {
        return position;
    }

    @Override
    public void G(x0.e_2 source, x0.i_2 dataSpec, boolean isNetwork, int bytes) {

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
    public void f(q1_2 size) {
        for (PlayerListener listener : listeners) {
            listener.onVideoSizeChanged(size.f, size.g, size.h, size.i);
        }
    }

    private void runOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
