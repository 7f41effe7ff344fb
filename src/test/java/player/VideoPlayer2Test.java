package player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zennolor.avc.diga.main.StandIns;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Playback core (VideoPlayer2 on media3): a recorder stream played through to its end, each state reported to the listener. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayer2Test {

    @Before
    public void setUp() throws Exception {
        StandIns.startAll();
    }

    @After
    public void tearDown() {
        StandIns.stopAll();
    }

    @Test
    public void recorderStreamLoadsToItsEnd() throws Exception {
        VideoPlayer2 player = new VideoPlayer2(RuntimeEnvironment.getApplication(), VideoPlayer2.DEFAULT_TYPE);
        List<Integer> states = new CopyOnWriteArrayList<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        player.addListener(new VideoPlayer2.PlayerListener() {
            @Override
            public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            }

            @Override
            public void onRenderedFirstFrame() {
            }

            @Override
            public void onStateChanged(boolean playing, int playbackState) {
                states.add(playbackState);
            }

            @Override
            public void onError(Exception e) {
                error.set(e);
            }
        });
        player.prepare("http://" + StandIns.recorder.getAddress() + "/CHANNEL-0101");
        player.start();
        player.setPlayWhenReady(true);
        // The clock runs twice as fast as the wait: the 10 s stream plays through within it.
        for (int i = 0; i < 600 && !states.contains(4) && error.get() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // The stand-in's H.264 stream is decoded (the test's decoder), becomes ready and plays to its end.
        assertNull(error.get());
        assertEquals(Arrays.asList(2, 3, 4), states);
        player.release();
        ShadowLooper.idleMainLooper();
    }
}
