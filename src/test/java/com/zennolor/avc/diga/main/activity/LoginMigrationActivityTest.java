package com.zennolor.avc.diga.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zennolor.avc.diga.main.HomeRecorder;
import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.StandIns;
import com.zennolor.avc.diga.moj.R;

import app.prefs.CredentialStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Legacy-account migration (J7): the saved old login is carried over through pmc/login; a refused one shows the error screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginMigrationActivityTest {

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
    public void savedOldLoginIsCarriedOver() {
        Activity activity = migrate(StandIns.cloud.account.password);
        HomeRecorder.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, StandIns.cloud.requests);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MOJBrowserActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("OFFLINE_MODE", true));
        assertEquals(StandIns.cloud.account.loginId, StandIns.cloud.lastRequest("pmc/login").param("username"));
        assertNotNull(StandIns.cloud.lastRequest("katana/getseed"));
    }

    @Test
    public void refusedOldLoginShowsTheMigrationError() {
        Activity activity = migrate("wrong");
        HomeRecorder.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, StandIns.cloud.requests);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.error_message_incorrect_password),
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.getFragmentManager().findFragmentById(R.id.fragment_migration_error));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_back).getVisibility());
    }

    /** Opens the screen with the old login saved and taps "carry over". */
    private Activity migrate(String password) {
        CredentialStore.saveCredentials(app, StandIns.cloud.account.loginId, password);
        Activity activity = Robolectric.buildActivity(LoginMigrationActivity.class).setup().get();
        activity.findViewById(R.id.text_migration).performClick();
        return activity;
    }
}
