package com.zennolor.avc.diga.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.StandIns;
import com.zennolor.avc.diga.main.p2pchk.msg.BaseJniMessage;
import com.zennolor.avc.diga.main.utility.EULAScrollView;
import com.zennolor.avc.diga.moj.R;

import app.prefs.AppPrefs;

import androidx.viewpager.widget.ViewPager;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.jni.ShadowP2PCheckJNI;

/** Start-up (J1-J5, J10): a first start from the launcher through intro, EULA, network check and sign-in choice to a paired recorder; later starts back to an unfinished network check, to the EULA update, straight to the portal, or stopped by a failed migration. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private MOJApplication app;

    @Before
    public void setUp() throws Exception {
        StandIns.startAll();
        app = (MOJApplication) RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        StandIns.stopAll();
    }

    @Test
    public void firstStartWalksToAPairedRecorder() {
        Activity check = runNetworkCheck();
        WebView result = check.findViewById(R.id.p2pcheck_result_webview);
        assertTrue(shadowOf(result).getLastLoadDataWithBaseURL().data.contains("NAT type 0"));
        check.findViewById(R.id.p2pcheck_finish_button).performClick();
        assertTrue(app.isP2pCheckSkip());

        Activity select = next(check, LoginSelectActivity.class);
        select.findViewById(R.id.loginselect_start_no_login_button).performClick();
        Activity devices = next(select, DeviceSelectActivity.class);
        // The recorder's log agreement was given before; the dialog asking it is DeviceSelectActivityTest's.
        StandIns.cloud.account.devlogAgreement.put(StandIns.recorder.getDeviceId16(), "1");
        ListView list = devices.findViewById(R.id.device_list);
        waitFor(() -> list.getAdapter().getCount() > 0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitFor(() -> shadowOf(devices).peekNextStartedActivity() != null);
        next(devices, MOJBrowserActivity.class);
        assertEquals(StandIns.recorder.getDeviceId16(), app.findSelectedItem().session.getDeviceId());
    }

    @Test
    public void goodNetworkCheckShowsTheOkPicture() {
        // A network whose checks each find a cone NAT, which can be reached from outside.
        ShadowP2PCheckJNI.natType = BaseJniMessage.NAT_TYPE_CONE;
        Activity check = runNetworkCheck();
        ImageView result = check.findViewById(R.id.p2pcheck_result_image);
        assertNotNull("no result picture", result.getDrawable());
        assertEquals(R.drawable.natcheck_result_ok, shadowOf(result.getDrawable()).getCreatedFromResId());
    }

    /** A first start to the network check (as {@link #toNetworkCheck()}), run until its result shows. */
    private Activity runNetworkCheck() {
        Activity check = toNetworkCheck();
        check.findViewById(R.id.p2pcheck_continue_button).performClick();
        waitFor(() -> check.findViewById(R.id.p2pcheck_exec_button) != null);
        check.findViewById(R.id.p2pcheck_exec_button).performClick();
        waitFor(() -> check.findViewById(R.id.p2pcheck_finish_button) != null);
        return check;
    }

    /** A first start from the launcher through the intro pages and the EULA to the network check. */
    private Activity toNetworkCheck() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Activity top = next(splash, MOJTopActivity.class);
        for (int page = 0; page < 5; page++) {
            top.findViewById(R.id.next_pager).performClick();
        }
        assertEquals(4, ((ViewPager) top.findViewById(R.id.pager)).getCurrentItem());
        top.findViewById(R.id.close_text).performClick();

        Activity eula = next(top, EULAActivity.class);
        View agree = eula.findViewById(R.id.eula_agree);
        EULAScrollView scroll = eula.findViewById(R.id.eula_scroll);
        tap(agree);
        scroll.scrollTo(0, 1);
        tap(agree);
        assertFalse(agree.isEnabled());
        assertNull(shadowOf(eula).getNextStartedActivity());
        assertTrue(app.isEulaUpdateRequired());
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        tap(agree);
        assertFalse(app.isEulaUpdateRequired() || app.isFirstBoot());
        return next(eula, P2PCheckActivity.class);
    }

    @Test
    public void laterStartBeforeTheNetworkCheckRanReturnsToIt() {
        toNetworkCheck();
        // The check screen has fetched the phone's device id; the app is left before the check runs.
        waitFor(() -> app.getEncDeviceId() != null);
        next(Robolectric.buildActivity(SplashActivity.class).setup().get(), P2PCheckActivity.class);
    }

    @Test
    public void laterStartsRouteByTheStoredState() {
        // As stored by EULA agree, the finished network check and the portal's first page.
        app.setFirstBoot();
        app.setP2pCheckSkip(true);
        app.setLoginWeb(true);
        AppPrefs.setEulaVersion(app, app.getResources().getInteger(R.integer.eula_version) - 1);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent update = next(splash, EULAActivity.class).getIntent();
        assertTrue(update.getBooleanExtra("APPVERSION_UP", false));

        app.markEulaAccepted();
        next(Robolectric.buildActivity(SplashActivity.class).setup().get(), MOJBrowserActivity.class);

        // A failed copy of the download database stops start-up at its message.
        app.setModeSingle();
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(app.getString(R.string.error_migration_ioerror),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    /** Idles the splash delay, checks the screen it started and builds that screen from the intent. */
    private static Activity next(Activity from, Class<? extends Activity> expected) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return expected == MOJBrowserActivity.class ? null : Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** A finger tap on the view, which a disabled view refuses. */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Idles the main looper until the condition holds, for at most 30 s. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
