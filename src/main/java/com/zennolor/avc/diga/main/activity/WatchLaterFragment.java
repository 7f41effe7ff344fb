/*
 * Shows a watch later list and a play history list as two tabs that share one ListView, empty text
 * and loading overlay, which onTabChanged moves into the selected tab before swapping adapters and
 * reloading. onCreateView must run before anything else, since it fetches the application services
 * and builds the views, lists and adapters the other methods use. activate registers the listeners
 * and loads the current tab, and deactivate removes them. Watch later rows come from the server or
 * a stored copy and are matched with local downloads, while play history interleaves server
 * history with played downloads by recency.
 */
package com.zennolor.avc.diga.main.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.utility.FloatingButton;
import com.zennolor.avc.diga.main.utility.SwipeAndShareView;
import com.zennolor.avc.diga.moj.R;

import app.remote.BaseApiRequest;
import app.remote.RemoteApi;
import app.remote.DigaApiClient;
import app.remote.StatusMonitor;
import app.remote.WatchLaterSettingsParser;

import app.dlc.ContentRecord;
import app.dlc.DownloadTaskHandler;

import app.parse.ConnectionState;
import app.parse.MediaItem;
import app.parse.MediaItem.RendererInfo;

import app.ui.AppUtils;
import app.ui.LoadingDialog;
import app.ui.MessageDialog;
import app.ui.WebDialogBuilder;

import app.device2.DeviceRecord;
import app.epg.model.OptionList;
import app.epg.model.PlayHistoryRecord;
import app.epg.model.WatchLaterItem;

import dmr.control.DmrController;

import app.dlna.control.DlnaManager;



import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the tab change listener and the header click listener itself, so onCreateView
 * registers this instance for the tab host and the three header images.
 */
public class WatchLaterFragment extends Fragment
        implements TabHost.OnTabChangeListener, View.OnClickListener {

    /**
     * Callbacks into the host for playing, opening pages and controlling the renderer.
     * setController must be called before any row, header or banner is tapped, because the
     * handlers call these methods without a null check.
     */
    public interface WatchLaterController {
        void refresh();
        void onErrorClick2();
        /**
         * Called with a playType of 0 or a download record id found through DownloadTaskHandler.
         * The renderer is null when a downloaded history row is played or a watch later row is
         * played outside network mode.
         */
        void playRecord(MediaItem item, ConnectionState renderer, int playType);
        void openDetail2(ConnectionState renderer, String detailUrl);
        /**
         * Called only from the swipe panel's select handler, with the item's position parsed as an
         * integer as the second argument.
         */
        void dispatchCommand(int controlId, int sourceType, int action, ConnectionState target, MediaItem item);
        void showControl(String source);
        void openRendererChooser();
        /**
         * Receives the transaction id kept as the tag of the error banner when its close button is
         * pressed.
         */
        void dismissError2(String tranId);
    }

    /**
     * Static, so it is shared by every instance of the fragment. It is cleared when a device crawl
     * starts or reports progress, and set by showCrawlingError. While it is true,
     * onCrawlingFinished leaves the crawl banner showing its error and scheduleCrawlPoll waits
     * 3000 ms instead of 1000 ms.
     */
    private static boolean crawlingDone;

    /**
     * Application services, all looked up once in onCreateView and used without null checks
     * afterwards.
     */
    private MOJApplication app = null;
    private DlnaManager dlnaManager = null;
    private DownloadTaskHandler downloadTaskHandler = null;
    private DmrController dmrController = null;
    private DigaApiClient requestApi = null;
    private StatusMonitor statusMonitor = null;
    /**
     * Set by setCurrentRenderer and passed to the controller for detail pages and the side menu.
     * The settings button reads its settingUrl value in network mode.
     */
    private ConnectionState currentRenderer = null;
    private TabHost tabHost;
    private TabWidget tabWidget;
    private TextView emptyText = null;
    private ListView listView = null;
    /**
     * Both adapters wrap the two lists below directly, so adding to or clearing watchLaterItems or
     * playHistoryItems changes the rows once notifyDataSetChanged is called.
     */
    private WatchLaterAdapter watchLaterAdapter = null;
    private PlayHistoryAdapter playHistoryAdapter = null;
    /**
     * Non-null while the message dialog from showMessageDialogDirect is open. A second message
     * that arrives while one is open is dropped rather than queued.
     */
    private AlertDialog alertDialog = null;
    private AlertDialog.Builder dialogBuilder = null;
    /**
     * Parsed from takeoutQuality with Integer.valueOf in populateWatchLater. It stays 0 until a
     * list has been parsed and keeps the last value when a later load fails.
     */
    private int totalCount = 0;
    private ArrayList<WatchLaterEntry> watchLaterItems = null;
    private ArrayList<PlayHistoryEntry> playHistoryItems = null;
    private FloatingButton controlButton;
    private String controlSource;
    /**
     * True between activate and deactivate. Load requests made while it is false only set
     * needsWatchLaterRefresh or needsPlayHistoryRefresh so that activate loads later, and
     * updateItemView does nothing while it is false.
     */
    private boolean active = false;
    /**
     * Starts true so the first activate on the watch later tab loads the list even without
     * showCrawling.
     */
    private boolean needsWatchLaterRefresh = true;
    private boolean needsPlayHistoryRefresh = false;
    /**
     * Chosen by activate. When false the list is read from the stored JSON, and the detail,
     * settings and update buttons, the row tap and the history tab open the renderer chooser. Long
     * presses and the overflow menu on watch later rows do nothing.
     */
    private boolean networkMode = true;
    /**
     * Containers of the two tabs. onTabChanged moves the shared list, empty text and overlay into
     * one of them and empties the other.
     */
    private RelativeLayout watchLaterTab;
    /**
     * Header button that starts a crawl. It is disabled from the first crawlNextDevice until
     * onCrawlingFinished.
     */
    private ImageView updateImage = null;
    private RelativeLayout playHistoryTab;
    /**
     * Banner with a message line and a progress line. It is shown while a device crawl runs and
     * stays up with an error text when one fails.
     */
    private RelativeLayout crawlingLayout;
    private FrameLayout loadingLayout = null;
    /**
     * The overflow menu dialog. The menu listener classes set and read it through setDialog and
     * getDialog, and onStop cancels it.
     */
    private AlertDialog dialog = null;
    private int tabSelectedColor;
    private int tabNormalColor;
    /**
     * Both tabs are given the selected size in onCreateView. tabTextSize is only exposed through
     * getTabTextSize.
     */
    private float tabSelectedTextSize = 15.f;
    private float tabTextSize = 14.f;
    /**
     * These indexes match the order in which onCreateView adds the two tabs.
     */
    private final int watchLaterTabIndex = 0;
    private final int playHistoryTabIndex = 1;
    /**
     * Non-null while the matching copy-once confirmation is showing. The first one also stops a
     * second confirmation sequence from opening on top of a running one.
     */
    private MessageDialog firstConfirmDialog = null;
    private MessageDialog secondConfirmDialog = null;

    private final String zeroValue = "0";
    /**
     * Time in ms of the last accepted click. isClickAllowed rejects clicks within 500 ms of it,
     * and the click handlers update it after passing that check.
     */
    private long lastClickTime = 0;

    /**
     * Keys and values read from the JSON replies in addToWatchLater and the crawl callbacks.
     * crawlJobCode picks the crawl's own record among the status records, and completeProgress
     * stops the status polling.
     */
    private final String statusKey = "status";
    private final String errorCodeKey = "error_code";
    private final String errorMsgKey = "error_msg";
    private final String tranIdKey = "tranId";
    private final String jobKey = "job";
    private final String recordKey = "record";
    private final String resultKey = "result";
    private final String okValue = "OK";
    private final String ngValue = "NG";
    private final String crawlJobCode = "090";
    private final String progressKey = "progress";
    private final String startProgress = "0%";
    private final String completeProgress = "100%";

    /**
     * Banner showing a failed transaction. Its tag holds the id of the transaction shown, which
     * onTransactionDone compares and the close button passes to dismissError2.
     */
    private RelativeLayout errorStatusLayout = null;
    /**
     * Registered in activate and removed in deactivate, so the banner follows transaction results
     * only while the fragment is active.
     */
    private StatusMonitor.TransactionListener remoteListener = new StatusMonitor.TransactionListener() {
        @Override
        public void onRefresh() {

        }

        @Override
        public void onTransactionDone(String transactionId) {
            // The banner is hidden only if it is on screen and its tag matches the finished
            // transaction. Any error from the tag cast or compare is swallowed, leaving the banner
            // as it is.
            if (true == errorStatusLayout.isShown()) {
                try {
                    String tag = (String) errorStatusLayout.getTag();
                    if ((tag != null) && tag.equals(transactionId)) {
                        hideWithScale(errorStatusLayout);
                    }
                }
                catch (Exception e) {

                }
            }
        }

        @Override
        public void onTransactionsUpdated(ArrayList<StatusMonitor.TransactionRecord> items) {
            for (int index = 0; index < items.size(); ++index) {
                StatusMonitor.TransactionRecord item = items.get(index);
                // Only the first transaction without oldFlag whose result is not "OK" is shown.
                // Later items wait for the next update.
                if ((!item.oldFlag) && (!item.result.equals("OK"))) {
                    TextView text =
                            (TextView) errorStatusLayout.findViewById(R.id.error_text);
                    text.setText(item.result);
                    errorStatusLayout.setTag(item.id);
                    // A banner that is already visible only gets its text and tag replaced,
                    // without replaying the show animation.
                    if (false == errorStatusLayout.isShown()) {
                        showWithScale(errorStatusLayout);
                    }
                    break;
                }
            }
        }
    };

    /**
     * The panel opened by a long press on a row. While swiping is true, row and list touches are
     * forwarded to it and the list stops scrolling until the finger is lifted or closeSubScreen
     * runs.
     */
    private SwipeAndShareView swipeShareView = null;
    private boolean swiping = false;

    /**
     * Supplied by the host through setController.
     */
    private WatchLaterController controller = null;
    /**
     * Registered with DownloadTaskHandler while active. For each task update it checks every
     * pairing-enabled entry that has media for a download record with the updated id, and copies
     * the state, progress and message into the first matching entry's fields.
     */
    private DownloadTaskHandler.TaskListener recordListener =
            new DownloadTaskHandler.TaskListener() {
                @Override
                public void onTaskUpdated(int id, MediaItem item,
                                          int stateCode, int progress, String statusString) {
                    for (int i = 0; i < watchLaterItems.size(); ++i) {
                        WatchLaterEntry program = watchLaterItems.get(i);
                        if ((program.item.media != null) && (program.pairingEnabled)) {
                            OptionList pairItem =
                                    app.findDevice(program.item.deviceId);
                            pairItem.getValueById(totalCount);
                            ArrayList<ContentRecord> records =
                                    downloadTaskHandler.fetchRecordList(program.item.type,
                                            program.item.media);
                            if (records != null) {
                                for (int recIndex = 0; recIndex < records.size(); ++recIndex) {
                                    ContentRecord rec = records.get(recIndex);
                                    if (rec.id == id) {
                                        program.downloadState = stateCode;
                                        program.downloadProgress = progress;
                                        program.downloadMessage = statusString;
                                        // Rows are tagged with their entry in getView, so a null
                                        // view means the entry is not bound to a visible cell. Its
                                        // stored state is then picked up the next time getView
                                        // binds it.
                                        View view = listView.findViewWithTag(program);
                                        if (view != null) {
                                            watchLaterAdapter.notifyDataSetChanged();
                                            listView.invalidate();
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            };

    /**
     * Index into app.getItems() of the next device to crawl. A value of 0 means no crawl has
     * started, which onClick checks before starting one. onCrawlingFinished resets it.
     */
    private int crawlIndex = 0;
    /**
     * Handles of the running crawl start request and crawl status request, cancelled and cleared
     * in onStop despite their names.
     */
    private BaseApiRequest watchLaterRequest = null;
    private BaseApiRequest playHistoryRequest = null;
    /**
     * Callbacks of the current crawl start and status poll, replaced on each new request.
     */
    private RemoteApi.StatusCallback crawlCallback = null;
    private DigaApiClient.RecordingCallback crawlStatusCallback = null;

    /**
     * Shows the floating control button while the renderer controller reports a non-zero id and
     * hides it when the id is 0.
     */
    private DmrController.IdListener stateListener = new DmrController.IdListener() {
        @Override
        public void onIdChanged(int state) {
            if (state != 0) {
                controlButton.setVisibility(View.VISIBLE);
            } else {
                controlButton.setVisibility(View.GONE);
            }
        }
    };

    private SwipeAndShareView.EventListener swipeListener =
            new SwipeAndShareView.EventListener() {
                @Override
                public void onShow() {
                }

                @Override
                public void onSelect(int itemId, int controlId, Object param) {
                    // Only item 0 is handled, and a missing MediaItem parameter is ignored.
                    if (itemId != 0) {
                        return;
                    }
                    MediaItem paramItem = (MediaItem) param;
                    if (paramItem == null) {
                        return;
                    }

                    // The connection state is built from the item's string form, the same way the
                    // row click handlers build it.
                    ConnectionState paramPairing =
                            new ConnectionState(paramItem.toString());
                    // Control 1 forwards a command with the item's position parsed as an integer,
                    // so the position must be numeric. Control 2 adds the item to the watch later
                    // list, and other controls do nothing.
                    if (controlId == 1) {
                        controller.dispatchCommand(
                                itemId, Integer.valueOf(paramItem.position),
                                controlId,
                                paramPairing, paramItem);
                    } else if (controlId == 2) {
                        addToWatchLater(paramItem);
                    }
                }

                @Override
                public void onHide() {
                }
            };

    /**
     * Shows at most one message dialog at a time. While alertDialog is set, further calls are
     * dropped, and the OK button clears the field so the next message can appear. Must run on the
     * UI thread.
     */
    private void showMessageDialogDirect(String title, String content) {
        if (alertDialog == null) {
            WebDialogBuilder builder =
                    new WebDialogBuilder(getActivity());
            builder.setContent(title, content);
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new Runnable() {
                        @Override
                        public void run() {
                            alertDialog = null;
                        }
                    });
            alertDialog = (AlertDialog) builder.build();
            alertDialog.show();
        }
    }

    /**
     * Posts to the UI thread through the activity when called from another thread, so the API
     * callbacks can use it without knowing their thread.
     */
    private void showMessageDialogSafe(final String title, final String content) {
        if (isMainThread()) {
            showMessageDialogDirect(title, content);
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showMessageDialogDirect(title, content);
                }
            });
        }
    }

    /**
     * Maps item type "rec" to category "0" and "channel" to "1" and ignores other types without a
     * request. It then sends the add request behind a loading dialog.
     */
    private void addToWatchLater(final MediaItem item) {
        String category = null;

        if (item.type.equals("rec")) {
            category = "0";
        } else if (item.type.equals("channel")) {
            category = "1";
        } else {
            return;
        }

        final LoadingDialog loadingDialog = new LoadingDialog(getActivity());
        loadingDialog.show();

        // The item's position is sent as the duration and floored at 0, so a position of "-5"
        // sends 0.
        int duration = Integer.parseInt(item.position);
        if (duration < 0) {
            duration = 0;
        }

        requestApi.addWatchLater(category, item.requestId, item.title,
                duration, item.deviceId,
                new DigaApiClient.JsonCallback() {
                    @Override
                    public void onResponse(int action, JSONObject result) {
                        // The loading dialog is dismissed first, on every reply path.
                        loadingDialog.dismiss();

                        String warningMessage = null;
                        // Action 1 with status OK shows only the optional watchlater_msg, so a
                        // success without that key shows nothing. A non-OK status shows error_msg,
                        // or the generic failure text when it is empty. A missing error_code or
                        // error_msg key throws into the catch, which gives the generic text, as
                        // does any other action.
                        if (action == 1) {
                            try {
                                String status = result.getString(statusKey);
                                if (status.equals(okValue)) {
                                    if (result.has("watchlater_msg")) {
                                        warningMessage = result.getString("watchlater_msg");
                                    }
                                } else {
                                    String msg = null;
                                    result.getString(errorCodeKey);
                                    msg = result.getString(errorMsgKey);
                                    if (msg == null || msg.isEmpty()) {
                                        msg = getString(R.string.add_watch_later_failed);
                                    }
                                    warningMessage = msg;
                                }
                            }
                            catch (Exception e) {
                                warningMessage = getString(R.string.add_watch_later_failed);
                            }
                        } else {
                            warningMessage = getString(R.string.add_watch_later_failed);
                        }

                        if (warningMessage != null) {
                            showMessageDialogDirect(null, warningMessage);
                        }
                    }
                });
    }

    /**
     * Ends a crawl in every way it can stop: all devices visited, the fragment gone inactive, or
     * action 3 from a request. The banner is removed unless it shows an error. crawlIndex is reset
     * so the update button can start a new crawl, the button is re-enabled, and the visible tab is
     * reloaded if active.
     */
    private void onCrawlingFinished() {
        if (crawlingDone != true) {
            hideWithScale(crawlingLayout);
        }
        crawlIndex = 0;
        updateImage.setEnabled(true);
        if (active) {
            int currentTab = tabHost.getCurrentTab();
            if (currentTab == watchLaterTabIndex) {
                loadWatchLater();
            } else if (currentTab == playHistoryTabIndex) {
                loadPlayHistory();
            }
        }
    }

    /**
     * A view that is not currently VISIBLE is left untouched.
     */
    private void hideWithScale(final View view) {
        if (view.getVisibility() == View.VISIBLE) {
            // The Y scale shrinks from 1 to 0 over 100 ms while X stays 1. fillAfter is false, so
            // the view is not held collapsed, and setting it GONE at the end removes it from the
            // layout.
            Animation animation = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f);
            animation.setDuration(100);
            animation.setFillAfter(false);
            animation.setFillBefore(true);
            animation.setFillEnabled(true);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation anim) {
                    view.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation anim) {
                }

                @Override
                public void onAnimationStart(Animation anim) {
                }
            });
            view.startAnimation(animation);
        }
    }

    /**
     * Makes the view VISIBLE before it grows from zero height to full height over 100 ms. A view
     * that is already visible is left alone, so callers can invoke this on every update.
     */
    private void showWithScale(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
            Animation animation = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f);
            animation.setDuration(100);
            animation.setFillAfter(false);
            animation.setFillBefore(true);
            animation.setFillEnabled(true);
            view.startAnimation(animation);
        }
    }

    /**
     * Returns the session device id of entry index in app.getItems(), or null once index reaches
     * the list size, which is how crawlNextDevice detects the end. With 2 devices, indexes 0 and 1
     * return ids and 2 returns null.
     */
    private String getDeviceIdAt(int index) {
        List list = app.getItems();
        return index < list.size() ? ((DeviceRecord) list.get(index)).session.getDeviceId() : null;
    }

    /**
     * Tries the device's option values in OptionList.PRIORITY_ORDER and asks the download handler
     * for a record of the item under each, stopping at the first non-zero id. It returns 0 when
     * the device has neither audio nor video, when no option value is set, or when nothing
     * matches.
     */
    private int checkRecordingStatus(MediaItem mediaObj, String deviceId) {
        int recordingStatus = 0;

        OptionList profile = app.findDevice(deviceId);
        if ((profile.getHasAudio()) || (profile.getHasVideo())) {
            for (int optionIndex = 0; optionIndex < OptionList.PRIORITY_ORDER.length;
                 ++optionIndex) {
                String optionValue =
                        profile.getValueById(OptionList.PRIORITY_ORDER[optionIndex]);
                if (optionValue != null) {
                    recordingStatus =
                            downloadTaskHandler.findRecordIdFor(mediaObj,
                                    optionValue,
                                    2);
                    if (recordingStatus != 0) {
                        break;
                    }
                }
            }
        }

        return recordingStatus;
    }

    /**
     * Shows the loading overlay and requests the play history. The callback hides the overlay on
     * every outcome. A failed request shows the fixed failure text, and a non-OK status shows the
     * server's description.
     */
    private void loadPlayHistory() {
        loadingLayout.setVisibility(View.VISIBLE);
        RemoteApi.RecordCallback2 callback = new RemoteApi.RecordCallback2() {
            @Override
            public void onResult(int action, String status,
                                 String resultCode,
                                 String description,
                                 ArrayList<PlayHistoryRecord> historyItems) {

                if (action != 1) {
                    loadingLayout.setVisibility(View.INVISIBLE);
                    description = getString(R.string.get_playhistory_list_failed);
                    showMessageDialogSafe(null, description);
                    return;
                }

                if (!status.equals(okValue)) {
                    loadingLayout.setVisibility(View.INVISIBLE);
                    showMessageDialogSafe(null, description);
                    return;
                }

                // Both lists are rebuilt from scratch on each successful load.
                playHistoryItems.clear();
                playHistoryAdapter.clear();

                ArrayList<ContentRecord> dlcItems =
                        downloadTaskHandler.listRecordsByStatus();
                PlayHistoryRecord historyRecord = null;
                ContentRecord downloadedRecord = null;
                Long programEndHistory = 0L;
                Long programEndDownloaded = 0L;

                int dlcIndex = 0;
                int historyIndex = 0;

                // At most 50 passes run. Each pass consumes exactly one record, either by skipping
                // a record whose device the application does not know or by taking one of the two
                // heads. Skipped records count toward the 50, so fewer rows can appear even when
                // more records exist.
                for (int i = 0; i < 50; i++) {
                    downloadedRecord = (dlcIndex < dlcItems.size())
                                        ? dlcItems.get(dlcIndex)
                                        : null;
                    if (downloadedRecord != null) {
                        if (app.findItemById(downloadedRecord.deviceId) == null) {
                            ++dlcIndex;
                            continue;
                        }
                    }

                    historyRecord = (historyIndex < historyItems.size())
                                    ? historyItems.get(historyIndex)
                                    : null;
                    if (historyRecord != null) {
                        if (app.findItemById(historyRecord.deviceId) == null) {
                            ++historyIndex;
                            continue;
                        }
                    }

                    if ((historyRecord == null) && (downloadedRecord == null)) {
                        break;
                    }

                    // Times are compared only when both heads exist. With one list exhausted both
                    // stay 0, and the null checks below decide.
                    programEndHistory = 0L;
                    programEndDownloaded = 0L;
                    if ((historyRecord != null) && (downloadedRecord != null)) {
                        // History playedAt is parsed as a number directly. The download's
                        // lastPlayTime is formatted as a Tokyo timestamp, stripped of T and cut to
                        // its first 14 characters, so both values compare as numbers of the same
                        // length.
                        programEndHistory = Long.valueOf(historyRecord.playedAt);
                        programEndDownloaded = Long.valueOf(AppUtils.formatTokyoTimestamp(downloadedRecord.lastPlayTime).
                                                      replaceAll("T", "").substring(0, 14));
                    }

                    // A downloaded record wins when it is the only one left or is at least as new.
                    // Otherwise a history record wins when it is the only one left or is strictly
                    // newer.
                    if ((downloadedRecord != null) &&
                            ((programEndHistory <= programEndDownloaded) || (historyRecord == null))) {
                        // A downloaded record that was never played (lastPlayTime of 0) is
                        // consumed without being listed.
                        if (downloadedRecord.lastPlayTime != 0L) {
                            addRecordedItem(downloadedRecord);
                        }
                        ++dlcIndex;
                    } else if ((historyRecord != null) &&
                              ((programEndHistory > programEndDownloaded) || (downloadedRecord == null))) {
                        addPlayHistoryItem(historyRecord);
                        ++historyIndex;
                    }
                }

                // An empty result hides the list and shows the tab's empty text instead. The
                // overlay is hidden last.
                playHistoryAdapter.notifyDataSetChanged();
                listView.invalidate();
                if (playHistoryAdapter.getCount() == 0) {
                    emptyText.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                } else {
                    emptyText.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }
                loadingLayout.setVisibility(View.INVISIBLE);
            }
        };

        app.getDigaApiClient().getPlayHistory(callback);
    }

    /**
     * Every path below ends by hiding the loading overlay, either directly on failure or at the
     * end of populateWatchLater.
     */
    private void loadWatchLater() {
        loadingLayout.setVisibility(View.VISIBLE);
        // Network mode fetches the list remotely. Otherwise the list is parsed from the JSON the
        // application returns from getWatchLaterList.
        if (networkMode) {
            RemoteApi.SettingsCallback callback = new RemoteApi.SettingsCallback() {
                @Override
                public void onResult(int action, JSONObject result) {
                    // A failed request leaves the current rows in place, because the lists are
                    // cleared only after a successful parse.
                    if (action != 1) {
                        loadingLayout.setVisibility(View.INVISIBLE);
                        String message = getString(R.string.get_watch_later_list_failed);
                        showMessageDialogSafe(null, message);
                        return;
                    }

                    WatchLaterSettingsParser parser =
                            new WatchLaterSettingsParser();
                    WatchLaterSettingsParser.WatchLaterSettingsResult settings =
                            parser.parseWatchLater(result);
                    // A non-OK status shows the parser's error message and also keeps the existing
                    // rows.
                    if (!settings.status.equals(okValue)) {
                        loadingLayout.setVisibility(View.INVISIBLE);
                        showMessageDialogSafe(null, settings.errorMessage);
                        return;
                    }

                    watchLaterItems.clear();
                    watchLaterAdapter.clear();
                    // The whole raw response is stored as the offline copy of the list (read back
                    // through getWatchLaterList) before the rows are built.
                    app.setWatchLaterList(result.toString());

                    populateWatchLater(settings);
                }
            };
            app.getDigaApiClient().getWatchLaterList(callback);
        } else {
            // An error while reading or parsing the stored JSON skips the clear and calls
            // populateWatchLater with null. That only refreshes the empty text, the list
            // visibility and the overlay.
            try {
                String jsonString = app.getWatchLaterList();
                JSONObject responseJson = new JSONObject(jsonString);
                WatchLaterSettingsParser parser =
                        new WatchLaterSettingsParser();
                WatchLaterSettingsParser.WatchLaterSettingsResult result =
                        parser.parseWatchLater(responseJson);
                watchLaterItems.clear();
                watchLaterAdapter.clear();
                populateWatchLater(result);
            }
            catch (Exception e) {
                populateWatchLater(null);
            }
        }
    }

    /**
     * Turns the parsed items into rows. An entry is pairing-enabled when its device has video for
     * a channel item or audio for any other item, and only those entries are matched with local
     * downloads. A null argument skips the building entirely.
     */
    private void populateWatchLater(WatchLaterSettingsParser.WatchLaterSettingsResult settings) {
        if (settings != null) {
            // totalCount is kept in a field because the download lookups below and in the adapters
            // pass it to getValueById.
            totalCount = Integer.valueOf(settings.takeoutQuality);
            for (int i = 0; i < settings.items.size(); ++i) {
                WatchLaterItem result = settings.items.get(i);
                WatchLaterEntry program = new WatchLaterEntry();
                program.item = result;
                OptionList pairItem = app.findDevice(result.deviceId);
                Boolean supportsPairing = false;
                if (program.item.type.equals("channel")) {
                    supportsPairing = pairItem.getHasVideo();
                } else {
                    supportsPairing = pairItem.getHasAudio();
                }
                if (supportsPairing) {
                    program.pairingEnabled = true;
                } else {
                    program.pairingEnabled = false;
                }
                program.id = result.watchLaterId;

                String recordedFlag = result.diskType;
                // Only a disk type of exactly "1" marks the entry as "2". Null or any other
                // value gives "0".
                program.recordState = ((recordedFlag != null) && recordedFlag.equals("1")) ? "2" : "0";
                program.remark = result.diskId;

                if (program.pairingEnabled) {
                    // A pairing-enabled entry for which getValueById returns null is left out of
                    // the list entirely. The continue skips the add at the end of the loop.
                    if (pairItem.getValueById(totalCount) == null) {
                        continue;
                    }
                    // Looks for the first local download of this item. The positions are
                    // reconciled only when one exists and the server position is not negative.
                    ContentRecord dlcContent = downloadTaskHandler.findFirstRecord(
                            program.item.type,
                            program.item.media,
                            2);
                    // The download's resume-point update time is formatted and cut to 14 digits,
                    // then compared with the server's positionUpdatedAt. When the server time is
                    // as new or newer, the server position is written into the download record
                    // with a deadline.
                    if (dlcContent != null && Integer.valueOf(program.item.position) >= 0) {
                        String formated = AppUtils.formatTokyoTimestamp(
                                dlcContent.updateWalResumePoint);
                        Long programEndHistory = AppUtils.parseLong(
                                formated.replaceAll("T", "")
                                .substring(0, 14));
                        Long programEndDownloaded =
                                Long.valueOf(AppUtils.parseLong(result.positionUpdatedAt));
                        if (programEndDownloaded >= programEndHistory) {
                            // positionUpdatedAt must hold at least 14 characters. Its first 8 and
                            // next 6 are joined with T and given a +0900 offset before parsing, so
                            // "12345678901234" becomes "12345678T901234+0900".
                            long expiry = AppUtils.parseTokyoTime(
                                result.positionUpdatedAt.substring(0, 8) + "T" +
                                result.positionUpdatedAt.substring(8, 14) + "+0900");
                            downloadTaskHandler.recordDeadline(
                                    dlcContent.id,
                                    Integer.valueOf(result.position),
                                    expiry);
                        } else {
                            // When the local download is newer, the row shows its position
                            // instead. resumePoint is in milliseconds, so 90500 becomes "90"
                            // seconds, for both the item and its media.
                            program.item.position = String.valueOf(
                                    dlcContent.resumePoint / 1000);
                            program.item.media.position = String.valueOf(
                                    dlcContent.resumePoint / 1000);
                        }
                    }
                }
                // Entries without pairing, and pairing entries that passed the null check, are
                // added here. The adapter shows them after the notifyDataSetChanged below.
                watchLaterItems.add(program);
            }
        }

        watchLaterAdapter.notifyDataSetChanged();
        listView.invalidate();
        if (watchLaterAdapter.getCount() == 0) {
            emptyText.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
        loadingLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Accepts a click only more than 500 ms after lastClickTime. It does not update the time
     * itself, so each caller sets lastClickTime after a successful check. With the last click at
     * 1000 ms, a click at 1500 ms is rejected and one at 1501 ms accepted.
     */
    private boolean isClickAllowed() {
        long currentTime = System.currentTimeMillis();
        boolean result = false;

        if (currentTime > (lastClickTime + 500)) {
            result = true;
        }

        return result;
    }

    /**
     * Compares the calling thread with the main looper's thread.
     */
    static boolean isMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    /**
     * Wraps a server history record as a row. When the media has renderer info, the bit with value
     * 2 is cleared from its numeric ctrlType in place, so "7" becomes "5". showControlPanel later
     * passes that value to the swipe panel.
     */
    private void addPlayHistoryItem(PlayHistoryRecord record) {
        PlayHistoryEntry program = new PlayHistoryEntry();
        RendererInfo info = record.media.rendererInfo;
        if (info != null) {
            final int ctrlType = Integer.valueOf(info.ctrlType);
            final int newCtrlType = ctrlType & ~2;
            record.media.rendererInfo.ctrlType = String.valueOf(newCtrlType);
        }
        program.record = record;
        program.downloaded = false;
        program.historyId = record.historyId;
        program.contentId = 0;
        playHistoryItems.add(program);
    }

    /**
     * Builds a history record from a local download so it can be listed beside server history. It
     * has no history id or detail URL, and its pairing status of "0" lets the row play. The
     * record's position keeps the raw resumePoint, while the media item gets resumePoint / 1000,
     * so 90500 gives "90500" and "90".
     */
    private void addRecordedItem(ContentRecord dlcItem) {
        PlayHistoryEntry program = new PlayHistoryEntry();
        PlayHistoryRecord history = new PlayHistoryRecord();
        history.historyId = null;
        history.deviceId = dlcItem.deviceId;
        history.pairingStatus = "0";
        history.startTime = AppUtils.formatTokyoTimestamp(dlcItem.startMillis);
        history.title = dlcItem.title;
        history.duration = String.valueOf(dlcItem.duration);
        history.position = String.valueOf(dlcItem.resumePoint);
        history.detailUrl = null;
        history.playedAt = AppUtils.formatTokyoTimestamp(dlcItem.lastPlayTime);
        MediaItem item = new MediaItem();
        item.setFromRecord(dlcItem);
        item.position = String.valueOf(dlcItem.resumePoint / 1000);
        history.media = item;
        program.record = history;
        program.downloaded = true;
        program.historyId = null;
        // A non-zero contentId is what the detail and play handlers test to treat the row as a
        // local download.
        program.contentId = dlcItem.id;
        playHistoryItems.add(program);
    }

    // Asks twice for confirmation before a copy-once download; runs the action if both are confirmed
    private void showCopyOnceConfirm(final View dv, final Runnable action) {
        // Runs on the UI thread. If firstConfirmDialog is set, a sequence is already open and the
        // call is dropped. Cancelling either dialog makes the passed view clickable again, and the
        // action runs only after both confirmations.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (firstConfirmDialog != null) {
                    return;
                }
                firstConfirmDialog =
                        new MessageDialog(
                                getActivity(),
                                getString(R.string.alert_download_copyonce_content),
                                new MessageDialog.MessageDialogListener() {
                                    @Override
                                    public void onConfirm() {
                                        // Cleared before the second dialog opens, so onStop
                                        // dismisses only the dialog that is actually showing.
                                        firstConfirmDialog = null;
                                        secondConfirmDialog =
                                                new MessageDialog(
                                                        getActivity(),
                                                        getString(R.string.alert_confirm_download_copyonce_content),
                                                        new MessageDialog.MessageDialogListener() {
                                                            @Override
                                                            public void onConfirm() {
                                                                secondConfirmDialog = null;
                                                                action.run();
                                                            }

                                                            @Override
                                                            public void onCancel() {
                                                                dv.setClickable(true);
                                                                secondConfirmDialog = null;
                                                            }
                                                        });
                                        secondConfirmDialog.show();
                                    }

                                    @Override
                                    public void onCancel() {
                                        dv.setClickable(true);
                                        firstConfirmDialog = null;
                                    }
                                });
                firstConfirmDialog.show();
            }
        });
    }

    /**
     * Marks the crawl as failed and writes the description, or the default error text for null,
     * into the banner's progress line, leaving the banner up. The failed state slows the next
     * scheduleCrawlPoll to 3000 ms and stops onCrawlingFinished from hiding the banner.
     */
    private void showCrawlingError(String description) {
        crawlingDone = true;

        if (description != null) {
            TextView messageTxt =
                    (TextView) crawlingLayout.findViewById(R.id.wal_crawling_progress);
            messageTxt.setText(description);
        }
        else {
            TextView messageTxt =
                    (TextView) crawlingLayout.findViewById(R.id.wal_crawling_progress);
            messageTxt.setText(R.string.crawling_default_error_message);
        }

        crawlingLayout.invalidate();
    }

    /**
     * Crawls devices in app.getItems() order, one request at a time. It takes the device at
     * crawlIndex, advances the index and clears the error flag, then shows the banner with the
     * device's name and 0% before starting the request. With two devices it crawls indexes 0 and
     * 1, and the third call finishes.
     */
    private void crawlNextDevice() {
        updateImage.setEnabled(false);

        String deviceId = getDeviceIdAt(crawlIndex);
        if (deviceId != null) {
            ++crawlIndex;
            crawlingDone = false;

            String selectedDeviceName = null;
            selectedDeviceName = app.findItemById(deviceId).session.getFriendlyName();
            String progressString = startProgress;
            String message = getString(R.string.wal_crawling_device,selectedDeviceName);
            String progress = getString(R.string.wal_crawling_progress,progressString);
            TextView messageTxt =
                    (TextView) crawlingLayout.findViewById(R.id.wal_crawling_message);
            messageTxt.setText(message);
            TextView progressTxt =
                    (TextView) crawlingLayout.findViewById(R.id.wal_crawling_progress);
            progressTxt.setText(progress);

            showWithScale(crawlingLayout);
            startCrawlRequest(deviceId);
        } else {
            onCrawlingFinished();
        }
    }

    /**
     * Action 1 with status OK moves on to polling that transaction. A non-OK status or action 2
     * shows the error and schedules the next device. Action 3 finishes the whole crawl, and any
     * other action returns with nothing scheduled. A JSON error on action 1 falls out of the catch
     * to the scheduling call at the end without showing an error.
     */
    private void startCrawlRequest(String deviceId) {
        crawlCallback = new RemoteApi.StatusCallback() {
            @Override
            public void onResult(int action, JSONObject result) {
                String description = null;

                if (action == 1) {
                    try {
                        String status = result.getString(statusKey);
                        if (okValue.equals(status)) {
                            String tranId = result.getString(tranIdKey);
                            pollCrawlStatus(tranId);
                            return;
                        }
                        if (result.has(errorMsgKey)) {
                            description = result.getString(errorMsgKey);
                        }
                        showCrawlingError(description);
                        scheduleCrawlPoll();
                        return;
                    }
                    catch (Exception e) {
                    }
                }
                else if (action == 3) {
                    onCrawlingFinished();
                    return;
                }
                else if (action == 2) {
                    showCrawlingError(null);
                }
                else {
                    return;
                }
                scheduleCrawlPoll();
            }
        };

        // The handle is kept so onStop can cancel the request.
        watchLaterRequest =
                requestApi.startJsonRequest(deviceId, crawlCallback);
    }

    /**
     * An inactive fragment ends the crawl at once. Otherwise the next device is crawled after 1000
     * ms, or 3000 ms after an error. new Handler() binds to the calling thread's looper, so this
     * must run on a thread that has one.
     */
    private void scheduleCrawlPoll() {
        if (active == false) {
            onCrawlingFinished();
            return;
        }

        int pollInterval;

        if (crawlingDone != true) {
            pollInterval = 1000;
        }
        else {
            pollInterval = 3000;
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                crawlNextDevice();
            }
        }, pollInterval);
    }

    /**
     * Queries the status records and looks for the one whose tranId matches and whose job is the
     * crawl job. An OK job result updates the progress line, and any other result is shown as the
     * error. If the matched record reported a progress other than 100%, the query repeats after 10
     * seconds. Otherwise, including when no record matched, the crawl moves on to the next device.
     */
    private void pollCrawlStatus(final String tranId) {
        crawlStatusCallback = new DigaApiClient.RecordingCallback() {
            @Override
            public void onResponse(int action, JSONObject result) {
                String progress = null;

                if (action == 1) {
                    try {
                        String status = result.getString(statusKey);
                        if (status.equals(okValue)) {
                            JSONArray items = result.getJSONArray(recordKey);
                            // Ends up as the tranId of the last record examined. A repeat poll
                            // only happens after a match, and then it equals tranId.
                            String finalTranId = "";

                            for (int itemIndex = 0; itemIndex < items.length(); ++itemIndex) {
                                JSONObject item = items.getJSONObject(itemIndex);
                                finalTranId = item.getString(tranIdKey);
                                String job = item.getString(jobKey);
                                if ((tranId.equals(finalTranId)) && (job.equals(crawlJobCode))) {
                                    String jobResult = item.getString(resultKey);
                                    if (jobResult.equals(okValue)) {
                                        crawlingDone = false;
                                        progress = item.getString(progressKey);
                                        TextView messageTxt =
                                                (TextView) crawlingLayout.findViewById(R.id.wal_crawling_progress);
                                        messageTxt.setText(getString(R.string.wal_crawling_progress,progress));
                                        crawlingLayout.invalidate();
                                    } else {
                                        showCrawlingError(jobResult);
                                    }
                                    break;
                                }
                            }

                            // A progress of "40%" schedules another poll in 10000 ms, while "100%"
                            // or no progress at all moves on.
                            if ((progress != null) && (!progress.equals(completeProgress))) {
                                final String finalTranId2 = finalTranId;
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        pollCrawlStatus(finalTranId2);
                                    }
                                }, 10000);
                                return;
                            }
                        }
                        else {
                            String description = null;
                            if (result.has(errorMsgKey)) {
                                description = result.getString(errorMsgKey);
                            }
                            showCrawlingError(description);
                        }
                        scheduleCrawlPoll();
                        return;
                    }
                    catch (Exception e) {

                    }
                }
                else if (action == 3) {
                    onCrawlingFinished();
                    return;
                }
                else if (action == 2) {
                    showCrawlingError(null);
                }
                else {
                    return;
                }

                scheduleCrawlPoll();
            }
        };

        // Kept so onStop can cancel the pending status request.
        playHistoryRequest =
                requestApi.startInfoRequest(crawlStatusCallback);
    }

    // Sets the status icon and the download controls of a watch later cell
    private void updateItemView(View view) {
        // Does nothing while inactive. The entry's reservationId picks the case. Without one, a
        // titleId starting with TR or CR marks the row as recorded. RR shows a reservation icon
        // and the future-program marker, NN shows only the marker, and any other id shows no icon.
        if (active) {
            WatchLaterEntry tag = (WatchLaterEntry) view.getTag();
            ImageView statusImg = (ImageView) view.findViewById(R.id.wal_program_st);
            int downloadMode = app.getAutoDownloadSetting();
            WatchLaterItem item = tag.item;
            String reservationId = item.reservationId;
            int iconId;
            boolean recorded;
            boolean futureProgram;

            if (reservationId == null) {
                String titleId = item.titleId;
                if ((titleId != null) && (!titleId.isEmpty())) {
                    if (tag.item.titleId.startsWith("TR")) {
                        // The mochidashi icon variant is chosen only when pairing is enabled and
                        // the auto download setting is 1.
                        iconId = (tag.pairingEnabled && (downloadMode == 1))
                                ? R.drawable.title_rokuga_zumi_mochidashi
                                : R.drawable.title_rokuga_zumi;
                        recorded = true;
                    } else if (!tag.item.titleId.startsWith("CR")) {
                        iconId = 0;
                        recorded = false;
                    } else {
                        iconId = (tag.pairingEnabled && (downloadMode == 1))
                                ? R.drawable.title_rokuga_zumi_mochidashi
                                : R.drawable.title_rokuga_zumi;
                        recorded = true;
                    }
                } else {
                    iconId = 0;
                    recorded = false;
                }
                view.findViewById(R.id.wal_future_program).setVisibility(View.GONE);
                futureProgram = false;
            } else if (reservationId.startsWith("RR")) {
                if (tag.pairingEnabled && (downloadMode == 1)) {
                    iconId = R.drawable.title_yoyaku_zumi_mochidashi;
                } else {
                    iconId = R.drawable.title_yoyaku_zumi_rokuga;
                }
                view.findViewById(R.id.wal_future_program).setVisibility(View.VISIBLE);
                recorded = false;
                futureProgram = false;
            } else if (tag.item.reservationId.startsWith("NN")) {
                view.findViewById(R.id.wal_future_program).setVisibility(View.VISIBLE);
                futureProgram = true;
                iconId = 0;
                recorded = false;
            } else {
                view.findViewById(R.id.wal_future_program).setVisibility(View.GONE);
                iconId = 0;
                recorded = false;
                futureProgram = false;
            }

            View downloadLayout = view.findViewById(R.id.wal_download_Layout);
            View downloadImg = view.findViewById(R.id.wal_download_img);
            View detailImg = view.findViewById(R.id.wal_detail_img);
            View errorImg = view.findViewById(R.id.wal_error_img);
            View downloadProgress = view.findViewById(R.id.wal_download_progress);

            // Rows with an icon are enabled, and for recorded rows downloadState picks the
            // download controls. States 1, 2 and 5 show the progress bar: 1 at 0, 2 at the entry's
            // progress, and 5 unclickable. State 3 shows a disabled download button, 4 shows the
            // error image, and 6 re-enables the download button.
            if (iconId != 0) {
                if (recorded) {
                    int downloadState = tag.downloadState;
                    if (downloadState == 1) {
                        downloadLayout.setVisibility(View.VISIBLE);
                        downloadImg.setVisibility(View.INVISIBLE);
                        detailImg.setEnabled(true);
                        detailImg.setVisibility(View.VISIBLE);
                        errorImg.setVisibility(View.INVISIBLE);
                        downloadProgress.setEnabled(true);
                        downloadProgress.setClickable(true);
                        downloadProgress.setVisibility(View.VISIBLE);
                        ((ProgressBar) downloadProgress).setProgress(0);
                        iconId = R.drawable.title_mochidashi_chu;
                    } else if (downloadState == 2) {
                        downloadLayout.setVisibility(View.VISIBLE);
                        downloadImg.setVisibility(View.INVISIBLE);
                        detailImg.setEnabled(true);
                        detailImg.setVisibility(View.VISIBLE);
                        errorImg.setVisibility(View.INVISIBLE);
                        downloadProgress.setEnabled(true);
                        downloadProgress.setClickable(true);
                        downloadProgress.setVisibility(View.VISIBLE);
                        ((ProgressBar) downloadProgress).setProgress(tag.downloadProgress);
                        iconId = R.drawable.title_mochidashi_chu;
                    } else if (downloadState == 3) {
                        downloadLayout.setVisibility(View.VISIBLE);
                        downloadImg.setEnabled(false);
                        downloadImg.setVisibility(View.VISIBLE);
                        detailImg.setEnabled(true);
                        detailImg.setVisibility(View.VISIBLE);
                        errorImg.setVisibility(View.INVISIBLE);
                        downloadProgress.setVisibility(View.INVISIBLE);
                        ((ProgressBar) downloadProgress).setProgress(0);
                        iconId = R.drawable.title_mochidashi_zumi;
                    } else if (downloadState == 5) {
                        downloadLayout.setVisibility(View.VISIBLE);
                        downloadImg.setVisibility(View.INVISIBLE);
                        detailImg.setEnabled(true);
                        detailImg.setVisibility(View.VISIBLE);
                        errorImg.setVisibility(View.INVISIBLE);
                        downloadProgress.setEnabled(false);
                        downloadProgress.setClickable(false);
                        downloadProgress.setVisibility(View.VISIBLE);
                        iconId = R.drawable.title_mochidashi_chu;
                    } else if (downloadState == 6) {
                        iconId = (downloadMode == 1)
                                ? R.drawable.title_rokuga_zumi_mochidashi
                                : R.drawable.title_rokuga_zumi;
                        downloadLayout.setVisibility(View.VISIBLE);
                        downloadImg.setEnabled(true);
                        downloadImg.setClickable(true);
                        errorImg.setVisibility(View.INVISIBLE);
                        downloadImg.setVisibility(View.VISIBLE);
                        detailImg.setEnabled(true);
                        detailImg.setVisibility(View.VISIBLE);
                        downloadProgress.setVisibility(View.INVISIBLE);
                        ((ProgressBar) downloadProgress).setProgress(0);
                    } else if (downloadState == 4) {
                        iconId = (downloadMode == 1)
                                ? R.drawable.title_rokuga_zumi_mochidashi
                                : R.drawable.title_rokuga_zumi;
                        downloadLayout.setVisibility(View.VISIBLE);
                        downloadImg.setVisibility(View.INVISIBLE);
                        detailImg.setEnabled(true);
                        detailImg.setVisibility(View.VISIBLE);
                        errorImg.setVisibility(View.VISIBLE);
                        downloadProgress.setVisibility(View.INVISIBLE);
                        ((ProgressBar) downloadProgress).setProgress(0);
                    } else {
                        // Any other state looks the download up by key. An existing record shows
                        // the same controls as state 3. Otherwise a pairing-enabled row gets an
                        // active download button and a row without pairing gets none.
                        int taskId;
                        if (tag.pairingEnabled) {
                            app.findDevice(tag.item.deviceId).getValueById(totalCount);
                            taskId = downloadTaskHandler.findRecordIdByKey(tag.item.type,
                                    tag.item.media, 2);
                        } else {
                            taskId = 0;
                        }
                        if (taskId != 0) {
                            downloadLayout.setVisibility(View.VISIBLE);
                            downloadImg.setEnabled(false);
                            downloadImg.setVisibility(View.VISIBLE);
                            detailImg.setEnabled(true);
                            detailImg.setVisibility(View.VISIBLE);
                            errorImg.setVisibility(View.INVISIBLE);
                            downloadProgress.setVisibility(View.INVISIBLE);
                            ((ProgressBar) downloadProgress).setProgress(0);
                            iconId = R.drawable.title_mochidashi_zumi;
                        } else {
                            if (tag.pairingEnabled) {
                                iconId = (downloadMode == 1)
                                        ? R.drawable.title_rokuga_zumi_mochidashi
                                        : R.drawable.title_rokuga_zumi;
                                downloadLayout.setVisibility(View.VISIBLE);
                                downloadImg.setEnabled(true);
                                downloadImg.setClickable(true);
                                downloadImg.setVisibility(View.VISIBLE);
                            } else {
                                downloadLayout.setVisibility(View.INVISIBLE);
                                downloadImg.setEnabled(false);
                                downloadImg.setVisibility(View.INVISIBLE);
                                iconId = R.drawable.title_rokuga_zumi;
                            }
                            detailImg.setEnabled(true);
                            detailImg.setVisibility(View.VISIBLE);
                            errorImg.setVisibility(View.INVISIBLE);
                            downloadProgress.setVisibility(View.INVISIBLE);
                            ((ProgressBar) downloadProgress).setProgress(0);
                        }
                    }
                } else {
                    downloadLayout.setVisibility(View.INVISIBLE);
                    downloadImg.setEnabled(false);
                    downloadImg.setVisibility(View.VISIBLE);
                    detailImg.setEnabled(true);
                    detailImg.setVisibility(View.VISIBLE);
                    downloadProgress.setVisibility(View.INVISIBLE);
                    ((ProgressBar) downloadProgress).setProgress(0);
                }
                statusImg.setImageDrawable(ContextCompat.getDrawable(getActivity(), iconId));
                statusImg.setVisibility(View.VISIBLE);
                view.findViewById(R.id.linearLayout).setEnabled(true);
                view.setEnabled(true);
            } else {
                statusImg.setImageDrawable(null);
                statusImg.setVisibility(View.GONE);
                downloadLayout.setVisibility(View.INVISIBLE);
                downloadImg.setEnabled(false);
                downloadImg.setVisibility(View.VISIBLE);
                detailImg.setEnabled(futureProgram);
                detailImg.setVisibility(View.VISIBLE);
                downloadProgress.setVisibility(View.INVISIBLE);
                view.findViewById(R.id.linearLayout).setEnabled(futureProgram);
                view.setEnabled(futureProgram);
            }
            view.invalidate();
        }
    }

    /**
     * With showCrawling true, the watch later list is loaded even when inactive or on the history
     * tab. Otherwise an inactive fragment defers the load to the next activate, and an active one
     * reloads only while the watch later tab is shown.
     */
    public void refreshOnSelect(boolean showCrawling) {
        if (showCrawling) {
            loadWatchLater();
        } else {
            if (active == false) {
                needsWatchLaterRefresh = true;
                return;
            }
            if (tabHost.getCurrentTab() == watchLaterTabIndex) {
                loadWatchLater();
            }
        }
    }

    /**
     * Clears both pending-refresh flags, so only refresh requests made while inactive make the
     * next activate reload. It removes the three listeners that activate registered, so the two
     * calls must come in pairs. Running requests and dialogs are left to onStop.
     */
    public void deactivate() {
        active = false;
        needsWatchLaterRefresh = false;
        needsPlayHistoryRefresh = false;

        downloadTaskHandler.removeTaskListener(recordListener);
        dmrController.removeListener(stateListener);
        statusMonitor.removeListener(remoteListener);
        controlSource = null;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * True while the swipe-and-share panel of a long-pressed row is on screen.
     */
    public boolean isSubScreenShown() {
        return (swipeShareView != null) && (swipeShareView.getVisibility() == View.VISIBLE);
    }

    /**
     * Hides the swipe-and-share panel, as the back key does, and lets the list scroll again.
     */
    public void closeSubScreen() {
        swipeShareView.resetViews();
        swiping = false;
        listView.setVerticalScrollBarEnabled(true);
    }

    public void requestControllerRefresh() {
        controller.refresh();
    }

    public void setController(WatchLaterController controller) {
        this.controller = controller;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Handles the three header images. Outside network mode, settings and update open the renderer
     * chooser. In network mode, settings opens the renderer's settingUrl page, and update starts a
     * crawl only while crawlIndex is 0, so taps during a running crawl are ignored. The menu image
     * expects the host activity to be a MOJBrowserActivity.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.wal_menu_img) {
            MOJBrowserActivity activity = (MOJBrowserActivity) getActivity();
            if (activity != null) {
                activity.openSideMenu(currentRenderer);
            }
        } else if (viewId == R.id.wal_setting_img) {
            if (networkMode) {
                String url = currentRenderer.getValue("settingUrl");
                controller.openDetail2(currentRenderer, url);
                return;
            }
            controller.openRendererChooser();
        } else if (viewId == R.id.wal_update_img) {
            if (networkMode) {
                if (crawlIndex == 0) {
                    crawlNextDevice();
                }
                return;
            }
            controller.openRendererChooser();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Tab 0 is the watch later tab, which is shown first.
        int currentTab = 0;
        View rootView =
                inflater.inflate(R.layout.fragment_watch_later,
                                 container, false);

        app = (MOJApplication) getActivity().getApplication();
        dlnaManager = app.getDlnaManager();
        requestApi = app.getDigaApiClient();
        downloadTaskHandler = app.getDownloadTaskHandler();
        dmrController = app.getDmrController();
        statusMonitor = app.getStatusMonitor();

        ImageView menuImg =
                (ImageView) rootView.findViewById(R.id.wal_menu_img);
        menuImg.setOnClickListener(this);
        ImageView settingImg =
                (ImageView) rootView.findViewById(R.id.wal_setting_img);
        settingImg.setOnClickListener(this);
        updateImage =
                (ImageView) rootView.findViewById(R.id.wal_update_img);
        updateImage.setOnClickListener(this);
        crawlingLayout =
                (RelativeLayout) rootView.findViewById(R.id.wal_crawling);
        watchLaterItems = new ArrayList<WatchLaterEntry>();
        emptyText =
                (TextView) rootView.findViewById(R.id.wal_program_list_nocontents);
        listView =
                (ListView) rootView.findViewById(R.id.wal_program_list);
        watchLaterAdapter = new WatchLaterAdapter(getActivity(),
                                                  watchLaterItems);
        listView.setAdapter(watchLaterAdapter);
        // The list forwards every touch to the swipe panel. While a long press has the panel open,
        // moves are consumed so the list does not scroll. The lift, cancel or outside event that
        // ends the gesture clears swiping and re-enables the scroll bar.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                swipeShareView.onTouch(null, motionEvent);
                int action = motionEvent.getAction();

                if ((action == MotionEvent.ACTION_UP) ||
                    (action == MotionEvent.ACTION_CANCEL) ||
                    (action == MotionEvent.ACTION_OUTSIDE)) {
                    if (swiping) {
                        swiping = false;
                        listView.setVerticalScrollBarEnabled(true);
                        return true;
                    }
                    return false;
                }

                return swiping;
            }
        });
        playHistoryItems = new ArrayList<PlayHistoryEntry>();
        playHistoryAdapter = new PlayHistoryAdapter(getActivity(),
                                                    playHistoryItems);
        tabHost = (TabHost) rootView.findViewById(R.id.tabHost);
        loadingLayout = (FrameLayout) rootView.findViewById(R.id.wal_loading);
        tabSelectedColor =
                ContextCompat.getColor(getActivity(), R.color.white);
        tabNormalColor =
                ContextCompat.getColor(getActivity(), R.color.menu_blue2);
        // A TabHost found by id needs setup before tabs can be added.
        tabHost.setup();
        // Tab tags are the localized tab labels, and onTabChanged identifies the tab by comparing
        // against the same strings.
        TabHost.TabSpec watchLaterTabSpec =
                tabHost.newTabSpec(getString(R.string.added_content_list));
        watchLaterTabSpec.setIndicator(getString(R.string.added_content_list));
        watchLaterTabSpec.setContent(R.id.wal_program_tab);
        tabHost.addTab(watchLaterTabSpec);
        TabHost.TabSpec playHistoryTabSpec =
                tabHost.newTabSpec(getString(R.string.play_history_list));
        playHistoryTabSpec.setIndicator(getString(R.string.play_history_list));
        playHistoryTabSpec.setContent(R.id.play_history_tab);
        tabHost.addTab(playHistoryTabSpec);
        // The change listener is registered only after this, so selecting the initial tab triggers
        // no load. activate does the first load.
        tabHost.setCurrentTab(currentTab);
        tabWidget = tabHost.getTabWidget();
        watchLaterTab =
                (RelativeLayout) rootView.findViewById(R.id.wal_program_tab);
        playHistoryTab =
                (RelativeLayout) rootView.findViewById(R.id.play_history_tab);
        tabWidget.getChildTabViewAt(watchLaterTabIndex).setBackgroundResource(R.drawable.wal_tabbg_color);
        tabWidget.getChildTabViewAt(watchLaterTabIndex).setFocusable(false);
        tabWidget.getChildTabViewAt(playHistoryTabIndex).setBackgroundResource(R.drawable.wal_tabbg_color);
        tabWidget.getChildTabViewAt(playHistoryTabIndex).setFocusable(false);
        TextView tab =
                (TextView) tabWidget.getChildTabViewAt(watchLaterTabIndex).findViewById(android.R.id.title);
        tab.setTextColor(tabSelectedColor);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP , tabSelectedTextSize);
        tab = (TextView) tabWidget.getChildTabViewAt(playHistoryTabIndex).findViewById(android.R.id.title);
        tab.setTextColor(tabNormalColor);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP , tabSelectedTextSize);
        tabHost.setOnTabChangedListener(this);
        // Outside network mode, a touch on the history tab opens the renderer chooser and is
        // consumed, so that tab cannot be selected. In network mode the touch passes through.
        tabWidget.getChildTabViewAt(playHistoryTabIndex)
                 .setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consumed = false;
                if (networkMode == false) {
                    controller.openRendererChooser();
                    consumed = true;
                }
                return consumed;
            }
        });
        swipeShareView =
                (SwipeAndShareView) rootView.findViewById(R.id.swipe_and_share_view_on_wal);
        swipeShareView.setEventListener(swipeListener);
        controlButton =
                (FloatingButton) rootView.findViewById(R.id.wal_renderer_control_button);
        controlButton.setContent(0,
                                    getString(R.string.play_control),
                                    R.drawable.fbtn_control_m);
        controlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // controlSource is whatever activate last passed in, and it becomes null after
                // deactivate.
                controller.showControl(controlSource);
            }
        });
        errorStatusLayout =
                (RelativeLayout) rootView.findViewById(R.id.error_status);
        View text =
                errorStatusLayout.findViewById(R.id.error_text);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controller.onErrorClick2();
            }
        });
        View close =
                errorStatusLayout.findViewById(R.id.error_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the tag is unset or not a String, the error is swallowed and dismissError2 is
                // not called.
                try {
                    final String tranId = (String) errorStatusLayout.getTag();
                    controller.dismissError2(tranId);
                }
                catch (Exception e) {

                }
            }
        });

        return rootView;
    }

    /**
     * Cancels the message, menu and confirmation dialogs and the pending crawl requests, and
     * clears their fields. A leftover alertDialog or firstConfirmDialog would otherwise make the
     * next message or confirmation be dropped. The listeners stay registered until deactivate.
     */
    @Override
    public void onStop() {
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
        if (alertDialog != null) {
            alertDialog.cancel();
            alertDialog = null;
        }
        if (watchLaterRequest != null) {
            watchLaterRequest.cancel();
            watchLaterRequest = null;
        }
        if (playHistoryRequest != null) {
            playHistoryRequest.cancel();
            playHistoryRequest = null;
        }
        if (firstConfirmDialog != null) {
            firstConfirmDialog.dismiss();
            firstConfirmDialog = null;
        }
        if (secondConfirmDialog != null) {
            secondConfirmDialog.dismiss();
            secondConfirmDialog = null;
        }
        super.onStop();
    }

    /**
     * The list, empty text and overlay are single views moved between the two tab containers. The
     * other container is emptied first, then the views are added to the selected one, the adapter
     * and empty text are switched, and that tab's list is reloaded.
     */
    @Override
    public void onTabChanged(String tabId) {
        TextView wlTab =
                (TextView) tabWidget.getChildTabViewAt(watchLaterTabIndex).findViewById(android.R.id.title);
        TextView phTab =
                (TextView) tabWidget.getChildTabViewAt(playHistoryTabIndex).findViewById(android.R.id.title);
        String watchLaterLabel = getString(R.string.added_content_list);
        if (watchLaterLabel.equals(tabId)) {
            wlTab.setTextColor(tabSelectedColor);
            phTab.setTextColor(tabNormalColor);
            playHistoryTab.removeAllViews();
            loadingLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);
            emptyText.setVisibility(View.INVISIBLE);
            watchLaterTab.addView(emptyText);
            watchLaterTab.addView(listView);
            watchLaterTab.addView(loadingLayout);
            emptyText.setText(R.string.watch_later_list_nocontents);
            listView.setAdapter(watchLaterAdapter);
            loadWatchLater();
        } else if (getString(R.string.play_history_list).equals(tabId)) {
            wlTab.setTextColor(tabNormalColor);
            phTab.setTextColor(tabSelectedColor);
            watchLaterTab.removeAllViews();
            loadingLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);
            emptyText.setVisibility(View.INVISIBLE);
            playHistoryTab.addView(emptyText);
            playHistoryTab.addView(listView);
            playHistoryTab.addView(loadingLayout);
            emptyText.setText(R.string.play_history_list_nocontents);
            listView.setAdapter(playHistoryAdapter);
            loadPlayHistory();
        }
    }

    public void setCurrentRenderer(ConnectionState renderer) {
        currentRenderer = renderer;
    }

    /**
     * Registers the listeners that deactivate removes, restores the error banner from the
     * monitor's last result, and loads the current tab when showCrawling or a pending refresh asks
     * for it.
     */
    public void activate(boolean networkMode,
                         boolean showCrawling,
                         String controlSource) {
        this.active = true;
        this.networkMode = networkMode;
        downloadTaskHandler.addTaskListener(recordListener);
        dmrController.addListener(stateListener);
        statusMonitor.addListener(remoteListener);

        StatusMonitor.LastResult status =
                statusMonitor.getLastResult();
        // The banner is restored only when both the transaction id and the result are non-empty.
        // Otherwise it is hidden.
        if ((!status.transactionId.isEmpty()) && (!status.result.isEmpty())) {
            TextView text = (TextView) errorStatusLayout.findViewById(R.id.error_text);
            text.setText(status.result);
            errorStatusLayout.setTag(status.transactionId);
            errorStatusLayout.setVisibility(View.VISIBLE);
        }
        else {
            errorStatusLayout.setVisibility(View.GONE);
        }

        this.controlSource = controlSource;

        // Offline mode always returns to the watch later tab and records it as the last screen.
        if (!networkMode) {
            tabHost.setCurrentTab(watchLaterTabIndex);
            try {
                String jsonString = null;
                JSONObject responseJson = new JSONObject();
                // Stores a small JSON object naming the watch later list as the last offline
                // screen. A JSON error is only printed.
                responseJson.put("item", "watch_later_list");
                jsonString = responseJson.toString();
                app.setOfflineLastScreen(jsonString);
            }
            catch (Exception jex) {
                jex.printStackTrace();
            }
        }

        int currentTab = tabHost.getCurrentTab();
        // In offline mode this is always the watch later tab, because of the switch above.
        if (currentTab == watchLaterTabIndex) {

            if ((showCrawling) || (needsWatchLaterRefresh)) {
                loadWatchLater();
                needsWatchLaterRefresh = false;
            }
        } else if (currentTab == playHistoryTabIndex) {
            if ((showCrawling) || (needsPlayHistoryRefresh)) {
                loadPlayHistory();
                needsPlayHistoryRefresh = false;
            }
        }

        // showCrawling also clears the error flag and animates the crawl banner away.
        if (showCrawling) {
            crawlingDone = false;
            hideWithScale(crawlingLayout);
        }
    }

    /**
     * Fills the swipe panel with the current renderer's friendly name, or null when there is none,
     * and with the item's ctrlType, its icon URL and the item itself as the extra parameter.
     * swipeListener.onSelect casts its param back to a MediaItem.
     */
    public void showControlPanel(MediaItem item) {
        DeviceRecord renderer = app.findRendererItem();
        if (renderer != null) {
            swipeShareView.setRendererFriendlyName(renderer.session.getFriendlyName());
        } else {
            swipeShareView.setRendererFriendlyName(null);
        }
        // ctrlType must be numeric. For history rows it was already masked in addPlayHistoryItem.
        swipeShareView.setCtrlType(Integer.valueOf(item.rendererInfo.ctrlType));
        swipeShareView.setIconUrl(item.rendererInfo.iconUrl);
        swipeShareView.setExtraParam(item);
        swipeShareView.show();
    }

    /**
     * Mirrors refreshOnSelect for the history tab. An inactive fragment defers the load to
     * activate, and an active one reloads only while the history tab is shown.
     */
    public void refreshHistoryIfActive() {
        if (active == false) {
            needsPlayHistoryRefresh = true;
            return;
        }

        if (tabHost.getCurrentTab() == playHistoryTabIndex) {
            loadPlayHistory();
        }
    }

    /**
     * Accessors for the listener classes of the list cells and their overflow menus, which live
     * in their own files and reach this fragment through their adapter.
     */
    static boolean checkClickAllowed(WatchLaterFragment fragment) {
        return fragment.isClickAllowed();
    }

    static void setLastClickTime(WatchLaterFragment fragment, long time) {
        fragment.lastClickTime = time;
    }

    static AlertDialog getDialog(WatchLaterFragment fragment) {
        return fragment.dialog;
    }

    static void setDialog(WatchLaterFragment fragment, AlertDialog dialog) {
        fragment.dialog = dialog;
    }

    static MOJApplication getApp(WatchLaterFragment fragment) {
        return fragment.app;
    }

    static WatchLaterController getController(WatchLaterFragment fragment) {
        return fragment.controller;
    }

    static DownloadTaskHandler getDownloadTaskHandler(WatchLaterFragment fragment) {
        return fragment.downloadTaskHandler;
    }

    static DigaApiClient getRequestApi(WatchLaterFragment fragment) {
        return fragment.requestApi;
    }

    static int getTotalCount(WatchLaterFragment fragment) {
        return fragment.totalCount;
    }

    static boolean isNetworkMode(WatchLaterFragment fragment) {
        return fragment.networkMode;
    }

    static float getTabTextSize(WatchLaterFragment fragment) {
        return fragment.tabTextSize;
    }

    static FrameLayout getLoadingLayout(WatchLaterFragment fragment) {
        return fragment.loadingLayout;
    }

    static ListView getListView(WatchLaterFragment fragment) {
        return fragment.listView;
    }

    static TextView getEmptyText(WatchLaterFragment fragment) {
        return fragment.emptyText;
    }

    static ArrayList<WatchLaterEntry> getWatchLaterItems(WatchLaterFragment fragment) {
        return fragment.watchLaterItems;
    }

    static WatchLaterAdapter getWatchLaterAdapter(WatchLaterFragment fragment) {
        return fragment.watchLaterAdapter;
    }

    static PlayHistoryAdapter getPlayHistoryAdapter(WatchLaterFragment fragment) {
        return fragment.playHistoryAdapter;
    }

    static void showMessageDialogSafe(WatchLaterFragment fragment, String title, String content) {
        fragment.showMessageDialogSafe(title, content);
    }

    static void showCopyOnceDialog(WatchLaterFragment fragment, View view, Runnable action) {
        fragment.showCopyOnceConfirm(view, action);
    }

    static void addWatchLaterItem(WatchLaterFragment fragment, MediaItem item) {
        fragment.addToWatchLater(item);
    }

    static int getRecordingStatus(WatchLaterFragment fragment, MediaItem item, String deviceId) {
        return fragment.checkRecordingStatus(item, deviceId);
    }

    /**
     * Binds play history rows. Cells are reused, so each bind sets every listener afresh and hides
     * the progress, status and download areas.
     */
    class PlayHistoryAdapter extends ArrayAdapter<PlayHistoryEntry> {
        /** The owning fragment; the listeners of the cells reach it through this field. */
        final WatchLaterFragment fragment = WatchLaterFragment.this;
        private LayoutInflater inflater;

        public PlayHistoryAdapter(Context context, ArrayList<PlayHistoryEntry> programs) {
            super(context, R.layout.wal_list_cell, programs);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {

            View cell;
            if (convertView == null) {
                cell = inflater.inflate(R.layout.wal_list_cell, null);
            } else {
                cell = convertView;
            }

            final PlayHistoryEntry entry = getItem(index);
            cell.setTag(entry);
            TextView titleTxt = (TextView) cell.findViewById(R.id.wal_text_title);
            titleTxt.setText(entry.record.title);

            ImageView overflow = (ImageView) cell.findViewById(R.id.wal_overflow_img);
            overflow.setOnClickListener(new PlayHistoryOverflowMenuListener(this, entry));

            ImageView detailImg = (ImageView) cell.findViewById(R.id.wal_detail_img);
            detailImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isClickAllowed() == false) {
                        return;
                    }

                    lastClickTime = System.currentTimeMillis();

                    // A contentId of 0 marks a server row, which opens its detail URL. A
                    // downloaded row has no detail URL and only shows a message.
                    if (entry.contentId == 0) {
                        String detailUrl = entry.record.detailUrl;
                        controller.openDetail2(currentRenderer, detailUrl);
                    } else {
                        String message = getString(R.string.dlc_content_show_detail);
                        showMessageDialogSafe(null, message);
                    }
                }
            });

            boolean detailsEnabled;
            int imageId = R.drawable.lbtn_detail_g;
            // Server rows without a URL get the grey image and a disabled button. Downloaded rows
            // keep the grey image but stay enabled, so the tap can show the message.
            if (entry.contentId == 0) {
                String detailsUrl = entry.record.detailUrl;
                if ((detailsUrl == null) || (detailsUrl.isEmpty())) {
                    detailsEnabled = false;
                } else {
                    imageId = R.drawable.lbtn_detail;
                    detailsEnabled = true;
                }
            } else {
                detailsEnabled = true;
            }

            Drawable imageDrawable = ContextCompat.getDrawable(getActivity(), imageId);
            detailImg.setImageDrawable(imageDrawable);
            detailImg.setEnabled(detailsEnabled);

            TextView extraInfoTxt = (TextView) cell.findViewById(R.id.wal_program_extrainfo);
            // startTime is parsed as Tokyo time and shown with the duration in whole minutes, so a
            // duration of "150" shows 2 minutes.
            long programEndHistory = AppUtils.parseTokyoTime(entry.record.startTime);
            String date_format = getString(R.string.wal_date_format);
            DateFormat dateFormatter = AppUtils.createTokyoFormat(date_format);
            int total = Integer.parseInt(entry.record.duration);
            int totalMinutes = total / 60;
            String durationMinutes =
                    getString(R.string.wal_duration_format_m, totalMinutes);
            extraInfoTxt.setText(dateFormatter.format(new Date(programEndHistory))
                                 + durationMinutes);

            cell.findViewById(R.id.wal_progressLayout).setVisibility(View.GONE);
            cell.findViewById(R.id.wal_program_st).setVisibility(View.GONE);
            cell.findViewById(R.id.wal_progressLayout).setVisibility(View.GONE);
            cell.findViewById(R.id.wal_download_Layout).setVisibility(View.GONE);

            View linearLayout = cell.findViewById(R.id.linearLayout);
            linearLayout.setTag(entry);
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isClickAllowed() == false) {
                        return;
                    }

                    lastClickTime = System.currentTimeMillis();
                    // Only a pairing status of "0" plays. A server row passes a connection state
                    // built from its media and looks up a local recording with
                    // checkRecordingStatus. A downloaded row passes a null state and its download
                    // id, and falls back to the lookup only when that id is 0.
                    if (entry.record.pairingStatus.equals(zeroValue)) {
                        int playType = 0;
                        ConnectionState connParams = null;
                        if (!entry.downloaded) {
                            connParams =
                                    new ConnectionState(entry.record.media.toString());
                        } else {
                            playType = entry.contentId;
                        }
                        if (playType == 0) {
                            playType = checkRecordingStatus(entry.record.media, entry.record.media.deviceId);
                        }

                        controller.playRecord(entry.record.media, connParams, playType);
                    } else {
                        final String msgContent =
                                getString(R.string.error_pairing_expired_for_play);
                        showMessageDialogSafe(null, msgContent);
                    }
                }
            });
            linearLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Downloaded rows ignore the swipe panel. Other rows forward touches to it
                    // while swiping and consume the lift, so the tap that ends a swipe does not
                    // also fire the click.
                    if (entry.downloaded) {
                        return false;
                    }

                    boolean consumed = false;
                    if (swiping) {
                        int action = motionEvent.getAction();
                        if (action == MotionEvent.ACTION_UP) {
                            view.setPressed(false);
                            consumed = true;
                        }
                        swipeShareView.onTouch(null, motionEvent);
                    }
                    return consumed;
                }
            });
            linearLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // A long press on a server row opens the swipe panel and starts swiping.
                    // Returning false leaves the touch unconsumed, and the ACTION_UP that follows
                    // is taken by the touch listener above. Downloaded rows consume the long press
                    // and do nothing.
                    if (entry.downloaded) {
                        return true;
                    }

                    showControlPanel(entry.record.media);
                    listView.setVerticalScrollBarEnabled(false);
                    swiping = true;

                    return false;
                }
            });

            return cell;
        }
    }

    /**
     * Binds watch later rows. Each pairing-enabled entry's download state is refreshed from its
     * task before updateItemView sets the status icon and download controls, which also resets the
     * controls of reused cells.
     */
    class WatchLaterAdapter extends ArrayAdapter<WatchLaterEntry> {
        /** The owning fragment; the listeners of the cells reach it through this field. */
        final WatchLaterFragment fragment = WatchLaterFragment.this;
        private LayoutInflater inflater;

        public WatchLaterAdapter(Context context, ArrayList<WatchLaterEntry> programs) {
            super(context, R.layout.wal_list_cell, programs);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {

            View cell;
            if (convertView == null) {
                cell = inflater.inflate(R.layout.wal_list_cell, null);
            } else {
                cell = convertView;
            }

            final WatchLaterEntry entry = getItem(index);
            cell.setTag(entry);

            TextView titleTxt = (TextView) cell.findViewById(R.id.wal_text_title);
            titleTxt.setText(entry.item.title);

            ImageView detailImg = (ImageView) cell.findViewById(R.id.wal_detail_img);
            detailImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isClickAllowed() == false) {
                        return;
                    }

                    lastClickTime = System.currentTimeMillis();
                    // Outside network mode, the detail button opens the renderer chooser instead
                    // of a page.
                    if (networkMode) {
                        String detailUrl = entry.item.detailUrl;
                        controller.openDetail2(currentRenderer, detailUrl);
                    } else {
                        controller.openRendererChooser();
                    }
                }
            });

            final ImageView downloadImg = (ImageView) cell
                    .findViewById(R.id.wal_download_img);
            downloadImg.setOnClickListener(new WatchLaterClickListener(this, downloadImg, entry));

            final ImageView errorImg = (ImageView) cell.findViewById(R.id.wal_error_img);
            // Shows the stored download error, then finds the errored record by key and resets its
            // task state to 0. The download button then reappears, enabled, in place of the error
            // image. The two <BR> tags separate the fixed text from the task's message in the
            // dialog content.
            errorImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isClickAllowed() == false) {
                        return;
                    }

                    lastClickTime = System.currentTimeMillis();
                    final String msgTitle =
                            getString(R.string.wal_download_error_title);
                    String msgContent = getString(R.string.wal_download_error_msg) + "<BR><BR>";
                    msgContent += entry.downloadMessage;
                    showMessageDialogSafe(msgTitle, msgContent);

                    OptionList pairItem = app.findDevice(entry.item.deviceId);
                    pairItem.getValueById(totalCount);
                    int queueId = downloadTaskHandler.findRecordIdByKey(entry.item.type,
                            entry.item.media, 4);
                    DownloadTaskHandler.DownloadTask task = downloadTaskHandler.findTaskById(queueId);
                    if (task != null) {
                        task.setState(0, 0, null);
                    }

                    downloadImg.setVisibility(View.VISIBLE);
                    downloadImg.setClickable(true);
                    downloadImg.setEnabled(true);
                    view.setVisibility(View.INVISIBLE);
                }

            });

            final ImageView overflowMenuImg =
                    (ImageView) cell.findViewById(R.id.wal_overflow_img);
            overflowMenuImg.setOnClickListener(new OverflowMenuClickListener(this, entry));
            // The overflow menu is available only in network mode.
            overflowMenuImg.setEnabled(networkMode);

            final ProgressBar downloadProgress =
                    (ProgressBar) cell.findViewById(R.id.wal_download_progress);
            // Cancels the download found by key with 1. For a row without pairing, the id passed
            // stays 0. The bar stops taking taps as soon as it is pressed.
            downloadProgress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int taskId = 0;

                    if (isClickAllowed() == false) {
                        return;
                    }

                    lastClickTime = System.currentTimeMillis();
                    downloadProgress.setClickable(false);

                    if (entry.pairingEnabled) {
                        OptionList rec = app.findDevice(entry.item.deviceId);
                        rec.getValueById(totalCount);
                        taskId = downloadTaskHandler.findRecordIdByKey(
                                entry.item.type,
                                entry.item.media,
                                1);
                    }
                    downloadTaskHandler.cancelDownload(taskId, true);
                }
            });

            TextView extraInfoTxt =
                    (TextView) cell.findViewById(R.id.wal_program_extrainfo);
            long programEndHistory =
                    AppUtils.parseTokyoTime(entry.item.startTime);
            String date_format =
                    getString(R.string.wal_date_format);
            DateFormat dateFormatter = AppUtils.createTokyoFormat(date_format);

            RelativeLayout progressLayout =
                    (RelativeLayout) cell.findViewById(R.id.wal_progressLayout);
            progressLayout.setVisibility(View.GONE);

            // Without both a duration and a position, only the date is shown and the progress
            // strip stays hidden.
            if ((entry.item.duration == null) ||
                (entry.item.duration.isEmpty()) ||
                (entry.item.position == null) ||
                (entry.item.position.isEmpty())) {
                extraInfoTxt.setText(dateFormatter.format(new Date(programEndHistory)));
            }
            else {
                int total = Integer.parseInt(entry.item.duration);
                int totalMinutes = total / 60;
                String durationMinutes = getString(R.string.wal_duration_format_m,
                        totalMinutes);
                extraInfoTxt.setText(dateFormatter.format(new Date(programEndHistory))
                                     + durationMinutes);

                // Shows the watched share as a percentage, capping the position at the duration
                // and hiding the strip for negative positions. Duration 3600 with position 900
                // gives 25, and position 4000 is capped to give 100. A duration of 0 throws on the
                // division, which the catch swallows with the strip left hidden.
                try {
                    int current = Integer.parseInt(entry.item.position);
                    if (current > total) {
                        current = total;
                    }
                    if (current >= 0) {
                        int barValue = (current * 100) / total;
                        ProgressBar progressBar =
                                (ProgressBar) cell.findViewById(R.id.wal_progressBar);
                        progressBar.setProgress(barValue);
                        progressLayout.setVisibility(View.VISIBLE);
                    }
                }
                catch (Exception e) {

                }
            }

            // Picks the first download record of the item with status 2, 1 or 4 and copies its
            // task's state, progress and message into the entry. With no such task, the entry
            // keeps its earlier values, such as those written by recordListener.
            if (entry.pairingEnabled) {
                OptionList pairItem = app.findDevice(entry.item.deviceId);
                pairItem.getValueById(totalCount);
                int trackId = 0;
                ArrayList<ContentRecord> items =
                        downloadTaskHandler.fetchRecordList(entry.item.type,
                                entry.item.media);
                if (items != null) {
                    for (int i = 0; i < items.size(); ++i) {
                        int status = items.get(i).status;
                        if ((status == 2) ||
                                (status == 1) ||
                                (status == 4)) {
                            trackId = items.get(i).id;
                            break;
                        }
                    }
                }

                DownloadTaskHandler.DownloadTask trackTask =
                        downloadTaskHandler.findTaskById(trackId);
                if (trackTask != null) {
                    entry.downloadState = trackTask.getState();
                    entry.downloadProgress = trackTask.getProgress();
                    entry.downloadMessage = trackTask.getStatusMessage();
                }
            }

            updateItemView(cell);

            View linearLayout = cell.findViewById(R.id.linearLayout);
            linearLayout.setTag(entry);
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isClickAllowed() == false) {
                        return;
                    }

                    lastClickTime = System.currentTimeMillis();
                    int playType = 0;

                    // Reads the entry from the view tag, which this bind set to the same entry as
                    // the captured one.
                    WatchLaterEntry tag = (WatchLaterEntry) view.getTag();
                    // An item without media opens its detail page in network mode. With media, a
                    // local download found by key becomes the play type, and the item plays if
                    // such a download exists or in network mode. A connection state is passed only
                    // in network mode, and a pairing status other than "0" shows the expiry
                    // message instead. Every other case opens the renderer chooser.
                    if (tag.item.media == null) {
                        if (networkMode) {
                            String detailUrl = tag.item.detailUrl;
                            controller.openDetail2(currentRenderer, detailUrl);
                            return;
                        }
                    } else {
                        if (tag.pairingEnabled) {
                            OptionList pairItem = app.findDevice(tag.item.deviceId);
                            pairItem.getValueById(totalCount);
                            int taskId = downloadTaskHandler.findRecordIdByKey(tag.item.type,
                                    tag.item.media, 2);
                            playType = taskId;
                        }
                        if ((playType != 0) || (networkMode)) {
                            if (tag.item.pairingStatus.equals("0")) {
                                ConnectionState pairing =
                                        new ConnectionState(tag.item.media.toString());
                                ConnectionState connParams = networkMode ? pairing : null;

                                controller.playRecord(tag.item.media, connParams, playType);
                            } else {
                                final String msgContent =
                                        getString(R.string.error_pairing_expired_for_play);
                                showMessageDialogSafe(null, msgContent);
                            }
                            return;
                        }
                    }

                    controller.openRendererChooser();
                }
            });
            linearLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    boolean consumed = false;
                    if (swiping) {
                        int action = motionEvent.getAction();
                        if (action == MotionEvent.ACTION_UP) {
                            view.setPressed(false);
                            consumed = true;
                        }
                        swipeShareView.onTouch(null, motionEvent);
                    }

                    return consumed;
                }
            });
            // The long press opens the swipe panel only in network mode and for items with media.
            // Otherwise it is consumed with no effect.
            linearLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (!networkMode) {
                        return true;
                    }
                    MediaItem mediaItem = entry.item.media;
                    if (mediaItem == null) {
                        return true;
                    }

                    showControlPanel(mediaItem);
                    listView.setVerticalScrollBarEnabled(false);
                    swiping = true;

                    return false;
                }
            });

            return cell;
        }

        /**
         * Opens the row's menu dialog at the bottom of the screen. Its play, play-on-device,
         * delete and cancel buttons are wired to listener classes that receive this menu listener,
         * and through it the adapter and the entry.
         */
        class OverflowMenuClickListener implements View.OnClickListener {

            final WatchLaterFragment.WatchLaterAdapter adapter;
            final WatchLaterFragment.WatchLaterEntry entry;

            @Override
            public void onClick(View view) {
                // Applies the same 500 ms guard as the row handlers, through the fragment's static
                // accessors.
                if (!(WatchLaterFragment.checkClickAllowed(adapter.fragment)))
                {
                    return;
                }
                WatchLaterFragment.setLastClickTime(adapter.fragment, System.currentTimeMillis());
                View parentDialogLayout = adapter.fragment.getActivity().getLayoutInflater().inflate(R.layout.wal_list_submenu, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(adapter.fragment.getActivity());
                dialogBuilder.setView(parentDialogLayout);
                // The shown dialog is stored in the fragment so the button listeners and onStop
                // can reach it.
                WatchLaterFragment.setDialog(adapter.fragment, dialogBuilder.show());

                View button_play_top = parentDialogLayout.findViewById(R.id.overflow_play_top);
                button_play_top.setOnClickListener(new WatchLaterPlayClickListener(this));

                // An entry without a media item cannot be played, so both play buttons are hidden. The
                // same test is repeated for the device button below.
                if (entry.item.media == null)
                {
                    button_play_top.setVisibility(View.GONE);
                }

                View button_play_dev = parentDialogLayout.findViewById(R.id.overflow_play_device);


                // The device button names the current renderer, or uses a generic label when there
                // is none. It is hidden when the renderer has no friendly name or the entry has no
                // media.
                DeviceRecord renderer = WatchLaterFragment.getApp(adapter.fragment).findRendererItem();
                if (renderer != null)
                {
                    String name = renderer.session.getFriendlyName();
                    if (name != null)
                    {
                        ((TextView)button_play_dev).setText(adapter.fragment.getString(R.string.wal_submenu_play_dev, name));
                    }
                    else
                    {
                        button_play_dev.setVisibility(View.GONE);
                    }

                }
                else
                {
                    ((TextView)button_play_dev).setText(adapter.fragment.getString(R.string.playback_on_playback_device));
                }

                button_play_dev.setOnClickListener(new WatchLaterPlayDeviceClickListener(this));

                if (entry.item.media == null)
                {
                    button_play_dev.setVisibility(View.GONE);
                }

                View button_delete = parentDialogLayout.findViewById(R.id.overflow_delete);
                button_delete.setOnClickListener(new WatchLaterDeleteClickListener(this));

                View button_cancel = parentDialogLayout.findViewById(R.id.overflow_cancel);
                button_cancel.setOnClickListener(new WatchLaterCancelClickListener(this));

                // The gravity is changed on the window after show, which moves the dialog to the
                // bottom.
                WindowManager.LayoutParams dialogparams = WatchLaterFragment.getDialog(adapter.fragment).getWindow().getAttributes();

                dialogparams.gravity = Gravity.BOTTOM;

                WatchLaterFragment.getDialog(adapter.fragment).getWindow().setAttributes(dialogparams);
            }

            OverflowMenuClickListener(WatchLaterFragment.WatchLaterAdapter adapter, WatchLaterFragment.WatchLaterEntry entry)
            {
                this.adapter = adapter;
                this.entry = entry;
            }
        }
    }

    /**
     * Row data for the history tab. It holds either a server record (downloaded false, contentId
     * 0, historyId set) or a local download wrapped by addRecordedItem (downloaded true, contentId
     * the download id, historyId null).
     */
    class PlayHistoryEntry {
        boolean downloaded;
        PlayHistoryRecord record;
        int contentId;
        String historyId;

        private PlayHistoryEntry() {
        }
    }

    /**
     * Row data for the watch later tab. recordState and remark are set from diskType and diskId in
     * populateWatchLater. The download fields start at 0 or null and are filled by recordListener
     * and by getView from the task.
     */
    class WatchLaterEntry {
        WatchLaterItem item;
        boolean pairingEnabled;
        String id;
        String recordState;
        String remark;
        /**
         * The state code that updateItemView switches on to choose the download controls.
         */
        int downloadState;
        int downloadProgress;
        String downloadMessage;

        private WatchLaterEntry() {
        }
    }
}
