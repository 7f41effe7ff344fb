package com.zennolor.avc.diga.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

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

/** Recorder detail (J12): the disk space the cloud reports, choosing the recorder as playback renderer, back to registration. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDetailActivityTest {

    private MOJApplication app;

    @Before
    public void setUp() throws Exception {
        StandIns.startAll();
        app = MOJBrowserActivityTest.signIn();
    }

    @After
    public void tearDown() {
        StandIns.stopAll();
    }

    @Test
    public void showsDiskSpaceAndSetsTheRendererThenReturns() {
        String id = StandIns.recorder.getDeviceId16();
        DeviceDetailActivity activity = Robolectric.buildActivity(DeviceDetailActivity.class,
                new Intent(app, DeviceDetailActivity.class).putExtra("EXTRA_DEVICE_ID", id)).setup().get();

        HomeRecorder.waitFor(() -> activity.findViewById(R.id.hdd_remain_layout) != null
                && activity.findViewById(R.id.hdd_remain_layout).getVisibility() == View.VISIBLE);
        String hours = ((TextView) activity.findViewById(R.id.hdd_remain_hour)).getText().toString();
        assertTrue(hours, hours.startsWith(StandIns.cloud.machines.get(0).remainHour + " h left"));
        assertEquals(id, StandIns.cloud.lastRequest("dc/api/2017-05-11/hddcapacity.do").param("deviceid16"));

        assertNull(app.findRendererItem());
        activity.findViewById(R.id.setting_renderer).performClick();
        assertEquals(id, app.findRendererItem().session.getDeviceId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.setting_renderer_check).getVisibility());
        activity.findViewById(R.id.not_setting_renderer).performClick();
        assertNull(app.findRendererItem());

        activity.findViewById(R.id.device_detail_back_img).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceRegistActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("DEVICE_DETAIL", false));
    }
}
