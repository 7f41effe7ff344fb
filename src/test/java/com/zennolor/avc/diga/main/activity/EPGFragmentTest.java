package com.zennolor.avc.diga.main.activity;

import static com.zennolor.avc.diga.main.activity.RecListFragment2Test.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.StandIns;
import com.zennolor.avc.diga.main.epg.TimeView;
import com.zennolor.avc.diga.moj.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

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

import standin.cloud.CloudData;
import standin.cloud.CloudServer;
import standin.cloud.EpgTable;
import standin.platform.RealTabHost;

/** The programme guide: laid out from the cloud's programmes, its ad, a day change, a programme's detail page, reservation status, the update, a failed load. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class EPGFragmentTest {
    private MOJBrowserActivity activity;
    private String today;

    @Before
    public void setUp() throws Exception {
        StandIns.startAll();
        MOJBrowserActivityTest.signIn();
        activity = Robolectric.buildActivity(MOJBrowserActivity.class).setup().get();
        // The portal's page has loaded before the user goes on from it.
        MOJBrowserActivityTest.waitForPage(activity, StandIns.cloud.getBaseUrl() + "portal/");
        today = CloudData.now().substring(0, 8);
    }

    @After
    public void tearDown() {
        StandIns.stopAll();
    }

    /** Opens the guide as the portal's showEpg call does and waits for its first load. */
    private void openGuide() throws Exception {
        MOJBrowserActivityTest.callBridge(activity.findViewById(R.id.moj_webview),
                "{\"_className\":\"mojIf\",\"_methodName\":\"showEpg\",\"returnUrl\":\"\",\"update\":\"1\"}");
        View loading = activity.findViewById(R.id.epg_loading);
        waitFor(() -> loading.getVisibility() != View.VISIBLE);
    }

    /** The programme cells as the grid binds them: name and start-minute views, reserve mark. */
    @SuppressWarnings("unchecked")
    private List<View> cells() {
        RecyclerView grid = activity.findViewById(R.id.my_recycler_view);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) grid.getAdapter();
        List<View> cells = new ArrayList<View>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            cells.add(holder.itemView);
        }
        return cells;
    }

    private static String name(View cell) {
        return ((TextView) cell.findViewById(R.id.program_name)).getText().toString().trim();
    }

    @Test
    public void guideShowsEachChannelsProgrammesAtTheirTimes() throws Exception {
        openGuide();
        List<EpgTable.Channel> channels = StandIns.cloud.epg.channelsOf("OTD");
        ViewGroup services = activity.findViewById(R.id.service_scroll_content);
        assertEquals(channels.size(), services.getChildCount());
        List<View> cells = cells();
        int i = 0;
        for (int c = 0; c < channels.size(); c++) {
            TextView number = services.getChildAt(c).findViewById(R.id.service_channel);
            assertEquals(channels.get(c).number, number.getText().toString());
            for (EpgTable.Program p : StandIns.cloud.epg.programs(channels.get(c), today)) {
                View cell = cells.get(i++);
                // Programmes already over are greyed out and blank.
                boolean over = CloudData.addSeconds(p.startTime, p.duration).compareTo(CloudData.now()) < 0;
                assertEquals(over ? "" : p.title, name(cell));
                assertEquals(over ? "" : p.startTime.substring(10, 12),
                        ((TextView) cell.findViewById(R.id.program_starttime)).getText().toString());
                assertEquals(View.INVISIBLE, cell.findViewById(R.id.program_reserve_flag).getVisibility());
            }
        }
        // On Wi-Fi the ad comes in above the grid a few seconds after the load, with its picture; a tap opens its link.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        ImageView ad = activity.findViewById(R.id.epg_ad);
        waitFor(() -> ad.getDrawable() != null && ad.isShown() && ad.getHeight() > 0);
        ad.performClick();
        String area = StandIns.cloud.lastRequest("nad/ad6s").param("area");
        assertEquals(StandIns.cloud.getBaseUrl() + "ads/open.html?area=" + area,
                Shadows.shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * On a screen tall enough for the day, every programme of the day has a cell, shown, under its channel's header and
     * from its start to its end on the time column, holding its title's first line (a 30-minute programme's cell is one
     * line high); dragged as far right as it goes (the screen is narrower than the hour column and two channels), the
     * last channel is wholly on screen, its programmes under it.
     */
    @Test
    @Config(qualifiers = "w240dp-h2000dp")
    public void everyProgrammeOfTheDayHasAShownCellOfItsLengthHoldingItsTitleLine() throws Exception {
        openGuide();
        RecyclerView grid = activity.findViewById(R.id.my_recycler_view);
        frame();
        // Dragged down by half the screen from the current hour, the grid holds the whole day.
        grid.scrollBy(0, -grid.getHeight() / 2);
        ViewGroup services = activity.findViewById(R.id.service_scroll_content);
        List<EpgTable.Channel> channels = StandIns.cloud.epg.channelsOf("OTD");
        for (int drag : new int[] {0, grid.getWidth()}) {
            grid.scrollBy(drag, 0);
            frame();
            int i = 0;
            for (int c = 0; c < channels.size(); c++) {
                int[] header = span(services.getChildAt(c));
                for (EpgTable.Program p : StandIns.cloud.epg.programs(channels.get(c), today)) {
                    View cell = grid.getLayoutManager().findViewByPosition(i++);
                    assertTrue(p.title, cell != null && cell.isShown());
                    int[] column = span(cell);
                    assertTrue(p.title + " under " + header[0] + "-" + header[1] + " at " + column[0] + "-" + column[1],
                            header[0] <= column[0] && column[1] <= header[1]);
                    assertAt(p.startTime, cell.getTop());
                    assertAt(CloudData.addSeconds(p.startTime, p.duration), cell.getBottom());
                    TextView title = cell.findViewById(R.id.program_name);
                    Rect seen = new Rect();
                    assertTrue(p.title, title.getGlobalVisibleRect(seen) && seen.height() >= title.getTextSize());
                }
            }
        }
        assertTrue(span(services.getChildAt(channels.size() - 1))[1] <= span(grid)[1]);
    }

    /** A view's left and right on the screen. */
    private static int[] span(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new int[] {at[0], at[0] + view.getWidth()};
    }

    /** A time (yyyyMMddHHmmss) at y on the time column: its hour label's top on the hour, inside the label past it. */
    private void assertAt(String time, int y) {
        ViewGroup labels = activity.findViewById(R.id.time_recycler_view);
        for (int i = 0; i < labels.getChildCount(); i++) {
            TimeView label = (TimeView) labels.getChildAt(i);
            if (label.getStartDateTimeVal() == Long.parseLong(time.substring(0, 10) + "0000")) {
                assertTrue(time + " at " + y, time.endsWith("0000") ? y == label.getTop()
                        : label.getTop() < y && y < label.getBottom());
                return;
            }
        }
        fail("no label for " + time);
    }

    @Test
    public void dayTabLoadsThatDaysProgrammes() throws Exception {
        openGuide();
        String day = CloudData.addSeconds(today + "120000", 3 * 24 * 3600L).substring(0, 8);
        String label = day.substring(4, 6) + "/" + day.substring(6, 8);
        // Frames drawn, as the screen does: the first sets the grid's top time that a tab keeps,
        // the one after the tab's scroll reports the new day.
        frame();
        ViewGroup tabs = activity.findViewById(R.id.track);
        tabs.findViewWithTag(day).performClick();
        frame();
        waitFor(() -> cells().stream().anyMatch(cell -> name(cell).endsWith(label)));
        assertTrue(StandIns.cloud.requests.stream().anyMatch(
                r -> r.path.endsWith("pgmlisting.do") && day.equals(r.param("date"))));
    }

    @Test
    public void reservedProgrammeShowsItsMark() throws Exception {
        // A reservation the recorder holds (made from the portal): the guide shows it from pgmstatuslisting.
        EpgTable.Program reserved = StandIns.cloud.epg.findByStem(today, 0, "Evening News");
        StandIns.cloud.reservations.add(reserved.channel.gcn + ":" + reserved.eventId);
        openGuide();
        waitFor(() -> cells().stream().anyMatch(
                cell -> cell.findViewById(R.id.program_reserve_flag).getVisibility() == View.VISIBLE));
        for (View cell : cells()) {
            assertEquals(name(cell), reserved.title.equals(name(cell)) ? View.VISIBLE : View.INVISIBLE,
                    cell.findViewById(R.id.program_reserve_flag).getVisibility());
        }
    }

    @Test
    public void programmeTapOpensItsDetailPageToReserveFrom() throws Exception {
        EpgTable.Channel first = StandIns.cloud.epg.channelsOf("OTD").get(0);
        EpgTable.Program later = StandIns.cloud.epg.programs(first, today).stream().filter(
                p -> CloudData.addSeconds(p.startTime, p.duration).compareTo(CloudData.now()) > 0).findFirst().get();
        openGuide();
        View cell = cells().stream().filter(c -> later.title.equals(name(c))).findFirst().get();
        cell.performClick();
        WebView web = activity.findViewById(R.id.moj_webview);
        assertEquals(StandIns.cloud.getBaseUrl() + "epg/detail.html?gcn=" + later.channel.gcn + "&eventid=" + later.eventId,
                Shadows.shadowOf(web).getLastLoadedUrl());
    }

    /** The menu's update asks each recorder to fetch its guide again, shows its progress, then reloads the guide. */
    @Test
    public void updateCrawlsTheRecordersThenReloadsTheGuide() throws Exception {
        openGuide();
        View crawling = activity.findViewById(R.id.crawling_screen);
        TextView progress = activity.findViewById(R.id.crawling_progress);
        long listings = StandIns.cloud.requests.stream().filter(r -> r.path.endsWith("pgmlisting.do")).count();
        activity.findViewById(R.id.setting_overflow_img).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.overflow_update).performClick();
        assertEquals(View.VISIBLE, crawling.getVisibility());
        waitFor(() -> progress.getText().toString().endsWith(" : 100%"));
        assertTrue(StandIns.cloud.requests.stream().anyMatch(r -> r.path.endsWith("setcrawling.do")
                && CloudServer.RECORDER_DEVICE_ID16.equals(r.param("deviceId"))));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        waitFor(() -> crawling.getVisibility() == View.GONE && StandIns.cloud.requests.stream()
                .filter(r -> r.path.endsWith("pgmlisting.do")).count() > listings);

        // A recorder the service refuses is skipped: the screen closes without polling its progress.
        StandIns.cloud.errorCodes.put("dc/api/2015-09-30/setcrawling.do", "FFFF9997");
        long polls = StandIns.cloud.requests.stream().filter(r -> r.path.endsWith("pgmstatus.do")).count();
        activity.findViewById(R.id.setting_overflow_img).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.overflow_update).performClick();
        waitFor(() -> crawling.getVisibility() == View.GONE);
        assertEquals(polls, StandIns.cloud.requests.stream().filter(r -> r.path.endsWith("pgmstatus.do")).count());
    }

    /** The update cancelled as soon as its recorder reaches 100% closes its screen, and nothing runs on after it. */
    @Test
    public void updateCancelledAtItsEndClosesItsScreen() throws Exception {
        openGuide();
        View crawling = activity.findViewById(R.id.crawling_screen);
        TextView progress = activity.findViewById(R.id.crawling_progress);
        activity.findViewById(R.id.setting_overflow_img).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.overflow_update).performClick();
        waitFor(() -> progress.getText().toString().endsWith(" : 100%"));
        activity.findViewById(R.id.crawling_cancel).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, crawling.getVisibility());
    }

    @Test
    public void failedLoadReturnsToThePageWithItsError() throws Exception {
        ((MOJApplication) activity.getApplication()).setCurrentOnetimeKey("expired");
        WebView web = activity.findViewById(R.id.moj_webview);
        MOJBrowserActivityTest.callBridge(web, "{\"_className\":\"mojIf\",\"_methodName\":\"showEpg\","
                + "\"returnUrl\":\"\",\"update\":\"1\",\"_outputFunc\":\"onEpg\"}");
        waitFor(() -> activity.findViewById(R.id.epg_view).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals("javascript:onEpg({\"result\":\"error\",\"reason\":\"F3020008\"});",
                Shadows.shadowOf(web).getLastLoadedUrl());
    }

    /** Draws the screen once, as a phone does each frame (the grid reports its top time when drawn). */
    private void frame() {
        View screen = activity.getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
    }
}
