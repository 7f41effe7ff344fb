/*
 * Runs the MOJ portal page in a web view and serves the native requests it makes. The page
 * navigates to mojif: URLs, shouldOverrideUrlLoading passes them to handleBridgeCommand,
 * RendererBridge dispatches them to the controller methods here, and replyCallback sends each
 * answer back as a javascript: call. The native screens are added in onCreate inside hidden
 * containers and shown by swapping container visibility with the web view; dismissOtherScreens
 * closes every screen but one. The first onStart runs reloadContent, which checks the network and
 * the stored credentials and then starts a login, a connection through loggedIn, or a status check
 * first. The PairingActivity result hooks then load the portal, walk the remembered devices
 * through searchHandler, or show an error screen, a dialog or the access-restrict dialog. Flags
 * such as busy, dialogShown, contentReady, loginRequired and destroyed carry state between these
 * callbacks, and some replies are built on worker threads started here.
 */
package com.zennolor.avc.diga.main.activity;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.LayoutInflater;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.util.Log;
import android.app.Activity;
import android.content.Intent;
import android.widget.ScrollView;
import android.net.Uri;
import android.text.Spanned;
import android.view.KeyEvent;
import android.app.Application;
import android.content.res.Configuration;

import androidx.drawerlayout.widget.DrawerLayout;

import app.auth.LoginManager;
import app.config.AppConfig;
import app.connection.ConnectionManager;
import app.device2.AppContext;
import app.device2.DeviceRecord;
import app.dlc.DownloadTaskHandler;
import app.dlna.control.DeviceDescription;
import app.dlna.control.DeviceScanner;
import dmr.control.DmrController;
import app.parse.ConnectionState;
import app.parse.MediaItem;
import app.parse.RendererBridge;
import app.parse.SearchDeviceTask;
import app.remote.StatusMonitor;
import app.thumbnail.ThumbnailTaskHandler;
import app.ui.AccessRestrictDialog;
import app.ui.MessageDialog;
import app.ui.LoadingDialog;
import app.ui.LogoutDialog;
import app.ui.MenuBridge;
import app.ui.SideMenuAdapter;
import app.remote.RecordingResponseParser;
import app.ui.AppUtils;
import app.ui.ProgressWebViewClient;
import app.ui.fragment.P2pCheckFragment;
import app.ui.fragment.SubMenuFragment;
import app.dlc.ContentRecord;
import app.epg.model.ChannelInfo;
import app.epg.model.OptionList;
import app.epg.model.RecordingParams;
import app.ui.ContentWebViewClient;
import app.remote.TakeoutListClient;
import app.ui.XmlMapParser;
import app.epg.model.RecordingPayload;
import app.device2.DeviceEntry;
import app.log.Logger;
import app.remote.DigaApiClient;
import nrc.DeviceInfo2;
import app.epg.model.ContentDetail;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.utility.MOJWebView;
import com.zennolor.avc.diga.main.utility.SwipeAndShareView;
import com.zennolor.avc.diga.moj.R;
import com.zennolor.avc.diga.main.dlna.nrc.NrcResponse;
import com.zennolor.avc.diga.main.dlna.upnp.SearchDeviceResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONException;

/**
 * Hosts the web view and the native fragments around it. Each implemented interface is a listener
 * that one of those fragments or dialogs calls back into.
 * <p>
 * Hosts the main web view and swaps fragment containers and the player view over it. The static
 * accessors below give outside code access to private state.
 * <p>
 * Main browser activity hosting the MOJ web UI.
 * <p>
 * Activity that hosts the MOJ web view and the native screens layered over it. It implements the
 * listener interfaces of those fragments and dialogs, and it answers page scripts through
 * replyCallback with a callback name, or with null and an "_outputFunc" entry in the map.
 * <p>
 * Browser screen that hosts the web view and the native fragments. It relays requests and results
 * between them and the page through RendererBridge.
 */
public class MOJBrowserActivity extends PairingActivity implements RendererBridge.Controller,
		SettingFragment.SettingListener, MOJMediaPlayerFragment.PlaybackListener,
		DeviceDetailFragment.DeviceSelectionListener,
		EulaFragment.EulaListener, WatchLaterFragment.WatchLaterController,
		DownloadContentsFragment.ContentActionListener, EPGFragment.EPGActionListener,
        BaseP2pCheckFragment.P2pCheckListener, MenuBridge.MenuBridgeCallback,
		DrawerLayout.DrawerListener, AllDownloadContentsFragment.ContentsListener,
		MusicControlFragment.ControlListener,RecListFragment2.RecListListener,
		RecListFragment.RecActionListener, LogoutDialog.LogoutListener, AccessRestrictDialog.AccessRestrictListener {

    /**
     * Holds the page callbacks for one takeout listener registration. jsArgs is the query that the
     * listener filters on, and the three names are the page functions for completion, progress and
     * error. The callbacks field holds only one instance, and each successful setTakeoutListener
     * replaces it. If a name comes back null, replyCallback finds no _outputFunc in the listener's
     * reply maps and sends nothing for that event.
     */
    private class ScriptCallbacks {
        ConnectionState jsArgs;
        String completeFunc;
        String onProgressName;
        String errorFunc;

        /**
         * The three names are first cleared and then overwritten from source, so each ends up as
         * whatever getParam returns for onComplete, onProgress or onError. args is kept as it was
         * passed and is not parsed here.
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

	/**
	 * Log tag that Logger uses for onCreate, the back-press trace and every script that
	 * replyCallback sends to the page.
	 */
	private final static String TAG6 = "MOJBrowserActivity";
	private SwipeAndShareView swipeAndShareView;
	private MOJWebView webView;
	private final int fragmentId = 1000;
	private MOJApplication app = null;
	private ThumbnailTaskHandler thumbnailTaskHandler = null;
	private DmrController dmrController = null;
	private DownloadTaskHandler downloadTaskHandler = null;
	private ConnectionManager connectionManager = null;
	private DeviceScanner deviceScanner = null;
	private StatusMonitor statusMonitor = null;
	private AppContext appContext = null;
	private LifecycleCallbacks lifecycleCallbacks = null;
	/**
	 * Set by resetAllState and cleared by reloadContent and by the login callbacks. While it is
	 * true, getStatus, watchStatus and getThumbnailUrl return null, checkBeforePlay returns
	 * without calling its callback, and onDigitalOutChanged returns at once, so page requests get
	 * no answer during a teardown.
	 */
	private boolean busy = false;
	/**
	 * True once destroyWebView has run, and reset to false by initWebView. Callbacks that arrive
	 * after the teardown read it through isWebViewDestroyed and stop, and shouldOverrideUrlLoading
	 * then blocks every navigation.
	 */
	private boolean destroyed = false;
	/**
	 * Starts as whether the application holds a login URL. A successful connection-list,
	 * content-list or folder result sets it, and a null or NG status fetch clears it, as do some
	 * failure paths. reloadOrShowError reads it to choose between loading the main page and the
	 * connect error, and loggedIn reads it to choose between the login path and the portal.
	 */
	private boolean dialogShown = false;
	/**
	 * Read through isRegistration. loggedIn uses it to pick the registration set of error messages
	 * and to leave for device registration, and deviceSearchCallback passes it to prepareSession.
	 */
	private boolean registrationMode = false;
	/**
	 * Taken from the OFFLINE_MODE extra. While it is set, reloadContent skips the network check
	 * and goes to a reconnect or to a login activity; only the reconnect branch clears it.
	 */
	private boolean pendingRedirect = false;
	/**
	 * Error handed in through the LOGIN_ERROR extra. loggedIn checks whether it is a relogin-class
	 * error to decide whether a logout must come before the page reload.
	 */
	private LoginManager.ErrorInfo loginError = null;
	/**
	 * Set by updateResumeFlags and read through isBackPressed by LifecycleCallbacks. On the next
	 * resume of any activity it is cleared, and unless the player is shown or a download runs, the
	 * content reloads one second later.
	 */
	private boolean backPressed = false;
	/**
	 * Wall-clock milliseconds of the last app-state 2 report. 0 means none has arrived yet, and
	 * onDestroy resets it to 0.
	 */
	private long lastPlayTime = 0;
	private LoadingDialog loadingDialog = null;
	private MOJMediaPlayerFragment mediaPlayerFragment = null;
	private SettingFragment settingFragment = null;
	private DeviceDetailFragment deviceDetailFragment = null;
	private EulaFragment eulaFragment = null;
	private WatchLaterFragment watchLaterFragment = null;
	private DownloadContentsFragment dlcFragment = null;
	private AllDownloadContentsFragment allDlcFragment = null;
	private EPGFragment epgFragment = null;
	private BaseP2pCheckFragment p2pCheckFragment = null;
	private MusicControlFragment musicControlFragment = null;
	private RecListFragment2 recListFragment2 = null;
	private RecListFragment recListFragment = null;
	private RecordListFragment recordListFragment = null;
	private final String rendererTag = "-1";
	/**
	 * Queue of remembered devices that are searched one at a time. The UDN of the head is posted
	 * to searchHandler, and each failed search or finished sync removes the head and posts the
	 * next one. When the queue runs out the main page loads. null means no walk is running.
	 */
	private ArrayList<DeviceRecord> items = null;
	private RendererBridge jsBridge = null;
	private boolean menuVisible = false;
	private boolean contentReady = false;
	private boolean offline = false;
	private boolean resumed = false;
	private boolean errorShown = false;
	private String pendingUrl = null;
	private String pendingTitle = null;
	private AlertDialog.Builder dialogBuilder = null;
	private MessageDialog messageDialog = null;
	/**
	 * Device ids that onLogout collects for its LOGOUT request. onStatusUpdate clears the list
	 * when the answer to that request arrives.
	 */
	private ArrayList<String> history = new ArrayList<String>();
	/**
	 * The key-event request accepted by isKeyEventAllowed with type 1. Only one may wait at a
	 * time. It is answered either by onCommandResult(1) with a key-type error or by the next back
	 * press with a success, and both clear it.
	 */
	private ConnectionState pendingArgs = null;
	/**
	 * Which P2P-check page is showing: 0 is the start page, 1 the running check and 2 the result
	 * page. showStartPage, startP2pCheckExec and showResultPage set it, and onBack and onFinish
	 * switch on it.
	 */
	private int pageState = 0;
	/**
	 * Check result stored by onResult and handed to the result page as its RESULT argument. It is
	 * cleared when a check restarts and when the check screen closes.
	 */
	private BaseP2pCheckFragment.CheckResult p2pState = null;
	/**
	 * The page request that opened the P2P check. closeP2pCheck answers it with success and then
	 * clears it.
	 */
	private ConnectionState p2pCheckRequest = null;
	/**
	 * When set, the next onPageFinished restores the user orientation, shows the main web view,
	 * hides the EPG view and clears the flag. loadPage(String), onSearchRequested and
	 * onDateChanged set it before they start a load.
	 */
	boolean epgVisible = false;
	/**
	 * Marks that the next onPageFinished (when epgVisible is not set) should hide the overlays and
	 * dismiss the loading dialog. reloadKey also sets it. When it is set, failed pairing and
	 * connection-list results send the page a reload result instead of an error dialog.
	 */
	boolean loginRequired = false;
	private DrawerLayout drawer = null;
	private ListView listView = null;
	private SideMenuAdapter sideMenuAdapter = SideMenuAdapter.getInstance();
	/**
	 * Shared guard for the reconnect, offline and login-required alerts. While it is non-null, any
	 * further request to show one of them is dropped, and each button of these alerts sets it back
	 * to null.
	 */
	private AlertDialog singleAlertDialog = null;
	private LogoutDialog logoutDialog = null;
	private AlertDialog alertDialog = null;
	/**
	 * The single takeout progress listener that is registered with downloadTaskHandler.
	 * setTakeoutListener and resetAllState remove the old listener before they replace or drop it,
	 * so at most one listener reports to the page.
	 */
	private DownloadTaskHandler.ProgressListener progressListener = null;
	/**
	 * Set by openStartupScreen when a player was ready at the offline start. The next
	 * onTrackChanged then shows the offline alert and clears the flag.
	 */
	private boolean inputLocked = false;

	/**
	 * Receives the outcome of connectWithCallback and connectAndReport. Depending on the error
	 * code, background mode, dialogShown and the registration and login flags, it shows an error
	 * or restriction dialog, logs in again, reloads the page, registers a device or loads the
	 * portal.
	 */
	public PairingActivity.ResultCallback loggedIn = new PairingActivity.ResultCallback() {

		private void reloadAfterLogout() {
			MOJBrowserActivity.callReloadPage(MOJBrowserActivity.this);
		}

		// Result 0 clears the current error and reloads one second later on the main looper. Any
		// other result dismisses the loading dialog and shows the generic login error instead.
		private void onLogoutComplete(int result) {
			if (result == 0) {
				MOJBrowserActivity.setLoginError(MOJBrowserActivity.this, null);
				// give the logout a moment to settle before reloading
				new Handler(Looper.getMainLooper()).postDelayed(() -> reloadAfterLogout(), 1000L);
			} else {
				MOJBrowserActivity.getLoadingDialog(MOJBrowserActivity.this).dismiss();
				MOJBrowserActivity.this.showAlertMessage(
						MOJBrowserActivity.this.getString(R.string.induction_login_error_other));
			}
		}

		@Override
		public void onResult(boolean success, String detail, String errorCode) {
			// A result that arrives after the web view was torn down is ignored.
			if (MOJBrowserActivity.isWebViewDestroyed(MOJBrowserActivity.this)) {
				return;
			}

			// A failure stamps the restriction time that checkAccessRestriction compares against,
			// then picks a message by errorCode. The normal flavour opens the access-restrict
			// dialog for three codes and returns without an alert. The registration flavour only
			// ever shows a message alert.
			if (!success) {
				((MOJApplication) MOJBrowserActivity.this.getApplication()).setLastLoginRestrictedTime(System.currentTimeMillis());
				String message;
				if (!MOJBrowserActivity.isRegistration(MOJBrowserActivity.this)) {
					if (errorCode != null) {
						// linkStart is an opening anchor pointing at the info page. The
						// maintenance string takes it and the closing tag as its two format
						// arguments, so part of its text becomes a link.
						String linkStart = String.format("<a href=%s>", AppConfig.getInfoPageUrl());
						switch (errorCode) {
						case "F3010001":
							MOJBrowserActivity.this.showAccessRestrictDialog(true,
									MOJBrowserActivity.this.getString(R.string.access_restrict_server_down),
									errorCode, "RESTRICT_INIT_DTCP");
							return;
						case "F3010002":
							MOJBrowserActivity.this.showAccessRestrictDialog(false,
									MOJBrowserActivity.this.getString(R.string.access_restrict_server_down),
									errorCode, "RESTRICT_INIT_DTCP");
							return;
						case "F3010003":
							MOJBrowserActivity.this.showAccessRestrictDialog(false,
									MOJBrowserActivity.this.getString(R.string.access_restrict_cp_server_down),
									errorCode, "RESTRICT_INIT_DTCP");
							return;
						case "FFFF9997":
							message = MOJBrowserActivity.this.getString(R.string.dialog_error_maintenance,
									linkStart, "</a>");
							break;
						// An unlisted code, like a null code below, clears the stored credentials
						// and dialogShown before the network error message is shown.
						default:
							MOJBrowserActivity.getApp(MOJBrowserActivity.this).clearCredentials();
							MOJBrowserActivity.setDialogShown(MOJBrowserActivity.this, false);
							message = MOJBrowserActivity.this.getString(R.string.dialog_error_network);
							break;
						}
					} else {
						MOJBrowserActivity.getApp(MOJBrowserActivity.this).clearCredentials();
						MOJBrowserActivity.setDialogShown(MOJBrowserActivity.this, false);
						message = MOJBrowserActivity.this.getString(R.string.dialog_error_network);
					}
				} else {
					String linkStart = String.format("<a href=%s>", AppConfig.getInfoPageUrl());
					if (errorCode != null) {
						switch (errorCode) {
						case "F3010001":
							message = MOJBrowserActivity.this.getString(R.string.dialog_error_overload);
							break;
						case "F3010002":
							message = MOJBrowserActivity.this.getString(R.string.dialog_error_restriction,
									linkStart, "</a>");
							break;
						case "FFFF9997":
							message = MOJBrowserActivity.this.getString(R.string.dialog_error_maintenance,
									linkStart, "</a>");
							break;
						default:
							message = MOJBrowserActivity.this.getString(R.string.dialog_error_network);
							break;
						}
					} else {
						message = MOJBrowserActivity.this.getString(R.string.dialog_error_network);
					}
				}
				MOJBrowserActivity.this.showAlertMessage(message);
				return;
			}

			// A success in background mode goes no further than this: with a selected device the
			// login runs again, and without one the connect error screen replaces the web view.
			if (MOJBrowserActivity.getApp(MOJBrowserActivity.this).isInBackground()) {
				if (((MOJApplication) MOJBrowserActivity.this.getApplication()).findSelectedItem() != null) {
					MOJBrowserActivity.startLoginFlow(MOJBrowserActivity.this);
				} else {
					MOJBrowserActivity.showConnectError(MOJBrowserActivity.this,
							MOJBrowserActivity.this.getResources().getString(R.string.error_message_connect_err));
				}
				return;
			}

			// With dialogShown cleared, a registration leaves for DeviceRegistActivity. Otherwise,
			// and only when loginRequired is set, either a relogin-class stored error makes a
			// logout run first, or the error is cleared and the page reloads under the loading
			// dialog. Without loginRequired nothing more happens.
			if (!MOJBrowserActivity.isDialogShown(MOJBrowserActivity.this)) {
				if (MOJBrowserActivity.isRegistration(MOJBrowserActivity.this)) {
					MOJBrowserActivity.this.openDeviceRegist();
					return;
				}
				if (MOJBrowserActivity.needsLogin(MOJBrowserActivity.this)) {
					LoginManager loginManager = MOJBrowserActivity.getApp(MOJBrowserActivity.this).getLoginManager();
					if (MOJBrowserActivity.getLoginError(MOJBrowserActivity.this) != null
							&& loginManager.isReloginError(MOJBrowserActivity.getLoginError(MOJBrowserActivity.this).getErrorKey())) {
						MOJBrowserActivity.getLoadingDialog(MOJBrowserActivity.this).show();
						loginManager.logout(MOJBrowserActivity.this, result -> onLogoutComplete(result));
					} else {
						MOJBrowserActivity.setLoginError(MOJBrowserActivity.this, null);
						MOJBrowserActivity.getLoadingDialog(MOJBrowserActivity.this).show();
						MOJBrowserActivity.callReloadPage(MOJBrowserActivity.this);
					}
				}
				return;
			}

			// With dialogShown set, a selected device leads to loadMainPage, and a missing one
			// leads to device registration.
			if (((MOJApplication) MOJBrowserActivity.this.getApplication()).findSelectedItem() != null) {
				MOJBrowserActivity.getApp(MOJBrowserActivity.this).getLastWebView();
				MOJBrowserActivity.proceedAfterLogin(MOJBrowserActivity.this);
			} else {
				MOJBrowserActivity.this.openDeviceRegist();
			}
		}
	};

	// starts a device search for the URL carried in the message
	private Handler searchHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			// message.obj carries the UDN that onPairingResult, onConnectionListResult,
			// onContentListResult, onSyncFinished or deviceSearchCallback posted for the head of
			// items. The search reports to deviceSearchCallback, which continues the walk.
			String url = (String) message.obj;
			new SearchDeviceTask(MOJBrowserActivity.this.getApplicationContext(), url, null, null,
					MOJBrowserActivity.getDeviceSearchCallback(MOJBrowserActivity.this)).execute(new Void[0]);
		}
	};

	private AccessRestrictDialog accessRestrictDialog = null;
	/**
	 * Delay in milliseconds before timeoutRunnable dismisses a loading dialog opened by
	 * showLoadingDialog; 5000 is five seconds.
	 */
	private int loadingTimeout = 5000;
	private Handler timeoutHandler = new Handler();

	/**
	 * Posted by showLoadingDialog and removed by resetAllState. It only dismisses the loading
	 * dialog, whatever opened it.
	 */
	private Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			MOJBrowserActivity.getLoadingDialog(MOJBrowserActivity.this).dismiss();
		}
	};

	/**
	 * Result of each search in the remembered-device walk. Status 1 hands the found device to
	 * prepareSession. Any other status drops the head of items and searches the next device, or
	 * loads the main page once none are left. Example: items holds A and B and A fails, so A is
	 * removed and B's UDN is posted; if B fails too, items becomes null and loadMainPage runs.
	 */
	private SearchDeviceTask.SearchCallback deviceSearchCallback = new SearchDeviceTask.SearchCallback() {

		@Override
		public void onSearchResult(SearchDeviceTask task, Integer status,
				String parsedUrl, String rawUrl, String title,
				DeviceDescription device, Object carrier, Object callback) {
			if (MOJBrowserActivity.isWebViewDestroyed(MOJBrowserActivity.this)) {
				return;
			}
			if (status.intValue() == 1) {
				// The values from getDrcPort and getDtcpPortHome become the third and fourth
				// arguments of prepareSession, after the registration flag and the title.
				String modelName = device.getDrcPort();
				String serialNumber = device.getDtcpPortHome();
				MOJBrowserActivity activity = MOJBrowserActivity.this;
				activity.prepareSession(MOJBrowserActivity.isRegistration(activity), title, modelName, serialNumber, null);
			} else {
				// A null or already empty list means no walk is running, so the main page loads
				// straight away.
				if (MOJBrowserActivity.getItems(MOJBrowserActivity.this) != null
						&& MOJBrowserActivity.getItems(MOJBrowserActivity.this).size() != 0) {
					// try the next remembered device, if any
					MOJBrowserActivity.getItems(MOJBrowserActivity.this).remove(0);
					if (MOJBrowserActivity.getItems(MOJBrowserActivity.this).size() != 0) {
						Message message = Message.obtain();
						message.obj = ((DeviceRecord) MOJBrowserActivity.getItems(MOJBrowserActivity.this).get(0)).session.getUdn();
						MOJBrowserActivity.getSearchHandler(MOJBrowserActivity.this).sendMessage(message);
						return;
					}
					MOJBrowserActivity.setItems(MOJBrowserActivity.this, null);
					MOJBrowserActivity.proceedAfterLogin(MOJBrowserActivity.this);
					return;
				}
				MOJBrowserActivity.proceedAfterLogin(MOJBrowserActivity.this);
			}
		}
	};

	/**
	 * Forwards each app-state report to updateResumeFlags. onCreate registers it and
	 * releaseResources removes it.
	 */
	private AppContext.DeviceStateListener appStateListener = state -> updateResumeFlags(state);

	/**
	 * Reports connection changes to the page as watch-status results. Nothing is sent while the
	 * media player is locked, before the bridge exists, or for a state with no label in
	 * connectionStatusLabel. The reply goes to whatever _outputFunc the bridge puts in the map.
	 */
	private ConnectionManager.StatusListener connectionListener = new ConnectionManager.StatusListener() {
		@Override
		public void onStatusChanged(int state, String message, int extra) {
			if (MOJBrowserActivity.getMediaPlayer(MOJBrowserActivity.this).isLocked()) {
				return;
			}
			if (MOJBrowserActivity.getScriptBridge(MOJBrowserActivity.this) != null) {
				String status = MOJBrowserActivity.this.connectionStatusLabel(state);
				if (status != null) {
					HashMap<String, Object> result = MOJBrowserActivity.getScriptBridge(MOJBrowserActivity.this)
							.buildWatchStatusResult("success", status, message);
					MOJBrowserActivity.this.replyCallback(null, result);
				}
			}
		}
	};

	/**
	 * Finishes getStatus when that method had to search for another device. The search status is
	 * turned into a label and parsedUrl is sent in the place where getStatus puts the connection's
	 * device id, with no current-device id.
	 */
	private SearchDeviceTask.SearchCallback cardCallback = new SearchDeviceTask.SearchCallback() {

		@Override
		public void onSearchResult(SearchDeviceTask task, Integer status,
				String parsedUrl, String rawUrl, String title,
				DeviceDescription device, Object carrier, Object callback) {
			// The search's callback object must be the ConnectionState that asked for it; it is echoed
			// back in the reply.
			ConnectionState args = (ConnectionState) callback;
			HashMap<String, Object> result = MOJBrowserActivity.getScriptBridge(MOJBrowserActivity.this)
					.buildStatusMap("success", MOJBrowserActivity.this.connectionStatusLabel(status),
					parsedUrl, args, null);
			MOJBrowserActivity.this.replyCallback(null, result);
		}
	};

	private SwipeAndShareView.EventListener swipeListener = new SwipeAndShareView.EventListener() {

		@Override
		public void onShow() {
		}

		// The extra param set in startDrag comes back as object. If its text parses as a
		// MediaItem, that item's info.id names the callback; otherwise replyCallback falls back to
		// the _outputFunc entry of the control result.
		@Override
		public void onSelect(int count, int serial, Object object) {
			ConnectionState args = (ConnectionState) object;
			MediaItem target = new MediaItem();
			if (target.parse(args.toString()) == false) {
				target = null;
			}
			HashMap<String, Object> result = MOJBrowserActivity.getScriptBridge(MOJBrowserActivity.this)
					.buildCtrlResult(args, count, serial);
			MOJBrowserActivity.this.replyCallback(target != null ? target.info.id : null, result);
		}

		@Override
		public void onHide() {
		}
	};

	/**
	 * Lets the swipe-and-share view see every touch on the main web view. Once the view reports
	 * itself active, the listener returns true, so the web view's own touch handling does not run
	 * under the gesture.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (view.getId() == R.id.moj_webview) {
				MOJBrowserActivity.getSwipeShareView(MOJBrowserActivity.this).onTouch(view, event);
				if (MOJBrowserActivity.getSwipeShareView(MOJBrowserActivity.this).isActive() == true) {
					return true;
				}
			}
			return false;
		}
	};

	private ScriptCallbacks callbacks = null;

	/**
	 * Turns StatusMonitor callbacks into transactionEvents replies for the page function stored in
	 * currentUrl by setTransactionEventListener. Each reply carries result and reason, with
	 * 0000000000 on success.
	 */
	private StatusMonitor.TransactionListener transactionListener = new StatusMonitor.TransactionListener() {

		// Each record becomes a transaction_event_complete entry. status is 1 when oldFlag is set,
		// and a result other than OK is copied into errmsg with jobResult error. An exception
		// while building turns the reply into error 3000000005 with no event list, because the
		// list is only stored after the loop.
		@Override
		public void onTransactionsUpdated(
				ArrayList<StatusMonitor.TransactionRecord> touchArea) {
			String result = "success";
			String reason = "0000000000";
			HashMap<String, Object> param = new HashMap<String, Object>();
			try {
				JSONArray trans = new JSONArray();
				for (int i=0; i<touchArea.size(); ++i) {
					JSONObject ev = new JSONObject();
					StatusMonitor.TransactionRecord tran = touchArea.get(i);
					ev.put("type", "transaction_event_complete");
					ev.put("status", tran.oldFlag == true ? "1" : "0");
					ev.put("job", tran.job);
					ev.put("tranId", tran.id);
					if (tran.result.equals("OK") == true) {
						ev.put("jobResult", "success");
					} else {
						ev.put("jobResult", "error");
						ev.put("errmsg", tran.result);
					}
					trans.put(ev);
				}
				param.put("transactionEvents", trans);
			} catch (Exception e) {
				result = "error";
				reason = "3000000005";
			}
			param.put("result", result);
			param.put("reason", reason);
			MOJBrowserActivity.this.replyCallback(MOJBrowserActivity.getCurrentUrl(MOJBrowserActivity.this), param);
		}

		// The reply starts as error and becomes success only after the event is built and the main
		// web view is made visible again; an exception leaves the error reply.
		@Override
		public void onRefresh() {
			String result = "error";
			String reason = "3000000005";
			HashMap<String, Object> param = new HashMap<String, Object>();
			try {
				JSONArray trans = new JSONArray();

				JSONObject ev = new JSONObject();
				ev.put("type", "transaction_event_disp_results");
				trans.put(ev);

				param.put("transactionEvents", trans);
				result = "success";
				reason = "0000000000";
				View webView = findViewById(R.id.moj_webview);
				webView.setVisibility(View.VISIBLE);
			} catch (Exception e) {
			}
			param.put("result", result);
			param.put("reason", reason);
			MOJBrowserActivity.this.replyCallback(MOJBrowserActivity.getCurrentUrl(MOJBrowserActivity.this), param);
		}

		// Asks the page to clear the error of tranId with a single transaction_event_clear_error
		// event.
		@Override
		public void onTransactionDone(String tranId) {
			String result = "error";
			String reason = "3000000005";
			HashMap<String, Object> param = new HashMap<String, Object>();
			try {
				JSONArray trans = new JSONArray();

				JSONObject ev = new JSONObject();
				ev.put("type", "transaction_event_clear_error");
				ev.put("tranId", tranId);
				trans.put(ev);

				param.put("transactionEvents", trans);
				result = "success";
				reason = "0000000000";
			} catch (Exception e) {
			}
			param.put("result", result);
			param.put("reason", reason);
			MOJBrowserActivity.this.replyCallback(MOJBrowserActivity.getCurrentUrl(MOJBrowserActivity.this), param);
		}
	};

	/**
	 * Name of the page function that receives transaction events, taken from callbackFunction in
	 * setTransactionEventListener. Until then the replies carry a null name, and because their
	 * maps have no _outputFunc, replyCallback sends nothing.
	 */
	private String currentUrl = null;
	private AlertDialog noticeDialog = null;

	static void callOpenPage(MOJBrowserActivity activity, String value) {
		activity.openPage(value);
	}

	/**
	 * Adds the music control fragment to its container and hides the container; showMusicFragment
	 * reveals it later. commit is asynchronous, so the fragment may not be attached yet when this
	 * returns.
	 */
	private void setupMusicControl() {
		FragmentManager fm = this.getFragmentManager();

		musicControlFragment = new MusicControlFragment();
		musicControlFragment.setListener(this);

		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.fragment_music_control, musicControlFragment);
		ft.commit();

		FrameLayout fl = (FrameLayout) findViewById(R.id.fragment_music_control);
		fl.setVisibility(View.GONE);
	}

	/**
	 * Replaces whatever P2P page is in the container and registers this activity as its listener.
	 */
	private void attachP2pCheckFragment(BaseP2pCheckFragment fragment) {
		p2pCheckFragment = fragment;
		fragment.setListener(this);

		FragmentManager fm = this.getFragmentManager();

		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.fragment_p2pcheck, fragment);
		ft.commit();

		// Runs the replace now instead of later, so the new page is attached before its container
		// becomes visible.
		fm.executePendingTransactions();

		FrameLayout fl = (FrameLayout) findViewById(R.id.fragment_p2pcheck);
		fl.setVisibility(View.VISIBLE);
	}

	static void callReloadPage(MOJBrowserActivity activity) {
		activity.reloadPage();
	}

	/**
	 * Adds the rec-list fragment the same way setupMusicControl adds its fragment; showRecListPage
	 * reveals it.
	 */
	private void setupRecList() {
		FragmentManager fm = this.getFragmentManager();

		recListFragment2 = new RecListFragment2();
		recListFragment2.setRecListListener(this);

		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.fragment_reclist, recListFragment2);
		ft.commit();

		FrameLayout fl = (FrameLayout) findViewById(R.id.fragment_reclist);
		fl.setVisibility(View.GONE);
	}

	/**
	 * Back handling for the P2P check. From the start page (0) showDefaultPage runs; from the
	 * running check (1) or the result page (2) the start page comes back. Any other value does
	 * nothing.
	 */
	private void dispatchPageState() {
		switch (pageState) {
		case 0:
			showDefaultPage();
			break;
		case 1:
			showDeviceList();
			break;
		case 2:
			showWatchLaterPage();
			break;
		}
	}

	static void callNotifyPage(MOJBrowserActivity activity, String value) {
		activity.notifyPage(value);
	}

	private void setupWalFragment() {
		FragmentManager fm = this.getFragmentManager();

		watchLaterFragment = new WatchLaterFragment();
		watchLaterFragment.setController(this);

		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.fragment_wal, watchLaterFragment);
		ft.commit();

		FrameLayout fl = (FrameLayout) findViewById(R.id.fragment_wal);
		fl.setVisibility(View.GONE);
	}

	/**
	 * Called from onFinish. On the start page nothing happens, a running check (1) moves on to the
	 * result page, and a result page (2) leads to showDefaultPage.
	 */
	private void dispatchPageStateNoInit() {
		switch (pageState) {
		case 0:
			break;
		case 1:
			hideDeviceList();
			break;
		case 2:
			showDefaultPage();
			break;
		}
	}
	/**
	 * Same listener object as connectionListener. reloadContent registers it with 4 as the first
	 * argument, and resetAllState and onDestroy remove it.
	 */
	private ConnectionManager.StatusListener downloadListener = connectionListener;
	private boolean loginRunning;
    /**
     * The NRC dialog built by showNrcDialog. While it is non-null, showNrcDialog ignores further
     * requests; its buttons clear it.
     */
    private android.app.AlertDialog confirmDialog;

	static boolean checkAccessRestriction(MOJBrowserActivity activity) {
		return activity.checkAccessRestriction();
	}

	/**
	 * Sets up the main web view: white background, a full-screen container, the swipe touch
	 * listener and a software layer.
	 */
	private void initWebView() {
		webView = findViewById(R.id.moj_webview);
		webView.setBackgroundColor(Color.WHITE);
		webView.setFullScreenLayout((FrameLayout) findViewById(R.id.layout_fullscreen));
		webView.setOnTouchListener(touchListener);
		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		WebSettings webSettings = webView.getSettings();
		// A text zoom of 100 keeps the page at its own size whatever font scale the system uses.
		webSettings.setTextZoom(100);
		// The app suffix from AppUtils is appended to the platform user agent rather than
		// replacing it.
		String userAgent = webSettings.getUserAgentString();
		userAgent = userAgent + AppUtils.getUserAgentSuffix(this);
		webSettings.setUserAgentString(userAgent);

		ProgressWebViewClient client = new ProgressWebViewClient() {

			// After a load, one of two cleanups runs. With epgVisible set, the EPG overlay closes
			// and the main view returns. Otherwise, with loginRequired set, the watch-later,
			// rec-list, search and export-list overlays are hidden and the loading dialog is
			// dismissed; loginRequired is then cleared.
			@Override
			public void onPageFinished(WebView view, String url) {
				if (epgVisible) {
					MOJBrowserActivity.this.setRequestedOrientation(
							ActivityInfo.SCREEN_ORIENTATION_USER);
					findViewById(R.id.moj_webview).setVisibility(View.VISIBLE);
					((FrameLayout) findViewById(R.id.epg_view)).setVisibility(View.GONE);
					epgVisible = false;
				} else if (loginRequired) {
					resetViewState();
					showWebviewHideRecList();
					showSearchScreen();
					enableEpgMenu();
					loginRequired = false;
					MOJBrowserActivity.getLoadingDialog(MOJBrowserActivity.this).dismiss();
				}
				super.onPageFinished(view, url);
			}

			// A load error while contentReady is false switches to background mode, clears
			// dialogShown and reconnects through loggedIn. With contentReady set, the connect
			// error screen replaces the page.
			@Override
			public void onReceivedError(WebView view, int errorCode,
										String description, String failingUrl) {
				if (!contentReady) {
					MOJBrowserActivity.getApp(MOJBrowserActivity.this).setInBackground();
					MOJBrowserActivity.setDialogShown(MOJBrowserActivity.this, false);
					showLoginScreen();
				} else {
					showConnectError(getResources().getString(R.string.error_message_connect_err));
				}
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			// The page calls the app by navigating to mojif: URLs, which never load. Once the view
			// is torn down, every navigation is blocked.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (MOJBrowserActivity.isWebViewDestroyed(MOJBrowserActivity.this)) {
					return true;
				} else if (url.startsWith("mojif:")) {
					// The URL is percent-decoded first; if decoding fails, the raw URL goes on.
					try {
						url = URLDecoder.decode(url, "UTF-8");
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
					if (url.startsWith("mojif://loadScript")) {
						MOJBrowserActivity.this.injectAssetScript("moj/mojIf.js");
						return true;
					}
					MOJBrowserActivity.this.handleBridgeCommand(url.substring(6));
					return true;
				}
				return super.shouldOverrideUrlLoading(view, url);
			}
		};
		client.setProgressBar(findViewById(R.id.moj_webview_loading));
		webView.setWebViewClient(client);
		destroyed = false;
	}

	/**
	 * The stored check result travels in the RESULT argument and may be null if onResult never
	 * arrived.
	 */
	private void showResultPage() {
		pageState = 2;
		P2pCheckResultFragment fragment = new P2pCheckResultFragment();
		Bundle args = new Bundle();
		args.putSerializable("RESULT", p2pState);
		fragment.setArguments(args);

		attachP2pCheckFragment(fragment);
	}

	static void showSearchScreen(MOJBrowserActivity activity) {
		activity.showSearchScreen();
	}

	/**
	 * Reads the whole asset into memory and Base64-encodes it without line breaks, so that it fits
	 * inside one single-quoted JavaScript string. The page decodes it with atob and appends it to
	 * head as a script element. A read failure is logged and nothing is injected.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void injectAssetScript(String path) {
		AssetManager assetManager = this.getAssets();

		String base64;

		try {
			InputStream is = assetManager.open(path);
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			is.close();

			int flags = Base64.NO_WRAP;
			base64 = Base64.encodeToString(buffer, flags);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		String js = "(function() {" +
				"var parent = document.getElementsByTagName('head').item(0);" +
				"var script = document.createElement('script');" +
				"script.type = 'text/javascript';" +
				// the script is passed Base64-encoded and decoded by the page
				"script.innerHTML = window.atob('" + base64 + "');" +
				"parent.appendChild(script);" +
				"})()";

		webView.evaluateJavascript("javascript:" + js, null);
	}

	/**
	 * Closes every other native screen, detaches this activity from connectionManager while the
	 * check runs (closeP2pCheck attaches it again), and opens the start page.
	 */
	private void startP2pCheck() {
		openStartPageUrl("p2p_check");
		connectionManager.detach(this);
		showStartPage();
	}

	static void enableEpgMenu(MOJBrowserActivity activity) {
		activity.enableEpgMenu();
	}

	/**
	 * Status 2 records the time. Status 1 can set backPressed, which makes the next resume reload
	 * the content. Two cases set it: more than 30 minutes (1,800,000 ms) after the last status 2
	 * with dialogShown set; or, inside that window or before any status 2, outside background mode
	 * with a one-time key whose expiry AppUtils finds within three hours (10,800 s) and with
	 * dialogShown set. Example: status 2 at minute 0 and status 1 at minute 31 sets it when
	 * dialogShown is set.
	 */
	private void updateResumeFlags(int status) {
		if (status == 2) {
			lastPlayTime = System.currentTimeMillis();
		} else if (status == 1) {
			long currentTime = System.currentTimeMillis();
			if (lastPlayTime != 0 && (currentTime > lastPlayTime + (30 * 60 * 1000))) {
				if (!dialogShown)
					return;
			} else {
				if (app.isInBackground())
					return;
				String userName = this.app.getOnetimeKey();
				String token = this.app.getOtkExpired();
				if (userName == null)
					return;
				if (!AppUtils.isDeadlineWithin(token, 3 * 60 * 60))
					return;
				if (!dialogShown)
					return;
			}
			backPressed = true;
		}
	}

	private void showStartPage() {
		pageState = 0;
		P2pCheckFragment fragment = new P2pCheckFragment();

		attachP2pCheckFragment(fragment);

	}

	static void showWebviewHideRecList(MOJBrowserActivity activity) {
		activity.showWebviewHideRecList();
	}

	/**
	 * Runs on the UI thread after checkLoginStatus. dialogShown chooses between loading the main
	 * page and showing the connect error screen.
	 */
	private void reloadOrShowError() {
		if (dialogShown) {
			loadMainPage();
		} else {
			showConnectError(getString(R.string.error_message_connect_err));
		}
	}

	/**
	 * dialogBuilder doubles as the open marker. While it is non-null no second password error
	 * opens, and OK or cancel clears it.
	 */
	private void showDevicePasswordError() {
		if (dialogBuilder == null) {
			dialogBuilder = new AlertDialog.Builder(MOJBrowserActivity.this);
			dialogBuilder.setPositiveButton(this.getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MOJBrowserActivity.setDialogBuilder(MOJBrowserActivity.this, null);
						}
					});
			dialogBuilder.setOnCancelListener(dialog -> dialogBuilder = null);
			dialogBuilder.setMessage(getString(R.string.error_device_password_invalid));
			dialogBuilder.show();
		}
	}

	static void resetViewState(MOJBrowserActivity activity) {
		activity.resetViewState();
	}

	/**
	 * onFolderResult runs this on a new thread. A null or NG status clears dialogShown before the
	 * UI-thread step decides what to show.
	 */
	private void checkLoginStatus() {
		RecordingResponseParser.ParseResult info = service.fetchStatus();
		if (info == null || info.status.equals("NG")) {
			dialogShown = false;
		}

		runOnUiThread(() -> reloadOrShowError());
	}

	static void injectAssetScript(MOJBrowserActivity activity, String path) {
		activity.injectAssetScript(path);
	}

	/**
	 * OK on the connect error screen leaves this activity: to login select when contentReady is
	 * set, otherwise to login guidance with no error.
	 */
	private void onConnectErrorClick(View v) {
		if (v.getId() == R.id.connent_err_ok_button) {
			if (contentReady) {
				openLoginSelect();
			} else {
				openLoginGuidance(null);
			}
		}
	}

	static void resetAllState(MOJBrowserActivity activity) {
		activity.resetAllState();
	}

	/**
	 * OK on the alert from showAlertMessage. With contentReady set, it goes to login select.
	 * Otherwise, with a selected device, it switches to background mode and reconnects through
	 * loggedIn; with none, it goes to login guidance. Clearing alertDialog lets the next alert
	 * show.
	 */
	private void onErrorDialogOk(DialogInterface dialog, int which) {
		if (contentReady) {
			openLoginSelect();
		} else if (((MOJApplication) getApplication()).findSelectedItem() != null) {
			app.setInBackground();
			showLoginScreen();
		} else {
			openLoginGuidance(null);
		}
		alertDialog = null;
	}

	static void selectRendererDevice(MOJBrowserActivity activity, MediaItem item) {
		activity.selectRendererDevice(item);
	}

	private void onLoginErrorRetry(LoginManager.ErrorInfo error) {
		openLoginGuidance(error);
	}

	/**
	 * Shows the splash view for one second, then hides it and sets the user orientation. onCreate
	 * returns straight after calling this, so its own orientation call is skipped on this path.
	 */
	private void showSplashThenLandscape() {
		((FrameLayout) findViewById(R.id.splash_view)).setVisibility(View.VISIBLE);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				((FrameLayout) findViewById(R.id.splash_view)).setVisibility(View.GONE);
				MOJBrowserActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
			}
		}, 1000);
	}

	static void refreshMenu(MOJBrowserActivity activity) {
		activity.refreshMenu();
	}

	private void onLoginGuidanceOk(LoginManager.ErrorInfo error, DialogInterface dialog, int which) {
		runOnUiThread(() -> onLoginErrorRetry(error));
	}

	static void showConnectError(MOJBrowserActivity activity, String message) {
		activity.showConnectError(message);
	}

	/**
	 * Last step of a logout: drops the credentials, the one-time key, every device, the login-web
	 * flag, the downloads and the login manager state, cancels notification 1, dismisses the
	 * loading dialog and leaves for login select.
	 */
	private void clearLoggedOutState() {
		app.clearCredentials();
		app.clearOnetimeKey();
		app.removeAllItems();
		app.setLoginWeb(false);
		downloadTaskHandler.resetDownloads();
		app.getLoginManager().clear();
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);
		loadingDialog.dismiss();
		openLoginSelect();
	}

	/**
	 * A push URL from the intent takes priority and loads with the current one-time key appended,
	 * so it must already hold a query: page?x=1 with key K becomes page?x=1&onetimekey=K. Without
	 * one, the login URL loads with id set to the SHA-1 hex of the selected device's id, so a
	 * selected device must exist. Both branches then set the login-web flag and resume scanning.
	 * When contentReady is false, reloadContentPage also runs.
	 */
	private void loadMainPage() {
		if (this.pendingUrl != null) {
			String id = ((MOJApplication) getApplication()).getCurrentOnetimeKey();
			webView.loadUrl(this.pendingUrl + "&onetimekey=" + id);
		} else {
			DeviceRecord item = ((MOJApplication) getApplication()).findSelectedItem();
			String id = ((MOJApplication) getApplication()).getLoginUrl() + "&id=" + AppUtils.sha1Hex(item.session.getDeviceId());
			webView.loadUrl(id);
		}

		((MOJApplication) getApplication())
				.setLoginWeb(true);
		deviceScanner.resume();
		if (!contentReady) {
			reloadContentPage();
		}
	}

	static void showLoginError(MOJBrowserActivity activity, LoginManager.ErrorInfo error) {
		activity.showMessageDialog(error);
	}

	/** The recorders have signed out: the member's session signs out next. */
	private void onConnectionReady() {
		app.getLoginManager().logout(this, code -> onSessionCheckResult(code));
	}

	/**
	 * Code 0 from the session logout cancels all downloads and then clears the logged-out state.
	 * Any other code dismisses the loading dialog and shows the generic login error.
	 */
	private void onSessionCheckResult(int code) {
		if (code == 0) {
			downloadTaskHandler.cancelAllThen(false, () -> clearLoggedOutState());
		} else {
			this.loadingDialog.dismiss();
			showMessageBox(getString(R.string.induction_login_error_other));
		}
	}

	static void updateDeviceState(MOJBrowserActivity activity) {
		activity.updateDeviceState();
	}

	static void updatePlayerState(MOJBrowserActivity activity) {
		activity.updatePlayerState();
	}

	static void handleContentRequest(MOJBrowserActivity activity, String request, ConnectionState item) {
		activity.showNrcDialog(request, item);
	}

	/**
	 * Drops the credentials, every device and the login-web flag, tells the page the app exits
	 * successfully, and leaves for login select.
	 */
	private void clearAppData() {
		((MOJApplication) getApplication()).clearCredentials();
		((MOJApplication) getApplication()).removeAllItems();
		((MOJApplication) getApplication()).setLoginWeb(false);
		this.replyCallback(null, jsBridge.getAppExitSuccess());
		openLoginSelect();
	}

	static void showLoginScreen(MOJBrowserActivity activity) {
		activity.showLoginScreen();
	}

	/**
	 * Always returns true. The actual outcome comes later through the PlayItemCallback that
	 * checkBeforePlay receives.
	 */
	private boolean playWithConfirm(MediaItem item, ConnectionState deviceItem, int mode) {
		checkBeforePlay(item, mode, new PlayItemCallback(this, item, deviceItem, mode));
		return true;
	}

	static void loadMainPage(MOJBrowserActivity activity) {
		activity.loadMainPage();
	}

	static boolean playWithConfirm(MOJBrowserActivity activity, MediaItem item, ConnectionState deviceItem, int mode) {
		return activity.playWithConfirm(item, deviceItem, mode);
	}

	// pages listed here keep the current screen; any other page shows the default one
	private void handlePageRequest(String pageId) {
		if (pageId.equals("epg")) {
		} else if (pageId.equals("watch_later_list")) {
		} else if (pageId.equals("all_export_content_list")) {
		} else if (pageId.equals("dev_menu_export_content_list")) {
		} else if (pageId.equals("setting")) {
		} else if (pageId.equals("eula")) {
		} else if (pageId.equals("p2p_check")) {
		} else if (pageId.equals("manual")) {
		} else if (pageId.equals("dev_menu_music_control")) {
		} else if (pageId.equals("dev_menu_rec_list")) {
		} else if (pageId.equals("search")) {
		} else if (pageId.equals("dev_menu_drama_series")) {
		} else {
			showDefaultPage();
		}
	}

	static boolean isBackPressed(MOJBrowserActivity activity) {
		return activity.backPressed;
	}

	/**
	 * Builds a non-cancelable message dialog with OK, which clears dialogBuilder. Newlines become
	 * <BR> before AppUtils.toSpanned converts the text, and LinkMovementMethod makes any links in
	 * it tappable.
	 */
	private void showMessageBox(String message) {
		dialogBuilder = new AlertDialog.Builder(MOJBrowserActivity.this);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setPositiveButton(this.getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						MOJBrowserActivity.setDialogBuilder(MOJBrowserActivity.this, null);
					}
				});

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View content = inflater.inflate(R.layout.layout_message, null);
		TextView messageText = content.findViewById(R.id.message);
		messageText.setMovementMethod(LinkMovementMethod.getInstance());
		messageText.setText(AppUtils.toSpanned(message.replace("\n", "<BR>")));

		dialogBuilder.setView(content);
		dialogBuilder.show();
	}

	private void onMusicControlOpen() {
		showMusicControlScreen();
	}

	private void resetViewStateNow() {
		resetViewState();
	}

	static DeviceScanner getDeviceScanner(MOJBrowserActivity activity) {
		return activity.deviceScanner;
	}

	private void openSearchScreen() {
		showSearchScreen();
	}

	private void openViewIntent(String url) {
		startActivity(AppUtils.createViewIntent(url));
	}

	static Handler getSearchHandler(MOJBrowserActivity activity) {
		return activity.searchHandler;
	}

	private void openAllDlcScreen() {
		showAllDlcScreen();
	}

	/**
	 * Tears everything down before this activity is left. It sets busy so page requests go
	 * unanswered, drops the push URL and the pending key event, removes the progress listener, and
	 * closes the drawer, every dialog and the submenu. It then stops a ready player, hides each
	 * native overlay, pauses scanning, resets the bridge, releases the renderer, detaches from
	 * connectionManager and finally destroys the web view through releaseResources.
	 */
	private void resetAllState() {
		busy = true;
		pendingUrl = null;
		pendingArgs = null;
		downloadTaskHandler.removeProgressListener(progressListener);
		progressListener = null;
		if (drawer.isDrawerOpen(listView)) {
			drawer.closeDrawer(listView);
		}
		// Each dialog is read into a local, cancelled, and then its field is cleared.
		Dialog confirm = this.confirmDialog;
		if (confirm != null) {
			confirm.cancel();
			this.confirmDialog = null;
		}
		Dialog loading = singleAlertDialog;
		if (loading != null) {
			loading.cancel();
			singleAlertDialog = null;
		}
		MessageDialog message = this.messageDialog;
		if (message != null) {
			message.dismiss();
			this.messageDialog = null;
		}
		DialogFragment logoutFragment = logoutDialog;
		if (logoutFragment != null) {
			Dialog logoutDialog = logoutFragment.getDialog();
			if (logoutDialog != null && logoutDialog.isShowing()) {
				logoutDialog.cancel();
			}
		}
		Dialog errorDialog = alertDialog;
		if (errorDialog != null) {
			errorDialog.cancel();
			alertDialog = null;
		}
		DialogFragment restrictFragment = accessRestrictDialog;
		if (restrictFragment != null) {
			restrictFragment.dismissAllowingStateLoss();
			accessRestrictDialog = null;
		}
		timeoutHandler.removeCallbacks(timeoutRunnable);
		// The submenu is only looked up while a settings screen exists, and it is closed only if
		// it reports itself open.
		if (settingFragment != null) {
			Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_submenu);
			if (fragment != null && fragment instanceof SubMenuFragment) {
				SubMenuFragment subMenu = (SubMenuFragment) fragment;
				if (subMenu.isOpen()) {
					subMenu.close();
				}
			}
		}
		// A ready player is stopped and its view hidden behind the web view.
		MOJMediaPlayerFragment player = mediaPlayerFragment;
		if (player != null && player.isPlaybackReady()) {
			mediaPlayerFragment.stopPlayback();
			showMediaPlayerScreen();
		}
		resetNotifications();
		resetViewStateNow();
		hideEpg();
		openAllDlcScreen();
		onMusicControlOpen();
		refreshWebviewLayout();
		showDramaListScreen();
		openSearchScreen();
		deviceScanner.pause();
		jsBridge.reset();
		dmrController.release();
		loadingDialog.dismiss();
		connectionManager.removeListener(downloadListener);
		connectionManager.detach(this);
		releaseResources();
	}

	static ConnectionManager getConnectionManager(MOJBrowserActivity activity) {
		return activity.connectionManager;
	}

	/**
	 * Starts a login through LoginManager; every dialog change in the callbacks goes through
	 * runOnUiThread. Both outcomes clear busy.
	 */
	private void startLogin() {
		loginRunning = true;
		app.getLoginManager().login(this, false, new LoginManager.LoginCallback() {

			private void showErrorAndDismiss(LoginManager.ErrorInfo error) {
				MOJBrowserActivity.getLoadingDialog(MOJBrowserActivity.this).dismiss();
				MOJBrowserActivity.showLoginError(MOJBrowserActivity.this, error);
			}

			private void dismissLoading() {
				MOJBrowserActivity.getLoadingDialog(MOJBrowserActivity.this).dismiss();
			}

			private void showLoading() {
				MOJBrowserActivity.getLoadingDialog(MOJBrowserActivity.this).show();
			}

			// With errorDeploy set, the loading dialog is dismissed and subscribeContent runs.
			// Otherwise the dialog shows and runWhenReady receives the returned user id together
			// with the selected device's id, which is only passed when contentReady is set and a
			// device is selected.
			@Override
			public void onLoginSuccess(String returnedUserId, boolean errorDeploy) {
				MOJBrowserActivity.setBusy(MOJBrowserActivity.this, false);
				if (errorDeploy) {
					runOnUiThread(() ->
							dismissLoading()

					);
					MOJBrowserActivity.this.subscribeContent();
				} else {
					runOnUiThread(() ->
							showLoading()
					);

					String userId = null;
					DeviceRecord selectedItem = ((MOJApplication) getApplication())
							.findSelectedItem();
					if (MOJBrowserActivity.this.contentReady && selectedItem != null) {
						userId = selectedItem.session.getDeviceId();
					}
					MOJBrowserActivity.this.runWhenReady(returnedUserId, userId);
				}
			}

			// A login error dismisses the loading dialog and shows the error's own title and
			// message, whose OK leads to login guidance.
			@Override
			public void onLoginError(LoginManager.ErrorInfo error) {
				MOJBrowserActivity.setBusy(MOJBrowserActivity.this, false);
				runOnUiThread(() ->
						showErrorAndDismiss(error)
				);
			}
		});
	}

	/**
	 * Decides how a play request goes on and tells callback. While busy it returns without any
	 * call. If a player is ready or a thumbnail task is pending, onConfirm is called. If a
	 * download runs, a MessageDialog asks whether to cancel it, or onCancel is called when one is
	 * already up. Otherwise the renderer device is switched if needed and onComplete is called.
	 */
	private void checkBeforePlay(MediaItem item, int mode, PlayCallback callback) {
		if (busy)
			return;
		if (!mediaPlayerFragment.isPlaybackReady() && !thumbnailTaskHandler.isPending()) {
			if (downloadTaskHandler.isDownloading()) {
				if (messageDialog == null) {
					messageDialog = new MessageDialog(MOJBrowserActivity.this,
							getString(R.string.alert_cancel_download_for_play),
							new ConnectCallback(this, item, callback));
					messageDialog.show();
				} else
					callback.onCancel();
			} else {
				selectRendererDevice(item);
				callback.onComplete();
			}
		} else {
			callback.onConfirm();
		}
	}

	static DownloadTaskHandler getDownloadTaskHandler(MOJBrowserActivity activity) {
		return activity.downloadTaskHandler;
	}

	/**
	 * scriptData is the decoded text after mojif:, parsed into a ConnectionState. Only requests
	 * whose _className is mojIf are dispatched. A non-null immediate result is sent back at once;
	 * the handlers that return null reply later by themselves.
	 */
	private void handleBridgeCommand(String scriptData) {
		ConnectionState spark = new ConnectionState(scriptData);
		HashMap<String, Object> returnValue = null;
		String callMethod = spark.getValue("_className");
		if ("mojIf".equals(callMethod))
			returnValue = this.jsBridge.dispatchMethod(spark);

		if (returnValue != null) {
			this.replyCallback(null, returnValue);
		}

		// After dispatch, an app-exit request leaves for login select, and an open-web-browser
		// request opens the bridge's URL with a view intent.
		if ("mojIf".equals(callMethod)) {
			boolean appExit = jsBridge.isAppExit(spark);
			if (appExit) {
				openLoginSelect();
			} else if (jsBridge.isOpenWebBrowser(spark)) {
				String url = jsBridge.getUrl();
				openViewIntent(url);
			}
		}
	}


	private void refreshWebviewLayout() {
		showWebviewHideRecList();
	}

	static boolean isDialogShown(MOJBrowserActivity activity) {
		return activity.dialogShown;
	}

	/**
	 * Shows the loading dialog with its timeout and starts fetching the push token;
	 * onTokenReceived goes on from there. Clearing errorShown makes onTokenReceived apply its
	 * check against the stored device id.
	 */
	private void reloadContentPage() {
		errorShown = false;
		showLoadingDialog();
		fetchFcmToken();
	}


	/**
	 * Switches connectionManager only when the item belongs to a device other than the selected
	 * one, so a selected device must exist. The record found by the item's deviceId is passed on
	 * as it is returned.
	 */
	private void selectRendererDevice(MediaItem item) {
		if (!((MOJApplication) getApplication()).findSelectedItem()
				.session.getDeviceId().equals(item.deviceId)) {
			DeviceRecord newItem =
					((MOJApplication) getApplication())
							.findItemById(item.deviceId);
			connectionManager.selectDevice(this, newItem);
		}
	}

	static boolean isContentReady(MOJBrowserActivity activity) {
		return activity.contentReady;
	}

	/**
	 * Returns true to allow a login: when no restriction was ever stamped (0), or when more than a
	 * minute (60,000 ms) has passed since the stamp. Within the minute and with a selected device,
	 * the dialog saved by the last failure shows again and false is returned. Type 0 shows
	 * server-down without the overloaded flag, 1 with it, 2 the offline connect error, 3
	 * content-server-down, and other types allow. Example: stamp at t, call at t+30 s with type 1
	 * gives the overloaded dialog and false.
	 */
	private boolean checkAccessRestriction() {
		long time = ((MOJApplication) getApplication()).getLastLoginRestrictedTime();
		boolean ret0 = (time == 0);
		if(ret0) {
			return true;
		}
		long now = System.currentTimeMillis();
		boolean ret1 = (now - time > 60 * 1000);
		if(ret1) {
			return true;
		}
		DeviceRecord item = ((MOJApplication) getApplication()).findSelectedItem();
		if (item != null) {
			switch (((MOJApplication) getApplication()).getLastRestrictedDialogType()) {
				case 0:
					showAccessRestrictDialog( false,
							getString(R.string.access_restrict_server_down),
							null,
							"RESTRICT_LOGIN");
					return false;
				case 1:
					showAccessRestrictDialog( true,
							getString(R.string.access_restrict_server_down),
							null,
							"RESTRICT_LOGIN");
					return false;
				case 2:
					showConnectError(getString(R.string.access_restrict_offline));
					return false;
				case 3:
					showAccessRestrictDialog( false,
							getString(R.string.access_restrict_cp_server_down),
							null,
							"RESTRICT_LOGIN");
					return false;
				default:
					return true;
			}
		} else {
			return true;
		}
	}
    /**
     * While it is true, reloadContent returns at once. LifecycleCallbacks clears it just before a
     * delayed reload.
     */
    private boolean reloadSuppressed;

    /**
     * 画面を再表示する
     */
    private void reloadContent() {
        if (reloadSuppressed) {
            return;
        }
        // Resets busy and background mode, restarts the thumbnail tasks, pauses the bridge, blanks
        // the web view and registers the connection listener before any connect path starts.
        busy = false;
        app.clearInBackground();

        thumbnailTaskHandler.start();
        jsBridge.pauseApp();

        clearWebView();

        connectionManager.addListener(4, downloadListener);

        connectionManager.attach(MOJBrowserActivity.this);

        // A player that is still ready gets its local surface back and its view in front.
        if (mediaPlayerFragment.isPlaybackReady()) {
            mediaPlayerFragment.showLocalSurface();
            showMediaPlayerView();
        }

        // 接続実行
        if (pendingRedirect) {
            // OFFLINE_MODE start. Without contentReady and with a selected device, it reconnects
            // in background mode and clears the flag. Otherwise it leaves for login select or
            // login guidance, and the flag stays set.
            DeviceRecord r = ((MOJApplication) getApplication()).findSelectedItem();
            if (!contentReady && r != null) {
                app.setInBackground();
                showLoginScreen();
                pendingRedirect = false;
            } else {
                if (contentReady) openLoginSelect();
                else openLoginGuidance(null);
            }
            return;
        }

        // A null active network counts as offline, like a network that is not connected.
        ConnectivityManager myMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo connInfo = myMgr.getActiveNetworkInfo();

        if (connInfo != null && connInfo.isConnected()) {
            String saveName = ((MOJApplication) getApplication()).getUsername();
            String keyName = ((MOJApplication) getApplication()).getPassword();
            // With no saved username or password, a ready player or a cleared dialogShown leads
            // straight to connectWithCallback. Otherwise the status is fetched on a worker thread
            // first: null gives the mobile-network error, NG gives the server's message or the
            // generic connect error, and any other status connects.
            if (saveName == null || keyName == null || "".equals(saveName) || "".equals(keyName)) {
                if (mediaPlayerFragment.isPlaybackReady() || !dialogShown) {
                    connectWithCallback(loggedIn);
                } else {
                    // 再生中では無く、ダイアログが表示された後
                    new Thread(new Runnable() { // ネットワークからステータスをもらう
                        public void run() {
                            final RecordingResponseParser.ParseResult result = MOJBrowserActivity.this.service.fetchStatus();
                            if (result == null) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        MOJBrowserActivity.setBusy(MOJBrowserActivity.this, false);
                                        MOJBrowserActivity.showConnectError(MOJBrowserActivity.this,
                                                getResources().getString(R.string.error_message_mobile_network_err));
                                    }
                                });
                            } else {
                                // UIスレッドを呼び出す
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (result.status.equals("NG")) {
                                            MOJBrowserActivity.setBusy(MOJBrowserActivity.this, false);
                                            String msg;
                                            if (result.errorMessage == null || result.errorMessage.isEmpty()) {
                                                msg = getString(R.string.error_message_connect_err);
                                            } else {
                                                msg = result.errorMessage;
                                            }
                                            MOJBrowserActivity.showConnectError(MOJBrowserActivity.this, msg);
                                        } else {
                                            connectWithCallback(loggedIn);
                                        }
                                    }
                                });
                            }
                        }
                    }).start();
                }
            } else {
                // Both credentials are saved, so a full login runs instead of a bare connect.
                startLogin();
            }
        } else {
            // Offline. Only without contentReady and with a selected device does it go on, in
            // background mode with dialogShown cleared; otherwise the mobile-network error screen
            // shows.
            DeviceRecord r = ((MOJApplication) getApplication()).findSelectedItem();
            if (!contentReady && r != null) {
                app.setInBackground();
                dialogShown = false;
                connectAndReport(loggedIn);
            } else {
                showConnectError(getResources().getString(R.string.error_message_mobile_network_err));
            }
        }
    }

    static boolean isLoading(MOJBrowserActivity activity) { return activity.busy; }

    /** Sets the busy flag that isLoading reads. */
    static void setBusy(MOJBrowserActivity activity, boolean busy) { activity.busy = busy; }

    /**
     * Loads about:blank at once and calls the view's reloadPage one second later. webView is
     * checked again then, because destroyWebView may have set it to null in the meantime.
     */
    private void clearWebView() {
        if (webView != null) {
            webView.loadUrl("about:blank");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) webView.reloadPage();
                }
            }, 1000);
        }
    }

    /**
     * Content-id search of a recording. If download records exist for params and the source type
     * is rec, one ChannelInfo is built with one status entry per quality option; otherwise the
     * list comes back empty. ChannelInfo's fields only carry values here: searchTakeoutDB reads
     * title as deviceId16, subtitle as contentSourceType, mediaType as contentId and tsId as
     * diskId.
     */
    private ArrayList<ChannelInfo> buildRecordingItems(RecordingParams params, OptionList optionList) {
        ArrayList<ChannelInfo> ret = new ArrayList<>();
        ContentRecord item;
        ArrayList<ContentRecord> list = downloadTaskHandler.searchRecords(params);
        if (list != null && list.size() > 0 && params.contentSourceType.equals("rec")) {
            // REC群
            ChannelInfo recs = new ChannelInfo();
            recs.title = params.deviceId;
            recs.subtitle = params.contentSourceType;
            recs.mediaType = params.contentId;
            recs.tsId = list.get(0).diskId;
            recs.items = new ArrayList<>();
            // Each option gets the first record whose quality equals the option's value. An option
            // with no such record is none with takeout id -1.
            for (int i=0; i<optionList.options.size(); i++) {
                String optionValue = optionList.options.get(i).value;
                int channelType = optionList.options.get(i).id;
                ChannelInfo.ChannelItem item2 = new ChannelInfo.ChannelItem();
                item2.channelType = channelType;
                item = null;
                for (int j = 0; j < list.size(); j++) {
                    if (list.get(j).quality.equals(optionValue)) {
                        item = list.get(j);
                        break;
                    }
                }
                if (item != null) {
                    // Record status 2 is complete. Status 1 follows the live task: 0 or 6 none, 1
                    // waiting, 2 or 5 progress, 3 complete, 4 error only when the task has a
                    // message. Any other task state sets nothing, so the entry stays as
                    // ChannelItem constructs it. Status 4 is error only when the task has a
                    // message, and any other status is none. Every non-none entry carries the
                    // record id as its takeout id.
                    switch (item.status) {
                        case 2:
                            item2.channelIndex = item.id;
                            item2.name = "complete";
                            break;
                        case 1:
                            DownloadTaskHandler.DownloadTask task = downloadTaskHandler.findTaskById(item.id);
                            switch (task.getState()) {
                                case 0:
                                case 6:
                                    item2.channelIndex = -1;
                                    item2.name = "none";
                                    break;
                                case 1: // 実行待ち
                                    item2.channelIndex = item.id;
                                    item2.name = "waiting";
                                    break;
                                case 2: // 実行中
                                case 5:
                                    item2.channelIndex = item.id;
                                    item2.name ="progress";
                                    break;
                                case 3: // 完了
                                    item2.channelIndex = item.id;
                                    item2.name = "complete";
                                    break;
                                case 4: // エラー
                                    if (task.getStatusMessage() == null || task.getStatusMessage().isEmpty()) {
                                        item2.channelIndex = -1;
                                        item2.name = "none";
                                        break;
                                    }
                                    item2.channelIndex = item.id;
                                    item2.name ="error";
                                    break;
                                default: // 状態を変更しない
                                    break;
                            }
                            break;
                        case 4: {
                            DownloadTaskHandler.DownloadTask s = downloadTaskHandler.findTaskById(item.id);
                            if (s != null && s.getStatusMessage() != null && !s.getStatusMessage().isEmpty()) {
                                item2.channelIndex = item.id;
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
     * Non content-id searches. Records are grouped, then one ChannelInfo is built per group with a
     * per-option status list, as in buildRecordingItems. For channel sources every record joins
     * the first group, so at most one entry results. For other sources records group by equal
     * contentId in first-seen order; for example, ids A, B, A give the groups [A, A] and [B].
     */
    private ArrayList<ChannelInfo> buildGroupedItems(RecordingParams params, OptionList optionList) {
            ArrayList<ChannelInfo> ret = new ArrayList<>();
            ArrayList<ContentRecord> list = downloadTaskHandler.searchRecords(params);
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
                    // Channel entries carry their ids as four-digit lowercase hex and their times
                    // as formatted Tokyo timestamps with + replaced by P. They sit in fields that
                    // searchTakeoutDB reads back as networkId, tsId, serviceId, startTime and
                    // endTime. Example: a networkId of 255 becomes 00ff.
                    if (params.contentSourceType.equals("channel")) {
                        recs.count = 0;
                        recs.startTime = String.format("%04x", groups.get(i).get(0).networkId);
                        recs.endTime = String.format("%04x", groups.get(i).get(0).tsId);
                        recs.genre = String.format("%04x", groups.get(i).get(0).serviceId);
                        recs.physicalChannel = "0000";
                        recs.networkId = AppUtils.formatTokyoTimestamp(groups.get(i).get(0).startMillis).replace("+", "P");
                        recs.serviceId = AppUtils.formatTokyoTimestamp(groups.get(i).get(0).endMillis).replace("+", "P");
                    } else {
                        // Other sources get a contentId of 32 zeros followed by the record's
                        // contentId. Characters 32 onward then hold the record's id, the position
                        // that substring(32, 40) reads in setTakeoutListener and
                        // buildRecordingPayload.
                        recs.mediaType = String.format("%032d", 0) + groups.get(i).get(0).contentId;
                        recs.tsId = groups.get(i).get(0).diskId;
                    }
                    for (OptionList.Option option : optionList.options) {
                        String optionValue = option.value;
                        int channelType = option.id;
                        ChannelInfo.ChannelItem item2 = new ChannelInfo.ChannelItem();  // 項目ごとの処理
                        item2.channelType = channelType;
                        item = null;
                        for (int j=0; j<groups.get(i).size(); j++) {
                            if (groups.get(i).get(j).quality.equals(optionValue)) {
                                item = groups.get(i).get(j);
                                break;
                            }
                        }
                        if (item != null) {
                            // Same status mapping as buildRecordingItems, including the check of
                            // the live task state for status 1.
                            switch (item.status) {
                                case 1:
                                    DownloadTaskHandler.DownloadTask task = downloadTaskHandler.findTaskById(item.id);
                                    switch (task.getState()) {
                                        case 1: // 実行待ち
                                            item2.channelIndex = item.id;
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
                                            item2.channelIndex = item.id;
                                            item2.name ="progress";
                                            break;
                                        case 3: // 完了
                                            item2.channelIndex = item.id;
                                            item2.name = "complete";
                                            break;
                                        case 4: // エラー
                                            if (task.getStatusMessage() == null || task.getStatusMessage().isEmpty()) {
                                                item2.channelIndex = -1;
                                                item2.name = "none";
                                                break;
                                            }
                                            item2.channelIndex = item.id;
                                            item2.name ="error";
                                            break;
                                        default: // 状態を変更しない
                                            break;
                                    }
                                    break;
                                case 2:
                                    item2.channelIndex = item.id;
                                    item2.name = "complete";
                                    break;
                                case 4: {
                                    DownloadTaskHandler.DownloadTask s = downloadTaskHandler.findTaskById(item.id);
                                    if (s == null || s.getStatusMessage() == null || s.getStatusMessage().isEmpty()) {
                                        item2.channelIndex = -1;
                                        item2.name = "none";
                                        break;
                                    }
                                    item2.channelIndex = item.id;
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
    static LoadingDialog getLoadingDialog(MOJBrowserActivity activity) {
        return activity.loadingDialog;
    }
    /**
     * Once destroyed is set or the view is gone, only the flag is set again. Both clients are
     * detached before destroy, so later page events no longer reach this activity.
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
            webView = null;
        }
        destroyed = true;
    }

    /**
     * This returns loginError.
     */
    static LoginManager.ErrorInfo getLoginError(MOJBrowserActivity activity) { return activity.loginError; }

    private void showDlcListScreen() {
        showDlcScreen();
    }
    /**
     * Runs the renderer command through the application's DmrController.
     */
    private void invokeNativeFunction(final int command, final ConnectionState args) {
        // 第1引数でコマンドを、第二引数で引数を保持する

        ((MOJApplication)getApplicationContext()).getDmrController().setMuteForUser(command, args, new DmrController.Callback() {
            @Override
            public void onResult(Object ... objects) {
                // The callback delivers the status, the message and the original args; the
                // _outputFunc of args names the page function that receives result and reason.
                final String status = (String) objects[0];
                final String message = (String) objects[1];
                ConnectionState callbackArgs = (ConnectionState) objects[2];

                HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put("_outputFunc", callbackArgs.getString("_outputFunc"));
                hashMap.put("result", status);
                hashMap.put("reason", message);
                replyCallback(null, hashMap);
            }
        });
    }

    static MOJApplication getApp (MOJBrowserActivity activity) { return activity.app; }

    private void showDramaListScreen() {
        showDramaScreen();
    }
    static RendererBridge getScriptBridge (MOJBrowserActivity activity) { return activity.jsBridge; }
    /**
     * Acts only while the EPG settings are visible. It refreshes and hides them, restores the user
     * orientation and puts the web view back in place of the EPG view.
     */
    private void hideEpg() {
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
        // Replaces the page with the connect-error panel and renders message as HTML in the
        // panel's own WebView, with scripts, zoom, DOM storage and file access turned off. OK on
        // the panel leads to onConnectErrorClick.
        findViewById(R.id.connect_err).setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);

        message = message.replace("\n","<BR>");

        WebView webview = (WebView) findViewById(R.id.connect_err_text);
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

        TextView ok = findViewById(R.id.connent_err_ok_button);
        ok.setOnClickListener(v -> onConnectErrorClick(v));

    }

    static AlertDialog getConfirmDialog (MOJBrowserActivity activity) {
        return activity.confirmDialog;
    }
    static SwipeAndShareView getSwipeShareView (MOJBrowserActivity activity) { return activity.swipeAndShareView; }

    /**
     * エラー文を表示するWebViewを生成する
     *
     * @param message 表示する文字列
     */
    private WebView createErrorWebView (String message) {
        // Same locked-down settings as the connect-error panel, but on a new WebView that the
        // alert dialogs embed.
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

    /**
     * Unregisters the all-export list's listeners and puts the web view back in front of it.
     */
    private void showAllDlcScreen() {
        allDlcFragment.unregisterListeners();
        findViewById(R.id.moj_webview).setVisibility(View.VISIBLE);
        findViewById(R.id.fragment_alldlc).setVisibility(View.GONE);
    }

    static ThumbnailTaskHandler getThumbnailTaskHandler (MOJBrowserActivity activity) {
        return activity.thumbnailTaskHandler;
    }
    private void showDefaultPage() {
        loadPage(null);
    }

    static String getCurrentUrl (MOJBrowserActivity activity) { return activity.currentUrl; }

    /**
     * Cancels the search list's pending work and hides its container behind the web view;
     * closeSearch and onSearchCancel both end here.
     */
    private void showSearchScreen() {
        recordListFragment.cancelPending();
        findViewById(R.id.moj_webview).setVisibility(View.VISIBLE);
        findViewById(R.id.fragment_search).setVisibility(View.GONE);
    }

    static StatusMonitor getStatusMonitor (MOJBrowserActivity activity) {
        return activity.statusMonitor;
    }

    /**
     * Detaches the export list's listeners and hides it behind the web view; enableEpgMenu and
     * onConnectionChanged use it.
     */
    private void showDlcScreen() {
        dlcFragment.unregisterListeners();
        findViewById(R.id.moj_webview).setVisibility(View.VISIBLE);
        findViewById(R.id.fragment_dlc).setVisibility(View.GONE);
    }

    static SearchDeviceTask.SearchCallback getDeviceSearchCallback (MOJBrowserActivity activity) {
        return activity.deviceSearchCallback;
    }

    /**
     * Deactivates the drama list and hides its container behind the web view.
     */
    private void showDramaScreen() {
        recListFragment.deactivate();
        findViewById(R.id.moj_webview).setVisibility(View.VISIBLE);
        findViewById(R.id.fragment_drama).setVisibility(View.GONE);
    }

    static ArrayList getItems (MOJBrowserActivity activity) { return activity.items; }

    /**
     * Puts the web view in front of the player view; showMediaPlayerView does the reverse.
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
        // onLoginGuidanceOk.
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> onLoginGuidanceOk(d, dialog, which));

        builder.setTitle(d.getTitle());

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.layout_message, null);

        TextView text = (TextView) layout.findViewById(R.id.message);
        text.setMovementMethod(LinkMovementMethod.getInstance());
        // The error's message must be non-null; its newlines become <BR> before conversion, and
        // links in it are tappable.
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

    /**
     * The player view replaces the web view so the player surface is visible.
     */
    private void showMediaPlayerView() {
        ((FrameLayout) findViewById(R.id.mediaplayer_view)).setVisibility(View.VISIBLE);
        findViewById(R.id.moj_webview).setVisibility(View.GONE);
    }

    static void setReady (MOJBrowserActivity activity, boolean enable) { activity.backPressed = enable; }
    private boolean downloadAfterLogin;
    private TakeoutListClient.TakeoutListResult takeoutResult;

    private ConnectionState pendingItem;

    /**
     * Closes every native screen except the one that keepKey names, each only when it exists and,
     * for most, only when it reports itself active. A null key keeps none, so every screen closes.
     * Example: keepKey epg leaves the EPG alone but still closes an open P2P check.
     */
    private void dismissOtherScreens(String keepKey) {
        if (keepKey == null) {
            keepKey = "";
        }
        if (!keepKey.equals("search") && recordListFragment != null
                && recordListFragment.isActive()) {
            recordListFragment.hideNotice();
        }
        if (!keepKey.equals("eula") && eulaFragment != null) {
            eulaFragment.notifyReturn();
        }
        if (!keepKey.equals("setting") && settingFragment != null) {
            settingFragment.requestOpen();
        }
        if (!keepKey.equals("epg") && epgFragment != null
                && epgFragment.isSettingsVisible()) {
            epgFragment.handleBackPress();
        }
        if (!keepKey.equals("p2p_check") && p2pCheckFragment != null) {
            closeP2pCheck();
        }
        if (!keepKey.equals("watch_later_list") && watchLaterFragment != null
                && watchLaterFragment.isActive()) {
            watchLaterFragment.requestControllerRefresh();
        }
        // The device detail screen is told to apply its settings whatever the key.
        if (deviceDetailFragment != null) {
            deviceDetailFragment.applySettings();
        }
        if (!keepKey.equals("dev_menu_export_content_list")
                && dlcFragment != null && dlcFragment.isActive()) {
            dlcFragment.detach();
        }
        if (!keepKey.equals("all_export_content_list")
                && allDlcFragment != null && allDlcFragment.isLoading()) {
            allDlcFragment.releaseContents();
        }
        if (!keepKey.equals("dev_menu_music_control")
                && musicControlFragment != null
                && musicControlFragment.isLoading()) {
            musicControlFragment.notifyListener();
        }
        if (!keepKey.equals("dev_menu_rec_list") && recListFragment2 != null
                && recListFragment2.isDeviceReady()) {
            recListFragment2.reloadDevices();
        }
        if (!keepKey.equals("dev_menu_drama_series") && recListFragment != null
                && recListFragment.isActive()) {
            recListFragment.detachDownloadListener();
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
        drawer.openDrawer(listView);
    }

    static void setMessageDialog(MOJBrowserActivity activity, MessageDialog messageDialog) {
        activity.messageDialog = messageDialog;
    }

    /**
     * Releases the rec list's listeners and puts the web view back in front of its container.
     */
    private void showWebviewHideRecList() {
        recListFragment2.releaseListeners();
        findViewById(R.id.moj_webview).setVisibility(View.VISIBLE);
        findViewById(R.id.fragment_reclist).setVisibility(View.GONE);
    }

    static void setDialogBuilder(MOJBrowserActivity activity, AlertDialog.Builder builder) {
        activity.dialogBuilder = builder;
    }

    /**
     * Deactivates the watch-later list and hides it behind the web view; resetViewState,
     * hideRecListPanel and refresh end here.
     */
    private void showWatchLaterScreen() {
        watchLaterFragment.deactivate();
        findViewById(R.id.moj_webview).setVisibility(View.VISIBLE);
        findViewById(R.id.fragment_wal).setVisibility(View.GONE);
    }

    static void setDownloadAfterLogin(MOJBrowserActivity activity, boolean value) {
        activity.downloadAfterLogin = value;
    }

    /**
     * Adds the all-export list fragment to its hidden container; showAllExportContentList reveals
     * it later.
     */
    private void createAllDlcFragment() {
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

    /**
     * Adds the search list fragment with a listener that turns its events into page replies,
     * reloads, play checks and transaction notices.
     */
    private void createSearchFragment() {
        final int containerId = R.id.fragment_search;

        FragmentManager fm = getFragmentManager();
        recordListFragment = new RecordListFragment();
        recordListFragment.setListener(new RecordListFragment.RecordActionListener() {

            // Clears the status monitor's records and hides the search container, without the
            // pending-work cancel that showSearchScreen does.
            @Override
            public void onDismiss() {

                getStatusMonitor(MOJBrowserActivity.this).clearAll();
                final FrameLayout searchFragmentHolder = (FrameLayout) findViewById(R.id.fragment_search);
                searchFragmentHolder.setVisibility(View.GONE);
            }

            // The chosen recording goes as a seek result to the callback named by entry.info.id,
            // then the search screen closes.
            @Override
            public void onRecordAction(final int recNo, final int qualityIdx,
                                       final int opId, ConnectionState item, MediaItem entry) {
                HashMap<String, Object> result = getScriptBridge(MOJBrowserActivity.this).buildSeekResult(item, recNo,
                        qualityIdx, opId);

                replyCallback(entry.info.id, result);
                closeSearch(MOJBrowserActivity.this);
            }

            // A null or empty URL is ignored. Otherwise the URL loads in the main web view under
            // the loading dialog, and loginRequired makes onPageFinished restore the layout when
            // it has loaded.
            @Override
            public void onShowError(String errorUrl) {
                if (errorUrl == null || errorUrl.isEmpty()) {
                    return;
                }

                loginRequired = true;
                getLoadingDialog(MOJBrowserActivity.this).show();
                getWebView(MOJBrowserActivity.this).loadUrl(errorUrl);
            }

            @Override
            public void onReturnScreenClick() {
                onSearchCancel(MOJBrowserActivity.this);
            }

            @Override
            public void onFinish() {
                closeSearch(MOJBrowserActivity.this);
            }

            // A non-null url names a page function that is called with no arguments, because
            // replyCallback sends an empty map as an empty argument list; url done becomes
            // javascript:done();. The search then closes.
            @Override
            public void onStatusChanged(String url) {
                if (url == null) {
                    return;
                }
                HashMap<String, Object> result = new HashMap<String, Object>();
                replyCallback(url, result);
                closeSearch(MOJBrowserActivity.this);
            }

            // A selected item goes through the play check with its request and type.
            @Override
            public void onItemSelected(MediaItem entry, ConnectionState item, int resType) {
                playWithConfirm(MOJBrowserActivity.this, entry, item, resType);
            }

            // A search message is passed to the status monitor as a finished transaction.
            @Override
            public void onMessage(String message) {
                getStatusMonitor(MOJBrowserActivity.this).notifyTransactionDone(message);
            }

            /**
             * Outside root mode the update button leaves the refresh to the host, which reloads
             * the page.
             */
            @Override
            public void onUpdateRequested() {
                reloadPage();
            }
        });
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(containerId, recordListFragment);
        ft.commit();

        FrameLayout searchFragmentHolder = (FrameLayout) findViewById(containerId);
        searchFragmentHolder.setVisibility(View.GONE);
    }

    private void showReconnectAlert() {
        // singleAlertDialog works as a single-alert guard and is shared with showOfflineAlert. While
        // either alert is up, further requests are dropped.
        if (singleAlertDialog != null) {
            return;
        }

        // The alert's text is shown in a locked-down WebView inside a vertical layout.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        LinearLayout ll = new LinearLayout(app.getApplicationContext());
        ll.setOrientation(LinearLayout.VERTICAL);

        final WebView stateTextView = createErrorWebView(getString(R.string.network_reconnect_confirm));
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        stateTextView.setVisibility(View.VISIBLE);
        ll.addView(stateTextView, layoutParams1);

        alertDialog.setView(ll);
        alertDialog.setCancelable(false);
        // OK clears the guard, asks connectionManager to connect again and then reruns
        // reloadContent. Cancel only clears the guard.
        alertDialog.setPositiveButton(getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        singleAlertDialog = null;
                        updateDeviceState(MOJBrowserActivity.this);
                        updatePlayerState(MOJBrowserActivity.this);
                    }
                });

        alertDialog.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        singleAlertDialog = null;
                    }
                });

        singleAlertDialog = alertDialog.create();
        singleAlertDialog.show();
    }

    static void setTakeoutResult(MOJBrowserActivity activity, TakeoutListClient.TakeoutListResult result) {
        activity.takeoutResult = result;
    }

    /**
     * Adds the per-device export list fragment to its hidden container; openDlcScreen reveals it
     * for a device.
     */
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

    /**
     * Two modes. With nrcParam, the challenge from requestNrc, the dialog asks for a code and its
     * positive button reads Register. With null it is a plain confirmation with OK. getButton only
     * returns the buttons once the dialog is shown, which is why the enabling and the click
     * handler are set after show.
     */
    private void showNrcDialog(final String nrcParam, final ConnectionState srcItem) {
        if (confirmDialog != null)
            return;

        LinearLayout view = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_input, null);
        final EditText input = (EditText) view.findViewById(R.id.edit);
        final TextView message = (TextView) view.findViewById(R.id.message);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view)
                .setCancelable(false)
                .setPositiveButton(
                        nrcParam != null ? R.string.regist : R.string.ok,
                        null)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getConfirmDialog(MOJBrowserActivity.this).dismiss();
                        confirmDialog = null;
                    }
                });
        confirmDialog = builder.create();
        // The soft keyboard is hidden when a code dialog closes.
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
        confirmDialog.show();

        // Register is enabled only while the code field holds at least one character.
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                getConfirmDialog(MOJBrowserActivity.this).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(editable.length() > 0);
            }
        });
        if (input.getVisibility() == View.VISIBLE) {
            confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(input.getEditableText().length() > 0);
        } else {
            confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        }
        // The button's own click listener replaces the builder's null listener, so the dialog is
        // dismissed by hand first. confirmDialog is cleared before any reopen, or the guard at the
        // top of showNrcDialog would drop the new dialog.
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getConfirmDialog(MOJBrowserActivity.this).dismiss();
                confirmDialog = null;
                HashMap<String, Object> msg = new HashMap<String, Object>();
                // Confirmation mode asks the renderer for a challenge again. 0 reopens this dialog
                // with the new challenge, 412 reopens it as a confirmation, and any other code
                // reports a network error with reason 3000000011.
                if (input.getVisibility() == View.GONE) {
                    DeviceRecord device = getApp(MOJBrowserActivity.this).findRendererItem();
                    if (device == null) {
                        return;
                    }
                    String udn = device.session.getUdn();
                    NrcResponse res = new NrcResponse();
                    String clientName = Build.MODEL
                            + "(" + getString(R.string.app_name) + ")";
                    int result = getApp(MOJBrowserActivity.this).getDlnaManager().requestNrc(udn,
                            clientName, res);
                    if (result == 0) {
                        String msgTxt = res.response;
                        handleContentRequest(MOJBrowserActivity.this, msgTxt, srcItem);
                    } else if (result == 412) {
                        handleContentRequest(MOJBrowserActivity.this, null, srcItem);
                    } else {
                        String errMsg = getString(R.string.nrc_secure_error_network);
                        showMessageOnUiThread(MOJBrowserActivity.this, errMsg);
                        msg.put("_outputFunc", srcItem.getParam("_outputFunc"));
                        msg.put("result", "error");
                        msg.put("reason", "3000000011");
                        replyCallback(null, msg);
                    }
                } else {
                    DeviceRecord device = getApp(MOJBrowserActivity.this).findRendererItem();
                    if (device == null) {
                        return;
                    }
                    String udn = device.session.getUdn();
                    NrcResponse res = new NrcResponse();
                    // Code mode sends the entered code with the challenge. 0 with both
                    // X_ApplicationId and X_Keyword stores both, encrypted, on the renderer device
                    // and shows success without a page reply. 600 reports an invalid code with
                    // reason 3000000002. Any other code, or 0 without both keys, reports
                    // 3000000011.
                    String nrcCode = input.getEditableText().toString();
                    int result = getApp(MOJBrowserActivity.this).getDlnaManager().sendNrcRequest(udn,
                            nrcCode, nrcParam, res);
                    String errMsg;
                    if (result == 0) {
                        HashMap<String, String> nrcData = XmlMapParser
                                .ParseXmlToMap(res.response);
                        String appId = nrcData.get("X_ApplicationId");
                        String keyword = nrcData.get("X_Keyword");
                        if (appId != null && keyword != null) {
                            device.setNrcCredentials(getApp(MOJBrowserActivity.this).encryptValue(appId),
                                    getApp(MOJBrowserActivity.this).encryptValue(keyword));
                            getApp(MOJBrowserActivity.this).setRendererItem(device);
                        } else {
                            errMsg = getString(R.string.nrc_secure_error_network);
                            showMessageOnUiThread(MOJBrowserActivity.this, errMsg);
                            msg.put("_outputFunc", srcItem.getParam("_outputFunc"));
                            msg.put("result", "error");
                            msg.put("reason", "3000000011");
                            replyCallback(null, msg);
                            return;
                        }
                        errMsg = getString(R.string.nrc_secure_success);
                        showMessageOnUiThread(MOJBrowserActivity.this, errMsg);
                    } else if (result == 600) {
                        errMsg = getString(R.string.nrc_secure_error_invalid);
                        showMessageOnUiThread(MOJBrowserActivity.this, errMsg);
                        msg.put("_outputFunc", srcItem.getParam("_outputFunc"));
                        msg.put("result", "error");
                        msg.put("reason", "3000000002");
                        replyCallback(null, msg);
                    } else {
                        errMsg = getString(R.string.nrc_secure_error_network);
                        showMessageOnUiThread(MOJBrowserActivity.this, errMsg);
                        msg.put("_outputFunc", srcItem.getParam("_outputFunc"));
                        msg.put("result", "error");
                        msg.put("reason", "3000000011");
                        replyCallback(null, msg);
                    }
                }
            }
        };
        // A code dialog starts with Register disabled and a confirmation starts with OK enabled.
        View button = confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setEnabled(nrcParam == null);
        button.setOnClickListener(onClick);
    }

    static void setSingleAlertDialog(MOJBrowserActivity activity, AlertDialog dialog) {
        activity.singleAlertDialog = dialog;
    }

    /**
     * Adds the drama list fragment to its hidden container; showDramaSeries reveals it.
     */
    private void createDramaFragment() {
        final int containerId = R.id.fragment_drama;
        FragmentManager fm = getFragmentManager();
        recListFragment = new RecListFragment();
        recListFragment.setActionHandler(this);
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(containerId, recListFragment);
        ft.commit();

        FrameLayout dramaFragmentHolder = (FrameLayout) findViewById(containerId);
        dramaFragmentHolder.setVisibility(View.GONE);
    }

    /**
     * Uses the same guard as showReconnectAlert. The alert has only OK, which clears the guard.
     */
    private void showOfflineAlert() {

        if (singleAlertDialog != null) {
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

                        singleAlertDialog = null;

                    }
                });

        singleAlertDialog = alertDialog.create();
        singleAlertDialog.show();
    }

    static void setConfirmDialog(MOJBrowserActivity activity, AlertDialog dialog) {
        activity.confirmDialog = dialog;
    }

    /**
     * Like the media player, the EPG is declared in the layout and found by id rather than added.
     * Its settings panel starts hidden.
     */
    private void bindEpgFragment() {
        FragmentManager fm = getFragmentManager();

        int epgFragId = R.id.fragment_epg;
        epgFragment = (EPGFragment) fm.findFragmentById(epgFragId);
        epgFragment.setListener(this);
        epgFragment.setSettingsVisible(false);
    }

    /**
     * Offline start. With a ready player, the offline alert waits for onTrackChanged through
     * inputLocked; otherwise it shows now.
     */
    private void openStartupScreen() {
        if (mediaPlayerFragment.isPlaybackReady()) {
            inputLocked = true;
        } else {
            showOfflineAlert();
        }

        // The saved last screen's item selects the screen. watch_later_list reopens that list. An
        // export list reopens only for a device that is still known. Anything else, including an
        // export list whose device is gone, falls back to the all-export list.
        String startParam = app.getOfflineLastScreen();
        ConnectionState params = new ConnectionState(startParam);
        String screen = params.getParam("item");

        if (screen.equals("watch_later_list")) {
            dismissOtherScreens("watch_later_list");
            showWalFragment(null);
            return;
        }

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

        dismissOtherScreens("all_export_content_list");
        showAllExportContentList(null);
    }

    static void setItems(MOJBrowserActivity activity, ArrayList items) {
        activity.items = items;
    }

    /**
     * Finds the layout's player fragment, registers this activity as its listener and starts with
     * the web view in front.
     */
    private void bindMediaPlayerFragment() {
        FragmentManager fm = getFragmentManager();

        mediaPlayerFragment = (MOJMediaPlayerFragment) fm
                .findFragmentById(R.id.fragment_mediaplayer);
        mediaPlayerFragment.setPlaybackListener(this);
        showMediaPlayerScreen();
    }

    /**
     * Runs the check again from scratch: the old result is dropped and the running page replaces
     * the current one.
     */
    private void startP2pCheckExec() {
        pageState = 1;
        p2pState = null;

        attachP2pCheckFragment(new P2pCheckExecFragment());
    }

    /**
     * Only the first media item goes through the play check; ShowMediaCallback receives the whole
     * list and the position. null is returned because the answer comes through that callback.
     */
    @Override
    public HashMap<String, Object> startTunerPlayer(ArrayList<MediaItem> mediaItems, ArrayList<ConnectionState> contentItems, int position) {
        checkBeforePlay(mediaItems.get(0), 0, new ShowMediaCallback(this, contentItems, mediaItems, position));
        return null;
    }

    /**
     * null means no immediate answer. While busy nothing is sent at all.
     */
    @Override
    public HashMap<String, Object> getStatus(ConnectionState item) {

        if (busy) {
            return null;
        }

        // A ready player makes every status request fail with reason 1000000001.
        if (mediaPlayerFragment.isPlaybackReady()) {
            HashMap<String, Object> result = new HashMap<String, Object>();
            result = jsBridge.buildStatusMap("error", null, "1000000001",
                    item, null);
            return result;
        }

        DeviceRecord current = ((MOJApplication) getApplication()).findSelectedItem();
        // A request for a device other than the selected one searches that device, and
        // cardCallback answers later. An unknown device fails at once with 1000000002.
        if (item.getParam("deviceId16") != null
                && item.getParam("deviceId16").equals("") == false
                && !current.session.getDeviceId().equals(item.getParam("deviceId16"))) {

            String ip = null;

            DeviceRecord itemModel = ((MOJApplication) getApplication())
                    .findItemById(item.getParam("deviceId16"));
            if (itemModel != null) {
                ip = itemModel.session.getUdn();
            }
            if (ip == null) {
                HashMap<String, Object> result = new HashMap<String, Object>();
                result = jsBridge.buildStatusMap("error", null, "1000000002",
                        item, null);
                return result;
            }

            SearchDeviceTask search = new SearchDeviceTask(getApplicationContext(), ip, null, item,
                    cardCallback);
            search.execute();
            return null;
        }

        // Otherwise the current connection status and device id are returned together with the
        // selected device's id, so a selected device must exist.
        HashMap<String, Object> result = new HashMap<String, Object>();
        String status = connectionStatusLabel(connectionManager.getStatus());
        String deviceIdentifier = connectionManager.getDeviceId();
        result = jsBridge.buildStatusMap("success", status, deviceIdentifier,
                item, current.session.getDeviceId());

        return result;
    }
    /**
     * Accepted callback names are dot-separated JavaScript identifiers, such as onDone or
     * app.cb_1. A name that holds parentheses, quotes or spaces does not match and is never sent
     * to the page.
     */
    private static final Pattern CALLBACK_NAME = Pattern.compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");
    boolean replied;

    /**
     * Called by PairingActivity with a pairing outcome. Result 1 first empties the pending list.
     */
    @Override
    protected void onPairingResult(final int result, final String errorCode, final String errorMessage, final String errorDetail, final String userId) {
        if (result == 1) {
            removeAllFromList();
        }
        loadingDialog.dismiss();

        // A userId of "-1" has its own branch. A failure shows the error screen, after clearing
        // the login state for F3020008 or F3020009. A success starts the remembered-device walk
        // from its first UDN, or goes to registration when no device is selected. An empty device
        // list falls through to the handling below.
        if (userId != null && "-1".equals(userId)) {
            if (result != 1) {
                if ("F3020008".equals(errorCode) || "F3020009".equals(errorCode)) {
                    app.getLoginManager().clear();
                    app.clearOnetimeKey();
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
                ((MOJApplication) getApplication()).setUserId(userId);
                items = ((MOJApplication) getApplication()).getItems();
                if (items != null) {
                    if (items.size() == 0) {
                        items = null;
                    } else {
                        Message message = Message.obtain();
                        message.obj = items.get(0).session.getUdn();
                        searchHandler.sendMessage(message);
                        return;
                    }
                }
            }
        }

        if (destroyed) {
            return;
        }

        // Any other success resets the restriction stamp, stores the user id and subscribes to
        // status under the loading dialog.
        if (result == 1) {
            ((MOJApplication) getApplication()).setLastLoginRestrictedTime(0);
            ((MOJApplication) getApplication()).setUserId(userId);
            loadingDialog.show();
            subscribeStatus();
        } else {
            // Both F3020008 and F3020009 drop the login state and the one-time key before the
            // message is chosen.
            if ("F3020008".equals(errorCode) || "F3020009".equals(errorCode)) {
                app.getLoginManager().clear();
                app.clearOnetimeKey();
            }

            // With loginRequired set, the failure goes to the page as a reload result instead of a
            // dialog.
            if (loginRequired) {
                replyCallback(null, jsBridge.getReloadResult());
                loginRequired = false;
            } else {
                ((MOJApplication) getApplication()).setLastLoginRestrictedTime(System.currentTimeMillis());
                // The stamp set just above is only kept for the three access-restrict codes, which
                // return early after saving the dialog type for checkAccessRestriction; every
                // other code resets it to 0 before the message dialog.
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
                            ((MOJApplication) getApplication()).setLastRestrictedDialogType(1);
                            showAccessRestrictDialog(true, outputStr, errorCode, "RESTRICT_LOGIN");
                            return;
                        case "F3010002":
                            outputStr = getString(com.zennolor.avc.diga.moj.R.string.access_restrict_server_down);
                            ((MOJApplication) getApplication()).setLastRestrictedDialogType(0);
                            showAccessRestrictDialog(false, outputStr, errorCode, "RESTRICT_LOGIN");
                            return;
                        case "F3010003":
                            outputStr = getString(com.zennolor.avc.diga.moj.R.string.access_restrict_cp_server_down);
                            ((MOJApplication) getApplication()).setLastRestrictedDialogType(3);
                            showAccessRestrictDialog(false, outputStr, errorCode, "RESTRICT_LOGIN");
                            return;
                        default:
                            outputStr = getString(com.zennolor.avc.diga.moj.R.string.dialog_error_network);
                            break;
                    }
                } else {
                    outputStr = getString(com.zennolor.avc.diga.moj.R.string.dialog_error_network);
                }

                ((MOJApplication) getApplication()).setLastLoginRestrictedTime(0);
                showMessageDialog(outputStr);
            }
        }
    }

    /**
     * Result 1 answers the pending key event with a key-type error and frees the slot for the next
     * one; other results leave it waiting.
     */
    public void onCommandResult(final int result) {
        if (result == 1 && pendingArgs != null) {
            HashMap<String, Object> r = jsBridge.buildKeyTypeError(1, pendingArgs);
            pendingArgs = null;
            replyCallback(null, r);
        }
    }

    public void onReload() {
        refreshPage();
    }

    /**
     * Called by PairingActivity with the connection list. The "-1" user branch works as in
     * onPairingResult but also sets dialogShown.
     */
    @Override
    protected void onConnectionListResult(final int result, final String errorCode, final String errorMessage, final String errorDetail, final Integer num, ArrayList<DeviceEntry> devices, final String userId, ArrayList<String> urls, final String extra) {

        Log.d("TAGMOJ", "onConnectionListResult");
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
                ((MOJApplication) getApplication()).setUserId(userId);
                items = ((MOJApplication) getApplication()).getItems();
                if (items != null) {
                    if (items.size() == 0) {
                        items = null;
                    } else {
                        Message message = Message.obtain();
                        message.obj = items.get(0).session.getUdn();
                        searchHandler.sendMessage(message);
                        return;
                    }
                }
            }
        }

        if (destroyed) {
            return;
        }

        // On success with a selected device, the pair list, user id and scanner list are stored
        // and the login type is cleared. A worker thread then fetches the status: null or NG
        // clears dialogShown, and the UI step loads the main page or shows the connect error.
        if (result == 1) {
            ((MOJApplication) getApplication()).setLastLoginRestrictedTime(0);
            dialogShown = true;
            DeviceRecord item = ((MOJApplication) getApplication()).findSelectedItem();
            if (item == null) {
                openDeviceRegist();
                return;
            } else {
                ((MOJApplication) getApplication()).setPairList(devices);
                ((MOJApplication) getApplication()).setUserId(userId);
                deviceScanner.setDeviceList(devices);
                app.setLoginType(false);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        RecordingResponseParser.ParseResult status = MOJBrowserActivity.this.service.fetchStatus();
                        if (status == null || status.status.equals("NG")) {
                            MOJBrowserActivity.setDialogShown(MOJBrowserActivity.this, false);
                        }
                        MOJBrowserActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (MOJBrowserActivity.isDialogShown(MOJBrowserActivity.this)) {
                                    MOJBrowserActivity.loadMainPage(MOJBrowserActivity.this);
                                } else {
                                    MOJBrowserActivity activity = MOJBrowserActivity.this;
                                    MOJBrowserActivity.showConnectError(activity,
                                            activity.getString(com.zennolor.avc.diga.moj.R.string.error_message_connect_err));
                                }
                            }
                        });
                    }
                }).start();

            }
        } else {
            // Failures: with loginRequired set the page gets a reload result. Without a selected
            // device, and for F3020001 or F3020007, the connect error screen shows; FFFF9997 shows
            // a message dialog; the three access-restrict codes save their dialog type and keep
            // the stamp. Any other code shows the connect error with the stamp reset.
            if (loginRequired) {
                replyCallback(null, jsBridge.getReloadResult());
                loginRequired = false;
                return;
            }

            ((MOJApplication) getApplication()).setLastLoginRestrictedTime(System.currentTimeMillis());
            DeviceRecord item = ((MOJApplication) getApplication()).findSelectedItem();
            if (item == null) {
                ((MOJApplication) getApplication()).setLastLoginRestrictedTime(0);
                showConnectError(errorMessage != null ? errorMessage
                        : getResources().getString(com.zennolor.avc.diga.moj.R.string.error_message_connect_err));
                return;
            } else {
                if ("F3020001".equals(errorCode) || "F3020007".equals(errorCode)) {
                    ((MOJApplication) getApplication()).setLastLoginRestrictedTime(0);
                    showConnectError(errorMessage);
                    return;
                }

                if ("FFFF9997".equals(errorCode)) {
                    ((MOJApplication) getApplication()).setLastLoginRestrictedTime(0);
                    showMessageDialog(errorMessage);
                    return;
                }

                if ("F3010001".equals(errorCode)) {
                    String outputStr = getString(com.zennolor.avc.diga.moj.R.string.access_restrict_server_down);
                    ((MOJApplication) getApplication()).setLastRestrictedDialogType(1);
                    showAccessRestrictDialog(true, outputStr, errorCode, "RESTRICT_LOGIN");
                    return;
                } else if ("F3010002".equals(errorCode)) {
                    String outputStr = getString(com.zennolor.avc.diga.moj.R.string.access_restrict_server_down);
                    ((MOJApplication) getApplication()).setLastRestrictedDialogType(0);
                    showAccessRestrictDialog(false, outputStr, errorCode, "RESTRICT_LOGIN");
                    return;
                } else if ("F3010003".equals(errorCode)) {
                    String outputStr = getString(com.zennolor.avc.diga.moj.R.string.access_restrict_cp_server_down);
                    ((MOJApplication) getApplication()).setLastRestrictedDialogType(3);
                    showAccessRestrictDialog(false, outputStr, errorCode, "RESTRICT_LOGIN");
                    return;
                }

                ((MOJApplication) getApplication()).setLastLoginRestrictedTime(0);
                showConnectError(errorMessage);
                return;
            }
        }
    }

    /**
     * Clears the status monitor's records and hides the watch-later container.
     */
    @Override
    public void onErrorClick2() {
        statusMonitor.clearAll();
        FrameLayout Wal_layout = findViewById(com.zennolor.avc.diga.moj.R.id.fragment_wal);
        Wal_layout.setVisibility(View.GONE);
    }

    /**
     * Calls the page function named url with no arguments, then hides the rec list overlay.
     */
    public void onOpenUrl(final String url) {
        if (url != null) {
            replyCallback(url, new HashMap<>());
            refreshHeader();
        }
    }

    /**
     * Success with a selected device starts the remembered-device walk from the first device, or
     * does nothing more when there are none; success without one leaves for login select. Any
     * other result shows a message dialog chosen by errorCode. Here F3010001 and F3010002 give
     * plain messages and no restriction stamp is set.
     */
    @Override
    protected void onContentListResult(final int result, final String errorCode, final String errorMessage, ArrayList<DeviceEntry> devices, String userId) {
        if (result == 1) {
            dialogShown = true;
            DeviceRecord item = ((MOJApplication) getApplication()).findSelectedItem();
            if (item == null) {
                openLoginSelect();
                return;
            } else {
                deviceScanner.setDeviceList(devices);
                items = ((MOJApplication) getApplication()).getItems();
                if (items != null) {
                    if (items.size() != 0) {
                        Message message = Message.obtain();
                        message.obj = items.get(0).session.getUdn();
                        searchHandler.sendMessage(message);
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

        showMessageDialog(outputStr);
    }

    /**
     * Sends one answer to the page as javascript:name(json); on the UI thread, so it may be called
     * from any thread. Nothing is sent when the map or the web view is null.
     */
    @Override
    public void replyCallback(final String function, final HashMap<String, Object> m) {
        if (m == null || webView == null) {
            return;
        }

        Set<String> keys = m.keySet();
        JSONObject jsonResult = new JSONObject();
        String output = function;

        Iterator<String> iter;
        for (iter = keys.iterator(); iter.hasNext(); ) {
            String key = iter.next();

            // The name is function, or when that is null the map's _outputFunc string. _outputFunc
            // itself never goes into the JSON. Example: function null with {_outputFunc=cb,
            // result=success} gives javascript:cb({"result":"success"});.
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

            // An empty JSON object gives an empty argument list, such as cb(), not cb({}).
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

    /**
     * A string that looks like a JSON object after trimming is sent as an object. Arrays and text
     * that does not parse stay strings. Example: " {"a":1} " becomes the object {"a":1}, while
     * "[1]" stays the string "[1]".
     */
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

    /**
     * The check page reports it is done; what happens next depends on pageState.
     */
    @Override
    public void onFinish() {
        dispatchPageStateNoInit();
    }

    /**
     * Success with a selected device stores the pair list, feeds it to the scanner and checks the
     * login status on a new thread, which ends in loadMainPage or the connect error. A failure
     * picks its message the way onPairingResult does and keeps the stamp only for the restrict
     * codes.
     */
    @Override
    protected void onFolderResult(final int result, final String errorCode, final String errorMessage, ArrayList<DeviceEntry> devices) {
        loadingDialog.dismiss();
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
                deviceScanner.setDeviceList(devices);


                new Thread(() -> checkLoginStatus()).start();
            }
        } else {
            ((MOJApplication) getApplication()).setLastLoginRestrictedTime(System.currentTimeMillis());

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
                        ((MOJApplication) getApplication()).setLastRestrictedDialogType(1);
                        showAccessRestrictDialog(true, outputStr, errorCode, "RESTRICT_LOGIN");
                        return;
                    case "F3010002":
                        outputStr = getString(com.zennolor.avc.diga.moj.R.string.access_restrict_server_down);
                        ((MOJApplication) getApplication()).setLastRestrictedDialogType(0);
                        showAccessRestrictDialog(false, outputStr, errorCode, "RESTRICT_LOGIN");
                        return;
                    case "F3010003":
                        outputStr = getString(com.zennolor.avc.diga.moj.R.string.access_restrict_cp_server_down);
                        ((MOJApplication) getApplication()).setLastRestrictedDialogType(3);
                        showAccessRestrictDialog(false, outputStr, errorCode, "RESTRICT_LOGIN");
                        return;
                    default:
                        outputStr = getString(com.zennolor.avc.diga.moj.R.string.dialog_error_network);
                        break;
                }
            } else {
                outputStr = getString(com.zennolor.avc.diga.moj.R.string.dialog_error_network);
            }

            ((MOJApplication) getApplication()).setLastLoginRestrictedTime(0);
            showMessageDialog(outputStr);
        }
    }

    public void onEpgRequested() {
        hideEpg();
    }

    /**
     * The play result goes to the media item's outputFunc when it has one.
     */
    @Override
    public void onPlayStateChanged(final boolean isPlaying, final int i1, final MediaItem media, final ConnectionState params) {
        HashMap<String, Object> result = jsBridge.buildPlayResult(params, isPlaying, i1);
        String outputFunc = media.outputFunc;
        if (outputFunc != null) {
            replyCallback(outputFunc, result);
        }

        // Once the player is no longer busy, watch later stops refreshing on select, and
        // onSettingClosed refreshes its history and, when not in no-login mode, fetches the push
        // token again.
        if (!mediaPlayerFragment.isPlayerBusy()) {
            setSettingHidden();
            onSettingClosed();
        }
    }

    /**
     * Runs the parent's handling first. For a non-null token it then starts the transfer with the
     * four push values read from the application.
     */
    @Override
    protected void onTokenReceived(final String url) {
        super.onTokenReceived(url);
        String lastUser = ((MOJApplication) getApplicationContext()).getPushHdd();
        String currentTitle = ((MOJApplication) getApplicationContext()).getPushPairing();
        String nextTitle = ((MOJApplication) getApplicationContext()).getPushRecord();
        String prevTitle = ((MOJApplication) getApplicationContext()).getRegId();

        if (url == null) {
            return;
        }

        // With errorShown cleared, a token equal to the stored encrypted device id stops here
        // without a transfer.
        if (!errorShown) {
            String currentDeviceId = ((MOJApplication) getApplication()).getEncDeviceId();
            if (currentDeviceId != null) {
                if (currentDeviceId.equals(url)) {
                    return;
                }
            }
        }

        startTransfer(url, lastUser, currentTitle, nextTitle, prevTitle);
    }

    /**
     * Closes the other native screens and opens the EPG with the page's request.
     */
    public void onEpgSelected(final ConnectionState connectionState) {
        setPageTag("epg");
        showEpg(connectionState);
    }

    /**
     * Only hides the all-export list; connectionState is not read.
     */
    @Override
    public void setContentInfo(ConnectionState connectionState) {
        showAllDlcScreen();
    }

    /**
     * While a device walk runs, each sync result removes the head of items. If none remain the
     * main page loads; otherwise the next UDN is searched. A list that is already empty stops
     * here.
     */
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
                message.obj = items.get(0).session.getUdn();
                searchHandler.sendMessage(message);
                return;
            }
        }

        // Outside a walk, a completed sync stores nextMethod as the DTCP expiry and today as the
        // pairing date on the selected device, then loads the main page. An incomplete sync asks
        // the page to reload.
        if (isCompleted) {
            DeviceRecord item = ((MOJApplication) getApplication()).findSelectedItem();
            item.setDtcpExpireDate(nextMethod);
            item.setLastPairingDate(AppUtils.getTodayDateString());
            ((MOJApplication) getApplication()).setSelectedItem(item);
            resumePlayback();
        } else {
            replyCallback(null, jsBridge.getReloadResult());
        }
    }

    /**
     * Removes the EULA fragment, shows the web view and answers the original EULA request with
     * success. Clearing eulaFragment lets the next openEulaScreen add a new one.
     */
    @Override
    public void onEulaReturn(ConnectionState connectionState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.remove(eulaFragment);
        transaction.commit();
        findViewById(com.zennolor.avc.diga.moj.R.id.moj_webview).setVisibility(View.VISIBLE);
        FrameLayout fragment_eula = findViewById(com.zennolor.avc.diga.moj.R.id.fragment_eula);
        fragment_eula.setVisibility(View.GONE);
        eulaFragment = null;
        jsBridge.replyWithResult(connectionState, "success", "0000000000");
    }

    public void onRecordRequest(final MediaItem media, final ConnectionState params, final int mode) {
        playWithConfirm(media, params, mode);
    }

    /**
     * Only result 1 stores the registration id.
     */
    @Override
    public void onAuthResult(final int result, final String title, String msg, final String regId) {
        if (result == 1) {
            ((MOJApplication) getApplication()).setRegId(regId);
        }
    }

    /**
     * Closes the other native screens and opens the rec list for the requested device.
     */
    @Override
    public void showRecList(final ConnectionState connectionState) {
        setPageTag("dev_menu_rec_list");
        showRecListPage(connectionState);
    }

    /**
     * Only type 1 can be held, and only one at a time: the first request is stored and allowed,
     * and later ones are refused until onCommandResult or onBackPressed answers it. Every other
     * type is refused.
     */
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

    /**
     * An update of 1 sets the fragment's new flag, and rendererControlCallback names the page
     * function it reports to. The web view is hidden behind the list.
     */
    public void showRecListPage(final ConnectionState params) {
        String deviceId = params.getParam("deviceId16");
        recListFragment2.setRemoteDevice(params);
        boolean isNew = "1".equals(params.getParam("update"));
        String outputFunc = params.getParam("rendererControlCallback");
        recListFragment2.showForDevice(true, deviceId, isNew, outputFunc);

        FrameLayout fragment_reclist = findViewById(com.zennolor.avc.diga.moj.R.id.fragment_reclist);
        fragment_reclist.setVisibility(View.VISIBLE);
        findViewById(com.zennolor.avc.diga.moj.R.id.moj_webview).setVisibility(View.GONE);
    }

    /**
     * A null info is ignored.
     */
    @Override
    public void onDetailsUpdated(int what, int errCode, int reason, ConnectionState info, MediaItem item) {

        if (info == null) {
            return;
        }
        // Reason 2 with what 0 adds the item to watch later through the service. Every other
        // combination sends a seek result to the item's renderer callback.
        if (reason == 2 && what == 0) {

            // The item type maps "rec" to "0" and "channel" to "1". Any other or null type
            // sends no request and no reply.
            String type = null;
            if (item.type != null) {
                if (item.type.equals("rec")) {
                    type = "0";
                } else if (item.type.equals("channel")) {
                    type = "1";
                }
            }

            if (type != null) {
                // The item's type chooses the request: rec is sent as 0 and channel as 1.
                final LoadingDialog dialog = new LoadingDialog(this);
                // position must be a decimal integer string, because parseInt throws before
                // the request is made.
                service.addWatchLater(type, item.requestId, item.title, Integer.parseInt(item.position), item.deviceId, new DigaApiClient.JsonCallback() {
                    // Result 1 reads status: OK shows watchlater_msg when present, anything else
                    // shows error_msg or the generic failure, and a parse exception also gives the
                    // generic failure. Result 2 gives the generic failure, and other results show
                    // nothing.
                    @Override
                    public void onResponse(int result, JSONObject outResponse) {
                        dialog.dismiss();
                        String toastMessage = null;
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
                        if (toastMessage != null) {
                            showMessageOnUiThread(MOJBrowserActivity.this, toastMessage);
                        }

                    }
                });
            }
        } else {
            HashMap<String, Object> retGetControl = jsBridge.buildSeekResult(info, what, errCode, reason);
            replyCallback(item.rendererInfo.callbackName, retGetControl);
        }
        // Reason 1 with what 0 also closes the watch-later, search and drama overlays and the rec
        // list.
        if (reason == 1 && what == 0) {
            hideRecListPanel();
            searchScreenReset();
            showDramaScreen();
            showWebviewHideRecList();
        }
    }

    /**
     * Builds the payload on a new thread and answers with its takeoutInfo and errMsg. An unknown
     * device gets 1000000002 at once.
     */
    @Override
    public void getTakeoutInfo(ConnectionState params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> result = new HashMap<>();
                RecordingParams requestParams = new RecordingParams(params);
                DeviceRecord item = MOJBrowserActivity.getApp(MOJBrowserActivity.this).findItemById(requestParams.deviceId);
                if (item == null) {
                    result.put("_outputFunc", params.getParam("_outputFunc"));
                    result.put("result", "error");
                    result.put("reason", "1000000002");
                    MOJBrowserActivity.this.replyCallback(null, result);
                    return;
                }
                // The payload's searchMethod becomes the reason, and the result is success only
                // for 0000000000.
                RecordingPayload output = MOJBrowserActivity.this.buildRecordingPayload(requestParams, item);

                String reason = output.searchMethod;
                String status = reason == "0000000000" ? "success" : "error";
                String errorMsg = output.contentSourceLabel;

                result.put("_outputFunc", params.getParam("_outputFunc"));
                result.put("result", status);
                result.put("reason", reason);
                try {
                    result.put("takeoutInfo", output.toJsonObject());
                } catch (IllegalStateException e) {
                    result.put("result", "error");
                    result.put("reason", "3000000005");
                }
                // errMsg is the payload message with newlines as <BR>, Base64-encoded without
                // wrapping, or an empty string when the message is empty.
                result.put("errMsg", errorMsg.getBytes().length > 0
                        ? Base64.encodeToString(errorMsg.replace("\n", "<BR>").getBytes(), Base64.NO_WRAP) : "");

                MOJBrowserActivity.this.replyCallback(null, result);
            }
        }).start();
    }

    /**
     * Only one restrict dialog at a time. onDismissed and resetAllState clear the field. onRelogin
     * retries by the same two keys, RESTRICT_INIT_DTCP and RESTRICT_LOGIN.
     */
    public void showAccessRestrictDialog(boolean status, String message, String errorCode, String key) {
        if (accessRestrictDialog == null) {
            Bundle args = new Bundle();
            args.putBoolean("IS_SERVER_OVERLOADED", status);
            args.putString("IS_ERROR_MSG", message);
            args.putString("IS_ERROR_CODE", errorCode);
            args.putString("RESTRICT", key);
            accessRestrictDialog = new AccessRestrictDialog();
            accessRestrictDialog.setArguments(args);
            accessRestrictDialog.show(getFragmentManager(), null);
        }
    }

    /**
     * Hides the music control screen behind the web view.
     */
    @Override
    public void onMusicControlRequest() {
        showMusicControlScreen();
    }

    /**
     * Loads the searchUrl in the main web view and sets epgVisible, so the EPG overlay closes in
     * onPageFinished once the page has loaded.
     */
    @Override
    public void onSearchRequested(ConnectionState connectionState) {
        String masked = connectionState.getParam("searchUrl");
        webView.loadUrl(masked);
        epgVisible = true;

        epgFragment.showLoadingAndRefresh();
        epgFragment.setSettingsVisible(false);
    }

    /**
     * A second request while a settings screen is open gets error 1000000002. onOpen later removes
     * the fragment and answers the first request.
     */
    public void showSettings(ConnectionState connectionState) {
        setPageTag("setting");
        if (settingFragment != null) {
            jsBridge.replyWithResult(connectionState, "error", "1000000002");
        } else {
            SettingFragment fragment = new SettingFragment();
            fragment.setTag(((MOJApplication) getApplication()).getUsername());
            fragment.setItem(connectionState);
            fragment.setListener(this);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(com.zennolor.avc.diga.moj.R.id.fragment_setting, fragment);
            transaction.commit();

            FrameLayout fragment_setting = findViewById(com.zennolor.avc.diga.moj.R.id.fragment_setting);
            fragment_setting.setVisibility(View.VISIBLE);
            findViewById(com.zennolor.avc.diga.moj.R.id.moj_webview).setVisibility(View.GONE);
            settingFragment = fragment;
        }
    }

    /**
     * Clears dialogShown and sets loginRequired before the full connect-and-load flow of
     * reloadContent runs.
     */
    @Override
    public void reloadKey() {
        loginRequired = true;
        dialogShown = false;
        reloadContent();
    }

    /**
     * Cancels every thumbnail task before the renderer is used.
     */
    @Override
    public void prepareRenderer() {
        thumbnailTaskHandler.cancelAll();
    }
    private int requestCode;
    private boolean initialized;
    private boolean paused;
    private boolean reloadPending;
    private boolean backPressedOnce;
    private long lastBackPressTime;
    private String homeUrl;
    private boolean noLoginMode;
    private String returnUrl;
    private ConnectionState p2pRequest;
    boolean returningFromEpg;
    private Handler handler;
    private int retryCount;

    /**
     * Prepares the swipe-and-share view with the renderer's friendly name (or none), the item's
     * control type and icon, and info, which comes back in swipeListener.onSelect. ctrlType must
     * be a decimal integer string, or Integer.valueOf throws.
     */
    @Override
    public HashMap<String, Object> startDrag(MediaItem item, ConnectionState info) {
        String frientlyName;
        DeviceRecord item1 = ((MOJApplication) getApplication()).findRendererItem();
        if (item1 != null) {
            frientlyName = item1.session.getFriendlyName();
            swipeAndShareView.setRendererFriendlyName(frientlyName);
        } else {
            swipeAndShareView.setRendererFriendlyName(null);
        }
        swipeAndShareView.setCtrlType(Integer.valueOf(item.rendererInfo.ctrlType));
        swipeAndShareView.setIconUrl(item.rendererInfo.iconUrl);
        swipeAndShareView.setExtraParam(info);
        swipeAndShareView.activate();
        return null;
    }

    /**
     * Outside background mode, the list is bound to the requesting renderer with the page's update
     * flag and callback, so requestInfo must be non-null. In background mode it opens with no
     * callback and update forced on.
     */
    public void showWalFragment(ConnectionState requestInfo) {
        if (!app.isInBackground()) {
            watchLaterFragment.setCurrentRenderer(requestInfo);

            boolean bOutRenderer = "1".equals(requestInfo.getValue("update"));
            String remocon = requestInfo.getValue("rendererControlCallback");
            watchLaterFragment.activate(true, bOutRenderer, remocon);
        } else {
            watchLaterFragment.activate(false, true, null);
        }
        findViewById(R.id.fragment_wal).setVisibility(View.VISIBLE);
        findViewById(R.id.moj_webview).setVisibility(View.GONE);

    }

    /**
     * Closes the other screens, opens the music control and answers success at once.
     */
    @Override
    public void showMusicControl(ConnectionState param) {
        openNamedScreen("dev_menu_music_control");
        showMusicFragment(param);
        jsBridge.replyWithResult(param, "success", "0000000000");
    }


    /**
     * Replaces any earlier listener and validates the query against the device's capabilities and
     * the requested quality. On success it registers a listener whose events go to the page
     * functions in the listener object. The immediate reply always goes to _outputFunc.
     */
    @Override
    public void setTakeoutListener(final ConnectionState info) {
        if (progressListener != null) {
            downloadTaskHandler.removeProgressListener(progressListener);
            progressListener = null;
        }
        HashMap<String, Object> ret = new HashMap<>();
        String reason;
        ConnectionState query = new ConnectionState(info.getValue("query"));
        ConnectionState listener = new ConnectionState(info.getValue("listener"));
        String notifyInitialState;
        // A missing notifyInitialState defaults to 1, which addProgressListener receives as true.
        if (info.getValue("notifyInitialState") != null) {
            notifyInitialState = info.getValue("notifyInitialState");
        } else {
            notifyInitialState = "1";
        }

        RecordingParams recordingParams = new RecordingParams(query);
        // Neither capability gives 1000000002. A rec source whose device lacks getHasAudio, or a
        // channel source whose device lacks getHasVideo, gives 3500000001. A quality id with no
        // value gives 1000000002.
        OptionList optionList = app.findDevice(recordingParams.deviceId);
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
            // The new ScriptCallbacks replaces the field that every listener reads through
            // getCallbacks.
            callbacks = new ScriptCallbacks(query, listener);
            progressListener = new DownloadTaskHandler.ProgressListener() {

                // Whether the takeout belongs to the content this listener was registered for.
                private boolean matches(int takeoutId) {
                    boolean isMatch = false;
                    DownloadTaskHandler downloadTaskHandler = getDownloadTaskHandler(MOJBrowserActivity.this);
                    ContentRecord downloadInfo = downloadTaskHandler.getRecordByStatus(takeoutId, 0);
                    ScriptCallbacks scriptCallbacks = getCallbacks(MOJBrowserActivity.this);
                    RecordingParams recordingParams = new RecordingParams(scriptCallbacks.jsArgs);
                    // The takeout's record, looked up with status 0, must be on the requested
                    // device with the requested quality value. Channel sources then compare the
                    // hex network, TS and service ids and the start and end times to the second;
                    // other sources compare characters 32 to 40 of contentId and the disk id.
                    // Example: networkId 7fe0 parses to 32736 and is compared with the record's
                    // int.
                    if (downloadInfo != null && recordingParams.deviceId.equals(downloadInfo.deviceId) && getApp(MOJBrowserActivity.this).findDevice(recordingParams.deviceId).getValueById(Integer.parseInt(recordingParams.takeoutQuality)).equals(downloadInfo.quality)) {
                        if (recordingParams.contentSourceType.equals("channel")) {
                            int info_network_id = Integer.parseInt(recordingParams.networkId, 16);
                            int info_tsid = Integer.parseInt(recordingParams.tsId, 16);
                            int info_onid = Integer.parseInt(recordingParams.serviceId, 16);
                            if (info_network_id == downloadInfo.networkId
                                    && info_tsid == downloadInfo.tsId
                                    && info_onid == downloadInfo.serviceId) {
                                int info_rec_start = (int) (AppUtils.parseTokyoTime(recordingParams.startRecTime) / 1000L);
                                int info_rec_end = (int) (AppUtils.parseTokyoTime(recordingParams.endRecTime) / 1000L);
                                int dlc_rec_start = (int) (downloadInfo.startMillis / 1000L);
                                int dlc_rec_end = (int) (downloadInfo.endMillis / 1000L);
                                if (info_rec_start == dlc_rec_start && info_rec_end == dlc_rec_end) {
                                    isMatch = true;
                                }
                            }
                        } else if (recordingParams.contentId.substring(32, 40).equals(downloadInfo.contentId) && recordingParams.diskId.equals(downloadInfo.diskId)) {
                            isMatch = true;
                        }
                    }
                    return isMatch;
                }

                // A matching finished takeout goes to the complete function with the query and the
                // takeout id.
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
                        replyCallback(scriptCallbacks.completeFunc, ret);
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
                        // Progress is capped at 100, and the takeout id is added only when it is
                        // positive.
                        if (progress > 100) {
                            progress = 100;
                        }
                        ret.put("progress", progress);

                        if (takeoutId > 0) {
                            ret.put("takeoutId", String.valueOf(takeoutId));
                        }
                        scriptCallbacks = getCallbacks(MOJBrowserActivity.this);
                        replyCallback(scriptCallbacks.onProgressName, ret);
                    }
                }

                // Sent with result success; the error is signalled by calling the error function,
                // with the message Base64-encoded after its newlines become <BR>.
                @Override
                public void onError(int takeoutId, String message) {

                    if (matches(takeoutId)) {
                        HashMap<String, Object> ret = new HashMap<>();
                        ret.put("result", "success");
                        ret.put("reason", "0000000000");
                        ScriptCallbacks scriptCallbacks = getCallbacks(MOJBrowserActivity.this);
                        ret.put("query", scriptCallbacks.jsArgs);
                        if (takeoutId > 0) {
                            ret.put("takeoutId", String.valueOf(takeoutId));
                        }
                        ret.put("message", Base64.encodeToString(message.replace("\n", "<BR>").getBytes(), Base64.NO_WRAP));
                        scriptCallbacks = getCallbacks(MOJBrowserActivity.this);
                        replyCallback(scriptCallbacks.errorFunc, ret);
                    }
                }
            };

            // Registered only after every check has passed, so a rejected request leaves no
            // listener in place.
            downloadTaskHandler.addProgressListener(progressListener, notifyInitialState.equals("1"));
            ret.put("result", "success");
            ret.put("reason", "0000000000");
            ret.put("_outputFunc", info.getValue("_outputFunc"));
        }

        replyCallback(null, ret);
    }

    public void openDetail(ConnectionState info, String link) {
        // A null or empty link is ignored with no reply. Otherwise loginRequired is set and the
        // loading dialog is shown before the load starts.
        if (link == null || link.isEmpty()) return;
        loginRequired = true;
        loadingDialog.show();
        webView.loadUrl(link);
    }

    /**
     * A renderer action goes through the same play check as other play requests.
     */
    @Override
    public void onRendererAction(MediaItem info, ConnectionState info1, int status) {
        handleRendererCall(info, info1, status);
    }

    /**
     * returnUrl is kept only when it is non-empty, so an EPG opened without one returns to the
     * earlier URL when onProgramAction loads it; info must carry returnUrl, since its length is
     * read.
     */
    public void showEpg(ConnectionState info) {
        epgFragment.setRequest(info);
        String returnTitle = info.getValue("returnUrl");
        if (returnTitle.length() > 0) {
            returnUrl = returnTitle;
        }
        boolean refreshFlag = "1".equals(info.getValue("update"));
        epgFragment.setUpdate(refreshFlag);
        ((FrameLayout) findViewById(R.id.epg_view)).setVisibility(View.VISIBLE);
        epgFragment.setActive(true);
        findViewById(R.id.moj_webview).setVisibility(View.GONE);
    }

    public void onActionDone() {
        showDefaultScreen();
    }

    /**
     * Saves the command text so icon_pressed can restore it, fills the side menu from it and opens
     * the drawer.
     */
    @Override
    public void showMenu(ConnectionState command) {
        app.setShowMenuParam(command.toString());
        sideMenuAdapter.setNoLoginMode(noLoginMode);
        sideMenuAdapter.setMenuActive(true);
        sideMenuAdapter.setConfig(command);
        listView.invalidateViews();
        refreshSideMenu();
    }

    /**
     * Leaves for device registration, destroying the web view first so later callbacks see the
     * destroyed flag.
     */
    public void openDeviceRegist() {
        destroyWebView();
        startActivity(new Intent(this, DeviceRegistActivity.class));
        finish();
    }

    /**
     * Three outlets. While the player is busy, the raw start-player result goes to _outputFunc.
     * With no info, a success stamps the record numbered snapType with the current Tokyo time.
     * Otherwise the result goes to the item's finishCallback, or to _outputFunc when there is
     * none.
     */
    @Override
    public void onProgressUpdated(boolean result, int errCode, MediaItem item, ConnectionState info, int snapType) {

        String reason;
        if (result) {
            reason = "0000000000";
        } else {
            reason = "1000000002";
        }
        if (mediaPlayerFragment.isPlayerBusy()) {
            HashMap<String, Object> ret = jsBridge.buildStartPlayerResultRaw(result, reason, errCode, info);
            replyCallback(null, ret);
        } else if (info == null) {
            if (result) {
                ContentRecord downloadInfo = downloadTaskHandler.getRecordById(snapType);
                long timestamp = AppUtils.nowTokyoMillis();
                downloadTaskHandler.updateRecordTime(downloadInfo.id, timestamp);
            }
        } else {
            HashMap<String, Object> ret = jsBridge.buildStartPlayerResult(result, reason, errCode, info);
            String finishCallback = item.finishCallback;
            if (finishCallback != null) {
                replyCallback(finishCallback, ret);
            } else {
                replyCallback(null, ret);
            }
        }
    }

    public void onRendererResult(MediaItem info, int status) {
        handleRendererCall(info, null, status);
    }

    /**
     * Leaves for login guidance with the given error, which may be null.
     */
    public void openLoginGuidance(LoginManager.ErrorInfo errorInfo) {
        destroyWebView();
        Intent intent = new Intent(this, LoginGuidanceActivity.class);
        intent.putExtra("LOGIN_ERROR", errorInfo);
        startActivity(intent);
        finish();
    }

    /**
     * Drops the credentials and the one-time key and leaves for login select, without the download
     * and device cleanup of clearLoggedOutState.
     */
    public void logout() {
        ((MOJApplication) getApplication()).clearCredentials();
        ((MOJApplication) getApplication()).clearOnetimeKey();
        openLoginSelect();
    }

    @Override
    public void openDetail2(ConnectionState info, String link) {
        if (link == null || link.isEmpty()) return;
        loginRequired = true;
        loadingDialog.show();
        webView.loadUrl(link);
    }

    /**
     * Leaves for the login migration screen after destroying the web view.
     */
    public void openLoginMigration() {
        destroyWebView();
        Intent intent = new Intent(this, LoginMigrationActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Outside no-login mode with a selected device, the main page reloads. No-login mode goes to
     * login select. Outside no-login mode with no device, login guidance opens.
     */
    public void onResumeCheck() {
        DeviceRecord current = ((MOJApplication) getApplication()).findSelectedItem();
        if (!noLoginMode && current != null) {
            loadMainPage();
        } else if (noLoginMode) {
            openLoginSelect();
        } else {
            openLoginGuidance(null);
        }
    }

    /**
     * Closes settings: pops the submenu's back stack, removes the settings fragment, shows the web
     * view and answers the original request with success.
     */
    @Override
    public void onOpen(ConnectionState param) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentById(R.id.fragment_submenu) != null && fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        fragmentTransaction.remove(settingFragment);
        fragmentTransaction.commit();
        findViewById(R.id.moj_webview).setVisibility(View.VISIBLE);
        ((FrameLayout) findViewById(R.id.fragment_setting)).setVisibility(View.GONE);
        settingFragment = null;
        jsBridge.replyWithResult(param, "success", "0000000000");
    }

    /**
     * Leaves for login select with NOLOGIN set, destroying the web view first.
     */
    public void openLoginSelect() {
        destroyWebView();
        Intent intent = new Intent(this, LoginSelectActivity.class);
        intent.putExtra("NOLOGIN", true);
        startActivity(intent);
        finish();
    }

    /**
     * Sends the seek result to the item's renderer callback and closes the watch-later overlay.
     */
    @Override
    public void dispatchCommand(int info, int outUrl, int param, ConnectionState result, MediaItem error) {
        HashMap<String, Object> ret = jsBridge.buildSeekResult(result, info, outUrl, param);
        replyCallback(error.rendererInfo.callbackName, ret);
        hideRecListPanel();
    }

    @Override
    public void onStopRecording(String info) {
        statusMonitor.notifyTransactionDone(info);
    }

    /**
     * Leaves for the account switch screen without destroying the web view first.
     */
    public void onSwitchAccount() {
        Intent intent = new Intent(this, LoginSwitchAccountActivity.class);
        startActivity(intent);
        finish();
    }

    public void onSettingClosed() {
        if (watchLaterFragment != null) {
            watchLaterFragment.refreshHistoryIfActive();
        }
        // The push choices go to the service with the token; the push page shows only with a member signed in.
        if (!noLoginMode) {
            fetchFcmToken();
        }
    }

    /**
     * A record play goes through the same play check as other play requests.
     */
    @Override
    public void playRecord(MediaItem command, ConnectionState result, int request) {
        handleRendererCall(command, result, request);
    }

    /**
     * Sends the seek result to the item's renderer callback and closes the drama list.
     */
    @Override
    public void playOnRenderer(int info, int errorCode, int snapType, ConnectionState param, MediaItem error) {
        HashMap<String, Object> ret = jsBridge.buildSeekResult(param, info, errorCode, snapType);
        replyCallback(error.rendererInfo.callbackName, ret);
        showDramaScreen();
    }

    /**
     * Watch later stops refreshing on select; updateWatchLaterList turns it back on.
     */
    public void setSettingHidden() {
        if (watchLaterFragment != null) {
            watchLaterFragment.refreshOnSelect(false);
        }
    }

    /**
     * Keeps the latest check result for the result page.
     */
    @Override
    public void onResult(BaseP2pCheckFragment.CheckResult result) {
        p2pState = result;
    }

    /**
     * Has the status monitor refresh and hides the rec list container without releasing its
     * listeners.
     */
    public void hideRecList() {
        statusMonitor.notifyRefresh();
        findViewById(R.id.fragment_reclist).setVisibility(View.GONE);
    }

    public void showMessage(String message) {
        statusMonitor.notifyTransactionDone(message);
    }

    /**
     * Closing the device detail: removes the fragment, shows the web view, answers success and
     * frees the slot for the next detail.
     */
    @Override
    public void onDeviceSelected(ConnectionState param) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.remove(deviceDetailFragment);
        fragmentTransaction.commit();
        findViewById(R.id.moj_webview).setVisibility(View.VISIBLE);
        ((ScrollView) findViewById(R.id.fragment_device_detail)).setVisibility(View.GONE);
        deviceDetailFragment = null;
        jsBridge.replyWithResult(param, "success", "0000000000");
    }

    /**
     * Has the status monitor refresh and hides the export list container.
     */
    @Override
    public void onErrorClick() {
        statusMonitor.notifyRefresh();
        ((FrameLayout) findViewById(R.id.fragment_dlc)).setVisibility(View.GONE);
    }

    /**
     * Side-menu events. params holds the callback id, the event, the item name and then
     * deviceId16.
     */
    @Override
    public void onEvent(Object... params) {
        String callbackId = (String) params[0];

        HashMap<String, Object> map = new HashMap<>();
        // With no callback the app acts itself. item_selected opens the chosen native list or the
        // default screen, and invalid shows the password error. icon_pressed rebuilds the menu
        // from the saved showMenu command and opens the drawer.
        if (callbackId == null) {
            String event = (String) params[1];
            if (event.equals("item_selected")) {
                String item = (String) params[2];
                if (item.equals("invalid")) {
                    showInvalidDevice();
                } else {
                    boolean wal = item.equals("watch_later_list");
                    if (wal) {
                        showWatchLaterList(null);
                    } else if (item.equals("all_export_content_list")) {
                        showAllExportContentList(null);
                    } else if (item.equals("dev_menu_export_content_list")) {
                        String deviceId16 = (String) params[3];
                        // If building the JSON fails, showExportContentList receives null.
                        ConnectionState connectionState = null;
                        try {
                            JSONObject info = new JSONObject();
                            info.put("deviceId16", deviceId16);
                            connectionState = new ConnectionState(info.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        showExportContentList(connectionState);
                    } else {
                        showDefaultScreen();
                    }
                }
            } else if (event.equals("icon_pressed")) {
                ConnectionState commandScripts = new ConnectionState(app.getShowMenuParam());
                sideMenuAdapter.setNoLoginMode(noLoginMode);
                sideMenuAdapter.setMenuActive(false);
                sideMenuAdapter.setConfig(commandScripts);
                listView.invalidateViews();
                refreshSideMenu();
            }
        } else {

            // With a callback, a selection is recorded and the other screens close, then the page
            // receives type, item and deviceId16. Other events are sent with an empty item and id,
            // and an invalid item gets no reply.
            String event = (String) params[1];
            String deviceName = "";
            String deviceId16 = "";
            if (event.equals("item_selected")) {
                deviceId16 = (String) params[3];
                deviceName = (String) params[2];

                if (deviceName.equals("invalid")) {

                    showInvalidDevice();
                    return;
                }

                app.setSelectedMenuItem(deviceName);
                applyDeviceSelection(deviceName);

            }

            map.put("type", event);
            map.put("item", deviceName);
            map.put("deviceId16", deviceId16);

            replyCallback(callbackId, map);
        }
    }

    /**
     * The restrict dialog has closed, so the next one may show.
     */
    @Override
    public void onDismissed() {
        accessRestrictDialog = null;
    }

    /**
     * The web view comes back over the player and the connection status is announced again; both
     * run on the UI thread through a short worker thread.
     */
    @Override
    public void onTrackChanged(int info, final MediaItem fileReference, boolean track) {
        final Activity activity = this;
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
        // A pending offline alert from openStartupScreen shows now.
        if (inputLocked == true) {
            showOfflineAlert();
            inputLocked = false;
        }
        // When track is set, each list fragment that exists is told about the recording.
        if (track) {
            if (recListFragment2 != null) {
                recListFragment2.onRecordingUpdated(fileReference);
            }
            if (recordListFragment != null) {
                recordListFragment.updateRecordStatus(fileReference);
            }
            if (recListFragment != null) {
                recListFragment.onRecordingChanged(fileReference);
            }
        }
    }

    /**
     * Back from a P2P page; what happens depends on pageState.
     */
    @Override
    public void onBack() {
        dispatchPageState();
    }

    /**
     * Dispatches a page screen request by screenType. induction and dev_regist answer success
     * before leaving, and unknown types get error 1000000002. The p2p_check request is kept, to be
     * answered by closeP2pCheck.
     */
    @Override
    public void showScreen(ConnectionState param) {
        String screenType = param.getValue("screenType");
        if ("dev_detail".equals(screenType)) {
            openDeviceDetail(param);
        } else if ("setting".equals(screenType)) {
            showSettings(param);
        } else if ("eula".equals(screenType)) {
            openEulaScreen(param);
        } else if ("induction".equals(screenType)) {
            jsBridge.replyWithResult(param, "success", "0000000000");
            openLoginSelect();
        } else if ("dev_regist".equals(screenType)) {
            jsBridge.replyWithResult(param, "success", "0000000000");
            openDeviceRegist();
        } else if ("p2p_check".equals(screenType)) {
            p2pCheckRequest = param;
            startP2pCheck();
        } else {
            jsBridge.replyWithResult(param, "error", "1000000002");
        }
    }

    /**
     * Passed to the parent only when not busy and when no player is ready.
     */
    @Override
    public void onDigitalOutChanged(boolean info) {
        if (busy) {
            return;
        }
        if (!mediaPlayerFragment.isPlaybackReady()) {
            super.onDigitalOutChanged(info);
        }
    }

    @Override
    public void dismissError2(String status) {
        statusMonitor.notifyTransactionDone(status);
    }

    /**
     * Leaves the EPG by loading returnUrl, sets returningFromEpg and deactivates the EPG.
     */
    @Override
    public void onProgramAction(ConnectionState info) {
        webView.loadUrl(returnUrl);
        returningFromEpg = true;
        epgFragment.showLoadingAndRefresh();
        epgFragment.setActive(false);
    }

    /**
     * Stores the callback name from the request and registers transactionListener with the monitor. The
     * reply always goes through replyCallback with a null target.
     */
    @Override
    public void setTransactionEventListener(ConnectionState info) {
        Log.d("mojIf", "mojIf_setTransactionEventListener");
        HashMap<String, Object> result = new HashMap<>();
        String resultCode = "success";
        String reasonCode = "0000000000";
        if (info != null) {
            currentUrl = info.get("callbackFunction");
            statusMonitor.addListener(transactionListener);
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
     * Maps connection states to the labels the page uses. Any other value gives null, and
     * connectionListener then sends nothing.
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
     * Tells the status monitor that the transaction tranId is done and answers with success, or
     * with error 1000000002 when no request came.
     */
    @Override
    public void clearTransactionError(ConnectionState info) {
        HashMap<String, Object> result = new HashMap<>();
        String resultCode = "success";
        String reasonCode = "0000000000";
        if (info != null) {
            String transactionId = info.get("tranId");
            statusMonitor.notifyTransactionDone(transactionId);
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
     * Sets errorShown, so the next onTokenReceived skips its same-device check, then loads the
     * main page or shows the connect error.
     */
    public void onErrorRetry() {
        errorShown = true;
        showErrorPage();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent kEvent) {
        // Volume keys are passed on only while the player is ready and did not handle them itself
        switch (kEvent.getKeyCode()) {
            // Volume presses adjust the player only while it is ready. Presses the player handled,
            // key-up events and presses with no ready player are all consumed and return true, so
            // the system volume is not changed by them.
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (kEvent.getAction() == KeyEvent.ACTION_DOWN && mediaPlayerFragment.isPlaybackReady()
                        && !mediaPlayerFragment.increaseVolume()) {
                    return super.dispatchKeyEvent(kEvent);
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (kEvent.getAction() == KeyEvent.ACTION_DOWN && mediaPlayerFragment.isPlaybackReady()
                        && !mediaPlayerFragment.decreaseVolume()) {
                    return super.dispatchKeyEvent(kEvent);
                }
                break;
            default:
                return super.dispatchKeyEvent(kEvent);
        }
        return true;
    }

    /**
     * With contentReady set the logout happens at once; otherwise LogoutDialog asks first.
     */
    @Override
    public void onClose() {
        if (contentReady) {
            logout();
        } else {
            logoutDialog = new LogoutDialog();
            logoutDialog.show(getFragmentManager(), null);
        }
    }

    public void dismissError(String errorCode) {
        statusMonitor.notifyTransactionDone(errorCode);
    }

    /**
     * Closes the other screens, then opens the watch-later list.
     */
    @Override
    public void showWatchLaterList(ConnectionState param) {
        logScreen("watch_later_list");
        showWalFragment(param);
    }

    /**
     * Outside background mode, the list uses the page's update flag and callback, so param must be
     * non-null. In background mode it opens with update on and no callback.
     */
    public void openAllExportContent(ConnectionState param) {
        if (!app.isInBackground()) {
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
    public HashMap<String, Object> watchStatus(ConnectionState param) {
        if (busy) {
            return null;
        }
        HashMap<String, Object> result = new HashMap<>();
        return jsBridge.buildWatchStatusResult("error", null, "1000000002");
    }

    /**
     * Closes the other screens, then opens the all-export list.
     */
    @Override
    public void showAllExportContentList(ConnectionState param) {
        logScreen("all_export_content_list");
        openAllExportContent(param);
    }

    /**
     * focusedTab must be a decimal integer string, or parseInt throws before the list loads. An
     * update of 1 refreshes, and rendererControlCallback names the page function.
     */
    public void openSearchScreen(ConnectionState p) {
        recordListFragment.setTarget(p);
        boolean update = "1".equals(p.get("update"));
        int tabIndex = Integer.parseInt(p.get("focusedTab"));
        String value = p.get("keyword");
        String callback = p.get("rendererControlCallback");
        recordListFragment.loadContent(true, update, tabIndex, value, callback);
        findViewById(com.zennolor.avc.diga.moj.R.id.fragment_search).setVisibility(View.VISIBLE);
        findViewById(com.zennolor.avc.diga.moj.R.id.moj_webview).setVisibility(View.GONE);
    }

    /**
     * Closes the other screens, then opens the cross search.
     */
    @Override
    public void showCrossSearch(ConnectionState param) {
        logScreen("search");
        openSearchScreen(param);
    }

    @Override
    public void setKeyEvent(int index) {

    }

    /**
     * Hides the check, answers the request that opened it with success and attaches to
     * connectionManager again, undoing the detach in startP2pCheck.
     */
    public void closeP2pCheck() {
        FrameLayout checkView = (FrameLayout) findViewById(com.zennolor.avc.diga.moj.R.id.fragment_p2pcheck);
        checkView.setVisibility(View.GONE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        jsBridge.replyWithResult(p2pCheckRequest, "success", "0000000000");
        connectionManager.attach(this);
        p2pCheckFragment = null;
        p2pState = null;
        p2pCheckRequest = null;
    }

    /**
     * Opens the store URL in an outside app.
     */
    @Override
    public void onSeeInformation() {
        Uri uri = Uri.parse(AppConfig.getStoreUrl());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * A list item goes through the play check with no request.
     */
    @Override
    public void playItem(MediaItem item, int index) {
        handleMediaAction(item, null, index);
    }

    /**
     * Looks up one takeout candidate on the recorder. The code lands in searchMethod, the message
     * for the user in contentSourceLabel, and the found ContentDetail in params. Missing
     * capabilities give 3500000001, a device not found on the network 3000000004, and a failed
     * query 3000000005 with the recorder's message. No match gives the success code with a
     * not-found message, and several matches without one chosen item give an empty code.
     */
    public RecordingPayload buildRecordingPayload(RecordingParams params, DeviceRecord device) {
        RecordingPayload payload = new RecordingPayload();
        OptionList caps = app.findDevice(device.session.getDeviceId());
        String errorCode = "3500000001";
        ContentDetail firstItem = null;
        String message = "";
        if (!caps.getHasAudio() && !caps.getHasVideo()) {
            message = getString(com.zennolor.avc.diga.moj.R.string.download_error_others);
        } else {
            if (caps.getHasAudio() || !params.contentSourceType.equals("rec")) {
                ;
            } else {
                payload.params = null;
                payload.diskName = device.session.getDeviceId();
                payload.contentSourceLabel = getString(com.zennolor.avc.diga.moj.R.string.download_error_others);
                payload.searchMethod = "3500000001";
                return payload;
            }
            if (caps.getHasVideo() || !params.contentSourceType.equals("channel")) {
                ;
            } else {
                payload.params = null;
                payload.diskName = device.session.getDeviceId();
                payload.contentSourceLabel = getString(com.zennolor.avc.diga.moj.R.string.download_error_others);
                payload.searchMethod = "3500000001";
                return payload;
            }
            // The device must be found on the local network for its address to be queried.
            SearchDeviceResult result = app.getDlnaManager().findDevice(device.session.getUdn());
            if (result != null) {
                String address = result.getIpAddress();
                String token = device.session.getRsregPort();
                String diskType = params.diskType;
                // A diskType of 1 becomes 2 and every other value becomes 0. The converted value
                // is written back onto the found item together with the disk id.
                if (diskType != null) {
                    diskType = diskType.equals("1") ? "2" : "0";
                }
                TakeoutListClient.TakeoutListResult takeoutResult = null;
                if (params.contentSourceType.equals("rec")) {
                    if (params.startRecTime == null) {
                        payload.params = null;
                        payload.diskName = device.session.getDeviceId();
                        payload.searchMethod = "3000000005";
                        payload.contentSourceLabel = getString(com.zennolor.avc.diga.moj.R.string.download_error_content_not_found);
                        return payload;
                    }
                    // A rec search needs a start time. The formatted time loses its T and is cut
                    // to 14 characters, and the content id passed is characters 32 to 40 of
                    // contentId.
                    String isoDate = AppUtils.formatTokyoTimestamp(AppUtils.parseTokyoTime(params.startRecTime));
                    String timestamp = isoDate.replace("T", "").substring(0, 14);
                    takeoutResult = service.buildRequestA(diskType, params.diskId,
                            params.contentId.substring(32, 40), timestamp, 0, 1, address, token);
                } else if (params.contentSourceType.equals("channel")) {
                    long startMs = AppUtils.parseTokyoTime(params.startTime);
                    long endMs = AppUtils.parseTokyoTime(params.endTime);
                    // The channel window is widened by MediaItem.TIME_MARGIN_MS on each side
                    // before it is formatted.
                    String minStamp = AppUtils.formatTokyoTimestamp(startMs - MediaItem.TIME_MARGIN_MS).replace("T", "").substring(0, 14);
                    String maxStamp = AppUtils.formatTokyoTimestamp(endMs + MediaItem.TIME_MARGIN_MS).replace("T", "").substring(0, 14);
                    takeoutResult = service.buildRequestB(params.networkId, params.tsId,
                            params.serviceId, minStamp, maxStamp, address, token);
                    // keep only the first of several matches
                    if (takeoutResult.count > 1 && takeoutResult.items.size() > 0) {
                        // With several matches, only the first is kept and the count is set to 1.
                        firstItem = takeoutResult.items.get(0);
                        takeoutResult.items.clear();
                        takeoutResult.items.add(firstItem);
                        takeoutResult.count = 1;
                    }
                }

                // The code starts at success and is overridden below for a failed status or an
                // unexpected number of items.
                errorCode = "0000000000";
                if (takeoutResult.status.equals("OK")) {
                    if (takeoutResult.items.size() == 1) {
                        firstItem = takeoutResult.items.get(0);
                        if (diskType != null) {
                            firstItem.sourceType = diskType;
                            firstItem.diskId = params.diskId;
                        }
                    } else if (takeoutResult.items.size() == 0) {
                        message = getString(com.zennolor.avc.diga.moj.R.string.download_error_content_not_found);
                    } else {
                        errorCode = "";
                    }
                } else {
                    message = (takeoutResult.errorMessage != null && !takeoutResult.errorMessage.isEmpty())
                            ? takeoutResult.errorMessage
                            : getString(com.zennolor.avc.diga.moj.R.string.download_error_others);
                    errorCode = "3000000005";
                }
            } else {
                message = getString(com.zennolor.avc.diga.moj.R.string.device_is_not_found_in_same_network);
                errorCode = "3000000004";
            }
        }
        payload.params = firstItem;
        payload.diskName = device.session.getDeviceId();
        payload.searchMethod = errorCode;
        payload.contentSourceLabel = message;
        return payload;
    }

    /**
     * Outside background mode, the list binds to the device with the page's update flag and
     * callback. In background mode it binds with update on and no callback.
     */
    public void openDlcScreen(ConnectionState info) {
        if (!app.isInBackground()) {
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
     * Adds tranId to the status monitor's watched transactions and answers with success, or with
     * error 1000000002 when no request came.
     */
    @Override
    public void monitorTransaction(ConnectionState param) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        String resultCode = "success";
        String reasonCode = "0000000000";
        if (param != null) {
            String transactionId = param.get("tranId");
            statusMonitor.addTransaction(transactionId);
        } else {
            resultCode = "error";
            reasonCode = "1000000002";
        }
        result.put("result", resultCode);
        result.put("reason", reasonCode);
        result.put("_outputFunc", param.get("_outputFunc"));
        replyCallback(null, result);
    }

    /**
     * Calls the page function named device with no arguments, then hides the export list.
     */
    @Override
    public void onRendererPlay(String device) {
        if (device != null) {
            replyCallback(device, new HashMap<>());
            showDlcScreen();
        }
    }

    public void openDeviceDetail(ConnectionState params) {
        // Only one detail view is allowed at a time; a second request gets error "1000000002"
        // until deviceDetailFragment is cleared.
        if (deviceDetailFragment != null) {
            jsBridge.replyWithResult(params, "error", "1000000002");
            return;
        }
        DeviceDetailFragment viewer = new DeviceDetailFragment();
        viewer.setUdn(((MOJApplication) getApplication()).findSelectedItem().session.getDeviceId());
        viewer.setDevice(params);
        viewer.setListener(this);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        Bundle args = new Bundle();
        // NOLOGIN carries contentReady into the detail screen.
        args.putBoolean("NOLOGIN", contentReady);
        viewer.setArguments(args);
        transaction.add(com.zennolor.avc.diga.moj.R.id.fragment_device_detail, viewer);
        transaction.commit();
        ScrollView detailArea = (ScrollView) findViewById(com.zennolor.avc.diga.moj.R.id.fragment_device_detail);
        detailArea.setVisibility(View.VISIBLE);
        findViewById(com.zennolor.avc.diga.moj.R.id.moj_webview).setVisibility(View.GONE);
        deviceDetailFragment = viewer;
    }

    /**
     * An index that names no download record is replaced by 0 before the play check.
     */
    @Override
    public HashMap<String, Object> startPlayer(MediaItem item, ConnectionState params, int index) {
        if (downloadTaskHandler.getRecordById(index) == null) {
            index = 0;
        }
        handleMediaAction(item, params, index);
        return null;
    }

    /**
     * Calls the page function named device with no arguments, then hides the all-export list.
     */
    @Override
    public void showControl(String device) {
        if (device != null) {
            replyCallback(device, new HashMap<>());
            showAllDlcScreen();
        }
    }

    /**
     * Binds the drama list to the request's device with its update flag and callback, and hides
     * the web view behind it.
     */
    public void showDramaSeries(ConnectionState pack) {
        String udn = pack.get("deviceId16");
        recListFragment.setContextTarget(pack);
        boolean update = "1".equals(pack.get("update"));
        String callback = pack.get("rendererControlCallback");
        recListFragment.activate(true, udn, update, callback);
        findViewById(com.zennolor.avc.diga.moj.R.id.fragment_drama).setVisibility(View.VISIBLE);
        findViewById(com.zennolor.avc.diga.moj.R.id.moj_webview).setVisibility(View.GONE);
    }

    /**
     * Runs the full connect-and-load flow again.
     */
    @Override
    public void onRefresh() {
        restoreWebView();
    }

    /**
     * The other screens are dismissed even when a EULA is already open, in which case nothing else
     * happens.
     */
    public void openEulaScreen(ConnectionState info) {
        logScreen("eula");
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
     * Searches the local download records and answers at once. An unknown device gives error
     * 1000000002, missing capabilities 3500000001, and a JSON failure 3000000005.
     */
    @Override
    public HashMap<String, Object> searchTakeoutDB(ConnectionState params) {
        HashMap<String, Object> response = new HashMap<>();
        RecordingParams rParams = new RecordingParams(params);
        String resultCode = "error";
        String reasonCode = "1000000002";
        // searchByContentId needs a start time.
        if (rParams.startRecTime == null && rParams.searchMethod.equals("searchByContentId")) {
            response.put("_outputFunc", params.get("_outputFunc"));
            response.put("result", "error");
            response.put("reason", "1000000002");
            return response;
        }
        DeviceRecord container = app.findItemById(rParams.deviceId);
        if (container != null) {
            OptionList caps = app.findDevice(container.session.getDeviceId());
            if (!caps.getHasAudio() && !caps.getHasVideo()) {
                resultCode = "error";
                reasonCode = "3500000001";
            } else {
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
                // searchByContentId uses buildRecordingItems; every other method uses
                // buildGroupedItems.
                if (rParams.searchMethod.equals("searchByContentId")) {
                    entries = buildRecordingItems(rParams, caps);
                } else {
                    entries = buildGroupedItems(rParams, caps);
                }
                if (entries != null) {
                    try {
                        JSONArray array = new JSONArray();
                        for (int idx = 0; idx < entries.size(); idx++) {
                            ChannelInfo item = entries.get(idx);
                            JSONObject payload = new JSONObject();
                            payload.put("deviceId16", item.title);
                            payload.put("contentSourceType", item.subtitle);
                            // Each record becomes an object with its ids and a takeoutStatusList
                            // that gives the status, the quality id and the takeout id per option.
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
                                node.put("status", item.items.get(t).name);
                                node.put("quality", item.items.get(t).channelType);
                                node.put("takeoutId", item.items.get(t).channelIndex);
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

    /**
     * Calls the page function named device with no arguments, then hides the rec list.
     */
    @Override
    public void showLoadingOrError(String device) {
        if (device != null) {
            replyCallback(device, new HashMap<>());
            showWebviewHideRecList();
        }
    }

    /**
     * Shows message as a non-cancelable dialog whose OK only closes it. Newlines become <BR>, and
     * links in it are tappable.
     */
    public void showMessageDialog(String message) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        String processedText = message.replace("\n", "<BR>");
        Spanned spannedText = AppUtils.toSpanned(processedText);
        LayoutInflater containerView = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layoutView = containerView.inflate(com.zennolor.avc.diga.moj.R.layout.layout_message, null);

        TextView messageView = (TextView) layoutView.findViewById(com.zennolor.avc.diga.moj.R.id.message);
        messageView.setText(spannedText);
        messageView.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());

        builder.setView(layoutView);
        builder.setPositiveButton(getString(com.zennolor.avc.diga.moj.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setCancelable(false);
        builder.setCancelable(false);
        android.app.AlertDialog msgDialog = builder.create();
        msgDialog.show();
    }

    /**
     * Runs a renderer control command, first authenticating over NRC when needed. No renderer
     * gives 3000000007, and no device info gives 3000000011. An inactive device runs the command
     * directly.
     */
    @Override
    public void setRendererScreen(int flag, ConnectionState pack) {
        HashMap<String, Object> resp = new HashMap<>();
        DeviceRecord selector = app.findRendererItem();
        if (selector == null) {
            resp.put("_outputFunc", pack.get("_outputFunc"));
            resp.put("result", "error");
            resp.put("reason", "3000000007");
        } else {
            String udnValue = selector.session.getUdn();
            DeviceInfo2 info = app.getDlnaManager().getDeviceInfo(udnValue);
            if (info != null) {
                if (!info.isActive()) {
                    invokeNativeFunction(flag, pack);
                    return;
                }
                // Stored credentials are decrypted and sent. 0 runs the command, 606 discards them
                // and falls through to a new registration, and any other code reports 3000000011.
                String keyA = selector.getNrcId();
                String keyB = selector.getNrcKey();
                String plainA = null;
                String plainB = null;
                if (keyA != null && keyB != null) {
                    plainA = app.decryptValue(keyA);
                    plainB = app.decryptValue(keyB);
                }
                if (plainA != null && plainB != null) {
                    int authResult = app.getDlnaManager().sendNrcCommand(udnValue, plainA, plainB);
                    if (authResult == 0) {
                        invokeNativeFunction(flag, pack);
                        return;
                    }
                    if (authResult != 606) {
                        showMessageDialog(getString(com.zennolor.avc.diga.moj.R.string.nrc_secure_error_network));
                        resp.put("_outputFunc", pack.get("_outputFunc"));
                        resp.put("result", "error");
                        resp.put("reason", "3000000011");
                        replyCallback(null, resp);
                        return;
                    }
                    // stored keys were rejected: drop them and register again
                    selector.setNrcCredentials(null, null);
                    app.setRendererItem(selector);
                    plainA = null;
                    plainB = null;
                }
                // Reached both with no stored credentials and after a 606 rejection. A new
                // challenge is requested: 0 opens the code dialog, 412 opens the confirmation, and
                // anything else reports 3000000011.
                if (plainA == null && plainB == null) {
                    app.getDlnaManager().getNrcStatus();
                    NrcResponse challenge = new NrcResponse();
                    String label = Build.MODEL + "(" + getString(com.zennolor.avc.diga.moj.R.string.app_name) + ")";
                    int httpStatus = app.getDlnaManager().requestNrc(udnValue, label, challenge);
                    if (httpStatus == 0) {
                        showNrcDialog(challenge.response, pack);
                        return;
                    }
                    if (httpStatus == 412) {
                        showNrcDialog(null, pack);
                        return;
                    }
                    showMessageDialog(getString(com.zennolor.avc.diga.moj.R.string.nrc_secure_error_network));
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

    /**
     * Closes the other screens, then opens the device's export list.
     */
    @Override
    public void showExportContentList(ConnectionState param) {
        logScreen("dev_menu_export_content_list");
        openDlcScreen(param);
    }

    public void showLoadingDialog() {
        // Nothing is shown if the dialog was never created. timeoutRunnable runs loadingTimeout
        // milliseconds later.
        if (loadingDialog != null) {
            loadingDialog.show();
            timeoutHandler.postDelayed(timeoutRunnable, loadingTimeout);
        }
    }

    /**
     * Loads url in the main web view and sets epgVisible, so the EPG overlay closes in
     * onPageFinished.
     */
    public void loadPage(String url) {
        webView.loadUrl(url);
        epgVisible = true;
        epgFragment.showLoadingAndRefresh();
        epgFragment.setSettingsVisible(false);
    }

    /**
     * Outcome of checkBeforePlay: onConfirm when a player or thumbnail task is already active,
     * onCancel when a download-cancel prompt is already up, and onComplete once the renderer
     * device is selected.
     */
    public interface PlayCallback {
        void onConfirm();
        void onCancel();
        void onComplete();
    }

    /**
     * Shows the given text in one non-cancelable alert. While that alert is open, further alerts
     * are dropped. Its OK goes to onErrorDialogOk.
     */
    public void showAlertMessage(final String errorCode) {
        if (alertDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final Spanned message = AppUtils.toSpanned(errorCode.replace("\n", "<BR>"));
            LayoutInflater inflater = (LayoutInflater) getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            final View layout = inflater.inflate(R.layout.layout_message, null);
            TextView textMessage = (TextView)layout.findViewById(R.id.message);
            textMessage.setText(message);
            textMessage.setMovementMethod(LinkMovementMethod.getInstance());
            builder.setView(layout);
            builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> onErrorDialogOk(dialog, which));
            builder.setCancelable(false);
            alertDialog = builder.create();
            alertDialog.show();
        }
    }
    @Override
    public void onDrawerSlide(View view, float f) { }


    /**
     * The drawer closes first, or else the player. Failing both, every open sub-screen gets its
     * back handling in the same pass.
     */
    @Override
    public void onBackPressed() {
        Logger.debug(TAG6, "onBackPressed()");
        if (drawer.isDrawerOpen(listView)) {
            drawer.closeDrawer(listView);
            return;
        }

        if (this.mediaPlayerFragment.isPlayerShown()) {
            this.mediaPlayerFragment.closePlayer();
            return;
        }
        if (settingFragment != null) {
            settingFragment.requestOpen();
        }

        if (this.deviceDetailFragment != null) {
            this.deviceDetailFragment.applySettings();
        }

        if (this.eulaFragment != null) {
            this.eulaFragment.notifyReturn();
        }

        if (this.watchLaterFragment != null && this.watchLaterFragment.isSubScreenShown()) {
            this.watchLaterFragment.closeSubScreen();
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

        if (recListFragment2 != null && recListFragment2.isSubScreenShown()) {
            recListFragment2.closeSubScreen();
        }

        if(recordListFragment!=null&&recordListFragment.isSubScreenShown())
        {
            recordListFragment.closeSubScreen();
        }
        if (this.recListFragment != null&&this.recListFragment.isSubScreenShown()) {
            this.recListFragment.closeSubScreen();
        }
        // A pending key event is answered with success and takes up the press; only without one
        // does the default back handling run.
        if(pendingArgs!=null){

            HashMap<String,Object>responseData = jsBridge.buildKeyTypeSuccess (1,pendingArgs);
            pendingArgs = null;
            MOJBrowserActivity.this.replyCallback(null, responseData);
           return;
        }

        super.onBackPressed();


    }

    /**
     * Any swipe-and-share gesture is dismissed when the configuration changes.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        swipeAndShareView.dismiss();
    }

    /**
     * Wires the shared application services, reads the intent flags and builds every native screen
     * before the first onStart, whose reloadContent relies on them.
     */
    @Override
    public void onCreate(Bundle bundle) {
        Logger.info(TAG6, "onCreate");
        super.onCreate(bundle);
        requestWindowFeature(1);
        setContentView(R.layout.activity_mojbrowser);
        app = (MOJApplication) getApplication();
        this.thumbnailTaskHandler = ((MOJApplication) getApplication()).getThumbnailTaskHandler();
        this.connectionManager = ((MOJApplication) getApplication()).getConnectionManager();
        this.downloadTaskHandler = ((MOJApplication) getApplication()).getDownloadTaskHandler();
        this.dmrController = ((MOJApplication) getApplication()).getDmrController();
        this.deviceScanner = ((MOJApplication) getApplication()).getDeviceScanner();
        this.statusMonitor = app.getStatusMonitor();
        appContext = app.getAppContext();
        appContext.addListener(appStateListener);
        lifecycleCallbacks = new LifecycleCallbacks();
        // The lifecycle callbacks are registered on the application, so they see every activity of
        // the app; onDestroy removes them.
        app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        this.contentReady = ((MOJApplication) getApplication()).isLoginType();
        // isLoginType reports the no-login (offline) start, which the side menu and onResumeCheck
        // read as noLoginMode.
        this.noLoginMode = this.contentReady;
        Intent intent = getIntent();
        // OFFLINE_MODE sets pendingRedirect, LOGIN_ERROR sets loginError, and PUSH_URL sets
        // pendingUrl only when contentReady is false.
        this.dialogShown = app.getLoginUrl() != null;
        this.pendingRedirect = intent.getBooleanExtra("OFFLINE_MODE", false);
        this.loginError = (LoginManager.ErrorInfo) intent.getSerializableExtra("LOGIN_ERROR");
        if (!this.contentReady) {
            this.pendingUrl = intent.getStringExtra("PUSH_URL");
        }
        this.loadingDialog = new LoadingDialog(this);
        // The bridge is built before the web view so the first mojif: request can be dispatched.
        this.jsBridge = new RendererBridge(this, this, this);
        initWebView();
        bindMediaPlayerFragment();
        setupWalFragment();
        this.createSearchFragment();
        this.createDramaFragment();
        setupMusicControl();
        this.createDlcFragment();
        setupRecList();
        this.bindEpgFragment();
        this.createAllDlcFragment();
        this.swipeAndShareView = (SwipeAndShareView) findViewById(R.id.swipe_and_share_view_on_browser);
        swipeAndShareView.setEventListener(swipeListener);
        // The drawer starts with lock mode 1, and onDrawerOpened and onDrawerClosed switch it
        // between 0 and 1.
        this.drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        this.drawer.setDrawerLockMode(1);
        drawer.addDrawerListener(this);
        this.sideMenuAdapter.init(getApplicationContext(),drawer);
        this.listView = (ListView) findViewById(R.id.nav_view);
        this.listView.setAdapter(this.sideMenuAdapter);
        this.listView.setDivider(null);
        this.listView.setVerticalScrollBarEnabled(false);
        // This activity receives the menu bridge's offline callback, onUseOfflineMode.
        app.getMenuBridge().setOfflineCallback(this);
        boolean show = intent.getBooleanExtra("EXTRA_SHOW_SPLASH", false);
        if(show){
            showSplashThenLandscape();
            return;
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);


    }

    /**
     * releaseResources removes the app-state listener and destroys the web view; the connection
     * listener and the lifecycle callbacks are undone here too.
     */
    @Override
    public void onDestroy() {
        releaseResources();
        thumbnailTaskHandler.stop();
        connectionManager.removeListener(downloadListener);
        lastPlayTime = 0;
        app.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        super.onDestroy();
    }

    @Override
    public void onDrawerClosed(View view) {
        drawer.setDrawerLockMode(1);

    }

    @Override
    public void onDrawerOpened(View view) {
        drawer.setDrawerLockMode(0);

    }

    @Override
    public void onStart() {
        super.onStart();
        // The first start runs the connect-and-load flow once, before the renderer watch resumes
        // (reloadContent pauses it); later reloads come from refreshAfterResume, reloadKey and
        // reloadPage.
        if (!initialized) {
            initialized = true;
            reloadContent();
        }
        // startObserving resumes the bridge and the status monitor resumes; onStop undoes both.
        startObserving();
        statusMonitor.resumeMonitor();
    }

    @Override
    public void onStop() {
        stopObserving();
        statusMonitor.suspendMonitor();
        super.onStop();
    }

    public void showLoginRequired() {
        // Guarded by singleAlertDialog, so repeated requests do not stack login dialogs. It cannot be
        // cancelled by back or an outside tap and ends only through Next or Cancel.
        if (singleAlertDialog == null) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

            LinearLayout layout = new LinearLayout(app.getApplicationContext());
            layout.setOrientation(LinearLayout.VERTICAL);

            View errorView;
            errorView = createErrorWebView(getString(R.string.alert_need_login_message));
            errorView.setVisibility(View.VISIBLE);
            layout.addView(errorView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            alertDialog.setView(layout);
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton(getResources().getString(R.string.next), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    openLoginSelect();
                    setSingleAlertDialog(MOJBrowserActivity.this, null);
                }
            });

            alertDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    setSingleAlertDialog(MOJBrowserActivity.this, null);
                }
            });

            singleAlertDialog = alertDialog.create();
            singleAlertDialog.show();
        }
    }

    /**
     * A null or empty url is ignored. Otherwise the load runs under the loading dialog with
     * loginRequired set for onPageFinished.
     */
    public void loadPage(ConnectionState request, String url) {
        if (url != null && !url.isEmpty()) {
            this.loginRequired = true;
            this.loadingDialog.show();
            webView.loadUrl(url);
        }
    }

    /**
     * Calls the page function named contentId with no arguments, then closes the drama list.
     */
    @Override
    public void onCallbackResult(String contentId) {
        if (contentId != null) {
            replyCallback(contentId, new HashMap<String, Object>());
            closeOverlay();
        }
    }


    /**
     * Turns refresh on select back on for the watch-later list.
     */
    @Override
    public void updateWatchLaterList() {
        if (this.watchLaterFragment != null) {

            this.watchLaterFragment.refreshOnSelect(true);
        }
    }

    /**
     * Clears the status monitor's records and hides the drama container.
     */
    public void hideDramaFragment() {
        statusMonitor.clearAll();
        ((FrameLayout) findViewById(R.id.fragment_drama)).setVisibility(View.GONE);
    }

    /**
     * Clears the status monitor's records and hides the all-export container.
     */
    @Override
    public void openErrorDetail() {
        statusMonitor.clearAll();
        ((FrameLayout) findViewById(R.id.fragment_alldlc)).setVisibility(View.GONE);
    }

    /**
     * Forwards a menu icon press through the menu bridge together with the negated login type.
     */
    public void playOnRenderer(ConnectionState arg) {
        ((MOJApplication)this.getApplication()).getMenuBridge().onMenuIconPressed(arg, !app.isLoginType());
    }

    @Override
    public void requestTakeout(ConnectionState request) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on a worker thread. Every path ends in exactly one replyCallback with
                // _outputFunc, result and reason. The programId check below sends its own reply
                // and returns before the final one.
                HashMap<String, Object> response = new HashMap<>();
                RecordingParams params = new RecordingParams(request);
                DeviceRecord record = getApp(MOJBrowserActivity.this).findItemById(params.deviceId);
                OptionList model = getApp(MOJBrowserActivity.this).findDevice(params.deviceId);
                String result = "error";
                String reason = "1000000002";
                // An unknown device, or one with neither capability, gets 1000000002.
                if (record == null || !(model.getHasAudio() || model.getHasVideo()) ) {
                    response.put("_outputFunc", request.getParam("_outputFunc"));
                    response.put("result", result);
                    response.put("reason", reason);
                } else {
                    // A rec source without audio, or a channel source without video, gets
                    // 3500000001.
                    if ((!model.getHasAudio() && params.contentSourceType.equals("rec")) || (!model.getHasVideo() && params.contentSourceType.equals("channel"))) {
                        response.put("_outputFunc", request.getParam("_outputFunc"));
                        response.put("result", "error");
                        response.put("reason", "3500000001");
                    } else {
                        // params.takeoutQuality must be a decimal integer. Integer.parseInt throws
                        // otherwise, the thread ends and no reply reaches the page.
                        String ip = model.getValueById(Integer.parseInt(params.takeoutQuality));
                        RecordingPayload res = MOJBrowserActivity.this.buildRecordingPayload(params, record);
                        String cid = null;
                        String cidVod = null;
                        DownloadTaskHandler downloadTaskHandler;
                        // Only the success code from buildRecordingPayload leads to an enqueue;
                        // any other code becomes the reason of the reply.
                        if ("0000000000".equals(res.searchMethod)) {
                            if (res.params == null) {
                                response.put("_outputFunc", request.getParam("_outputFunc"));
                                response.put("result", "error");
                                response.put("reason", "3000000005");
                                MOJBrowserActivity.this.replyCallback(null, response);
                                return;
                            }
                            MediaItem item = new MediaItem();
                            item.setFromContent(params.deviceId, res.params);
                            // Type 0 needs a contentId and passes both content ids to the
                            // download. Any other type enqueues with both ids null.
                            if (res.params.contentSourceType == 0) {
                                if (params.contentId == null ) {
                                    response.put("_outputFunc", request.getParam("_outputFunc"));
                                    response.put("result", "error");
                                    response.put("reason", "3000000005");
                                    MOJBrowserActivity.this.replyCallback(null, response);
                                    return;
                                }
                                cidVod = res.params.origin;
                                cid = res.params.sourceTag;
                                downloadTaskHandler = getDownloadTaskHandler(MOJBrowserActivity.this);

                            } else {
                                cidVod = null;
                                cid = null;
                                downloadTaskHandler = getDownloadTaskHandler(MOJBrowserActivity.this);
                            }
                            // The download receives the two content ids (or nulls), the item and
                            // the quality value looked up by takeoutQuality.
                            downloadTaskHandler.enqueueDownload(cidVod,cid,item,ip,true,false,false);
                            result = "success";
                            reason = "0000000000";
                            response.put("_outputFunc", request.getParam("_outputFunc"));
                            response.put("result", result);
                            response.put("reason", reason);
                        } else {
                            response.put("_outputFunc", request.getParam("_outputFunc"));
                            response.put("result", result);
                            response.put("reason", res.searchMethod);
                        }
                    }
                }
                MOJBrowserActivity.this.replyCallback(null, response);
            }
        }).start();
    }

    /**
     * Retry from the access-restrict dialog: RESTRICT_INIT_DTCP repeats the connection through
     * loggedIn, and RESTRICT_LOGIN repeats startLogin. Any other tag does nothing.
     */
    @Override
    public void onRelogin(String tag) {
        if ("RESTRICT_INIT_DTCP".equals(tag)) {
            connectWithCallback(loggedIn);
        } else if ("RESTRICT_LOGIN".equals(tag)) {
            startLogin();
        }
    }

    /**
     * Forwards the P2P check request through the menu bridge as an icon press.
     */
    public void playP2pRequest() {
        ((MOJApplication)this.getApplication()).getMenuBridge().onMenuIconPressed(p2pCheckRequest, !app.isLoginType());
    }

    @Override
    public void onLogout() {
        loadingDialog.show();
        // Ids accumulate in history until onStatusUpdate clears it. All known devices are then told
        // "LOGOUT" before the title manager and caches are reset. No registered recorder (a null
        // list) counts as none.
        ArrayList<DeviceRecord> devices = ((MOJApplication) this.getApplication()).getItems();
        for (int index = 0; devices != null && index < devices.size(); ++index) {
            history.add(devices.get(index).session.getDeviceId());
        }
        loadDeviceInfo(history, "LOGOUT");
        app.getStatusMonitor().clearAll();
        app.clearPremiumUser();
        app.clearMemKbn();
    }

    /**
     * Opens the side menu drawer again.
     */
    @Override
    public void onMenuDismiss() {
        openSideMenu();
    }

    /**
     * Hands the request to the music control fragment and shows it in place of the web view.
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

    public void onShowDrama() {
        this.showDramaScreen();
    }

    @Override
    public void setMenuEventListener(ConnectionState request) {
        ((MOJApplication) this.getApplication()).getMenuBridge().setCallback(request, this);
    }

    public void onMenuRequested() {
        this.openSideMenu();
    }

    /**
     * Closes the other screens, then opens the drama series list.
     */
    public void onDramaSeriesMenu(ConnectionState request) {
        selectMenu("dev_menu_drama_series");
        showDramaSeries(request);
    }

    public void notifyTransactionDone(String idone) {
        statusMonitor.notifyTransactionDone(idone);
    }

    @Override
    public void onConnectionChanged(ConnectionState request) {
        this.showDlcScreen();
    }

    /**
     * Opens settings with no request.
     */
    public void onSettingsClick() {
        this.showSettings(null);
    }

    /**
     * Closes the EPG overlay and answers the request with error, using errorCode or 3000000002
     * when there is none.
     */
    @Override
    public void onRecordRequested(ConnectionState request, String errorCode) {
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
    public HashMap<String, Object> getThumbnailUrl(final MediaItem item, final ConnectionState request) {
        // A null return means no immediate answer. When busy it means nothing is sent at all. In
        // the asynchronous branch the result arrives later through replyCallback.
        if (busy) {
            return null;
        }
        // While a player is shown, the renderer plays or a download runs, no new fetch starts.
        // Only a cached URL is returned, and without one the reason is 3000000005.
        if (mediaPlayerFragment.isPlayerShown() || dmrController.isPlaying() || downloadTaskHandler.isDownloading()) {
            String uri = thumbnailTaskHandler.getCachedUrl(item);
            if (uri != null) {
                return jsBridge.buildUrlResult(uri, "0000000000", request);
            } else {
                return jsBridge.buildUrlResult(null, "3000000005", request);
            }
        } else {
            // An unknown device gives 1000000002.
            String currentId = request.getParam("deviceId16");
            DeviceRecord record = ((MOJApplication) getApplication()).findItemById(currentId);
            if (record == null) {
                return jsBridge.buildUrlResult(null, "1000000002", request);
            }
            // rec and channel items need MC_RECTHM, tuner items need MC_BCTHM, and other types
            // skip the check.
            if (item.type.equals("rec") || item.type.equals("channel")) {
                if (!record.session.hasDeviceCap("MC_RECTHM")) {
                    return jsBridge.buildUrlResult(null, "3500000001", request);
                }
            } else if (item.type.equals("tuner")) {
                if (!record.session.hasDeviceCap("MC_BCTHM")) {
                    return jsBridge.buildUrlResult(null, "3500000001", request);
                }
            }
            // The thumbnail is fetched asynchronously and delivered to the page through replyCallback.
            deviceScanner.runWhenReady(new Runnable() {
                @Override
                public void run() {
                    // The scanner runs this once ready, and the thumbnail task then reports its
                    // URL and result code to the page.
                    getThumbnailTaskHandler(MOJBrowserActivity.this).requestThumbnail(item, request, new ThumbnailTaskHandler.ResultCallback() {
                        @Override
                        public void onResult(String thumbnailUrl, String resultCode, MediaItem thumbnailItem, ConnectionState thumbnailRequest) {
                            HashMap<String, Object> response = getScriptBridge(MOJBrowserActivity.this).buildUrlResult(thumbnailUrl, resultCode, thumbnailRequest);
                            MOJBrowserActivity.this.replyCallback(null, response);
                        }
                    });
                }
            });
        }
        return null;
    }

    /**
     * Answer to the LOGOUT request from onLogout; history is cleared first so the next logout
     * starts from an empty list.
     */
    @Override
    protected void onStatusUpdate(int flag, String code, String detail) {
        history.clear();
        // In offline mode, flag 1 goes straight to clearLoggedOutState. Any other flag sends an
        // app-exit result and shows the connect error. The mode is then left.
        if (offline) {
            loadingDialog.dismiss();
            if (flag == 1) {
                clearLoggedOutState();
            } else {
                // In offline mode even a success skips onConnectionReady and goes to
                // clearLoggedOutState.
                replyCallback(null, jsBridge.getAppExitResult());
                dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setDialogBuilder(MOJBrowserActivity.this, null);
                    }
                });
                dialogBuilder.setOnCancelListener(dialog -> dialogBuilder = null);
                dialogBuilder.setMessage(getString(R.string.error_message_connect_err));
                dialogBuilder.show();
            }
            offline = false;
        } else if (resumed) {
            if (flag == 1) {
                replyCallback(null, jsBridge.getAppExitSuccess());
                onConnectionReady();
            } else {
                loadingDialog.dismiss();
                replyCallback(null, jsBridge.getAppExitResult());
            }
            resumed = false;
        } else if (flag == 1) {
            onConnectionReady();
        } else {
            loadingDialog.dismiss();
            dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    setDialogBuilder(MOJBrowserActivity.this, null);
                }
            });
            dialogBuilder.setOnCancelListener(dialog -> dialogBuilder = null);
            dialogBuilder.setMessage(getString(R.string.dialog_error_network));
            dialogBuilder.show();
        }
    }

    /**
     * Stores the login error that showLoginError reports; null clears it.
     */
    static void setLoginError(MOJBrowserActivity activity, LoginManager.ErrorInfo error) {
        activity.loginError = error;
    }

    /**
     * Whether the login runs for a device registration, which keeps the login on errors.
     */
    static boolean isRegistration(MOJBrowserActivity activity) {
        return activity.registrationMode;
    }

    /**
     * Reads loginRequired for loggedIn.
     */
    static boolean needsLogin(MOJBrowserActivity activity) {
        return activity.loginRequired;
    }

    /**
     * Starts a full login for loggedIn's background path.
     */
    static void startLoginFlow(MOJBrowserActivity activity) {
        activity.startLogin();
    }

    /**
     * Continues after the login or the device search by loading the portal page.
     */
    static void proceedAfterLogin(MOJBrowserActivity activity) {
        activity.loadMainPage();
    }

    // A play starts: the player view replaces the web view and lists, so that its surface is
    // created. The loading dialog hides itself after loadingTimeout.
    static void showPlayerAndLoading(MOJBrowserActivity activity) {
        activity.showMediaPlayerView();
        activity.showLoadingDialog();
    }

    /**
     * The background executor that the play callbacks run their tasks on.
     */
    static java.util.concurrent.Executor getTaskRunner(MOJBrowserActivity activity) {
        return android.os.AsyncTask.SERIAL_EXECUTOR;
    }

    /**
     * Closes the search list and returns to the web view.
     */
    static void closeSearch(MOJBrowserActivity activity) {
        showSearchScreen(activity);
    }

    static void onSearchCancel(MOJBrowserActivity activity) {
        showSearchScreen(activity);
    }

    /**
     * Shows a result message of a native action in the message dialog over the web view; callers
     * may be on a worker thread.
     */
    static void showMessageOnUiThread(MOJBrowserActivity activity, String message) {
        activity.runOnUiThread(() -> activity.showMessageDialog(message));
    }

    /**
     * Turns reloadContent's early return on or off.
     */
    static void setReloadSuppressed(MOJBrowserActivity activity, boolean suspended) {
        activity.reloadSuppressed = suspended;
    }

    /**
     * Reruns the connect-and-load flow after a delayed resume.
     */
    static void refreshAfterResume(MOJBrowserActivity activity) {
        activity.reloadContent();
    }

    // Returns from the watch-later list to the web view.
    private void resetViewState() {
        showWatchLaterScreen();
    }

    // Returns from the device's export content list to the web view.
    private void enableEpgMenu() {
        showDlcScreen();
    }

    /**
     * Starts the connection again in the mode that reports through loggedIn without a second
     * value.
     */
    private void showLoginScreen() {
        connectAndReport(loggedIn);
    }

    /**
     * Opens the drawer with the current menu entries.
     */
    private void refreshMenu() {
        refreshSideMenu();
    }

    // Asks the connection manager to connect to the recorder again.
    private void updateDeviceState() {
        connectionManager.requestConnect();
    }

    /**
     * Reruns the whole connect-and-load flow; the reconnect alert's OK calls it after
     * requestConnect.
     */
    private void updatePlayerState() {
        reloadContent();
    }

    /**
     * Opens url in an outside app through a view intent.
     */
    private void openPage(String url) {
        openViewIntent(url);
    }

    /**
     * Only the page ids listed in handlePageRequest keep the current screen.
     */
    private void notifyPage(String pageId) {
        handlePageRequest(pageId);
    }

    /**
     * Connects and loads the portal again, as after a login.
     */
    public void reloadPage() {
        reloadContent();
    }

    /**
     * Reruns the connect-and-load flow for onReload.
     */
    private void refreshPage() {
        reloadPage();
    }

    /**
     * Reruns the connect-and-load flow for onRefresh.
     */
    private void restoreWebView() {
        reloadPage();
    }

    /**
     * Cancels notification 1, the same one that clearLoggedOutState cancels.
     */
    private void resetNotifications() {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);
    }

    /**
     * Drops the listener that onCreate registered and tears the web view down.
     */
    private void releaseResources() {
        appContext.removeListener(appStateListener);
        destroyWebView();
    }

    /**
     * The native screen named by key (the keys of the startup "item" parameter) comes up, so the
     * others are dismissed.
     */
    private void setPageTag(String key) {
        dismissOtherScreens(key);
    }

    /**
     * Closes every native screen except the one named by key.
     */
    private void logScreen(String key) {
        dismissOtherScreens(key);
    }

    /**
     * Closes every native screen except the one named by key.
     */
    private void openNamedScreen(String key) {
        dismissOtherScreens(key);
    }

    /**
     * Closes every native screen except the one named by key.
     */
    private void selectMenu(String key) {
        dismissOtherScreens(key);
    }

    /**
     * Closes every native screen except the one named by key; startP2pCheck passes p2p_check.
     */
    private void openStartPageUrl(String key) {
        dismissOtherScreens(key);
    }

    /**
     * Closes every native screen except the one named by the menu item, which onEvent also records
     * as the selected menu item.
     */
    private void applyDeviceSelection(String key) {
        dismissOtherScreens(key);
    }

    // With no key kept, every native screen is dismissed and the web view shows.
    private void showDefaultScreen() {
        dismissOtherScreens(null);
    }

    /**
     * Hides the watch-later list.
     */
    private void hideRecListPanel() {
        showWatchLaterScreen();
    }

    /**
     * Cancels the search list's pending work and hides it.
     */
    private void searchScreenReset() {
        showSearchScreen();
    }

    /**
     * Closes the drama list.
     */
    private void closeOverlay() {
        showDramaScreen();
    }

    /**
     * Hides the rec list and releases its listeners.
     */
    private void refreshHeader() {
        showWebviewHideRecList();
    }

    /**
     * An invalid menu item shows the device password error.
     */
    private void showInvalidDevice() {
        showDevicePasswordError();
    }

    /**
     * A finished device walk or sync loads the main page.
     */
    private void resumePlayback() {
        loadMainPage();
    }

    /**
     * Loads the main page or shows the connect error, depending on dialogShown.
     */
    private void showErrorPage() {
        reloadOrShowError();
    }

    /**
     * A play request goes through the confirm-and-play path.
     */
    private void handleMediaAction(MediaItem item, ConnectionState request, int index) {
        playWithConfirm(item, request, index);
    }

    /**
     * A renderer request goes through the confirm-and-play path.
     */
    private void handleRendererCall(MediaItem item, ConnectionState request, int index) {
        playWithConfirm(item, request, index);
    }

    /**
     * Opens the side menu drawer.
     */
    public void openSideMenu() {
        drawer.openDrawer(listView);
    }

    // The menu entries were rebuilt, so the drawer opens with them.
    private void refreshSideMenu() {
        openSideMenu();
    }

    /**
     * A screen's menu button: the press goes through the menu bridge, to the page when online.
     */
    public void openSideMenu(ConnectionState state) {
        playOnRenderer(state);
    }

    // The renderer's event watching runs while the activity is started.
    private void startObserving() {
        jsBridge.resumeApp();
    }

    /**
     * Pauses the bridge's watching while the activity is stopped.
     */
    private void stopObserving() {
        jsBridge.pauseApp();
    }

    /**
     * Goes on in offline mode (the mode isInBackground reports) with the offline start screen.
     */
    @Override
    public void onUseOfflineMode() {
        app.setInBackground();
        openStartupScreen();
    }

    /**
     * Runs the check again from the running page.
     */
    @Override
    public void onRetry() {
        startP2pCheckExec();
    }

    /**
     * A contentId is passed on as the play index.
     */
    @Override
    public void onPlayItem(MediaItem item, int contentId) {
        playItem(item, contentId);
    }

    /**
     * A programme was tapped in the EPG: its detail page loads, and the EPG closes once it has
     * loaded, as for onSearchRequested.
     */
    @Override
    public void onDateChanged(String detailUrl) {
        webView.loadUrl(detailUrl);
        epgVisible = true;
    }

    /**
     * Hides the watch-later list.
     */
    @Override
    public void refresh() {
        showWatchLaterScreen();
    }

    @Override
    public void onDrawerStateChanged(int newState) { }

    // Back from the running check (page state 1) returns to the start page.
    private void showDeviceList() {
        showStartPage();
    }

    // Back from the result page (page state 2) returns to the start page.
    private void showWatchLaterPage() {
        showStartPage();
    }

    // A page-state request while the check runs moves on to the result page.
    private void hideDeviceList() {
        showResultPage();
    }

    /**
     * Reruns the connect-and-load flow.
     */
    @Override
    public void openRendererChooser() {
        reloadPage();
    }

    /**
     * Only onActivityResumed acts. When updateResumeFlags set backPressed, any resume of an app
     * activity clears it and, unless a player is shown or a download runs, reloads this activity's
     * content one second later on the main looper.
     */
    public class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        /**
         * Lifts reloadSuppressed first, or reloadContent would return without doing anything.
         */
        private void onResumeDelayed() {
            setReloadSuppressed(MOJBrowserActivity.this, false);
            MOJBrowserActivity.refreshAfterResume(MOJBrowserActivity.this);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (MOJBrowserActivity.isBackPressed(MOJBrowserActivity.this)) {
                setReady(MOJBrowserActivity.this, false);
                if (!getMediaPlayer(MOJBrowserActivity.this).isPlayerShown() && !getDownloadTaskHandler(MOJBrowserActivity.this).isDownloading()) {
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
