/*
 * Lets the user choose between logging in and continuing without a login, and also opens the EULA,
 * ID registration and support pages. A login tap calls LoginManager.login, or first logs out and
 * retries after a delay when the previous error needs a fresh session. A successful login either
 * opens the account switch screen (migration) or hands the account and an optional device serial
 * to runWhenReady. The base class then reports back through onPairingResult, onFolderResult and
 * onStatusUpdate, which chain into logout, download cancellation and state clearing. The loading
 * dialog and lastError are shared across these callbacks, and every screen change finishes this
 * activity.
 */
package com.zennolor.avc.diga.main.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.moj.R;

import app.auth.LoginManager;
import app.auth.LoginManager.ErrorInfo;
import app.auth.LoginManager.LoginCallback;
import app.config.AppConfig;
import app.device2.DeviceEntry;
import app.device2.DeviceRecord;
import app.ui.AccessRestrictDialog;
import app.ui.AppUtils;
import app.ui.LoadingDialog;

import java.util.ArrayList;

public class LoginSelectActivity extends PairingActivity implements OnClickListener,
		AccessRestrictDialog.AccessRestrictListener {

	/**
	 * Extra key that openEula sets to true on the intent it starts.
	 */
	public static String EXTRA_FROM_LOGIN_SELECT = "FROMLOGINSELECT";

	private ImageView infoIcon;
	private TextView guidanceText;
	private TextView idDescriptionText;
	private TextView noLoginButton;
	private TextView loginButton;
	private TextView registerIdButton;
	private LinearLayout rootLayout;
	private ImageView selectImage;

	private MOJApplication app;
	private LoadingDialog loadingDialog;

	/**
	 * Error from the most recent failed login, kept so the next login tap can decide whether to
	 * log out first; it is cleared on a fresh attempt or after a successful logout.
	 */
	private ErrorInfo lastError;

	/**
	 * Delay in milliseconds between a successful logout and the retried login.
	 */
	private final int retryDelayMs = 1000;

	private String loginUrl = "https://club.example/login/?siteId=F3";

	private AccessRestrictDialog restrictDialog = null;
	/**
	 * Timeout after which showLoadingWithTimeout dismisses the loading dialog, for example 5000
	 * ms.
	 */
	private int dismissDelayMs = 5000;
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity.
	 */
	private Handler handler = new Handler();

	private Runnable dismissRunnable = new Runnable() {
		@Override
		public void run() {
			loadingDialog.dismiss();
		}
	};

	/**
	 * Does nothing until onCreate has created loadingDialog.
	 */
	public void showLoadingWithTimeout() {
		if (loadingDialog != null) {
			loadingDialog.show();
			handler.postDelayed(dismissRunnable, dismissDelayMs);
		}
	}

	/**
	 * Packs the arguments under the keys AccessRestrictDialog reads; the reference is kept until
	 * onDismissed clears it.
	 */
	public void showRestrictDialog(boolean bServerOverLoaded, String errMsg, String errCode, String restrict) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("IS_SERVER_OVERLOADED", bServerOverLoaded);
		bundle.putString("IS_ERROR_MSG", errMsg);
		bundle.putString("IS_ERROR_CODE", errCode);
		bundle.putString("RESTRICT", restrict);
		restrictDialog = new AccessRestrictDialog();
		restrictDialog.setArguments(bundle);
		restrictDialog.show(getFragmentManager(), null);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.login_select_info:

			openEula();
			break;

		case R.id.loginselect_register_id_button:
			// Opens the registration page with the view intent built by AppUtils.
			startActivity(AppUtils.createViewIntent(loginUrl));
			break;

		case R.id.loginselect_start_login_button:
			LoginManager loginManager = ((MOJApplication) getApplication()).getLoginManager();

			// A previous error that requires a fresh session logs out before retrying
			if (lastError == null || !loginManager.isReloginError(lastError.getErrorKey())) {
				// Clearing the old error first means a later failure is judged only by its own
				// key.
				lastError = null;
				loadingDialog.show();
				startLogin();
			} else {
				loadingDialog.show();
				loginManager.logout(this, result -> onLogoutResult(result));
			}
			break;

		case R.id.loginselect_start_no_login_button:
			// With no login type but a web login or selected device present, confirmation is asked
			// first, because confirming clears the device status monitor and premium state;
			// otherwise device selection opens directly.
			if (!app.isLoginType() && (app.isLoginWeb() || app.findSelectedItem() != null)) {
				showLogoutConfirm();

			} else {
				openDeviceSelect();
			}
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_loginselect);

		// The custom title layout can only be set after the content view exists.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_loginselectbar);

		app = ((MOJApplication) getApplication());

		infoIcon = (ImageView) findViewById(R.id.login_select_info);
		infoIcon.setOnClickListener(this);

		guidanceText = (TextView) findViewById(R.id.login_guidance);
		idDescriptionText = (TextView) findViewById(R.id.get_id_description);
		noLoginButton = (TextView) findViewById(R.id.loginselect_start_no_login_button);
		noLoginButton.setOnClickListener(this);
		loginButton = (TextView) findViewById(R.id.loginselect_start_login_button);
		loginButton.setOnClickListener(this);
		registerIdButton = (TextView) findViewById(R.id.loginselect_register_id_button);
		registerIdButton.setOnClickListener(this);
		registerIdButton.setText(R.string.get_id);
		registerIdButton.setVisibility(View.GONE);
		selectImage = (ImageView) findViewById(R.id.login_select_img);

		loadingDialog = new LoadingDialog(this);

		noLoginButton.setVisibility(View.VISIBLE);
		guidanceText.setVisibility(View.VISIBLE);
		idDescriptionText.setVisibility(View.GONE);

		selectImage.setImageDrawable(ContextCompat.getDrawable(LoginSelectActivity.this, R.drawable.img_login));

		rootLayout = (LinearLayout) findViewById(R.id.login_linearlayout);

		// Tablets follow the user's rotation; phones are locked to portrait.
		setRequestedOrientation(((MOJApplication) getApplication()).isTablet() ? ActivityInfo.SCREEN_ORIENTATION_USER
				: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Connects each time the screen becomes visible, with no callback.
		connectWithCallback(null);
	}

	@Override
	public void onStop() {
		registerSessionListener();
		// Dismissed here so the dialog does not outlive the visible screen.
		loadingDialog.dismiss();
		super.onStop();
	}

	private void startLogin() {
		LoginManager loginManager = ((MOJApplication) getApplication()).getLoginManager();

		loginManager.login(this, false, new LoginCallback() {
			private void showError(ErrorInfo error) {
				loadingDialog.dismiss();
				showMessageDialog(error.getTitle(), error.getMessage(), false);
			}

			private void showLoading() {
				loadingDialog.show();
			}

			@Override
			public void onLoginSuccess(String accountId, boolean migration) {
				// On migration the loading dialog is dismissed before this activity finishes into
				// the account switch screen.
				if (migration) {
					loadingDialog.dismiss();
					openSwitchAccount();
				} else {
					// Dialog changes go through runOnUiThread so they run on the UI thread
					// whatever thread the callback uses.
					runOnUiThread(() -> showLoading());

					DeviceRecord record = app.findSelectedItem();

					// A serial is passed only in login type with a selected device; otherwise
					// runWhenReady gets null.
					String serial = null;
					if (app.isLoginType() && record != null) {
						serial = record.session.getDeviceId();
					}

					runWhenReady(accountId, serial);
				}
			}

			@Override
			public void onLoginError(ErrorInfo error) {
				// Stored before the error is shown so the next login tap sees it.
				lastError = error;
				runOnUiThread(() -> showError(error));
			}
		});
	}

	private void retryLogin() {
		startLogin();
	}

	private void onLogoutResult(int result) {
		// Result 0 counts as success: the error is cleared and login retried after retryDelayMs
		// (1000 ms) on the main looper; any other value shows the network error.
		if (result == 0) {
			lastError = null;
			new Handler(Looper.getMainLooper()).postDelayed(() -> retryLogin(), retryDelayMs);
		} else {
			loadingDialog.dismiss();
			showMessageDialog(null, getString(R.string.dialog_error_network), false);
		}
	}

	@Override
	protected void onPairingResult(int result, String errorCode, String oldAccountId, String newAccountId,
			String message) {
		loadingDialog.dismiss();

		// On result 1 the device list is cleared, the restricted time reset, the message stored as
		// user id and login type turned off; the loading dialog stays up while status is
		// subscribed.
		if (result == 1) {
			removeAllFromList();

			app.setLastLoginRestrictedTime(0);
			app.setUserId(message);
			app.setLoginType(false);
			loadingDialog.show();
			subscribeStatus();

		} else {
			// Failure time is recorded; for the two listed codes the session and one-time key are
			// also cleared.
			app.setLastLoginRestrictedTime(System.currentTimeMillis());
			if ("F3020008".equals(errorCode) || "F3020009".equals(errorCode)) {
				app.getLoginManager().clearSession();
				app.clearOnetimeKey();
			}
			String errorMessage = null;
			if (errorCode != null) {
				String openSupportLink;
				// FFFF9997 wraps the support URL in an anchor for the maintenance text; the three
				// restrict codes open AccessRestrictDialog and return, leaving the recorded time
				// set; every other code, or a null code, gives the network error.
				switch (errorCode) {
				case "FFFF9997":
					openSupportLink = String.format("<a href=%s>", AppConfig.getSupportUrl());
					errorMessage = getString(R.string.dialog_error_maintenance, openSupportLink, "</a>");
					break;
				case "F3010001":
					String restrictMessage = getString(R.string.access_restrict_server_down);
					showRestrictDialog(true, restrictMessage, errorCode, "RESTRICT_LOGIN");
					return;
				case "F3010002":
					restrictMessage = getString(R.string.access_restrict_server_down);
					showRestrictDialog(false, restrictMessage, errorCode, "RESTRICT_LOGIN");
					return;
				case "F3010003":
					restrictMessage = getString(R.string.access_restrict_cp_server_down);
					showRestrictDialog(false, restrictMessage, errorCode, "RESTRICT_LOGIN");
					return;
				default:
					errorMessage = getString(R.string.dialog_error_network);
				}
			} else {
				errorMessage = getString(R.string.dialog_error_network);
			}

			app.setLastLoginRestrictedTime(0);
			// Passing true makes the OK button open the browser in offline mode through
			// onConfirmOffline.
			showMessageDialog(null, errorMessage, true);
		}
	}

	@Override
	protected void onFolderResult(int result, String errorCode, String errorMessage, ArrayList<DeviceEntry> list) {
		loadingDialog.dismiss();

		if (result == 1) {
			app.setLastLoginRestrictedTime(0);

			((MOJApplication) getApplication()).getDeviceScanner().setDeviceList(list);

			DeviceRecord record = ((MOJApplication) getApplicationContext()).findSelectedItem();
			// A selected device with a web login goes to the browser online; anything else goes to
			// device registration.
			if (record != null && ((MOJApplication) getApplicationContext()).isLoginWeb()) {
				openBrowser(false);
			} else {
				openDeviceRegist();
			}

		} else {
			app.setLastLoginRestrictedTime(System.currentTimeMillis());

			// Same error mapping as onPairingResult, except that session and key are not cleared.
			String errorMessageout = null;
			if (errorCode != null) {
				String openSupportLink;
				switch (errorCode) {
				case "FFFF9997":
					openSupportLink = String.format("<a href=%s>", AppConfig.getSupportUrl());
					errorMessageout = getString(R.string.dialog_error_maintenance, openSupportLink, "</a>");
					break;
				case "F3010001":
					String restrictMessage = getString(R.string.access_restrict_server_down);
					showRestrictDialog(true, restrictMessage, errorCode, "RESTRICT_LOGIN");
					return;
				case "F3010002":
					restrictMessage = getString(R.string.access_restrict_server_down);
					showRestrictDialog(false, restrictMessage, errorCode, "RESTRICT_LOGIN");
					return;
				case "F3010003":
					restrictMessage = getString(R.string.access_restrict_cp_server_down);
					showRestrictDialog(false, restrictMessage, errorCode, "RESTRICT_LOGIN");
					return;
				default:
					errorMessageout = getString(R.string.dialog_error_network);
				}
			} else {
				errorMessageout = getString(R.string.dialog_error_network);
			}

			app.setLastLoginRestrictedTime(0);
			showMessageDialog(null, errorMessageout, true);
		}
	}

	@Override
	protected void onStatusUpdate(int result, String errorCode, String message) {
		if (result == 1) {
			// Result 1 logs out and continues in onLogoutComplete; the loading dialog stays up
			// through that chain.
			app.getLoginManager().logout(this, result2 -> onLogoutComplete(result2));

		} else {
			loadingDialog.dismiss();
			showMessageDialog(null, getString(R.string.error_message_mobile_network_err), false);
		}
	}

	private void onLogoutComplete(int result) {
		if (result == 0) {
			// After a logout result of 0, all downloads are cancelled before state is cleared in
			// onDownloadsCancelled.
			app.getDownloadTaskHandler().cancelAllThen(false, () -> onDownloadsCancelled());

		} else {
			loadingDialog.dismiss();
			showMessageDialog(null, getString(R.string.dialog_error_network), false);
		}
	}

	/**
	 * Clears premium user, one-time key, items and web-login flag, resets downloads and unbinds
	 * the status callback before leaving for device selection.
	 */
	private void onDownloadsCancelled() {
		loadingDialog.dismiss();
		app.clearPremiumUser();
		app.clearOnetimeKey();
		app.removeAllItems();
		app.setLoginWeb(false);
		app.getDownloadTaskHandler().resetDownloads();
		unbindStatusCallback();

		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Removes the notification posted with id 1.
		nm.cancel(1);
		openDeviceSelect();
	}

	private void openDeviceSelect() {

		Intent intent = new Intent(this, DeviceSelectActivity.class);
		// Marks device selection as entered without a login.
		intent.putExtra("NOLOGIN", true);
		startActivity(intent);
		finish();
	}

	private void openEula() {
		Intent intent = new Intent(this, EULAActivity.class);
		intent.putExtra(EXTRA_FROM_LOGIN_SELECT, true);
		startActivity(intent);
		// Finishing here means Back from the EULA does not return to this screen.
		finish();
	}

	@Override
	public void onUseOfflineMode() {
		openBrowser(true);
	}

	@Override
	public void onRelogin(String restrict) {
		// Restrict values other than these two are ignored.
		if ("RESTRICT_INIT_DTCP".equals(restrict)) {
			connectWithCallback(null);
		} else if ("RESTRICT_LOGIN".equals(restrict)) {
			startLogin();
		}
	}

	@Override
	public void onDismissed() {
		restrictDialog = null;
	}

	/**
	 * Restarts this screen instead of logging in again; AccessRestrictDialog calls it when the
	 * last login is less than 60 seconds old, and the dialog stays open.
	 */
	public void restartLogin() {
		recreate();
	}

	void openDeviceRegist() {
		((MOJApplication) getApplication()).setLoginWeb(false);
		Intent intent = new Intent(this, DeviceRegistActivity.class);
		intent.putExtra("FROMLOGIN", true);
		startActivity(intent);
		finish();
	}

	public void openSwitchAccount() {
		Intent intent = new Intent(this, LoginSwitchAccountActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * With false, OK only closes the dialog.
	 */
	private void onConfirmOffline(boolean openBrowser, DialogInterface dialog, int which) {
		if (openBrowser) {
			openBrowser(openBrowser);
		}
	}

	void openBrowser(boolean isOffline) {
		Intent intent = new Intent(this, MOJBrowserActivity.class);
		intent.putExtra("OFFLINE_MODE", isOffline);
		startActivity(intent);
		finish();
	}

	/**
	 * The dialog is not cancelable, so OK is the only way out; message must be non-null because of
	 * the replace call.
	 */
	private void showMessageDialog(String title, String message, final boolean openBeforeError) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setCancelable(false);

		dialog.setPositiveButton(getString(R.string.ok),
				(dlg, which) -> onConfirmOffline(openBeforeError, dlg, which));

		dialog.setTitle(title);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.layout_message, null);
		TextView textView = (TextView) layout.findViewById(R.id.message);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		// Newlines become BR tags so the text survives HTML conversion, and LinkMovementMethod
		// makes links such as the maintenance anchor clickable.
		textView.setText(AppUtils.toSpanned(message.replace("\n", "<BR>")));
		dialog.setView(layout);
		dialog.show();
	}

	private static void onCancelDialog(DialogInterface dialog, int which) {
	}

	/**
	 * Collects the device id of every stored item (an empty list if there are none) and loads
	 * device info with LOGOUT, then clears the status monitor, premium user and clearMemKbn state.
	 */
	private void confirmLogout(DialogInterface dialog, int which) {
		loadingDialog.show();
		ArrayList<DeviceRecord> allList = app.getItems();
		ArrayList<String> serialList = new ArrayList<String>();
		if (allList != null) {
			for (int i = 0; i < allList.size(); i++) {
				serialList.add(allList.get(i).session.getDeviceId());
			}
		}
		loadDeviceInfo(serialList, "LOGOUT");
		app.getStatusMonitor().clearAll();
		app.clearPremiumUser();
		app.clearMemKbn();
	}

	private void showLogoutConfirm() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setCancelable(false);
		dialog.setPositiveButton(getString(R.string.continew), (dlg, which) -> confirmLogout(dlg, which));
		dialog.setNegativeButton(getString(R.string.cancel), (dlg, which) -> onCancelDialog(dlg, which));

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.layout_message, null);
		TextView text = (TextView) layout.findViewById(R.id.message);
		text.setText(getString(R.string.dialog_warning_no_login));
		dialog.setView(layout);
		dialog.show();
	}

	@Override
	public void onSeeInformation() {
		// Opens the support URL with an external view intent.
		Uri uriUrl = Uri.parse(AppConfig.getSupportUrl());
		Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
		startActivity(launchBrowser);

	}
}
