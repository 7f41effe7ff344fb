package com.zennolor.avc.diga.main.activity;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.utility.MOJWebView;
import app.remote.RecordingResponseParser;
import app.remote.TransactionMonitor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

import app.ui.AppUtils;
import ui.LoadingDialog;
import app.ui.LogoutDialog;

import app.epg.model.RecordingPayload;
import app.epg.model.RecordingParams;
import app.parse.RendererBridge;
import app.parse.ConnectionState;
import parse.MediaItem;
import device.DeviceRecord;
import device.DeviceEntry;
import app.dlna.control.DeviceScanner;
import app.connection.ConnectionManager;
import app.thumbnail.ThumbnailTaskHandler;
import app.dlc.DownloadTaskHandler;
import app.ui.AccessRestrictDialog;
import app.ui.MenuBridge;
import app.ui.SideMenuAdapter;
import config.AppConfig;
import config.Logger;
import dmr.control.DmrController;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main browser activity hosting the MOJ web UI.
 */
public class MOJBrowserActivity extends PairingActivity implements MenuBridge.MenuBridgeCallback, DrawerLayout.DrawerListener,
        DeviceDetailFragment.Listener, MOJMediaPlayerFragment.PlaybackListener, EulaFragment.EulaListener, SettingFragment.SettingListener,
        WatchLaterFragment.WatchLaterController, RecListFragment.RecActionListener, RecListFragment2.RecListListener, BaseP2pCheckFragment.P2pCheckListener,
        DownloadContentsFragment.ContentActionListener, AllDownloadContentsFragment.ContentsListener, LogoutDialog.LogoutListener, RendererBridge.Controller, EPGFragment.EPGActionListener, MusicControlFragment.ControlListener, AccessRestrictDialog.AccessRestrictListener {
    private static final String TAG6;
    private static final Pattern CALLBACK_NAME = Pattern.compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");
    private ConnectionState p2pCheckRequest;
    private final int fragmentId;
    private LoadingDialog loadingDialog2;
    private AlertDialog loadingDialog;
    private DrawerLayout drawer;
    private LogoutDialog settingsListener;
    private EulaFragment menuFragment;
    private SettingFragment headerFragment;
    private EPGFragment epgFragment;
    private AccessRestrictDialog clientManager;
    boolean epgVisible;
    private int pageState;
    private boolean loginRequired;
    private RendererBridge jsBridge;
    private ArrayList<DeviceRecord> items;
    private boolean destroyed;
    private RecListFragment recListFragment;
    private ListView listView;
    private SideMenuAdapter recListAdapter;
    private boolean errorShown;
    private MOJWebView webView;
    private DeviceScanner devicePrefs;
    private ConnectionManager downloadManager;
    private ThumbnailTaskHandler connectionManager;
    private DmrController sessionStore;
    private DownloadTaskHandler database;
    private MOJApplication app4;
    private MOJMediaPlayerFragment mediaPlayerFragment;
    boolean replied;
    private boolean dialogShown;
    private Handler taskHandler;
    private TransactionMonitor transactionMonitor;
    private Handler backgroundHandler;
    private BaseP2pCheckFragment.CheckState p2pState;
    private ConnectionState pendingArgs;

    @Override
    protected void onPairingResult(final int result, final String errorCode, final String errorMessage, final String errorDetail, final String userId) {
        if (result == 1) {
            trimDeviceList();
        }
        loadingDialog2.dismiss();

        if (userId != null && "-1".equals(userId)) {
            if (result != 1) {
                if ("F3020008".equals(errorCode) || "F3020009".equals(errorCode)) {
                    app4.getSettingsStore().clear();
                    app4.clearModel();
                }

                if (errorMessage != null) {
                    showConnectError(errorMessage);
                } else {
                    showConnectError(getResources().getString(com.zennolor.avc.diga.moj.R.string.error_message_connect_err));
                }
                return;
            }

            DeviceRecord item = ((MOJApplication) getApplication()).findSelectedItem();
            if (item == null) {
                openDeviceRegist();
                return;
            } else {
                ((MOJApplication) getApplication()).setUserIdValue(userId);
                items = ((MOJApplication) getApplication()).getItems();
                if (items != null) {
                    if (items.size() == 0) {
                        items = null;
                    } else {
                        Message message = Message.obtain();
                        message.obj = items.get(0).entry.getUdn();
                        taskHandler.sendMessage(message);
                        return;
                    }
                }
            }
        }

        if (destroyed) {
            return;
        }

        if (result == 1) {
            ((MOJApplication) getApplication()).setLastSyncTime(0);
            ((MOJApplication) getApplication()).setUserIdValue(userId);
            loadingDialog2.show();
            requestLoginInfo();
        } else {
            if ("F3020008".equals(errorCode) || "F3020009".equals(errorCode)) {
                app4.getSettingsStore().clear();
                app4.clearModel();
            }

            if (loginRequired) {
                evaluateJs(null, jsBridge.getReloadResult());
                loginRequired = false;
            } else {
                ((MOJApplication) getApplication()).setLastSyncTime(System.currentTimeMillis());
                String outputStr;
                if (errorCode != null) {
                    String prefix = String.format("<a href=%s>", AppConfig.getBaseUrl());
                    String suffix = "</a>";

                    switch (errorCode) {
                        case "FFFF9997":
                            outputStr = getString(com.zennolor.avc.diga.moj.R.string.dialog_error_maintenance, prefix, suffix);
                            break;
                        case "F3010001":
                            outputStr = getString(com.zennolor.avc.diga.moj.R.string.access_restrict_server_down);
                            ((MOJApplication) getApplication()).setRetryCount(1);
                            showAccessRestrictDialog(true, outputStr, errorCode, "RESTRICT_LOGIN");
                            return;
                        case "F3010002":
                            outputStr = getString(com.zennolor.avc.diga.moj.R.string.access_restrict_server_down);
                            ((MOJApplication) getApplication()).setRetryCount(0);
                            showAccessRestrictDialog(false, outputStr, errorCode, "RESTRICT_LOGIN");
                            return;
                        case "F3010003":
                            outputStr = getString(com.zennolor.avc.diga.moj.R.string.access_restrict_cp_server_down);
                            ((MOJApplication) getApplication()).setRetryCount(3);
                            showAccessRestrictDialog(false, outputStr, errorCode, "RESTRICT_LOGIN");
                            return;
                        default:
                            outputStr = getString(com.zennolor.avc.diga.moj.R.string.dialog_error_network);
                            break;
                    }
                } else {
                    outputStr = getString(com.zennolor.avc.diga.moj.R.string.dialog_error_network);
                }

                ((MOJApplication) getApplication()).setLastSyncTime(0);
                showDialogMessage(outputStr);
            }
        }
    }

    @Override
    public void onCommandResult(final int result) {
        if (result == 1 && pendingArgs != null) {
            HashMap<String, Object> r = jsBridge.buildKeyTypeError(1, pendingArgs);
            pendingArgs = null;
            evaluateJs(null, r);
        }
    }

    @Override
    public void onReload() {
        refreshPage();
    }

    @Override
    protected void onGetLoginInfoComplete(final int result, final String errorCode, final String errorMessage, final String errorDetail, final Integer num, ArrayList<DeviceEntry> devices, final String userId, ArrayList<String> urls, final String extra) {

        Log.d("TAGMOJ", "onGetLoginInfoComplete");
        if (userId != null && "-1".equals(userId)) {
            if (result != 1) {
                if (errorMessage != null) {
                    showConnectError(errorMessage);
                } else {
                    showConnectError(getResources().getString(com.zennolor.avc.diga.moj.R.string.error_message_connect_err));
                }
                return;
            }

            dialogShown = true;
            DeviceRecord item = ((MOJApplication) getApplication()).findSelectedItem();
            if (item == null) {
                openDeviceRegist();
                return;
            } else {
                ((MOJApplication) getApplication()).setUserIdValue(userId);
                items = ((MOJApplication) getApplication()).getItems();
                if (items != null) {
                    if (items.size() == 0) {
                        items = null;
                    } else {
                        Message message = Message.obtain();
                        message.obj = items.get(0).entry.getUdn();
                        taskHandler.sendMessage(message);
                        return;
                    }
                }
            }
        }

        if (destroyed) {
            return;
        }

        if (result == 1) {
            ((MOJApplication) getApplication()).setLastSyncTime(0);
            dialogShown = true;
            DeviceRecord item = ((MOJApplication) getApplication()).findSelectedItem();
            if (item == null) {
                openDeviceRegist();
                return;
            } else {
                ((MOJApplication) getApplication()).setPairList(devices);
                ((MOJApplication) getApplication()).setUserIdValue(userId);
                devicePrefs.setDeviceList(devices);
                app4.onLoginSucceeded();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        RecordingResponseParser.ParseResult status = MOJBrowserActivity.this.service.getStatus();
                        if (status == null || status.status.equals("NG")) {
                            MOJBrowserActivity.updateOnlineState(MOJBrowserActivity.this, false);
                        }
                        MOJBrowserActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (MOJBrowserActivity.isPageReady(MOJBrowserActivity.this)) {
                                    MOJBrowserActivity.showMainScreen(MOJBrowserActivity.this);
                                } else {
                                    MOJBrowserActivity activity = MOJBrowserActivity.this;
                                    MOJBrowserActivity.showErrorMessage(activity,
                                            activity.getString(com.zennolor.avc.diga.moj.R.string.error_message_connect_err));
                                }
                            }
                        });
                    }
                }).start();

            }
        } else {
            if (loginRequired) {
                evaluateJs(null, jsBridge.getReloadResult());
                loginRequired = false;
                return;
            }

            ((MOJApplication) getApplication()).setLastSyncTime(System.currentTimeMillis());
            DeviceRecord item = ((MOJApplication) getApplication()).findSelectedItem();
            if (item == null) {
                ((MOJApplication) getApplication()).setLastSyncTime(0);
                showConnectError(errorMessage);
                return;
            } else {
                if ("F3020001".equals(errorCode) || "F3020007".equals(errorCode)) {
                    ((MOJApplication) getApplication()).setLastSyncTime(0);
                    showConnectError(errorMessage);
                    return;
                }

                if ("FFFF9997".equals(errorCode)) {
                    ((MOJApplication) getApplication()).setLastSyncTime(0);
                    showDialogMessage(errorMessage);
                    return;
                }

                if ("F3010001".equals(errorCode)) {
                    String outputStr = getString(com.zennolor.avc.diga.moj.R.string.access_restrict_server_down);
                    ((MOJApplication) getApplication()).setRetryCount(1);
                    showAccessRestrictDialog(true, outputStr, errorCode, "RESTRICT_LOGIN");
                    return;
                } else if ("F3010002".equals(errorCode)) {
                    String outputStr = getString(com.zennolor.avc.diga.moj.R.string.access_restrict_server_down);
                    ((MOJApplication) getApplication()).setRetryCount(0);
                    showAccessRestrictDialog(false, outputStr, errorCode, "RESTRICT_LOGIN");
                    return;
                } else if ("F3010003".equals(errorCode)) {
                    String outputStr = getString(com.zennolor.avc.diga.moj.R.string.access_restrict_cp_server_down);
                    ((MOJApplication) getApplication()).setRetryCount(3);
                    showAccessRestrictDialog(false, outputStr, errorCode, "RESTRICT_LOGIN");
                    return;
                }

                ((MOJApplication) getApplication()).setLastSyncTime(0);
                showConnectError(errorMessage);
                return;
            }
        }
    }

    @Override
    public void onWalClosed() {
        transactionMonitor.clearAll();
        FrameLayout Wal_layout = findViewById(com.zennolor.avc.diga.moj.R.id.fragment_wal);
        Wal_layout.setVisibility(View.GONE);
    }

    @Override
    public void onOpenUrl(final String url) {
        if (url != null) {
            evaluateJs(url, new HashMap<>());
            refreshHeader();
        }
    }

    @Override
    protected void onContentListResult(final int result, final String errorCode, final String errorMessage, ArrayList<DeviceEntry> devices, String userId) {
        if (result == 1) {
            dialogShown = true;
            DeviceRecord item = ((MOJApplication) getApplication()).findSelectedItem();
            if (item == null) {
                openLoginSelect();
                return;
            } else {
                devicePrefs.setDeviceList(devices);
                items = ((MOJApplication) getApplication()).getItems();
                if (items != null) {
                    if (items.size() != 0) {
                        Message message = Message.obtain();
                        message.obj = items.get(0).entry.getUdn();
                        taskHandler.sendMessage(message);
                    } else {
                        items = null;
                    }
                }
                return;
            }
        }

        String prefix = String.format("<a href=%s>", AppConfig.getBaseUrl());
        String suffix = "</a>";
        String outputStr;
        if (errorCode != null) {
            switch (errorCode) {
                case "F3010001":
                    outputStr = getString(com.zennolor.avc.diga.moj.R.string.dialog_error_overload);
                    break;
                case "F3010002":
                    outputStr = getString(com.zennolor.avc.diga.moj.R.string.dialog_error_restriction, prefix, suffix);
                    break;
                case "FFFF9997":
                    outputStr = getString(com.zennolor.avc.diga.moj.R.string.dialog_error_maintenance, prefix, suffix);
                    break;
                default:
                    outputStr = getString(com.zennolor.avc.diga.moj.R.string.dialog_error_network);
                    break;
            }
        } else {
            outputStr = getString(com.zennolor.avc.diga.moj.R.string.dialog_error_network);
        }

        showDialogMessage(outputStr);
    }

    @Override
    public void evaluateJs(final String function, final HashMap<String, Object> m) {
        if (m == null || webView == null) {
            return;
        }

        Set<String> keys = m.keySet();
        JSONObject jsonResult = new JSONObject();
        String output = function;

        Iterator<String> iter;
        for (iter = keys.iterator(); iter.hasNext(); ) {
            String key = iter.next();

            if ("_outputFunc".equals(key)) {
                if (output == null) {
                    Object outVal = m.get(key);
                    if (outVal instanceof String) {
                        output = (String) outVal;
                    }
                }
            } else {
                try {
                    // Parse nested JSON values so they reach the page as objects rather than strings
                    jsonResult.put(key, toJsonValue(m.get(key)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (output != null && CALLBACK_NAME.matcher(output).matches()) {
            String resp = jsonResult.toString();

            String result = jsonResult.length() > 0 ? resp : "";
            final String s = "javascript:" + output + "(" + result + ");";

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MOJBrowserActivity.getWebView(MOJBrowserActivity.this).loadUrl(s);
                }
            });

            Logger.log(TAG6, s);
        }
    }

    private static Object toJsonValue(Object value) {
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (text.startsWith("{") && text.endsWith("}")) {
                try {
                    return new JSONObject(text);
                } catch (JSONException e) {
                    return value;
                }
            }
        }
        return value;
    }

    @Override
    public void onPageStateRequest() {
        dispatchPageStateNoInit();
    }

    @Override
    protected void onFolderResult(final int result, final String errorCode, final String errorMessage, ArrayList<DeviceEntry> devices) {
        loadingDialog2.dismiss();
        if (result == 1) {
            if (destroyed) {
                return;
            }

            dialogShown = true;
            DeviceRecord item = ((MOJApplication) getApplication()).findSelectedItem();
            if (item == null) {
                openDeviceRegist();
                return;
            } else {
                ((MOJApplication) getApplication()).setPairList(devices);
                devicePrefs.setDeviceList(devices);


                new Thread(() -> loadPendingContent()).start();
            }
        } else {
            ((MOJApplication) getApplication()).setLastSyncTime(System.currentTimeMillis());

            String outputStr;
            if (errorCode != null) {
                String prefix = String.format("<a href=%s>", AppConfig.getBaseUrl());
                String suffix = "</a>";
                switch (errorCode) {
                    case "FFFF9997":
                        outputStr = getString(com.zennolor.avc.diga.moj.R.string.dialog_error_maintenance, prefix, suffix);
                        break;
                    case "F3010001":
                        outputStr = getString(com.zennolor.avc.diga.moj.R.string.access_restrict_server_down);
                        ((MOJApplication) getApplication()).setRetryCount(1);
                        showAccessRestrictDialog(true, outputStr, errorCode, "RESTRICT_LOGIN");
                        return;
                    case "F3010002":
                        outputStr = getString(com.zennolor.avc.diga.moj.R.string.access_restrict_server_down);
                        ((MOJApplication) getApplication()).setRetryCount(0);
                        showAccessRestrictDialog(false, outputStr, errorCode, "RESTRICT_LOGIN");
                        return;
                    case "F3010003":
                        outputStr = getString(com.zennolor.avc.diga.moj.R.string.access_restrict_cp_server_down);
                        ((MOJApplication) getApplication()).setRetryCount(3);
                        showAccessRestrictDialog(false, outputStr, errorCode, "RESTRICT_LOGIN");
                        return;
                    default:
                        outputStr = getString(com.zennolor.avc.diga.moj.R.string.dialog_error_network);
                        break;
                }
            } else {
                outputStr = getString(com.zennolor.avc.diga.moj.R.string.dialog_error_network);
            }

            ((MOJApplication) getApplication()).setLastSyncTime(0);
            showDialogMessage(outputStr);
        }
    }

    @Override
    public void onEpgRequested() {
        showHome();
    }

    @Override
    public void onPlayStateChanged(final boolean isPlaying, final int i1, final MediaItem media, final ConnectionState params) {
        HashMap<String, Object> result = jsBridge.buildPlayResult(params, isPlaying, i1);
        String outputFunc = media.outputFunc;
        if (outputFunc != null) {
            evaluateJs(outputFunc, result);
        }

        if (!mediaPlayerFragment.isPlayerBusy()) {
            setSettingHidden();
            onSettingClosed();
        }
    }

    @Override
    protected void onUrlReceived(final String url) {
        super.onUrlReceived(url);
        String lastUser = ((MOJApplication) getApplicationContext()).getLastUser();
        String currentTitle = ((MOJApplication) getApplicationContext()).getCurrentTitle();
        String nextTitle = ((MOJApplication) getApplicationContext()).getNextTitle();
        String prevTitle = ((MOJApplication) getApplicationContext()).getPreviousTitle();

        if (url == null) {
            return;
        }

        if (!errorShown) {
            String currentDeviceId = ((MOJApplication) getApplication()).getCurrentDeviceId();
            if (currentDeviceId != null) {
                if (currentDeviceId.equals(url)) {
                    return;
                }
            }
        }

        startTransfer(url, lastUser, currentTitle, nextTitle, prevTitle);
    }

    @Override
    public void onEpgSelected(final ConnectionState connectionState) {
        setPageTag("epg");
        showEpgFragment(connectionState);
    }

    @Override
    public void onAllDlcSelected(ConnectionState connectionState) {
        showAllDlcScreen();
    }

    @Override
    public void onSyncFinished(final boolean isCompleted, final String resultCode, final String soapErrCode, final String nextMethod) {
        if (destroyed) {
            return;
        }

        if (items != null) {
            if (items.size() == 0) {
                return;
            } else {
                items.remove(0);
                if (items.size() == 0) {
                    items = null;
                    resumePlayback();
                    return;
                }

                Message message = Message.obtain();
                message.obj = items.get(0).entry.getUdn();
                taskHandler.sendMessage(message);
                return;
            }
        }

        if (isCompleted) {
            DeviceRecord item = ((MOJApplication) getApplication()).findSelectedItem();
            item.setDeviceId(nextMethod);
            item.setDate(AppUtils.getTodayDateString());
            ((MOJApplication) getApplication()).removeFromFavorites(item);
            resumePlayback();
        } else {
            evaluateJs(null, jsBridge.getReloadResult());
        }
    }

    @Override
    public void onEulaReturn(ConnectionState connectionState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.remove(menuFragment);
        transaction.commit();
        findViewById(com.zennolor.avc.diga.moj.R.id.moj_webview).setVisibility(View.VISIBLE);
        FrameLayout fragment_eula = findViewById(com.zennolor.avc.diga.moj.R.id.fragment_eula);
        fragment_eula.setVisibility(View.GONE);
        menuFragment = null;
        jsBridge.replyWithResult(connectionState, "success", "0000000000");
    }

    @Override
    public void onRecordRequest(final MediaItem media, final ConnectionState params, final int mode) {
        resolveRecordRequest(media, params, mode);
    }

    @Override
    public void onAuthResult(final int result, final String title, String msg, final String outputFunc) {
        if (result == 1) {
            ((MOJApplication) getApplication()).setCurrentTitle(title);
        }
    }

    @Override
    public void showRecList(final ConnectionState connectionState) {
        setPageTag("dev_menu_rec_list");
        showRecListPage(connectionState);
    }

    @Override
    public boolean isKeyEventAllowed(int type, ConnectionState params) {
        if (type == 1) {
            if (pendingArgs != null) {
                return false;
            }
            pendingArgs = params;
            return true;
        }
        return false;
    }

    public void showRecListPage(final ConnectionState params) {
        String deviceId = params.getParam("deviceId16");
        recListFragment.setRemoteDevice(params);
        boolean isNew = "1".equals(params.getParam("update"));
        String outputFunc = params.getParam("rendererControlCallback");
        recListFragment.showForDevice(true, deviceId, isNew, outputFunc);

        FrameLayout fragment_reclist = findViewById(com.zennolor.avc.diga.moj.R.id.fragment_reclist);
        fragment_reclist.setVisibility(View.VISIBLE);
        findViewById(com.zennolor.avc.diga.moj.R.id.moj_webview).setVisibility(View.GONE);
    }

    @Override
    public void onDetailsUpdated(final int duration, final int position, final int media, final ConnectionState params, final MediaItem media2) {
        HashMap<String, Object> result = jsBridge.buildSeekResult(params, duration, position, media);
        String outputFunc = media2.playback.outputFunc;
        evaluateJs(outputFunc, result);
        refreshPlaybackView();
    }

    @Override
    public void getTakeoutInfo(ConnectionState params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> result = new HashMap<>();
                RecordingParams requestParams = new RecordingParams(params);
                DeviceRecord item = MOJBrowserActivity.getApp(MOJBrowserActivity.this).findItemById(requestParams.deviceId);
                RecordingPayload output = MOJBrowserActivity.this.buildPayload(requestParams, item);

                String reason = output.searchMethod;
                String status = reason == "0000000000" ? "success" : "error";
                String errorMsg = output.contentSourceLabel;

                result.put("_outputFunc", params.getParam("_outputFunc"));
                result.put("result", status);
                result.put("reason", reason);
                result.put("takeoutInfo", output.toJsonObject());
                result.put("errMsg", errorMsg.getBytes().length > 0
                        ? Base64.encodeToString(errorMsg.replace("\n", "<BR>").getBytes(), Base64.NO_WRAP) : "");

                MOJBrowserActivity.this.evaluateJs(null, result);
            }
        }).start();
    }

    public void showAccessRestrictDialog(boolean status, String message, String errorCode, String key) {
        if (clientManager == null) {
            Bundle args = new Bundle();
            args.putBoolean("IS_SERVER_OVERLOADED", status);
            args.putString("IS_ERROR_MSG", message);
            args.putString("IS_ERROR_CODE", errorCode);
            args.putString("RESTRICT", key);
            clientManager = new AccessRestrictDialog();
            clientManager.setArguments(args);
            clientManager.show(getFragmentManager(), null);
        }
    }

    @Override
    public void onMusicControlRequest() {
        showMusicControlScreen();
    }

    @Override
    public void onSearchRequested(ConnectionState connectionState) {
        String masked = connectionState.getParam("searchUrl");
        webView.loadUrl(masked);
        epgVisible = true;

        epgFragment.showLoadingAndRefresh();
        epgFragment.setSettingsVisible(false);
    }

    public void showSettings(ConnectionState connectionState) {
        setPageTag("setting");
        if (headerFragment != null) {
            jsBridge.replyWithResult(connectionState, "error", "1000000002");
        } else {
            SettingFragment fragment = new SettingFragment();
            fragment.setTag(((MOJApplication) getApplication()).getSavedName());
            fragment.setItem(connectionState);
            fragment.setListener(this);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(com.zennolor.avc.diga.moj.R.id.fragment_setting, fragment);
            transaction.commit();

            FrameLayout fragment_setting = findViewById(com.zennolor.avc.diga.moj.R.id.fragment_setting);
            fragment_setting.setVisibility(View.VISIBLE);
            findViewById(com.zennolor.avc.diga.moj.R.id.moj_webview).setVisibility(View.GONE);
            headerFragment = fragment;
        }
    }

    @Override
    public void onReloadRequested() {
        loginRequired = true;
        dialogShown = false;
        reloadContent();
    }

    @Override
    public void onCancelThumbnails() {
        connectionManager.cancelAll();
    }
}
