package com.zennolor.avc.diga.main.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.StandIns;
import com.zennolor.avc.diga.main.activity.SplashFromPushActivity;

import app.config.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push (J29): a message shown as a notification whose tap opens SplashFromPushActivity with the url; other senders dropped. */
@RunWith(RobolectricTestRunner.class)
public class MOJFcmServiceTest {
    private static final String SENDER = "637955044900";
    private MOJApplication app;
    private NotificationManager notifications;
    private MOJFcmService service;

    @Before
    public void setUp() throws Exception {
        StandIns.startAll();
        app = (MOJApplication) RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        service = Robolectric.setupService(MOJFcmService.class);
    }

    @After
    public void tearDown() {
        StandIns.stopAll();
    }

    /** A message as the platform hands it to the service. */
    private static RemoteMessage message(String from, String url, String alert) {
        Bundle bundle = new Bundle();
        bundle.putString("from", from);
        bundle.putString("url", url);
        if (alert != null) {
            bundle.putString("alert", alert);
        }
        bundle.putString("device", "A1B2C3D4E5F60718");
        return new RemoteMessage(bundle);
    }

    @Test
    public void pushShowsNotificationOpeningItsUrl() throws Exception {
        String url = AppConfig.getBaseUrl() + "portal/?info=42";
        service.onMessageReceived(message(SENDER, url, "New recording"));
        Notification shown = shadowOf(notifications).getNotification(1);
        assertNotNull(shown);
        assertEquals("MOJ_PUSH_CHANNEL", shown.getChannelId());
        assertEquals("New recording", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(SplashFromPushActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(url, tap.getStringExtra("url"));
    }

    @Test
    public void otherSenderOrNoAlertShowsNothing() {
        String url = AppConfig.getBaseUrl() + "portal/";
        service.onMessageReceived(message("123456789012", url, "Spoofed"));
        service.onMessageReceived(message(SENDER, url, null));
        assertEquals(0, shadowOf(notifications).size());
    }
}
