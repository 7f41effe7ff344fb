package com.zennolor.avc.diga.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.HomeRecorder;
import com.zennolor.avc.diga.main.StandIns;
import com.zennolor.avc.diga.moj.R;

import app.auth.LoginManagerTest;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Recorders on the network: the registration screen finds the stand-in recorder, pairs with it (signed in: listed as registered until the date the recorder keeps the pairing; unregistered from its delete dialog), and reports a refused pairing. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRegistActivityTest {

    private MOJApplication app;

    /** The sign-in service for the signed-in pairing (as LoginManagerTest starts it). */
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
        app = HomeRecorder.atHome();
    }

    @After
    public void tearDown() {
        StandIns.stopAll();
    }

    @Test
    public void findsTheRecorderAndPairsWithIt() {
        ListView usable = openAndFindRecorder(null).findViewById(R.id.usable_device_list);
        usable.performItemClick(usable.getAdapter().getView(0, null, usable), 0, 0);
        HomeRecorder.waitFor(() -> app.findSelectedItem() != null);

        assertEquals(StandIns.recorder.getDeviceId16(), app.findSelectedItem().session.getDeviceId());
        assertEquals("127.0.0.1", app.getIpAddress());
    }

    @Test
    public void refusedPairingShowsTheNetworkError() {
        StandIns.recorder.setPairingAccepted(false);
        ListView usable = openAndFindRecorder(null).findViewById(R.id.usable_device_list);
        usable.performItemClick(usable.getAdapter().getView(0, null, usable), 0, 0);
        HomeRecorder.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.error_message_device_network_err),
                org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
        assertNull(app.findSelectedItem());
    }

    @Test
    public void signedInPairingListsTheRecorderUntilItsPairingLimitAndShowsNext() throws Exception {
        DeviceRegistActivity activity = signInAndPair();
        ListView registered = activity.findViewById(R.id.registed_device_list);
        DeviceRegistActivity.DeviceItem row = (DeviceRegistActivity.DeviceItem) registered.getAdapter().getItem(0);
        assertEquals(StandIns.recorder.getDeviceId16(), row.device.session.getDeviceId());
        // The date until which the recorder keeps the pairing: stored with the recorder and listed by the service.
        String limit = StandIns.recorder.getPairedDevices().get(app.getDispDeviceId());
        assertEquals(limit, app.findItemById(StandIns.recorder.getDeviceId16()).getDtcpExpireDate());
        assertEquals(limit, row.device.getDtcpExpireDate());
        View cell = registered.getAdapter().getView(0, null, registered);
        assertEquals(View.GONE, cell.findViewById(R.id.expired_pairing).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dev_regist_next_text).getVisibility());
    }

    @Test
    public void unregisteringFromTheDeleteDialogRemovesTheRecorder() throws Exception {
        DeviceRegistActivity activity = signInAndPair();
        ListView registered = activity.findViewById(R.id.registed_device_list);
        registered.performItemClick(registered.getAdapter().getView(0, null, registered), 0, 0);
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.registed_device_delete).performClick();
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HomeRecorder.waitFor(() -> registered.getAdapter().getCount() == 0);

        assertNull(app.findItemById(StandIns.recorder.getDeviceId16()));
        assertTrue(StandIns.cloud.lastRequest("dc/api/2014-09-30/pairingdelete.do").param("setting")
                .contains(StandIns.recorder.getDeviceId16()));
        assertTrue(StandIns.cloud.machines.isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_registed_device).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.dev_regist_next_text).getVisibility());
    }

    /**
     * Signs in from the sign-in screen as a member whose account holds no recorder yet (the
     * recorder's log agreement given before), pairs on the registration screen the sign-in opens
     * and waits until its registered list shows the recorder.
     */
    static DeviceRegistActivity signInAndPair() throws Exception {
        MOJApplication app = (MOJApplication) RuntimeEnvironment.getApplication();
        StandIns.cloud.machines.clear();
        StandIns.cloud.account.devlogAgreement.put(StandIns.recorder.getDeviceId16(), "1");
        LoginManagerTest.withBrowser(app);
        LoginSelectActivity select = Robolectric.buildActivity(LoginSelectActivity.class).setup().get();
        select.findViewById(R.id.loginselect_start_login_button).performClick();
        LoginManagerTest.browse(select);
        Intent next = LoginManagerTest.await(() -> shadowOf(select).getNextStartedActivity());
        DeviceRegistActivity activity = openAndFindRecorder(next);
        ListView usable = activity.findViewById(R.id.usable_device_list);
        usable.performItemClick(usable.getAdapter().getView(0, null, usable), 0, 0);
        ListView registered = activity.findViewById(R.id.registed_device_list);
        HomeRecorder.waitFor(() -> registered.getAdapter().getCount() == 1);
        return activity;
    }

    /** Opens the screen (with the given start, or none) and waits until its search lists the stand-in recorder as usable. */
    private static DeviceRegistActivity openAndFindRecorder(Intent start) {
        MOJApplication app = (MOJApplication) RuntimeEnvironment.getApplication();
        DeviceRegistActivity activity = Robolectric.buildActivity(DeviceRegistActivity.class, start).setup().get();
        ListView usable = activity.findViewById(R.id.usable_device_list);
        HomeRecorder.waitFor(() -> usable.getAdapter() != null && usable.getAdapter().getCount() > 0);
        DeviceRegistActivity.DeviceItem found = (DeviceRegistActivity.DeviceItem) usable.getAdapter().getItem(0);
        assertEquals(StandIns.recorder.getFriendlyName(), found.device.session.getFriendlyName());
        assertEquals("127.0.0.1", found.ipAddress);
        assertFalse(app.getItems() != null && !app.getItems().isEmpty());
        return activity;
    }
}
