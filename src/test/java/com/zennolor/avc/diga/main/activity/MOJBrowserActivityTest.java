package com.zennolor.avc.diga.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zennolor.avc.diga.main.HomeRecorder;
import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.StandIns;
import com.zennolor.avc.diga.moj.R;

import app.device2.DeviceRecord;
import app.prefs.HistoryStore;
import app.remote.DigaApiClientTest;
import app.ui.AccessRestrictDialog;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import player.DlnaPlayerController;

import standin.cloud.CloudData;
import standin.http.HttpFetch;
import standin.platform.RealTabHost;
import standin.recorder.RecorderServer;

/** The portal as the app opens it (its page from the cloud without sign-in and signed in, a bridge call opening a native screen), the side menu offline and online, a live tuner channel played and switched, the player's menu adding the title to watch later, the TV screen switch paired by PIN, access restriction. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class MOJBrowserActivityTest {

    @Before
    public void setUp() throws Exception {
        StandIns.startAll();
    }

    @After
    public void tearDown() {
        StandIns.stopAll();
    }

    /**
     * The state a sign-in leaves (as maauth's reply and the pairing store it): the recorder paired
     * and selected, the device ids (fetched from the cloud stand-in as the app's first start does),
     * the portal URL and one-time key from the cloud stand-in.
     */
    public static MOJApplication signIn() throws Exception {
        pairRecorder();
        return signInWithoutRecorder();
    }

    /** The recorder paired and selected, as the pairing stores it. */
    static void pairRecorder() throws Exception {
        MOJApplication app = (MOJApplication) RuntimeEnvironment.getApplication();
        DeviceRecord recorder = new DeviceRecord();
        recorder.session.parseDescription(HttpFetch.get("http://" + StandIns.recorder.getAddress()
                + RecorderServer.DDD_PATH, 5).text());
        HistoryStore.addHistory(app, recorder);
        HistoryStore.setSelectedDeviceId(app, recorder.session.getDeviceId());
    }

    /** As {@link #signIn()}, with the recorder pairing skipped: no recorder registered. */
    static MOJApplication signInWithoutRecorder() throws Exception {
        MOJApplication app = (MOJApplication) RuntimeEnvironment.getApplication();
        AtomicInteger ids = new AtomicInteger();
        app.getDigaApiClient().startAuth(ids::set);
        HomeRecorder.waitFor(() -> ids.get() == 1, ids);
        app.setLoginUrl(StandIns.cloud.getBaseUrl() + "portal/?from=app");
        app.setCurrentOnetimeKey(StandIns.cloud.issueOnetimeKey());
        return app;
    }

    /** Delivers a page's call to the bridge as the portal script does: a mojif: navigation. */
    public static boolean callBridge(WebView web, String json) throws Exception {
        return Shadows.shadowOf(web).getWebViewClient()
                .shouldOverrideUrlLoading(web, "mojif:" + URLEncoder.encode(json, "UTF-8"));
    }

    /**
     * Starts without sign-in as a new user does: "start without login" on the sign-in choice and
     * the stand-in recorder picked from the list; the portal the app opens next.
     */
    static MOJBrowserActivity startWithoutSignIn() throws Exception {
        HomeRecorder.atHome();
        Activity select = Robolectric.buildActivity(LoginSelectActivity.class).setup().get();
        select.findViewById(R.id.loginselect_start_no_login_button).performClick();
        Activity devices = Robolectric.buildActivity(DeviceSelectActivity.class,
                Shadows.shadowOf(select).getNextStartedActivity()).setup().get();
        // The recorder's log agreement was given before; the dialog asking it is DeviceSelectActivityTest's.
        StandIns.cloud.account.devlogAgreement.put(StandIns.recorder.getDeviceId16(), "1");
        ListView list = devices.findViewById(R.id.device_list);
        HomeRecorder.waitFor(() -> list.getAdapter().getCount() > 0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        HomeRecorder.waitFor(() -> Shadows.shadowOf(devices).peekNextStartedActivity() != null);
        return open(Shadows.shadowOf(devices).getNextStartedActivity());
    }

    /**
     * A later start of a signed-in member from the launcher; the portal the splash opens, once its
     * page (the member's portal URL) has loaded.
     */
    static MOJBrowserActivity startSignedIn() throws Exception {
        MOJBrowserActivity activity = laterStart(signIn());
        waitForPage(activity, StandIns.cloud.getBaseUrl() + "portal/?from=app&id=");
        return activity;
    }

    /**
     * A later start from the launcher, past the intro, the EULA and the network check and with the
     * portal seen before (as those screens store it); the portal the splash opens.
     */
    static MOJBrowserActivity laterStart(MOJApplication app) {
        app.setFirstBoot();
        app.markEulaAccepted();
        app.saveVersionCode();
        app.setP2pCheckSkip(true);
        app.setLoginWeb(true);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return open(Shadows.shadowOf(splash).getNextStartedActivity());
    }

    /** Builds the portal from the intent the previous screen started, as the platform does. */
    static MOJBrowserActivity open(Intent started) {
        assertEquals(MOJBrowserActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(MOJBrowserActivity.class, started).setup().get();
    }

    /** Waits until the portal's web view has loaded a page whose URL starts with the given one. */
    static void waitForPage(MOJBrowserActivity activity, String start) {
        ShadowWebView web = Shadows.shadowOf((WebView) activity.findViewById(R.id.moj_webview));
        HomeRecorder.waitFor(() -> web.getLastLoadedUrl() != null && web.getLastLoadedUrl().startsWith(start),
                new Object() {
                    @Override
                    public String toString() {
                        return "page " + web.getLastLoadedUrl();
                    }
                });
    }

    @Test
    public void portalLoadsWithoutSignInAndItsBridgeCallOpensANativeScreenAndReplies() throws Exception {
        MOJBrowserActivity activity = startWithoutSignIn();
        waitForPage(activity, StandIns.cloud.getBaseUrl() + "portal/?from=rv&id=");
        // The recorder scanner's first look at the listed recorders comes 10 s after the page.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);

        WebView web = activity.findViewById(R.id.moj_webview);
        assertTrue(callBridge(web, "{\"_className\":\"mojIf\",\"_methodName\":\"showWatchLaterList\","
                + "\"_outputFunc\":\"onShown\"}"));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_wal).getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        assertEquals("javascript:onShown({\"result\":\"success\",\"reason\":\"0000000000\"});",
                Shadows.shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void portalLoadsSignedIn() throws Exception {
        WebView web = startSignedIn().findViewById(R.id.moj_webview);
        assertTrue(Shadows.shadowOf(web).getLastLoadedUrl().startsWith(StandIns.cloud.getBaseUrl() + "portal/?from=app&id="));
    }

    @Test
    public void sideMenuOpensWatchLaterOffline() throws Exception {
        // A later start of a user who started without sign-in, while the service turns the phone away.
        MOJApplication app = HomeRecorder.paired();
        app.setLoginType(true); // as the start without sign-in stores it
        StandIns.cloud.errorCodes.put("dc/api/2014-06-09/pad/infodest.do", "F3010001");
        MOJBrowserActivity activity = laterStart(app);
        HomeRecorder.waitFor(() -> restrictDialog(activity) != null);
        restrictDialog(activity).getDialog().findViewById(R.id.use_offline_mode).performClick();
        ShadowLooper.idleMainLooper();
        // The offline notice, then the offline start screen: the downloaded programmes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_alldlc).getVisibility());

        activity.findViewById(R.id.fragment_alldlc).findViewById(R.id.dlc_menu_img).performClick();
        ShadowLooper.idleMainLooper();
        View row = findRow(activity.findViewById(R.id.nav_view), activity.getString(R.string.menu_watchlater));
        row.performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_wal).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.moj_webview).getVisibility());
    }

    @Test
    public void sideMenuOnlineHandsTheChosenItemToThePage() throws Exception {
        MOJBrowserActivity activity = startSignedIn();
        WebView web = activity.findViewById(R.id.moj_webview);
        callBridge(web, "{\"_className\":\"mojIf\",\"_methodName\":\"setMenuEventListener\",\"callbackFunction\":\"onMenu\"}");
        callBridge(web, "{\"_className\":\"mojIf\",\"_methodName\":\"showMenu\"}");
        ShadowLooper.idleMainLooper();
        ListView menu = activity.findViewById(R.id.nav_view);
        View row = null;
        for (int i = 0; row == null; i++) {
            row = findRow(menu.getAdapter().getView(i, null, menu), activity.getString(R.string.menu_appsetting));
        }
        row.performClick();
        ShadowLooper.idleMainLooper();
        String reply = Shadows.shadowOf(web).getLastLoadedUrl();
        assertTrue(reply, reply.startsWith("javascript:onMenu(") && reply.endsWith(");"));
        JSONObject event = new JSONObject(reply.substring("javascript:onMenu(".length(), reply.length() - 2));
        assertEquals("item_selected", event.getString("type"));
        assertEquals("setting", event.getString("item"));
    }

    @Test
    public void tunerChannelPlaysAndTheStripSwitchesChannel() throws Exception {
        HomeRecorder.paired();
        MOJBrowserActivity activity = startSignedIn();
        // As the portal's tuner list asks: the recorder's live channels, the first to play.
        callBridge(activity.findViewById(R.id.moj_webview), "{\"_className\":\"mojIf\",\"_methodName\":\"startTunerPlayer\","
                + "\"startIndex\":\"0\",\"contentObjectList\":[" + channel("1024", "0400", "7fe0", "Standin TV 1") + ","
                + channel("1032", "0408", "7fe1", "Standin TV 2") + "]}");
        RecListFragment2Test.assertPlaying(activity);
        DlnaPlayerController player = ((MOJApplication) activity.getApplication()).getDlnaPlayerController();
        RecListFragment2Test.waitFor(() -> streaming(player, "-0400-0400-7fe0-0-0"));
        assertTrue(player.isTunerPlayer());

        // The player's channel strip: one cell per channel; a tap plays that channel's stream.
        ViewGroup strip = activity.findViewById(R.id.channel_items);
        assertEquals(2, strip.getChildCount());
        assertEquals("Standin TV 2", ((TextView) strip.getChildAt(1).findViewById(R.id.channel_name)).getText().toString());
        strip.getChildAt(1).performClick();
        RecListFragment2Test.waitFor(() -> streaming(player, "-0408-0408-7fe1-0-0"));
        assertTrue(strip.getChildAt(1).isSelected());
    }

    @Test
    public void playerMenuAddsThePlayingTitleToWatchLater() throws Exception {
        HomeRecorder.paired();
        MOJBrowserActivity activity = startSignedIn();
        CloudData.Recording rec = StandIns.cloud.recordings.get(0);
        // As the portal plays a title whose renderer control offers the slide to the list (type 2).
        String item = "{\"type\":\"rec\",\"sourceType\":\"rec\",\"flags\":\"2\",\"folderId\":\"0\",\"itemId\":\""
                + rec.contentId + "\",\"deviceId16\":\"" + rec.deviceId16 + "\",\"requestId\":\"" + rec.requestId
                + "\",\"title\":\"" + rec.title + "\",\"duration\":\"" + rec.duration + "\",\"position\":\"30\","
                + "\"rendererInfo\":{\"ctrlType\":\"2\",\"iconUrl\":\"" + StandIns.cloud.getBaseUrl() + "ads/top.png\"}}";
        callBridge(activity.findViewById(R.id.moj_webview), "{\"_className\":\"mojIf\",\"_methodName\":\"startPlayer\","
                + "\"inputObject\":" + JSONObject.quote(item) + "}");
        RecListFragment2Test.assertPlaying(activity);

        activity.findViewById(R.id.player_overflow).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment menu = (DialogFragment) activity.getFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DialogFragment).findFirst().get();
        menu.getDialog().findViewById(R.id.overflow_add_queue).performClick();
        RecListFragment2Test.waitFor(() -> StandIns.cloud.watchLater.stream()
                .anyMatch(w -> rec.requestId.equals(w.requestId) && "30".equals(w.resumePoint)));
    }

    @Test
    public void tvScreenSwitchPairsWithTheTvsPinThenSendsItsKey() throws Exception {
        MOJApplication app = HomeRecorder.paired();
        MOJBrowserActivity activity = startSignedIn();
        WebView web = activity.findViewById(R.id.moj_webview);
        // The recorder's detail page, as the portal opens it: its renderer chosen as the TV.
        callBridge(web, "{\"_className\":\"mojIf\",\"_methodName\":\"showScreen\",\"screenType\":\"dev_detail\"}");
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.setting_renderer).performClick();
        activity.findViewById(R.id.device_detail_back_img).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.findSelectedItem().session.getDeviceId(), app.findRendererItem().session.getDeviceId());
        String call = "{\"_className\":\"mojIf\",\"_methodName\":\"setRendererScreen\",\"screenState\":\"off\","
                + "\"_outputFunc\":\"onScreen\"}";

        // No keys yet: the TV shows a PIN, which the user types into the app's dialog.
        callBridge(web, call);
        RecListFragment2Test.waitFor(() -> StandIns.recorder.getDisplayedPin() != null);
        ShadowLooper.idleMainLooper();
        AlertDialog pin = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) pin.findViewById(R.id.edit)).setText(StandIns.recorder.getDisplayedPin());
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RecListFragment2Test.waitFor(() -> app.findRendererItem().getNrcKey() != null);

        // With the stored keys the switch goes straight to the TV.
        callBridge(web, call);
        RecListFragment2Test.waitFor(() -> !StandIns.recorder.getNrcKeys().isEmpty());
    }

    /**
     * Whether the player has handed the recorder's live stream of the channel (its URL's end) to
     * the media player: preparing or later. (The stand-in's stream has no track a decoder here
     * could show, so with a surface it never reports a picture size and stays preparing.)
     */
    private static boolean streaming(DlnaPlayerController player, String channel) {
        String url = player.getCurrentItem() == null ? null : player.getCurrentItem().url;
        return player.getPlayStateValue() >= 5 && player.getPlayStateValue() < 8 && url != null
                && url.startsWith("http://" + StandIns.recorder.getAddress() + "/TUNER-") && url.endsWith(channel);
    }

    /** One live channel of the recorder's tuner, as the portal lists it. */
    private static String channel(String code, String serviceId, String tsId, String name) {
        return "{\"type\":\"tuner\",\"sourceType\":\"tuner\",\"flags\":\"2\",\"deviceId16\":\""
                + StandIns.recorder.getDeviceId16() + "\",\"channelCode\":\"" + code + "\",\"serviceId\":\"" + serviceId
                + "\",\"transportId\":\"" + tsId + "\",\"networkId\":\"" + tsId + "\",\"channelId\":\"" + tsId + serviceId
                + "\",\"branchId\":\"0\",\"date\":\"20261216\",\"programId\":\"0\",\"extraId\":\"0\",\"channelName\":\"" + name
                + "\",\"detailA\":\"" + code + "\",\"detailB\":\"http://" + StandIns.recorder.getAddress() + "/TUNERTHM-" + serviceId
                + "\",\"rendererInfo\":{\"ctrlType\":\"1\",\"iconUrl\":\"" + StandIns.cloud.getBaseUrl() + "ads/top.png\"}}";
    }

    @Test
    public void accessRestrictionCodesShowTheirDialog() throws Exception {
        MOJApplication app = HomeRecorder.paired();
        app.setLoginType(true); // as the start without sign-in stores it
        assertRestriction(app, "F3010001", R.string.access_restrict_server_down, View.GONE);
        assertRestriction(app, "F3010003", R.string.access_restrict_cp_server_down, View.VISIBLE);
    }

    /**
     * A takeout the page asks for of a recording the recorder no longer holds: the recorder's list
     * finds no title, and the page is told the content was not found.
     */
    @Test
    public void takeoutOfARecordingTheRecorderNoLongerHoldsRepliesNotFound() throws Exception {
        MOJApplication app = HomeRecorder.paired();
        signIn();
        DigaApiClientTest.signIn(app.getDigaApiClient());
        app.getDigaApiClient().fetchStatus(); // the recorders' takeout qualities
        MOJBrowserActivity activity = Robolectric.buildActivity(MOJBrowserActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.moj_webview);

        callBridge(web, "{\"_className\":\"mojIf\",\"_methodName\":\"requestTakeout\",\"_outputFunc\":\"onTakeout\","
                + "\"deviceId16\":\"" + StandIns.recorder.getDeviceId16() + "\",\"takeoutQuality\":\"1\","
                + "\"contentSourceType\":\"rec\",\"startRecTime\":\"20261201T200000\","
                + "\"contentId\":\"" + "0".repeat(32) + "000000ff\"}");
        ShadowWebView shadow = Shadows.shadowOf(web);
        HomeRecorder.waitFor(() -> shadow.getLastLoadedUrl().startsWith("javascript:onTakeout("), shadow.getLastLoadedUrl());
        assertEquals("javascript:onTakeout({\"result\":\"error\",\"reason\":\"3000000005\"});", shadow.getLastLoadedUrl());
    }

    /**
     * A later start while the service answers its start-up check with the code; the dialog shows
     * its text, the info link only when not overloaded.
     */
    private static void assertRestriction(MOJApplication app, String code, int message, int infoVisibility) {
        StandIns.cloud.errorCodes.put("dc/api/2014-06-09/pad/infodest.do", code);
        MOJBrowserActivity activity = laterStart(app);
        HomeRecorder.waitFor(() -> restrictDialog(activity) != null, code);
        DialogFragment dialog = restrictDialog(activity);
        assertTrue(code, dialog.getDialog().isShowing());
        View content = dialog.getDialog().getWindow().getDecorView();
        assertEquals(activity.getString(message),
                ((TextView) content.findViewById(R.id.access_restrict_description)).getText().toString());
        assertEquals(infoVisibility, content.findViewById(R.id.see_information).getVisibility());
    }

    /** The access restriction dialog the portal shows, or null. */
    private static DialogFragment restrictDialog(MOJBrowserActivity activity) {
        for (android.app.Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof AccessRestrictDialog) {
                return (DialogFragment) f;
            }
        }
        return null;
    }

    /** The clickable menu row holding the given title. */
    private static View findRow(View view, String title) {
        if (view instanceof TextView && title.contentEquals(((TextView) view).getText())) {
            while (!view.hasOnClickListeners()) {
                view = (View) view.getParent();
            }
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findRow(((ViewGroup) view).getChildAt(i), title);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
