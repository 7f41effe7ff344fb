package com.zennolor.avc.diga.main.activity;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.dlna.nrc.NrcResponse;
import com.zennolor.avc.diga.main.utility.MOJWebView;
import com.zennolor.avc.diga.moj.R;
import app.connection.ConnectionManager;
import device.DeviceRecord;
import java.util.ArrayList;
import java.util.HashMap;
import parse.ContentItem;
import parse.MediaItem;
import app.parse.RendererBridge;
import app.parse.SearchDeviceTask;
import app.remote.TakeoutListClient;
import app.ui.AccessRestrictDialog;
import app.ui.LogoutDialog;
import app.ui.MenuBridge;
import app.ui.MessageDialog;
import app.ui.XmlMapParser;

public class MOJBrowserActivity extends PairingActivity implements RendererBridge.Controller,
        SettingFragment.SettingListener, MOJMediaPlayerFragment.PlaybackListener,
        DeviceDetailFragment.DeviceSelectionListener, EulaFragment.EulaListener,
        WatchLaterFragment.WatchLaterController, DownloadContentsFragment.ContentActionListener, EPGFragment.EPGActionListener,
        BaseP2pCheckFragment.P2pCheckListener, MenuBridge.MenuBridgeCallback,
        DrawerLayout.DrawerListener, AllDownloadContentsFragment.ContentsListener, MusicControlFragment.ControlListener,
        RecListFragment2.RecListListener, RecListFragment.RecActionListener, LogoutDialog.LogoutListener, AccessRestrictDialog.AccessRestrictListener {

    private MOJWebView webView;
    private MOJApplication app;
    private ConnectionManager downloadManager;
    private boolean busy;
    private boolean dialogShown;
    private boolean downloadAfterLogin;
    private TakeoutListClient.Result takeoutResult;

    private MOJMediaPlayerFragment mediaPlayerFragment;

    // setting page controls
    private SettingFragment headerFragment;

    private DeviceDetailFragment deviceDetailFragment;

    // controls for eula page
    private EulaFragment menuFragment;

    // controls for watch later page
    private WatchLaterFragment settingFragment;

    private DownloadContentsFragment dlcFragment;
    private AllDownloadContentsFragment allDlcFragment;
    private EPGFragment epgFragment;
    private BaseP2pCheckFragment p2pCheckFragment;

    // music control page
    private MusicControlFragment musicControlFragment;

    private RecListFragment2 recListFragment;
    private RecListFragment dialogFragment;
    private RecordListFragment deviceListFragment;

    private ArrayList<DeviceRecord> items;

    private RendererBridge jsBridge;

    private AlertDialog.Builder dialogBuilder3;

    private MessageDialog session;

    private ContentItem pendingItem;

    private int pageState;
    private BaseP2pCheckFragment.CheckResult p2pState;

    boolean loginRequired;

    // menu drawer
    private DrawerLayout drawer;
    private ListView listView;

    private AlertDialog loadingDialog;

    private boolean inputLocked;

    private SearchDeviceTask.SearchCallback cardCallback;

    private AlertDialog confirmDialog;

    /**
     * Hides every secondary screen except the one named by keepKey, which uses the same keys as
     * the startup "item" parameter. A null key is treated as "", so every screen whose condition
     * holds is dismissed.
     */
    private void dismissOtherScreens(String keepKey) {
        if (keepKey == null) {
            keepKey = "";
        }
        if (!keepKey.equals("search") && deviceListFragment != null
                && deviceListFragment.isActive()) {
            deviceListFragment.hideNotice();
        }
        if (!keepKey.equals("eula") && menuFragment != null) {
            menuFragment.notifyReturn();
        }
        if (!keepKey.equals("setting") && headerFragment != null) {
            headerFragment.requestOpen();
        }
        if (!keepKey.equals("epg") && epgFragment != null
                && epgFragment.isSettingsVisible()) {
            epgFragment.handleBackPress();
        }
        if (!keepKey.equals("p2p_check") && p2pCheckFragment != null) {
            dismissP2pCheck();
        }
        if (!keepKey.equals("watch_later_list") && settingFragment != null
                && settingFragment.isActive()) {
            settingFragment.requestControllerRefresh();
        }
        // This runs whatever keepKey is, so the device detail settings are applied on every call.
        if (deviceDetailFragment != null) {
            deviceDetailFragment.applySettings();
        }
        if (!keepKey.equals("dev_menu_export_content_list")
                && dlcFragment != null && dlcFragment.isActive()) {
            dlcFragment.detach();
        }
        if (!keepKey.equals("all_export_content_list")
                && allDlcFragment != null && allDlcFragment.isLoading()) {
            allDlcFragment.clearLoading();
        }
        if (!keepKey.equals("dev_menu_music_control")
                && musicControlFragment != null
                && musicControlFragment.isLoading()) {
            musicControlFragment.notifyListener();
        }
        if (!keepKey.equals("dev_menu_rec_list") && recListFragment != null
                && recListFragment.isDeviceReady()) {
            recListFragment.reloadDevices();
        }
        if (!keepKey.equals("dev_menu_drama_series") && dialogFragment != null
                && dialogFragment.isActive()) {
            dialogFragment.detachDownloadListener();
        }
    }

    // Waits until the splash view is hidden, then hands the list view to the drawer.
    private void openDrawerAfterSplash() {
        View splash = findViewById(R.id.splash_view);
        while (splash.getVisibility() == 0) {
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }
        }
        drawer.G(listView);
    }

    /**
     * These package-private static setters let other classes in this package write the activity's
     * private fields.
     */
    static void setSession(MOJBrowserActivity activity, MessageDialog session) {
        activity.session = session;
    }

    private void showWebviewHideRecList() {
        // Listeners are released before the list is hidden, so the hidden fragment gets no further
        // callbacks.
        recListFragment.releaseListeners();
        findViewById(R.id.moj_webview).setVisibility(View.VISIBLE);
        findViewById(R.id.fragment_reclist).setVisibility(View.GONE);
    }

    static void setDialogBuilder(MOJBrowserActivity activity, AlertDialog.Builder builder) {
        activity.dialogBuilder3 = builder;
    }

    private void showWatchLaterScreen() {
        settingFragment.deactivate();
        findViewById(R.id.moj_webview).setVisibility(View.VISIBLE);
        findViewById(R.id.fragment_wal).setVisibility(View.GONE);
    }

    static void setDownloadAfterLogin(MOJBrowserActivity activity, boolean value) {
        activity.downloadAfterLogin = value;
    }

    private void createAllDlcFragment() {
        // The fragment stays attached and only its container is hidden. Screens are switched by
        // toggling container visibility, not by removing fragments.
        final int containerId = R.id.fragment_alldlc;

        FragmentManager fm = getFragmentManager();
        allDlcFragment = new AllDownloadContentsFragment();
        allDlcFragment.setListener(this);
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(containerId, allDlcFragment);
        ft.commit();

        FrameLayout allDlcFragmentHolder = (FrameLayout) findViewById(containerId);
        allDlcFragmentHolder.setVisibility(View.GONE);
    }

    static void setDialogShown(MOJBrowserActivity activity, boolean value) {
        activity.dialogShown = value;
    }

    private void createSearchFragment() {
        final int containerId = R.id.fragment_search;

        FragmentManager fm = getFragmentManager();
        deviceListFragment = new RecordListFragment();
        deviceListFragment.setListener(new RecordListFragment.RecordActionListener() {

            @Override
            public void onDismiss() {

                // Closing the search resets the shared state holder before hiding the container.
                getStateHolder(MOJBrowserActivity.this).reset();
                final FrameLayout searchFragmentHolder = (FrameLayout) findViewById(R.id.fragment_search);
                searchFragmentHolder.setVisibility(View.GONE);
            }

            @Override
            public void onRecordAction(final int recNo, final int qualityIdx,
                                       final int opId, ContentItem item, MediaItem entry) {
                // The reply goes to the caller identified by entry.info.id, and it is sent before
                // the search screen closes.
                HashMap<String, Object> result = getScriptBridge(MOJBrowserActivity.this).buildSeekResult(item, recNo,
                        qualityIdx, opId);

                replyCallback(entry.info.id, result);
                closeSearch(MOJBrowserActivity.this);
            }

            @Override
            public void onShowError(String errorUrl) {
                // A null or empty URL is ignored, so loginRequired stays unchanged.
                if (errorUrl == null || errorUrl.isEmpty()) {
                    return;
                }

                // The flag is set before the error page loads, so the page load sees login as
                // required.
                loginRequired = true;
                getPageController(MOJBrowserActivity.this).show();
                getWebView(MOJBrowserActivity.this).loadUrl(errorUrl);
            }

            @Override
            public void onDismiss2() {
                onSearchCancel(MOJBrowserActivity.this);
            }

            @Override
            public void onFinish() {
                closeSearch(MOJBrowserActivity.this);
            }

            @Override
            public void onStatusChanged(String url) {
                // A null URL gets no reply and the search screen stays open.
                if (url == null) {
                    return;
                }
                // Replies with an empty result map to the given URL.
                HashMap<String, Object> result = new HashMap<String, Object>();
                replyCallback(url, result);
                closeSearch(MOJBrowserActivity.this);
            }

            @Override
            public void onItemSelected(MediaItem entry, ContentItem item, int resType) {
                handleRendererAction(MOJBrowserActivity.this, entry, item, resType);
            }

            @Override
            public void onMessage(String message) {
                getStateHolder(MOJBrowserActivity.this).search(message);
            }
        });
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(containerId, deviceListFragment);
        ft.commit();

        FrameLayout searchFragmentHolder = (FrameLayout) findViewById(containerId);
        searchFragmentHolder.setVisibility(View.GONE);
    }

    private void showReconnectAlert() {
        // loadingDialog works as a single-alert guard and is shared with showOfflineAlert. While
        // either alert is up, further requests are dropped.
        if (loadingDialog != null) {
            return;
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        LinearLayout ll = new LinearLayout(app.getApplicationContext());
        ll.setOrientation(LinearLayout.VERTICAL);

        final WebView stateTextView = createErrorWebView(getString(R.string.network_reconnect_confirm));
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        stateTextView.setVisibility(View.VISIBLE);
        ll.addView(stateTextView, layoutParams1);

        alertDialog.setView(ll);
        // The alert cannot be cancelled, so only its buttons clear the guard. Each button nulls it
        // so a later alert can appear.
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        loadingDialog = null;
                        // Reconnect handling runs before the reload.
                        handleReconnect(MOJBrowserActivity.this);
                        reloadAfterReconnect(MOJBrowserActivity.this);
                    }
                });

        alertDialog.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        loadingDialog = null;
                    }
                });

        loadingDialog = alertDialog.create();
        loadingDialog.show();
    }

    static void setTakeoutResult(MOJBrowserActivity activity, TakeoutListClient.Result result) {
        activity.takeoutResult = result;
    }

    private void createDlcFragment() {
        final int containerId = R.id.fragment_dlc;
        FragmentManager fm = getFragmentManager();
        dlcFragment = new DownloadContentsFragment();
        dlcFragment.setListener(this);
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(containerId, dlcFragment);
        ft.commit();

        FrameLayout dlcFragmentHolder = (FrameLayout) findViewById(containerId);
        dlcFragmentHolder.setVisibility(View.GONE);
    }

    private void showNrcDialog(final String nrcParam, final ContentItem srcItem) {
        // confirmDialog guards against a second security dialog while one is open.
        if (confirmDialog != null)
            return;

        LinearLayout view = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_input, null);
        final EditText input = (EditText) view.findViewById(R.id.edit);
        final TextView message = (TextView) view.findViewById(R.id.message);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The positive button gets a null listener here and its real click handler is attached
        // after show(). Because that handler bypasses the builder's auto-dismiss, it dismisses the
        // dialog itself.
        builder.setView(view)
                .setCancelable(false)
                .setPositiveButton(
                        nrcParam != null ? R.string.regist : R.string.ok,
                        null)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getErrorDialog(MOJBrowserActivity.this).dismiss();
                        confirmDialog = null;
                    }
                });
        confirmDialog = builder.create();
        // A non-null nrcParam means registration, which shows the code input. Without it the
        // dialog only confirms the request and the input is hidden.
        if (nrcParam != null) {
            message.setText(R.string.nrc_secure_message_poweron);
            input.setVisibility(View.VISIBLE);
            input.setText("");
            input.setFocusable(true);

            confirmDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                }
            });
            confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(input.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            });
        } else {
            message.setText(R.string.nrc_secure_message_poweroff);
            input.setVisibility(View.GONE);
        }
        // show() must come before any getButton call, because AlertDialog creates its buttons only
        // when shown.
        confirmDialog.show();

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Typing keeps the positive button enabled only while the code is non-empty.
                getErrorDialog(MOJBrowserActivity.this).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(editable.length() > 0);
            }
        });
        if (input.getVisibility() == View.VISIBLE) {
            confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(input.getEditableText().length() > 0);
        } else {
            confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        }
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The guard is cleared before the request, so a new dialog can open later. If no
                // current device is found, the handler returns without any reply to the page.
                getErrorDialog(MOJBrowserActivity.this).dismiss();
                confirmDialog = null;
                HashMap<String, Object> msg = new HashMap<String, Object>();
                if (input.getVisibility() == View.GONE) {
                    DeviceRecord device = getApp(MOJBrowserActivity.this).findCurrentItem();
                    if (device == null) {
                        return;
                    }
                    String udn = device.info.getUdn();
                    NrcResponse res = new NrcResponse();
                    // The client name is the device model followed by the app name in parentheses.
                    // For model "AB-1" and app name "App" it is "AB-1(App)".
                    String clientName = Build.MODEL
                            + "(" + getString(R.string.app_name) + ")";
                    int result = getApp(MOJBrowserActivity.this).getEventLogger().sendNrcRequest(udn,
                            clientName, res);
                    // Result 0 forwards the response text. Result 412 forwards null. Any other
                    // result is reported as a network error with reason "3000000011".
                    if (result == 0) {
                        String msgTxt = res.response;
                        sendNrcResult(MOJBrowserActivity.this, msgTxt, srcItem);
                    } else if (result == 412) {
                        sendNrcResult(MOJBrowserActivity.this, null, srcItem);
                    } else {
                        String errMsg = getString(R.string.nrc_secure_error_network);
                        relayToWebView(MOJBrowserActivity.this, errMsg);
                        // The error reply is routed to the page function named by the source
                        // item's "_outputFunc" parameter.
                        msg.put("_outputFunc", srcItem.getParam("_outputFunc"));
                        msg.put("result", "error");
                        msg.put("reason", "3000000011");
                        replyCallback(null, msg);
                    }
                } else {
                    DeviceRecord device = getApp(MOJBrowserActivity.this).findCurrentItem();
                    if (device == null) {
                        return;
                    }
                    String udn = device.info.getUdn();
                    NrcResponse res = new NrcResponse();
                    String nrcCode = input.getEditableText().toString();
                    int result = getApp(MOJBrowserActivity.this).getEventLogger().registerNrc(udn,
                            nrcCode, nrcParam, res);
                    String errMsg;
                    if (result == 0) {
                        HashMap<String, String> nrcData = XmlMapParser
                                .parseXmlToMap(res.response);
                        // Both X_ApplicationId and X_Keyword must be present. Only then are they
                        // encrypted, stored on the device and the device deselected. If either is
                        // missing, the result is reported like a network error.
                        String appId = nrcData.get("X_ApplicationId");
                        String keyword = nrcData.get("X_Keyword");
                        if (appId != null && keyword != null) {
                            device.setKeys(getApp(MOJBrowserActivity.this).encryptValue(appId),
                                    getApp(MOJBrowserActivity.this).encryptValue(keyword));
                            getApp(MOJBrowserActivity.this).deselectItem(device);
                        } else {
                            errMsg = getString(R.string.nrc_secure_error_network);
                            relayToWebView(MOJBrowserActivity.this, errMsg);
                            msg.put("_outputFunc", srcItem.getParam("_outputFunc"));
                            msg.put("result", "error");
                            msg.put("reason", "3000000011");
                            replyCallback(null, msg);
                            return;
                        }
                        errMsg = getString(R.string.nrc_secure_success);
                        relayToWebView(MOJBrowserActivity.this, errMsg);
                    } else if (result == 600) {
                        errMsg = getString(R.string.nrc_secure_error_invalid);
                        relayToWebView(MOJBrowserActivity.this, errMsg);
                        msg.put("_outputFunc", srcItem.getParam("_outputFunc"));
                        msg.put("result", "error");
                        msg.put("reason", "3000000002");
                        replyCallback(null, msg);
                    } else {
                        errMsg = getString(R.string.nrc_secure_error_network);
                        relayToWebView(MOJBrowserActivity.this, errMsg);
                        msg.put("_outputFunc", srcItem.getParam("_outputFunc"));
                        msg.put("result", "error");
                        msg.put("reason", "3000000011");
                        replyCallback(null, msg);
                    }
                }
            }
        };
        View button = confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // In registration mode the button starts disabled, matching the empty input. It is enabled
        // only by the text watcher.
        button.setEnabled(nrcParam == null);
        button.setOnClickListener(onClick);
    }

    static void setLoadingDialog(MOJBrowserActivity activity, AlertDialog dialog) {
        activity.loadingDialog = dialog;
    }

    private void createDramaFragment() {
        final int containerId = R.id.fragment_drama;
        FragmentManager fm = getFragmentManager();
        dialogFragment = new RecListFragment();
        dialogFragment.setActionHandler(this);
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(containerId, dialogFragment);
        ft.commit();

        FrameLayout dramaFragmentHolder = (FrameLayout) findViewById(containerId);
        dramaFragmentHolder.setVisibility(View.GONE);
    }

    private void showOfflineAlert() {

        // The same guard as showReconnectAlert. If another alert is already showing, this one is
        // skipped rather than queued.
        if (loadingDialog != null) {
            return;
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        LinearLayout ll = new LinearLayout(app.getApplicationContext());
        ll.setOrientation(LinearLayout.VERTICAL);

        final WebView stateTextView = createErrorWebView(getString(R.string.offline_mode_alert));

        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        stateTextView.setVisibility(View.VISIBLE);
        ll.addView(stateTextView, layoutParams1);

        alertDialog.setView(ll);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // The OK button only clears the guard. There is no follow-up action.
                        loadingDialog = null;

                    }
                });

        loadingDialog = alertDialog.create();
        loadingDialog.show();
    }

    static void setConfirmDialog(MOJBrowserActivity activity, AlertDialog dialog) {
        activity.confirmDialog = dialog;
    }

    private void bindEpgFragment() {
        FragmentManager fm = getFragmentManager();

        int epgFragId = R.id.fragment_epg;
        // The EPG fragment comes from the layout, not a transaction. Its settings panel starts
        // hidden, and dismissOtherScreens relies on that flag.
        epgFragment = (EPGFragment) fm.findFragmentById(epgFragId);
        epgFragment.setListener(this);
        epgFragment.setSettingsVisible(false);
    }

    private void openStartupScreen() {
        // When playback is ready, input is locked. Otherwise the offline alert is shown, and
        // startup still goes on to open a screen.
        if (mediaPlayerFragment.isPlaybackReady()) {
            inputLocked = true;
        } else {
            showOfflineAlert();
        }

        String startParam = app.getDeviceToken();
        ContentItem params = new ContentItem(startParam);
        // The start screen comes from the "item" parameter of the device token.
        String screen = params.getParam("item");

        if (screen.equals("watch_later_list")) {
            dismissOtherScreens("watch_later_list");
            showWalFragment(null);
            return;
        }

        // The export list for one device opens only when deviceId16 is non-empty and that device
        // is known to the app. Otherwise control falls through to the default.
        if (screen.equals("dev_menu_export_content_list")) {
            String devId = params.getParam("deviceId16");
            if (devId != null && !devId.isEmpty()) {
                if (app.findItemById(devId) != null) {
                    dismissOtherScreens("dev_menu_export_content_list");
                    showExportContentList(params);
                    return;
                }
            }
        }

        // Any other or unrecognised screen value opens the list of all export contents.
        dismissOtherScreens("all_export_content_list");
        showAllExportContentList(null);
    }

    static void setItems(MOJBrowserActivity activity, ArrayList items) {
        activity.items = items;
    }

    private void bindMediaPlayerFragment() {
        FragmentManager fm = getFragmentManager();

        mediaPlayerFragment = (MOJMediaPlayerFragment) fm
                .findFragmentById(R.id.fragment_mediaplayer);
        mediaPlayerFragment.setPlaybackListener(this);
        // The player screen is shown as soon as the fragment is bound.
        showMediaPlayerScreen();
    }

    private void startP2pCheckExec() {
        // State is reset before attaching the check fragment, so a result from an earlier check is
        // not read by the new one.
        pageState = 1;
        p2pState = null;

        attachP2pCheckFragment(new P2pCheckExecFragment());
    }

    @Override
    public HashMap<String, Object> startTunerPlayer(ArrayList<MediaItem> mediaItems, ArrayList<ContentItem> contentItems, int position) {
        // mediaItems must not be empty. Only the first item starts playing, at offset 0, and the
        // callback carries both full lists and the position for later use. The method always
        // returns null, so the result reaches the page through the callback.
        playWithCallback(mediaItems.get(0), 0, new ShowMediaCallback(this, contentItems, mediaItems, position));
        return null;
    }

    @Override
    public HashMap<String, Object> getStatus(ContentItem item) {

        // Returns null while busy, so the caller gets no status.
        if (busy) {
            return null;
        }

        // When playback is ready, the status is an error with code "1000000001".
        if (mediaPlayerFragment.isPlaybackReady()) {
            HashMap<String, Object> result = new HashMap<String, Object>();
            result = jsBridge.buildStatusMap("error", null, "1000000001",
                    item, null);
            return result;
        }

        DeviceRecord current = ((MOJApplication) getApplication()).findSelectedItem();
        // A status lookup for another device runs only when deviceId16 is non-empty and differs
        // from the selected device's id. An empty or matching id falls through to the local
        // status.
        if (item.getParam("deviceId16") != null
                && item.getParam("deviceId16").equals("") == false
                && !current.info.getDeviceId().equals(item.getParam("deviceId16"))) {

            String ip = null;

            DeviceRecord itemModel = ((MOJApplication) getApplication())
                    .findItemById(item.getParam("deviceId16"));
            if (itemModel != null) {
                ip = itemModel.info.getAddress();
            }
            // An unknown device, or one without an address, gives an error with code "1000000002".
            if (ip == null) {
                HashMap<String, Object> result = new HashMap<String, Object>();
                result = jsBridge.buildStatusMap("error", null, "1000000002",
                        item, null);
                return result;
            }

            // The search runs asynchronously, and its outcome is delivered through cardCallback.
            // That is why the method returns null here.
            SearchDeviceTask search = new SearchDeviceTask(getApplicationContext(), ip, null, item,
                    cardCallback);
            search.execute();
            return null;
        }

        HashMap<String, Object> result = new HashMap<String, Object>();
        String status = getStatusText(downloadManager.getStatus());
        String deviceIdentifier = downloadManager.getDeviceId();
        // On success the map carries the manager's status text and device identifier along with
        // the selected device's id.
        result = jsBridge.buildStatusMap("success", status, deviceIdentifier,
                item, current.info.getDeviceId());

        return result;
    }
}
