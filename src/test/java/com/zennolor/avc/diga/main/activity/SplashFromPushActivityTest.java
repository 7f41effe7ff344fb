package com.zennolor.avc.diga.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.StandIns;
import com.zennolor.avc.diga.moj.R;

import app.config.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import standin.platform.RealTabHost;

/** Opening a push (J29): the notification's screen routes a signed-in member to the portal at the pushed url; a foreign url goes nowhere. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class SplashFromPushActivityTest {
    private MOJApplication app;

    @Before
    public void setUp() throws Exception {
        StandIns.startAll();
        app = MOJBrowserActivityTest.signIn();
        // A member past the intro and the EULA, signed in on the web.
        app.setFirstBoot();
        app.markEulaAccepted();
        app.setLoginWeb(true);
    }

    @After
    public void tearDown() {
        StandIns.stopAll();
    }

    /** Opens the screen as the notification's tap does and returns what it starts within the time, or null. */
    private Intent tap(String url, long millis) throws InterruptedException {
        Intent push = new Intent(app, SplashFromPushActivity.class).putExtra("url", url).putExtra("device", "A1B2C3D4E5F60718");
        SplashFromPushActivity splash = Robolectric.buildActivity(SplashFromPushActivity.class, push).setup().get();
        Intent next = null;
        for (long end = System.currentTimeMillis() + millis; next == null && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            next = shadowOf(splash).getNextStartedActivity();
            Thread.sleep(20);
        }
        return next;
    }

    @Test
    public void pushOpensPortalAtItsUrl() throws Exception {
        String url = AppConfig.getBaseUrl() + "portal/?info=42";
        Intent next = tap(url, 5000);
        assertEquals(MOJBrowserActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(url, next.getStringExtra("PUSH_URL"));

        MOJBrowserActivity portal = MOJBrowserActivityTest.open(next);
        MOJBrowserActivityTest.waitForPage(portal, url);
        WebView web = portal.findViewById(R.id.moj_webview);
        assertEquals(url + "&onetimekey=" + app.getCurrentOnetimeKey(), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void foreignUrlOpensNothing() throws Exception {
        assertNull(tap("http://elsewhere.example/portal/", 2000));
    }
}
