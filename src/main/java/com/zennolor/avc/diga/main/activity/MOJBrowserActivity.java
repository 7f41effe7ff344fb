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

import androidx.drawerlayout.widget.DrawerLayout;

import app.auth.LoginManager;
import config.AppConfig;
import app.connection.ConnectionManager;
import core.AppContext;
import core.DeviceRecord;
import app.dlc.DownloadTaskHandler;
import app.dlna.control.DeviceDescription;
import app.dlna.control.DeviceScanner;
import dmr.control.DmrController;
import parse.ContentItem;
import parse.MediaItem;
import app.parse.RendererBridge;
import app.parse.SearchDeviceTask;
import app.remote.TransactionMonitor;
import app.thumbnail.ThumbnailTaskHandler;
import app.ui.AccessRestrictDialog;
import ui.ConfirmDialog;
import ui.LoadingDialog;
import app.ui.LogoutDialog;
import app.ui.MenuBridge;
import app.ui.SideMenuAdapter;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.utility.MOJWebView;
import com.zennolor.avc.diga.main.utility.SwipeAndShareView;
import com.zennolor.avc.diga.moj.R;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosts the web view and the native fragments around it. Each implemented interface is a listener
 * that one of those fragments or dialogs calls back into.
 */
public class MOJBrowserActivity extends BaseActivity implements RendererBridge.Controller,
		SettingFragment.SettingListener, MOJMediaPlayerFragment.PlaybackListener,
		DeviceDetailFragment.DeviceSelectionListener,
		EulaFragment.EulaListener, WatchLaterFragment.WatchLaterController,
		DownloadContentsFragment.ContentActionListener, EPGFragment.EPGActionListener,
        BaseP2pCheckFragment.P2pCheckListener, MenuBridge.MenuBridgeCallback,
		DrawerLayout.DrawerListener, AllDownloadContentsFragment.ContentsListener,
		MusicControlFragment.ControlListener,RecListFragment2.RecListListener,
		RecListFragment.RecActionListener, LogoutDialog.LogoutListener, AccessRestrictDialog.AccessRestrictListener {

	/**
	 * Holds the names of the page-side functions read from the request's "onComplete",
	 * "onProgress" and "onError" keys. jsArgs keeps the source item, not the args the names came
	 * from.
	 */
	private class ScriptCallbacks {
		ContentItem jsArgs;
		String completeFunc = null;
		String onProgressName = null;
		String errorFunc = null;

		public ScriptCallbacks(ContentItem src, ContentItem args) {
			jsArgs = src;
			completeFunc = args.getString("onComplete");
			onProgressName = args.getString("onProgress");
			errorFunc = args.getString("onError");
		}
	}

	private final static String TAG6 = "MOJBrowserActivity";
	private SwipeAndShareView swipeAndShareView;
	private MOJWebView webView;
	private final int fragmentId = 1000;
	private MOJApplication app4 = null;
	private ThumbnailTaskHandler connectionManager = null;
	private DmrController sessionStore = null;
	private DownloadTaskHandler database = null;
	private ConnectionManager downloadManager = null;
	private DeviceScanner devicePrefs = null;
	private TransactionMonitor messageDialog = null;
	private AppContext eventHelper = null;
	private BaseApiRequest lifecycleCallbacks = null;
	private boolean busy = false;
	private boolean destroyed = false;
	private boolean dialogShown = false;
	private boolean deviceDetailOpen = false;
	private boolean pendingRedirect = false;
	private LoginManager.ErrorInfo currentDevice = null;
	private boolean backPressed = false;
	private long lastPlayTime = 0;
	private LoadingDialog loadingDialog2 = null;
	private MOJMediaPlayerFragment mediaPlayerFragment = null;
	private SettingFragment headerFragment = null;
	private DeviceDetailFragment deviceDetailFragment = null;
	private EulaFragment menuFragment = null;
	private WatchLaterFragment settingFragment = null;
	private DownloadContentsFragment dlcFragment = null;
	private AllDownloadContentsFragment allDlcFragment = null;
	private EPGFragment epgFragment = null;
	private BaseP2pCheckFragment p2pCheckFragment = null;
	private MusicControlFragment musicControlFragment = null;
	private RecListFragment2 recListFragment = null;
	private RecListFragment dialogFragment = null;
	private RecordListFragment deviceListFragment = null;
	private final String rendererTag = "-1";
	private ArrayList<DeviceRecord> items = null;
	private RendererBridge jsBridge = null;
	private boolean menuVisible = false;
	private boolean contentReady = false;
	private boolean offline = false;
	private boolean resumed = false;
	private boolean errorShown = false;
	private String pendingUrl = null;
	private String pendingTitle = null;
	private AlertDialog.Builder dialogBuilder3 = null;
	private ConfirmDialog session = null;
	private ArrayList<String> history = new ArrayList<String>();
	private ContentItem pendingArgs = null;
	private int pageState = 0;
	private BaseP2pCheckFragment.CheckResult p2pState = null;
	private ContentItem p2pCheckRequest = null;
	boolean epgVisible = false;
	boolean loginRequired = false;
	private DrawerLayout drawer = null;
	private ListView listView = null;
	private SideMenuAdapter recListAdapter = SideMenuAdapter.getInstance();
	private AlertDialog loadingDialog = null;
	private LogoutDialog settingsListener = null;
	private AlertDialog alertDialog = null;
	private DownloadTaskHandler.ProgressListener deviceInfo = null;
	private boolean inputLocked = false;

	public BaseActivity.LoggedIn loggedIn = new BaseActivity.LoggedIn() {

		private void reloadAfterLogout() {
			MOJBrowserActivity.callReloadPage(MOJBrowserActivity.this);
		}

		// Result 0 clears the current error and reloads one second later on the main looper. Any
		// other result dismisses the page controller and shows the generic login error instead.
		private void onLogoutComplete(int result) {
			if (result == 0) {
				MOJBrowserActivity.setCurrentError(MOJBrowserActivity.this, null);
				// give the logout a moment to settle before reloading
				new Handler(Looper.getMainLooper()).postDelayed(() -> reloadAfterLogout(), 1000L);
			} else {
				MOJBrowserActivity.getPageController(MOJBrowserActivity.this).dismiss();
				MOJBrowserActivity.this.showAlert(
						MOJBrowserActivity.this.getString(R.string.induction_login_error_other));
			}
		}

		@Override
		public void onComplete(boolean success, String detail, String errorCode) {
			// The result can arrive after the activity is gone, so nothing is touched then.
			if (MOJBrowserActivity.isActivityDestroyed(MOJBrowserActivity.this)) {
				return;
			}

			// The error time is recorded on every failure, before any message is chosen.
			if (!success) {
				((MOJApplication) MOJBrowserActivity.this.getApplication()).setLastErrorTime(System.currentTimeMillis());
				String message;
				// Outside registration, the three F301 codes open the access-restrict dialog and
				// return without the error dialog. The default and null cases also clear the
				// stored login and the login state. During registration every code maps to a
				// message and the login is kept.
				if (!MOJBrowserActivity.isRegistration(MOJBrowserActivity.this)) {
					if (errorCode != null) {
						// The anchor opening is passed with "</a>" as the two format arguments, so
						// the message wraps its link text around the info page URL.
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
						default:
							MOJBrowserActivity.getApp(MOJBrowserActivity.this).clearLoginInfo();
							MOJBrowserActivity.setLoginState(MOJBrowserActivity.this, false);
							message = MOJBrowserActivity.this.getString(R.string.dialog_error_network);
							break;
						}
					} else {
						MOJBrowserActivity.getApp(MOJBrowserActivity.this).clearLoginInfo();
						MOJBrowserActivity.setLoginState(MOJBrowserActivity.this, false);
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
				MOJBrowserActivity.this.showErrorDialog(message);
				return;
			}

			// While in the background, a stored selected item restarts the login flow; without
			// one, only a connection error message is shown.
			if (MOJBrowserActivity.getApp(MOJBrowserActivity.this).isInBackground()) {
				if (((MOJApplication) MOJBrowserActivity.this.getApplication()).findSelectedItem() != null) {
					MOJBrowserActivity.startLoginFlow(MOJBrowserActivity.this);
				} else {
					MOJBrowserActivity.showMessage(MOJBrowserActivity.this,
							MOJBrowserActivity.this.getResources().getString(R.string.error_message_connect_err));
				}
				return;
			}

			// With no active session, nothing is reloaded unless registration or needsLogin
			// applies. A re-login error logs out first, and the reload then waits for
			// onLogoutComplete. Otherwise the error is cleared and the page reloads at once.
			if (!MOJBrowserActivity.isSessionActive(MOJBrowserActivity.this)) {
				if (MOJBrowserActivity.isRegistration(MOJBrowserActivity.this)) {
					MOJBrowserActivity.this.startRegistration();
					return;
				}
				if (MOJBrowserActivity.needsLogin(MOJBrowserActivity.this)) {
					LoginManager stor = MOJBrowserActivity.getApp(MOJBrowserActivity.this).getSettingsStore();
					if (MOJBrowserActivity.getPendingMessage(MOJBrowserActivity.this) != null
							&& stor.isReloginError(MOJBrowserActivity.getPendingMessage(MOJBrowserActivity.this).getErrorKey())) {
						MOJBrowserActivity.getPageController(MOJBrowserActivity.this).show();
						stor.logout(MOJBrowserActivity.this, result -> onLogoutComplete(result));
					} else {
						MOJBrowserActivity.setCurrentError(MOJBrowserActivity.this, null);
						MOJBrowserActivity.getPageController(MOJBrowserActivity.this).show();
						MOJBrowserActivity.callReloadPage(MOJBrowserActivity.this);
					}
				}
				return;
			}

			// With a selected item the post-login steps run; with none, device registration opens.
			if (((MOJApplication) MOJBrowserActivity.this.getApplication()).findSelectedItem() != null) {
				MOJBrowserActivity.getApp(MOJBrowserActivity.this).getUserAgent();
				MOJBrowserActivity.proceedAfterLogin(MOJBrowserActivity.this);
			} else {
				MOJBrowserActivity.this.openDeviceRegist();
			}
		}
	};

	// starts a device search for the URL carried in the message
	private Handler searchHandler = new Handler() {
		// message.obj must be the device location URL as a String.
		@Override
		public void handleMessage(Message message) {
			String url = (String) message.obj;
			new SearchDeviceTask(MOJBrowserActivity.this.getApplicationContext(), url, null, null,
					MOJBrowserActivity.getSearchCallback(MOJBrowserActivity.this)).execute(new Void[0]);
		}
	};

	private AccessRestrictDialog accessRestrictDialog = null;
	private int loadingTimeout = 5000;
	private Handler timeoutHandler = new Handler();

	private Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			MOJBrowserActivity.getPageController(MOJBrowserActivity.this).dismiss();
		}
	};

	/**
	 * Status 1 connects the found device. Any other status walks the remembered device records one
	 * search at a time.
	 */
	private SearchDeviceTask.SearchCallback deviceSearchCallback = new SearchDeviceTask.SearchCallback() {

		@Override
		public void onSearchResult(SearchDeviceTask task, Integer status,
				String parsedUrl, String rawUrl, String title,
				DeviceDescription device, Object carrier, Object callback) {
			if (MOJBrowserActivity.isActivityDestroyed(MOJBrowserActivity.this)) {
				return;
			}
			if (status.intValue() == 1) {
				String modelName = device.getModelName();
				String serialNumber = device.getSerialNumber();
				MOJBrowserActivity activity = MOJBrowserActivity.this;
				activity.connectDevice(MOJBrowserActivity.isRegistration(activity), title, modelName, serialNumber, null);
			} else {
				if (MOJBrowserActivity.getDeviceRecords(MOJBrowserActivity.this) != null
						&& MOJBrowserActivity.getDeviceRecords(MOJBrowserActivity.this).size() != 0) {
					// try the next remembered device, if any
					MOJBrowserActivity.getDeviceRecords(MOJBrowserActivity.this).remove(0);
					if (MOJBrowserActivity.getDeviceRecords(MOJBrowserActivity.this).size() != 0) {
						Message message = Message.obtain();
						message.obj = ((DeviceRecord) MOJBrowserActivity.getDeviceRecords(MOJBrowserActivity.this).get(0)).device.getLocationUrl();
						MOJBrowserActivity.getSearchHandler(MOJBrowserActivity.this).sendMessage(message);
						return;
					}
					// With the list used up, it is cleared and login continues without a device. A
					// null or already empty list skips straight to that step.
					MOJBrowserActivity.setDeviceRecords(MOJBrowserActivity.this, null);
					MOJBrowserActivity.proceedAfterLogin(MOJBrowserActivity.this);
					return;
				}
				MOJBrowserActivity.proceedAfterLogin(MOJBrowserActivity.this);
			}
		}
	};

	private AppContext.StateListener appStateListener = state -> onAppStateChanged(state);

	private ConnectionManager.ConnectionListener connectionListener = new ConnectionManager.ConnectionListener() {
		@Override
		public void onStateChanged(int state, String message, int extra) {
			// While the player fragment is locked, connection updates are dropped, not queued.
			if (MOJBrowserActivity.getMediaPlayerFragment(MOJBrowserActivity.this).isLocked()) {
				return;
			}
			if (MOJBrowserActivity.getScriptBridge(MOJBrowserActivity.this) != null) {
				String status = MOJBrowserActivity.this.resolveStatus(state);
				// States that resolveStatus does not map produce no reply to the page.
				if (status != null) {
					HashMap<String, Object> result = MOJBrowserActivity.getScriptBridge(MOJBrowserActivity.this)
							.buildConnectionResult("success", status, message);
					MOJBrowserActivity.this.replyToPage(null, result);
				}
			}
		}
	};

	private SearchDeviceTask.SearchCallback cardCallback = new SearchDeviceTask.SearchCallback() {

		@Override
		public void onSearchResult(SearchDeviceTask task, Integer status,
				String parsedUrl, String rawUrl, String title,
				DeviceDescription device, Object carrier, Object callback) {
			// The search's callback object must be the ContentItem that asked for it; it is echoed
			// back in the reply.
			ContentItem args = (ContentItem) callback;
			HashMap<String, Object> result = MOJBrowserActivity.getScriptBridge(MOJBrowserActivity.this)
					.buildStatusMap("success", MOJBrowserActivity.this.resolveStatus(status),
					parsedUrl, args, null);
			MOJBrowserActivity.this.replyToPage(null, result);
		}
	};

	private SwipeAndShareView.EventListener swipeListener = new SwipeAndShareView.EventListener() {

		@Override
		public void onShow() {
		}

		@Override
		public void onSelect(int count, int serial, Object object) {
			ContentItem args = (ContentItem) object;
			MediaItem target = new MediaItem();
			// Args that MediaItem rejects still get a reply, but with a null id.
			if (target.accept(args.toString()) == false) {
				target = null;
			}
			HashMap<String, Object> result = MOJBrowserActivity.getScriptBridge(MOJBrowserActivity.this)
					.buildCtrlResult(args, count, serial);
			MOJBrowserActivity.this.replyToPage(target != null ? target.info.id : null, result);
		}

		@Override
		public void onHide() {
		}
	};

	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// Web view touches go to the swipe view first. They are consumed only while it is
			// active; otherwise the web view gets them as well.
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

	private TransactionMonitor.TransactionListener requestHandler = new TransactionMonitor.TransactionListener() {

		@Override
		public void onTransactionsUpdated(
				ArrayList<TransactionMonitor.TransactionRecord> touchArea) {
			// These defaults hold unless building the events throws. Then the reply is error /
			// 3000000005 with no transactionEvents, since the array is put only after the loop
			// finishes. A null tran.result also lands there.
			String result = "success";
			String reason = "0000000000";
			HashMap<String, Object> param = new HashMap<String, Object>();
			try {
				JSONArray trans = new JSONArray();
				for (int i=0; i<touchArea.size(); ++i) {
					JSONObject ev = new JSONObject();
					TransactionMonitor.TransactionRecord tran = touchArea.get(i);
					ev.put("type", "transaction_event_complete");
					ev.put("status", tran.oldFlag == true ? "1" : "0");
					ev.put("job", tran.job);
					ev.put("tranId", tran.id);
					// Only an exact "OK" counts as success; any other result is passed on as
					// errmsg.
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
			MOJBrowserActivity.this.replyToPage(MOJBrowserActivity.getCurrentUrl(MOJBrowserActivity.this), param);
		}

		@Override
		public void onRefresh() {
			// Here the reply starts as error and flips to success only once the event array is
			// built.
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
			MOJBrowserActivity.this.replyToPage(MOJBrowserActivity.getCurrentUrl(MOJBrowserActivity.this), param);
		}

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
			MOJBrowserActivity.this.replyToPage(MOJBrowserActivity.getCurrentUrl(MOJBrowserActivity.this), param);
		}
	};

	private String currentUrl = null;
	private AlertDialog noticeDialog = null;

	/**
	 * The static call* and get* helpers let the anonymous listeners above reach this activity's
	 * members.
	 */
	static void callOpenPage(MOJBrowserActivity activity, String value) {
		activity.openPage(value);
	}

	/**
	 * The fragment is committed asynchronously and its container starts GONE, so nothing shows
	 * until the container is made visible.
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
	 * replace keeps a single check fragment in the container. executePendingTransactions runs the
	 * commit now, so the fragment is attached before its container turns visible.
	 */
	private void attachP2pCheckFragment(BaseP2pCheckFragment fragment) {
		p2pCheckFragment = fragment;
		fragment.setListener(this);

		FragmentManager fm = this.getFragmentManager();

		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.fragment_p2pcheck, fragment);
		ft.commit();

		fm.executePendingTransactions();

		FrameLayout fl = (FrameLayout) findViewById(R.id.fragment_p2pcheck);
		fl.setVisibility(View.VISIBLE);
	}

	static void callReloadPage(MOJBrowserActivity activity) {
		activity.reloadPage();
	}

	private void setupRecList() {
		FragmentManager fm = this.getFragmentManager();

		recListFragment = new RecListFragment2();
		recListFragment.setRecListListener(this);

		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.fragment_reclist, recListFragment);
		ft.commit();

		FrameLayout fl = (FrameLayout) findViewById(R.id.fragment_reclist);
		fl.setVisibility(View.GONE);
	}

	/**
	 * pageState 0, 1 and 2 select the default page, the device list and the watch-later page;
	 * other values do nothing.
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

		settingFragment = new WatchLaterFragment();
		settingFragment.setController(this);

		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.fragment_wal, settingFragment);
		ft.commit();

		FrameLayout fl = (FrameLayout) findViewById(R.id.fragment_wal);
		fl.setVisibility(View.GONE);
	}

	/**
	 * Unlike dispatchPageState, state 0 does nothing here, 1 hides the device list and 2 returns
	 * to the default page.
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
}
