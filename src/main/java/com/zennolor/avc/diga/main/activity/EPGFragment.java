/*
 * Shows a scrollable program guide (a grid of programs with a channel header row, a time column,
 * day tabs, an ad image and now/ago/later jump buttons) and forwards user choices to an
 * EPGActionListener. onCreateView builds and wires every view, and every other method assumes it
 * has already run. A load starts by creating an EpgGridController and calling loadSchedule. The
 * controller answers through onTimeRowsReady: the first page builds the day tabs, time slots and
 * channel headers, and later pages append program rows. The initialized flag is shared state:
 * resetLoading clears it, the first page sets it, and while it is set resetView keeps the day
 * tabs. Touching the grid hides the ad and buttons, and 3 seconds after release they fade back in.
 */
package com.zennolor.avc.diga.main.activity;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.epg.DayTabScrollView;
import com.zennolor.avc.diga.main.epg.EPGAdImageView;
import com.zennolor.avc.diga.main.epg.EPGLayoutManager;
import com.zennolor.avc.diga.main.epg.EPGRecyclerView;
import com.zennolor.avc.diga.main.epg.ProgramAdapter;
import com.zennolor.avc.diga.main.epg.ServiceImageView;
import com.zennolor.avc.diga.main.epg.ServiceScrollView;
import com.zennolor.avc.diga.main.epg.TimeAdapter;
import com.zennolor.avc.diga.main.epg.TimeScrollLayoutManager;
import com.zennolor.avc.diga.main.epg.TimeScrollRecyclerView;
import com.zennolor.avc.diga.moj.R;

import app.epg.reserve.Channel;
import app.epg.reserve.EpgGridController;
import app.epg.reserve.EpgZoom;
import app.epg.reserve.PagingInfo;
import app.epg.reserve.ReservationDetail;
import app.parse.ConnectionState;
import app.remote.DigaApiClient;
import app.ui.AppUtils;
import app.ui.EpgOverflowDialog;

import app.device2.DeviceRecord;
import app.log.Logger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class EPGFragment extends Fragment implements EpgGridController.GuideListener, EpgGridController.SelectionListener,
        EPGRecyclerView.DayChangeListener, ProgramAdapter.ProgramClickListener, RecyclerView.OnItemTouchListener,
        EpgOverflowDialog.EpgOverflowListener {

    /**
     * Pairs a tuner name, the value stored through MOJApplication, with the string resource shown
     * in the spinner. The spinner position indexes tunerTypes directly, so the array order must
     * match the spinner entries.
     */
    private class TunerType {
        private String tunerName;
        private int labelResId;

        public TunerType(String name, int labelId) {
            tunerName = name;
            labelResId = labelId;
        }

        public int getLabelResId() {
            return labelResId;
        }

        public String getTunerName() {
            return tunerName;
        }
    }

    /**
     * Taken from the application in onCreateView and used only for ad requests:
     * cancelPendingRequests and startHandshake.
     */
    private DigaApiClient apiClient;
    /**
     * Set true once the first page has built the day tabs. While it is false, onDayChanged skips
     * the ago/later flag update and resetView also clears the day tabs.
     */
    private boolean initialized = false;

    // Views
    private TimeScrollRecyclerView timeScrollRecyclerView;
    private EPGRecyclerView programRecyclerView;
    private ProgramAdapter programAdapter;
    private EPGAdImageView adImageView;
    private TimeAdapter timeAdapter;
    private View epgMargin;
    private DayTabScrollView dayTabScroll;
    private ViewGroup dayTabTrack;
    private ServiceScrollView serviceScroll;
    private ViewGroup serviceContainer;
    private ImageView settingMenuImage;
    private ImageView settingOverflowImage;
    private ImageView searchImage;
    private FrameLayout loadingLayout;
    private FrameLayout crawlingScreen;
    private TextView crawlingProgress;
    private TextView crawlingCancel;
    private Spinner tunerSpinner;
    /**
     * Holds this fragment so the overflow click listener can pass it to setTargetFragment, because
     * inside the anonymous class "this" is the listener.
     */
    private EPGFragment fragmentRef;
    /**
     * Set by the host through setRequest and passed back unchanged in every listener callback and
     * to openSideMenu.
     */
    private ConnectionState selectedProgram;

    /**
     * Created once in onCreateView and reused for every overflow tap, so its isVisible state is
     * what handleBackPress checks.
     */
    private EpgOverflowDialog _dialog;

    /**
     * The time the grid scrolls to after the first page arrives. resetView nulls it, loadEpgPage
     * sets it to the reload's top time, and onTimeRowsReady falls back to the start of the current
     * hour.
     */
    private String pendingTime;
    private FrameLayout nowButton;
    private FrameLayout agoButton;
    private FrameLayout laterButton;

    /**
     * Posts hideButtonsTask. Its queue is cleared as a whole with
     * removeCallbacksAndMessages(null), so it must not be used for other delayed work.
     */
    private Handler handler;
    /**
     * Despite its name, this runnable fades the ad and the now/ago/later buttons back in and
     * clears adHidden.
     */
    private Runnable hideButtonsTask;
    /**
     * The epgDate of the most recent first page. Its first 8 characters act as "today" for
     * updateDayFlags, and its first 10 characters feed the now button.
     */
    private String currentDate;

    private boolean settingsVisible = false;
    private EPGActionListener listener = null;
    /**
     * True while the ad and the jump buttons are hidden by a grid touch. Later day changes then
     * keep the ago/later buttons hidden.
     */
    boolean adHidden = false;
    /**
     * The 8-character day key of the day shown at the top of the grid. It is null until the first
     * onDayChanged call, and it is reset to null before the day tabs are built so that the first
     * call always counts as a change.
     */
    private String selectedDate = null;
    /**
     * Set by updateDayFlags when jumping 7 days back or forward would leave the loaded range.
     * applyAgoVisibility and applyLaterVisibility then force GONE whatever visibility is
     * requested.
     */
    private boolean agoHidden = false;
    private boolean laterHidden = false;

    private EpgZoom epgLayoutSpec;
    private EpgGridController epgController;
    private EPGLayoutManager programLayoutManager;
    private TimeScrollLayoutManager timeScrollLayoutManager;

    /**
     * The order here fixes the spinner order: position 0 is OTD, 1 is BS and 2 is CS.
     */
    private final TunerType[] tunerTypes = new TunerType[] {
            new TunerType("OTD", R.string.tuner_td),
            new TunerType("BS", R.string.tuner_bs),
            new TunerType("CS", R.string.tuner_cs)
    };

    public void setSettingsVisible(boolean visible) {
        settingsVisible = visible;
    }
    public boolean isSettingsVisible() {
        return settingsVisible;
    }

    /**
     * Marks the guide as shown (true) or left (false); the same flag as setSettingsVisible.
     */
    public void setActive(boolean active) {
        setSettingsVisible(active);
    }

    /**
     * Called when the guide is shown. With update the guide is rebuilt; otherwise a guide already
     * built is only refreshed, and one not built yet is built.
     */
    public void setUpdate(boolean update) {
        refreshAfterSetting(update);
    }

    /**
     * Returns whether the EPG setting page is open over the guide.
     */
    public boolean isSubScreenShown() {
        return getFragmentManager().findFragmentById(R.id.fragment_epg_setting) != null;
    }

    /**
     * Closes the EPG setting page the way its back button does, so its changes are applied.
     */
    public void closeSubScreen() {
        ((EpgSettingFragment) getFragmentManager().findFragmentById(R.id.fragment_epg_setting))
                .applySettings();
    }

    /**
     * Ad handshake callback. Only resultCode 1 loads the returned image and link; any other code
     * leaves the ad view unchanged.
     */
    private DigaApiClient.PairingCallback dataCallback = new DigaApiClient.PairingCallback() {
        @Override
        public void onResult(int resultCode, String imageUrl, String linkUrl) {
            if (resultCode == 1) loadAdImage(imageUrl, linkUrl);
        }
    };

    /**
     * Called by the program grid while it scrolls, and once by buildDayTabs. Only the first 8
     * characters count, so a call within the same day does nothing.
     */
    @Override
    public void onDayChanged(String dateStr) {
        // The 8-digit day is parsed as an int so it can be compared with the int parsed from each
        // tab's tag.
        int dayTag = Integer.parseInt(dateStr.substring(0, 8));
        if (selectedDate == null || !selectedDate.equals(dateStr.substring(0, 8))) {
            selectedDate = dateStr.substring(0, 8);
            highlightDayTab(dayTag);
            epgController.selectTime(selectedDate);
            // currentDate is read only after the first page has set initialized, so the call made
            // from buildDayTabs during the first build skips this block.
            if (initialized) {
                updateDayFlags(selectedDate, currentDate.substring(0, 8));
                // The flags decide which buttons may appear. The requested visibility follows
                // adHidden, so the buttons stay hidden while a touch is in progress.
                if (!adHidden) {
                    applyAgoVisibility(View.VISIBLE);
                    applyLaterVisibility(View.VISIBLE);
                } else {
                    applyAgoVisibility(View.GONE);
                    applyLaterVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shows "<device friendly name> : <text>" on the crawling screen. startCrawling leaves this
     * label INVISIBLE until the first call.
     */
    @Override
    public void onProgramSelected(final DeviceRecord _record, String text) {
        String pai = _record.session.getFriendlyName() + " : " + text;
        crawlingProgress.setText(pai);
        crawlingProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Ends a crawl: the crawling screen stops eating touches and is hidden, then the guide is
     * reloaded so it shows the newly gathered data.
     */
    @Override
    public void onLoadFinished() {
        crawlingScreen.setOnTouchListener(null);
        crawlingScreen.setVisibility(View.GONE);
        reloadEpg();
    }

    /**
     * Only a confirmed selection is forwarded, together with the stored selectedProgram.
     * Unconfirmed changes are ignored.
     */
    @Override
    public void onSelectionChanged(boolean confirmed, String channelNumberAndId) {
        if (confirmed) {
            listener.onRecordRequested(selectedProgram, channelNumberAndId);
        }
    }

    /**
     * Callbacks to the host. setListener must be called before any of them can fire, because
     * listener is used without a null check.
     */
    public interface EPGActionListener {
        void onSearchRequested(ConnectionState contentItem);
        void onProgramAction(ConnectionState contentItem);
        void onDateChanged(String date);
        void onRecordRequested(ConnectionState contentItem, String channelNumberAndId);
    }

    public void setListener(EPGActionListener actionListener) {
        listener = actionListener;
    }

    /**
     * The clicked program's id is passed to onDateChanged unchanged.
     */
    @Override
    public void onProgramClick(String id) {
        listener.onDateChanged(id);
    }


    public void setRequest(ConnectionState contentItem) {
        selectedProgram = contentItem;
    }

    /**
     * Handles back in priority order: it first closes the crawling screen, then the overflow
     * dialog. Only when neither is showing is the press passed to the host as onProgramAction.
     */
    public void handleBackPress() {
        if (crawlingScreen.getVisibility() == View.VISIBLE) {
            hideCrawlingScreen();
        } else {
            if (_dialog.isVisible()) {
                _dialog.dismiss();
            } else {
                listener.onProgramAction(selectedProgram);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Rotation moves every view on screen, so the decoration is released and the selected tab's
     * scroll offset is measured again. The offset is stored as a pending scroll and applied by
     * DayTabScrollView rather than scrolled right away.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adImageView.refresh();
        programRecyclerView.releaseDecoration();
        if (selectedDate != null) {
            // No tab matches the day before the day tabs exist, so nothing is queued in that case.
            View tabView = findDayTab(Integer.parseInt(selectedDate.substring(0, 8)));
            if (tabView != null) {
                int scrollTo = computeScrollOffset(tabView);
                dayTabScroll.setPendingScroll(scrollTo, 0);
                dayTabScroll.setIsRotated(true);
            }
        }
    }

    /**
     * Opens the setting page in the R.id.fragment_epg_setting container. Because it is added to
     * the back stack, back returns to the guide. The overflow dialog is dismissed after the
     * commit.
     */
    @Override
    public void onSetting(){
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        EpgSettingFragment settingsFragment = new EpgSettingFragment();
        // Applied when the setting page reports changes. A font change reloads the zoom labels
        // before reloadEpg, so the rebuilt rows use the new text size.
        settingsFragment.setListener(new EpgSettingFragment.SettingChangeListener() {
            @Override
            public void onSettingsChanged(boolean fontChanged, boolean filterChanged, boolean reloadRequired, boolean adMode) {
                if (fontChanged) {
                    epgLayoutSpec.reloadLabel();
                }
                if (fontChanged || filterChanged) {
                    reloadEpg();
                }
                // The ad section is touched only when reloadRequired is set. adMode then either
                // fetches a new ad and shows it, subject to isAdDisplayEnabled, or hides it.
                if (reloadRequired) {
                    if (adMode) {
                        refreshAdSection();
                        applyAdVisibility(View.VISIBLE);
                    } else {
                        applyAdVisibility(View.GONE);
                    }
                }
            }
        });
        ft.replace(R.id.fragment_epg_setting, settingsFragment);
        ft.addToBackStack(null);
        ft.commit();
        _dialog.dismiss();
    }

    @Override
    public void onCancel() {
        _dialog.dismiss();
    }

    /**
     * Starts crawling before dismissing the dialog. If no controller exists, startCrawling does
     * nothing and only the dismiss happens.
     */
    @Override
    public void onUpdate() {
        startCrawling();
        _dialog.dismiss();
    }

    /**
     * Every tab's tag is an 8-digit yyyyMMdd string set in buildDayTabs. Exactly the matching tab
     * turns blue with white text, and all others are reset to white with blue text.
     */
    private void highlightDayTab(int dayTag) {
        for (int i = 0; i < dayTabTrack.getChildCount(); i++) {
            View child = dayTabTrack.getChildAt(i);
            int tabTime = Integer.parseInt((String) child.getTag());
            if (tabTime == dayTag) {
                child.setBackgroundResource(R.drawable.day_tab_blue_divider);
                ((TextView) child).setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                int scrollTo = computeScrollOffset(child);
                // A zero offset means the tab is already fully on screen, so no scroll is started.
                if (scrollTo != 0) {
                    dayTabScroll.smoothScrollBy(scrollTo, 0);
                }
            } else {
                child.setBackgroundResource(R.drawable.day_tab_white_divider);
                ((TextView) child).setTextColor(ContextCompat.getColor(getActivity(), R.color.epg_blue));
            }
        }
    }

    private void clearDayTabs() {
        dayTabTrack.removeAllViews();
    }

    private void resetFlags() {
        agoHidden = false;
        laterHidden = false;
    }

    private void clearServiceViews() {
        serviceContainer.removeAllViews();
    }

    /**
     * Removes every pending message, including a scheduled fade-in, and hides the ad and all three
     * jump buttons at once.
     */
    private void cancelHideButtons() {
        handler.removeCallbacksAndMessages(null);
        setNavigationVisibility(View.GONE);
    }

    /**
     * Cancels outstanding api client requests, which here are ad handshakes. It does not clear the
     * grid.
     */
    public void clearEpgData() {
        apiClient.cancelPendingRequests();
    }

    /**
     * Watches grid touches without consuming them, since it always returns false and the grid
     * still scrolls. A press hides the ad and buttons, and each release schedules them to return
     * 3000 ms later.
     */
    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        int action = e.getAction();
        switch (action) {
            case (MotionEvent.ACTION_DOWN): {
                // Dropping the pending fade-in means repeated touches keep the buttons hidden
                // until 3 seconds after the last release.
                handler.removeCallbacksAndMessages(null);
                // The hide runs only once per touch sequence, because adHidden stays true until
                // hideButtonsTask runs.
                if (!adHidden) {
                    ObjectAnimator anim = ObjectAnimator.ofFloat(adImageView, "alpha", 0.1f, 0.0f);
                    anim.setDuration(1000L);
                    anim.start();
                    ObjectAnimator anim_2 = ObjectAnimator.ofFloat(nowButton, "alpha", 0.1f, 0.0f);
                    anim_2.setDuration(1000L);
                    anim_2.start();
                    ObjectAnimator anim_3 = ObjectAnimator.ofFloat(agoButton, "alpha", 0.1f, 0.0f);
                    anim_3.setDuration(1000L);
                    anim_3.start();
                    ObjectAnimator anim_4 = ObjectAnimator.ofFloat(laterButton, "alpha", 0.1f, 0.0f);
                    anim_4.setDuration(1000L);
                    anim_4.start();
                    // Visibility is set to GONE right away, so the views disappear whatever the
                    // alpha animation is doing.
                    adImageView.setVisibility(View.GONE);
                    nowButton.setVisibility(View.GONE);
                    applyAgoVisibility(View.GONE);
                    applyLaterVisibility(View.GONE);
                    adHidden = true;
                }
                break;
            }
            case (MotionEvent.ACTION_UP):
                handler.postDelayed(hideButtonsTask, 3000);
                break;
        }
        // Returning false leaves the event with the RecyclerView, so scrolling and item clicks
        // still work.
        return false;
    }

    /**
     * The ad goes through applyAdVisibility, so it can be shown only when ad display is enabled.
     * Unlike the other show paths, the ago/later buttons here ignore their range flags.
     */
    private void setNavigationVisibility(int vis) {
        nowButton.setVisibility(vis);
        agoButton.setVisibility(vis);
        laterButton.setVisibility(vis);
        applyAdVisibility(vis);
    }

    /**
     * First-load path: the null first argument to loadSchedule means no selected date, and
     * pendingTime is left as resetView set it (null). The first page then scrolls to the start of
     * the current hour.
     */
    private void startPresenter(String target, boolean newFlag) {
        epgController = new EpgGridController(getActivity());
        epgController.setGuideListener(this);
        epgController.setSelectionListener(this);
        epgController.setScale(epgLayoutSpec);
        // 30 and 8 are the same values later given to buildDayTabs and buildDateList as past and
        // future day counts, so the loaded range and the tabs must agree.
        epgController.loadSchedule(null, 30, 8, target, newFlag);
        loadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * A refresh without retry, on a guide already built, only cancels and refreshes the existing
     * controller. Any other call resets initialized and rebuilds everything, including the day
     * tabs.
     */
    public void refreshAfterSetting(boolean retryOnFailure) {
        loadingLayout.setVisibility(View.GONE);
        // initialized is checked here before resetLoading clears it below.
        if (!retryOnFailure && initialized) {
            refreshPresenter();
            stopEpgLoading();
            return;
        }
        // resetLoading must run before resetView so that resetView sees initialized as false and
        // also clears the day tabs and the ago/later flags.
        cancelHideButtons();
        resetLoading();
        resetView();
        releaseEpgController();
        String target = getSavedTunerType();
        boolean newFlag = ((MOJApplication) getActivity().getApplication()).isSubchannelDisplayEnabled();
        startPresenter(target, newFlag);
    }

    /**
     * Sets the ago/later flags from the whole-day difference between the day shown and today. Both
     * strings are 8-digit yyyyMMdd days. If either fails to parse, the flags stay as they were.
     */
    private void updateDayFlags(String candidate, String current) {
        DateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
        try {
            Date candidateDate = sdf.parse(candidate + " 00:00:00");
            Date currentDate = sdf.parse(current + " 00:00:00");
            // Each local midnight is divided into whole UTC days. For example, a candidate 3 days
            // after current gives diff 3, and one 25 days before gives diff -25.
            long diff = (candidateDate.getTime() / 86400000L) - (currentDate.getTime() / 86400000L);
            // diff 3 gives 8 - 3 = 5, which is at most 7, so the later button is hidden. Today
            // (diff 0) falls to the else branch.
            if (diff > 0) {
                agoHidden = false;
                laterHidden = (8L - diff) <= 7L;
            } else {
                laterHidden = false;
                // diff -25 gives 30 - 25 = 5, which is below 7, so the ago button is hidden. diff
                // -20 gives 10 and leaves it shown, and diff 0 gives 30 and leaves it shown.
                agoHidden = (30L - Math.abs(diff)) < 7L;
            }
        } catch (Exception ignored) {
        }
    }

    public void resetLoading() {
        this.initialized = false;
    }

    /**
     * The requested visibility is applied only when ad display is enabled in the application.
     * Otherwise the ad is forced GONE.
     */
    private void applyAdVisibility(int vis) {
        if (((MOJApplication) getActivity().getApplicationContext()).isAdDisplayEnabled()) {
            adImageView.setVisibility(vis);
        } else {
            adImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the blocking loading overlay and cancels the controller's work. Nothing here hides the
     * overlay again; that is left to a later onTimeRowsReady or refreshAfterSetting.
     */
    public void showLoadingAndRefresh() {
        loadingLayout.setVisibility(View.VISIBLE);
        refreshPresenter();
    }

    private void setProgramDate(String program_date) {
        programAdapter.setCurrentTime(program_date);
    }

    /**
     * Rebuilds the grid for the saved tuner while keeping the day tabs, because initialized is
     * left as it is. The load is asked for selectedDate, and its first page scrolls back to the
     * grid's top time.
     */
    public void reloadEpg() {
        releaseEpgController();
        cancelHideButtons();
        resetView();
        String target = getSavedTunerType();
        boolean newFlag = ((MOJApplication) getActivity().getApplicationContext()).isSubchannelDisplayEnabled();
        // The top time is read after resetView, and loadEpgPage stores it in pendingTime after
        // resetView has nulled it.
        loadEpgPage(programRecyclerView.getCurrentTopTime(), selectedDate, target, newFlag);
    }

    /**
     * Empties the channel headers, programs, time slots and grid scroll, and resets the zoom
     * scale. Day tabs and ago/later flags are cleared only when not initialized.
     */
    public void resetView() {
        pendingTime = null;
        clearServiceViews();
        if (!initialized) {
            clearDayTabs();
            resetFlags();
        }
        epgMargin.setVisibility(View.GONE);
        programAdapter.clearPrograms();
        serviceScroll.initView();
        timeAdapter.clearSlots();
        programRecyclerView.reset();
        epgLayoutSpec.resetScaleIndex();
        programLayoutManager.updateDimensions();
        timeScrollRecyclerView.clearError();
    }

    /**
     * A range flag always wins: when set, the button is GONE whatever visibility is requested.
     */
    private void applyAgoVisibility(int vis) {
        if (agoHidden) agoButton.setVisibility(View.GONE);
        else  agoButton.setVisibility(vis);
    }

    private void applyLaterVisibility(int vis) {
        if(laterHidden) laterButton.setVisibility(View.GONE);
        else laterButton.setVisibility(vis);
    }

    /**
     * Same as startPresenter, but it records the top time to restore and loads around the given
     * date. The third and fourth parameters receive the saved tuner type and the subchannel
     * setting from reloadEpg.
     */
    public void loadEpgPage(String currentTopTime, String selectedDate,String deviceMac, boolean tunerConnected) {
        pendingTime = currentTopTime;
        epgController = new EpgGridController(getActivity());
        epgController.setGuideListener(this);
        epgController.setSelectionListener(this);
        epgController.setScale(epgLayoutSpec);
        epgController.loadSchedule(selectedDate, 30, 8, deviceMac, tunerConnected);
        loadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Schedules the ad and buttons to fade in 3 seconds after a first page arrives.
     */
    private void postHideTask() {
        handler.postDelayed(hideButtonsTask, 3000L);
    }


    /**
     * Greys the channel header and puts both recycler views into their error state. resetView
     * clears the time column's error through clearError.
     */
    private void showErrorState() {
        serviceScroll.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.epg_grayout));
        programRecyclerView.setIsError(true);
        timeScrollRecyclerView.setIsError(true);
    }

    /**
     * Rows for individual cells from the controller go straight to the adapter.
     */
    @Override
    public void onCellsLoaded(ArrayList<ReservationDetail> rowData) {
        programAdapter.notifyProgramsChanged(rowData);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }


    /**
     * Controller callback for each loaded page. A first page resets the date state, builds the day
     * tabs once, sets up the buttons, time slots and channel headers, and sets the rows. Later
     * pages append rows. Scrolling and the current-program marker are adjusted last.
     */
    @Override
    public void onTimeRowsReady(boolean success, String dateLabel, boolean isFirstPage, int totalPages,
                               ArrayList<ArrayList<ReservationDetail>> programRows,
                               ArrayList<PagingInfo> timeRows, String epgDate,
                               HashMap<String, Integer> serviceList) {
        // On failure the grid is greyed and the loading overlay is hidden. Nothing else on the
        // page is touched.
        if (!success) {
            showErrorState();
            this.epgMargin.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            return;
        }
        // Guard for a callback arriving when no adapter exists.
        if (programAdapter == null) return;

        // Error state when every program row is empty
        boolean allEmpty = false;
        // An empty row list or a list of only empty rows both show the margin and the error state.
        // Loading still continues below, so the time column and day tabs are still built.
        if (programRows.size() == 0) {
            this.epgMargin.setVisibility(View.VISIBLE);
            showErrorState();
        } else {
            allEmpty = true;
            int i = 0;
            while (true) {
                if (i >= programRows.size()) break;
                if (programRows.get(i).size() != 0) {
                    allEmpty = false;
                    break;
                }
                i++;
            }
        }
        if (allEmpty) {
            this.epgMargin.setVisibility(View.VISIBLE);
            showErrorState();
        }

        Logger.log(getActivity(), "TEST", "TEST onGetDailyPGList " + dateLabel);

        // Scroll information
        String currentTop = programRecyclerView.getCurrentTopTime();

        // currentTop is read before the adapter changes below, so an appended page can scroll back
        // to where the user was.
        if (isFirstPage) {
            // epgDate of the first page is treated as "now": it sets the adapter's current time
            // and becomes the base for the day tabs and the date list.
            currentDate = epgDate;
            setProgramDate(epgDate);
            postHideTask();

            // Day tabs are built only on the first load after a reset. Reloads through reloadEpg
            // keep the existing tabs and selectedDate.
            if (!initialized) {
                // Clearing selectedDate makes the onDayChanged call inside buildDayTabs count as a
                // change and highlight today's tab.
                selectedDate = null;
                buildDayTabs(currentDate, 30, 8);
                initialized = true;
            }

            // Click listeners are replaced on every first page so that they read the latest
            // currentDate.
            nowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Keeps the first 10 characters of currentDate and zeroes the last four, so
                    // the grid jumps to the start of the current hour. The day strip then scrolls
                    // by 29 tab widths, the same target buildDayTabs sets for 30 past days.
                    String now = currentDate.substring(0, 10) + "0000";
                    programRecyclerView.scrollToService(now);
                    dayTabScroll.scrollTo((int) getResources()
                            .getDimension(R.dimen.epg_day_tab_width) * 29, 0);
                }
            });

            // Moves the top time 7 days back through a Calendar, so month and year changes are
            // handled, then formats it back into the digit string the grid scrolls to.
            agoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Calendar calendar = AppUtils
                            .parseCalendar(programRecyclerView.getCurrentTopTime());
                    calendar.add(Calendar.DAY_OF_MONTH, -7);
                    String target = AppUtils.formatDateTimeDigits(calendar);
                    programRecyclerView.scrollToService(target);
                }
            });

            laterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Calendar calendar = AppUtils
                            .parseCalendar(programRecyclerView.getCurrentTopTime());
                    calendar.add(Calendar.DAY_OF_MONTH, 7);
                    String target = AppUtils.formatDateTimeDigits(calendar);
                    programRecyclerView.scrollToService(target);
                }
            });

            // One time row is built per day in the same 38-day range as the tabs. The slots are
            // appended in order, so the time column lines up with the day tabs.
            ArrayList<String> dates = buildDateList(currentDate, 30, 8);
            for (int i = 0; i < dates.size(); i++) {
                ArrayList<PagingInfo> slots = epgController.buildTimeRow(dates.get(i));
                timeAdapter.appendSlots(slots);
            }

            // The list of day strings is given to the program adapter as setChannelIds.
            programAdapter.setChannelIds(dates);

            // Falls back to the start of the current hour when no reload time was recorded.
            String initialTime = currentDate.substring(0, 10) + "0000";
            if (pendingTime == null) pendingTime = initialTime;

            // One header item is inflated per channel. Its width comes from the zoom spec so that
            // it lines up with the program columns.
            ArrayList<Channel> channels = epgController.getChannels();

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            for (int i = 0; i < channels.size(); i++) {
                LinearLayout item = (LinearLayout) inflater.inflate(
                        R.layout.epg_service_scroll_item, serviceContainer, false);
                // The inflated layout params are resized in place: width from the zoom service
                // width, height from the service scroll dimension.
                ViewGroup.LayoutParams lp = item.getLayoutParams();
                lp.width = (int) epgLayoutSpec.getServiceWidth();
                lp.height = (int) getResources().getDimension(R.dimen.epg_service_scroll_height);
                item.setLayoutParams(lp);

                ((TextView) item.findViewById(R.id.service_channel)).setText(channels.get(i).getNumber());
                ((TextView) item.findViewById(R.id.service_name)).setText(channels.get(i).getName());
                ((TextView) item.findViewById(R.id.service_name)).setTextSize(
                        TypedValue.COMPLEX_UNIT_PX, epgLayoutSpec.getTextSize());
                ((ServiceImageView) item.findViewById(R.id.service_image)).setActivity(getActivity());
                ((ServiceImageView) item.findViewById(R.id.service_image))
                        .setImageUrl(channels.get(i).getLogoUrl());
                serviceContainer.addView(item);
            }

            // The ad is requested only now, because refreshAdData needs a controller to supply the
            // current date.
            refreshAdSection();

            programRecyclerView.prepareLayout();
            this.epgMargin.setVisibility(View.VISIBLE);
        }

        // timeRows are passed to the time adapter on every page, first or later.
        timeAdapter.updateSlots(timeRows);

        // Both dates are turned into ints by AppUtils.dateToInt before shiftSlots.
        epgController.shiftSlots(AppUtils.dateToInt(selectedDate), AppUtils.dateToInt(dateLabel));
        ProgramAdapter adapter = programAdapter;
        // The first page replaces the rows, and later pages are added after the existing ones.
        if (isFirstPage) {
            adapter.setPrograms(programRows);
        } else {
            adapter.appendPrograms(programRows);
        }

        // The first page hides the overlay, resets the scroll and jumps to pendingTime: either the
        // reload's top time or the start of the current hour.
        if (isFirstPage) {
            loadingLayout.setVisibility(View.GONE);
            programRecyclerView.resetScrollPosition();
            programRecyclerView.scrollToService(pendingTime);
        } else if (AppUtils.dateToInt(selectedDate) == AppUtils.dateToInt(dateLabel)) {
            // A later page for the day being viewed restores the top time read before the append,
            // so the view does not jump.
            programRecyclerView.scrollToService(currentTop);
        }

        // The current-program marker is placed only when this page is today. Its offset is the
        // serviceList value for the exact now-time minus the value for the start of its hour.
        if (dateLabel.equals(epgDate.substring(0, 8))) {
            try {
                // A missing key makes get return null, and unboxing then throws. The catch skips
                // the marker in that case.
                int base = serviceList.get(
                        epgDate.substring(0, 10) + "0000").intValue();
                int offset = serviceList.get(epgDate).intValue() - base;
                programRecyclerView
                        .selectService(epgDate.substring(0, 10) + "0000", offset);
            } catch (Exception ignored) {}
        }

        // Durations are updated only when a serviceList was supplied.
        if (serviceList != null) {
            programAdapter.updateDurations(serviceList);
        }
    }

    /**
     * Fills the day strip with pastDays + futureDays tabs, starting pastDays days before baseDate.
     * With 30 and 8 this gives 38 tabs from 30 days before today to 7 days after, with today at
     * index 30.
     */
    private void buildDayTabs(String baseDate, int pastDays, int futureDays) {
        int[] keys = {R.string.sunday, R.string.monday, R.string.tuesday, R.string.wednesday,
                R.string.thursday, R.string.friday, R.string.saturday};

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        Calendar calendar = AppUtils.parseCalendar(baseDate);
        // The calendar starts one day before the first tab because the loop adds a day before each
        // use.
        calendar.add(Calendar.DAY_OF_MONTH, -1 * pastDays - 1);

        for (int i = 0; i < pastDays + futureDays; i++) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            // Calendar field 7 is DAY_OF_WEEK, with Sunday as 1, so subtracting 1 indexes keys
            // from Sunday.
            String weekday = getActivity().getResources().getString(keys[calendar.get(7) - 1]);
            TextView tab = (TextView) inflater.inflate(R.layout.epg_tab_item, dayTabTrack, false);
            // The tag is a zero-padded yyyyMMdd string. highlightDayTab and findDayTab parse it as
            // an int and compare it with onDayChanged's key.
            String tag = String.format("%04d%02d%02d",
                    Integer.valueOf(calendar.get(Calendar.YEAR)),
                    Integer.valueOf(calendar.get(Calendar.MONTH) + 1),
                    Integer.valueOf(calendar.get(Calendar.DATE)));
            tab.setTag(tag);
            tab.setText((calendar.get(Calendar.MONTH) + 1) + "/"
                    + calendar.get(Calendar.DATE) + "(" + weekday + ")");
            // Captured per tab so that each click listener keeps its own day.
            final String targetDate = AppUtils.formatDate(calendar);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String now = programRecyclerView.getCurrentTopTime();
                    // Combines the tab's day (first 8 characters) with characters 8 to 14 of the
                    // current top time, so the grid jumps to the same time of day on the chosen
                    // date.
                    String target = targetDate.substring(0, 8) + now.substring(8, 14);
                    programRecyclerView.scrollToService(target);
                    refreshAdSection();
                }
            });
            dayTabTrack.addView(tab);
        }

        // Selects and highlights baseDate's tab once the tabs exist. The day strip's own scroll is
        // set just below.
        onDayChanged(baseDate);
        // A scroll of 29 tab widths puts the first visible tab one day before today when pastDays
        // is 30.
        dayTabScroll.setScrollTarget(
                (int) getResources().getDimension(R.dimen.epg_day_tab_width) * (pastDays - 1), 0);
        dayTabScroll.setmIsViewInit(initialized);
    }

    /**
     * Returns the same day sequence buildDayTabs creates, from baseDate minus pastDays up to
     * baseDate plus futureDays minus 1, each formatted with AppUtils.formatDate.
     */
    private ArrayList<String> buildDateList(String baseDate, int pastDays, int futureDays) {
        ArrayList<String> list = new ArrayList<>();
        Calendar calendar = AppUtils.parseCalendar(baseDate);
        calendar.add(Calendar.DAY_OF_MONTH, -1 * pastDays - 1);

        for (int i = 0; i < pastDays + futureDays; i++) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            list.add(AppUtils.formatDate(calendar));
        }

        return list;
    }

    /**
     * Returns the tab whose tag equals dayTag, or null when no tab matches, for example before the
     * tabs are built.
     */
    private View findDayTab(int dayTag) {
        for (int i = 0; i < dayTabTrack.getChildCount(); i++) {
            View child = dayTabTrack.getChildAt(i);
            int tabTime = Integer.parseInt((String) child.getTag());
            if (tabTime == dayTag) {
                return child;
            }
        }
        return null;
    }

    /**
     * Returns how far the day strip must scroll so that the tab is fully on screen: positive to
     * the right, negative to the left, or 0 when it already fits.
     */
    private int computeScrollOffset(View view) {
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        int left = loc[0];
        int right = (int) getResources().getDimension(R.dimen.epg_day_tab_width) + left;
        int width = ((MOJApplication) getActivity().getApplicationContext())
                .getDisplayMetrics(getActivity()).widthPixels;
        int offset = 0;
        // With a screen 1080 wide and tabs 120 wide, a tab at left 1000 passes 960, so the offset
        // is 1000 - 1080 + 120 = 40.
        if (left > width - getResources().getDimension(R.dimen.epg_day_tab_width)) {
            offset = left - width + (int) getResources().getDimension(R.dimen.epg_day_tab_width);
        }
        // The right edge is less than one tab width only when the left edge is negative. A tab at
        // left -50 gives offset -50.
        if (right < getResources().getDimension(R.dimen.epg_day_tab_width)) {
            offset = left;
        }
        return offset;
    }

    /**
     * Any unknown value falls back to "OTD", so the result always matches a tunerTypes name.
     * getEpgTunerType must not return null, since equals is called on it.
     */
    private String getSavedTunerType() {
        String macValue = ((MOJApplication) getActivity().getApplicationContext()).getEpgTunerType();
        if (macValue.equals("OTD")) {
            return "OTD";
        } else if (macValue.equals("BS")) {
            return "BS";
        } else if (macValue.equals("CS")) {
            return "CS";
        }
        return "OTD";
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {}

    /**
     * Builds all views, adapters and listeners. It must run before any other method, since every
     * one of them reads these fields without null checks.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        fragmentRef = this;
        epgLayoutSpec = new EpgZoom(getActivity());
        // The hour height stored in the application is six row heights from the zoom spec.
        int layoutVal = (int) (epgLayoutSpec.getRowHeight() * 6.0f);
        ((MOJApplication) getActivity().getApplication()).setHourHeight(layoutVal);

        FrameLayout root = (FrameLayout) inflater.inflate(R.layout.fragment_epg, container, false);

        // The saved tuner picks the spinner's start position. The spinner is made non-focusable so
        // that tunerSelectedListener can tell this setup selection apart from a user choice.
        String savedTuner = getSavedTunerType();
        tunerSpinner = (Spinner) root.findViewById(R.id.tuner_select_spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.epg_spinner_item);
        adapter.setDropDownViewResource(R.layout.epg_spinner_dropdown_item);
        for (int i = 0; i < tunerTypes.length; i++) {
            adapter.add(getActivity().getResources().getString(tunerTypes[i].getLabelResId()));
        }
        tunerSpinner.setAdapter(adapter);
        for (int i = 0; i < tunerTypes.length; i++) {
            if (savedTuner.equals(tunerTypes[i].getTunerName())) {
                tunerSpinner.setSelection(i);
            }
        }
        tunerSpinner.setFocusable(false);
        tunerSpinner.setOnItemSelectedListener(tunerSelectedListener);

        // The program grid shares scrolling with the time column and the channel header through
        // EPGLayoutManager.setScrollViews. Both must be looked up before the layout manager is
        // wired.
        programRecyclerView = (EPGRecyclerView) root.findViewById(R.id.my_recycler_view);
        programRecyclerView.setEPGLayoutFactor(epgLayoutSpec);
        programRecyclerView.addOnItemTouchListener(this);
        programLayoutManager = new EPGLayoutManager(getActivity());
        serviceScroll = (ServiceScrollView) root.findViewById(R.id.program_scroll);

        timeAdapter = new TimeAdapter(getActivity());
        timeAdapter.setDisplayConfig(epgLayoutSpec);
        timeScrollLayoutManager = new TimeScrollLayoutManager(getActivity());
        timeScrollRecyclerView = (TimeScrollRecyclerView) root.findViewById(R.id.time_recycler_view);
        timeScrollRecyclerView.attachActivity(getActivity());
        timeScrollRecyclerView.setLayoutManager(timeScrollLayoutManager);
        timeScrollRecyclerView.setHasFixedSize(false);
        timeScrollRecyclerView.setAdapter(timeAdapter);
        timeScrollLayoutManager.resetScroll();
        timeScrollLayoutManager.setEpgAdapter(timeAdapter);
        programLayoutManager.setScrollViews(timeScrollRecyclerView, serviceScroll);
        programLayoutManager.setTimeline(epgLayoutSpec);
        programRecyclerView.attachViews(getActivity(), timeScrollRecyclerView);
        programRecyclerView.setLayoutManager(programLayoutManager);
        programRecyclerView.setTimeScrollChangeDayListener(this);
        programAdapter = new ProgramAdapter(getActivity());
        programAdapter.setClickListener(this);
        programAdapter.setDisplayConfig(epgLayoutSpec);
        programLayoutManager.setAdapter(programAdapter);
        programRecyclerView.setAdapter(programAdapter);
        programRecyclerView.setHasFixedSize(false);

        //Setting Menu Image of Menu Bar.

        settingMenuImage = (ImageView) root.findViewById(R.id.setting_menu_img);
        // Opens the side menu only when the host activity is still attached.
        settingMenuImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MOJBrowserActivity activity1 = ((MOJBrowserActivity) getActivity());
                if(activity1 != null){
                    activity1.openSideMenu(selectedProgram);
                }
            }
        });
        // Dims the icon while pressed and restores it on release or cancel. Returning false lets
        // the click listener still fire.
        settingMenuImage.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event){
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    settingMenuImage.setAlpha(0.09803922f);
                }
                if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    settingMenuImage.setAlpha(1f);
                }
                return false;
            }
        });

        //Diga Search Menu Bar Image of Menu Bar

        searchImage = (ImageView) root.findViewById(R.id.search_img);
        searchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onSearchRequested(selectedProgram);
            }
        });
        searchImage.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event){
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    searchImage.setAlpha(0.09803922f);
                }
                if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    searchImage.setAlpha(1f);
                }
                return false;
            }
        });

        //Setting Overflow Menu Image of Menu Bar
        _dialog = new EpgOverflowDialog();
        // The fragment is set as the dialog's target on every tap, so the dialog's callbacks reach
        // this fragment's onSetting, onCancel and onUpdate.
        settingOverflowImage = (ImageView) root.findViewById(R.id.setting_overflow_img);
        settingOverflowImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _dialog.setTargetFragment(fragmentRef, 0);
                _dialog.show(getFragmentManager(), null);
            }
        });
        settingOverflowImage.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event){
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    settingOverflowImage.setAlpha(0.09803922f);
                }
                if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    settingOverflowImage.setAlpha(1f);
                }
                return false;
            }
        });


        epgMargin = root.findViewById(R.id.epg_margin);
        adImageView = (EPGAdImageView) root.findViewById(R.id.epg_ad);
        adImageView.attachActivity(getActivity());
        loadingLayout = (FrameLayout) root.findViewById(R.id.epg_loading);
        // The loading overlay consumes every touch, so the grid beneath cannot be used while a
        // load is shown.
        loadingLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        dayTabTrack = (ViewGroup) root.findViewById(R.id.track);
        dayTabScroll = (DayTabScrollView) root.findViewById(R.id.day_tab_scroll);
        serviceContainer = (ViewGroup) root.findViewById(R.id.service_scroll_content);

        nowButton = (FrameLayout) root.findViewById(R.id.now_button_image);
        agoButton = (FrameLayout) root.findViewById(R.id.ago_button_image);
        laterButton = (FrameLayout) root.findViewById(R.id.later_button_image);

        crawlingScreen = (FrameLayout) root.findViewById(R.id.crawling_screen);
        crawlingProgress = (TextView) root.findViewById(R.id.crawling_progress);
        crawlingCancel = (TextView) root.findViewById(R.id.crawling_cancel);
        // apiClient is fetched here, and clearEpgData and refreshAdSection need it. onStart runs
        // after this method.
        apiClient = ((MOJApplication) getActivity().getApplicationContext()).getDigaApiClient();

        // A Handler created with no arguments uses the looper of the calling thread, here the UI
        // thread, so hideButtonsTask runs on the UI thread.
        handler = new Handler();
        hideButtonsTask = new Runnable() {
            @Override
            public void run() {
                ObjectAnimator anim = ObjectAnimator.ofFloat(adImageView, "alpha", 0.0f, 1.0f);
                anim.setDuration(1000L);
                anim.start();
                ObjectAnimator anim_2 = ObjectAnimator.ofFloat(nowButton, "alpha", 0.0f, 1.0f);
                anim_2.setDuration(1000L);
                anim_2.start();
                ObjectAnimator anim_3 = ObjectAnimator.ofFloat(agoButton, "alpha", 0.0f, 1.0f);
                anim_3.setDuration(1000L);
                anim_3.start();
                ObjectAnimator anim_4 = ObjectAnimator.ofFloat(laterButton, "alpha", 0.0f, 1.0f);
                anim_4.setDuration(1000L);
                anim_4.start();
                applyAdVisibility(View.VISIBLE);
                nowButton.setVisibility(View.VISIBLE);
                applyAgoVisibility(View.VISIBLE);
                applyLaterVisibility(View.VISIBLE);
                adHidden = false;
            }
        };
        return root;
    }

    /**
     * The first selection event comes from setup while the spinner is not focusable, so nothing is
     * saved or reloaded. The listener then makes the spinner focusable, so later picks are saved
     * and reload the guide.
     */
    private AdapterView.OnItemSelectedListener tunerSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Spinner spinner = (Spinner) parent;
            // The bounds check skips positions outside tunerTypes.
            if (spinner.isFocusable() && position < tunerTypes.length) {
                String selectedTuner = tunerTypes[position].getTunerName();
                saveTunerType(selectedTuner);
                reloadEpg();
            }
            spinner.setFocusable(true);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Stores one of the three known tuner names. Any other value is saved as "OTD".
     */
    private void saveTunerType(String tunerType) {
        String savedTuner;
        if (tunerType.equals("OTD")) {
            savedTuner = "OTD";
        } else if (tunerType.equals("BS")) {
            savedTuner = "BS";
        } else if (tunerType.equals("CS")) {
            savedTuner = "CS";
        } else {
            savedTuner = "OTD";
        }
        MOJApplication appApplication = ((MOJApplication) getActivity().getApplicationContext());
        appApplication.setEpgTunerType(savedTuner);
    }

    /**
     * Stops crawling, releases the controller, cancels ad requests and pending fades before the
     * fragment leaves its activity.
     */
    @Override
    public void onDetach() {
        releaseResources();
        super.onDetach();
    }

    private void releaseResources() {
        hideCrawlingScreen();
        releaseEpgController();
        clearEpgData();
        cancelHideButtons();
    }

      /**
       * Asks for an ad on each start. Before the first load no controller exists, so refreshAdData
       * does nothing.
       */
      @Override
    public void onStart() {
        super.onStart();
        refreshAdSection();
    }

    /**
     * The ad handshake is keyed by the controller's current date. It is skipped when there is no
     * controller or no date yet.
     */
    private void refreshAdData() {
        if (epgController != null) {
            String date = epgController.getCurrentDate();
            if (date != null)
                 apiClient.startHandshake(dataCallback, date);
        }
    }

    /**
     * When ad display is enabled, any pending ad request is cancelled before a new handshake
     * starts, so only the newest response reaches dataCallback.
     */
    public void refreshAdSection() {
        boolean wifiConnected = ((MOJApplication) getActivity().getApplicationContext()).isAdDisplayEnabled();
        if (wifiConnected) {
            clearEpgData();
            refreshAdData();
        }
    }

    /**
     * A null image URL leaves the ad view and its click listener unchanged. The click reads the
     * URL stored in the view at click time and opens it only when it is not null.
     */
    private void loadAdImage(String imageUrl, final String targetUrl) {
        if (imageUrl != null) {
            adImageView.setImageUrl(imageUrl);
            adImageView.setWebUrl(targetUrl);
            adImageView.loadImage();
            adImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = adImageView.getWebUrl();
                    if (url != null) {
                        startActivity(AppUtils.createViewIntent(url));
                    }
                }
            });
        }
    }

    /**
     * Stops the controller's background tasks, when a controller exists, and removes the crawling
     * screen's listeners so that the hidden screen no longer blocks or reacts to touches.
     */
    private void hideCrawlingScreen() {
        if (epgController != null) {
            epgController.releaseTasks();
        }
        crawlingCancel.setOnTouchListener(null);
        crawlingCancel.setOnClickListener(null);
        crawlingScreen.setOnTouchListener(null);
        crawlingScreen.setVisibility(View.GONE);
    }

    /**
     * Releases the controller and nulls it, so the null checks in the other helpers treat the
     * guide as having no controller until the next load.
     */
    private void releaseEpgController() {
        if (epgController != null) {
            epgController.release();
            epgController = null;
        }
    }

    /**
     * Calls cancelAll on the existing controller, if any. It does not replace the controller.
     */
    private void refreshPresenter() {
        if (epgController != null) {
            epgController.cancelAll();
        }
    }

    /**
     * Calls refresh on the existing controller, if any. refreshAfterSetting calls this right after
     * refreshPresenter.
     */
    private void stopEpgLoading() {
        if (epgController != null) {
            epgController.refresh();
        }
    }

    /**
     * Shows the blocking crawling screen and starts the controller over the application's device
     * list. Progress then arrives in onProgramSelected and completion in onLoadFinished. Nothing
     * happens while there is no controller.
     */
    private void startCrawling() {
        if (epgController != null) {
            crawlingCancel.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    // The raw codes are MotionEvent constants: 0 is ACTION_DOWN (pressed colour),
                    // and 1, 3 and 4 are ACTION_UP, ACTION_CANCEL and ACTION_OUTSIDE (normal
                    // colour).
                    if (action == 0) {
                        ((TextView) v).setTextColor(ContextCompat.getColor(
                                getActivity(), R.color.default_text_color_pressed));
                    } else if (action == 1 || action == 3 || action == 4) {
                        ((TextView) v).setTextColor(ContextCompat.getColor(
                                getActivity(), R.color.default_text_color));
                    }
                    return false;
                }
            });
            crawlingCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideCrawlingScreen();
                }
            });
            crawlingCancel.setTextColor(ContextCompat.getColor(getActivity(),
                    R.color.default_text_color));
            crawlingProgress.setVisibility(View.INVISIBLE);
            crawlingScreen.setVisibility(View.VISIBLE);
            // The screen consumes all touches while crawling, so only the cancel label responds.
            crawlingScreen.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            // The device list is passed as it stands. The crawl covers whatever getItems returns
            // at this moment.
            ArrayList<DeviceRecord> device_items = ((MOJApplication) getActivity().getApplication()).getItems();
            epgController.startPrograms(device_items);
        }
    }
}
