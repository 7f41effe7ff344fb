package com.zennolor.avc.diga.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.platform.RealTabHost;

/** Legacy-account migration (J7): the saved old login is carried over through pmc/login and the portal opens on the page its reply names; a refused one shows the error screen, where the corrected password moves it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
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
    public void savedOldLoginIsCarriedOver() throws Exception {
        MOJBrowserActivityTest.pairRecorder();
        Activity activity = migrate(StandIns.cloud.account.password);
        HomeRecorder.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, StandIns.cloud.requests);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MOJBrowserActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("OFFLINE_MODE", true));
        assertEquals(StandIns.cloud.account.loginId, StandIns.cloud.lastRequest("pmc/login").param("username"));
        assertNotNull(StandIns.cloud.lastRequest("katana/getseed"));
        // The portal opens on the recorder's page under the URL the move's login reply names.
        MOJBrowserActivityTest.waitForPage(MOJBrowserActivityTest.open(next), StandIns.cloud.getBaseUrl() + "portal/?from=pmc&id=");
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
        View error = activity.getFragmentManager().findFragmentById(R.id.fragment_migration_error).getView();
        assertTrue(error.findViewById(R.id.edit_text_id).isShown() && error.findViewById(R.id.edit_text_password).isShown());
        assertTrue(activity.findViewById(R.id.image_back).isShown());

        // The right password typed on the error screen moves the account.
        ((EditText) error.findViewById(R.id.edit_text_password)).setText(StandIns.cloud.account.password);
        error.findViewById(R.id.text_migration).performClick();
        HomeRecorder.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, StandIns.cloud.requests);
        assertEquals(MOJBrowserActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(StandIns.cloud.account.password, StandIns.cloud.lastRequest("pmc/login").param("password"));
    }

    @Test
    public void refusalArrivingAfterTheErrorScreenIsClosedShowsNothing() throws Exception {
        Activity activity = migrate("wrong");
        HomeRecorder.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, StandIns.cloud.requests);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        View error = activity.getFragmentManager().findFragmentById(R.id.fragment_migration_error).getView();

        // A wrong password again, and the user closes the error screen before the reply comes.
        ((EditText) error.findViewById(R.id.edit_text_password)).setText("wrong again");
        error.findViewById(R.id.text_migration).performClick();
        activity.findViewById(R.id.image_back).performClick();
        HomeRecorder.waitFor(() -> "wrong again".equals(StandIns.cloud.lastRequest("pmc/login").param("password")), StandIns.cloud.requests);
        HomeRecorder.awaitSerialTasks();
        assertNull(activity.getFragmentManager().findFragmentById(R.id.fragment_migration_error));
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * A later start from the launcher with the old login saved, past the intro, the EULA and the
     * network check (as those screens store it); taps "carry over" on the screen the splash opens.
     */
    private Activity migrate(String password) {
        CredentialStore.saveCredentials(app, StandIns.cloud.account.loginId, password);
        app.setFirstBoot();
        app.markEulaAccepted();
        app.setP2pCheckSkip(true);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginMigrationActivity.class.getName(), started.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(LoginMigrationActivity.class, started).setup().get();
        activity.findViewById(R.id.text_migration).performClick();
        return activity;
    }
}
