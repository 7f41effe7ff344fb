package com.zennolor.avc.diga.main.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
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
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.utility.MOJWebView;
import com.zennolor.avc.diga.moj.R;
import app.auth.LoginManager;
import app.connection.ConnectionManager;
import app.device.DeviceRecord;
import app.dlc.DownloadTaskHandler;
import app.dlna.control.DeviceScanner;
import app.parse.ContentItem;
import app.parse.MediaItem;
import app.parse.RendererBridge;
import app.remote.RecordingResponseParser;
import app.thumbnail.ThumbnailTaskHandler;
import app.ui.AccessRestrictDialog;
import app.ui.AppUtils;
import app.ui.LoadingDialog;
import app.ui.LogoutDialog;
import app.ui.MenuBridge;
import app.ui.MessageDialog;
import app.ui.ProgressWebViewClient;
import app.ui.fragment.StartFragment;
import app.ui.fragment.SubMenuFragment;
import dmr.control.DmrController;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

public class MOJBrowserActivity extends BaseActivity
		implements RendererBridge.Controller, SettingFragment.SettingListener, MOJMediaPlayerFragment.PlaybackListener,
		DeviceDetailFragment.DeviceSelectionListener, EulaFragment.EulaListener, WatchLaterFragment.WatchLaterController,
		DownloadContentsFragment.ContentActionListener, EPGFragment.EPGActionListener,
		BaseP2pCheckFragment.P2pCheckListener, MenuBridge.MenuBridgeCallback, DrawerLayout.DrawerListener,
		AllDownloadContentsFragment.ContentsListener, MusicControlFragment.ControlListener,
		RecListFragment2.RecListListener, RecListFragment.RecActionListener,
		LogoutDialog.LogoutListener, AccessRestrictDialog.AccessRestrictListener {

	private static final String TAG;
	private MOJWebView webView;

	private boolean contentReady;
	private RendererBridge jsBridge;
	private DownloadTaskHandler database;
	private ThumbnailTaskHandler connectionManager;

	private ConnectionManager downloadManager;

	private SettingFragment headerFragment;
	private int pageState;

	private BaseP2pCheckFragment.CheckResult p2pState;
	private AlertDialog.Builder dialogBuilder;

	private View.OnTouchListener touchListener;

	private long lastPlayTime;

	private boolean destroyed;
	private boolean backPressed;
	private String pendingUrl;
	private boolean errorShown;
	private ConnectionManager.StatusListener downloadListener;
	private boolean loginRunning;
	private AlertDialog loadingDialog;

	private DownloadTaskHandler.ProgressListener deviceInfo;
	private MOJMediaPlayerFragment mediaPlayerFragment;

	private boolean dialogShown;
	private boolean busy;

	private ContentItem pendingArgs;
	private MessageDialog session;
	private LoadingDialog progressDialog;
	private Handler taskHandler;
	private AccessRestrictDialog clientManager;
	private MOJApplication application;
	private DeviceScanner devicePrefs;
	private Runnable dismissTask;
	private Handler backgroundHandler;
	private AlertDialog alertDialog;
	private DrawerLayout drawer;
	private ListView listView;
	private DmrController sessionStore;
	private LogoutDialog settingsListener;
	private AlertDialog confirmDialog;
	boolean epgVisible;

	boolean loginRequired;

	static boolean checkAccessRestriction(MOJBrowserActivity activity) {
		return activity.checkAccessRestriction();
	}

	private void initWebView() {
		webView = findViewById(R.id.moj_webview);
		webView.setBackgroundColor(Color.WHITE);
		webView.setFullScreenLayout((FrameLayout) findViewById(R.id.layout_fullscreen));
		webView.setOnTouchListener(touchListener);
		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		WebSettings webSettings = webView.getSettings();
		webSettings.setTextZoom(100);
		String userAgent = webSettings.getUserAgentString();
		userAgent = userAgent + AppUtils.getUserAgentSuffix(this);
		webSettings.setUserAgentString(userAgent);

		ProgressWebViewClient client = new ProgressWebViewClient() {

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
					MOJBrowserActivity.getPageController(MOJBrowserActivity.this).dismiss();
				}
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
										String description, String failingUrl) {
				if (!contentReady) {
					MOJBrowserActivity.getApp(MOJBrowserActivity.this).setInBackground();
					MOJBrowserActivity.setErrorShownFlag(MOJBrowserActivity.this, false);
					showLoginScreen();
				} else {
					showConnectError(getResources().getString(R.string.error_message_connect_err));
				}
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (MOJBrowserActivity.isDestroyed(MOJBrowserActivity.this)) {
					return true;
				} else if (url.startsWith("mojif:")) {
					try {
						url = URLDecoder.decode(url, "UTF-8");
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
					if (url.startsWith("mojif://loadScript")) {
						MOJBrowserActivity.this.injectAssetScript("moj/mojIf.js");
						return true;
					}
					MOJBrowserActivity.handleScriptCall(MOJBrowserActivity.this, url.substring(6));
					return true;
				}
				return super.shouldOverrideUrlLoading(view, url);
			}
		};
		client.setProgressBar(findViewById(R.id.moj_webview_loading));
		webView.setWebViewClient(client);
		destroyed = false;
	}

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

	private void startP2pCheck() {
		openStartPageUrl("p2p_check");
		downloadManager.detach(this);
		showStartPage();
	}

	static void enableEpgMenu(MOJBrowserActivity activity) {
		activity.enableEpgMenu();
	}

	private void updateResumeFlags(int status) {
		if (status == 2) {
			lastPlayTime = System.currentTimeMillis();
		} else if (status == 1) {
			long currentTime = System.currentTimeMillis();
			if (lastPlayTime != 0 && (currentTime > lastPlayTime + (30 * 60 * 1000))) {
				if (!dialogShown)
					return;
			} else {
				if (application.isInBackground())
					return;
				String userName = this.application.getUserName();
				String token = this.application.getPassword();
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
		StartFragment fragment = new StartFragment();

		attachP2pCheckFragment(fragment);

	}

	static void showWebviewHideRecList(MOJBrowserActivity activity) {
		activity.showWebviewHideRecList();
	}

	private void reloadOrShowError() {
		if (dialogShown) {
			loadMainPage();
		} else {
			showConnectError(getString(R.string.error_message_connect_err));
		}
	}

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
			dialogBuilder.setMessage(getString(R.string.error_device_password_invalid));
			dialogBuilder.show();
		}
	}

	static void resetViewState(MOJBrowserActivity activity) {
		activity.resetViewState();
	}

	private void checkLoginStatus() {
		RecordingResponseParser.ParseResult info = remoteParser.getLoginStatus();
		if (info == null || info.status.equals("NG")) {
			dialogShown = false;
		}

		runOnUiThread(() -> reloadOrShowError());
	}

	static void injectAssetScript(MOJBrowserActivity activity, String path) {
		activity.injectAssetScript(path);
	}

	public interface ActionCallback {
		void onComplete();

		void onProceed();

		void onCancel();
	}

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

	private void onErrorDialogOk(DialogInterface arg0, int arg1) {
		if (contentReady) {
			openLoginSelect();
		} else if (((MOJApplication) getApplication()).findSelectedItem() != null) {
			application.setInBackground();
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

	private void onLoginGuidanceOk(LoginManager.ErrorInfo error, DialogInterface arg0, int arg1) {
		runOnUiThread(() -> onLoginErrorRetry(error));
	}

	static void showConnectError(MOJBrowserActivity activity, String message) {
		activity.showConnectError(message);
	}

	private void clearLoggedOutState() {
		application.resetPlayback();
		application.clearModel();
		application.selectAllItems();
		application.setNetworkFlag(false);
		database.resetDownloads();
		clearSession();
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);
		progressDialog.dismiss();
		openLoginSelect();
	}

	private void loadMainPage() {
		if (this.pendingUrl != null) {
			String id = ((MOJApplication) getApplication()).getCurrentModel();
			this.pendingUrl = this.pendingUrl + "&onetimekey=" + id;
			webView.loadUrl(this.pendingUrl);
		} else {
			DeviceRecord item = ((MOJApplication) getApplication()).findSelectedItem();
			String id = ((MOJApplication) getApplication()).getUserId() + "&id=" + AppUtils.sha1Hex(item.info.getId());
			webView.loadUrl(id);
		}

		((MOJApplication) getApplication())
				.setNetworkFlag(true);
		devicePrefs.resume();
		if (!contentReady) {
			reloadContentPage();
		}
	}

	static void showLoginError(MOJBrowserActivity activity, LoginManager.ErrorInfo error) {
		activity.showLoginError(error);
	}

	private void onSessionCheckResult(int code) {
		if (code == 0) {
			database.cancelAllThen(false, () -> clearLoggedOutState());
		} else {
			this.progressDialog.dismiss();
			showInductionError(getString(R.string.induction_login_error_other));
		}
	}

	static void updateDeviceState(MOJBrowserActivity activity) {
		activity.updateDeviceState();
	}

	static void updatePlayerState(MOJBrowserActivity activity) {
		activity.updatePlayerState();
	}

	static void handleContentRequest(MOJBrowserActivity activity, String request, ContentItem item) {
		activity.handleContentRequest(request, item);
	}

	private void clearAppData() {
		((MOJApplication) getApplication()).resetPlayback();
		((MOJApplication) getApplication()).selectAllItems();
		((MOJApplication) getApplication()).setNetworkFlag(false);
		this.replyToScript(null, jsBridge.getStatusMap());
		openLoginSelect();
	}

	static void showLoginScreen(MOJBrowserActivity activity) {
		activity.showLoginScreen();
	}

	private boolean playWithConfirm(MediaItem item, ContentItem deviceItem, int mode) {
		checkBeforePlay(item, mode, new PlayItemCallback(this, item, deviceItem, mode));
		return true;
	}

	static void loadMainPage(MOJBrowserActivity activity) {
		activity.loadMainPage();
	}

	static boolean playWithConfirm(MOJBrowserActivity activity, MediaItem item, ContentItem deviceItem, int mode) {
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

	static DeviceScanner getScanner(MOJBrowserActivity activity) {
		return activity.devicePrefs;
	}

	private void openSearchScreen() {
		showSearchScreen();
	}

	private void openViewIntent(String url) {
		startActivity(AppUtils.createViewIntent(url));
	}

	static Handler getTaskHandler(MOJBrowserActivity activity) {
		return activity.taskHandler;
	}

	private void openAllDlcScreen() {
		showAllDlcScreen();
	}

	private void resetAllState() {
		busy = true;
		pendingUrl = null;
		pendingArgs = null;
		database.removeProgressListener(deviceInfo);
		deviceInfo = null;
		if (drawer.C(listView)) {
			drawer.d(listView);
		}
		Dialog confirm = this.confirmDialog;
		if (confirm != null) {
			confirm.cancel();
			this.confirmDialog = null;
		}
		Dialog loading = loadingDialog;
		if (loading != null) {
			loading.cancel();
			loadingDialog = null;
		}
		MessageDialog message = this.session;
		if (message != null) {
			message.dismiss();
			this.session = null;
		}
		DialogFragment logoutFragment = settingsListener;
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
		DialogFragment restrictFragment = clientManager;
		if (restrictFragment != null) {
			restrictFragment.dismissAllowingStateLoss();
			clientManager = null;
		}
		backgroundHandler.removeCallbacks(dismissTask);
		if (headerFragment != null) {
			Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_submenu);
			if (fragment != null && fragment instanceof SubMenuFragment) {
				SubMenuFragment subMenu = (SubMenuFragment) fragment;
				if (subMenu.isOpen()) {
					subMenu.close();
				}
			}
		}
		MOJMediaPlayerFragment player = mediaPlayerFragment;
		if (player != null && player.isPlaybackReady()) {
			mediaPlayerFragment.stopPlayback();
			onPlaybackStopped();
		}
		resetNotifications();
		resetViewStateNow();
		hideEpg();
		openAllDlcScreen();
		onMusicControlOpen();
		refreshWebviewLayout();
		showDramaListScreen();
		openSearchScreen();
		devicePrefs.pause();
		jsBridge.reset();
		sessionStore.release();
		progressDialog.dismiss();
		downloadManager.removeStatusListener(downloadListener);
		downloadManager.detach(this);
		releaseResources();
	}

	static ConnectionManager getDownloadManager(MOJBrowserActivity activity) {
		return activity.downloadManager;
	}

	private void startLogin() {
		loginRunning = true;
		application.getSettingsStore().login(this, false, new LoginManager.LoginCallback() {

			private void showErrorAndDismiss(LoginManager.ErrorInfo error) {
				MOJBrowserActivity.getPageController(MOJBrowserActivity.this).dismiss();
				MOJBrowserActivity.showLoginError(MOJBrowserActivity.this, error);
			}

			private void dismissLoading() {
				MOJBrowserActivity.getPageController(MOJBrowserActivity.this).dismiss();
			}

			private void showLoading() {
				MOJBrowserActivity.getPageController(MOJBrowserActivity.this).show();
			}

			@Override
			public void onLoginSuccess(String returnedUserId, boolean errorDeploy) {
				MOJBrowserActivity.setBusyFlag(MOJBrowserActivity.this, false);
				if (errorDeploy) {
					runOnUiThread(() ->
							dismissLoading()

					);
					MOJBrowserActivity.this.onLoginCompleted();
				} else {
					runOnUiThread(() ->
							showLoading()
					);

					String userId = null;
					DeviceRecord selectedItem = ((MOJApplication) getApplication())
							.findSelectedItem();
					if (MOJBrowserActivity.this.contentReady && selectedItem != null) {
						userId = selectedItem.info.getId();
					}
					MOJBrowserActivity.this.relayNotice(returnedUserId, userId);
				}
			}

			@Override
			public void onLoginError(LoginManager.ErrorInfo error) {
				MOJBrowserActivity.setBusyFlag(MOJBrowserActivity.this, false);
				runOnUiThread(() ->
						showErrorAndDismiss(error)
				);
			}
		});
	}

	private void checkBeforePlay(MediaItem item, int mode, ActionCallback callback) {
		if (busy)
			return;
		if (!mediaPlayerFragment.isPlaybackReady() && !connectionManager.isReady()) {
			if (database.isDownloading()) {
				if (session == null) {
					session = new MessageDialog(MOJBrowserActivity.this,
							getString(R.string.alert_cancel_download_for_play),
							new CancelDownloadCallback(this, item, callback));
					session.show();
				} else
					callback.onCancel();
			} else {
				selectRendererDevice(item);
				callback.onComplete();
			}
		} else {
			callback.onProceed();
		}
	}

	static DownloadTaskHandler getDatabase(MOJBrowserActivity activity) {
		return activity.database;
	}

	private void handleBridgeCommand(String scriptData) {
		ContentItem spark = new ContentItem(scriptData);
		HashMap<String, Object> returnValue = null;
		String callMethod = spark.getValue("_className");
		if ("mojIf".equals(callMethod))
			returnValue = this.jsBridge.dispatchMethod(spark);

		if (returnValue != null) {
			this.replyToScript(null, returnValue);
		}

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

	private void reloadContentPage() {
		errorShown = false;
		loadStartPage();
	}


	private void selectRendererDevice(MediaItem item) {
		if (!((MOJApplication) getApplication()).findSelectedItem()
				.info.getId().equals(item.deviceId)) {
			DeviceRecord newItem =
					((MOJApplication) getApplication())
							.findItemById(item.deviceId);
			downloadManager.selectDevice(this, newItem);
		}
	}

	static boolean isContentReady(MOJBrowserActivity activity) {
		return activity.contentReady;
	}

	private boolean checkAccessRestriction() {
		long time = ((MOJApplication) getApplication()).getLastSyncTime();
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
			switch (((MOJApplication) getApplication()).getRetryCount()) {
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

}
