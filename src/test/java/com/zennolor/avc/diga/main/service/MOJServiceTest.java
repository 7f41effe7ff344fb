package com.zennolor.avc.diga.main.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.zennolor.avc.diga.main.HomeRecorder;
import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.StandIns;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import player.DlnaPlayerController;

/** Background play: the media service started by the player shows its notification and obeys the notification's pause action; playback ending leaves its session idle. */
@RunWith(RobolectricTestRunner.class)
public class MOJServiceTest {

    private ServiceController<MOJService> service;

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        StandIns.stopAll();
    }

    @Test
    public void showsItsNotificationAndPausesFromIt() throws Exception {
        MOJApplication app = HomeRecorder.paired();
        app.setBackgroundPlaySetting(1); // background play turned on, as its settings screen stores it
        List<String> events = new CopyOnWriteArrayList<>();
        DlnaPlayerController player = HomeRecorder.play(app, "00000001", events);

        // The system creates the service the player asks for as it starts; here it does so after
        // the player's first digital-out report, which a service in the background answers by
        // finishing playback.
        HomeRecorder.waitFor(() -> Shadows.shadowOf(app).peekNextStartedService() != null
                && events.contains("onDigitalOutDetected"), events);
        service = Robolectric.buildService(MOJService.class, Shadows.shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        HomeRecorder.waitFor(() -> events.contains("onStart") && pauseAction(service.get()) != null, events);
        Notification notification = Shadows.shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("MOJ_PLAY_CHANNEL", notification.getChannelId());
        assertEquals(app.getString(com.zennolor.avc.diga.moj.R.string.background_play_playing),
                notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());

        // Tapping Pause delivers its intent to the service.
        Intent pause = Shadows.shadowOf(pauseAction(service.get()).actionIntent).getSavedIntent();
        service.withIntent(pause).startCommand(0, 2);
        HomeRecorder.waitFor(() -> events.contains("onPause"), events);
        assertEquals(7, player.getPlayStateValue());

        // Playback ending while the service listens leaves its session with nothing playing.
        player.finishPlayer();
        HomeRecorder.waitFor(() -> events.contains("onFinish"), events);
        assertEquals(PlaybackStateCompat.STATE_NONE,
                new MediaControllerCompat(app, service.get().getSessionToken()).getPlaybackState().getState());
    }

    /** The Pause action of the service's foreground notification, or null. */
    private static Notification.Action pauseAction(MOJService service) {
        Notification notification = Shadows.shadowOf(service).getLastForegroundNotification();
        if (notification == null || notification.actions == null) return null;
        for (Notification.Action action : notification.actions) {
            if ("Pause".contentEquals(action.title)) return action;
        }
        return null;
    }
}
