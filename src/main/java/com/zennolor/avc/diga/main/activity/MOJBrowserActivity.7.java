package com.zennolor.avc.diga.main.activity;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import bridge.ContentItem;
import bridge.MediaItem;
import app.parse.RendererBridge;
import config.AppConfig;
import app.connection.ConnectionManager;
import devices.DeviceRecord;
import app.dlc.DownloadTaskHandler;
import nrc.DeviceInfo2;
import app.remote.TakeoutListClient;
import app.remote.TransactionMonitor;
import app.epg.model.ChannelInfo;
import app.epg.model.ContentDetail;
import app.epg.model.OptionList;
import app.epg.model.RecordingParams;
import app.epg.model.RecordingPayload;
import app.ui.AccessRestrictDialog;
import app.ui.AppUtils;
import ui.LoadingDialog;
import app.ui.LogoutDialog;
import app.ui.MenuBridge;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.dlna.nrc.NrcResponse;
import com.zennolor.avc.diga.main.dlna.upnp.SearchDeviceResult;
import com.zennolor.avc.diga.main.utility.MOJWebView;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MOJBrowserActivity extends BaseActivity implements
        RendererBridge.Controller, SettingFragment.SettingListener, MOJMediaPlayerFragment.PlaybackListener,
        DeviceDetailFragment.DeviceSelectionListener, EulaFragment.EulaListener, WatchLaterFragment.WatchLaterController,
        DownloadContentsFragment.ContentActionListener, EPGFragment.EPGActionListener,
        BaseP2pCheckFragment.P2pCheckListener, MenuBridge.MenuBridgeCallback, DrawerLayout.DrawerListener,
        AllDownloadContentsFragment.ContentsListener, MusicControlFragment.ControlListener,
        RecListFragment2.RecListListener, RecListFragment.RecActionListener, LogoutDialog.LogoutListener,
        AccessRestrictDialog.AccessRestrictListener {

    private final String rendererTag;
    boolean epgVisible;
    private MOJWebView webView;
    private EPGFragment epgFragment;
    private MusicControlFragment musicControlFragment;
    private EulaFragment eulaFragment;
    private DownloadContentsFragment dlcFragment;
    private AllDownloadContentsFragment allDlcFragment;
    private MOJMediaPlayerFragment playerFragment;
    private DeviceDetailFragment detailFragment;
    private RecListFragment recListFragment;
    private RecListFragment2 recListFragment2;
    private RecordListFragment searchFragment;
    private WatchLaterFragment watchLaterFragment;
    private BaseP2pCheckFragment p2pCheckFragment;
    private BaseP2pCheckFragment.CheckState p2pState;
    private ContentItem p2pCheckRequest;
    private ConnectionManager downloadManager;
    private TransactionMonitor messageDialog;
    private MOJApplication app4;
    private DownloadTaskHandler database;
    private RendererBridge jsBridge;
    private android.app.AlertDialog confirmDialog;
    private LogoutDialog logoutDialog;
    private LoadingDialog loadingDialog2;
    /*
    ** name of the script function that receives transaction events
    */
    private String currentUrl;
    private boolean contentReady;
    private boolean errorShown;
    private boolean busy;
    private int requestCounter;
    private Handler backgroundHandler;
    private Runnable dismissTask;
    private TransactionMonitor.TransactionListener requestHandler;

    /**
     * Stores the callback name from the request and registers requestHandler with the monitor. The
     * reply always goes through replyCallback with a null target.
     */
    @Override
    public void setTransactionEventListener(ContentItem info) {
        Log.d("mojIf", "mojIf_setTransactionEventListener");
        HashMap<String, Object> result = new HashMap<>();
        String resultCode = "success";
        String reasonCode = "0000000000";
        if (info != null) {
            currentUrl = info.get("callbackFunction");
            messageDialog.addListener(requestHandler);
        } else {
            resultCode = "error";
            reasonCode = "1000000002";
        }
        result.put("result", resultCode);
        result.put("reason", reasonCode);
        result.put("_outputFunc", info.get("_outputFunc"));
        replyCallback(null, result);
    }

    /**
     * Maps indicator values 1 to 4 to status labels; any other value gives null.
     */
    public String connectionStatusLabel(int networkIndicator) {
        switch (networkIndicator) {
            case 1:
                return "connected_home";
            case 2:
                return "connecting_p2p";
            case 3:
                return "connected_inet";
            case 4:
                return "disconnect";
            default:
                return null;
        }
    }

    /**
     * Marks the transaction named by "tranId" as done, then replies success.
     */
    @Override
    public void appInit(ContentItem info) {
        HashMap<String, Object> result = new HashMap<>();
        String resultCode = "success";
        String reasonCode = "0000000000";
        if (info != null) {
            String transactionId = info.get("tranId");
            messageDialog.notifyTransactionDone(transactionId);
        } else {
            resultCode = "error";
            reasonCode = "1000000002";
        }
        result.put("result", resultCode);
        result.put("reason", reasonCode);
        result.put("_outputFunc", info.get("_outputFunc"));
        replyCallback(null, result);
    }

    public void onErrorRetry() {
        errorShown = true;
        showErrorPage();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent kEvent) {
        // Volume keys are passed on only while the player is ready and did not handle them itself
        switch (kEvent.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (kEvent.getAction() == KeyEvent.ACTION_DOWN && playerFragment.isPlaybackReady()
                        && !playerFragment.increaseVolume()) {
                    return super.dispatchKeyEvent(kEvent);
                }
                // A volume key that falls through here is consumed, including key-up events and
                // keys pressed while the player is not ready, so the system volume does not
                // change.
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (kEvent.getAction() == KeyEvent.ACTION_DOWN && playerFragment.isPlaybackReady()
                        && !playerFragment.decreaseVolume()) {
                    return super.dispatchKeyEvent(kEvent);
                }
                break;
            default:
                return super.dispatchKeyEvent(kEvent);
        }
        return true;
    }

    @Override
    public void onClose() {
        // When contentReady is set, logout runs directly; otherwise the user is asked first
        // through LogoutDialog.
        if (contentReady) {
            logout();
        } else {
            logoutDialog = new LogoutDialog();
            logoutDialog.show(getFragmentManager(), null);
        }
    }

    @Override
    public void dismissError(String errorCode) {
        messageDialog.notifyTransactionDone(errorCode);
    }

    @Override
    public void showWatchLaterList(ContentItem param) {
        logScreen("watch_later_list");
        showWalFragment(param);
    }

    /**
     * In the background the fragment is activated as an update with no callback. In both cases the
     * fragment replaces the web view on screen.
     */
    public void openAllExportContent(ContentItem param) {
        if (!app4.isInBackground()) {
            boolean isUpdating = "1".equals(param.get("update"));
            String callback = param.get("rendererControlCallback");
            allDlcFragment.activate(true, isUpdating, callback);
        } else {
            allDlcFragment.activate(false, true, null);
        }
        findViewById(com.zennolor.avc.diga.moj.R.id.fragment_alldlc).setVisibility(View.VISIBLE);
        findViewById(com.zennolor.avc.diga.moj.R.id.moj_webview).setVisibility(View.GONE);
    }

    @Override
    public HashMap<String, Object> watchStatus(ContentItem param) {
        // While busy this returns null; otherwise it always answers with error "1000000002".
        if (busy) {
            return null;
        }
        HashMap<String, Object> result = new HashMap<>();
        return jsBridge.buildWatchStatusResult("error", null, "1000000002");
    }

    @Override
    public void showAllExportContentList(ContentItem param) {
        logScreen("all_export_content_list");
        openAllExportContent(param);
    }

    public void openSearchScreen(ContentItem p) {
        searchFragment.setTarget(p);
        boolean update = "1".equals(p.get("update"));
        // "focusedTab" must hold an integer, or parseInt throws NumberFormatException.
        int tabIndex = Integer.parseInt(p.get("focusedTab"));
        String value = p.get("keyword");
        String callback = p.get("rendererControlCallback");
        searchFragment.loadContent(true, update, tabIndex, value, callback);
        findViewById(com.zennolor.avc.diga.moj.R.id.fragment_search).setVisibility(View.VISIBLE);
        findViewById(com.zennolor.avc.diga.moj.R.id.moj_webview).setVisibility(View.GONE);
    }

    @Override
    public void showCrossSearch(ContentItem param) {
        logScreen("search");
        openSearchScreen(param);
    }

    @Override
    public void onIndexChanged(int index) {

    }

    /**
     * Ends the P2P check. The reply has to use p2pCheckRequest before it is cleared, and clearing
     * all three fields lets the next check start fresh.
     */
    public void closeP2pCheck() {
        FrameLayout checkView = (FrameLayout) findViewById(com.zennolor.avc.diga.moj.R.id.fragment_p2pcheck);
        checkView.setVisibility(View.GONE);
        // Gives orientation control back to the user after the check.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        jsBridge.replyWithResult(p2pCheckRequest, "success", "0000000000");
        downloadManager.attach(this);
        p2pCheckFragment = null;
        p2pState = null;
        p2pCheckRequest = null;
    }

    @Override
    public void onSeeInformation() {
        Uri uri = Uri.parse(AppConfig.getStoreUrl());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    @Override
    public void playItem(MediaItem item, int index) {
        handleMediaAction(item, null, index);
    }

    /**
     * Looks up the single takeout match for a recording or channel and packs it with a status
     * code. The code starts as "3500000001" and becomes "0000000000" once a takeout search has
     * run. It becomes "3000000005" when the search fails, "3000000004" when the device is missing
     * from the search results, and blank when several matches remain.
     */
    public RecordingPayload buildRecordingPayload(RecordingParams params, DeviceRecord device) {
        RecordingPayload payload = new RecordingPayload();
        OptionList caps = app4.findDevice(device.device.getDeviceId());
        String errorCode = "3500000001";
        ContentDetail firstItem = null;
        String message = "";
        if (!caps.getHasAudio() && !caps.getHasVideo()) {
            message = getString(com.zennolor.avc.diga.moj.R.string.download_error_others);
        } else {
            // A "rec" source needs audio capability, so without it the method returns at once with
            // "3500000001" and no match.
            if (caps.getHasAudio() || !params.contentSourceType.equals("rec")) {
                ;
            } else {
                payload.params = null;
                payload.diskName = device.device.getDeviceId();
                payload.contentSourceLabel = getString(com.zennolor.avc.diga.moj.R.string.download_error_others);
                payload.searchMethod = "3500000001";
                return payload;
            }
            // A "channel" source needs video capability; this check follows the same early-return
            // rule as the audio check above.
            if (caps.getHasVideo() || !params.contentSourceType.equals("channel")) {
                ;
            } else {
                payload.params = null;
                payload.diskName = device.device.getDeviceId();
                payload.contentSourceLabel = getString(com.zennolor.avc.diga.moj.R.string.download_error_others);
                payload.searchMethod = "3500000001";
                return payload;
            }
            SearchDeviceResult result = app4.getEventLogger().findSearchResult(device.device.getHostAddress());
            if (result != null) {
                String address = result.getIpAddress();
                String token = device.device.getAuthToken();
                String diskType = params.diskType;
                if (diskType != null) {
                    // A diskType of "1" is sent as "2" and any other non-null value as "0". A null
                    // diskType stays null, and then the match keeps its own sourceType and diskId
                    // further down.
                    diskType = diskType.equals("1") ? "2" : "0";
                }
                TakeoutListClient.TakeoutListResult takeoutResult = null;
                if (params.contentSourceType.equals("rec")) {
                    // The recording search cannot build its timestamp without a start time, so it
                    // returns "3000000005" with the content-not-found message.
                    if (params.startRecTime == null) {
                        payload.params = null;
                        payload.diskName = device.device.getDeviceId();
                        payload.searchMethod = "3000000005";
                        payload.contentSourceLabel = getString(com.zennolor.avc.diga.moj.R.string.download_error_content_not_found);
                        return payload;
                    }
                    String isoDate = AppUtils.formatTokyoTimestamp(AppUtils.parseTokyoTime(params.startRecTime));
                    // Every "T" is removed and the first 14 remaining characters are kept. The
                    // formatted value must still hold at least 14 characters, or substring throws.
                    String timestamp = isoDate.replace("T", "").substring(0, 14);
                    takeoutResult = takeoutClient.searchByContent(diskType, params.diskId,
                            params.contentId.substring(32, 40), timestamp, 0, 1, address, token);
                } else if (params.contentSourceType.equals("channel")) {
                    long startMs = AppUtils.parseTokyoTime(params.startTime);
                    long endMs = AppUtils.parseTokyoTime(params.endTime);
                    // The search window reaches MediaItem.MARGIN_MS before the start and after the
                    // end. For a 30-minute programme with a 5-minute margin, the window is 40
                    // minutes.
                    String minStamp = AppUtils.formatTokyoTimestamp(startMs - MediaItem.MARGIN_MS).replace("T", "").substring(0, 14);
                    String maxStamp = AppUtils.formatTokyoTimestamp(endMs + MediaItem.MARGIN_MS).replace("T", "").substring(0, 14);
                    takeoutResult = takeoutClient.searchByChannel(params.networkId, params.tsId,
                            params.serviceId, minStamp, maxStamp, address, token);
                    // keep only the first of several matches
                    if (takeoutResult.count > 1 && takeoutResult.items.size() > 0) {
                        firstItem = takeoutResult.items.get(0);
                        takeoutResult.items.clear();
                        takeoutResult.items.add(firstItem);
                        takeoutResult.count = 1;
                    }
                }

                errorCode = "0000000000";
                if (takeoutResult.status.equals("OK")) {
                    // Exactly one match is returned as params. Zero matches give the
                    // content-not-found message with code "0000000000".
                    if (takeoutResult.items.size() == 1) {
                        firstItem = takeoutResult.items.get(0);
                        if (diskType != null) {
                            firstItem.sourceType = diskType;
                            firstItem.diskId = params.diskId;
                        }
                    } else if (takeoutResult.items.size() == 0) {
                        message = getString(com.zennolor.avc.diga.moj.R.string.download_error_content_not_found);
                    } else {
                        // More than one match leaves the code blank and params null.
                        errorCode = "";
                    }
                } else {
                    // The service's own error text is shown when it is non-empty; otherwise the
                    // generic download error is used.
                    message = (takeoutResult.errorMessage != null && !takeoutResult.errorMessage.isEmpty())
                            ? takeoutResult.errorMessage
                            : getString(com.zennolor.avc.diga.moj.R.string.download_error_others);
                    errorCode = "3000000005";
                }
            } else {
                // The device has to appear in the current search results before its address can be
                // used for the takeout query.
                message = getString(com.zennolor.avc.diga.moj.R.string.device_is_not_found_in_same_network);
                errorCode = "3000000004";
            }
        }
        payload.params = firstItem;
        payload.diskName = device.device.getDeviceId();
        payload.searchMethod = errorCode;
        payload.contentSourceLabel = message;
        return payload;
    }

    public void openDlcScreen(ContentItem info) {
        if (!app4.isInBackground()) {
            String udn = info.get("deviceId16");
            boolean isUpdating = "1".equals(info.get("update"));
            String callback = info.get("rendererControlCallback");
            dlcFragment.bindDevice(true, udn, isUpdating, callback);
        } else {
            String udn = info.get("deviceId16");
            dlcFragment.bindDevice(false, udn, true, null);
        }
        findViewById(com.zennolor.avc.diga.moj.R.id.fragment_dlc).setVisibility(View.VISIBLE);
        findViewById(com.zennolor.avc.diga.moj.R.id.moj_webview).setVisibility(View.GONE);
    }

    /**
     * Adds the "tranId" transaction to the monitor before replying.
     */
    @Override
    public void monitorTransaction2(ContentItem param) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        String resultCode = "success";
        String reasonCode = "0000000000";
        if (param != null) {
            String transactionId = param.get("tranId");
            messageDialog.addTransaction(transactionId);
        } else {
            resultCode = "error";
            reasonCode = "1000000002";
        }
        result.put("result", resultCode);
        result.put("reason", reasonCode);
        result.put("_outputFunc", param.get("_outputFunc"));
        replyCallback(null, result);
    }

    @Override
    public void onRendererPlay(String device) {
        // A null device is ignored. Otherwise the device callback gets an empty reply before the
        // screen switches.
        if (device != null) {
            replyCallback(device, new HashMap<>());
            showDlcScreen();
        }
    }

    public void openDeviceDetail(ContentItem params) {
        // Only one detail view is allowed at a time; a second request gets error "1000000002"
        // until detailFragment is cleared.
        if (detailFragment != null) {
            jsBridge.replyWithResult(params, "error", "1000000002");
            return;
        }
        DeviceDetailFragment viewer = new DeviceDetailFragment();
        viewer.setUdn(((MOJApplication) getApplication()).findSelectedItem().device.getDeviceId());
        viewer.setDevice(params);
        viewer.setListener(this);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        Bundle args = new Bundle();
        args.putBoolean("NOLOGIN", contentReady);
        viewer.setArguments(args);
        transaction.add(com.zennolor.avc.diga.moj.R.id.fragment_device_detail, viewer);
        transaction.commit();
        ScrollView detailArea = (ScrollView) findViewById(com.zennolor.avc.diga.moj.R.id.fragment_device_detail);
        detailArea.setVisibility(View.VISIBLE);
        findViewById(com.zennolor.avc.diga.moj.R.id.moj_webview).setVisibility(View.GONE);
        // Setting the field after the commit is what arms the guard at the top of this method.
        detailFragment = viewer;
    }

    @Override
    public HashMap<String, Object> startPlayer(MediaItem item, ContentItem params, int index) {
        // An index with no stored record falls back to the first item.
        if (database.getRecordById(index) == null) {
            index = 0;
        }
        handleMediaAction(item, params, index);
        return null;
    }

    @Override
    public void showControl(String device) {
        if (device != null) {
            replyCallback(device, new HashMap<>());
            showAllDlcScreen();
        }
    }

    public void openDramaScreen(ContentItem pack) {
        String udn = pack.get("deviceId16");
        recListFragment.setContextTarget(pack);
        boolean update = "1".equals(pack.get("update"));
        String callback = pack.get("rendererControlCallback");
        recListFragment.activate(true, udn, update, callback);
        findViewById(com.zennolor.avc.diga.moj.R.id.fragment_drama).setVisibility(View.VISIBLE);
        findViewById(com.zennolor.avc.diga.moj.R.id.moj_webview).setVisibility(View.GONE);
    }

    @Override
    public void onRefresh() {
        restoreWebView();
    }

    public void openEulaScreen(ContentItem info) {
        logScreen("eula");
        // The screen is logged even when the EULA is already open; a second fragment is never
        // added.
        if (eulaFragment != null) {
            return;
        }
        EulaFragment frag = new EulaFragment();
        frag.setEulaInfo(info);
        frag.setListener(this);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(com.zennolor.avc.diga.moj.R.id.fragment_eula, frag);
        transaction.commit();
        FrameLayout fragmentLayout = (FrameLayout) findViewById(com.zennolor.avc.diga.moj.R.id.fragment_eula);
        fragmentLayout.setVisibility(View.VISIBLE);
        findViewById(com.zennolor.avc.diga.moj.R.id.moj_webview).setVisibility(View.GONE);
        eulaFragment = frag;
    }

    /**
     * Answers the script with "result", "reason" and "_outputFunc". If the device id is unknown,
     * the defaults "error" and "1000000002" are kept.
     */
    @Override
    public HashMap<String, Object> searchTakeoutDB(ContentItem params) {
        HashMap<String, Object> response = new HashMap<>();
        RecordingParams rParams = new RecordingParams(params);
        String resultCode = "error";
        String reasonCode = "1000000002";
        // A content-id search needs the recording start time, so without it the method rejects the
        // request before any device lookup.
        if (rParams.startRecTime == null && rParams.searchMethod.equals("searchByContentId")) {
            response.put("_outputFunc", params.get("_outputFunc"));
            response.put("result", "error");
            response.put("reason", "1000000002");
            return response;
        }
        DeviceRecord container = app4.findItemById(rParams.deviceId);
        if (container != null) {
            OptionList caps = app4.findDevice(container.device.getDeviceId());
            if (!caps.getHasAudio() && !caps.getHasVideo()) {
                resultCode = "error";
                reasonCode = "3500000001";
            } else {
                // These capability rules match those in buildRecordingPayload: "rec" needs audio
                // and "channel" needs video, and a failure replies "3500000001".
                if (caps.getHasAudio() || !rParams.contentSourceType.equals("rec")) {
                    ;
                } else {
                    response.put("_outputFunc", params.get("_outputFunc"));
                    response.put("result", "error");
                    response.put("reason", "3500000001");
                    return response;
                }
                if (caps.getHasVideo() || !rParams.contentSourceType.equals("channel")) {
                    ;
                } else {
                    response.put("_outputFunc", params.get("_outputFunc"));
                    response.put("result", "error");
                    response.put("reason", "3500000001");
                    return response;
                }

                ArrayList<ChannelInfo> entries;
                // The search method alone picks the builder, so any value other than
                // "searchByContentId" gets grouped items.
                if (rParams.searchMethod.equals("searchByContentId")) {
                    entries = buildRecordingItems(rParams, caps);
                } else {
                    entries = buildGroupedItems(rParams, caps);
                }
                // A null list, or a failure while building the JSON, both give "3000000005" with
                // result still "error".
                if (entries != null) {
                    try {
                        JSONArray array = new JSONArray();
                        for (int idx = 0; idx < entries.size(); idx++) {
                            ChannelInfo item = entries.get(idx);
                            JSONObject payload = new JSONObject();
                            // The ChannelInfo fields are reused under other key names in this
                            // reply. For example, title carries deviceId16, startTime carries
                            // networkId and networkId carries startTime. The key-to-field pairs
                            // must stay exactly as they are, because the receiver reads these
                            // keys.
                            payload.put("deviceId16", item.title);
                            payload.put("contentSourceType", item.subtitle);
                            // Channel entries carry tuning and time fields; every other source
                            // carries only contentId and diskId.
                            if (item.subtitle.equals("channel")) {
                                payload.put("input", item.count);
                                payload.put("networkId", item.startTime);
                                payload.put("tsId", item.endTime);
                                payload.put("serviceId", item.genre);
                                payload.put("physicalCh", item.physicalChannel);
                                payload.put("startTime", item.networkId);
                                payload.put("endTime", item.serviceId);
                            } else {
                                payload.put("contentId", item.mediaType);
                                payload.put("diskId", item.tsId);
                            }
                            JSONArray takeouts = new JSONArray();
                            for (int t = 0; t < item.items.size(); t++) {
                                JSONObject node = new JSONObject();
                                node.put("status", item.items.get(t).status);
                                node.put("quality", item.items.get(t).quality);
                                node.put("takeoutId", item.items.get(t).takeoutId);
                                takeouts.put(node);
                            }
                            payload.put("takeoutStatusList", takeouts);
                            array.put(payload);
                        }
                        response.put("takeoutRecordList", array);
                        resultCode = "success";
                        reasonCode = "0000000000";
                    } catch (Exception ex) {
                        reasonCode = "3000000005";
                    }
                } else {
                    reasonCode = "3000000005";
                }
            }
        }
        response.put("_outputFunc", params.get("_outputFunc"));
        response.put("result", resultCode);
        response.put("reason", reasonCode);
        return response;
    }

    @Override
    public void showLoadingOrError(String device) {
        if (device != null) {
            replyCallback(device, new HashMap<>());
            showWebviewHideRecList();
        }
    }

    public void showMessageDialog(String message) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        // Newlines are rewritten as <BR> tags before AppUtils.toSpanned builds the styled text.
        String processedText = message.replace("\n", "<BR>");
        Spanned spannedText = AppUtils.toSpanned(processedText);
        LayoutInflater containerView = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layoutView = containerView.inflate(com.zennolor.avc.diga.moj.R.layout.layout_message, null);

        TextView messageView = (TextView) layoutView.findViewById(com.zennolor.avc.diga.moj.R.id.message);
        messageView.setText(spannedText);
        // This makes links in the message tappable.
        messageView.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());

        builder.setView(layoutView);
        builder.setPositiveButton(getString(com.zennolor.avc.diga.moj.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // The dialog closes only through the OK button.
        builder.setCancelable(false);
        builder.setCancelable(false);
        android.app.AlertDialog msgDialog = builder.create();
        msgDialog.show();
    }

    /**
     * Runs the native screen function only after the selected device is authenticated. The stored
     * key pair is tried first. If that is rejected, the device is registered again, and any reply
     * that is not handed on is sent through replyCallback.
     */
    @Override
    public void setRendererScreen(int flag, ContentItem pack) {
        HashMap<String, Object> resp = new HashMap<>();
        DeviceRecord selector = app4.findCurrentItem();
        // With no current item the reason is "3000000007", and the reply goes out at the end of
        // the method.
        if (selector == null) {
            resp.put("_outputFunc", pack.get("_outputFunc"));
            resp.put("result", "error");
            resp.put("reason", "3000000007");
        } else {
            String udnValue = selector.device.getUdn();
            DeviceInfo2 info = app4.getEventLogger().findDeviceInfo(udnValue);
            if (info != null) {
                // An inactive device goes straight to the native function without authentication.
                if (!info.isActive()) {
                    invokeNativeFunction(flag, pack);
                    return;
                }
                String keyA = selector.getKeyA();
                String keyB = selector.getKeyB();
                String plainA = null;
                String plainB = null;
                // Both keys must be present; if either one is missing, neither is decrypted.
                if (keyA != null && keyB != null) {
                    plainA = app4.decryptValue(keyA);
                    plainB = app4.decryptValue(keyB);
                }
                if (plainA != null && plainB != null) {
                    int authResult = app4.getEventLogger().authenticateDevice(udnValue, plainA, plainB);
                    if (authResult == 0) {
                        invokeNativeFunction(flag, pack);
                        return;
                    }
                    // Any result other than 0 and 606 ends with a network error message and reason
                    // "3000000011".
                    if (authResult != 606) {
                        showErrorMessage(getString(com.zennolor.avc.diga.moj.R.string.nrc_secure_error_network));
                        resp.put("_outputFunc", pack.get("_outputFunc"));
                        resp.put("result", "error");
                        resp.put("reason", "3000000011");
                        replyCallback(null, resp);
                        return;
                    }
                    // stored keys were rejected: drop them and register again
                    selector.clearKeys(null, null);
                    app4.deselectItem(selector);
                    plainA = null;
                    plainB = null;
                }
                // This path is reached with no stored keys, or after 606 cleared them. The session
                // is reset before a new response is fetched.
                if (plainA == null && plainB == null) {
                    app4.getEventLogger().resetSession();
                    NrcResponse challenge = new NrcResponse();
                    // For example, model M and app name A give the label "M(A)".
                    String label = Build.MODEL + "(" + getString(com.zennolor.avc.diga.moj.R.string.app_name) + ")";
                    int httpStatus = app4.getEventLogger().fetchResponse(udnValue, label, challenge);
                    if (httpStatus == 0) {
                        handleRecordResponse(challenge.response, pack);
                        return;
                    }
                    // Status 412 still continues, passing a null response on to
                    // handleRecordResponse.
                    if (httpStatus == 412) {
                        handleRecordResponse(null, pack);
                        return;
                    }
                    showErrorMessage(getString(com.zennolor.avc.diga.moj.R.string.nrc_secure_error_network));
                    resp.put("_outputFunc", pack.get("_outputFunc"));
                    resp.put("result", "error");
                    resp.put("reason", "3000000011");
                    replyCallback(null, resp);
                }
                return;
            } else {
                resp.put("_outputFunc", pack.get("_outputFunc"));
                resp.put("result", "error");
                resp.put("reason", "3000000011");
            }
        }
        replyCallback(null, resp);
    }

    @Override
    public void showExportContentList(ContentItem param) {
        logScreen("dev_menu_export_content_list");
        openDlcScreen(param);
    }

    public void showLoadingDialog() {
        // Nothing is shown if the dialog was never created. dismissTask runs requestCounter
        // milliseconds later.
        if (loadingDialog2 != null) {
            loadingDialog2.show();
            backgroundHandler.postDelayed(dismissTask, requestCounter);
        }
    }

    @Override
    public void loadPage(String url) {
        webView.loadUrl(url);
        // Loading a page marks the EPG as visible and hides its settings while it refreshes.
        epgVisible = true;
        epgFragment.showLoadingAndRefresh();
        epgFragment.setSettingsVisible(false);
    }
}
