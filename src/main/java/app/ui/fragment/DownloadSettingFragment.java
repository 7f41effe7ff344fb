/*
 * Settings screen with two rows that turn auto-download on or off; the stored value is 1 for on,
 * and any other value shows as off. Turning it on first requires Google Play services; when they
 * are missing, either Play's own resolution dialog or a single custom error dialog is shown, and
 * the setting is left unchanged. Each change is stored in the application, sent through
 * DigaApiClient, and passed to DownloadTaskHandler. The screen slides in and out horizontally by
 * the container width. The back image and the back key both notify MOJBrowserActivity and pop the
 * back stack.
 */
package app.ui.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.activity.MOJBrowserActivity;
import com.zennolor.avc.diga.moj.R;

import app.dlc.DownloadTaskHandler;
import app.remote.DigaApiClient;
import app.ui.WebDialogBuilder;

public class DownloadSettingFragment extends SubMenuFragment implements View.OnClickListener {
	private Activity activity;
	private MOJApplication app;
	private DownloadTaskHandler downloadTaskHandler;
	private int slideDistance = 0;
	private ImageView pushBackImage;
	private LinearLayout onLayout;
	private LinearLayout offLayout;
	private ImageView onCheckImage;
	private ImageView offCheckImage;
	/**
	 * Non-null while the custom error dialog is showing; this blocks duplicates, and onStop
	 * cancels it.
	 */
	private Dialog errorDialog = null;

	/**
	 * Both checks are hidden first, then the on check is shown for value 1 and the off check for
	 * any other value.
	 */
	private void updateCheckIcons() {
		onCheckImage.setVisibility(View.GONE);
		offCheckImage.setVisibility(View.GONE);
		(app.getAutoDownloadSetting() == 1 ? onCheckImage : offCheckImage).setVisibility(View.VISIBLE);
	}

	private void showGooglePlayError() {
		GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(activity);
		if (resultCode != ConnectionResult.SUCCESS) {
			// Resolvable errors get Play's dialog on every tap without tracking; other errors get
			// the single custom dialog.
			if (googleApiAvailability.isUserResolvableError(resultCode)) {
				googleApiAvailability.getErrorDialog(activity, resultCode, 0).show();
			} else if (errorDialog == null) {
				WebDialogBuilder builder = new WebDialogBuilder(activity);
				builder.setContent(null, getString(R.string.error_google_play_service));
				builder.setPositiveButton(getString(R.string.ok), new Runnable() {
					@Override
					public void run() {
						errorDialog = null;
					}
				});
				builder.setOnCancelListener(new Runnable() {
					@Override
					public void run() {
						errorDialog = null;
					}
				});
				errorDialog = builder.build();
				errorDialog.show();
			}
		}
	}

	/**
	 * The request's result is ignored, so a failed save does not change the local setting.
	 */
	private void saveAutoDownload(boolean enable) {
		app.getDigaApiClient().startStatusRequest(enable, new DigaApiClient.StatusCallback2() {
			@Override
			public void onResult(int resultCode, String response, String detail) {}
		});
	}

	public boolean isGooglePlayAvailable() {
		GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(activity);
		return resultCode == ConnectionResult.SUCCESS;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.push_back_img:
				((MOJBrowserActivity) activity).onSettingClosed();
				getFragmentManager().popBackStack();
				break;
			case R.id.auto_download_setting_on_layout:
				// This is a no-op when already on; the Play check comes before any change, so the
				// setting stays off when Play services are unavailable.
				if (app.getAutoDownloadSetting() != 1) {
					if (!isGooglePlayAvailable()) {
						showGooglePlayError();
						return;
					}
					app.setAutoDownloadSetting(1);
					updateCheckIcons();
					saveAutoDownload(true);
					// Enabling schedules through the handler cached in onCreateView; disabling
					// instead calls setAutoDownloadEnabled(false) on the application's handler.
					downloadTaskHandler.scheduleAutoDownload();
				}
				break;
			case R.id.auto_download_setting_off_layout:
				if (app.getAutoDownloadSetting() != 0) {
					app.setAutoDownloadSetting(0);
					app.getDownloadTaskHandler().setAutoDownloadEnabled(false);
					updateCheckIcons();
					saveAutoDownload(false);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {

		// On open, the entering view slides x from slideDistance to 0; on close, the exiting view
		// slides from 0 to slideDistance; every other case uses the default animator.
		if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
			if (enter == true) {
				ObjectAnimator mAnim = ObjectAnimator.ofFloat(getView(), "x", slideDistance, 0.0f);
				mAnim.setDuration(400);
				return mAnim;
			}
		} else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
			if (enter == false) {
				ObjectAnimator mAnim = ObjectAnimator.ofFloat(getView(), "x", 0.0f, slideDistance);
				mAnim.setDuration(400);
				return mAnim;
			}
		}

		return super.onCreateAnimator(transit, enter, nextAnim);
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_download_setting, container, false);
		activity = getActivity();
		app = (MOJApplication) activity.getApplication();
		downloadTaskHandler = app.getDownloadTaskHandler();
		// Taken once at creation, so container must be non-null; if it has not been laid out yet
		// the width is 0 and the slide has no movement.
		slideDistance = container.getWidth();
		pushBackImage = (ImageView) view.findViewById(R.id.push_back_img);
		pushBackImage.setOnClickListener(this);
		offCheckImage = (ImageView) view.findViewById(R.id.auto_download_setting_off_check);
		offCheckImage.setOnClickListener(this);
		onCheckImage = (ImageView) view.findViewById(R.id.auto_download_setting_on_check);
		onCheckImage.setOnClickListener(this);
		offLayout = (LinearLayout) view.findViewById(R.id.auto_download_setting_off_layout);
		offLayout.setOnClickListener(this);
		onLayout = (LinearLayout) view.findViewById(R.id.auto_download_setting_on_layout);
		onLayout.setOnClickListener(this);
		if (app.isTablet()) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		} else {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		updateCheckIcons();
		// The view must hold focus for the key listener to receive the back key.
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		view.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only ACTION_DOWN is handled, so each back press closes the screen once instead
				// of again on key-up.
				if (event.getAction() != KeyEvent.ACTION_DOWN) {
					return false;
				}
				switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						((MOJBrowserActivity) activity).onSettingClosed();
						getFragmentManager().popBackStack();
						return true;
					default:
						break;
				}
				return false;
			}
		});

		return view;
	}

	@Override
	public void onStop() {
		// Cancelling runs the cancel listener, which also nulls the field; the dialog never stays
		// up after the fragment stops.
		if (errorDialog != null) {
			errorDialog.cancel();
			errorDialog = null;
		}

		super.onStop();
	}
}
