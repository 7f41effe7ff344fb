package com.zennolor.avc.diga.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.firebase.messaging.FirebaseMessaging;
import com.zennolor.avc.diga.main.HomeRecorder;
import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.StandIns;
import com.zennolor.avc.diga.main.service.MOJService;
import com.zennolor.avc.diga.moj.R;

import app.auth.AuthStorage;
import app.auth.LoginManager;
import app.auth.LoginManagerTest;
import app.prefs.PushPrefs;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.ui.fragment.AgreementPolicyFragment;
import standin.platform.RealTabHost;

/** Settings (J26-J28): each sub-page's choice stored where the app reads it (push choices sent to the service with the phone's token), reset to defaults, the terms page, sign-out ending the member's session so another member signs in, and to the sign-in screen with no recorder registered. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class SettingFragmentTest {
    private MOJApplication app;
    private ActivityController<MOJBrowserActivity> controller;
    private MOJBrowserActivity activity;

    /** The sign-in service: a sign-out ends the member's session there (as LoginManagerTest starts it). */
    @BeforeClass
    public static void startSignIn() throws Exception {
        LoginManagerTest.startSignIn();
    }

    @AfterClass
    public static void stopSignIn() {
        LoginManagerTest.stopSignIn();
    }

    @Before
    public void setUp() throws Exception {
        StandIns.startAll();
    }

    /**
     * Opens the portal for the signed-in member (as the screen before it starts it) and, its page
     * loaded where a recorder is registered, the settings page.
     */
    private void openSettings(MOJApplication signedIn) throws Exception {
        app = signedIn;
        // What the launcher screen settles at every start (playback method, buffer).
        app.refreshDeviceState();
        controller = Robolectric.buildActivity(MOJBrowserActivity.class).setup();
        activity = controller.get();
        if (app.findSelectedItem() != null) {
            MOJBrowserActivityTest.waitForPage(activity, StandIns.cloud.getBaseUrl() + "portal/");
        }
        showSettings();
    }

    private void showSettings() throws Exception {
        // The portal page's settings link: the bridge call that opens the settings screen.
        MOJBrowserActivityTest.callBridge(activity.findViewById(R.id.moj_webview),
                "{\"_className\":\"mojIf\",\"_methodName\":\"showScreen\",\"screenType\":\"setting\"}");
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        StandIns.stopAll();
    }

    /** Taps a row of the settings page and returns the sub-page it opens. */
    private Fragment open(int row) {
        // Back to the menu; the sub-page slides out for 400 ms.
        activity.getFragmentManager().popBackStackImmediate();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        activity.findViewById(row).performClick();
        ShadowLooper.idleMainLooper();
        return activity.getFragmentManager().findFragmentById(R.id.fragment_submenu);
    }

    private void tap(Fragment page, int id) {
        page.getView().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void eachPageStoresWhatTheAppReads() throws Exception {
        openSettings(MOJBrowserActivityTest.signIn());
        Fragment page = open(R.id.background_play_setting);
        tap(page, R.id.background_play_setting_on_layout);
        tap(page, R.id.background_play_duration_30min_layout);
        assertEquals(30, app.getBackgroundPlayDuration());
        // The player service keeps itself in the foreground only with background play on.
        ServiceController<MOJService> service = Robolectric.buildService(MOJService.class).create();
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        page = open(R.id.change_application_setting);
        tap(page, R.id.play_mode_two_layout);
        tap(page, R.id.large_buffer_layout);
        assertEquals("METHOD2", app.getPlaybackMethod());
        assertEquals(9, app.getBufferSec());
        // Reset to the initial state: the default method and buffer come back.
        tap(page, R.id.init_advanced_setting);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getPrimaryMethod(), app.getPlaybackMethod());
        assertEquals(app.getDefaultBufferSec(), app.getBufferSec());

        // The start registered the phone's push token with the stored choices, and keeps the reply's regid.
        String push = "dc/api/2014-09-30/pushsetting.do";
        HomeRecorder.waitFor(() -> app.getRegId() != null);
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), StandIns.cloud.lastRequest(push).param("token"));
        assertEquals(PushPrefs.DEFAULT_VALUE, StandIns.cloud.lastRequest(push).param("push_pairing"));
        page = open(R.id.change_push_setting);
        ((ToggleButton) page.getView().findViewById(R.id.pairing_toggle)).performClick();
        assertEquals(PushPrefs.OFF_VALUE, app.getPushPairing());
        // Closing the page sends the new choice, with the regid of the last registration.
        tap(page, R.id.push_back_img);
        HomeRecorder.waitFor(() -> PushPrefs.OFF_VALUE.equals(StandIns.cloud.lastRequest(push).param("push_pairing")));
        assertEquals(app.getRegId(), StandIns.cloud.lastRequest(push).param("regid"));
        page = open(R.id.change_push_setting);
        assertFalse(((ToggleButton) page.getView().findViewById(R.id.pairing_toggle)).isChecked());

        // Automatic download needs Play services, which this run lacks: the page keeps it off and says why.
        page = open(R.id.change_download_setting);
        tap(page, R.id.auto_download_setting_on_layout);
        assertEquals(0, app.getAutoDownloadSetting());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The app goes to the background: the player service schedules the stop at the chosen limit.
        long before = SystemClock.uptimeMillis();
        controller.pause().stop();
        long delay = shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() - before;
        assertTrue(delay + " ms", delay >= 30 * 60000 && delay <= 30 * 60000 + SystemClock.uptimeMillis() - before);
        service.destroy();
    }

    @Test
    public void accountOpensInTheStartWithoutSignIn() throws Exception {
        activity = MOJBrowserActivityTest.startWithoutSignIn();
        MOJBrowserActivityTest.waitForPage(activity, StandIns.cloud.getBaseUrl() + "portal/?from=rv&id=");
        showSettings();
        TextView login = open(R.id.layout_account).getView().findViewById(R.id.setting_login_logout);
        assertTrue(login.isShown());
        assertEquals(activity.getString(R.string.setting_login), login.getText().toString());
        assertEquals(activity.getColor(R.color.default_text_color), login.getCurrentTextColor());
    }

    @Test
    public void termsShowTheServicesTerms() throws Exception {
        openSettings(MOJBrowserActivityTest.signIn());
        tap(open(R.id.layout_account), R.id.dimora_terms);
        for (int i = 0; i < 600 && !(activity.getFragmentManager().findFragmentById(R.id.layout_fragment) instanceof AgreementPolicyFragment); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // The page shows the terms the service returns for the request the login type chose.
        WebView terms = activity.getFragmentManager().findFragmentById(R.id.layout_fragment).getView().findViewById(R.id.web_view);
        String shown = shadowOf(terms).getLastLoadDataWithBaseURL().data;
        assertTrue(shown, shown.contains(StandIns.cloud.lastRequest("dc/api/2024-01-22/dimoraagreementpolicy") != null
                ? "Terms of use of the service" : "Terms of the trial"));
    }

    @Test
    public void termsArrivingAfterTheAccountPageIsLeftDoNotCrash() throws Exception {
        openSettings(MOJBrowserActivityTest.signIn());
        // The terms reply waits until the user has left: the stand-in answers under its own lock.
        Fragment page = open(R.id.layout_account);
        synchronized (StandIns.cloud) {
            page.getView().findViewById(R.id.dimora_terms).performClick();
            tap(page, R.id.button_return);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        HomeRecorder.awaitSerialTasks();
        assertNull(activity.getFragmentManager().findFragmentById(R.id.layout_fragment));

        // The app goes to the background instead: back in it, the terms that arrived meanwhile are on screen.
        page = open(R.id.layout_account);
        synchronized (StandIns.cloud) {
            page.getView().findViewById(R.id.dimora_terms).performClick();
            controller.pause().saveInstanceState(new Bundle()).stop();
        }
        HomeRecorder.awaitSerialTasks();
        controller.start().resume();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.layout_fragment) instanceof AgreementPolicyFragment);
    }

    @Test
    public void signOutEndsTheSessionSoAnotherMemberSignsIn() throws Exception {
        // Member A signs in on the sign-in service's page, registers the recorder and goes on to the portal.
        app = HomeRecorder.atHome();
        DeviceRegistActivity regist = DeviceRegistActivityTest.signInAndPair();
        regist.findViewById(R.id.dev_regist_next_text).performClick();
        activity = MOJBrowserActivityTest.open(shadowOf(regist).getNextStartedActivity());
        MOJBrowserActivityTest.waitForPage(activity, StandIns.cloud.getBaseUrl() + "portal/?from=app&id=");
        showSettings();
        String keyOfA = app.getCurrentOnetimeKey();
        LoginSelectActivity select = Robolectric.buildActivity(LoginSelectActivity.class, signOut()).setup().get();
        assertNull(app.getCurrentOnetimeKey());
        assertFalse(app.getLoginManager().hasCredentials());
        assertFalse(StandIns.cloud.lastRequest("dc/api/2014-09-30/pairingdelete.do") == null);

        // Member B signs in on the sign-in choice the sign-out opened: the browser opens, and B's session is held.
        LoginManagerTest.signIn.nextMemberUserId = "member-0002";
        select.findViewById(R.id.loginselect_start_login_button).performClick();
        LoginManagerTest.browse(select);
        String keyOfB = LoginManagerTest.await(() -> app.getCurrentOnetimeKey());
        assertFalse(keyOfB.equals(keyOfA));
        assertTrue(StandIns.cloud.account.onetimeKeys.containsKey(keyOfB));
        AuthStorage session = LoginManager.getSessionStore(app.getLoginManager());
        assertEquals("member-0002", session.loadEncryptionCustomerId());
        assertEquals("Bearer " + session.getSavedAccessToken(), StandIns.cloud.lastRequest("dc/api/2024-01-22/maauth").header("Authorization"));
    }

    @Test
    public void logoutWithNoRecorderReachesSignInScreen() throws Exception {
        // The portal sends a member without a recorder on to registration once it has connected.
        openSettings(MOJBrowserActivityTest.signInWithoutRecorder());
        signOut();
    }

    /**
     * Account -> Sign out -> confirm, and the sign-in service's sign-out page in the browser; the
     * app must open the sign-in choice within 30 s. Returns the intent that opens it.
     */
    private Intent signOut() throws Exception {
        LoginManagerTest.withBrowser(app);
        tap(open(R.id.layout_account), R.id.setting_login_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LoginManagerTest.browse(activity);
        return LoginManagerTest.awaitStarted(activity, LoginSelectActivity.class);
    }
}
