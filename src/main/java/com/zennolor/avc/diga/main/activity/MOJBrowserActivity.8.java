package com.zennolor.avc.diga.main.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import app.auth.LoginManager;
import app.connection.ConnectionManager;
import app.core.AppContext;
import app.core.DeviceRecord;
import app.dlc.DownloadTaskHandler;
import app.dlna.control.DeviceScanner;
import app.epg.model.DeviceCapability;
import app.epg.model.RecordingParams;
import app.epg.model.RecordingPayload;
import app.log.Logger;
import app.parse.ConnectionState;
import app.parse.MediaItem;
import app.parse.RendererBridge;
import app.remote.TransactionMonitor;
import app.thumbnail.ThumbnailTaskHandler;
import app.ui.AccessRestrictDialog;
import app.ui.AppUtils;
import app.ui.LoadingDialog;
import app.ui.LogoutDialog;
import app.ui.MenuBridge;
import app.ui.MessageDialog;
import app.ui.SideMenuAdapter;
import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.utility.MOJWebView;
import com.zennolor.avc.diga.main.utility.SwipeAndShareView;
import com.zennolor.avc.diga.moj.R;
import dmr.control.DmrController;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Browser screen that hosts the web view and the native fragments. It relays requests and results
 * between them and the page through RendererBridge.
 */
public class MOJBrowserActivity extends BaseActivity implements RendererBridge.Controller, SettingFragment.SettingListener, MOJMediaPlayerFragment.PlaybackListener, DeviceDetailFragment.DeviceSelectionListener, EulaFragment.EulaListener, WatchLaterFragment.WatchLaterController, DownloadContentsFragment.ContentActionListener, EPGFragment.EPGActionListener, BaseP2pCheckFragment.P2pCheckListener, MenuBridge.MenuBridgeCallback, DrawerLayout.DrawerListener, AllDownloadContentsFragment.ContentsListener, MusicControlFragment.ControlListener, RecListFragment2.RecListListener, RecListFragment.RecActionListener, LogoutDialog.LogoutListener, AccessRestrictDialog.AccessRestrictListener {

    private static final String TAG6;

    private MOJMediaPlayerFragment mediaPlayerFragment;
    private MOJApplication app4;
    private SettingFragment headerFragment;
    private DeviceDetailFragment deviceDetailFragment;
    private EulaFragment menuFragment;
    private WatchLaterFragment settingFragment;
    private DownloadContentsFragment dlcFragment;
    private EPGFragment epgFragment;
    private BaseP2pCheckFragment p2pCheckFragment;
    private MusicControlFragment musicControlFragment;
    private RecListFragment2 recListFragment;
    private RecListFragment dialogFragment;
    private RecordListFragment deviceListFragment;


    private MOJWebView webView;
    private LoadingDialog loadingDialog2;

    private DmrController sessionStore;
    private DownloadTaskHandler database;
    private ConnectionManager downloadManager;
    private ThumbnailTaskHandler connectionManager;

    private ScriptCallbacks callbacks;

    private RendererBridge jsBridge;

    private DeviceScanner devicePrefs;
    private LoginManager.ErrorInfo currentDevice;

    private ArrayList<String> history;

    private ArrayList<DeviceRecord> items;
    private AppContext eventHelper;
    private AppContext.DeviceStateListener progressListener;
    private MessageDialog session;

    private SwipeAndShareView swipeAndShareView;
    private SwipeAndShareView.EventListener swipeListener;
    private DrawerLayout drawer;
    public BaseActivity.StartCallback drawerListener;
    private ListView listView;
    private SideMenuAdapter recListAdapter;

    private boolean resumed;
    private boolean offline;
    private boolean pendingRedirect;
    private boolean dialogShown;
    private boolean errorShown;
    boolean epgVisible;
    private boolean busy;


    private String pendingUrl;

    private AlertDialog alertDialog;
    private AlertDialog loadingDialog;
    private AlertDialog.Builder dialogBuilder3;


    private boolean contentReady;

    private String pendingTitle;

    private TransactionMonitor.Callback requestHandler;

    boolean loginRequired;
    private long lastPlayTime;
    private boolean menuVisible;
    private LifecycleCallbacks lifecycleCallbacks;

    private TransactionMonitor messageDialog;

    private ConnectionState pendingArgs;
    private ConnectionState p2pCheckRequest;

    private class ScriptCallbacks {
        ConnectionState jsArgs;
        String completeFunc;
        String onProgressName;
        String errorFunc;

        /**
         * Holds the names of the page's onComplete, onProgress and onError functions taken from
         * the request, together with its arguments.
         */
        public ScriptCallbacks(ConnectionState args, ConnectionState source) {
            this.completeFunc = null;
            this.onProgressName = null;
            this.errorFunc = null;
            this.jsArgs = args;
            this.completeFunc = source.getParam("onComplete");
            this.onProgressName = source.getParam("onProgress");
            this.errorFunc = source.getParam("onError");
        }
    }

    public interface PlayCallback {
        void onPlay();
        void onCancel();
        void onComplete();
    }

    /**
     * While a dialog is held in alertDialog, further calls are ignored, so only one alert shows at
     * a time.
     */
    public void showAlertMessage(final String errorCode) {
        if (alertDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Newlines become <BR> before conversion to styled text, since the text is treated as
            // markup.
            final Spanned message = AppUtils.toSpanned(errorCode.replace("\n", "<BR>"));
            LayoutInflater inflater = (LayoutInflater) getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            final View layout = inflater.inflate(R.layout.layout_message, null);
            TextView textMessage = (TextView)layout.findViewById(R.id.message);
            textMessage.setText(message);
            // LinkMovementMethod makes links in the message clickable.
            textMessage.setMovementMethod(LinkMovementMethod.getInstance());
            builder.setView(layout);
            builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> onAlertMessageClosed(dialog, which));
            // Not cancelable, so only the OK button closes it.
            builder.setCancelable(false);
            alertDialog = builder.create();
            alertDialog.show();
        }
    }
    @Override
    public void onDrawerSlide(View view, float f) { }


    @Override
    public void onBackPressed() {
        Logger.debug(TAG6, "onBackPressed()");
        // Back closes the drawer first, then the player. Each of these consumes the press on its
        // own.
        if (drawer.isDrawerOpen(listView)) {
            drawer.closeDrawer(listView);
            return;
        }

        if (this.mediaPlayerFragment.isPlayerShown()) {
            this.mediaPlayerFragment.closePlayer();
            return;
        }
        // Unlike the drawer and player checks above, none of these steps returns. Every open
        // fragment gets its back handling on one press, and control can still reach pendingArgs or
        // super.onBackPressed() below.
        if (headerFragment != null) {
            headerFragment.handleBack();
        }

        if (this.deviceDetailFragment != null) {
            this.deviceDetailFragment.handleBack();
        }

        if (this.menuFragment != null) {
            this.menuFragment.handleBack();
        }

        if (this.settingFragment != null && this.settingFragment.isSubScreenShown()) {
            this.settingFragment.closeSubScreen();
        }

        if (this.dlcFragment != null && this.dlcFragment.isSubScreenShown()) {
            this.dlcFragment.closeSubScreen();
        }

        if (this.epgFragment != null && this.epgFragment.isSubScreenShown()) {
            this.epgFragment.closeSubScreen();
        }

        if (this.p2pCheckFragment != null) {
            closeP2pCheck();
        }

        if (this.musicControlFragment != null && this.musicControlFragment.isSubScreenShown()) {
            this.musicControlFragment.closeSubScreen();
        }

        if (recListFragment != null && recListFragment.isSubScreenShown()) {
            recListFragment.closeSubScreen();
        }

        if(deviceListFragment!=null&&deviceListFragment.isSubScreenShown())
        {
            deviceListFragment.closeSubScreen();
        }
        if (this.dialogFragment != null&&this.dialogFragment.isSubScreenShown()) {
            this.dialogFragment.closeSubScreen();
        }
        // When the page is waiting on a back-key request, the press is answered to the page
        // instead of closing the activity. pendingArgs is cleared before the call so the same
        // request is never answered twice.
        if(pendingArgs!=null){

            HashMap<String,Object>responseData = jsBridge.buildKeyTypeSuccess (1,pendingArgs);
            pendingArgs = null;
            MOJBrowserActivity.this.callJavaScript(null, responseData);
           return;
        }

        super.onBackPressed();


    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // The swipe-and-share view is dismissed on every configuration change, such as rotation.
        swipeAndShareView.dismiss();
    }

    @Override
    public void onCreate(Bundle bundle) {
        Logger.info(TAG6, "onCreate");
        super.onCreate(bundle);
        // 1 is Window.FEATURE_NO_TITLE. Window features must be requested before setContentView,
        // which would otherwise make this call throw.
        requestWindowFeature(1);
        setContentView(R.layout.activity_mojbrowser);
        app4 = (MOJApplication) getApplication();
        this.connectionManager = ((MOJApplication) getApplication()).getSearchManager();
        this.downloadManager = ((MOJApplication) getApplication()).getPlayer();
        this.database = ((MOJApplication) getApplication()).getPairs();
        this.sessionStore = ((MOJApplication) getApplication()).getNotifier();
        this.devicePrefs = ((MOJApplication) getApplication()).getMediaCache();
        this.messageDialog = app4.getTitleManager();
        eventHelper = app4.getAccountManager();
        eventHelper.addDeviceStateListener(progressListener);
        lifecycleCallbacks = new LifecycleCallbacks();
        // Registered on the Application, which keeps a reference to the callbacks. onDestroy must
        // unregister them or this activity stays reachable after it is destroyed.
        app4.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        this.contentReady = ((MOJApplication) getApplication()).isOnline();
        Intent intent = getIntent();
        this.dialogShown = app4.getUserId() != null;
        this.pendingRedirect = intent.getBooleanExtra("OFFLINE_MODE", false);
        this.currentDevice = (LoginManager.ErrorInfo) intent.getSerializableExtra("LOGIN_ERROR");
        // A push URL from the intent is read only when the application is not online at creation.
        if (!this.contentReady) {
            this.pendingUrl = intent.getStringExtra("PUSH_URL");
        }
        this.loadingDialog2 = new LoadingDialog(this);
        this.jsBridge = new RendererBridge(this, this, this);
        setupWebView();
        setupMediaPlayer();
        setupWalFragment();
        this.setupDeviceDetail();
        this.setupEula();
        setupMusicControl();
        this.setupDownloadContents();
        setupRecList();
        this.setupEpg();
        this.setupSettings();
        this.swipeAndShareView = (SwipeAndShareView) findViewById(R.id.swipe_and_share_view_on_browser);
        swipeAndShareView.setEventListener(swipeListener);
        this.drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // 1 is DrawerLayout.LOCK_MODE_LOCKED_CLOSED. The drawer cannot be swiped open and opens
        // only from code.
        this.drawer.setDrawerLockMode(1);
        drawer.addDrawerListener(this);
        this.recListAdapter.setup(getApplicationContext(),drawer);
        this.listView = (ListView) findViewById(R.id.nav_view);
        this.listView.setAdapter(this.recListAdapter);
        this.listView.setDivider(null);
        this.listView.setVerticalScrollBarEnabled(false);
        app4.getRenderer().setListener(this);
        // When a splash is shown, the method returns early and the orientation is left as
        // declared, not set to user orientation.
        boolean show = intent.getBooleanExtra("EXTRA_SHOW_SPLASH", false);
        if(show){
            showSplash();
            return;
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);


    }

    @Override
    public void onDestroy() {
        releaseResources();
        connectionManager.stop();
        lastPlayTime = 0;
        // Pairs with the registration in onCreate.
        app4.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        super.onDestroy();
    }

    @Override
    public void onDrawerClosed(View view) {
        drawer.setDrawerLockMode(1);

    }

    @Override
    public void onDrawerOpened(View view) {
        // 0 is LOCK_MODE_UNLOCKED, so an open drawer can be swiped shut. onDrawerClosed locks it
        // again.
        drawer.setDrawerLockMode(0);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Observation starts before the transaction monitor. onStop stops both before
        // super.onStop, in reverse order.
        startObserving();
        messageDialog.start();
    }

    @Override
    public void onStop() {
        stopObserving();
        messageDialog.stop();
        super.onStop();
    }

    @Override
    public void showLoginRequired() {
        // Guarded by loadingDialog, so repeated requests do not stack login dialogs. It cannot be
        // cancelled by back or an outside tap and ends only through Next or Cancel.
        if (loadingDialog == null) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

            LinearLayout layout = new LinearLayout(app4.getApplicationContext());
            layout.setOrientation(LinearLayout.VERTICAL);

            View errorView;
            errorView = createErrorWebView(getString(R.string.alert_need_login_message));
            errorView.setVisibility(View.VISIBLE);
            layout.addView(errorView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            alertDialog.setView(layout);
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton(getResources().getString(R.string.next), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {

                    // Next opens login selection before going through the same setLoginDialog call
                    // as Cancel.
                    openLoginSelect();
                    setLoginDialog(MOJBrowserActivity.this, null);
                }
            });

            alertDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    setLoginDialog(MOJBrowserActivity.this, null);
                }
            });

            loadingDialog = alertDialog.create();
            loadingDialog.show();
        }
    }

    @Override
    public void loadPage(ConnectionState request, String url) {
        // A null or empty URL is ignored, and neither the loading dialog nor loginRequired
        // changes.
        if (url != null && !url.isEmpty()) {
            this.loginRequired = true;
            this.loadingDialog2.show();
            webView.loadUrl(url);
        }
    }

    @Override
    public void onCallbackResult(String contentId) {
        // A null id does nothing. Otherwise the page is answered with an empty result before the
        // overlay closes.
        if (contentId != null) {
            callJavaScript(contentId, new HashMap<String, Object>());
            closeOverlay();
        }
    }


    @Override
    public void onRefreshRequested() {
        if (this.settingFragment != null) {

            this.settingFragment.refreshOnSelect(true);
        }
    }

    @Override
    public void hideDramaFragment() {
        // Pending transactions are cleared before the fragment is hidden.
        messageDialog.clearPending();
        ((FrameLayout) findViewById(R.id.fragment_drama)).setVisibility(View.GONE);
    }

    @Override
    public void hideAlldlcFragment() {
        messageDialog.clearPending();
        ((FrameLayout) findViewById(R.id.fragment_alldlc)).setVisibility(View.GONE);
    }

    public void playOnRenderer(ConnectionState arg) {
        ((MOJApplication)this.getApplication()).getRenderer().play(arg, !app4.isRemoteMode());
    }

    @Override
    public void processPlayRequest(ConnectionState request) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on a worker thread. Every path ends in exactly one callJavaScript with
                // _outputFunc, result and reason. The programId check below sends its own reply
                // and returns before the final one.
                HashMap<String, Object> response = new HashMap<>();
                RecordingParams params = new RecordingParams(request);
                DeviceRecord record = accessApplication(MOJBrowserActivity.this).getDevice(params.deviceId);
                DeviceCapability model = accessApplication(MOJBrowserActivity.this).getDeviceCapability(params.deviceId);
                String result = "error";
                String reason = "1000000002";
                // The device must be known and report audio or video. Otherwise the default error
                // reason set above is sent.
                if (record == null || !(model.getHasAudio() || model.getHasVideo()) ) {
                    response.put("_outputFunc", request.getParam("_outputFunc"));
                    response.put("result", result);
                    response.put("reason", reason);
                } else {
                    // As coded, "rec" content needs the audio flag and "channel" content needs the
                    // video flag. A mismatch is rejected before anything is prepared.
                    if ((!model.getHasAudio() && params.contentType.equals("rec")) || (!model.getHasVideo() && params.contentType.equals("channel"))) {
                        response.put("_outputFunc", request.getParam("_outputFunc"));
                        response.put("result", "error");
                        response.put("reason", "3500000001");
                    } else {
                        // params.index must be a decimal integer. Integer.parseInt throws
                        // otherwise, the thread ends and no reply reaches the page.
                        String ip = model.getIpAddress(Integer.parseInt(params.index));
                        RecordingPayload res = MOJBrowserActivity.this.prepareRecording(params, record);
                        String cid = null;
                        String cidVod = null;
                        DownloadTaskHandler dlcObject;
                        if ("0000000000".equals(res.resultCode)) {
                            MediaItem item = new MediaItem();
                            item.setFrom(params, res.info);
                            // Type 0 needs a programId and passes both content ids to the
                            // download. Any other type enqueues with both ids null.
                            if (res.info.type == 0) {
                                if (params.programId == null ) {
                                    response.put("_outputFunc", request.getParam("_outputFunc"));
                                    response.put("result", "error");
                                    response.put("reason", "3000000005");
                                    MOJBrowserActivity.this.callJavaScript(null, response);
                                    return;
                                }
                                cidVod = res.info.vodContentId;
                                cid = res.info.contentId;
                                dlcObject = accessDownloadTaskHandler(MOJBrowserActivity.this);

                            } else {
                                cidVod = null;
                                cid = null;
                                dlcObject = accessDownloadTaskHandler(MOJBrowserActivity.this);
                            }
                            dlcObject.enqueueDownload(cidVod,cid,item,ip,true,false,false);
                            result = "success";
                            reason = "0000000000";
                            response.put("_outputFunc", request.getParam("_outputFunc"));
                            response.put("result", result);
                            response.put("reason", reason);
                        } else {
                            response.put("_outputFunc", request.getParam("_outputFunc"));
                            response.put("result", result);
                            response.put("reason", res.resultCode);
                        }
                    }
                }
                MOJBrowserActivity.this.callJavaScript(null, response);
            }
        }).start();
    }

    @Override
    public void onRestrictAction(String tag) {
        // "RESTRICT_INIT_DTCP" restarts initialization and "RESTRICT_LOGIN" goes to the login
        // restriction. Other tags are ignored.
        if ("RESTRICT_INIT_DTCP".equals(tag)) {
            startInitialization(drawerListener);
        } else if ("RESTRICT_LOGIN".equals(tag)) {
            handleLoginRestriction();
        }
    }

    public void playP2pRequest() {
        ((MOJApplication)this.getApplication()).getRenderer().play(p2pCheckRequest, !app4.isRemoteMode());
    }

    @Override
    public void onLogout() {
        loadingDialog2.show();
        // Ids accumulate in history until onStatus clears it. All known devices are then told
        // "LOGOUT" before the title manager and caches are reset.
        ArrayList<DeviceRecord> devices = ((MOJApplication) this.getApplication()).getItems();
        for (int index = 0; index < devices.size(); ++index) {
            history.add(devices.get(index).device.getDeviceId());
        }
        notifyDevices(history, "LOGOUT");
        app4.getTitleManager().reset();
        app4.resetCache();
        app4.clearCache();
    }

    @Override
    public void onMenuDismissed() {
        openSideMenu();
    }

    /**
     * The web view is hidden while music control is shown. onError makes it visible again.
     */
    public void showMusicFragment(ConnectionState request) {
        musicControlFragment.showContent(request);
        findViewById(R.id.fragment_music_control).setVisibility(View.VISIBLE);
        findViewById(R.id.moj_webview).setVisibility(View.GONE);
    }

    @Override
    public void onMessage(String text) {
        this.showMessage(text);
    }

    @Override
    public void onShowDrama() {
        this.showDramaScreen();
    }

    @Override
    public void attachRenderer(ConnectionState request) {
        ((MOJApplication) this.getApplication()).getRenderer().attach(request, this);
    }

    @Override
    public void onMenuRequested() {
        this.openSideMenu();
    }

    @Override
    public void onDramaSeriesMenu(ConnectionState request) {
        selectMenu("dev_menu_drama_series");
        showDramaSeries(request);
    }

    @Override
    public void notifyTransactionDone(String idone) {
        messageDialog.notifyDone(idone);
    }

    @Override
    public void onDlcRequested(ConnectionState request) {
        this.showDlcScreen();
    }

    @Override
    public void onSettingsClick() {
        this.showSettings();
    }

    @Override
    public void onError(ConnectionState request, String errorCode) {
        // Returns from the EPG to the web view and reports the error to the page. A null code is
        // sent as 3000000002.
        this.epgFragment.showLoadingAndRefresh();
        this.epgFragment.setSettingsVisible(false);
        this.findViewById(R.id.moj_webview).setVisibility(View.VISIBLE);
        ((FrameLayout) this.findViewById(R.id.epg_view)).setVisibility(View.GONE);
        this.epgVisible = false;
        String reason = errorCode;
        if(errorCode == null){
            reason = "3000000002";
        }
        jsBridge.replyWithResult(request,"error",reason);
    }

    @Override
    public HashMap<String, Object> handleThumbnailRequest(final MediaItem item, final ConnectionState request) {
        // A null return means no immediate answer. When busy it means nothing is sent at all. In
        // the asynchronous branch the result arrives later through callJavaScript.
        if (busy) {
            return null;
        }
        // While the player is shown, something is playing or a download runs, no new device
        // request is made. Only a cached URL is returned, or 3000000005 when there is none.
        if (mediaPlayerFragment.isPlayerShown() || sessionStore.isPlaying() || database.isDownloading()) {
            String uri = connectionManager.getCachedUrl(item);
            if (uri != null) {
                return jsBridge.buildUrlResult(uri, "0000000000", request);
            } else {
                return jsBridge.buildUrlResult(null, "3000000005", request);
            }
        } else {
            String currentId = request.getParam("deviceId16");
            DeviceRecord record = ((MOJApplication) getApplication()).getDevice(currentId);
            if (record == null) {
                return jsBridge.buildUrlResult(null, "1000000002", request);
            }
            // "rec" and "channel" need MC_RECTHM and "tuner" needs MC_BCTHM. Any other type skips
            // the capability check.
            if (item.type.equals("rec") || item.type.equals("channel")) {
                if (!record.device.supports("MC_RECTHM")) {
                    return jsBridge.buildUrlResult(null, "3500000001", request);
                }
            } else if (item.type.equals("tuner")) {
                if (!record.device.supports("MC_BCTHM")) {
                    return jsBridge.buildUrlResult(null, "3500000001", request);
                }
            }
            // The thumbnail is fetched asynchronously and delivered to the page through callJavaScript.
            devicePrefs.runWhenReady(new Runnable() {
                @Override
                public void run() {
                    accessThumbnailTaskHandler(MOJBrowserActivity.this).requestThumbnail(item, request, new ThumbnailTaskHandler.ResultCallback() {
                        @Override
                        public void onResult(String thumbnailUrl, String resultCode, MediaItem thumbnailItem, ConnectionState thumbnailRequest) {
                            HashMap<String, Object> response = accessJsBridge(MOJBrowserActivity.this).buildUrlResult(thumbnailUrl, "0000000000", thumbnailRequest);
                            MOJBrowserActivity.this.callJavaScript(null, response);
                        }
                    });
                }
            });
        }
        return null;
    }

    @Override
    public void onStatus(int flag, String code, String detail) {
        // Device ids gathered by onLogout are dropped on every status report, whatever the
        // outcome.
        history.clear();
        // Three exclusive modes: offline takes precedence over resumed, which takes precedence
        // over a plain status. flag 1 counts as success. Each mode flag is reset once handled, so
        // the next report falls through to the plain case.
        if (offline) {
            loadingDialog2.dismiss();
            if (flag == 1) {
                onLogoutCompleted();
            } else {
                // In offline mode even a success skips onConnectionReady and goes to
                // onLogoutCompleted.
                callJavaScript(null, jsBridge.getAppExitResult());
                dialogBuilder3 = new AlertDialog.Builder(this);
                dialogBuilder3.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        setErrorDialogBuilder(MOJBrowserActivity.this, null);
                    }
                });
                dialogBuilder3.setMessage(getString(R.string.error_message_connect_err));
                dialogBuilder3.show();
            }
            offline = false;
        } else if (resumed) {
            if (flag == 1) {
                callJavaScript(null, jsBridge.getAppExitSuccess());
                onConnectionReady();
            } else {
                loadingDialog2.dismiss();
                callJavaScript(null, jsBridge.getAppExitResult());
            }
            resumed = false;
        } else if (flag == 1) {
            onConnectionReady();
        } else {
            loadingDialog2.dismiss();
            dialogBuilder3 = new AlertDialog.Builder(this);
            dialogBuilder3.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    setErrorDialogBuilder(MOJBrowserActivity.this, null);
                }
            });
            dialogBuilder3.setMessage(getString(R.string.dialog_error_network));
            dialogBuilder3.show();
        }
    }

    public class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        private void onResumeDelayed() {
            // The suspended flag is lifted before refreshing.
            setSuspended(MOJBrowserActivity.this, false);
            MOJBrowserActivity.refreshAfterResume(MOJBrowserActivity.this);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Registered on the Application, so this runs when any activity resumes, not only this
            // one. The activity argument is ignored.
            if (MOJBrowserActivity.isResumeRefreshPending(MOJBrowserActivity.this)) {
                // The pending flag is cleared before the player and download checks. If either is
                // busy, the refresh is dropped, not deferred to a later resume.
                setResumeRefreshPending(MOJBrowserActivity.this, false);
                if (!accessMediaPlayerFragment(MOJBrowserActivity.this).isPlayerShown() && !accessDownloadTaskHandler(MOJBrowserActivity.this).isDownloading()) {
                    // Posted to the main looper with a 1000 ms delay.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> onResumeDelayed(), 1000);
                }
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

        @Override
        public void onActivityStarted(Activity activity) {}

        @Override
        public void onActivityPaused(Activity activity) {}

        @Override
        public void onActivityStopped(Activity activity) {}

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

        @Override
        public void onActivityDestroyed(Activity activity) {}

    }

}
