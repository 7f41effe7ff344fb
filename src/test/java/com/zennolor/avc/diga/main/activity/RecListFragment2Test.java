package com.zennolor.avc.diga.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.dlc.ContentRecord;
import app.dlc.DownloadTaskHandler;

import com.zennolor.avc.diga.main.HomeRecorder;
import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.StandIns;
import com.zennolor.avc.diga.moj.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import player.DlnaPlayerController;
import standin.cloud.CloudData;
import standin.cloud.CloudServer;
import standin.platform.RealTabHost;
import standin.platform.SurfaceViewSurface;

/** One recorder's recordings: the list, its groups, opening one, playing a title, downloading one, the empty list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class RecListFragment2Test {
    private MOJBrowserActivity activity;
    private View screen;

    @Before
    public void setUp() throws Exception {
        StandIns.startAll();
        HomeRecorder.paired();
        MOJBrowserActivityTest.signIn();
        activity = Robolectric.buildActivity(MOJBrowserActivity.class).setup().get();
        // The portal's page has loaded before the user goes on from it.
        MOJBrowserActivityTest.waitForPage(activity, StandIns.cloud.getBaseUrl() + "portal/");
        screen = activity.findViewById(R.id.fragment_reclist);
    }

    @After
    public void tearDown() {
        StandIns.stopAll();
    }

    /** Opens the screen as the portal's showRecList call does, for the registered recorder. */
    private void open() throws Exception {
        MOJBrowserActivityTest.callBridge(activity.findViewById(R.id.moj_webview), "{\"_className\":\"mojIf\","
                + "\"_methodName\":\"showRecList\",\"deviceId16\":\"" + CloudServer.RECORDER_DEVICE_ID16 + "\",\"update\":\"1\"}");
        assertEquals(View.VISIBLE, screen.getVisibility());
    }

    /** The titles of a list's rows as its adapter draws them (header and footer rows left out). */
    static List<String> titles(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView title = adapter.getView(i, null, list).findViewById(R.id.program_title);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    /** The stand-in's titles of one series (or all with null), by start time. */
    static List<String> recorded(String matomeId, boolean newestFirst) {
        List<String> titles = new ArrayList<String>();
        StandIns.cloud.recordings.stream().filter(r -> matomeId == null || matomeId.equals(r.matomeId))
                .sorted(Comparator.comparing((CloudData.Recording r) -> r.startTime, newestFirst
                        ? Comparator.reverseOrder() : Comparator.naturalOrder()))
                .forEach(r -> titles.add(r.title));
        return titles;
    }

    @Test
    public void listsTheRecordingsAndOpensAGroup() throws Exception {
        open();
        ListView all = screen.findViewById(R.id.program_list);
        waitFor(() -> !titles(all).isEmpty());
        assertEquals(recorded(null, true), titles(all));
        // A row's time is its recording's start in Tokyo (yyyyMMddHHmmss at the stand-in), as the other lists show it.
        String start = StandIns.cloud.recordings.stream().map(r -> r.startTime).max(Comparator.naturalOrder()).get();
        String time = ((TextView) all.getAdapter().getView(0, null, all).findViewById(R.id.program_extrainfo)).getText().toString();
        assertTrue(time, time.startsWith(start.substring(0, 4) + "/" + start.substring(4, 6) + "/" + start.substring(6, 8))
                && time.contains(" " + start.substring(8, 10) + ":" + start.substring(10, 12)));

        screen.findViewById(R.id.reclist_tab_summary).performClick();
        ListView groups = screen.findViewById(R.id.summary_list);
        waitFor(() -> titles(groups).size() == 3);
        int drama = titles(groups).indexOf(recorded("M0002", true).get(0));
        groups.getAdapter().getView(drama, null, groups).performClick();
        ListView programmes = screen.findViewById(R.id.content_list);
        waitFor(() -> programmes.getVisibility() == View.VISIBLE && !titles(programmes).isEmpty());
        assertEquals(View.GONE, groups.getVisibility());
        assertEquals(recorded("M0002", false), titles(programmes));
    }

    @Test
    public void playStartsFromARowsMenu() throws Exception {
        open();
        ListView all = screen.findViewById(R.id.program_list);
        waitFor(() -> !titles(all).isEmpty());
        all.getAdapter().getView(0, null, all).findViewById(R.id.program_menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.overflow_play_top).performClick();
        assertPlaying(activity);

        // Closed, the player gives the list back; a second play starts again.
        activity.findViewById(R.id.player_done_button).performClick();
        waitFor(() -> !activity.findViewById(R.id.mediaplayer_view).isShown());
        assertTrue(screen.isShown());
        all.getAdapter().getView(0, null, all).findViewById(R.id.program_menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.overflow_play_top).performClick();
        assertPlaying(activity);
    }

    @Test
    public void downloadStartsFromARow() throws Exception {
        StandIns.recorder.setChunkDelayMs(100);
        // The recorder's takeout qualities, as the browser fetches them once signed in.
        MOJApplication app = (MOJApplication) activity.getApplication();
        app.getDigaApiClient().fetchStatus();
        open();
        ListView all = screen.findViewById(R.id.program_list);
        waitFor(() -> !titles(all).isEmpty());
        View row = null;
        for (int i = 0; row == null; i++) {
            View view = all.getAdapter().getView(i, null, all);
            row = view.findViewById(R.id.btn_download_Layout).getVisibility() == View.VISIBLE ? view : null;
        }
        RecListFragment2.RecItem item = (RecListFragment2.RecItem) row.getTag();
        row.findViewById(R.id.btn_download_img).performClick();
        // The quality chooser (over the portal's own loading indicator).
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.quality_TVGA650) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.quality_TVGA650).performClick();
        waitFor(() -> item.downloadId > 0);

        // The handler runs the task, its row in the download database queued, for the recorder's title.
        DownloadTaskHandler downloads = app.getDownloadTaskHandler();
        waitFor(() -> downloads.findTaskById(item.downloadId).getState() == 2);
        String title = ((TextView) row.findViewById(R.id.program_title)).getText().toString();
        assertEquals(StandIns.cloud.recordings.stream().filter(r -> r.title.equals(title)).findFirst().get().contentId,
                downloads.getRecordByStatus(item.downloadId, 1).contentId);
    }

    /** DlnaPlayerController's PLAYER_STATE_PLAYING: started, and with a surface the picture's size known. */
    static final int PLAYING = 6;

    /**
     * The player takes the title: its surface is created (as the platform does once the view is
     * attached, which Robolectric does not) and the player reaches its playing state.
     */
    static void assertPlaying(MOJBrowserActivity activity) throws InterruptedException {
        DlnaPlayerController controller = showPlayer(activity);
        // The title's stream from the recorder plays.
        waitFor(() -> controller.getPlayStateValue() == PLAYING && controller.getCurrentItem() != null
                && controller.getCurrentItem().url.startsWith("http://" + StandIns.recorder.getAddress() + "/"));
    }

    /**
     * As {@link #assertPlaying}, for a downloaded recording: the player plays the record's own file
     * (its local mode, started at the record) and reaches its playing state, the picture's size
     * reported on the surface.
     */
    static void assertPlayingDownload(MOJBrowserActivity activity, ContentRecord record) throws InterruptedException {
        DlnaPlayerController controller = showPlayer(activity);
        waitFor(() -> controller.isTunerMode() && controller.getStartSeekSec() == record.id
                && controller.getPlayStateValue() == PLAYING
                && record.title.equals(controller.getCurrentItem().item.title));
    }

    /**
     * The player screen replaces the web view, and then its new surface is created (as the platform
     * does once the shown view is attached, which Robolectric does not); returns the player once it
     * has started.
     */
    static DlnaPlayerController showPlayer(MOJBrowserActivity activity) throws InterruptedException {
        ViewGroup area = activity.findViewById(R.id.player_surfaceview_area);
        waitFor(() -> activity.findViewById(R.id.mediaplayer_view).isShown()
                && activity.findViewById(R.id.moj_webview).getVisibility() == View.GONE
                && area.getChildAt(area.getChildCount() - 1) instanceof SurfaceView
                && ((SurfaceView) area.getChildAt(area.getChildCount() - 1)).getHolder().getSurface() == null);
        ((SurfaceViewSurface.Holder) Shadows.shadowOf((SurfaceView) area.getChildAt(area.getChildCount() - 1))
                .getFakeSurfaceHolder()).create();
        MOJMediaPlayerFragment player = (MOJMediaPlayerFragment) activity.getFragmentManager()
                .findFragmentById(R.id.fragment_mediaplayer);
        waitFor(player::isPlayerShown);
        return ((MOJApplication) activity.getApplication()).getDlnaPlayerController();
    }

    @Test
    public void emptyRecorderShowsTheEmptyText() throws Exception {
        StandIns.cloud.recordings.clear();
        open();
        TextView empty = screen.findViewById(R.id.program_nocontents);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.reclist_nocontents), empty.getText().toString());
    }

    /**
     * As {@link HomeRecorder#waitFor(BooleanSupplier)} (at most 30 s, the clock advancing as the time
     * passes, so delayed work such as the players' polls runs), then runs what the main looper holds.
     */
    static void waitFor(BooleanSupplier condition) {
        HomeRecorder.waitFor(condition);
        ShadowLooper.idleMainLooper();
    }
}
