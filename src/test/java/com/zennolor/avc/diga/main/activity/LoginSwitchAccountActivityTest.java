package com.zennolor.avc.diga.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.zennolor.avc.diga.main.HomeRecorder;
import com.zennolor.avc.diga.main.StandIns;
import com.zennolor.avc.diga.moj.R;

import app.auth.LoginManager.ErrorInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Switching account after a login (J8) and the login guidance it leads to (J9): where each button goes, with which extras. */
@RunWith(RobolectricTestRunner.class)
public class LoginSwitchAccountActivityTest {

    @Before
    public void setUp() throws Exception {
        HomeRecorder.paired();
    }

    @After
    public void tearDown() {
        StandIns.stopAll();
    }

    @Test
    public void switchAccountButtonsRouteToOfflineBrowserOrGuidance() {
        Activity offline = Robolectric.buildActivity(LoginSwitchAccountActivity.class).setup().get();
        View offlineButton = offline.findViewById(R.id.text_offline);
        assertEquals(View.VISIBLE, offlineButton.getVisibility());
        offlineButton.performClick();
        Intent browser = shadowOf(offline).getNextStartedActivity();
        assertEquals(MOJBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertTrue(browser.getBooleanExtra("OFFLINE_MODE", false));
        assertTrue(offline.isFinishing());

        Activity decline = Robolectric.buildActivity(LoginSwitchAccountActivity.class).setup().get();
        decline.findViewById(R.id.text_not_switch_account).performClick();
        assertEquals(LoginGuidanceActivity.class.getName(),
                shadowOf(decline).getNextStartedActivity().getComponent().getClassName());
        assertTrue(decline.isFinishing());
    }

    @Test
    public void switchingLogsTheRecordersOutThenOpensTheBrowserOnline() throws Exception {
        MOJBrowserActivityTest.signIn();
        Activity activity = Robolectric.buildActivity(LoginSwitchAccountActivity.class).setup().get();
        activity.findViewById(R.id.text_switch_account).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HomeRecorder.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, StandIns.cloud.requests);

        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(MOJBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertFalse(browser.getBooleanExtra("OFFLINE_MODE", true));
        assertTrue(StandIns.cloud.lastRequest("dc/api/2014-09-30/pairingdelete.do").param("setting")
                .contains(StandIns.recorder.getDeviceId16()));
        assertTrue(StandIns.cloud.machines.isEmpty());
    }

    @Test
    public void guidanceHandsItsLoginErrorToTheBrowser() {
        ErrorInfo error = new ErrorInfo();
        error.setErrorKey("key");
        Intent start = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), LoginGuidanceActivity.class)
                .putExtra("LOGIN_ERROR", error);
        Activity guidance = Robolectric.buildActivity(LoginGuidanceActivity.class, start).setup().get();
        guidance.findViewById(R.id.text_login).performClick();
        Intent browser = shadowOf(guidance).getNextStartedActivity();
        assertEquals(MOJBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertFalse(browser.getBooleanExtra("OFFLINE_MODE", true));
        assertEquals("key", ((ErrorInfo) browser.getSerializableExtra("LOGIN_ERROR")).getErrorKey());

        Activity plain = Robolectric.buildActivity(LoginGuidanceActivity.class).setup().get();
        plain.findViewById(R.id.text_offline).performClick();
        browser = shadowOf(plain).getNextStartedActivity();
        assertTrue(browser.getBooleanExtra("OFFLINE_MODE", false));
        assertNull(browser.getSerializableExtra("LOGIN_ERROR"));
    }
}
