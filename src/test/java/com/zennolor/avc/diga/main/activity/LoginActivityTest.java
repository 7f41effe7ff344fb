package com.zennolor.avc.diga.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.zennolor.avc.diga.main.HomeRecorder;
import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.StandIns;
import com.zennolor.avc.diga.moj.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Legacy ID/password login (J6): the account's login reaches device registration and is saved; a wrong password shows the service's reason. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private MOJApplication app;

    @Before
    public void setUp() throws Exception {
        app = HomeRecorder.atHomeWithSecureCloud();
    }

    @After
    public void tearDown() {
        StandIns.stopAll();
    }

    @Test
    public void accountLoginOpensDeviceRegistration() {
        Activity activity = login(StandIns.cloud.account.password);
        HomeRecorder.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, StandIns.cloud.requests);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceRegistActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("FROMLOGIN", false));
        assertTrue(activity.isFinishing());
        assertEquals(StandIns.cloud.account.loginId, StandIns.cloud.lastRequest("pmc/login").param("username"));
        assertEquals(StandIns.cloud.account.loginId, app.getUsername());
        assertEquals(StandIns.cloud.account.password, app.getPassword());
    }

    @Test
    public void wrongPasswordShowsTheServiceReason() {
        Activity activity = login("wrong");
        HomeRecorder.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, StandIns.cloud.requests);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        WebView message = (WebView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        assertEquals(StandIns.cloud.loginError(StandIns.cloud.account.loginId),
                shadowOf(message).getLastLoadDataWithBaseURL().data);
        assertNull(shadowOf(activity).peekNextStartedActivity());
        assertNull(app.getUsername());
    }

    /** Opens the screen, types the account's ID and the given password and taps login. */
    private Activity login(String password) {
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edittext_login_id)).setText(StandIns.cloud.account.loginId);
        ((EditText) activity.findViewById(R.id.edittext_password)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
        return activity;
    }
}
