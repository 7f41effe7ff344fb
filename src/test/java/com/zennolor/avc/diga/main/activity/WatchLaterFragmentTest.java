package com.zennolor.avc.diga.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import app.dlc.ContentRecord;
import app.dlc.DlcDatabase;
import app.parse.MediaItem;
import app.remote.DigaApiClientTest;
import player.DlnaPlayerController;
import standin.cloud.CloudData;
import standin.platform.RealTabHost;

/** The watch later list in MOJBrowserActivity: an added title listed from the service, delete reflected in the next listing, play from an item, a refused delete, play refused past the recorder's pairing limit, the empty list's text, the play history tab, play from its row's menu, a recorded title's Details and Download, Details opening the title's page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class WatchLaterFragmentTest {
    private MOJBrowserActivity activity;
    private WatchLaterFragment fragment;

    @Before
    public void setUp() throws Exception {
        MOJApplication app = HomeRecorder.paired();
        assertEquals(1, DigaApiClientTest.signIn(app.getDigaApiClient()));
        activity = Robolectric.buildActivity(MOJBrowserActivity.class).setup().get();
        fragment = (WatchLaterFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_wal);
    }

    @After
    public void tearDown() {
        StandIns.stopAll();
    }

    /** Shows the list as the portal's showWatchLaterList does and waits for its listing. */
    private ListView show(int expectedRows) throws Exception {
        int before = StandIns.cloud.requests.size();
        MOJBrowserActivityTest.callBridge(activity.findViewById(R.id.moj_webview),
                "{\"_className\":\"mojIf\",\"_methodName\":\"showWatchLaterList\",\"update\":\"1\"}");
        RecListFragment2Test.waitFor(() -> StandIns.cloud.requests.stream().skip(before)
                .anyMatch(r -> r.path.endsWith("watchlaterlisting.do"))
                && WatchLaterFragment.getLoadingLayout(fragment).getVisibility() != View.VISIBLE);
        ListView list = WatchLaterFragment.getListView(fragment);
        assertEquals(expectedRows, WatchLaterFragment.getWatchLaterAdapter(fragment).getCount());
        return list;
    }

    /** Puts the first recording on the service's list through the app's client. */
    private CloudData.Recording addFirstRecording() throws Exception {
        CloudData.Recording rec = StandIns.cloud.recordings.get(0);
        AtomicReference<Integer> done = new AtomicReference<>();
        ((MOJApplication) RuntimeEnvironment.getApplication()).getDigaApiClient()
                .addWatchLater("0", rec.requestId, rec.title, 0, rec.deviceId16, (code, json) -> done.set(code));
        assertEquals(1, (int) DigaApiClientTest.await(done));
        return rec;
    }

    /** Logs a play of the first recording through the app's client, which puts it on the service's play history. */
    private CloudData.Recording logFirstPlay() throws Exception {
        CloudData.Recording rec = StandIns.cloud.recordings.get(0);
        MediaItem item = new MediaItem();
        item.deviceId = rec.deviceId16;
        item.contentId = rec.contentId;
        item.requestId = rec.requestId;
        ((MOJApplication) RuntimeEnvironment.getApplication()).getDigaApiClient().saveResumePoint("0", item, null);
        RecListFragment2Test.waitFor(() -> !StandIns.cloud.playHistory.isEmpty());
        return rec;
    }

    /** A row of the tab showing (the list holds the adapter of the current tab). */
    private View row(ListView list, int index) {
        return list.getAdapter().getView(index, null, list);
    }

    /** Opens the first row's menu and taps one of its items. */
    private void menu(ListView list, int item) throws Exception {
        Thread.sleep(600);
        row(list, 0).findViewById(R.id.wal_overflow_img).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(item).performClick();
    }

    /** Opens the row's menu and confirms its delete. */
    private void delete(ListView list) throws Exception {
        menu(list, R.id.overflow_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Opens the history tab and waits for the service's play history. */
    private ListView showHistory() throws Exception {
        ListView list = show(0);
        int before = StandIns.cloud.requests.size();
        ((TabWidget) fragment.getView().findViewById(android.R.id.tabs)).getChildTabViewAt(1).performClick();
        RecListFragment2Test.waitFor(() -> StandIns.cloud.requests.stream().skip(before)
                .anyMatch(r -> r.path.endsWith("playhistorylisting.do"))
                && WatchLaterFragment.getLoadingLayout(fragment).getVisibility() != View.VISIBLE);
        return list;
    }

    @Test
    public void listFilledThenDeleteReflectedInNextListing() throws Exception {
        CloudData.Recording rec = addFirstRecording();
        ListView list = show(1);
        assertEquals(rec.title, ((TextView) row(list, 0).findViewById(R.id.wal_text_title)).getText().toString());
        String id = StandIns.cloud.watchLater.get(0).watchLaterId;
        delete(list);
        RecListFragment2Test.waitFor(() -> StandIns.cloud.watchLater.isEmpty());
        assertEquals(id, StandIns.cloud.lastRequest("dc/api/2016-10-05/watchlaterdelete.do").param("watchlaterid"));
        show(0);
    }

    @Test
    public void emptyListShowsItsText() throws Exception {
        show(0);
        TextView empty = WatchLaterFragment.getEmptyText(fragment);
        assertTrue(empty.isShown());
        assertEquals(activity.getString(R.string.watch_later_list_nocontents), empty.getText().toString());
    }

    @Test
    public void historyTabListsThePlayHistoryAndDeletesAnItem() throws Exception {
        CloudData.Recording rec = logFirstPlay();
        ListView list = showHistory();
        assertTrue(list.isShown());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(rec.title, ((TextView) row(list, 0).findViewById(R.id.wal_text_title)).getText().toString());
        String id = StandIns.cloud.playHistory.get(0).playHistoryId;
        delete(list);
        RecListFragment2Test.waitFor(() -> StandIns.cloud.playHistory.isEmpty());
        assertEquals(id, StandIns.cloud.lastRequest("dc/api/2016-10-05/playhistorydelete.do").param("playhistoryid"));
        RecListFragment2Test.waitFor(() -> WatchLaterFragment.getPlayHistoryAdapter(fragment).getCount() == 0);
    }

    @Test
    public void historyTabListsADownloadPlayedInTheSameSecondAsAHistoryPlay() throws Exception {
        logFirstPlay();
        MOJApplication app = (MOJApplication) RuntimeEnvironment.getApplication();
        ContentRecord record = HomeRecorder.downloaded(app, "First recording");
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        new DlcDatabase(app).updateLastPlayTime(record.id, format.parse(StandIns.cloud.playHistory.get(0).playDate).getTime());
        assertEquals(2, showHistory().getAdapter().getCount());
    }

    @Test
    public void playStartsFromAHistoryRowsMenu() throws Exception {
        logFirstPlay();
        menu(showHistory(), R.id.overflow_play_top);
        RecListFragment2Test.assertPlaying(activity);
    }

    @Test
    public void recordedTitleOffersDetailsAndDownload() throws Exception {
        ((MOJApplication) activity.getApplication()).getDigaApiClient().fetchStatus(); // the recorder's takeout qualities, as once signed in
        addFirstRecording();
        ListView list = show(1);
        RecListFragment2Test.waitFor(() -> list.getChildCount() > 0);
        View row = list.getChildAt(0);
        for (int id : new int[] {R.id.wal_detail_img, R.id.wal_download_img}) {
            assertTrue(row.findViewById(id).isShown() && row.findViewById(id).isEnabled());
        }
        Thread.sleep(600);
        row.findViewById(R.id.wal_download_img).performClick();
        // The row shows the download's progress once the handler runs it.
        RecListFragment2Test.waitFor(() -> row(list, 0).findViewById(R.id.wal_download_progress).getVisibility() == View.VISIBLE);
    }

    @Test
    public void detailsShowsTheTitlesPageInTheWebView() throws Exception {
        CloudData.Recording rec = addFirstRecording();
        ListView list = show(1);
        Thread.sleep(600);
        row(list, 0).findViewById(R.id.wal_detail_img).performClick();
        WebView web = activity.findViewById(R.id.moj_webview);
        String url = Shadows.shadowOf(web).getLastLoadedUrl();
        assertEquals(StandIns.cloud.getBaseUrl() + "rec/detail.html?requestid=" + rec.requestId, url);
        // The page has loaded, as the platform reports it to the web view's client.
        Shadows.shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_wal).getVisibility());
        assertFalse(MOJBrowserActivity.getLoadingDialog(activity).isShowing());
    }

    @Test
    public void refusedDeleteShowsTheServiceMessage() throws Exception {
        addFirstRecording();
        ListView list = show(1);
        String id = StandIns.cloud.watchLater.get(0).watchLaterId;
        StandIns.cloud.watchLater.clear();
        delete(list);
        RecListFragment2Test.waitFor(() -> StandIns.cloud.lastRequest("dc/api/2016-10-05/watchlaterdelete.do") != null
                && WatchLaterFragment.getLoadingLayout(fragment).getVisibility() != View.VISIBLE);
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(RecordListFragmentTest.webText(message.getWindow().getDecorView()).contains("unknown watchlaterid " + id));
        assertEquals(1, WatchLaterFragment.getWatchLaterAdapter(fragment).getCount());
    }

    @Test
    public void playStartsFromAnItem() throws Exception {
        CloudData.Recording rec = addFirstRecording();
        ListView list = show(1);
        Thread.sleep(600);
        row(list, 0).findViewById(R.id.linearLayout).performClick();
        // The fragment hands the item to MOJBrowserActivity, which queues it on the player screen.
        DlnaPlayerController player = RecListFragment2Test.showPlayer(activity);
        assertEquals(rec.requestId, player.getCurrentItem().item.requestId);
    }

    @Test
    public void playPastTheRecordersPairingLimitIsRefused() throws Exception {
        addFirstRecording();
        // The recorder's pairing ran out yesterday; the service flags its rows.
        StandIns.cloud.machines.get(0).pairingLimit = CloudData.addSeconds(CloudData.now(), -24L * 3600).substring(0, 8);
        ListView list = show(1);
        Thread.sleep(600);
        row(list, 0).findViewById(R.id.linearLayout).performClick();
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(RecordListFragmentTest.webText(message.getWindow().getDecorView())
                .contains(activity.getString(R.string.error_pairing_expired_for_play)));
    }
}
