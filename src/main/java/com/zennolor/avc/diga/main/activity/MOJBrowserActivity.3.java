package com.zennolor.avc.diga.main.activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.utility.MOJWebView;
import com.zennolor.avc.diga.main.utility.SwipeAndShareView;
import com.zennolor.avc.diga.moj.R;
import app.auth.LoginManager;
import app.connection.ConnectionManager;
import device.DeviceRecord;
import app.dlc.ContentRecord;
import app.dlc.DownloadTaskHandler;
import app.epg.model.ChannelInfo;
import app.epg.model.OptionList;
import app.epg.model.RecordingParams;
import parse.ContentItem;
import app.parse.RendererBridge;
import app.parse.SearchDeviceTask;
import app.remote.RecordingResponseParser;
import app.remote.TransactionMonitor;
import app.thumbnail.ThumbnailTaskHandler;
import app.ui.AccessRestrictDialog;
import app.ui.AppUtils;
import app.ui.ContentWebViewClient;
import ui.LoadingDialog;
import app.ui.LogoutDialog;
import app.ui.MenuBridge;
import app.ui.MessageDialog;
import dmr.control.DmrController;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Hosts the main web view and swaps fragment containers and the player view over it. The static
 * accessors below give outside code access to private state.
 */
public class MOJBrowserActivity extends BaseActivity implements RendererBridge.Controller, SettingFragment.SettingListener, MOJMediaPlayerFragment.PlaybackListener, DeviceDetailFragment.Listener, EulaFragment.EulaListener, WatchLaterFragment.WatchLaterController, DownloadContentsFragment.ContentActionListener, EPGFragment.EPGActionListener, BaseP2pCheckFragment.P2pCheckListener, MenuBridge.MenuBridgeCallback, DrawerLayout.DrawerListener, AllDownloadContentsFragment.ContentsListener, MusicControlFragment.ControlListener, RecListFragment2.RecListListener, RecListFragment.RecActionListener, LogoutDialog.LogoutListener, AccessRestrictDialog.AccessRestrictListener {
    private ConnectionManager   downloadManager;
    private RendererBridge               jsBridge;
    private ArrayList<String> history;
    private LoadingDialog loadingDialog2;
    private ConnectionManager.StatusListener downloadListener;
    private ScriptCallbacks callbacks;
    private AlertDialog confirmDialog;
    private ArrayList<DeviceRecord> items;
    private MOJApplication app4;
    private MOJMediaPlayerFragment mediaPlayerFragment;
    private AllDownloadContentsFragment allDlcFragment;
    private DownloadContentsFragment dlcFragment;
    private EPGFragment epgFragment;
    private MusicControlFragment musicControlFragment;
    private RecListFragment dialogFragment;
    private RecordListFragment deviceListFragment;
    private LoginManager.ErrorInfo currentDevice;

    private String currentUrl;
    private boolean backPressed;
    private boolean busy;
    private boolean pendingRedirect;
    private boolean contentReady;
    private boolean destroyed;      // WebView破棄済みフラグ
    private boolean dialogShown;
    private boolean reloadSuppressed; // trueの間は再表示処理を行わない

    private TransactionMonitor.TransactionListener requestHandler;
    private TransactionMonitor messageDialog;

    private SearchDeviceTask.SearchCallback listener;
    private MessageDialog session;
    private SwipeAndShareView swipeAndShareView;
    private DownloadTaskHandler database;
    private ThumbnailTaskHandler connectionManager;

    boolean epgVisible;
    private DrawerLayout drawer;
    private MOJWebView webView;
    private LogoutDialog settingsListener;

    public BaseActivity.ResultCallback drawerListener;

    /**
     * 画面を再表示する
     */
    private void reloadContent() {
        // While suppressed, nothing below runs, so busy, listeners and the web view are left as
        // they are.
        if (reloadSuppressed) {
            return;
        }
        busy = false;
        app4.clearInBackground();

        connectionManager.tryStartNetwork();
        jsBridge.pauseApp();

        // The page is blanked now and reloaded one second later.
        clearWebView();

        // The status listener is registered before attach, so events raised during attach are not
        // missed.
        downloadManager.addListener(4, downloadListener);

        downloadManager.attach(MOJBrowserActivity.this);

        // When playback is ready, the player view replaces the main web view.
        if (mediaPlayerFragment.isPlaybackReady()) {
            mediaPlayerFragment.showLocalSurface();
            showMediaPlayerView();
        }

        // 接続実行
        if (pendingRedirect) {
            DeviceRecord r = ((MOJApplication) getApplication()).getDeviceRecord();
            if (!contentReady && r != null) {
                app4.setInBackground();
                P2pStart();
                pendingRedirect = false;
            } else {
                if (contentReady) resumeContent();
                else showLogin(null);
            }
            return;
        }

        ConnectivityManager myMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo connInfo = myMgr.getActiveNetworkInfo();

        if (connInfo != null && connInfo.isConnected()) {
            String saveName = ((MOJApplication) getApplication()).getSavedName();
            String keyName = ((MOJApplication) getApplication()).getKeyName();
            // Auto login needs both the saved name and the key name to be non-null and non-empty.
            // If either is missing, the connect path is taken instead.
            if (saveName == null || keyName == null || "".equals(saveName) || "".equals(keyName)) {
                // Connect directly while playback is ready or before the dialog has been shown.
                // Otherwise the status is fetched first, on a worker thread, so the network call
                // stays off the UI thread.
                if (mediaPlayerFragment.isPlaybackReady() || !dialogShown) {
                    connectWithCallback(drawerListener);
                } else {
                    // 再生中では無く、ダイアログが表示された後
                    new Thread(new Runnable() { // ネットワークからステータスをもらう
                        public void run() {
                            // The fetch runs on the worker thread, but every UI change that
                            // follows is posted through runOnUiThread. A null result is reported
                            // as a mobile network error.
                            final RecordingResponseParser.ParseResult result = MOJBrowserActivity.this.service.fetchStatus();
                            if (result == null) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        MOJBrowserActivity.setBusy(MOJBrowserActivity.this, false);
                                        MOJBrowserActivity.showNetworkError(MOJBrowserActivity.this,
                                                getResources().getString(R.string.error_message_mobile_network_err));
                                    }
                                });
                            } else {
                                // UIスレッドを呼び出す
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Only the exact status "NG" counts as failure. Any other
                                        // non-null status goes on to connect.
                                        if (result.status.equals("NG")) {
                                            MOJBrowserActivity.setBusy(MOJBrowserActivity.this, false);
                                            String msg;
                                            // A null or empty server message falls back to the
                                            // generic connect error text.
                                            if (result.errorMessage == null || result.errorMessage.isEmpty()) {
                                                msg = getString(R.string.error_message_connect_err);
                                            } else {
                                                msg = result.errorMessage;
                                            }
                                            MOJBrowserActivity.showNetworkError(MOJBrowserActivity.this, msg);
                                        } else {
                                            connectWithCallback(drawerListener);
                                        }
                                    }
                                });
                            }
                        }
                    }).start();
                }
            } else {
                autoLogin();
            }
        } else {
            // With no connected network, a device record still allows a connect attempt while
            // content is not ready. dialogShown is reset first so the next online reload connects
            // directly.
            DeviceRecord r = ((MOJApplication) getApplication()).getDeviceRecord();
            if (!contentReady && r != null) {
                app4.setInBackground();
                dialogShown = false;
                connectAndReport(drawerListener);
            } else {
                showConnectError(getResources().getString(R.string.error_message_mobile_network_err));
            }
        }
    }

    static boolean isLoading(MOJBrowserActivity activity) { return activity.busy; }

    /**
     * Handler() binds to the calling thread's looper, so this must be called on the UI thread.
     */
    private void clearWebView() {
        if (webView != null) {
            webView.loadUrl("about:blank");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // webView is checked again because destroyWebView may null it during the 1000
                    // ms delay.
                    if (webView != null) webView.reloadPage();
                }
            }, 1000);
        }
    }

    /**
     * Returns an empty list unless records exist and contentSourceType is "rec". Otherwise it
     * returns exactly one entry with one item per option, in option order.
     */
    private ArrayList<ChannelInfo> buildRecordingItems(RecordingParams params, OptionList optionList) {
        ArrayList<ChannelInfo> ret = new ArrayList<>();
        ContentRecord item;
        ArrayList<ContentRecord> list = database.searchRecords(params);
        if (list != null && list.size() > 0 && params.contentSourceType.equals("rec")) {
            // REC群
            ChannelInfo recs = new ChannelInfo();
            recs.title = params.deviceId;
            recs.subtitle = params.contentSourceType;
            recs.mediaType = params.contentId;
            // tsId comes from the first record only.
            recs.tsId = list.get(0).tsId;
            recs.items = new ArrayList<>();
            for (int i=0; i<optionList.options.size(); i++) {
                String optionValue = optionList.options.get(i).value;
                int channelType = optionList.options.get(i).id;
                ChannelInfo.ChannelItem item2 = new ChannelInfo.ChannelItem();
                item2.channelType = channelType;
                item = null;
                for (int j = 0; j < list.size(); j++) {
                    // The first record with an equal optionValue wins, and later duplicates are
                    // ignored.
                    if (list.get(j).optionValue.equals(optionValue)) {
                        item = list.get(j);
                        break;
                    }
                }
                if (item != null) {
                    switch (item.statusCode) {
                        // A channelIndex holds the task id, except for "none", which always uses
                        // -1.
                        case 2:
                            item2.channelIndex = item.taskId;
                            item2.name = "complete";
                            break;
                        case 1:
                            DownloadTaskHandler.DownloadTask task = database.findTaskById(item.taskId);
                            // Task states 0 and 6 map to "none", 1 to "waiting", 2 and 5 to
                            // "progress", and 3 to "complete". State 4 maps to "error" only when
                            // the task has a non-empty status message.
                            switch (task.getState()) {
                                case 0:
                                case 6:
                                    item2.channelIndex = -1;
                                    item2.name = "none";
                                    break;
                                case 1: // 実行待ち
                                    item2.channelIndex = item.taskId;
                                    item2.name = "waiting";
                                    break;
                                case 2: // 実行中
                                case 5:
                                    item2.channelIndex = item.taskId;
                                    item2.name ="progress";
                                    break;
                                case 3: // 完了
                                    item2.channelIndex = item.taskId;
                                    item2.name = "complete";
                                    break;
                                case 4: // エラー
                                    if (task.getStatusMessage() == null || task.getStatusMessage().isEmpty()) {
                                        item2.channelIndex = -1;
                                        item2.name = "none";
                                        break;
                                    }
                                    item2.channelIndex = item.taskId;
                                    item2.name ="error";
                                    break;
                                // For unlisted states, channelIndex and name keep whatever value
                                // ChannelItem starts with.
                                default: // 状態を変更しない
                                    break;
                            }
                            break;
                        // Status 4 shows "error" only when the task is found and has a non-empty
                        // message. Otherwise it shows "none".
                        case 4: {
                            DownloadTaskHandler.DownloadTask s = database.findTaskById(item.taskId);
                            if (s != null && s.getStatusMessage() != null && !s.getStatusMessage().isEmpty()) {
                                item2.channelIndex = item.taskId;
                                item2.name = "error";
                            } else {
                                item2.channelIndex = -1;
                                item2.name ="none";
                            }
                            break;
                        }
                        default:
                            item2.channelIndex = -1;
                            item2.name ="none";
                            break;
                    }
                } else {
                    item2.channelIndex = -1;
                    item2.name ="none";
                }
                recs.items.add(item2);
            }
            ret.add(recs);
        }
        return ret;
    }

    static boolean isWebViewDestroyed(MOJBrowserActivity activity) { return activity.destroyed; }

    /**
     * Records are grouped by contentId in order of first appearance. For "channel", every record
     * goes into a single group that the first record creates. Each group becomes one entry with
     * one item per option.
     */
    private ArrayList<ChannelInfo> buildGroupedItems(RecordingParams params, OptionList optionList) {
            ArrayList<ChannelInfo> ret = new ArrayList<>();
            ArrayList<ContentRecord> list = database.searchRecords(params);
            ContentRecord item;
            ArrayList<ArrayList<ContentRecord>> groups = new ArrayList<>();
            // グループに分解
            if (list != null && list.size() > 0) {
                for (int i=0; i<list.size(); i++) {
                    item = list.get(i);
                    ArrayList<ContentRecord> theGroup = null;
                    if (!params.contentSourceType.equals("channel")) {
                        for (int j=0; j<groups.size(); j++) { // 既存グループと比較
                            if (item.contentId.equals(groups.get(j).get(0).contentId)) {
                                theGroup = groups.get(j);
                                break;
                            }
                        }
                    } else if (groups.size() > 0) {
                        theGroup = groups.get(0);
                    }
                    if (theGroup == null) {
                        // MEMO channelの場合は、最初の呼び出しのみこの中を通過する
                        theGroup = new ArrayList<>();
                        groups.add(theGroup);
                    }
                    theGroup.add(item);
                }


                for (int i=0; i<groups.size(); i++) {
                    // 項目群
                    ChannelInfo recs = new ChannelInfo();
                    recs.title = params.deviceId;
                    recs.subtitle = params.contentSourceType;
                    recs.items = new ArrayList<>();
                    if (params.contentSourceType.equals("channel")) {
                        recs.count = 0;
                        // %04x pads to at least four lowercase hex digits and never truncates: 255
                        // gives "00ff", while 0x12345 stays "12345".
                        recs.startTime = String.format("%04x", groups.get(i).get(0).startHex);
                        recs.endTime = String.format("%04x", groups.get(i).get(0).endHex);
                        recs.genre = String.format("%04x", groups.get(i).get(0).genreHex);
                        recs.physicalChannel = "0000";
                        // Every "+" in the formatted timestamp becomes "P".
                        recs.networkId = AppUtils.formatTokyoTimestamp(groups.get(i).get(0).startMillis).replace("+", "P");
                        recs.serviceId = AppUtils.formatTokyoTimestamp(groups.get(i).get(0).endMillis).replace("+", "P");
                    } else {
                        // %032d of 0 gives thirty-two zeros, so contentId "AB" becomes a
                        // 34-character string.
                        recs.mediaType = String.format("%032d", 0) + groups.get(i).get(0).contentId;
                        recs.tsId = groups.get(i).get(0).tsId;
                    }
                    // Per-option status mapping matches buildRecordingItems.
                    for (OptionList.Option option : optionList.options) {
                        String optionValue = option.value;
                        int channelType = option.id;
                        ChannelInfo.ChannelItem item2 = new ChannelInfo.ChannelItem();  // 項目ごとの処理
                        item2.channelType = channelType;
                        item = null;
                        for (int j=0; j<groups.get(i).size(); j++) {
                            if (groups.get(i).get(j).optionValue.equals(optionValue)) {
                                item = groups.get(i).get(j);
                                break;
                            }
                        }
                        if (item != null) {
                            switch (item.statusCode) {
                                case 1:
                                    DownloadTaskHandler.DownloadTask task = database.findTaskById(item.taskId);
                                    switch (task.getState()) {
                                        case 1: // 実行待ち
                                            item2.channelIndex = item.taskId;
                                            item2.name = "waiting";
                                            break;
                                        case 0:
                                        case 6: {
                                            item2.channelIndex = -1;
                                            item2.name = "none";
                                            break;
                                        }
                                        case 2: // 実行中
                                        case 5:
                                            item2.channelIndex = item.taskId;
                                            item2.name ="progress";
                                            break;
                                        case 3: // 完了
                                            item2.channelIndex = item.taskId;
                                            item2.name = "complete";
                                            break;
                                        case 4: // エラー
                                            if (task.getStatusMessage() == null || task.getStatusMessage().isEmpty()) {
                                                item2.channelIndex = -1;
                                                item2.name = "none";
                                                break;
                                            }
                                            item2.channelIndex = item.taskId;
                                            item2.name ="error";
                                            break;
                                        default: // 状態を変更しない
                                            break;
                                    }
                                    break;
                                case 2:
                                    item2.channelIndex = item.taskId;
                                    item2.name = "complete";
                                    break;
                                case 4: {
                                    DownloadTaskHandler.DownloadTask s = database.findTaskById(item.taskId);
                                    if (s == null || s.getStatusMessage() == null || s.getStatusMessage().isEmpty()) {
                                        item2.channelIndex = -1;
                                        item2.name = "none";
                                        break;
                                    }
                                    item2.channelIndex = item.taskId;
                                    item2.name = "error";
                                    break;
                                }
                                default:
                                    item2.channelIndex = -1;
                                    item2.name = "none";
                                    break;
                            }
                        } else {
                            item2.channelIndex = -1;
                            item2.name = "none";
                        }
                        recs.items.add(item2);
                    }
                    ret.add(recs);
                }
            }

            return ret;
        }

    /**
     * ローディングコントローラを返す
     * @return コントローラ
     */
    static LoadingDialog getPageController(MOJBrowserActivity activity) {
        return activity.loadingDialog2;
    }
    /**
     * Clients are detached before destroy so no page or chrome callbacks reach this activity
     * afterwards. destroyed is set even when webView was already null, so repeated calls do
     * nothing more.
     */
    private void destroyWebView() {
        if (!destroyed && webView != null) {
            webView.stopLoading();
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            // 子Viewを全て外す
            webView.removeAllViews();
            // WebViewを破棄
            webView.destroy();
            // From here on, webView is null for every method that uses it.
            webView = null;
        }
        destroyed = true;
    }

    /**
     * This returns currentDevice.
     */
    static LoginManager.ErrorInfo getPendingMessage(MOJBrowserActivity activity) { return activity.currentDevice; }

    private void showDlcListScreen() {
        showDlcScreen();
    }
    private void invokeNativeFunction(final int command, final ContentItem args) {
        // 第1引数でコマンドを、第二引数で引数を保持する

        ((MOJApplication)getApplicationContext()).getNotifier().setMuteForUser(command, args, new DmrController.Callback() {
            @Override
            public void onResult(Object ... objects) {
                // The callback result is read by position: status, message, then the original
                // arguments.
                final String status = (String) objects[0];
                final String message = (String) objects[1];
                ContentItem callbackArgs = (ContentItem) objects[2];

                HashMap<String, Object> hashMap = new HashMap<>();
                // The reply carries back the _outputFunc named in the callback arguments, together
                // with result and reason.
                hashMap.put("_outputFunc", callbackArgs.getString("_outputFunc"));
                hashMap.put("result", status);
                hashMap.put("reason", message);
                replyCallback(null, hashMap);
            }
        });
    }

    static MOJApplication getApp (MOJBrowserActivity activity) { return activity.app4; }

    private void showDramaListScreen() {
        showDramaScreen();
    }
    static RendererBridge getScriptBridge (MOJBrowserActivity activity) { return activity.jsBridge; }
    private void hideEpg() {
        // Acts only while the EPG settings are visible. The main web view is shown, the EPG view
        // is hidden and orientation goes back to the user setting.
        if (epgFragment != null && epgFragment.isSettingsVisible()) {
            epgFragment.showLoadingAndRefresh();
            epgFragment.setSettingsVisible(false);

            // EPGWebViewを非表示にして、MOJ WebViewを表示する
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            findViewById(R.id.moj_webview).setVisibility(View.VISIBLE);
            ((FrameLayout) findViewById(R.id.epg_view)).setVisibility(View.GONE);
            epgVisible = false;
        }
    }

    static MOJMediaPlayerFragment getMediaPlayer (MOJBrowserActivity activity) {
        return activity.mediaPlayerFragment;
    }

    /**
     * 接続エラー発生時にWebViewへエラー文を表示する
     *
     * @param message 表示する文字列
     */
    private void showConnectError (String message) {
        // The error panel replaces the main web view, which is only hidden, not destroyed.
        findViewById(R.id.connect_err).setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);

        // The message is loaded as HTML, so newlines are turned into <BR> to keep the line breaks.
        message = message.replace("\n","<BR>");

        WebView webview = (WebView) findViewById(R.id.connect_err_text);
        webview.setBackgroundColor(Color.TRANSPARENT);
        // The error view shows static text only, so scripts, zoom, DOM storage and file access are
        // turned off.
        webview.getSettings().setJavaScriptEnabled(false);
        webview.getSettings().setBuiltInZoomControls(false);
        webview.getSettings().setSupportZoom(false);
        webview.getSettings().setDisplayZoomControls(false);
        webview.getSettings().setLoadWithOverviewMode(false);
        webview.getSettings().setUseWideViewPort(false);
        webview.getSettings().setDomStorageEnabled(false);
        webview.getSettings().setAllowFileAccess(false);
        // The named JavaScript interface is removed explicitly from this view.
        webview.removeJavascriptInterface("searchBoxJavaBridge_");
        webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        webview.setWebViewClient(new ContentWebViewClient(MOJBrowserActivity.this));
        webview.loadDataWithBaseURL(null, message, "text/html", "UTF-8", null);

        TextView ok = findViewById(R.id.connent_err_ok_button);
        // setOnClickListener replaces the previous listener, so repeated errors do not stack
        // handlers.
        ok.setOnClickListener(v -> onConnectErrorOk(v));

    }

    static AlertDialog getErrorDialog (MOJBrowserActivity activity) {
        return activity.confirmDialog;
    }
    static SwipeAndShareView getSwipeShareView (MOJBrowserActivity activity) { return activity.swipeAndShareView; }

    /**
     * エラー文を表示するWebViewを生成する
     *
     * @param message 表示する文字列
     */
    private WebView createErrorWebView (String message) {
        // Uses the same settings as showConnectError, but the view is returned without being
        // attached, so the caller must add it to a layout.
        WebView webview = new WebView(MOJBrowserActivity.this);

        message = message.replace("\n","<BR>");

        webview.setBackgroundColor(Color.TRANSPARENT);
        webview.getSettings().setJavaScriptEnabled(false);
        webview.getSettings().setBuiltInZoomControls(false);
        webview.getSettings().setSupportZoom(false);
        webview.getSettings().setDisplayZoomControls(false);
        webview.getSettings().setLoadWithOverviewMode(false);
        webview.getSettings().setUseWideViewPort(false);
        webview.getSettings().setDomStorageEnabled(false);
        webview.getSettings().setAllowFileAccess(false);
        webview.removeJavascriptInterface("searchBoxJavaBridge_");
        webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        webview.setWebViewClient(new ContentWebViewClient(MOJBrowserActivity.this));
        webview.loadDataWithBaseURL(null, message, "text/html", "UTF-8", null);
        return webview;
    }

    static ScriptCallbacks getCallbacks (MOJBrowserActivity activity) {
        return activity.callbacks;
    }

    private void showAllDlcScreen() {
        allDlcFragment.unregisterListeners();
        findViewById(R.id.moj_webview).setVisibility(View.VISIBLE);
        findViewById(R.id.fragment_alldlc).setVisibility(View.GONE);
    }

    static ThumbnailTaskHandler getHelper (MOJBrowserActivity activity) {
        return activity.connectionManager;
    }
    private void showDefaultPage() {
        loadPage(null);
    }

    static String getCurrentUrl (MOJBrowserActivity activity) { return activity.currentUrl; }

    private void showSearchScreen() {
        // Each screen-return method stops the fragment's own work first, then shows the main web
        // view and hides that fragment's container.
        deviceListFragment.cancelPending();
        findViewById(R.id.moj_webview).setVisibility(View.VISIBLE);
        findViewById(R.id.fragment_search).setVisibility(View.GONE);
    }

    static TransactionMonitor getStateHolder (MOJBrowserActivity activity) {
        return activity.messageDialog;
    }

    private void showDlcScreen() {
        dlcFragment.unregisterListeners();
        findViewById(R.id.moj_webview).setVisibility(View.VISIBLE);
        findViewById(R.id.fragment_dlc).setVisibility(View.GONE);
    }

    static SearchDeviceTask.SearchCallback getListener (MOJBrowserActivity activity) {
        return activity.listener;
    }

    private void showDramaScreen() {
        dialogFragment.deactivate();
        findViewById(R.id.moj_webview).setVisibility(View.VISIBLE);
        findViewById(R.id.fragment_drama).setVisibility(View.GONE);
    }

    static ArrayList getItems (MOJBrowserActivity activity) { return activity.items; }

    /**
     * This hides the player view and shows the main web view; showMediaPlayerView does the
     * reverse.
     */
    private void showMediaPlayerScreen() {
        findViewById(R.id.moj_webview).setVisibility(View.VISIBLE);
        ((FrameLayout) findViewById(R.id.mediaplayer_view)).setVisibility(View.GONE);
    }

    /**
     * エラー内容をダイアログで表示する
     *
     * @param d エラー内容
     */
    private void showMessageDialog(final LoginManager.ErrorInfo d) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog is not cancelable, so only OK closes it, and that always reaches
        // onLoginErrorConfirmed.
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> onLoginErrorConfirmed(d, dialog, which));

        builder.setTitle(d.getTitle());

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.layout_message, null);

        TextView text = (TextView) layout.findViewById(R.id.message);
        // LinkMovementMethod makes links in the converted message clickable.
        text.setMovementMethod(LinkMovementMethod.getInstance());
        // Newlines become <BR> before toSpanned, so they survive the HTML conversion.
        text.setText(AppUtils.toSpanned(d.getMessage().replace("\n", "<BR>")));

        builder.setView(layout);
        builder.show();
    }

    static MOJWebView getWebView (MOJBrowserActivity activity) { return activity.webView; }

    private void showMusicControlScreen() {
        musicControlFragment.reset();
        findViewById(R.id.moj_webview).setVisibility(View.VISIBLE);
        findViewById(R.id.fragment_music_control).setVisibility(View.GONE);
    }

    private void showMediaPlayerView() {
        ((FrameLayout) findViewById(R.id.mediaplayer_view)).setVisibility(View.VISIBLE);
        findViewById(R.id.moj_webview).setVisibility(View.GONE);
    }

    /**
     * This writes backPressed.
     */
    static void setReady (MOJBrowserActivity activity, boolean enable) { activity.backPressed = enable; }

    /**
     * Holds the script function names read from the onComplete, onProgress and onError keys,
     * together with the arguments they were called with.
     */
    private class ScriptCallbacks {
        String completeFunc = null;
        String onProgressName = null;
        String errorFunc = null;
        ContentItem jsArgs;

        public ScriptCallbacks(ContentItem jsArgs, ContentItem Js) {
            this.jsArgs = jsArgs;
            this.completeFunc = Js.getString("onComplete");
            this.onProgressName = Js.getString("onProgress");
            this.errorFunc = Js.getString("onError");
        }
    }
}
