package com.zennolor.avc.diga.main.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.utility.FloatingButton;
import com.zennolor.avc.diga.moj.R;

import app.device2.DeviceRecord;
import app.dlc.DownloadTaskHandler;
import app.dlna.control.DeviceScanner;
import app.epg.model.RecordingInfo;
import app.epg.model.ScheduleEntry;
import app.parse.ConnectionState;
import app.parse.MediaItem;
import app.remote.BaseApiRequest;
import app.remote.DigaApiClient;
import app.remote.MatomeListingRequest2;
import app.thumbnail.ThumbnailTaskHandler;
import app.ui.AppUtils;
import app.ui.LoadingDialog;
import app.ui.MessageDialog;
import app.ui.WebDialogBuilder;

import player.DlnaPlayerController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * Drama-series screen shown in fragment_drama: the series (summaries) recorded on one recorder, each
 * opening into its programmes under a thumbnail header. Programmes play here or on the playback
 * device, download and go to watch later. Pages load through LoadListRunnable and ProgramListLoader;
 * the helper classes reach the fields through the static accessors below.
 */
public class RecListFragment extends Fragment {

    /** Receives this screen's playback requests; MOJBrowserActivity implements it. */
    public interface RecActionListener {
        /** Plays item on this phone; transferId is a finished download's id, or 0 to stream it. */
        void playRecord(MediaItem item, ConnectionState connection, int transferId);

        /** Plays item on the playback device; the three numbers go back to the page as they are. */
        void playOnRenderer(int tabNo, int tranId, int action, ConnectionState connection, MediaItem item);

        /** The renderer control button was tapped: answers the page's callback and closes the screen. */
        void onCallbackResult(String callbackName);
    }

    /** One series with the programmes loaded for it so far. */
    class SummaryItem {
        RecordingInfo summary;
        ArrayList<RecItemHolder> programs;
    }

    /** One programme row with the state of its download, if any. */
    class RecItemHolder {
        ScheduleEntry entry;
        /** True for a programme played from its finished download. */
        boolean locked;
        int transferId;
        int transferState;
        int transferProgress;
        String errorMessage;
    }

    /** Rows per page, for series and for programmes. */
    private static final int PAGE_SIZE = 20;

    private RecActionListener actionHandler = null;
    private View rootView = null;
    private ListView listView = null;
    private View headerView = null;
    private ImageView thumbnail = null;
    private View floatingButton = null;
    private TextView emptyText = null;
    private View loadingOverlay = null;
    private ItemMenuHandler programAdapter = null;
    private final ArrayList<SummaryItem> summaries = new ArrayList<>();
    /** The series whose programmes are shown, or null while the series list is shown. */
    private SummaryItem openSummary = null;
    private WeakReference<RecItemHolder> selectedProgramRef = new WeakReference<>(null);
    private String deviceId = null;
    /** The page's request that opened this screen. */
    private ConnectionState contextTarget = null;
    /** The page's renderer control callback, or null when the page gave none. */
    private String rendererCallback = null;
    private FloatingButton controlButton = null;
    private boolean active = false;
    private AlertDialog loadingDialog = null;
    private AlertDialog errorDialog = null;
    private BaseApiRequest pendingTask = null;
    /** Offset of the last page requested, so one page is requested once. */
    private int requestedOffset = -1;
    private int nextOffset = 0;
    private int tabOffset = 0;
    private int loadedCount = 0;
    private int totalCount = 0;
    private boolean summaryLoading = false;
    private long lastClickTime = 0;

    /**
     * Download progress of the open series' programmes; each update redraws the row on screen.
     */
    private final DownloadTaskHandler.TaskListener taskListener = new DownloadTaskHandler.TaskListener() {
        @Override
        public void onTaskUpdated(int recordId, MediaItem content, int state, int progress, String errorMessage) {
            for (int i = 0; openSummary != null && i < openSummary.programs.size(); i++) {
                RecItemHolder holder = openSummary.programs.get(i);
                if (holder.transferId == recordId) {
                    holder.transferState = state;
                    holder.transferProgress = progress;
                    holder.errorMessage = errorMessage;
                    redrawRow(holder);
                    return;
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_drama_series, container, false);
        listView = (ListView) rootView.findViewById(R.id.program_list);
        emptyText = (TextView) rootView.findViewById(R.id.program_nocontents);
        loadingOverlay = rootView.findViewById(R.id.reclist_loading);
        headerView = inflater.inflate(R.layout.reclist_summary_header, listView, false);
        thumbnail = (ImageView) headerView.findViewById(R.id.summary_thumbnail);
        floatingButton = headerView.findViewById(R.id.summary_loading);
        controlButton = (FloatingButton) rootView.findViewById(R.id.reclist_renderer_control_button);
        controlButton.setContent(0, getString(R.string.play_control), R.drawable.fbtn_control_m);
        controlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionHandler.onCallbackResult(rendererCallback);
            }
        });
        programAdapter = new ItemMenuHandler();
        listView.setAdapter(programAdapter);
        // The next page is requested when the last row comes into view and more rows exist.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalItems) {
                if (visibleCount > 0 && firstVisible + visibleCount >= totalItems) {
                    loadNextPage();
                }
            }
        });
        return rootView;
    }

    /**
     * Shows the series of deviceId (the page's "deviceId16"). The list loads again from the first
     * page when update is set, the recorder changed or nothing is loaded; the renderer control
     * button shows when the page gave a callback.
     */
    public void activate(boolean active, String deviceId, boolean update, String callbackName) {
        this.active = active;
        rendererCallback = callbackName;
        controlButton.setVisibility(callbackName != null ? View.VISIBLE : View.GONE);
        getDownloadManager(this).removeTaskListener(taskListener);
        getDownloadManager(this).addTaskListener(taskListener);
        if (!update && deviceId != null && deviceId.equals(this.deviceId) && !summaries.isEmpty()) {
            return;
        }
        this.deviceId = deviceId;
        cancelPendingTask();
        closeSubScreen();
        summaries.clear();
        nextOffset = 0;
        tabOffset = 0;
        programAdapter.notifyDataSetChanged();
        emptyText.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        loadingOverlay.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.program_loading).setVisibility(View.VISIBLE);
        requestedOffset = 0;
        new LoadListRunnable(this, PAGE_SIZE, 0, MatomeListingRequest2.sortDate, MatomeListingRequest2.sortDesc).run();
    }

    /** Stops the loads and closes the menu; results that still arrive are dropped. */
    public void deactivate() {
        active = false;
        cancelPendingTask();
        summaryLoading = false;
        detachDownloadListener();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public boolean isActive() {
        return active;
    }

    /** Stops the download updates of the rows. */
    public void detachDownloadListener() {
        getDownloadManager(this).removeTaskListener(taskListener);
    }

    public void setActionHandler(RecActionListener listener) {
        this.actionHandler = listener;
    }

    /** Keeps the page's request (device id, update flag, callback) for this screen. */
    public void setContextTarget(ConnectionState target) {
        this.contextTarget = target;
    }

    /**
     * Takes the resume position reported for a played recording onto the selected programme and
     * redraws its row.
     */
    public void onRecordingChanged(MediaItem item) {
        RecItemHolder holder = selectedProgramRef.get();
        if (holder == null || item == null || holder.entry.metadata == null) {
            return;
        }
        if (holder.entry.metadata.itemId != null && holder.entry.metadata.itemId.equals(item.itemId)) {
            holder.entry.metadata.position = item.position;
            holder.entry.hasSubtitle = true;
            redrawRow(holder);
        }
    }

    /** True while one series' programmes are shown. */
    public boolean isSubScreenShown() {
        return openSummary != null;
    }

    /** Goes back from a series' programmes to the series list. */
    public void closeSubScreen() {
        if (openSummary == null) {
            return;
        }
        openSummary = null;
        summaryLoading = false;
        cancelPendingTask();
        requestedOffset = -1;
        listView.removeHeaderView(headerView);
        rootView.findViewById(R.id.program_loading).setVisibility(nextOffset < tabOffset ? View.VISIBLE : View.GONE);
        emptyText.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        programAdapter.notifyDataSetChanged();
    }

    /** Opens item: its header with the thumbnail, then its first page of programmes. */
    private void openSummary(SummaryItem item) {
        cancelPendingTask();
        openSummary = item;
        item.programs.clear();
        loadedCount = 0;
        totalCount = 0;
        ((TextView) headerView.findViewById(R.id.text_sum_title)).setText(item.summary.sortKey);
        thumbnail.setVisibility(View.GONE);
        floatingButton.setVisibility(View.VISIBLE);
        listView.addHeaderView(headerView, null, false);
        programAdapter.notifyDataSetChanged();
        listView.setSelection(0);
        rootView.findViewById(R.id.program_loading).setVisibility(View.VISIBLE);
        summaryLoading = true;
        new Thread(new ThumbnailLoadTask(this, item.summary)).start();
        requestedOffset = 0;
        new ProgramListLoader(this, item, PAGE_SIZE, 0, MatomeListingRequest2.sortDate, MatomeListingRequest2.sortAsc).run();
    }

    /** Requests the next page of the shown list when the pages so far did not reach the total. */
    private void loadNextPage() {
        if (openSummary == null) {
            if (nextOffset < tabOffset && requestedOffset != nextOffset) {
                requestedOffset = nextOffset;
                new LoadListRunnable(this, PAGE_SIZE, nextOffset, MatomeListingRequest2.sortDate, MatomeListingRequest2.sortDesc).run();
            }
        } else if (loadedCount < totalCount && requestedOffset != loadedCount) {
            requestedOffset = loadedCount;
            new ProgramListLoader(this, openSummary, PAGE_SIZE, loadedCount, MatomeListingRequest2.sortDate, MatomeListingRequest2.sortAsc).run();
        }
    }

    private void cancelPendingTask() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
    }

    /** Rebinds the row that shows holder, when it is on screen. */
    private void redrawRow(RecItemHolder holder) {
        View row = listView.findViewWithTag(holder);
        if (row != null && openSummary != null) {
            programAdapter.getView(openSummary.programs.indexOf(holder), row, listView);
        }
    }

    /** A tap is taken only 500 ms after the previous one. */
    private boolean isClickAllowed() {
        return System.currentTimeMillis() > lastClickTime + 500;
    }

    /**
     * Shows message in a dialog (HTML, one at a time); calls from other threads are posted to the UI
     * thread.
     */
    private void showMessage(final String title, final String message) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showMessage(title, message);
                }
            });
            return;
        }
        if (!active || errorDialog != null) {
            return;
        }
        WebDialogBuilder builder = new WebDialogBuilder(getActivity());
        builder.setContent(title, message.replace("\n", "<BR>"));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.ok), new Runnable() {
            @Override
            public void run() {
                errorDialog = null;
            }
        });
        errorDialog = (AlertDialog) builder.build();
        errorDialog.show();
    }

    /**
     * Asks twice before a copy-once programme is downloaded; onConfirm runs after both answers are
     * yes. Cancelling makes button clickable again. Callers need not be on the UI thread.
     */
    static void askCopyOnce(final Activity activity, final View button, final Runnable onConfirm) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new MessageDialog(activity, activity.getString(R.string.alert_download_copyonce_content),
                        new MessageDialog.MessageDialogListener() {
                            @Override
                            public void onCancel() {
                                enable(button);
                            }

                            @Override
                            public void onConfirm() {
                                new MessageDialog(activity, activity.getString(R.string.alert_confirm_download_copyonce_content),
                                        new MessageDialog.MessageDialogListener() {
                                            @Override
                                            public void onCancel() {
                                                enable(button);
                                            }

                                            @Override
                                            public void onConfirm() {
                                                onConfirm.run();
                                            }
                                        }).show();
                            }
                        }).show();
            }
        });
    }

    /** The row may be off screen, in which case there is no button to enable. */
    private static void enable(View button) {
        if (button != null) {
            button.setClickable(true);
        }
    }

    /**
     * Adds item to the watch-later list ("rec" as type 0, "channel" as type 1; other types are not
     * sent). The reply's message, or the failure text, is shown; a plain success shows nothing.
     */
    static void requestWatchLater(final Fragment fragment, DigaApiClient api, MediaItem item,
            final RecListFragment2.ResultCallback messageSink) {
        String category;
        if ("rec".equals(item.type)) {
            category = "0";
        } else if ("channel".equals(item.type)) {
            category = "1";
        } else {
            return;
        }
        final LoadingDialog dialog = new LoadingDialog(fragment.getActivity());
        dialog.show();
        int position = Integer.parseInt(item.position);
        api.addWatchLater(category, item.requestId, item.title, position < 0 ? 0 : position, item.deviceId,
                new DigaApiClient.JsonCallback() {
                    @Override
                    public void onResponse(int resultCode, JSONObject json) {
                        dialog.dismiss();
                        String message = null;
                        try {
                            if (resultCode != 1) {
                                message = fragment.getString(R.string.add_watch_later_failed);
                            } else if (json.getString("status").equals("OK")) {
                                message = json.has("watchlater_msg") ? json.getString("watchlater_msg") : null;
                            } else {
                                message = json.getString("error_msg");
                                if (message.isEmpty()) {
                                    message = fragment.getString(R.string.add_watch_later_failed);
                                }
                            }
                        } catch (Exception e) {
                            message = fragment.getString(R.string.add_watch_later_failed);
                        }
                        if (message != null) {
                            messageSink.onResult(message);
                        }
                    }
                });
    }

    /**
     * Shows a row's download state: 1 and 2 a progress bar, 3 a disabled download button, 4 the
     * error icon, other states an enabled download button.
     */
    static void showTransferState(View downloadButton, ProgressBar progressBar, View errorIcon, int state, int progress) {
        downloadButton.setVisibility(state == 1 || state == 2 || state == 4 ? View.INVISIBLE : View.VISIBLE);
        downloadButton.setEnabled(state != 3);
        progressBar.setVisibility(state == 1 || state == 2 ? View.VISIBLE : View.INVISIBLE);
        progressBar.setProgress(state == 2 ? progress : (state == 3 ? 100 : 0));
        errorIcon.setVisibility(state == 4 ? View.VISIBLE : View.INVISIBLE);
    }

    /** Date and time (in Tokyo, as the search and watch-later lists show them) and channel line of a programme row. */
    static String describe(Fragment fragment, ScheduleEntry entry) {
        String date = AppUtils.createTokyoFormat(fragment.getString(R.string.wal_date_format))
                .format(new Date(entry.startMillis));
        return entry.endTimeText == null ? date : date + " " + entry.endTimeText;
    }

    /**
     * Adapter of the one list: the series while none is open, else the open series' programmes,
     * each with its overflow menu and download button.
     */
    class ItemMenuHandler extends BaseAdapter {
        final RecListFragment fragment = RecListFragment.this;

        @Override
        public int getCount() {
            return openSummary == null ? summaries.size() : openSummary.programs.size();
        }

        @Override
        public Object getItem(int position) {
            return openSummary == null ? summaries.get(position) : openSummary.programs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : getActivity().getLayoutInflater().inflate(R.layout.allreclist_list_cell, parent, false);
            TextView title = (TextView) view.findViewById(R.id.program_title);
            TextView extraInfo = (TextView) view.findViewById(R.id.program_extrainfo);
            view.findViewById(R.id.program_devicename).setVisibility(View.GONE);
            view.findViewById(R.id.program_reserve).setVisibility(View.GONE);
            view.findViewById(R.id.program_errordetect_img).setVisibility(View.GONE);
            view.findViewById(R.id.program_detail).setVisibility(View.GONE);
            if (openSummary == null) {
                final SummaryItem item = summaries.get(position);
                view.setTag(item);
                title.setText(item.summary.sortKey);
                extraInfo.setText(item.summary.title);
                view.findViewById(R.id.program_unviewed_img).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.program_btn_layout).setVisibility(View.GONE);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isClickAllowed()) {
                            lastClickTime = System.currentTimeMillis();
                            openSummary(item);
                        }
                    }
                });
                return view;
            }
            final RecItemHolder holder = openSummary.programs.get(position);
            view.setTag(holder);
            title.setText(holder.entry.startTimeText);
            extraInfo.setText(describe(fragment, holder.entry));
            view.findViewById(R.id.program_unviewed_img).setVisibility(holder.entry.hasSubtitle ? View.INVISIBLE : View.VISIBLE);
            view.findViewById(R.id.program_btn_layout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.btn_download_Layout).setVisibility(holder.entry.isRepeat ? View.VISIBLE : View.INVISIBLE);
            final View downloadButton = view.findViewById(R.id.btn_download_img);
            showTransferState(downloadButton, (ProgressBar) view.findViewById(R.id.btn_download_progress),
                    view.findViewById(R.id.btn_error_img), holder.transferState, holder.transferProgress);
            OverflowMenuClickListener menuListener = new OverflowMenuClickListener(this, holder);
            view.setOnClickListener(menuListener);
            view.findViewById(R.id.program_menu).setOnClickListener(menuListener);
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isClickAllowed()) {
                        lastClickTime = System.currentTimeMillis();
                        new Thread(new DevicePlayTask(fragment, holder)).start();
                    }
                }
            });
            return view;
        }
    }

    // Accessors for the helper classes of this screen.

    static View getRootView(RecListFragment fragment) {
        return fragment.rootView;
    }

    static AlertDialog getLoadingDialog(RecListFragment fragment) {
        return fragment.loadingDialog;
    }

    static void setLoadingDialog(RecListFragment fragment, AlertDialog dialog) {
        fragment.loadingDialog = dialog;
    }

    static MOJApplication getApp(RecListFragment fragment) {
        return (MOJApplication) fragment.getActivity().getApplication();
    }

    static RecActionListener getActionHandler(RecListFragment fragment) {
        return fragment.actionHandler;
    }

    static String getDeviceId(RecListFragment fragment) {
        return fragment.deviceId;
    }

    static DigaApiClient getRemoteApi(RecListFragment fragment) {
        return getApp(fragment).getDigaApiClient();
    }

    static void setPendingTask(RecListFragment fragment, BaseApiRequest task) {
        fragment.pendingTask = task;
    }

    static DownloadTaskHandler getDownloadManager(RecListFragment fragment) {
        return getApp(fragment).getDownloadTaskHandler();
    }

    static ListView getContentList(RecListFragment fragment) {
        return fragment.listView;
    }

    static ListView getSummaryList(RecListFragment fragment) {
        return fragment.listView;
    }

    static ItemMenuHandler getProgramAdapter(RecListFragment fragment) {
        return fragment.programAdapter;
    }

    static TextView getEmptyText(RecListFragment fragment) {
        return fragment.emptyText;
    }

    static View getLoadingOverlay(RecListFragment fragment) {
        return fragment.loadingOverlay;
    }

    static ArrayList<SummaryItem> getSummaries(RecListFragment fragment) {
        return fragment.summaries;
    }

    static int getNextOffset(RecListFragment fragment) {
        return fragment.nextOffset;
    }

    static void setNextOffset(RecListFragment fragment, int offset) {
        fragment.nextOffset = offset;
    }

    static int getTabOffset(RecListFragment fragment) {
        return fragment.tabOffset;
    }

    static void setTabOffset(RecListFragment fragment, int offset) {
        fragment.tabOffset = offset;
    }

    static int getLoadedCount(RecListFragment fragment) {
        return fragment.loadedCount;
    }

    static void setLoadedCount(RecListFragment fragment, int count) {
        fragment.loadedCount = count;
    }

    static int getTotalCount(RecListFragment fragment) {
        return fragment.totalCount;
    }

    static void setTotalCount(RecListFragment fragment, int count) {
        fragment.totalCount = count;
    }

    static ImageView getThumbnail(RecListFragment fragment) {
        return fragment.thumbnail;
    }

    static View getHeaderView(RecListFragment fragment) {
        return fragment.headerView;
    }

    /** The header's loading indicator, shown until the thumbnail is there. */
    static View getFloatingButton(RecListFragment fragment) {
        return fragment.floatingButton;
    }

    static ThumbnailTaskHandler getThumbnailTaskHandler(RecListFragment fragment) {
        return getApp(fragment).getThumbnailTaskHandler();
    }

    /** Runs a thumbnail request once the recorder's status poll is idle. */
    static DeviceScanner getRenderControl(RecListFragment fragment) {
        return getApp(fragment).getDeviceScanner();
    }

    /**
     * The recorder connection as the connection manager reports it (as ThumbnailTaskHandler reads
     * it): 1 remote, 2 connecting, 3 local, other values none.
     */
    static int getRenderState(RecListFragment fragment) {
        return getApp(fragment).getConnectionManager().getStatus();
    }

    /** The phone's player; no live thumbnail is requested while it plays. */
    static DlnaPlayerController getStatusMonitor(RecListFragment fragment) {
        return getApp(fragment).getDlnaPlayerController();
    }

    static boolean isSummaryLoading(RecListFragment fragment) {
        return fragment.summaryLoading;
    }

    static void setSummaryLoading(RecListFragment fragment, boolean loading) {
        fragment.summaryLoading = loading;
    }

    /** Shows the recorder image in place of a thumbnail; no genre has an image of its own. */
    static void loadCategoryThumbnail(final RecListFragment fragment, String genre) {
        fragment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fragment.thumbnail.setImageResource(R.drawable.ic_diga);
                fragment.floatingButton.setVisibility(View.GONE);
                fragment.thumbnail.setVisibility(View.VISIBLE);
            }
        });
    }

    /** Id of the finished download of item, or 0 when there is none. */
    static int findExistingDownload(RecListFragment fragment, MediaItem item, String recType) {
        return getDownloadManager(fragment).findRecordIdByKey(recType, item, 2);
    }

    static WeakReference<RecItemHolder> getSelectedProgramRef(RecListFragment fragment) {
        return fragment.selectedProgramRef;
    }

    static void setSelectedProgramRef(RecListFragment fragment, WeakReference<RecItemHolder> ref) {
        fragment.selectedProgramRef = ref;
    }

    static boolean isClickAllowed(RecListFragment fragment) {
        return fragment.isClickAllowed();
    }

    static void setLastClickTime(RecListFragment fragment, long time) {
        fragment.lastClickTime = time;
    }

    static void addToWatchLater(final RecListFragment fragment, MediaItem item) {
        requestWatchLater(fragment, getRemoteApi(fragment), item, new RecListFragment2.ResultCallback() {
            @Override
            public void onResult(String message) {
                fragment.showMessage(null, message);
            }
        });
    }

    static void confirmCopyOnce(RecListFragment fragment, View button, Runnable onConfirm) {
        askCopyOnce(fragment.getActivity(), button, onConfirm);
    }

    static void showMessage(RecListFragment fragment, String title, String message) {
        fragment.showMessage(title, message);
    }

    /** Marks the series' programmes with a finished download (state 3) to play from it. */
    static void updateDownloadState(RecListFragment fragment, SummaryItem item) {
        for (int i = 0; i < item.programs.size(); i++) {
            item.programs.get(i).locked = item.programs.get(i).transferState == 3;
        }
    }

    /**
     * Builds the overflow menu for one recording row. The shown dialog is stored in the fragment so
     * each entry can dismiss it.
     */
    class OverflowMenuClickListener implements View.OnClickListener {

        final RecListFragment.RecItemHolder holder;
        final RecListFragment.ItemMenuHandler menu;

        OverflowMenuClickListener(RecListFragment.ItemMenuHandler menu, RecListFragment.RecItemHolder holder) {
            this.menu = menu;
            this.holder = holder;
        }

        @Override
        public void onClick(View view) {
            // Clicks are ignored unless the fragment allows them. The time recorded here feeds the
            // next check.
            if (RecListFragment.isClickAllowed(this.menu.fragment)) {
                RecListFragment.setLastClickTime(this.menu.fragment, System.currentTimeMillis());
                View subMenuView = this.menu.fragment.getActivity().getLayoutInflater().inflate(R.layout.reclist_list_submenu, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this.menu.fragment.getActivity());
                builder.setView(subMenuView).setOnCancelListener(new MenuCancelListener(this));
                // Stored before the entry listeners are attached, because each of them dismisses this
                // dialog.
                RecListFragment.setLoadingDialog(this.menu.fragment, builder.show());
                subMenuView.findViewById(R.id.overflow_play_top).setOnClickListener(new PlayTopClickListener(this));
                View deviceItem = subMenuView.findViewById(R.id.overflow_play_device);
                // The device entry starts as GONE and is shown only for unlocked rows.
                deviceItem.setVisibility(8);
                if (!this.holder.locked) {
                    DeviceRecord selectedDevice = RecListFragment.getApp(this.menu.fragment).findRendererItem();
                    // With a selected device, the entry carries its name. A device with a null
                    // friendly name leaves the entry hidden.
                    if (selectedDevice != null) {
                        String deviceName = selectedDevice.session.getFriendlyName();
                        if (deviceName != null) {
                            ((TextView) deviceItem).setText(this.menu.fragment.getString(R.string.wal_submenu_play_dev, new Object[]{deviceName}));
                            deviceItem.setVisibility(0);
                        }
                    } else {
                        ((TextView) deviceItem).setText(this.menu.fragment.getString(R.string.playback_on_playback_device));
                        deviceItem.setVisibility(0);
                    }
                }
                // The listener is attached even when the entry stays hidden.
                deviceItem.setOnClickListener(new PlayDeviceClickListener(this));
                // Delete and edit title are never offered from this menu.
                subMenuView.findViewById(R.id.overflow_delete_content).setVisibility(8);
                subMenuView.findViewById(R.id.overflow_edit_title).setVisibility(8);
                subMenuView.findViewById(R.id.overflow_add_wal).setOnClickListener(new AddWalClickListener(this));
                subMenuView.findViewById(R.id.overflow_cancel).setOnClickListener(new CancelClickListener(this));
                // Gravity 80 is Gravity.BOTTOM, applied to the window of the dialog already shown.
                WindowManager.LayoutParams lparam = RecListFragment.getLoadingDialog(this.menu.fragment).getWindow().getAttributes();
                lparam.gravity = 80;
                RecListFragment.getLoadingDialog(this.menu.fragment).getWindow().setAttributes(lparam);
            }
        }
    }
}
