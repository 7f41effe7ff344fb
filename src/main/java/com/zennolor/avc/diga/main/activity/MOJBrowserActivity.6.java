package com.zennolor.avc.diga.main.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.utility.MOJWebView;
import com.zennolor.avc.diga.main.utility.SwipeAndShareView;
import com.zennolor.avc.diga.moj.R;

import app.auth.LoginManager;
import app.connection.ConnectionManager;
import app.dlc.ContentRecord;
import app.dlc.DownloadTaskHandler;
import app.dlna.control.DeviceScanner;
import app.epg.model.OptionList;
import app.epg.model.RecordingParams;
import app.parse.ConnectionState;
import parse.MediaItem;
import app.parse.RendererBridge;
import parse.ScriptParser;
import app.remote.DigaApiClient;
import app.remote.TransactionMonitor;
import renderer.AppContext;
import renderer.DeviceRecord;
import app.ui.AccessRestrictDialog;
import app.ui.AppUtils;
import ui.LoadingDialog;
import app.ui.LogoutDialog;
import app.ui.MenuBridge;
import app.ui.SideMenuAdapter;
import org.json.JSONObject;
import java.util.HashMap;

/**
 * Activity that hosts the MOJ web view and the native screens layered over it. It implements the
 * listener interfaces of those fragments and dialogs, and it answers page scripts through
 * sendReply with a callback name, or with null and an "_outputFunc" entry in the map.
 */
public class MOJBrowserActivity extends BaseActivity implements RendererBridge.Controller, SettingFragment.SettingListener, MOJMediaPlayerFragment.PlaybackListener, DeviceDetailFragment.DeviceSelectionListener, EulaFragment.EulaListener, WatchLaterFragment.WatchLaterController, DownloadContentsFragment.ContentActionListener, EPGFragment.EPGActionListener, BaseP2pCheckFragment.P2pCheckListener, MenuBridge.MenuBridgeCallback, DrawerLayout.DrawerListener, AllDownloadContentsFragment.ContentsListener, MusicControlFragment.ControlListener, RecListFragment2.RecListListener, RecListFragment.RecActionListener, LogoutDialog.LogoutListener, AccessRestrictDialog.AccessRestrictListener {

    private static final String TAG;
    private SwipeAndShareView swipeAndShareView;
    private MOJWebView webView;
    private final int requestCode;
    private MOJApplication application;
    private DownloadTaskHandler downloadHandler;
    private ConnectionManager connectionManager;
    private DeviceScanner deviceScanner;
    private TransactionMonitor transactionMonitor;
    private AppContext appContext;
    private LifecycleCallbacks lifecycleCallbacks;
    private boolean busy;
    private boolean initialized;
    private boolean paused;
    private boolean destroyed;
    private boolean reloadPending;
    private LoginManager.ErrorInfo loginError;
    private boolean backPressedOnce;
    private long lastBackPressTime;
    private LoadingDialog loadingDialog;
    private MOJMediaPlayerFragment mediaPlayerFragment;
    private SettingFragment settingFragment;
    private DeviceDetailFragment deviceDetailFragment;
    private WatchLaterFragment watchLaterFragment;
    private DownloadContentsFragment downloadContentsFragment;
    private AllDownloadContentsFragment allDownloadContentsFragment;
    private EPGFragment epgFragment;
    private MusicControlFragment musicControlFragment;
    private RecListFragment2 recListFragment2;
    private RecListFragment recListFragment;
    private DeviceListFragment deviceListFragment;
    private final String homeUrl;
    private RendererBridge responseBuilder;
    private boolean noLoginMode;
    private String returnUrl;
    private BaseP2pCheckFragment.CheckResult p2pState;
    private ConnectionState p2pRequest;
    boolean returningFromEpg;
    boolean pageLoading;
    private ListView sideMenuList;
    private SideMenuAdapter sideMenuAdapter;
    private AlertDialog alertDialog;
    private DownloadTaskHandler.ProgressListener progressListener;
    private boolean inputLocked;
    public BaseActivity.StateListener stateListener;
    private Handler handler;
    private AccessRestrictDialog accessRestrictDialog;
    private int retryCount;
    private Handler delayHandler;
    private Runnable delayRunnable;
    private ScriptParser.Listener scriptParserListener;
    private AppContext.Listener appContextListener;
    private ConnectionManager.Listener connectionListener;
    private ScriptCallbacks callbacks;

    @Override
    public void onDetailsUpdated(int what, int errCode, int reason, ConnectionState info, MediaItem item) {

        // A null info drops the event without any reply. Otherwise item is read on every path
        // below, so callers must pass a non-null item.
        if (info == null) {
            return;
        }
        // Only reason 2 together with what 0 adds the item to watch later. Every other
        // combination, including reason 2 with another what, sends a seek result to the renderer
        // callback.
        if (reason == 2 && what == 0) {

            // The content type maps "rec" to "0" and "channel" to "1". Any other or null type
            // sends no request and no reply.
            String type = null;
            if (item.contentType != null) {
                if (item.contentType.equals("rec")) {
                    type = "0";
                } else if (item.contentType.equals("channel")) {
                    type = "1";
                }
            }

            if (type != null) {
                final LoadingDialog dialog = new LoadingDialog(this);
                // recordNumber must be a decimal integer string, because parseInt throws before
                // the request is made.
                apiClient.addWatchLater(type, item.contentId, item.deviceId, Integer.parseInt(item.recordNumber), item.contentTitle, new DigaApiClient.JsonCallback() {
                    @Override
                    public void onResponse(int result, JSONObject outResponse) {
                        dialog.dismiss();
                        String toastMessage = null;
                        // With result 1, an "OK" status shows "watchlater_msg" only when that key
                        // is present. Any other status shows "error_msg", or the generic failure
                        // text when that message is empty. A JSON exception also falls back to the
                        // generic text. Result 2 gives the generic text, and any other result
                        // shows nothing.
                        if (result == 1) {
                            try {
                                String status = outResponse.getString("status");
                                if (status.equals("OK")) {
                                    if (outResponse.has("watchlater_msg")) {
                                        toastMessage = outResponse.getString("watchlater_msg");
                                    }
                                } else {
                                    toastMessage = outResponse.getString("error_msg");
                                    if (toastMessage == null || toastMessage.isEmpty()) {
                                        toastMessage = getString(R.string.add_watch_later_failed);
                                    }
                                }
                            } catch (Exception ignore) {
                                toastMessage = getString(R.string.add_watch_later_failed);
                            }
                        } else if (result == 2) {
                            toastMessage = getString(R.string.add_watch_later_failed);
                        }
                        // A success without "watchlater_msg" leaves toastMessage null, so nothing
                        // is relayed.
                        if (toastMessage != null) {
                            relayToWebView(MOJBrowserActivity.this, toastMessage);
                        }

                    }
                });
            }
        } else {
            HashMap<String, Object> retGetControl = responseBuilder.buildSeekResult(info, what, errCode, reason);
            sendReply(item.rendererControl.callbackName, retGetControl);
        }
        // This runs after either branch above. For reason 1 with what 0 it closes the recording
        // list and resets the screens in this order.
        if (reason == 1 && what == 0) {
            hideRecListPanel();
            searchScreenReset();
            showDramaScreen();
            showWebviewHideRecList();
        }
    }

    @Override
    public HashMap<String, Object> startDrag(MediaItem item, ConnectionState info) {
        String frientlyName;
        DeviceRecord item1 = ((MOJApplication) getApplication()).findCurrentItem();
        // The friendly name is cleared to null when no current device exists, so a name from an
        // earlier drag is not shown. The method returns null, so no reply map is produced here.
        if (item1 != null) {
            frientlyName = item1.device.getFriendlyName();
            swipeAndShareView.setRendererFriendlyName(frientlyName);
        } else {
            swipeAndShareView.setRendererFriendlyName(null);
        }
        swipeAndShareView.setCtrlType(item.rendererControl.ctrlType);
        swipeAndShareView.setIconUrl(item.rendererControl.iconUrl);
        swipeAndShareView.setExtraParam(info);
        swipeAndShareView.activate();
        return null;
    }

    public void showWalFragment(ConnectionState requestInfo) {
        // In the foreground the renderer, the update flag and the control callback come from the
        // request. In the background the fragment is activated with update forced to true and no
        // callback.
        if (!application.isInBackground()) {
            watchLaterFragment.setCurrentRenderer(requestInfo);

            // Only the exact string "1" counts as true. Null or any other value is false.
            boolean bOutRenderer = "1".equals(requestInfo.getValue("update"));
            String remocon = requestInfo.getValue("rendererControlCallback");
            watchLaterFragment.activate(true, bOutRenderer, remocon);
        } else {
            watchLaterFragment.activate(false, true, null);
        }
        findViewById(R.id.fragment_wal).setVisibility(View.VISIBLE);
        findViewById(R.id.moj_webview).setVisibility(View.GONE);

    }

    @Override
    public void showMusicControl(ConnectionState param) {
        openNamedScreen("dev_menu_music_control");
        openMusicControl(param);
        responseBuilder.replyWithResult(param, "success", "0000000000");
    }


    @Override
    public void setTakeoutListener(final ConnectionState info) {
        // The previous listener is removed first, so at most one takeout listener is registered
        // and each call replaces the last. This also happens when the call below ends in an error.
        if (progressListener != null) {
            downloadHandler.removeProgressListener(progressListener);
            progressListener = null;
        }
        HashMap<String, Object> ret = new HashMap<>();
        String reason;
        ConnectionState query = new ConnectionState(info.getValue("query"));
        ConnectionState listener = new ConnectionState(info.getValue("listener"));
        String notifyInitialState;
        // notifyInitialState defaults to "1". At registration, only "1" asks for the current state
        // to be delivered.
        if (info.getValue("notifyInitialState") != null) {
            notifyInitialState = info.getValue("notifyInitialState");
        } else {
            notifyInitialState = "1";
        }

        RecordingParams recordingParams = new RecordingParams(query);
        OptionList optionList = application.findDevice(recordingParams.deviceId);
        // The checks run in order: a device with neither audio nor video, then a source type the
        // device lacks the capability for ("rec" needs audio, "channel" needs video), then an
        // unknown quality id. On any error no listener is registered.
        if ((!optionList.getHasAudio() && !optionList.getHasVideo())) {
            ret.put("result", "error");
            reason = "1000000002";
            ret.put("reason", reason);
            ret.put("_outputFunc", info.getValue("_outputFunc"));
        } else if ((!optionList.getHasAudio() && recordingParams.contentSourceType.equals("rec"))
                || (!optionList.getHasVideo() && recordingParams.contentSourceType.equals("channel"))) {
            ret.put("_outputFunc", info.getValue("_outputFunc"));
            ret.put("result", "error");
            reason = "3500000001";
            ret.put("reason", reason);
        } else if (optionList.getValueById(Integer.parseInt(recordingParams.takeoutQuality)) == null) {
            ret.put("result", "error");
            ret.put("reason", "1000000002");
            ret.put("_outputFunc", info.getValue("_outputFunc"));

        } else {
            // The listener reads this field through getCallbacks at event time, so it always
            // reports to the most recently registered script callbacks.
            callbacks = new ScriptCallbacks(query, listener);
            progressListener = new DownloadTaskHandler.ProgressListener() {

                // Whether the takeout belongs to the content this listener was registered for.
                private boolean matches(int takeoutId) {
                    // A match needs a record with status 0 for takeoutId, the same deviceId, and
                    // the quality that the requested quality id maps to. Channels then compare the
                    // ids and the recording window. Any other source compares characters 32 to 39
                    // of contentId with contentKey and also compares diskId, so contentId must be
                    // at least 40 characters long.
                    boolean isMatch = false;
                    DownloadTaskHandler downloadTaskHandler = getDownloadHandler(MOJBrowserActivity.this);
                    ContentRecord downloadInfo = downloadTaskHandler.getRecordByStatus(takeoutId, 0);
                    ScriptCallbacks scriptCallbacks = getCallbacks(MOJBrowserActivity.this);
                    RecordingParams recordingParams = new RecordingParams(scriptCallbacks.jsArgs);
                    if (downloadInfo != null && recordingParams.deviceId.equals(downloadInfo.deviceId) && getApp(MOJBrowserActivity.this).findDevice(recordingParams.deviceId).getValueById(Integer.parseInt(recordingParams.takeoutQuality)).equals(downloadInfo.quality)) {
                        if (recordingParams.contentSourceType.equals("channel")) {
                            // These ids arrive as hex strings. For example, "7FE0" parses to 32736
                            // before being compared with the stored int.
                            int info_network_id = Integer.parseInt(recordingParams.networkId, 16);
                            int info_tsid = Integer.parseInt(recordingParams.tsId, 16);
                            int info_onid = Integer.parseInt(recordingParams.serviceId, 16);
                            if (info_network_id == downloadInfo.networkId
                                    && info_tsid == downloadInfo.tsId
                                    && info_onid == downloadInfo.serviceId) {
                                // Times are compared in whole seconds. For example, 1000 ms and
                                // 1999 ms both become 1 and match.
                                int info_rec_start = (int) (AppUtils.parseTime(recordingParams.startRecTime) / 1000L);
                                int info_rec_end = (int) (AppUtils.parseTime(recordingParams.endRecTime) / 1000L);
                                int dlc_rec_start = (int) (downloadInfo.recStartTime / 1000L);
                                int dlc_rec_end = (int) (downloadInfo.recEndTime / 1000L);
                                if (info_rec_start == dlc_rec_start && info_rec_end == dlc_rec_end) {
                                    isMatch = true;
                                }
                            }
                        } else if (recordingParams.contentId.substring(32, 40).equals(downloadInfo.contentKey) && recordingParams.diskId.equals(downloadInfo.diskId)) {
                            isMatch = true;
                        }
                    }
                    return isMatch;
                }

                @Override
                public void onFinished(int takeoutId) {

                    if (matches(takeoutId)) {
                        HashMap<String, Object> ret = new HashMap<>();
                        ret.put("result", "success");
                        ret.put("reason", "0000000000");
                        ScriptCallbacks scriptCallbacks = getCallbacks(MOJBrowserActivity.this);
                        ret.put("query", scriptCallbacks.jsArgs);
                        ret.put("takeoutId", String.valueOf(takeoutId));

                        scriptCallbacks = getCallbacks(MOJBrowserActivity.this);
                        sendReply(scriptCallbacks.completeFunc, ret);
                    }
                }

                @Override
                public void onProgress(int takeoutId, int progress) {

                    if (matches(takeoutId)) {
                        HashMap<String, Object> ret = new HashMap<>();
                        ret.put("result", "success");
                        ret.put("reason", "0000000000");
                        ScriptCallbacks scriptCallbacks = getCallbacks(MOJBrowserActivity.this);
                        ret.put("query", scriptCallbacks.jsArgs);
                        // Progress is capped at 100, so 105 is reported as 100. Values below 0
                        // pass through unchanged.
                        if (progress > 100) {
                            progress = 100;
                        }
                        ret.put("progress", progress);

                        // takeoutId is only included when it is positive.
                        if (takeoutId > 0) {
                            ret.put("takeoutId", String.valueOf(takeoutId));
                        }
                        scriptCallbacks = getCallbacks(MOJBrowserActivity.this);
                        sendReply(scriptCallbacks.onProgressName, ret);
                    }
                }

                @Override
                public void onError(int takeoutId, String message) {

                    if (matches(takeoutId)) {
                        HashMap<String, Object> ret = new HashMap<>();
                        // The error reply carries the same result and reason fields as a success.
                        // The page tells the two apart only by which function, errorFunc here, is
                        // called.
                        ret.put("result", "success");
                        ret.put("reason", "0000000000");
                        ScriptCallbacks scriptCallbacks = getCallbacks(MOJBrowserActivity.this);
                        ret.put("query", scriptCallbacks.jsArgs);
                        if (takeoutId > 0) {
                            ret.put("takeoutId", String.valueOf(takeoutId));
                        }
                        // Newlines become "<BR>" before the text is Base64-encoded with NO_WRAP,
                        // so the value has no line breaks. For example, "a\nb" becomes "a<BR>b"
                        // and then "YTxCUj5i".
                        ret.put("message", Base64.encodeToString(message.replace("\n", "<BR>").getBytes(), Base64.NO_WRAP));
                        scriptCallbacks = getCallbacks(MOJBrowserActivity.this);
                        sendReply(scriptCallbacks.errorFunc, ret);
                    }
                }
            };

            downloadHandler.addProgressListener(progressListener, notifyInitialState.equals("1"));
            ret.put("result", "success");
            ret.put("reason", "0000000000");
            ret.put("_outputFunc", info.getValue("_outputFunc"));
        }

        // The immediate reply is always sent, whether the result is success or error, and is
        // routed by the "_outputFunc" entry.
        sendReply(null, ret);
    }

    @Override
    public void openDetail(ConnectionState info, String link) {
        // A null or empty link is ignored with no reply. Otherwise pageLoading is set and the
        // loading dialog is shown before the load starts.
        if (link == null || link.isEmpty()) return;
        pageLoading = true;
        loadingDialog.show();
        webView.loadUrl(link);
    }

    @Override
    public void onRendererAction(MediaItem info, ConnectionState info1, int status) {
        handleRendererCall(info, info1, status);
    }

    public void showEpg(ConnectionState info) {
        epgFragment.setRequest(info);
        String returnTitle = info.getValue("returnUrl");
        // "returnUrl" must be present. An empty value keeps the previous returnUrl, which
        // onProgramAction later loads.
        if (returnTitle.length() > 0) {
            returnUrl = returnTitle;
        }
        boolean refreshFlag = "1".equals(info.getValue("update"));
        epgFragment.setUpdate(refreshFlag);
        ((FrameLayout) findViewById(R.id.epg_view)).setVisibility(View.VISIBLE);
        epgFragment.setActive(true);
        findViewById(R.id.moj_webview).setVisibility(View.GONE);
    }

    @Override
    public void onActionDone() {
        showDefaultScreen();
    }

    @Override
    public void showMenu(ConnectionState command) {
        // The config string is stored so that the "icon_pressed" event in onEvent can rebuild the
        // menu from it, with the menu set inactive.
        application.setSideMenuConfig(command.toString());
        sideMenuAdapter.setNoLoginMode(noLoginMode);
        sideMenuAdapter.setMenuActive(true);
        sideMenuAdapter.setConfig(command);
        sideMenuList.invalidateViews();
        refreshSideMenu();
    }

    public void openDeviceRegist() {
        // The web view is torn down before the next activity starts and this one finishes.
        destroyWebView();
        startActivity(new Intent(this, DeviceRegistActivity.class));
        finish();
    }

    public void registerCallback() {
        MOJBrowserActivity activity = this;
        application.getRegisterManager().setDeviceRegisterListener(this, result -> activity.onRegisterCallback(result));
    }

    @Override
    public void onProgressUpdated(boolean result, int errCode, MediaItem item, ConnectionState info, int snapType) {

        String reason;
        if (result) {
            reason = "0000000000";
        } else {
            reason = "1000000002";
        }
        // While the player is busy, the raw result goes to the default output. A null info means
        // no script is waiting; on success, the download record whose id is snapType gets the
        // current time. Otherwise the reply goes to finishCallback when it is set.
        if (mediaPlayerFragment.isPlayerBusy()) {
            HashMap<String, Object> ret = responseBuilder.buildStartPlayerResultRaw(result, reason, errCode, info);
            sendReply(null, ret);
        } else if (info == null) {
            if (result) {
                ContentRecord downloadInfo = downloadHandler.getRecordById(snapType);
                long timestamp = AppUtils.currentTime();
                downloadHandler.updateRecordTime(downloadInfo.id, timestamp);
            }
        } else {
            HashMap<String, Object> ret = responseBuilder.buildStartPlayerResult(result, reason, errCode, info);
            String finishCallback = item.finishCallback;
            if (finishCallback != null) {
                sendReply(finishCallback, ret);
            } else {
                sendReply(null, ret);
            }
        }
    }

    @Override
    public void onRendererResult(MediaItem info, int status) {
        handleRendererCall(info, null, status);
    }

    public void openLoginGuidance(LoginManager.ErrorInfo errorInfo) {
        destroyWebView();
        Intent intent = new Intent(this, LoginGuidanceActivity.class);
        intent.putExtra("LOGIN_ERROR", errorInfo);
        startActivity(intent);
        finish();
    }

    public void logout() {
        ((MOJApplication) getApplication()).resetPlayback();
        ((MOJApplication) getApplication()).clearModel();
        openLoginSelect();
    }

    @Override
    public void openDetail2(ConnectionState info, String link) {
        if (link == null || link.isEmpty()) return;
        pageLoading = true;
        loadingDialog.show();
        webView.loadUrl(link);
    }

    public void openLoginMigration() {
        destroyWebView();
        Intent intent = new Intent(this, LoginMigrationActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onResumeCheck() {
        DeviceRecord current = ((MOJApplication) getApplication()).findSelectedItem();
        // A logged-in user with a selected device returns to the main screen. No-login mode goes
        // to login selection, and a logged-in user with no device goes to login guidance with no
        // error.
        if (!noLoginMode && current != null) {
            application.prepareSelectedDevice();
            openMainScreen();
        } else if (noLoginMode) {
            openLoginSelect();
        } else {
            openLoginGuidance(null);
        }
    }

    @Override
    public void onOpen(ConnectionState param) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The whole back stack is popped only when a submenu fragment is present and the stack is
        // not empty.
        if (fragmentManager.findFragmentById(R.id.fragment_submenu) != null && fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        fragmentTransaction.remove(settingFragment);
        fragmentTransaction.commit();
        findViewById(R.id.moj_webview).setVisibility(View.VISIBLE);
        ((FrameLayout) findViewById(R.id.fragment_setting)).setVisibility(View.GONE);
        // The setting fragment is dropped after removal, so the next setting screen must create a
        // new one.
        settingFragment = null;
        responseBuilder.replyWithResult(param, "success", "0000000000");
    }

    public void openLoginSelect() {
        destroyWebView();
        Intent intent = new Intent(this, LoginSelectActivity.class);
        intent.putExtra("NOLOGIN", true);
        startActivity(intent);
        finish();
    }

    @Override
    public void dispatchCommand(int info, int outUrl, int param, ConnectionState result, MediaItem error) {
        HashMap<String, Object> ret = responseBuilder.buildSeekResult(result, info, outUrl, param);
        sendReply(error.rendererControl.callbackName, ret);
        hideRecListPanel();
    }

    @Override
    public void onStopRecording(String info) {
        transactionMonitor.notifyTransactionDone(info);
    }

    public void onSwitchAccount() {
        Intent intent = new Intent(this, LoginSwitchAccountActivity.class);
        startActivity(intent);
        finish();
    }

    public void onSettingClosed() {
        if (watchLaterFragment != null) {
            watchLaterFragment.refreshHistoryIfActive();
        }
    }

    @Override
    public void playRecord(MediaItem command, ConnectionState result, int request) {
        handleRendererCall(command, result, request);
    }

    @Override
    public void playOnRenderer(int info, int errorCode, int snapType, ConnectionState param, MediaItem error) {
        HashMap<String, Object> ret = responseBuilder.buildSeekResult(param, info, errorCode, snapType);
        sendReply(error.rendererControl.callbackName, ret);
        showDramaScreen();
    }

    public void setSettingHidden() {
        if (watchLaterFragment != null) {
            watchLaterFragment.refreshOnSelect(false);
        }
    }

    @Override
    public void onResult(BaseP2pCheckFragment.CheckResult result) {
        p2pState = result;
    }

    @Override
    public void hideRecList() {
        transactionMonitor.notifyRefresh();
        findViewById(R.id.fragment_reclist).setVisibility(View.GONE);
    }

    @Override
    public void showMessage(String message) {
        transactionMonitor.notifyTransactionDone(message);
    }

    @Override
    public void onDeviceSelected(ConnectionState param) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.remove(deviceDetailFragment);
        fragmentTransaction.commit();
        findViewById(R.id.moj_webview).setVisibility(View.VISIBLE);
        ((ScrollView) findViewById(R.id.fragment_device_detail)).setVisibility(View.GONE);
        // The device detail fragment is dropped after removal, so it must be recreated before it
        // is shown again.
        deviceDetailFragment = null;
        responseBuilder.replyWithResult(param, "success", "0000000000");
    }

    @Override
    public void onErrorClick() {
        transactionMonitor.notifyRefresh();
        ((FrameLayout) findViewById(R.id.fragment_dlc)).setVisibility(View.GONE);
    }

    @Override
    public void onEvent(Object... params) {
        // params holds the callback id, the event, the item name and deviceId16, in that order. A
        // null callback id marks a side menu event, which is handled here without any reply.
        String callbackId = (String) params[0];

        HashMap<String, Object> map = new HashMap<>();
        if (callbackId == null) {
            String event = (String) params[1];
            if (event.equals("item_selected")) {
                String item = (String) params[2];
                if (item.equals("invalid")) {
                    showInvalidDevice();
                } else {
                    boolean wal = item.equals("watch_later_list");
                    if (wal) {
                        openWatchLaterList(null);
                    } else if (item.equals("all_export_content_list")) {
                        openAllExportContents(null);
                    } else if (item.equals("dev_menu_export_content_list")) {
                        String deviceId16 = (String) params[3];
                        // If building the JSON fails, openExportContents receives null.
                        ConnectionState connectionState = null;
                        try {
                            JSONObject info = new JSONObject();
                            info.put("deviceId16", deviceId16);
                            connectionState = new ConnectionState(info.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        openExportContents(connectionState);
                    } else {
                        showDefaultScreen();
                    }
                }
            } else if (event.equals("icon_pressed")) {
                ConnectionState commandScripts = new ConnectionState(application.getSideMenuConfig());
                sideMenuAdapter.setNoLoginMode(noLoginMode);
                sideMenuAdapter.setMenuActive(false);
                sideMenuAdapter.setConfig(commandScripts);
                sideMenuList.invalidateViews();
                refreshSideMenu();
            }
        } else {

            String event = (String) params[1];
            // Events other than "item_selected" reply with an empty item and an empty deviceId16.
            String deviceName = "";
            String deviceId16 = "";
            if (event.equals("item_selected")) {
                deviceId16 = (String) params[3];
                deviceName = (String) params[2];

                // An "invalid" selection shows the invalid device notice and returns without
                // replying to the callback.
                if (deviceName.equals("invalid")) {

                    showInvalidDevice();
                    return;
                }

                application.setSelectedMenuItem(deviceName);
                applyDeviceSelection(deviceName);

            }

            map.put("type", event);
            map.put("item", deviceName);
            map.put("deviceId16", deviceId16);

            sendReply(callbackId, map);
        }
    }

    @Override
    public void onRecordingChanged() {
        accessRestrictDialog = null;
    }

    @Override
    public void onTrackChanged(int info, final MediaItem fileReference, boolean track) {
        final Activity activity = this;
        // The thread only posts to the UI thread. The view switch and the status notification
        // therefore run after the code below has finished.
        Thread destroyTask = new Thread(new Runnable() {

            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.moj_webview).setVisibility(View.VISIBLE);
                        ((FrameLayout) findViewById(R.id.mediaplayer_view)).setVisibility(View.GONE);

                        ConnectionManager connectionManager = getConnectionManager(MOJBrowserActivity.this);
                        connectionManager.notifyStatus();
                    }
                });
            }
        });
        destroyTask.start();
        // The lock is cleared only after resumeAfterPlayback has run.
        if (inputLocked == true) {
            resumeAfterPlayback();
            inputLocked = false;
        }
        // When track is set, the update goes to each list fragment that currently exists.
        if (track) {
            if (recListFragment2 != null) {
                recListFragment2.onRecordingUpdated(fileReference);
            }
            if (deviceListFragment != null) {
                deviceListFragment.updateRecordStatus(fileReference);
            }
            if (recListFragment != null) {
                recListFragment.onRecordingChanged(fileReference);
            }
        }
    }

    @Override
    public void onBack() {
        dispatchPageState();
    }

    @Override
    public void openScreen(ConnectionState param) {
        String screenType = param.getValue("screenType");
        if ("dev_detail".equals(screenType)) {
            openDeviceDetail(param);
        } else if ("setting".equals(screenType)) {
            openSetting(param);
        } else if ("eula".equals(screenType)) {
            openEula(param);
        } else if ("induction".equals(screenType)) {
            responseBuilder.replyWithResult(param, "success", "0000000000");
            openLoginSelect();
        } else if ("dev_regist".equals(screenType)) {
            responseBuilder.replyWithResult(param, "success", "0000000000");
            openDeviceRegist();
        } else if ("p2p_check".equals(screenType)) {
            p2pRequest = param;
            startP2pCheck();
        } else {
            // An unknown or missing screenType is answered with an error.
            responseBuilder.replyWithResult(param, "error", "1000000002");
        }
    }

    @Override
    public void onDigitalOutChanged(boolean info) {
        // While busy the change is ignored. Otherwise it is only passed on when playback is not
        // ready.
        if (busy) {
            return;
        }
        if (!mediaPlayerFragment.isPlaybackReady()) {
            super.onDigitalOutChanged(info);
        }
    }

    @Override
    public void dismissError2(String status) {
        transactionMonitor.notifyTransactionDone(status);
    }

    @Override
    public void onProgramAction(ConnectionState info) {
        // This loads the last non-empty returnUrl that showEpg saved.
        webView.loadUrl(returnUrl);
        returningFromEpg = true;
        epgFragment.showLoadingAndRefresh();
        epgFragment.setActive(false);
    }

    private class ScriptCallbacks {

        String completeFunc;
        String onProgressName;
        String errorFunc;
        ConnectionState jsArgs;

        /**
         * Callback names are null when the listener object lacks "onComplete", "onProgress" or
         * "onError".
         */
        public ScriptCallbacks(ConnectionState query, ConnectionState listener) {
            completeFunc = null;
            onProgressName = null;
            errorFunc = null;
            this.jsArgs = query;
            completeFunc = listener.getValue("onComplete");
            onProgressName = listener.getValue("onProgress");
            errorFunc = listener.getValue("onError");
        }
    }

}
