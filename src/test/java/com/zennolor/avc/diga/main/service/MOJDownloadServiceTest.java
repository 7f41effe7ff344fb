package com.zennolor.avc.diga.main.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.device2.DeviceRecord;
import app.dlc.DownloadTaskHandler;
import app.epg.model.ContentDetail;
import app.parse.MediaItem;
import app.remote.DigaApiClientTest;

import com.zennolor.avc.diga.main.HomeRecorder;
import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.StandIns;
import com.zennolor.avc.diga.moj.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

/** Download notification: the download service's foreground notification shows a running download and its stop button cancels it. */
@RunWith(RobolectricTestRunner.class)
public class MOJDownloadServiceTest {

    private ServiceController<MOJDownloadService> service;

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        StandIns.stopAll();
    }

    @Test
    public void showsTheDownloadAndStopsItFromTheNotification() throws Exception {
        MOJApplication app = HomeRecorder.paired();
        DigaApiClientTest.signIn(app.getDigaApiClient());
        app.getDigaApiClient().fetchStatus();
        DownloadTaskHandler downloads = app.getDownloadTaskHandler();
        List<Integer> states = new CopyOnWriteArrayList<>();
        downloads.addTaskListener((id, item, state, progress, message) -> states.add(state));
        service = Robolectric.buildService(MOJDownloadService.class).create();

        StandIns.recorder.setChunkDelayMs(100);
        DeviceRecord device = app.findSelectedItem();
        ContentDetail detail = app.getDigaApiClient()
                .buildRequestA(null, null, null, null, 0, 1, app.getIpAddress(), device.session.getRsregPort()).items.get(0);
        MediaItem item = new MediaItem();
        item.setFromContent(device.session.getDeviceId(), detail);
        downloads.enqueueDownload(detail.origin, detail.sourceTag, item, "TVGA650", false, true, false);
        HomeRecorder.waitFor(() -> states.contains(2), states);

        // The foreground notification names the recording being downloaded.
        Notification notification = Shadows.shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(notification);
        View shown = notification.contentView.apply(app, new FrameLayout(app));
        assertEquals(item.title, ((TextView) shown.findViewById(R.id.download_notification_title)).getText().toString());

        // Tapping its stop button delivers the stop intent to the service, which cancels the download.
        shown.findViewById(R.id.download_notification_quit_button).performClick();
        Intent stop = Shadows.shadowOf(app).getNextStartedService();
        assertNotNull(stop);
        service.withIntent(stop).startCommand(0, 1);
        HomeRecorder.waitFor(() -> states.contains(6), states);
        assertTrue(Shadows.shadowOf(service.get()).isForegroundStopped());
    }
}
