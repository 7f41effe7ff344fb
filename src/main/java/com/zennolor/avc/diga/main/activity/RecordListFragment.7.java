package com.zennolor.avc.diga.main.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.utility.FloatingButton;
import com.zennolor.avc.diga.main.utility.SwipeAndShareView;
import com.zennolor.avc.diga.moj.R;

import app.remote.ApiRequestTask;
import app.remote.DigaApiClient;
import app.remote.TransactionMonitor;
import app.ui.BackgroundWorker;
import app.ui.LoadingDialog;
import app.parse.ConnectionState;
import app.parse.MediaItem;
import app.epg.model.CategoryInfo;
import app.epg.model.ScheduleEntry;
import app.dlc.DownloadTaskHandler;
import app.device.DeviceRecord;
import dmr.control.DmrController;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordListFragment extends Fragment implements View.OnClickListener {
    public interface RecordActionListener {
        void onItemSelected(MediaItem item, ConnectionState connection, int position);

        void onStatusChanged(String errorCode);

        void onRecordAction(int mode, int position, int count, ConnectionState connection, MediaItem item);

        void onMessage(String message);

        void onFinish();

        void onDismiss();

        void onUpdateRequested();

        void onShowError(String message);

    }

    private RelativeLayout categoryTabLayout;
    private RelativeLayout searchTabLayout;
    private RecordActionListener listener;
    private TabHost tabHost;
    private LinearLayout contentLayout;
    private String dateFilter;
    private RecordListAdapter categoryAdapter;
    private RecordItemAdapter downloadAdapter;
    private ConnectionState connection = null;

    private RelativeLayout bottomPanel;
    private ImageView prevIcon;
    private ImageView netSwitchIcon;
    private EditText searchEdit;
    private final String channelTag;
    private TextView messageView;
    private RelativeLayout netSwitchLayout;
    private ImageView crawlIcon;
    private AlertDialog dialog;
    private String periodType;
    private ListView resultList;
    private SwipeRefreshLayout swipeRefresh;

    private final String resultKey;
    private DigaApiClient searchService = null;
    private boolean busy = false;
    private final String ownerTag;
    private DmrController.IdListener pendingRequest;
    private RelativeLayout footerRoot;
    private TransactionMonitor.TransactionListener downloadTask;
    private String currentKey;
    private final int columnCount;
    private final int rowCount;

    private ApiRequestTask pageInfo;
    private ApiRequestTask crawlStatusRequest;
    private DigaApiClient.ProgressCallback crawlCallback;
    private String sceneSecondKey;
    private String conditionText;
    private String targetText;
    private String lastKeyword;
    private FloatingButton floatingButton;
    private FloatingButton listFloatingButton;
    private Timer timer;
    private FrameLayout frameLayout;
    private boolean enabled = true;
    private boolean isPaused = false;
    private boolean active = false;
    private BackgroundWorker programManager;
    private MOJApplication application = null;
    private DownloadTaskHandler downloadManager = null;

    private int loadOffset;
    private ArrayList<CategoryInfo> programItems;
    private WeakReference<RecordItem> itemRef;
    private SwipeAndShareView swipeShareView = null;
    private int crawlPage;

    private int pageCount;
    private DownloadTaskHandler.TaskListener dialogListener;
    private int[] pageCounts;
    private boolean loading = false;
    private final String jobCode;
    private final String statusKey;
    private RelativeLayout crawlingLayout;

    private TransactionMonitor playbackController = null;
    private boolean isCompact = false;
    private DmrController dataManager = null;
    private String[] optionNames;
    private AlertDialog waitDialog;
    private int cellCounts;

    private int[] conditionValueRes, searchTargetRes;
    private int[][] iconResTable, textResTable, valueTable;
    private SceneSearchAdapter channelListAdapter;


    class RecordItem {
        ScheduleEntry item;
        String title;
        boolean selected = false;
        boolean cancelled = false;
        int position;
        int downloadProgress = 0;
        int secondaryProgress = 0;
        String statusText;
        boolean failed = false;

        private RecordItem() {}
    }

    private void addToWatchLater(MediaItem item123) {
        String model;
        // request type: "0" for a recording, "1" for a channel
        if (item123.type.equals("rec")) {
            model = "0";
        } else {
            if (item123.type.equals("channel")) {
                model = "1";
            } else return;
        }
        final LoadingDialog dialog = new LoadingDialog(getActivity());

        dialog.show();

        // number must be a decimal integer string or parseInt throws NumberFormatException;
        // negative numbers are sent as 0.
        int n = Integer.parseInt(item123.number);
        if (n < 0) n = 0;

        searchService.sessionCallback(model, item123.channelId, item123.channelName, n,
                item123.programId, new DigaApiClient.JsonCallback() {
                    @Override
                    public void onResponse(int status, JSONObject response) {
                        dialog.dismiss();
                        String errorMsg1 = null;
                        if (status == 1) {
                            try {
                                String s = response.getString("status");
                                if (s.equals("OK")) {
                                    if (response.has("watchlater_msg")) {
                                        errorMsg1 = response.getString("watchlater_msg");
                                    }
                                } else {
                                    // The value is discarded, but getString throws if error_code
                                    // is absent, which lands in the catch and shows the generic
                                    // failure text.
                                    response.getString("error_code");
                                    errorMsg1 = response.getString("error_msg");

                                    if (errorMsg1 == null || errorMsg1.isEmpty()) {
                                        errorMsg1 = getString(R.string.add_watch_later_failed);
                                    }
                                }
                            } catch (Exception ignored) {
                                errorMsg1 = getString(R.string.add_watch_later_failed);
                            }
                        } else {
                            errorMsg1 = getString(R.string.add_watch_later_failed);
                        }
                        // errorMsg1 stays null only for an OK reply without watchlater_msg, so a
                        // plain success shows nothing.
                        if (errorMsg1 != null) {
                            setSearchPair(RecordListFragment.this, null, errorMsg1);
                        }
                    }

                });
    }

    static RecordActionListener getListener(RecordListFragment fragment) {
        return fragment.listener;
    }

    static void setLastKeyword(RecordListFragment fragment, String keyword) {
        fragment.lastKeyword = keyword;
    }

    private void addItemToWatchLater(CategoryInfo item13) {
        // A selected device is required here; its info id is sent with the request and is read
        // without a check.
        DeviceRecord deviceRecord = application.findSelectedItem();
        final LoadingDialog dialog1 = new LoadingDialog(getActivity());
        dialog1.show();
        // The end time is start plus duration in milliseconds; with startMillis 1,000,000 and
        // durationSec 1800 it is 2,800,000. The 1000L keeps the product in long arithmetic.
        searchService.startRecordRequest(item13.channelId, item13.channelName, item13.startMillis,
                item13.startMillis + item13.durationSec * 1000L, item13.title, item13.genre, item13.description,
                deviceRecord.info.getId(), new DigaApiClient.JsonCallback() {

                    @Override
                    public void onResponse(int status, JSONObject response) {
                        dialog1.dismiss();
                        String errorMsg2 = null;
                        if (status == 1) {
                            try {
                                String s = response.getString("status");
                                if (s.equals("OK")) {
                                    if (response.has("watchlater_msg")) {
                                        errorMsg2 = response.getString("watchlater_msg");
                                    }
                                } else {
                                    // As in addToWatchLater, a missing error_code throws and falls
                                    // back to the generic failure text.
                                    response.getString("error_code");
                                    errorMsg2 = response.getString("error_msg");

                                    if (errorMsg2 == null || errorMsg2.isEmpty()) {
                                        errorMsg2 = getString(R.string.add_watch_later_failed);
                                    }
                                }
                            } catch (Exception ignored) {
                                errorMsg2 = getString(R.string.add_watch_later_failed);
                            }
                        } else {
                            errorMsg2 = getString(R.string.add_watch_later_failed);
                        }
                        if (errorMsg2 != null) {
                            setSearchPair(RecordListFragment.this, null, errorMsg2);
                        }
                    }
                });
    }

    private void pollCrawlingProgress(final String transactionId) {
        crawlCallback = new DigaApiClient.ProgressCallback() {

            @Override
            public void onResponse(int status, JSONObject response) {
                String progress = null;
                if (status == 1) {
                    try {
                        String s = response.getString("status");
                        if (s.equals("OK")) {

                            JSONArray pArray = response.getJSONArray("record");
                            String t = "";
                            for (int i = 0; i < pArray.length(); i++) {

                                JSONObject j = pArray.getJSONObject(i);
                                t = j.getString("tranId");
                                String job = j.getString("job");
                                // Only the record with this transaction id and job "090" counts;
                                // the loop stops at the first such match.
                                if (transactionId.equals(t) && job.equals("090")) {
                                    String result = j.getString("result");
                                    if (result.equals("OK")) {
                                        setCrawling(false);
                                        progress = j.getString("progress");
                                        TextView progressText = (TextView) getLeftPanel(RecordListFragment.this).findViewById(R.id.wal_crawling_progress);
                                        progressText.setText(getString(R.string.wal_crawling_progress, progress));
                                        getLeftPanel(RecordListFragment.this).invalidate();
                                    } else {
                                        showMessage(RecordListFragment.this, result);
                                    }
                                    break;
                                }
                            }
                            // poll again until the crawl reports 100%
                            if (progress != null && !progress.equals("100%")) {
                                // t is the matched record's tranId because the loop breaks on the
                                // match. With no match, progress stays null and the list is
                                // refreshed instead.
                                final String tranIdForRetry = t;
                                // A no-argument Handler posts to the calling thread's Looper, so
                                // this callback must run on a thread that has one.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        showErrorMessage(RecordListFragment.this, tranIdForRetry);
                                    }
                                }, 10000);
                            } else refreshContent(RecordListFragment.this);

                        } else {
                            // Without error_msg, progress is still null here, so showMessage
                            // receives null.
                            progress = response.has("error_msg") ? response.getString("error_msg") : progress;
                            showMessage(RecordListFragment.this, progress);
                            refreshContent(RecordListFragment.this);
                        }
                    } catch (Exception e) {
                        refreshContent(RecordListFragment.this);
                    }
                } else if (status == 3) {
                    resetState(RecordListFragment.this);
                } else if (status == 2) {
                    showMessage(RecordListFragment.this, null);
                    refreshContent(RecordListFragment.this);
                }
            }
        };
        // The handle is kept so the status request can be referenced after this method returns.
        crawlStatusRequest = searchService.startInfoRequest(crawlCallback);

    }

    static ArrayList getProgramItems(RecordListFragment fragment) {
        return fragment.programItems;
    }

    static void setConditionText(RecordListFragment fragment, String text) {
        fragment.conditionText = text;
    }

    /**
     * Resetting crawlPage to 0 re-enables the update button in onClick.
     */
    private void endCrawling() {
        // clickEnabled is static, so this check sees the value last set by any instance of this
        // fragment.
        if (!clickEnabled) {
            hideWithAnimation(crawlingLayout);
        }
        crawlPage = 0;
        crawlIcon.setEnabled(true);
        if (active) {
            refreshListForMode(tabHost.getCurrentTab());
        }

    }

    /**
     * Undoes loadContent: dialogs, background worker and page request are dropped, and the three
     * listeners added there are removed. The removals run unconditionally, so playbackController,
     * downloadManager and dataManager must be set.
     */
    public void cancelPending() {
        if (waitDialog != null) {
            waitDialog.cancel();
            waitDialog = null;
        }
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
        if (programManager != null) {
            programManager.cancelPending();
            programManager = null;
        }
        if (pageInfo != null) {
            pageInfo.stopRequest();
            pageInfo = null;
        }
        active = false;

        playbackController.removeListener(downloadTask);
        downloadManager.removeTaskListener(dialogListener);
        dataManager.removeListener(pendingRequest);
        currentKey = null;
    }

    public boolean isActive() {
        return active;
    }

    public void hideNotice() {
        if (footerRoot.isShown()) {
            footerRoot.setVisibility(View.GONE);
        }
        listener.onFinish();
    }

    /**
     * Marks a recording as having subtitles and redraws its row. It applies only to "rec" items on
     * tab 1 outside compact mode.
     */
    public void updateRecordStatus(final MediaItem item) {
        if (!"rec".equals(item.type)) return;
        if (tabHost.getCurrentTab() != 1) return;
        if (isCompact) return;

        // itemRef is weak; if its item has been collected, nothing is updated.
        RecordItem m = itemRef.get();
        if (m != null) {
            // Items are matched on programId, title and description together.
            if (m.item.programId.equals(item.programId) && m.item.title.equals(item.title) && m.item.description.equals(item.description)) {
                m.item.hasSubtitle = true;
                if (downloadAdapter != null) {
                    int position = downloadAdapter.getPosition(m);
                    final View v = resultList.findViewWithTag(m);
                    if (position >= 0 && v != null) {
                        // Rebinding onto the existing row view refreshes that single row without
                        // notifying the whole adapter.
                        downloadAdapter.getView(position, v, resultList);
                    }
                }

            } else {
                // No match on the referenced item, so the adapter is scanned off the UI thread.
                // Only the first match is updated, and the redraw is posted back to the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < getRecordAdapter(RecordListFragment.this).getCount(); i++) {
                            final RecordItem r = getRecordAdapter(RecordListFragment.this).getItem(i);
                            if (r.item.programId.equals(item.programId) && r.item.title.equals(item.title) && r.item.description.equals(item.description)) {
                                r.item.hasSubtitle = true;
                                if (getRecordAdapter(RecordListFragment.this) != null) {
                                    final int position = getRecordAdapter(RecordListFragment.this).getPosition(r);
                                    final View v = getListView(RecordListFragment.this).findViewWithTag(r);
                                    if (position >= 0 && v != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                getRecordAdapter(RecordListFragment.this).getView(position, v, getListView(RecordListFragment.this));

                                            }
                                        });
                                    }
                                }
                                break;
                            }
                        }
                    }
                }).start();
            }
        }
    }

    public void setListener(RecordActionListener listener123) {
        this.listener = listener123;
    }

    public void setTarget(ConnectionState connection1) {
        connection = connection1;
    }

    /**
     * Registers the listeners that cancelPending removes, so the two calls must be paired.
     */
    public void loadContent(final boolean isRoot, boolean force, final int sceneSecondTab, final String category, String sceneSecondPlayKey) {

        active = true;
        enabled = isRoot;
        dataManager.addListener(pendingRequest);
        downloadManager.addTaskListener(dialogListener);
        playbackController.addListener(downloadTask);


        currentKey = sceneSecondPlayKey;
        resultList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {

                // Pull-to-refresh is allowed only when the list is at the top, every item fits on
                // screen and no load is running.
                if (firstVisibleItem == 0 && (totalItemCount == firstVisibleItem + visibleItemCount) && !isLoading(RecordListFragment.this)) {
                    getRefreshLayout(RecordListFragment.this).setEnabled(true);
                } else {
                    getRefreshLayout(RecordListFragment.this).setEnabled(false);
                }
                final int tab = getTabHost(RecordListFragment.this).getCurrentTab();
                // This branch runs when the list is scrolled away from the top and the last item
                // is visible.
                if (totalItemCount != 0 && firstVisibleItem != 0 && totalItemCount == firstVisibleItem + visibleItemCount) {

                    if (tab != 0)
                        getFloatingButton(RecordListFragment.this).setVisibility(View.INVISIBLE);


                    if (!isSceneMode(RecordListFragment.this)) {
                        int index = getSearchIndexA(RecordListFragment.this);
                        int selectedIndex = getSelectedIndex(RecordListFragment.this);
                        // reached the end of the list: load the next page in the background
                        if (index < selectedIndex) {
                            if (getProgramManager(RecordListFragment.this) == null) {
                                setTaskQueue(RecordListFragment.this, new BackgroundWorker(RecordListFragment.class.getSimpleName()));
                            }
                            getProgramManager(RecordListFragment.this).post(new Runnable() {
                                @Override
                                public void run() {
                                    // Index B records the offset already requested, so each offset
                                    // is fetched once even if onScroll fires repeatedly. Pages are
                                    // 50 items; tab 0 uses updateRangeView and other tabs use
                                    // searchWithOffset.
                                    if (getSearchIndexB(RecordListFragment.this) != getSearchIndexA(RecordListFragment.this)) {
                                        if (tab != 0) {
                                            searchWithOffset(RecordListFragment.this, 50, getSearchIndexA(RecordListFragment.this));
                                        } else updateRangeView(RecordListFragment.this, 50, getSearchIndexA(RecordListFragment.this));
                                        setSearchIndexB(RecordListFragment.this, getSearchIndexA(RecordListFragment.this));
                                    }
                                }
                            });
                        } else {
                            // No further pages remain, so the loading indicator is hidden.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    getContentLayout(RecordListFragment.this).findViewById(R.id.program_loading).setVisibility(View.GONE);
                                }
                            });
                        }
                    }

                } else {
                    if (tab != 0) {
                        int last = totalItemCount - 1;
                        View child = view.getChildAt(last) != null ? view.getChildAt(last) : null;
                        if (child != null){
                            // The button hides when the last row's bottom falls between the view
                            // height minus the footer height and the view height plus half the
                            // footer height. With a view of 1000 and a footer of 100, that range
                            // is 900 to 1050.
                            if (view.getLastVisiblePosition() == last && (view.getHeight() - getFooterLayout(RecordListFragment.this).getHeight()) <= child.getBottom() && ((child.getBottom() - (getFooterLayout(RecordListFragment.this).getHeight()/2)) <= view.getHeight())) {
                                getFloatingButton(RecordListFragment.this).setVisibility(View.INVISIBLE);
                                return;
                            } else if (getFloatingButton(RecordListFragment.this).getVisibility() == View.VISIBLE) {
                                return;
                            }
                        }
                        else if ( getFloatingButton(RecordListFragment.this).getVisibility() == View.VISIBLE) {
                            return;
                        }
                        getFloatingButton(RecordListFragment.this).setVisibility(View.VISIBLE);
                    }
                }
            }

        });
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped at once. The floating button hides and returns after 3 s
                // unless tab 0 is showing.
                if (getRefreshLayout(RecordListFragment.this).isRefreshing())
                    getRefreshLayout(RecordListFragment.this).setRefreshing(false);

                getFloatingButton(RecordListFragment.this).setVisibility(View.INVISIBLE);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getTabHost(RecordListFragment.this).getCurrentTab() != 0)
                            getFloatingButton(RecordListFragment.this).setVisibility(View.VISIBLE);
                    }
                }, 3000);
            }
        });
        final TransactionMonitor.LastResult result = playbackController.getLastResult();

        // The last transaction result is shown only when both its id and its text are non-empty.
        // The panel's tag carries the id.
        if (!result.transactionId.isEmpty() && !result.result.isEmpty()) {
            ((TextView) bottomPanel.findViewById(R.id.error_text)).setText(result.result);
            bottomPanel.setTag(result.transactionId);
            bottomPanel.setVisibility(View.VISIBLE);
        } else
            bottomPanel.setVisibility(View.GONE);

        if (force) {
            int initialTab = sceneSecondTab;
            // On a fresh load the net-switch panel collapses and the requested tab is selected.
            // When resuming from pause, the current tab is kept and the pause flag is cleared.
            if (!isPaused) {
                if (netSwitchLayout.getVisibility() == View.VISIBLE) {
                    hideWithAnimation(netSwitchLayout);
                    netSwitchIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.btn_net_switch));
                }
                selectTab(initialTab);
            } else {
                isPaused = false;
                footerRoot.setVisibility(View.GONE);
                initialTab = tabHost.getCurrentTab();
            }

            busy = false;
            // An empty category leaves the search box showing the hint. Otherwise the category
            // becomes the search text and the last keyword, and busy is set.
            if (category.isEmpty()) {
                updateSearchHint(initialTab);
            } else {
                busy = true;
                searchEdit.setText(category);
                lastKeyword = category;
                footerRoot.setVisibility(View.VISIBLE);
            }
            clickEnabled = false;
            hideWithAnimation(crawlingLayout);
            refreshListForMode(initialTab);
        }
    }

    /**
     * This field is static and therefore shared by every instance of this fragment.
     */
    private static boolean clickEnabled;


    @Override
    public void onClick(View button) {
        int viewId = button.getId();
        if (viewId == R.id.wal_menu_img) {
            MOJBrowserActivity activity = ((MOJBrowserActivity) this.getActivity());
            if (activity != null) {
                activity.showMenu(connection);
            }
        } else if (viewId == R.id.wal_update_img) {
            // In root mode the list refreshes only when no crawl is under way (crawlPage 0).
            // Outside root mode the listener handles the update.
            if (enabled) {
                if (crawlPage == 0)
                    refreshList();
            } else listener.onUpdateRequested();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (resultList.getAdapter() == null) return;
        // Tab 0 uses the category adapter. Other tabs use the channel list in compact mode and the
        // download adapter otherwise.
        ArrayAdapter<?> adapter = tabHost.getCurrentTab() == 0 ? categoryAdapter : (isCompact ? channelListAdapter : downloadAdapter);
        adapter.notifyDataSetChanged();
        resultList.invalidate();

    }

    /**
     * Older platform versions call this Activity overload instead of the Context one.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

}
