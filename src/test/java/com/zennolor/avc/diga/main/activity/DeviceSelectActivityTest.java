package com.zennolor.avc.diga.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Use without login (J10): the device-log agreement asked on first use; the maintenance code stopping the start at its dialog. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSelectActivityTest {

    @Before
    public void setUp() throws Exception {
        StandIns.startAll();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        StandIns.stopAll();
    }

    @Test
    @Config(shadows = LoadingWebView.class)
    public void firstUseAsksForTheDeviceLogAgreement() {
        DeviceSelectActivity activity = pickRecorder();
        SplashActivityTest.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioButton) dialog.findViewById(R.id.ok)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SplashActivityTest.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MOJBrowserActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1", StandIns.cloud.account.devlogAgreement.get(StandIns.recorder.getDeviceId16()));
    }

    @Test
    public void maintenanceStopsAtItsDialog() {
        StandIns.cloud.errorCodes.put("dc/api/2014-09-30/pad/rvauth.do", "FFFF9997");
        DeviceSelectActivity activity = pickRecorder();
        SplashActivityTest.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        WebView message = (WebView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        assertEquals(activity.getString(R.string.dialog_error_maintenance,
                "<a href=" + AppConfig.getServiceStageUrl() + ">", "</a>"),
                shadowOf(message).getLastLoadDataWithBaseURL().data);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(((MOJApplication) activity.getApplication()).findSelectedItem());
    }

    /** Opens the screen as "start without login" does and picks the stand-in recorder once found. */
    private static DeviceSelectActivity pickRecorder() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceSelectActivity.class);
        DeviceSelectActivity activity = Robolectric.buildActivity(DeviceSelectActivity.class,
                intent.putExtra("NOLOGIN", true)).setup().get();
        ListView list = activity.findViewById(R.id.device_list);
        SplashActivityTest.waitFor(() -> list.getAdapter().getCount() > 0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return activity;
    }

    /** A WebView that finishes loading the data it is given, as the platform's does. */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        @RealObject
        private WebView webView;

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
                String historyUrl) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            if (getWebViewClient() != null) {
                getWebViewClient().onPageFinished(webView, baseUrl);
            }
        }
    }
}
