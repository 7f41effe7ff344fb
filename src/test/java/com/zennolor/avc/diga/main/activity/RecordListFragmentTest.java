package com.zennolor.avc.diga.main.activity;

import static com.zennolor.avc.diga.main.activity.RecListFragment2Test.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowLooper;

import app.dlc.DownloadTaskHandler;
import standin.cloud.CloudServer;
import standin.platform.RealTabHost;

/** The cross-recorder search screen in MOJBrowserActivity: programme and scene search, title edit, download, add to watch later and delete, the recorder and genre conditions, the premium-only scene play. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class RecordListFragmentTest {
    private MOJBrowserActivity activity;
    private RecordListFragment fragment;

    @Before
    public void setUp() throws Exception {
        StandIns.startAll();
        // Signed in with the recorder paired before the start, so the start's flow meets no change of them.
        MOJBrowserActivityTest.signIn();
        activity = Robolectric.buildActivity(MOJBrowserActivity.class).setup().get();
        MOJBrowserActivityTest.waitForPage(activity, StandIns.cloud.getBaseUrl() + "portal/?from=app&id=");
        fragment = (RecordListFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_search);
    }

    @After
    public void tearDown() {
        StandIns.stopAll();
    }

    /** Opens the search on a tab as the portal's showCrossSearch does. */
    private void open(int tab) throws Exception {
        MOJBrowserActivityTest.callBridge(activity.findViewById(R.id.moj_webview), "{\"_className\":\"mojIf\",\"_methodName\":\"showCrossSearch\","
                + "\"focusedTab\":\"" + tab + "\",\"keyword\":\"\",\"update\":\"1\"}");
        ShadowLooper.idleMainLooper();
    }

    /** Types a keyword and taps the search button. */
    private void search(String keyword) throws Exception {
        ((EditText) fragment.getView().findViewById(R.id.edit_text)).setText(keyword);
        Thread.sleep(600);
        fragment.getView().findViewById(R.id.search_button).performClick();
    }

    /** Opens the conditions panel; opening it fetches the recorders the service knows. */
    private void openConditions() throws Exception {
        Thread.sleep(600);
        fragment.getView().findViewById(R.id.search_select_img).performClick();
        waitFor(() -> StandIns.cloud.lastRequest("dc/api/2017-05-11/searchcondition.do") != null);
        Thread.sleep(300);
    }

    /** Taps a condition button of the given table and picks the choice with this label. */
    private void choose(int table, int button, String label) {
        fragment.getView().findViewById(table).findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = choice.getListView().getAdapter();
        int index = 0;
        while (!label.equals(items.getItem(index))) {
            index++;
        }
        Shadows.shadowOf(choice.getListView()).performItemClick(index);
    }

    private ListAdapter list() {
        return RecordListFragment.getResultList(fragment).getAdapter();
    }

    private int rows() {
        ListAdapter adapter = list();
        return adapter == null ? 0 : adapter.getCount() - RecordListFragment.getResultList(fragment).getFooterViewsCount();
    }

    /** The HTML that the dialog's web views show. */
    static String webText(View view) {
        if (view instanceof WebView) {
            return String.valueOf(Shadows.shadowOf((WebView) view).getLastLoadDataWithBaseURL().data);
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(webText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    @Test
    public void programSearchListsProgrammes() throws Exception {
        open(0);
        search("News");
        waitFor(() -> rows() > 0);
        assertEquals("News", StandIns.cloud.lastRequest("dc/api/2017-05-11/pgmsearch.do").param("title"));
        View row = list().getView(0, null, RecordListFragment.getResultList(fragment));
        assertTrue(((TextView) row.findViewById(R.id.program_title)).getText().toString().contains("News"));
    }

    @Test
    public void sceneSearchListsScenesAndNonPremiumPlayIsRefused() throws Exception {
        open(1);
        fragment.getView().findViewById(R.id.allrec_scenesearch_button).performClick();
        search("Drama");
        waitFor(() -> rows() == 6);
        assertEquals("Drama", StandIns.cloud.lastRequest("dc/api/2017-05-11/scenesearch.do").param("title"));
        View row = list().getView(0, null, RecordListFragment.getResultList(fragment));
        assertTrue(((TextView) row.findViewById(R.id.program_title)).getText().toString().contains("Drama"));
        Thread.sleep(600);
        row.findViewById(R.id.linearLayout).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog refusal = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(refusal);
        assertTrue(webText(refusal.getWindow().getDecorView()).contains(activity.getString(R.string.alert_premium_only_msg)));
    }

    @Test
    public void genreConditionNarrowsAProgrammeSearch() throws Exception {
        open(0);
        openConditions();
        choose(R.id.scene_channel_search_condition, R.id.reclist_search_conditions_button_2, "Sports");
        search("News");
        waitFor(() -> rows() > 0);
        assertEquals("1", StandIns.cloud.lastRequest("dc/api/2017-05-11/pgmsearch.do").param("genre"));
        for (int i = 0; i < rows(); i++) {
            assertTrue(((app.epg.model.CategoryInfo) list().getItem(i)).title.startsWith("Sports News"));
        }
    }

    @Test
    public void sceneSearchBySceneNameWithARecorderChosen() throws Exception {
        open(1);
        waitFor(() -> rows() > 0);
        fragment.getView().findViewById(R.id.allrec_scenesearch_button).performClick();
        openConditions();
        choose(R.id.scene_rec_search_condition, R.id.reclist_search_conditions_button_3, "Stand-in Recorder");
        // "part 2" stands only in the scene names ("<title> part 2"), one scene of each title.
        search("part 2");
        waitFor(() -> rows() == StandIns.cloud.recordings.size());
        assertEquals(CloudServer.RECORDER_DEVICE_ID16, StandIns.cloud.lastRequest("dc/api/2017-05-11/scenesearch.do").param("deviceid16"));
        View row = list().getView(0, null, RecordListFragment.getResultList(fragment));
        assertTrue(((TextView) row.findViewById(R.id.program_scene_name)).getText().toString().endsWith("part 2"));
        // Opened again, the screen is back in title search, and one tap enters scene mode.
        open(1);
        assertFalse(RecordListFragment.isKeywordSearch(fragment));
        Thread.sleep(600);
        fragment.getView().findViewById(R.id.allrec_scenesearch_button).performClick();
        assertTrue(RecordListFragment.isCompactMode(fragment));
    }

    /** Opens the recorded-titles tab and the menu of its first row; returns the row's requestid. */
    private String openFirstTitleMenu() throws Exception {
        open(1);
        waitFor(() -> rows() > 0);
        View row = list().getView(0, null, RecordListFragment.getResultList(fragment));
        Thread.sleep(600);
        row.findViewById(R.id.program_menu).performClick();
        ShadowLooper.idleMainLooper();
        return ((RecordListFragment.RecordItem) list().getItem(0)).item.extra;
    }

    @Test
    public void titleEditRefusesBadTitlesAndReachesTheService() throws Exception {
        String requestId = openFirstTitleMenu();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.overflow_edit_title).performClick();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = edit.findViewById(R.id.edittitle);
        TextView error = edit.findViewById(R.id.edit_title_error_message);
        field.setText(new String(new char[511]).replace('\0', 'a'));
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.edit_title_over_limit), error.getText().toString());
        // An unmappable character is refused with its position (the 6th character).
        field.setText("Title\u2603");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.edit_title_containing_irregular_character, "6"), error.getText().toString());
        assertNull(StandIns.cloud.lastRequest("dc/api/2017-05-11/edittitle.do"));

        field.setText("Renamed title");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> StandIns.cloud.lastRequest("dc/api/2017-05-11/edittitle.do") != null);
        assertEquals(requestId, StandIns.cloud.lastRequest("dc/api/2017-05-11/edittitle.do").param("requestid"));
        assertTrue(StandIns.cloud.recordings.stream().anyMatch(r -> r.requestId.equals(requestId) && r.title.equals("Renamed title")));
    }

    /** The first laid-out row whose Download is shown and enabled (the footer has none); -1 when none is. */
    private static int tappableDownload(ListView listView) {
        for (int i = 0; i < listView.getChildCount(); i++) {
            View button = listView.getChildAt(i).findViewById(R.id.btn_download_img);
            if (button != null && button.isShown() && button.isEnabled()) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void downloadAsksTheQualityAndStartsTheDownload() throws Exception {
        StandIns.recorder.setChunkDelayMs(100);
        MOJApplication app = (MOJApplication) RuntimeEnvironment.getApplication();
        app.getDigaApiClient().fetchStatus(); // the recorder's takeout qualities, as once signed in
        open(1);
        waitFor(() -> rows() > 0);
        // A row on screen whose Download a user can tap: enabled, with its bar and row shown.
        ListView listView = RecordListFragment.getResultList(fragment);
        waitFor(() -> tappableDownload(listView) >= 0);
        int index = tappableDownload(listView);
        View row = listView.getChildAt(index);
        RecordListFragment.RecordItem item = (RecordListFragment.RecordItem) list().getItem(listView.getFirstVisiblePosition() + index);
        Thread.sleep(600);
        row.findViewById(R.id.btn_download_img).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.quality_TVGA650).performClick();

        // The handler runs a task for the row's title, found on the recorder by its content id.
        waitFor(() -> item.position > 0);
        DownloadTaskHandler downloads = app.getDownloadTaskHandler();
        waitFor(() -> downloads.findTaskById(item.position).getState() == 2);
        String title = ((TextView) row.findViewById(R.id.program_title)).getText().toString();
        assertEquals(StandIns.cloud.recordings.stream().filter(r -> r.title.equals(title)).findFirst().get().contentId,
                downloads.getRecordByStatus(item.position, 1).contentId);
    }

    @Test
    public void deviceConditionOffersTheServicesRecordersAndNarrowsTheSearch() throws Exception {
        open(1);
        waitFor(() -> rows() > 0);
        // Opening the conditions fetches the recorders the service knows, named as registered here.
        openConditions();
        fragment.getView().findViewById(R.id.reclist_search_conditions_button_4).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = choice.getListView().getAdapter();
        assertEquals(2, items.getCount());
        assertEquals(activity.getString(R.string.all), items.getItem(0));
        assertEquals("Stand-in Recorder", items.getItem(1));
        Shadows.shadowOf(choice.getListView()).performItemClick(1);
        search("");
        waitFor(() -> CloudServer.RECORDER_DEVICE_ID16.equals(
                StandIns.cloud.lastRequest("dc/api/2017-05-11/allreclisting.do").param("deviceid16")));
    }

    @Test
    public void addToWatchLaterSendsATitleAndAProgramme() throws Exception {
        String requestId = openFirstTitleMenu();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.overflow_add_wal).performClick();
        waitFor(() -> StandIns.cloud.watchLater.stream().anyMatch(w -> requestId.equals(w.requestId)));
        assertEquals(CloudServer.RECORDER_DEVICE_ID16, StandIns.cloud.lastRequest("dc/api/2016-10-05/watchlateradd.do").param("deviceid16"));

        open(0);
        search("News");
        waitFor(() -> rows() > 0);
        String title = ((app.epg.model.CategoryInfo) list().getItem(0)).title;
        Thread.sleep(600);
        list().getView(0, null, RecordListFragment.getResultList(fragment)).findViewById(R.id.program_menu).performClick();
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.overflow_add_wal).performClick();
        waitFor(() -> StandIns.cloud.watchLater.stream().anyMatch(w -> w.eventId != null && title.equals(w.title)));
    }

    @Test
    public void updateAsksTheServiceToCrawlTheRegisteredRecorder() throws Exception {
        open(1);
        waitFor(() -> rows() > 0);
        Thread.sleep(600);
        fragment.getView().findViewById(R.id.wal_update_img).performClick();
        waitFor(() -> StandIns.cloud.lastRequest("dc/api/2015-09-30/setcrawling.do") != null);
        assertEquals(CloudServer.RECORDER_DEVICE_ID16, StandIns.cloud.lastRequest("dc/api/2015-09-30/setcrawling.do").param("deviceId"));
        assertEquals(activity.getString(R.string.wal_crawling_device, "Stand-in Recorder"),
                ((TextView) fragment.getView().findViewById(R.id.wal_crawling_message)).getText().toString());
    }

    @Test
    public void programSearchLoadsTheNextPageAtTheEndOfTheList() throws Exception {
        open(0);
        search("e");
        waitFor(() -> rows() > 0);
        assertEquals(50, rows());
        RecordListFragment.getResultList(fragment).setSelection(rows() - 1);
        waitFor(() -> rows() > 50);
        assertEquals("50", StandIns.cloud.lastRequest("dc/api/2017-05-11/pgmsearch.do").param("index"));
    }

    @Test
    public void deleteReachesTheService() throws Exception {
        String requestId = openFirstTitleMenu();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.overflow_delete_content).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> StandIns.cloud.lastRequest("dc/api/2017-05-11/deletetitle.do") != null);
        assertEquals(requestId, StandIns.cloud.lastRequest("dc/api/2017-05-11/deletetitle.do").param("requestid"));
        waitFor(() -> StandIns.cloud.recordings.stream().noneMatch(r -> r.requestId.equals(requestId)));
    }
}
