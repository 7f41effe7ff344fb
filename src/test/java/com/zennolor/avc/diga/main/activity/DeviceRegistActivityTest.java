package com.zennolor.avc.diga.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.widget.ListView;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.HomeRecorder;
import com.zennolor.avc.diga.main.StandIns;
import com.zennolor.avc.diga.moj.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Recorders on the network: the registration screen finds the stand-in recorder, pairs with it, and reports a refused pairing. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRegistActivityTest {

    private MOJApplication app;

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
        ListView usable = openAndFindRecorder();
        usable.performItemClick(usable.getAdapter().getView(0, null, usable), 0, 0);
        HomeRecorder.waitFor(() -> app.findSelectedItem() != null);

        assertEquals(StandIns.recorder.getDeviceId16(), app.findSelectedItem().session.getDeviceId());
        assertEquals("127.0.0.1", app.getCachedEntry());
    }

    @Test
    public void refusedPairingShowsTheNetworkError() {
        StandIns.recorder.setPairingAccepted(false);
        ListView usable = openAndFindRecorder();
        usable.performItemClick(usable.getAdapter().getView(0, null, usable), 0, 0);
        HomeRecorder.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.error_message_device_network_err),
                org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
        assertNull(app.findSelectedItem());
    }

    /** Opens the screen and waits until its search lists the stand-in recorder as usable. */
    private ListView openAndFindRecorder() {
        DeviceRegistActivity activity = Robolectric.buildActivity(DeviceRegistActivity.class).setup().get();
        ListView usable = activity.findViewById(R.id.usable_device_list);
        HomeRecorder.waitFor(() -> usable.getAdapter() != null && usable.getAdapter().getCount() > 0);
        DeviceRegistActivity.DeviceItem found = (DeviceRegistActivity.DeviceItem) usable.getAdapter().getItem(0);
        assertEquals(StandIns.recorder.getFriendlyName(), found.device.session.getFriendlyName());
        assertEquals("127.0.0.1", found.ipAddress);
        assertFalse(app.getItems() != null && !app.getItems().isEmpty());
        return usable;
    }
}
