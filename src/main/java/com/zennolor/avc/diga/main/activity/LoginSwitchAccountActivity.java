/*
 * Offers a user whose login reported migration three ways on: switch account, keep the current
 * one, or go offline. Switching asks for confirmation, then confirmLogout loads device info with
 * LOGOUT. When the base class reports status result 1 through onStatusUpdate, downloads are
 * cancelled and onLogoutComplete clears app state, restores credentials and opens the browser. Not
 * switching clears pending credentials and opens login guidance. The offline choice is only
 * visible when a device is selected outside login type.
 */
package com.zennolor.avc.diga.main.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.moj.R;

import app.device2.DeviceRecord;
import app.dlc.DownloadTaskHandler;
import app.ui.AppUtils;

import java.util.ArrayList;

public class LoginSwitchAccountActivity extends PairingActivity implements OnClickListener {

	private MOJApplication app;
	private DownloadTaskHandler downloadTaskHandler;

	/**
	 * Both fields stay null until onCreate fills them.
	 */
	public LoginSwitchAccountActivity() {
		app = null;
		downloadTaskHandler = null;
	}

	private void openBrowser(boolean isOffline) {
		Intent intent = new Intent(this, MOJBrowserActivity.class);
		intent.putExtra("OFFLINE_MODE", isOffline);
		startActivity(intent);
		finish();
	}

	/**
	 * State is cleared before credentials are restored, then the browser opens in online mode and
	 * this activity finishes.
	 */
	private void onLogoutComplete() {
		app.clearPremiumUser();
		app.clearOnetimeKey();
		app.removeAllItems();
		app.setLoginWeb(false);
		downloadTaskHandler.resetDownloads();
		unbindStatusCallback();

		// Removes the notification posted with id 1.
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(1);

		app.getLoginManager().restoreCredentials();

		openBrowser(false);
	}

	@Override
	protected void onStatusUpdate(int result, String errorCode, String message) {
		// Any result other than 1 only shows the network error and leaves the screen open.
		if (result == 1) {
			downloadTaskHandler.cancelAllThen(false, () -> onLogoutComplete());
		} else {
			showMessageDialog(null, getString(R.string.dialog_error_network));
		}
	}

	private static void onOkDialog(DialogInterface dialog, int which) {
	}

	/**
	 * Unlike LoginSelectActivity's version, OK here only closes the dialog.
	 */
	private void showMessageDialog(String title, String message) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setCancelable(false);
		dialog.setPositiveButton(getString(R.string.ok), (dlg, which) -> onOkDialog(dlg, which));
		dialog.setTitle(title);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.layout_message, null);
		TextView textView = (TextView) layout.findViewById(R.id.message);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		textView.setText(AppUtils.toSpanned(message.replace("\n", "<BR>")));
		dialog.setView(layout);
		dialog.show();
	}

	/**
	 * Same logout preparation as LoginSelectActivity, but no loading dialog is shown.
	 */
	private void confirmLogout(DialogInterface dialog, int which) {
		ArrayList<DeviceRecord> allList = ((MOJApplication) getApplication()).getItems();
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

	private static void dismissDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	private void showSwitchAccountDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		// Padding from the dimension resource is applied to the sides and bottom of the custom
		// title, whose text is 18 dp.
		int p = getResources().getDimensionPixelSize(R.dimen.dialog_setting_padding);

		TextView title = new TextView(this);
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		title.setGravity(Gravity.START);
		title.setPadding(p, 0, p, p);
		title.setText(getString(R.string.dialog_switch_account));

		LinearLayout container = new LinearLayout(this);
		container.setOrientation(LinearLayout.VERTICAL);
		container.addView(title);

		dialog.setCustomTitle(container);
		dialog.setPositiveButton(getString(R.string.continew), (dlg, which) -> confirmLogout(dlg, which));
		// Cancel only dismisses the dialog and leaves the screen as it was.
		dialog.setNegativeButton(getString(R.string.cancel), (dlg, which) -> dismissDialog(dlg, which));

		dialog.create().show();
	}

	public void openLoginGuidance() {
		Intent intent = new Intent(this, LoginGuidanceActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_offline:
			openBrowser(true);
			break;
		case R.id.text_switch_account:
			showSwitchAccountDialog();
			break;
		case R.id.text_not_switch_account:
			// Pending credentials are cleared before leaving for login guidance.
			app.getLoginManager().clearPendingCredentials();
			openLoginGuidance();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_login_switch_account);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_migration_loginbar);

		setRequestedOrientation(((MOJApplication) getApplication()).isTablet() ? ActivityInfo.SCREEN_ORIENTATION_USER
				: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		app = ((MOJApplication) getApplication());
		// Set here because onStatusUpdate and onLogoutComplete use downloadTaskHandler without a null
		// check.
		downloadTaskHandler = app.getDownloadTaskHandler();

		findViewById(R.id.text_switch_account).setOnClickListener(this);
		findViewById(R.id.text_not_switch_account).setOnClickListener(this);

		View btnOffline = findViewById(R.id.text_offline);
		DeviceRecord item = app.findSelectedItem();
		boolean isLoginType = app.isLoginType();
		// INVISIBLE keeps the button's space in the layout while hiding it when no device is
		// selected or login type is on.
		btnOffline.setVisibility((item == null || isLoginType) ? View.INVISIBLE : View.VISIBLE);
		btnOffline.setOnClickListener(this);
	}
}
