/*
 * WebView set up for in-app pages, with JavaScript and DOM storage enabled, gesture zoom, file
 * access off, and web storage in an app-private directory. The constructor keeps the context and
 * installs a nested chrome client. That client shows JavaScript alerts and confirms as native
 * dialogs and moves full-screen video into a container supplied through setFullScreenLayout. It
 * also reports progress to an activity window when one is set. setWebViewClient keeps the client
 * as a ProgressWebViewClient so reloadPage can show its progress, and destroy detaches the chrome
 * client and drops the dialog builders before the base teardown.
 */
package com.zennolor.avc.diga.main.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.zennolor.avc.diga.moj.R;

import java.io.File;
import java.lang.reflect.Field;

import app.ui.ProgressWebViewClient;

public class MOJWebView extends WebView {
	private Context context;
	private FullScreenChromeClient chromeClient;
	/**
	 * Null until setWebViewClient is called, and reloadPage does nothing while it is null.
	 */
	private ProgressWebViewClient webClient = null;

	/**
	 * Shows the client's progress indicator and makes the view visible; no load is issued here, so
	 * callers pair it with a load or reload call.
	 */
	public void reloadPage() {
		if (webClient != null) {
			webClient.showProgress();
			this.setVisibility(View.VISIBLE);
		}
	}

	public @Override
	void destroy() {
		// Clearing the chrome client and both builders first releases their references to the host
		// context before the base WebView is torn down.
		this.setWebChromeClient(null);
		this.alertBuilder = null;
		this.confirmBuilder = null;
		super.destroy();
	}

	/**
	 * Holds at most one full-screen custom view at a time. customView and customViewCallback are
	 * set together in onShowCustomView and cleared in onHideCustomView.
	 */
	public class FullScreenChromeClient extends WebChromeClient {
		private Activity activity;
		private View customView;
		private CustomViewCallback customViewCallback;
		private FrameLayout fullScreenContainer;
		private View loadingView;

		/**
		 * Both helpers do nothing until setFullScreenContainer supplies a container, but the view
		 * is still tracked as shown.
		 */
		private void removeCustomView(View view) {
			if (fullScreenContainer == null) {
				return;
			}
			fullScreenContainer.removeView(view);
			fullScreenContainer.setVisibility(View.GONE);
		}

		private void addCustomView(View view) {
			if (fullScreenContainer == null) {
				return;
			}
			fullScreenContainer.addView(view);
			fullScreenContainer.setVisibility(View.VISIBLE);
		}

		public FullScreenChromeClient() {
		}

		public void setFullScreenContainer(FrameLayout view) {
			fullScreenContainer = view;
			if (fullScreenContainer != null) {
				// Consumes every touch on the container so taps never reach the views beneath the
				// full-screen video.
				fullScreenContainer.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});
			}
		}

		@Override
		public View getVideoLoadingProgressView() {
			// Inflated lazily on first request and reused for later video loads.
			if (loadingView == null) {
				LayoutInflater inflater = LayoutInflater.from(getHostContext(MOJWebView.this));
				loadingView = inflater.inflate(R.layout.loading, null);
			}
			return loadingView;
		}

		@Override
		public void onHideCustomView() {
			if (customView == null) {
				return;
			}
			removeCustomView(customView);
			customView = null;
			// Reports the view as hidden so the WebView can leave full-screen mode.
			customViewCallback.onCustomViewHidden();
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// A second request while one view is showing is refused by reporting it hidden at
			// once.
			if (customView != null) {
				callback.onCustomViewHidden();
				return;
			}
			addCustomView(view);
			customView = view;
			customViewCallback = callback;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if (activity == null) {
				return;
			}
			// FEATURE_PROGRESS takes values from 0 to 10000, so the 0–100 progress is multiplied
			// by 100; for example, 45 becomes 4500.
			activity.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress * 100);
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			// The dialog cannot be cancelled and OK is its only button, so the script waiting on
			// result resumes only through confirm. Returning true tells the WebView the page's
			// dialog is handled here.
			alertBuilder = new AlertDialog.Builder(getHostContext(MOJWebView.this))
					.setMessage(message);
			alertBuilder.setCancelable(false);
			alertBuilder.setPositiveButton(getHostContext(MOJWebView.this).getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			});
			alertBuilder.show();
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
			// Same pattern as the alert, with OK mapped to confirm and Cancel mapped to cancel, so
			// the script gets true or false.
			confirmBuilder = new AlertDialog.Builder(getHostContext(MOJWebView.this))
					.setMessage(message);
			confirmBuilder.setCancelable(false);
			confirmBuilder.setPositiveButton(getHostContext(MOJWebView.this).getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			});
			confirmBuilder.setNegativeButton(getHostContext(MOJWebView.this).getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					result.cancel();
				}
			});
			confirmBuilder.show();
			return true;
		}
	}

	/**
	 * Subdirectory of the app files directory, used as the web database path.
	 */
	private final String storageDirName = "webstorage";

	public MOJWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initSettings();
	}

	/**
	 * Static accessor that lets the inner client reach the context passed to the outer view's
	 * constructor.
	 */
	static Context getHostContext(MOJWebView instance) {
		return instance.context;
	}

	private void initSettings() {
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);
		settings.setSupportZoom(true);
		settings.setDisplayZoomControls(false);
		settings.setLoadWithOverviewMode(true);                      //Viewポートサイズを自動設定
		settings.setUseWideViewPort(true);               //Viewポートサイズの調整設定
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);    //混在コンテンツを互換モードで扱う。

		String webstoragepath = context.getFilesDir().toString() + "/" + storageDirName;
		File webstorage = new File(webstoragepath);
		// The result is ignored; mkdir returns false when the directory already exists, which is
		// the case after the first run.
		webstorage.mkdir();

		settings.setDatabasePath(webstoragepath);
		settings.setDomStorageEnabled
				(true);

		settings.setAllowFileAccess(false);                    //アセットディレクトリ以外のアクションを遮断する。

		removeJavascriptInterface("searchBoxJavaBridge_");    //"searchBoxJavaBridge_"から注入されるObjectのメソッドを削除し、リモートコード実行を回避する。

		//zoom-in zoom-out button remove
		try {
			// Reflection on a declared field of the runtime settings class. If the field is absent
			// the exception is swallowed, and setDisplayZoomControls(false) alone keeps the
			// buttons hidden.
			Field zoomButtonVisible = settings.getClass().getDeclaredField("mBuiltInZoomControls");
			zoomButtonVisible.setAccessible(true);
			zoomButtonVisible.set(settings, false);
		} catch (Exception e) {
		}

		// Installed in the constructor so chromeClient is never null when setFullScreenLayout
		// dereferences it.
		chromeClient = new FullScreenChromeClient();
		setWebChromeClient(chromeClient);
	}

	public void setFullScreenLayout(FrameLayout layout) {
		this.chromeClient.setFullScreenContainer(layout);
	}

	@Override
	public void setWebViewClient(WebViewClient client) {
		// The cast requires every non-null client to be a ProgressWebViewClient; any other type
		// throws ClassCastException before the base setter runs.
		webClient = (ProgressWebViewClient) client;
		super.setWebViewClient(client);
	}

	/**
	 * Keep the most recent dialog builders so destroy can clear them; each new alert or confirm
	 * replaces the previous builder.
	 */
	AlertDialog.Builder alertBuilder = null;
	AlertDialog.Builder confirmBuilder = null;
}
