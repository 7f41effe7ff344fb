/*
 * Bridges the player controller held by the application to Android's media framework: it publishes
 * a MediaSession, posts a media-style foreground notification, and holds audio focus, a wake lock
 * and a Wi-Fi lock while content plays. Control flows one way from the player into this service
 * through playerListener, whose callbacks rebuild the notification, metadata and session state.
 * Control flows back to the player through three paths: session callbacks, notification
 * PendingIntents delivered to onStartCommand, and audio focus changes. The application's
 * background-play setting gates most notification work. A device-state listener can schedule a
 * timed stop. onCreate must finish before any listener fires, and onDestroy undoes its
 * registrations.
 */
package com.zennolor.avc.diga.main.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.activity.SplashActivity;
import com.zennolor.avc.diga.moj.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import player.DlnaPlayerController;
import app.device2.AppContext;
import app.log.Logger;

public class MOJService extends MediaBrowserServiceCompat {

    /**
     * Shared tag for logging, the wake and Wi-Fi lock names and the session name.
     */
    private static final String TAG = MOJService.class.getSimpleName();
    /**
     * Process-wide flag set at the start of onCreate and cleared at the end of onDestroy, read
     * through isRunning.
     */
    private static boolean running = false;

    private Context context = this;
    private MOJApplication app = null;
    private AppContext appContext = null;
    /**
     * Player owned by the application and fetched in onCreate; every callback and command below
     * dereferences it, so none may run before onCreate.
     */
    private DlnaPlayerController player = null;
    private PowerManager powerManager = null;
    /**
     * Wake and Wi-Fi locks are non-null exactly while held; the acquire and release methods use
     * null as the "not held" marker so repeated calls do nothing.
     */
    private PowerManager.WakeLock wakeLock = null;
    private WifiManager.WifiLock wifiLock = null;
    private AudioManager audioManager = null;
    /**
     * Listener and request are set together in requestAudioFocus and cleared together in
     * releaseAudioFocusRequest, so a non-null request means focus has been asked for.
     */
    private AudioFocusListener focusListener = null;
    private AudioFocusRequest focusRequest = null;
    private MediaSessionCompat mediaSession;
    /**
     * Kept for the life of the service and reused on every update, so anything added to it (such
     * as the tuner Stop custom action) persists across later states.
     */
    private PlaybackStateCompat.Builder playbackStateBuilder;

    /**
     * Content type of the last item seen by updateNotification. It is null until then and keeps
     * its old value when that method returns early for AD items or a background-play setting of 0.
     * Action masks, metadata and skip commands branch on it.
     */
    private DlnaPlayerController.ContentType sourceType;

    /**
     * Translates system audio focus changes into player calls; registered only through the
     * AudioFocusRequest built in requestAudioFocus.
     */
    private class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        @Override
        public void onAudioFocusChange(int focusChange) {

            // Focus changes that arrive while the player is inactive are ignored, including a
            // permanent loss, so the request is then kept until onFinish releases it.
            if (player.isActive() == false) return;

            DlnaPlayerController.PlaybackItem currentItem = player.getCurrentItem();

            // Only a full gain resumes, and only from the paused state, whoever paused it; the
            // transient gain variants are just logged.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    Logger.debug(TAG, "AUDIOFOCUS_GAIN");
                    // 7: paused
                    if(player.getPlayStateValue() == 7) {
                        player.unpausePlayer(true);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    Logger.debug(TAG, "AUDIOFOCUS_GAIN_TRANSIENT");
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                    Logger.debug(TAG, "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                    Logger.debug(TAG, "AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    Logger.debug(TAG, "AUDIOFOCUS_LOSS");

                    // On a permanent loss, a live item is paused while the app is in the
                    // foreground; any other case finishes playback. The request is dropped either
                    // way, so the next onConnecting or onStart builds a fresh one.
                    if(app.getAppContext().isForeground() && currentItem != null && currentItem.isLive) {
                        player.pausePlayer(true);
                    }
                    else {
                        player.finishPlayer();
                    }
                    releaseAudioFocusRequest();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    Logger.debug(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                    // 6: playing
                    if( player.getPlayStateValue() != 6) break;
                    player.pausePlayer(true);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    Logger.debug(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    // The duck case is handled like a transient loss: playback is paused rather
                    // than played at lower volume.
                    if( player.getPlayStateValue() != 6) break;
                    player.pausePlayer(true);
                    break;
            }
        }
    }

    /**
     * Safe to call repeatedly: it abandons only an outstanding request and then nulls both fields
     * so requestAudioFocus can create a new one.
     */
    private void releaseAudioFocusRequest() {
        if (focusRequest != null) {
            audioManager.abandonAudioFocusRequest(focusRequest);
            focusRequest = null;
            focusListener = null;
        }
    }

    /**
     * Partial wake lock keeps the CPU running with the screen off during playback; it is created
     * once per hold and released in onFinish and onDestroy.
     */
    private void acquireWakeLock() {

        if (wakeLock == null) {

            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            wakeLock.acquire();

        }

    }

    /**
     * Wi-Fi lock is taken from the application context's WifiManager and, like the wake lock, is
     * held from onStart until onFinish or onDestroy.
     */
    private void acquireWiFiLock() {

        if (wifiLock == null) {

            WifiManager wifiManager = (WifiManager) this.getApplication().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
            wifiLock.acquire();
        }

    }

    /**
     * Builds the session's action bitmask from the mapped session state. Skip next and previous
     * are always offered. A tuner source adds only Stop. Other sources add Play/Pause toggle and
     * Stop, plus Pause while playing or Play otherwise. For example, a non-tuner source in
     * STATE_PAUSED gets SKIP_TO_PREVIOUS|SKIP_TO_NEXT|PLAY_PAUSE|STOP|PLAY.
     */
    private long getAvailableActions(int state) {

        long playback_action =
            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
            PlaybackStateCompat.ACTION_SKIP_TO_NEXT
        ;

        // A null sourceType, before any item has reached updateNotification, takes the non-tuner
        // branch.
        if (sourceType == DlnaPlayerController.ContentType.TUNER) {

            playback_action |= PlaybackStateCompat.ACTION_STOP;
        }
        else {
            playback_action |= PlaybackStateCompat.ACTION_PLAY_PAUSE;
            playback_action |= PlaybackStateCompat.ACTION_STOP;
            if(state == PlaybackStateCompat.STATE_PLAYING) {
                playback_action |= PlaybackStateCompat.ACTION_PAUSE;
            }
            else {
                playback_action |= PlaybackStateCompat.ACTION_PLAY;
            }
        }

        return playback_action;
    }

    /**
     * Overload of the platform stopForeground(boolean) that does nothing when the background-play
     * setting is 0. Otherwise it removes foreground notification 2 and clears the foreground flag,
     * so showNotification stops reposting until updateNotification runs again.
     */
    private void stopForeground() {
        if (app.getBackgroundPlaySetting() == 0) {
            return;
        }

        this.stopForeground(true);
        foreground = false;
    }

    /**
     * Cancels notification 3, the standalone message posted by notifyEvent, under the same
     * background-play gate.
     */
    private void stopNotification() {
        if (app.getBackgroundPlaySetting() == 0) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(3);
    }

    /**
     * The null check prevents a second release of the same lock, which a WakeLock rejects when it
     * is no longer held.
     */
    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Same null-guarded release as the wake lock, used by onFinish and onDestroy.
     */
    private void releaseWiFiLock() {
        if (wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }
    }

    // Register to audioManager.requestAudioFocus and get AudioFocusRequest
    private void requestAudioFocus() {

        // A request already outstanding is reused, so onConnecting followed by onStart asks for
        // focus only once; the request is for long-term AUDIOFOCUS_GAIN with media/music
        // attributes.
        if(focusRequest == null) {

            focusListener = new AudioFocusListener();

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build();

            focusRequest =
                new AudioFocusRequest
                    .Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(audioAttributes)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();

            audioManager.requestAudioFocus(focusRequest);

        }
    }

    /**
     * True from the start of onCreate until the end of onDestroy for this process.
     */
    public static boolean isRunning() {
        return running;
    }

    /**
     * Delegates to MediaBrowserServiceCompat so browser clients receive its binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }


    /**
     * Sets up in dependency order: application objects first, then the session and its token, then
     * notification state, and only then the listeners whose callbacks use all of these.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.log(this.getApplicationContext(),"TEST", "Service onCreate");

        running = true;

        app = (MOJApplication) this.getApplication();

        appContext = app.getAppContext();
        player = app.getDlnaPlayerController();
        powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);

        audioManager = (AudioManager) app.getSystemService(AUDIO_SERVICE);

        mediaSession = new MediaSessionCompat(getApplicationContext(), TAG);
        mediaSession.setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
        );

        // Initial action set used until the first updatePlaybackState replaces it with
        // getAvailableActions.
        playbackStateBuilder = new PlaybackStateCompat.Builder().setActions(
                PlaybackStateCompat.ACTION_STOP |
                PlaybackStateCompat.ACTION_PLAY |
                PlaybackStateCompat.ACTION_PAUSE |
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                0 // End Of list
        );

        mediaSession.setPlaybackState(playbackStateBuilder.build());

        // Callback is attached before the session is activated so transport controls reach it from
        // the start.
        mediaSession.setCallback(mediaSessionCallback);

        // Publishing the token lets MediaBrowser clients and the MediaStyle notification connect
        // to this session.
        setSessionToken(mediaSession.getSessionToken());
        mediaSession.setActive(true);

        // Cancel notification

        stopForeground();
        // Clears both notification ids from any earlier run; both calls are skipped when the
        // background-play setting is 0.
        stopNotification();

        // Reset here as well because the stopForeground wrapper leaves the flag untouched when the
        // setting is 0.
        foreground = false;

        // Keep Foreground

        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId);
        // Only a setting of exactly 1 goes foreground at creation, with a blank notification on id
        // 2 that updateNotification later fills with title, subtext and actions.
        if(app.getBackgroundPlaySetting() == 1) {
            if (android.os.Build.VERSION.SDK_INT >= 29) {
                // API 29 and later need the foreground service type, here media playback, passed
                // with startForeground.
                startForeground(2, notificationBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(2, notificationBuilder.build());
            }
        }

        // Registered last because these listeners call into the session, builder and handler set
        // up above.
        player.addListenerSync(playerListener);
        appContext.addListener(sleepTimerListener);
    }

    /**
     * Listeners are removed first so no player or device callback touches the session after it is
     * released. Pending timed stops are then dropped. The platform stopForeground runs directly,
     * bypassing the background-play gate. Locks and focus are released last.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if(player != null) player.removeListener(playerListener);

        if(appContext != null) appContext.removeListener(sleepTimerListener);

        handler.removeCallbacksAndMessages(null);

        stopForeground(true);

        releaseWakeLock();
        releaseWiFiLock();
        releaseAudioFocusRequest();

        mediaSession.setActive(false);
        mediaSession.release();

        running = false;
    }

    /**
     * Every caller gets a root named after the app, so any client may connect and control the
     * session.
     */
    @Nullable
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        return new BrowserRoot(this.getString(R.string.app_name), null);
    }

    /**
     * Sends no item list; the service exposes no browsable media tree.
     */
    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.sendResult(null);
    }

    /**
     * Channel id shared by the foreground builder and notifyEvent's message notifications.
     */
    private final String channelId = "MOJ_PLAY_CHANNEL";

    // Flag indicate notification is shown or not
    private boolean foreground = false;

    /**
     * Shared builder created in onCreate and mutated in place: updateNotification clears its
     * actions but keeps the title and subtext, so fields not set in a call carry over from earlier
     * calls.
     */
    private NotificationCompat.Builder notificationBuilder = null;

    /**
     * Posts a text-only message as notification 3 using the player_notification layout, with
     * program info, action buttons and quit controls hidden. Tapping it opens SplashActivity.
     * Because it uses a different id from foreground notification 2, it stays visible after
     * stopForeground(true) removes the playback notification.
     */
    private void notifyEvent(String message) {

        if (app.getBackgroundPlaySetting() == 0) {
            return;
        }

        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.player_notification);

        contentView.setTextViewText(R.id.player_notification_result, message);

        contentView.setViewVisibility(R.id.player_notification_result, View.VISIBLE);
        contentView.setViewVisibility(R.id.player_notification_program_info, View.GONE);

        contentView.setViewVisibility(R.id.player_notification_action_button1, View.GONE);
        contentView.setViewVisibility(R.id.player_notification_action_button2, View.GONE);
        contentView.setViewVisibility(R.id.player_notification_action_label1, View.GONE);
        contentView.setViewVisibility(R.id.player_notification_action_label2, View.GONE);

        contentView.setViewVisibility(R.id.player_notification_quit_button, View.GONE);
        contentView.setViewVisibility(R.id.player_notification_quit_label, View.GONE);
        contentView.setViewVisibility(R.id.player_notification_button_caption, View.GONE);

        NotificationCompat.Builder builder =
            new NotificationCompat.Builder(this.getApplicationContext(), channelId);

        Intent activityIntent = new Intent(this, SplashActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT means every call reuses one PendingIntent for
        // this activity intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder.setContentIntent(pendingIntent);
        builder.setContent(contentView);
        builder.setSmallIcon(R.drawable.ic_notification_icon);

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(3, builder.build());

    }

    // Notification

    private void showNotification(DlnaPlayerController.PlaybackItem item) {

        if (app.getBackgroundPlaySetting() == 0) {
            return;
        }

        if(!foreground) return;

        notificationBuilder.setContentTitle(item.displayName);
        if( android.os.Build.VERSION.SDK_INT >= 29 ) {
            startForeground(2, notificationBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        }
        else {
            startForeground(2, notificationBuilder.build());
        }

    }

    private void updateNotification(DlnaPlayerController.PlaybackItem item) {

        if (app.getBackgroundPlaySetting() == 0) {
            return;
        }

        // Ad items are skipped entirely, so neither sourceType nor the notification changes while
        // an ad plays.
        if (item.contentType == DlnaPlayerController.ContentType.AD) {
            return;
        }

        // Required because the builder is reused; without it actions from previous calls would
        // accumulate and the compact indices below would point at the wrong buttons.
        notificationBuilder.clearActions();

        int[] compactViewArray = new int[0];

        // Recorded before the type branches, so even an unsupported type that returns at the else
        // below still updates sourceType for the other methods.
        sourceType = item.contentType;

        int playbackState = player.getPlayStateValue();

        // 6: playing, 7: paused
        if( playbackState == 6) {
            notificationBuilder.setSubText(this.getString(R.string.background_play_playing));
        }
        else if(playbackState == 7 ) {
            notificationBuilder.setSubText(this.getString(R.string.background_play_paused));
        }
        else {
            // Outside playing and paused, the subtext comes from the connect state: 1 and 3 show
            // the prepare text, 2 and 4 the connecting text, and any other value keeps the
            // previous subtext.
            int connectState = player.getConnectState();
            if (connectState == 1) {
                notificationBuilder.setSubText(this.getString(R.string.prepare_for_play));
            } else if (connectState == 2) {
                notificationBuilder.setSubText(this.getString(R.string.connecting_to_device));
            } else if (connectState == 3) {
                notificationBuilder.setSubText(this.getString(R.string.prepare_for_play));
            } else if (connectState == 4) {
                notificationBuilder.setSubText(this.getString(R.string.connecting_to_device));
            }
        }

        // Recordings and channels get Prev, then Pause while playing or UnPause while paused, then
        // Next: three actions when playing or paused, two otherwise. Each PendingIntent targets
        // this service and is handled in onStartCommand. They share request code 0 but stay
        // distinct because their intent actions differ.
        if (sourceType == DlnaPlayerController.ContentType.REC
            || sourceType == DlnaPlayerController.ContentType.CHANNEL) {

            Intent intentBackward = new Intent("com.zennolor.avc.diga.main.service.ACTION_PREV").setClass(this, MOJService.class);
            PendingIntent piBackward = PendingIntent.getService(getApplicationContext(), 0, intentBackward, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder.addAction(R.drawable.exo_notification_previous, "Prev", piBackward);
            if (playbackState == 6) {
                Intent intentPause = new Intent("com.zennolor.avc.diga.main.service.ACTION_PAUSE").setClass(this, MOJService.class);
                PendingIntent piPause = PendingIntent.getService(getApplicationContext(), 0, intentPause, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                notificationBuilder.addAction(R.drawable.exo_notification_pause, "Pause", piPause);
            } else if (playbackState == 7) {
                Intent intentPlay = new Intent("com.zennolor.avc.diga.main.service.ACTION_UNPAUSE").setClass(this, MOJService.class);
                PendingIntent piPlay = PendingIntent.getService(getApplicationContext(), 0, intentPlay, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                notificationBuilder.addAction(R.drawable.exo_notification_play, "UnPause", piPlay);
            }
            Intent intentForward = new Intent("com.zennolor.avc.diga.main.service.ACTION_NEXT").setClass(this, MOJService.class);
            PendingIntent piForward = PendingIntent.getService(getApplicationContext(), 0, intentForward, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder.addAction(R.drawable.exo_notification_next, "Next", piForward);
        } else if (sourceType == DlnaPlayerController.ContentType.TUNER) {
            Intent intentCh_prev = new Intent("com.zennolor.avc.diga.main.service.ACTION_PREV").setClass(this, MOJService.class);
            PendingIntent piCh_prev = PendingIntent.getService(getApplicationContext(), 0, intentCh_prev, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder.addAction(R.drawable.exo_notification_previous, "Prev", piCh_prev);
            if (playbackState == 7) { // pause
                Intent intentUnPause = new Intent("com.zennolor.avc.diga.main.service.ACTION_UNPAUSE").setClass(this, MOJService.class);
                PendingIntent piUnPause = PendingIntent.getService(getApplicationContext(), 0, intentUnPause, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                notificationBuilder.addAction(R.drawable.exo_notification_play, "UnPause", piUnPause);
            }
            Intent intentCh_next = new Intent("com.zennolor.avc.diga.main.service.ACTION_NEXT").setClass(this, MOJService.class);
            PendingIntent piCh_next = PendingIntent.getService(getApplicationContext(), 0, intentCh_next, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder.addAction(R.drawable.exo_notification_next, "Next", piCh_next);
            Intent intentCh_stop = new Intent("com.zennolor.avc.diga.main.service.ACTION_STOP").setClass(this, MOJService.class);
            PendingIntent piCh_stop = PendingIntent.getService(getApplicationContext(), 0, intentCh_stop, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder.addAction(R.drawable.exo_notification_stop, "Stop", piCh_stop);
        } else {
            return;
        }

        Intent intentStop = new Intent("com.zennolor.avc.diga.main.service.ACTION_STOP");
        // Tapping the notification body opens SplashActivity.
        Intent i = new Intent(this, SplashActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification_icon);
        notificationBuilder.setColor(0);
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // Compact indices refer to positions in the action list just built. Recording playing:
        // [Prev, Pause, Next] gives {0,1,2}, all three. Recording buffering: [Prev, Next] gives
        // {0,1}. Tuner paused: [Prev, UnPause, Next, Stop] gives {1,3}, UnPause and Stop. Tuner
        // otherwise: [Prev, Next, Stop] gives {0,1,2}.
        if (sourceType == DlnaPlayerController.ContentType.REC
            || sourceType == DlnaPlayerController.ContentType.CHANNEL) {
            if (playbackState == 6 || playbackState == 7) {
                compactViewArray = new int[]{0, 1, 2};
            } else {
                compactViewArray = new int[]{0, 1};
            }
        } else if (sourceType == DlnaPlayerController.ContentType.TUNER) {
            if (playbackState == 7) {
                compactViewArray = new int[]{1, 3};
            } else {
                compactViewArray = new int[]{0, 1, 2};
            }
        }

        // Linking the session token lets the system media controls follow this session's metadata
        // and state.
        notificationBuilder.setStyle(new MediaStyle()
            .setShowActionsInCompactView(compactViewArray) // Controls which actions are shown in compact mode
            .setMediaSession(mediaSession.getSessionToken())
        );

        // Calling startForeground again with the same id 2 replaces the visible notification as
        // well as keeping the service in the foreground.
        if( android.os.Build.VERSION.SDK_INT >= 29 ) {
            startForeground(2, notificationBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        }
        else {
            startForeground(2, notificationBuilder.build());
        }

        // Marks the notification as posted so showNotification may retitle it later.
        foreground = true;

    }

    /**
     * Title always comes from the item. Duration is set only for non-tuner sources and converted
     * from seconds to milliseconds, e.g. 90 s becomes 90000 ms. It relies on sourceType, which
     * onPreparing sets by calling updateNotification just before this.
     */
    private void updateMetadata(DlnaPlayerController.PlaybackItem item) {

        MediaMetadataCompat.Builder metaBuilder = new MediaMetadataCompat.Builder();

        metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, item.displayName);

        if( sourceType != DlnaPlayerController.ContentType.TUNER ) {
            metaBuilder.putLong(
                MediaMetadataCompat.METADATA_KEY_DURATION,
                TimeUnit.MILLISECONDS.convert(item.durationSec, TimeUnit.SECONDS)
            );
        }

        mediaSession.setMetadata(metaBuilder.build());

    }

    /**
     * Maps player codes to session states: 3 to 5 buffering, 6 playing, 7 paused, 8 and 9 stopped,
     * and any other code STATE_NONE. The mapped state also drives the action mask.
     */
    private void updatePlaybackState() {

        int state = PlaybackStateCompat.STATE_NONE;

        int playState = player.getPlayStateValue();

        // Map the player state to a media session state
        switch(playState) {

            case 3:
            case 4:
            case 5:
                state = PlaybackStateCompat.STATE_BUFFERING;
                break;

            case 6:
                state = PlaybackStateCompat.STATE_PLAYING;
                break;

            case 7:
                state = PlaybackStateCompat.STATE_PAUSED;
                break;

            case 8:
            case 9:
                state = PlaybackStateCompat.STATE_STOPPED;
                break;

            default:
                break;
        }

        // Tuner playback keeps a Stop custom action
        if (sourceType == DlnaPlayerController.ContentType.TUNER) {

            // The size check adds the Stop custom action only once, since the builder is reused.
            // After that it stays on the builder for later updates whatever the source type.
            if (playbackStateBuilder.build().getCustomActions().size() < 1) {
                playbackStateBuilder.addCustomAction(
                    "com.zennolor.avc.diga.main.service.ACTION_STOP",
                    "Stop",
                    R.drawable.exo_notification_stop
                );
            }

        }

        // The position is cut to whole seconds before being turned back into milliseconds. For
        // example, 12345 ms becomes 12 and then 12000 ms, so the session clock moves in one-second
        // steps. Once finishPlayer has cleared the item, the finished state carries no position.
        mediaSession.setPlaybackState(
            playbackStateBuilder
                .setActions(getAvailableActions(state))
                .setState(
                    state,
                    player.getCurrentItem() == null ? PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN : TimeUnit.MILLISECONDS.convert( (player.getPositionMs()/ 1000), TimeUnit.SECONDS),
                    1.0f
                )
                .build()
        );

    }

    /**
     * Receives transport controls from session controllers and media buttons; tuner sources ignore
     * play and pause here and only stop or skip.
     */
    private MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {

        @Override
        public void onSeekTo(long position) {

        }

        // The key event is extracted but the default handling decides the result, turning media
        // keys into calls such as onPlay, onPause or onSkipToNext below.
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {

            KeyEvent keyEvent = (KeyEvent) mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            return super.onMediaButtonEvent(mediaButtonEvent);
        }

        // Behaves as a toggle: it pauses when playing and unpauses when paused, and re-activates
        // the session in every case, including after onStop deactivated it.
        @Override
        public void onPlay() {
            if(sourceType != DlnaPlayerController.ContentType.TUNER) {
                if (player.getPlayStateValue() == 6) {
                    player.pausePlayer(false);
                } else if (player.getPlayStateValue() == 7) {
                    player.unpausePlayer(false);
                }
            }
            mediaSession.setActive(true);
        }

        // Pauses only a non-tuner source that is currently playing; any other state is left
        // unchanged.
        @Override
        public void onPause() {
            if((sourceType != DlnaPlayerController.ContentType.TUNER ) && player.getPlayStateValue() == 6) {
                player.pausePlayer(false);
            }
        }

        // Finishes an active player and leaves the foreground through the gated wrapper; the
        // session is deactivated even when nothing was playing.
        @Override
        public void onStop() {
            if (player.isActive()) {

                player.finishPlayer();
                stopForeground();

            }
            mediaSession.setActive(false);
        }

        @Override
        public void onPrepare() {
        }

        // Tuner sources switch to the next player, others move one chapter forward; an inactive
        // player ignores the request. ACTION_NEXT in onStartCommand uses the same mapping.
        @Override
        public void onSkipToNext() {
            if (player.isActive()) {
                if (sourceType == DlnaPlayerController.ContentType.TUNER) {
                    player.startNextPlayer();
                } else {
                    player.chapterForward();
                }
            }
        }

        // Mirror of onSkipToNext: the previous player for tuners, one chapter back otherwise.
        @Override
        public void onSkipToPrevious() {
            if (player.isActive()) {
                if (sourceType == DlnaPlayerController.ContentType.TUNER) {
                    player.startPrevPlayer();
                } else {
                    player.chapterBack();
                }
            }
        }

        // Handles the Stop custom action that updatePlaybackState adds for tuner sources, with the
        // same steps as onStop; other commands only reach the default handler.
        @Override
        public void onCustomAction(String command, Bundle extras) {
            switch (command) {

                case "com.zennolor.avc.diga.main.service.ACTION_STOP":

                    if (player.isActive()) {

                        player.finishPlayer();
                        stopForeground();

                    }

                    mediaSession.setActive(false);

                    break;
            }

            super.onCustomAction(command, extras);
        }
    };

    /**
     * Created during construction on the main thread and bound to its looper; it holds only the
     * background-duration stop, which state 1 and onDestroy cancel.
     */
    private Handler handler = new Handler();

    /**
     * Converts player lifecycle events into notification, metadata, session-state, focus and lock
     * changes.
     */
    private DlnaPlayerController.PlayerListener playerListener = new DlnaPlayerController.PlayerListener() {

        // Order matters: updateNotification records sourceType, which updateMetadata and
        // updatePlaybackState then read.
        @Override
        public void onPreparing(DlnaPlayerController.PlaybackItem playbackItem) {
            updateNotification(playbackItem);
            updateMetadata(playbackItem);
            updatePlaybackState();
        }

        // Item updates refresh only the session state and position, not the notification.
        @Override
        public void onItemUpdated(DlnaPlayerController.PlaybackItem playbackItem) {
            updatePlaybackState();
        }

        @Override
        public void onContentList(ArrayList<DlnaPlayerController.PlaybackItem> arrayList, int i) {
        }

        @Override
        public void onConnected(DlnaPlayerController.PlaybackItem playbackItem) {
        }

        // Refreshes the notification so its subtext follows the new connect state.
        @Override
        public void onConnectStateChanged(DlnaPlayerController.PlaybackItem playbackItem, int i) {
            updateNotification(playbackItem);
        }

        // Retitles the existing notification for the incoming content without rebuilding its
        // actions.
        @Override
        public void onContentChanging(DlnaPlayerController.PlaybackItem playbackItem) {
            showNotification(playbackItem);
        }

        // Focus is requested already while connecting; the request made here is reused by onStart.
        @Override
        public void onConnecting(DlnaPlayerController.PlaybackItem playbackItem) {
            requestAudioFocus();
            updateNotification(playbackItem);
        }

        // Each acquire does nothing if its resource is already held, so repeated starts do not
        // stack locks or focus requests.
        @Override
        public void onStart(DlnaPlayerController.PlaybackItem playbackItem) {
            requestAudioFocus();
            acquireWakeLock();
            acquireWiFiLock();
            updateNotification(playbackItem);
            updatePlaybackState();
        }

        @Override
        public void onFirstFrame() {
        }

        @Override
        public void onVideoSize(int videoWidth, int videoHeight, int surfaceWidth, float pixelRatio) {}

        // Rebuilds the notification so the pause button becomes UnPause, then updates the session
        // state.
        @Override
        public void onPause(DlnaPlayerController.PlaybackItem playbackItem) {
            updateNotification(playbackItem);
            updatePlaybackState();
        }

        @Override
        public void onSuspend(DlnaPlayerController.PlaybackItem playbackItem) {
        }

        // Releases focus and both locks and leaves the foreground through the gated wrapper before
        // publishing the final session state.
        @Override
        public void onFinish(DlnaPlayerController.PlaybackItem playbackItem) {
            releaseAudioFocusRequest();
            releaseWakeLock();
            releaseWiFiLock();
            stopForeground();
            updatePlaybackState();
        }

        // In the background, playback is finished and a message is posted; in the foreground, only
        // the foreground notification is removed and playback continues.
        @Override
        public void onDebuggerDetected() {
            if(!appContext.isForeground()) {
                player.finishPlayer();
                notifyEvent(getString(R.string.background_play_error));
            }
            else {
                stopForeground();
            }
        }

        // Same background/foreground split as onDebuggerDetected; the detected flag is not
        // consulted.
        @Override
        public void onDigitalOutDetected(boolean detected) {
            if(!appContext.isForeground()) {
                player.finishPlayer();
                notifyEvent(getString(R.string.background_play_error));
            }
            else {
                stopForeground();
            }
        }

        // Same split again: a background error ends playback with a message, a foreground error
        // only leaves the foreground state.
        @Override
        public void onError(String url, ArrayList<String> adHlsUrls) {
            if(!appContext.isForeground()) {
                player.finishPlayer();
                notifyEvent(getString(R.string.background_play_error));
            }
            else {
                stopForeground();
            }
        }

        @Override
        public void onFixResult(DlnaPlayerController.PlaybackItem playbackItem, int result, int fixCode) {
        }
    };

    /**
     * Reacts to device state codes from AppContext. Code 1 cancels any pending timed stop and the
     * message notification. Code 2 schedules a stop after the configured background duration,
     * unless background play is off or the duration is not positive.
     */
    private AppContext.DeviceStateListener sleepTimerListener = new AppContext.DeviceStateListener() {

        @Override
        public void onStateChanged(int state) {
            if(state == 1) {
                handler.removeCallbacksAndMessages(null);
                stopNotification();
            }
            else if(state == 2) {
                if(app.getBackgroundPlaySetting() == 0) {
                    return;
                }

                // Duration is in minutes and is converted to milliseconds for the delay, e.g. 30
                // becomes 30*60*1000 = 1,800,000 ms.
                int backoff = app.getBackgroundPlayDuration();
                if( backoff > 0 ) {
                    // Stop playback once the allowed background duration (minutes) has passed
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // When the delay ends, only an active player is stopped, with a
                            // message showing the minute count posted before finishPlayer.
                            if(player.isActive()) {
                                String message = String.format(getString(R.string.background_play_duration_past), backoff);
                                notifyEvent(message);
                                player.finishPlayer();
                            }
                        }
                    }, backoff*60*1000);
                }
            }
        }

    };

    /**
     * Receives the notification button intents built in updateNotification. Every path returns
     * START_NOT_STICKY, so the system does not restart the service with a null intent after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String intentAction = intent.getAction();

        // Pause acts only from the playing state, and unpause only from the paused state.
        if ("com.zennolor.avc.diga.main.service.ACTION_PAUSE".equals(intentAction)) {
            if( player.getPlayStateValue() != 6) return START_NOT_STICKY;
            player.pausePlayer(false);
            return START_NOT_STICKY;
        } if ("com.zennolor.avc.diga.main.service.ACTION_UNPAUSE".equals(intentAction)) {
            if( player.getPlayStateValue() != 7) return START_NOT_STICKY;
            player.unpausePlayer(false);
            return START_NOT_STICKY;
        } else if ("com.zennolor.avc.diga.main.service.ACTION_PAUSE_UNPAUSE".equals(intentAction)) {
            // Toggle: playing pauses, paused unpauses, and any other state is ignored.
            if( player.getPlayStateValue() != 6 ) {
                if(player.getPlayStateValue() != 7) return START_NOT_STICKY;
                player.unpausePlayer(false);
                return START_NOT_STICKY;
            }
            player.pausePlayer(false);
            return START_NOT_STICKY;
        } else if ("com.zennolor.avc.diga.main.service.ACTION_NEXT".equals(intentAction)) {
            // Skips only when the player is active, choosing the tuner or chapter method by
            // sourceType as onSkipToNext does.
            if (player.isActive()) {
                if (sourceType == DlnaPlayerController.ContentType.TUNER) {
                    player.startNextPlayer();
                } else {
                    player.chapterForward();
                }
            }
            return START_NOT_STICKY;
        } else if ("com.zennolor.avc.diga.main.service.ACTION_PREV".equals(intentAction)) {
            if (player.isActive()) {
                if (sourceType == DlnaPlayerController.ContentType.TUNER) {
                    player.startPrevPlayer();
                } else {
                    player.chapterBack();
                }
            }
            return START_NOT_STICKY;
        }
        else if("com.zennolor.avc.diga.main.service.ACTION_STOP".equals(intentAction)) {
            // Unlike onStop, this finishes without checking isActive and does not deactivate the
            // session.
            player.finishPlayer();
            stopForeground();
            return START_NOT_STICKY;
        }

        // Any other action, such as a plain start, does nothing beyond keeping the service
        // started.
        return START_NOT_STICKY;

    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }


}
