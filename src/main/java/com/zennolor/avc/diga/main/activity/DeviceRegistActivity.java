/*
 * Shows two lists of home devices, those found on the local network that can be paired and those
 * already registered, and drives pairing, re-pairing and removal for them. A repeating timer task
 * scans the network off the UI thread and posts each result to searchHandler. That handler merges
 * the result into usableDevices and registeredDevices by UDN and device id and marks rows online
 * or offline, while onFolderResult fills the registered list from the server's device entries.
 * Tapping a usable row starts pairing through prepareSession, whose outcome arrives in
 * onSyncFinished; tapping a registered row opens a dialog whose callbacks lead to re-pairing
 * (onPairingExpire) or deletion (onDelete, then onStatusUpdate). While a download is running, each
 * of these three actions first asks to cancel all downloads through a MessageDialog, and errors go
 * through errorHandler, which shows one alert at a time.
 */
package com.zennolor.avc.diga.main.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.dlna.upnp.SearchDeviceResult;
import com.zennolor.avc.diga.moj.R;

import app.dlc.DownloadTaskHandler;
import app.remote.DigaApiClient;
import app.ui.AppUtils;
import app.ui.ContentWebViewClient;
import app.ui.DeleteDeviceDialog;
import app.ui.LoadingDialog;
import app.ui.MessageDialog;
import app.ui.PairingLimitDialog;
import app.ui.PairingResultDialog;

import app.device2.DeviceEntry;
import app.device2.DeviceRecord;

import app.config.AppConfig;
import app.log.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceRegistActivity extends PairingActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener, View.OnTouchListener, DeleteDeviceDialog.DeleteDeviceListener,
        PairingLimitDialog.PairingLimitListener, PairingResultDialog.PairingResultListener
{
    private static final String TAG = DeviceRegistActivity.class.getSimpleName();

    /**
     * Row chosen in the registered list; onPairingExpire and onDelete act on it after the dialog
     * the tap opened calls back.
     */
    public DeviceItem pendingItem; // pending item for delete or pair or limit dialog
    /**
     * Adapter position of pendingItem; onStatusUpdate removes the registered row at this index, so
     * it must still match pendingItem when the removal result arrives.
     */
    private int selectedPosition;

    /**
     * Outer-activity reference used as the Context by anonymous classes and handlers.
     */
    private Activity activity2 = this;
    private DownloadTaskHandler downloadTaskHandler = null;
	private MessageDialog confirmDialog = null;

	/**
	 * Written on the UI side and read by DeviceSearchTask on the timer thread, hence volatile;
	 * while it is null, scan results are discarded.
	 */
	private volatile Handler searchHandler = null;
	/**
	 * Non-null while scans are scheduled; onFolderResult starts a timer only when this is null,
	 * and onStop cancels it and resets it to null.
	 */
	private volatile Timer searchTimer = null;
	private ListView usableList;
	private ListView registeredList;

	private UsableDeviceAdapter usableAdapter;
	private RegisteredDeviceAdapter registeredAdapter;
	/**
	 * Backing lists of the two adapters; scanned devices are matched by device id against
	 * registered rows and by UDN against usable rows.
	 */
	private ArrayList<DeviceItem> registeredDevices = new ArrayList<DeviceItem>();
	private ArrayList<DeviceItem> usableDevices = new ArrayList<DeviceItem>();

	/**
	 * showGuide mirrors the application's registration-guide flag and decides whether the guide
	 * overlay and bubble appear after each scan; showDetailGuide decides whether the detail guide
	 * is shown from onCreate.
	 */
	private boolean showGuide;
	private boolean showDetailGuide;

    public DeviceItem selectedItem = null;   // 接続対象デバイス

	/**
	 * Non-null while an error alert is on screen; errorHandler uses it as a busy flag, and the
	 * alert's OK and cancel handlers reset it.
	 */
	private AlertDialog.Builder alertBuilder = null;
    private LoadingDialog loadingDialog = null;
    private LoadingDialog screenDialog = null;

	private DeleteDeviceDialog deviceSelectDialog = null;
	private PairingLimitDialog usageDialog = null;
	private PairingResultDialog resultDialog = null;

    private final double pollIntervalSeconds = 24.0d;
    private final double timeoutSeconds = 60.0d;
    private final double retrySeconds = 60.0d;
    private final double maxDelayMillis = 1000.0d;
    private final double scrollMargin = 30.0d;

    /**
     * Row heights read from each list's layout height in onCreate; list heights are then set to
     * row height times row count so every row is laid out at once.
     */
    private int usableItemHeight;
    private int registeredItemHeight;

	private TextView demoStartText;
	private TextView tutorialStartText;
	private TextView selectText;
	private TextView notFoundText;
	private TextView noRegisteredText;

	private TextView nextText;
	private ImageView menuImage;
	private ImageView backImage;
	private LinearLayout usableNotFoundLayout;
	private TextView helpText;
	private TextView supportDescriptionText;
	/**
	 * devices and pendingDevices hold the last server entry list from onFolderResult, or an empty
	 * list after a failed fetch or a failed connect.
	 */
	private ArrayList<DeviceEntry> devices = null;
	private ArrayList<DeviceEntry> previousDevices = null;
	private ArrayList<DeviceEntry> pendingDevices = null;
    /**
     * Device ids queued for unregistration; onDelete appends the pending device's id and passes
     * the whole list to loadDeviceInfo, and onStatusUpdate clears it whatever the result.
     */
    private ArrayList<String> removedIds = new ArrayList<String>();

	private RelativeLayout guideView;
	private RelativeLayout customBar;
	private RelativeLayout detailGuide;
	private FrameLayout background;
	private boolean isTrialUser = false;
    /**
     * Set by onPairingExpire so that onSyncFinished shows the pairing result dialog instead of
     * running the new-device flow; cleared when that result arrives.
     */
    private boolean isPairingInProgress = false;

	private final int bubbleHeightDp = 65;
	private final int bubbleInsetDp = 8;
	private final int bubbleTopInsetDp = 8;
	private final int bubbleWidthDp = 24;
	private final int arrowLengthDp = 40;
	private RelativeLayout bottomBar;
	private TextView registeredDeviceText;
	private ImageView guideRectangle;
	private ImageView guideSupportPage;

	/**
	 * Time of the last accepted tap in the usable list, used by the 500 ms double-tap guard in
	 * onItemClick.
	 */
	private long lastClickTime = 0L;

	// エラーメッセージをダイアログで表示する（表示中は重ねない）
	private Handler errorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String message = (String) msg.obj;
			// Only one error dialog is shown at a time. alertBuilder stays non-null until the dialog
			// is closed, so an error arriving meanwhile is dropped, not queued. Both loading dialogs
			// are closed first so the message is not hidden behind them.
			if (alertBuilder == null) {
				loadingDialog.dismiss();
				screenDialog.dismiss();
				alertBuilder = new AlertDialog.Builder(activity2);
				alertBuilder.setMessage(message);
				alertBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						alertBuilder = null;
					}
				});
				alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						alertBuilder = null;
					}
				});
				// show() returns the created dialog; outside touches are disabled so only OK or
				// the back key can dismiss it and reset alertBuilder.
				alertBuilder.show().setCanceledOnTouchOutside(false);
			}
		}
	};

    /**
     * Starts a daemon Timer that runs DeviceSearchTask at once and then every 7000 ms, and creates
     * searchHandler on the calling thread's looper to apply each result. The task reads
     * searchHandler only when a scan finishes, so a scan still running after onStop clears the
     * field posts nothing.
     */
    private void startSearchTimer() {
		searchTimer = new Timer(true);
		DeviceSearchTask task = new DeviceSearchTask();
		searchTimer.schedule(task, 0, 7000L);
		searchHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The first scan result closes the full-screen loading dialog shown in onStart.
				screenDialog.dismiss();

				// The guide overlay is revealed only after a scan, and it is hidden again below
				// when no usable device is found.
				if(showGuide == true) {
					guideView.setVisibility(View.VISIBLE);
					background.setVisibility(View.VISIBLE);
				}
				// DeviceSearchTask always sends a list, which is empty when nothing passed its
				// filters.
				ArrayList<DeviceItem> list = (ArrayList<DeviceItem>)msg.obj;
				if(list != null) {
					// Each scanned device is first matched by UDN against usable rows, refreshing
					// record, address and online flag in place, and then matched by device id
					// against registered rows.
					for(int i=0; i<list.size(); i++) {
						boolean is_add_usable = true;
						for (int j = 0; j < usableDevices.size(); j++) {
							DeviceRecord ref_item;
							DeviceRecord scan_item;
							ref_item = usableDevices.get(j).device;
							scan_item = list.get(i).device;
							if (ref_item.session.getUdn().equals(scan_item.session.getUdn())) {
								usableDevices.get(j).device = list.get(i).device;
								usableDevices.get(j).ipAddress = list.get(i).ipAddress;
								usableDevices.get(j).isOnline = true;
								is_add_usable = false;
								break;
							}
						}
						boolean is_registered_regist = false;
						for (int k = 0; k < registeredDevices.size(); k++) {
							// A registered row matching by device id is marked online with the new
							// address, and the scanned device is then kept out of the usable list.
							if (registeredDevices.get(k).device.session.getDeviceId().equals(list.get(i).device.session.getDeviceId())) {
								is_registered_regist = true;
								// 有効期限更新
								DeviceItem item_tmp = registeredDevices.get(k);
								String old_ed = item_tmp.device.getDtcpExpireDate();
								item_tmp.isOnline = true;
								item_tmp.ipAddress = list.get(i).ipAddress;

								if (!item_tmp.device.getDtcpExpireDate().equals(old_ed)) {
									item_tmp.device.setDtcpExpireDate(old_ed);
									((MOJApplication) getApplication()).addItem(item_tmp.device);
								}
								// When the same device id comes back with a different UDN, the
								// fresh session replaces both the row's session and the one in the
								// application's stored record, so later UDN matching finds the
								// device.
								String serialNumberFromScan = item_tmp.device.session.getUdn();
								String serialNumberFromNetwork = list.get(i).device.session.getUdn();
								if (! serialNumberFromScan.equals(serialNumberFromNetwork)) {
									item_tmp.device.session = list.get(i).device.session;
									registeredDevices.set(k, item_tmp);
									DeviceRecord device = ((MOJApplication)getApplication()).findItemById(item_tmp.device.session.getDeviceId());
									if (device != null) {
										device.session = item_tmp.device.session;
										((MOJApplication)getApplication()).addItem(device);
									}
								}
								registeredAdapter.notifyDataSetChanged();
								registeredList.invalidateViews();
							}
						}
						// Skip when the device already had a usable row or is registered; a
						// scanned device whose device id is registered never appears in the usable
						// list.
						if (!is_add_usable || is_registered_regist) continue;

						// 家電リストに追加
						list.get(i).isOnline = true;
						usableDevices.add(list.get(i));
						usableAdapter.notifyDataSetChanged();
						ViewGroup.LayoutParams listLayoutParams = usableList.getLayoutParams();
						// Height tracks row count: 4 usable rows of 100 px give a 400 px list.
						listLayoutParams.height = usableItemHeight * usableDevices.size();
						usableList.setLayoutParams(listLayoutParams);
						usableList.invalidateViews();
					}

					// Walks backward so remove(j) does not shift rows that are still to be
					// checked.
					for (int j = usableDevices.size() - 1; j >= 0; j--) {
						boolean is_usable_still_exist = false;
						for (int i = 0; i < list.size(); i++) {
							if (usableDevices.get(j).device.session.getUdn().equals(list.get(i).device.session.getUdn())) {
								is_usable_still_exist = true;
								break;
							}
						}

						// Rows absent from this scan: a row flagged isNewDevice stays listed but
						// offline, and any other row is removed. DeviceSearchTask sets isNewDevice
						// to false on every scanned row.
						if (!is_usable_still_exist) {
							if (usableDevices.get(j).isNewDevice) {
								usableDevices.get(j).isOnline = false;
							} else {
								usableDevices.remove(j);
							}
							ViewGroup.LayoutParams listLayoutParams = usableList.getLayoutParams();
							listLayoutParams.height = registeredItemHeight * usableDevices.size();
							usableList.setLayoutParams(listLayoutParams);
							usableAdapter.notifyDataSetChanged();
							usableList.invalidateViews();
						}
					}

					// Registered rows are never removed here; a registered device whose UDN is
					// missing from this scan only turns offline, which switches its icon.
					for (int j = registeredDevices.size() - 1; j >= 0; j--) {
						boolean is_registed_still_exist = false;
						for (int i = 0; i < list.size(); i++) {
							// UDNがリストに存在する場合のみ有効
							if (registeredDevices.get(j).device.session.getUdn().equals(list.get(i).device.session.getUdn())) {
								is_registed_still_exist = true;
								break;
							}
						}
						if (!is_registed_still_exist) {
							registeredDevices.get(j).isOnline = false;
							registeredAdapter.notifyDataSetChanged();
							registeredList.invalidateViews();
						}
					}
					// With no usable device, the not-found layout replaces the guide overlay, and
					// the demo and tutorial links appear only when nothing is registered either.
					if (usableDevices.size() == 0) {
						usableNotFoundLayout.setVisibility(View.VISIBLE);
						guideView.setVisibility(View.GONE);
						background.setVisibility(View.GONE);
						if(registeredDevices.size() == 0) {
							demoStartText.setVisibility(View.VISIBLE);
							tutorialStartText.setVisibility(View.VISIBLE);
						}else{
							demoStartText.setVisibility(View.GONE);
							tutorialStartText.setVisibility(View.GONE);
						}
					}else{
						usableNotFoundLayout.setVisibility(View.GONE);
					}
				}
				// Refreshed even when nothing changed, so usable rows are redrawn after every
				// scan.
				usableAdapter.notifyDataSetChanged();
				usableList.invalidateViews();

				// The bubble is redrawn after the lists resize, since its position comes from
				// their on-screen rectangles.
				if (showGuide) {
					drawBubble();
					supportDescriptionText.setVisibility(View.GONE);
				}
			}
		};
	}

	/**
	 * Draws the guide overlay into a bitmap as wide as the usable list's visible rectangle: a
	 * white rounded frame 65.5 dp tall and a 40 dp vertical line rising from its top centre.
	 * Vertical positions are measured from the top of the registered-devices label, and the bitmap
	 * is as tall as that label's top plus 130 dp. Nothing is drawn when either bitmap side is
	 * zero, for example when the usable list has no visible width.
	 */
	private void drawBubble() {
		final float density = ((MOJApplication)getApplication()).getScreenDensity();
		Rect usableGlobalVisibleRect = new Rect();
		Rect registeredGlobalVisibleRect = new Rect();
		usableList.getGlobalVisibleRect(usableGlobalVisibleRect);
		registeredDeviceText.getGlobalVisibleRect(registeredGlobalVisibleRect);
		int bitmapWidth = usableGlobalVisibleRect.right - usableGlobalVisibleRect.left;
		int registeredDeviceTextGlobalY = registeredGlobalVisibleRect.top;
		int bitmapHeight = registeredDeviceTextGlobalY + (int)(130 * density + 0.5f);
		int usableGlobalVisibleBottomY = usableGlobalVisibleRect.top - registeredDeviceTextGlobalY;
		if (bitmapWidth != 0 && bitmapHeight != 0) {
			Bitmap result = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);

			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStrokeWidth(2 * density);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(ContextCompat.getColor(this, R.color.white));
			// With density 2 and a 720 px bitmap, the frame runs from x 16 to x 704 and is 131 px
			// tall, starting at usableGlobalVisibleBottomY.
			RectF rectF = new RectF(
					(int)(bubbleInsetDp * density + 0.5f),
					usableGlobalVisibleBottomY,
					(int)(bitmapWidth -bubbleInsetDp * density + 0.5f),
					(int)(65.5f * density + usableGlobalVisibleBottomY)
			);
			canvas.drawRoundRect(rectF, 5, 5, paint);

			// Integer division, so an odd width such as 721 puts the line at x 360.
			float arrowHeadX = bitmapWidth / 2;
			float arrowHeadY = usableGlobalVisibleBottomY;
			float arrowTopY = arrowHeadY - arrowLengthDp  * density;
			canvas.drawLine(arrowHeadX, arrowHeadY, arrowHeadX, arrowTopY, paint);
			guideRectangle.setImageBitmap(result);
		}
	}

    /**
     * For devices with the "MC_DMRS" capability, shows the rendering label when the device id
     * equals that of the application's current renderer record, and the renderable label
     * otherwise; devices without the capability show neither label.
     */
    private void setStatusTextView(DeviceItem item, TextView renderable, TextView rendering) {
		boolean isMusicServer;
		
		isMusicServer = item.device.session.hasDeviceCap("MC_DMRS");
		if (isMusicServer) {
			DeviceRecord contentItem = ((MOJApplication)(getApplication())).findRendererItem();
			if (contentItem != null && contentItem.session.getDeviceId().equals(item.device.session.getDeviceId())) {
				rendering.setVisibility(View.VISIBLE);
				renderable.setVisibility(View.GONE);
			} else {
				rendering.setVisibility(View.GONE);
				renderable.setVisibility(View.VISIBLE);
			}				
		} else {
			renderable.setVisibility(View.GONE);
			rendering.setVisibility(View.GONE);			
		}		
	}

	// HTML表示用のWebViewを生成する（JavaScript・ファイルアクセス無効）
	private WebView createWebView(Context context, String html) {
		WebView webView = new WebView(context);
		// Transparent so the dialog's own background shows behind the HTML.
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.getSettings().setJavaScriptEnabled(false);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setLoadWithOverviewMode(false);
		webView.getSettings().setUseWideViewPort(false);
		webView.getSettings().setDomStorageEnabled(false);
		webView.getSettings().setAllowFileAccess(false);
		webView.removeJavascriptInterface("searchBoxJavaBridge_");
		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		webView.setWebViewClient(new ContentWebViewClient(this));
		webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
		return webView;
	}

    /**
     * Closes both loading dialogs so no dialog window outlives the activity, opens
     * DeviceDetailActivity with the id as EXTRA_DEVICE_ID and finishes; a null id does nothing.
     */
    private void openDeviceDetail(String deviceId) {
		if (deviceId == null) return;

		loadingDialog.dismiss();
		screenDialog.dismiss();
		Intent intent = new Intent(this, DeviceDetailActivity.class);
		intent.putExtra("EXTRA_DEVICE_ID", deviceId);
		startActivity(intent);
		finish();
	}

    /**
     * Click listener that carries one value fixed at creation; since getView sets a new one on
     * each call, a recycled row passes the id of the item it currently shows.
     */
    private abstract class ItemActionListener implements View.OnClickListener {
		Object obj;
		public ItemActionListener(Object obj) {this.obj = obj;}
		public abstract void onItemAction(View view, Object obj);
		@Override
		public void onClick(View view) { onItemAction(view, obj); }
	}

    /**
     * Returns to LoginSelectActivity and finishes this screen.
     */
    private void goToLogin() {
        Intent intent = new Intent(activity2, LoginSelectActivity.class);
        startActivity(intent);
        finish();
    }

	/**
	 * Renders registered rows: an icon chosen by TV type and online state, the friendly name, and
	 * labels driven by the expiry status.
	 */
	private class RegisteredDeviceAdapter extends ArrayAdapter<DeviceItem> {
		private LayoutInflater inflater;
		public RegisteredDeviceAdapter(Context cont, ArrayList<DeviceItem> devList) {
			super(cont, R.layout.deviceregist_list_cell, devList);
			inflater = (LayoutInflater) cont.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View cView, ViewGroup parent) {
		    TextView friendlyNameText;
			TextView expiredPairing, isRendering, isRenderable;
			ImageView warningExpire;
		    View deviceDetail;
            // Rows are recycled, and every view below is set on each call in each branch, so no
            // state carries over from the row's previous item.
            if (cView == null) {
				cView = inflater.inflate(R.layout.deviceregist_list_cell, null);
			}
			DeviceItem item = getItem(position);

			// TV records use the TV icons and others use the recorder icons, with the home variant
			// marking an online device; an offline TV shows ic_tv.
			int deviceImage = item.device.session.isTv() ? (item.isOnline ? R.drawable.ic_home_tv : R.drawable.ic_tv): (item.isOnline ? R.drawable.ic_home_diga : R.drawable.ic_diga);
			((ImageView) cView.findViewById(R.id.image_registeddevice_icon)).setImageResource(deviceImage);

			//端末名
			friendlyNameText = (TextView) cView.findViewById(R.id.registeddevice_friendly_name);
			friendlyNameText.setText(item.device.session.getFriendlyName());

			expiredPairing = (TextView) cView.findViewById(R.id.expired_pairing);
			isRenderable = (TextView) cView.findViewById(R.id.renderable_device);
			isRendering = (TextView) cView.findViewById(R.id.rendering_device);
			warningExpire = (ImageView)cView.findViewById(R.id.warning_expire);
			
			// 状況別の表示設定
			String expiryStatus = getExpiryStatus(item);
			// USABLE shows no warning, WARNING adds the warning icon, and OVERDUE greys the name,
			// shows the expired label and hides both status labels.
			if ("USABLE".equals(expiryStatus)) {
				friendlyNameText.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
				expiredPairing.setVisibility(View.GONE);
				warningExpire.setVisibility(View.GONE);
				// 選択状態の表示
				setStatusTextView(item, isRenderable, isRendering);

			} else if("WARNING".equals(expiryStatus)){
				friendlyNameText.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
				expiredPairing.setVisibility(View.GONE);
				warningExpire.setVisibility(View.VISIBLE);
				// 選択状態の表示
				setStatusTextView(item, isRenderable, isRendering);
				
			} else {
				// 期限切れ
				friendlyNameText.setTextColor(ContextCompat.getColor(getContext(), R.color.setting_text_rdonly));
				expiredPairing.setVisibility(View.VISIBLE);
				warningExpire.setVisibility(View.GONE);
				// 選択/再生表示なし
				isRenderable.setVisibility(View.GONE);
				isRendering.setVisibility(View.GONE);
			}
			
            deviceDetail = (LinearLayout) cView.findViewById(R.id.device_detail);
            deviceDetail.setOnClickListener(new ItemActionListener(item.device.session.getDeviceId()) {
                @Override
                public void onItemAction(View view, Object obj) {
                    String deviceId = (String) obj;
                    openDeviceDetail(deviceId);
                }
            });

            // Dims the tapped detail area while it is pressed; returning false leaves the click to
            // the listener above.
            deviceDetail.setOnTouchListener(new View.OnTouchListener() {
               	@Override
               	public boolean onTouch(View v, MotionEvent event) {
               		switch (event.getAction()) {
               		case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.2f);
               			break;
               		case MotionEvent.ACTION_UP:
               		case MotionEvent.ACTION_CANCEL:
               		case MotionEvent.ACTION_OUTSIDE:
                   		v.setAlpha(1);
               			break;
               		}
               		return false;
               	}
            });
			return cView;
		}
	}

	/**
	 * Renders usable rows with the same icon rule as registered rows.
	 */
	private class UsableDeviceAdapter extends ArrayAdapter<DeviceItem> {
		private LayoutInflater inflater;

		public UsableDeviceAdapter(Context cont, ArrayList<DeviceItem> devList) {
			super(cont, R.layout.deviceregist_usable_list_cell , devList);
			inflater = (LayoutInflater)cont.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View cView, ViewGroup parent) {
            TextView friendlyNameText;

			if ( cView == null ) {
				cView = inflater.inflate(R.layout.deviceregist_usable_list_cell, null);
			}
			DeviceItem item = getItem(position);

			int deviceImage = item.device.session.isTv() ? (item.isOnline ? R.drawable.ic_home_tv : R.drawable.ic_tv): (item.isOnline ? R.drawable.ic_home_diga : R.drawable.ic_diga);
			((ImageView)cView.findViewById(R.id.image_usabledevice_icon)).setImageResource(deviceImage);

			friendlyNameText = (TextView)cView.findViewById(R.id.usabledevice_friendly_name);
			friendlyNameText.setText((item.device.session.getFriendlyName()));

			// isEnabled reads this flag, which is false on a new DeviceItem, so a row reports
			// enabled only after getView has rendered it once.
			item.isSelectableFlag = true;

			return cView;
		}

		@Override
		public boolean isEnabled(int position) {
			DeviceItem item = getItem(position);
			// 選択可否フラグ利用
			return item.isSelectable();
		}
	}

	/**
	 * Runs on the Timer's background thread: fetches the DLNA manager's device list, wraps each
	 * result in a DeviceItem and posts the kept ones to searchHandler.
	 */
	private class DeviceSearchTask extends TimerTask {
		@Override
		public void run() {
			Logger.info(TAG, "DeviceSelectTimerTask run");
			ArrayList<DeviceItem> updateList = new ArrayList<DeviceItem>();
			ArrayList<DeviceItem> usableDeviceList = new ArrayList<DeviceItem>();

			Logger.info(TAG, "DeviceSelectTimerTask searchDevice start");
		    ArrayList<SearchDeviceResult> results = getDlnaManager().getDevices();
			Logger.info(TAG, "DeviceSelectTimerTask searchDevice end");
		    if (results != null) {
    		    for (int i = 0; i < results.size(); i++) {
    	    		DeviceItem deviceInfo = new DeviceItem();
    				deviceInfo.device = new DeviceRecord();
    				// Each new record gets the scanned session and copies that session's home and
    				// internet encoding qualities.
    				deviceInfo.device.session = results.get(i).ddd;
    				deviceInfo.device.setEncQualityHome(deviceInfo.device.session.getHomeEncQuality());
    				deviceInfo.device.setEncQualityInet(deviceInfo.device.session.getInetEncQuality());
    	    		deviceInfo.ipAddress = results.get(i).getIpAddress();
					// Scanned rows are never new, so the handler drops them outright once they
					// vanish from a scan.
					deviceInfo.isNewDevice = false;
					// Only sessions matching model "JP" are kept, and only while registered plus
					// usable rows number fewer than 50; with 30 registered and 20 usable rows,
					// nothing more is added. Both sizes are read from this background thread.
					if (deviceInfo.device.session.matchesModel("JP") && registeredDevices.size() + usableDevices.size() < 50) {
						usableDeviceList.add(deviceInfo);
					}
    		    }
		    }
			// Copied to a local first because onStop may set the volatile field to null. A list is
			// posted even when the manager returns null, and the handler then treats every device
			// as gone.
			Handler handler = searchHandler;
			if (handler != null) {
				Message msg = Message.obtain();
				msg.obj = usableDeviceList;
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * One list row: a device record plus the address where it was last seen and flags for online
	 * state, newness and selectability.
	 */
	public class DeviceItem {
		public String ipAddress;
		public DeviceRecord device;
		public boolean isOnline;
		public boolean isNewDevice;
		public boolean isSelectableFlag;
		public boolean isSelectable() {
			return isSelectableFlag;
		}
	}

	/**
	 * Handles the server's device-entry list. On result 1 it adds a registered row for each entry
	 * whose device id is not yet listed and whose record the application already stores, copying
	 * the entry's expire date onto that record, and then drops usable rows that are now
	 * registered. Any other result leaves both entry lists empty. In either case the scan timer is
	 * started if it is not running, and the loading dialog closes.
	 */
	@Override
	protected void onFolderResult(final int result, final String userId, final String cookieId, final ArrayList<DeviceEntry> deviceList) {
		if (result == 1) {
            devices = deviceList;
            pendingDevices = deviceList;

			// 未知のデバイスを取得する

			ArrayList<DeviceItem> tmpDeviceList = new ArrayList<DeviceItem>();

			boolean is_registered_regist = false;
			// Entries without a stored record are skipped, so the registered list only shows
			// devices the application holds locally.
			for (int i = 0; i < pendingDevices.size(); i++) {
				for (int k = 0; k < registeredDevices.size(); k++) {
					if (registeredDevices.get(k).device.session.getDeviceId().equals(deviceList.get(i).deviceId)) {
						is_registered_regist = true;
						break;
					} else {
						is_registered_regist = false;
					}
				}
				if (!is_registered_regist) {
					DeviceItem item = new DeviceItem();
					item.device = ((MOJApplication) getApplication()).findItemById(pendingDevices.get(i).deviceId);
					if (item.device != null) {
						item.device.setDtcpExpireDate(pendingDevices.get(i).expireDate);
						tmpDeviceList.add(item);
					}
				}
            }

			registeredDevices.addAll(tmpDeviceList);

			// Resizes the list to fit all rows; 3 rows of 120 px give a 360 px list.
			ViewGroup.LayoutParams listLayoutParams = registeredList.getLayoutParams();
			listLayoutParams.height = registeredItemHeight * registeredDevices.size();
			registeredList.setLayoutParams(listLayoutParams);
			registeredAdapter.notifyDataSetChanged();
			registeredList.invalidateViews();

			updateEmptyState();

			// After a removal, i-- re-checks the row that shifted into index i, and break stops
			// comparing a row that is already gone.
			for( int i=0; i<usableDevices.size(); i++ ){
				for( int j=0; j<registeredDevices.size(); j++ ){
					if( registeredDevices.get(j).device.session.getDeviceId().equals(usableDevices.get(i).device.session.getDeviceId()) ){
						usableDevices.remove(i);
						ViewGroup.LayoutParams usableLayoutParams = usableList.getLayoutParams();
						usableLayoutParams.height = usableItemHeight * usableDevices.size();
						usableList.setLayoutParams(usableLayoutParams);
						usableAdapter.notifyDataSetChanged();
						usableList.invalidateViews();
						i--;
						break;
					}
				}
			}
		} else {
			devices = new ArrayList<DeviceEntry>();
            pendingDevices = new ArrayList<DeviceEntry>();
		}

		// Prevents scheduling a second timer when this runs again while scans are active.
		if (searchTimer == null) {
			startSearchTimer();
		}
		loadingDialog.dismiss();
	}

    /**
     * Sets the title-bar controls from whether anything is registered and from the web-login flag.
     * With nothing registered, the no-devices text shows, next and menu hide, and back shows
     * enabled, except for web-login users, who get no back. Otherwise web-login users get only the
     * menu, and other users get next plus a visible but disabled back, which onBackPressed then
     * ignores.
     */
    private void updateEmptyState() {
		if(registeredDevices.size() == 0) {
			noRegisteredText.setVisibility(View.VISIBLE);
			nextText.setVisibility(View.GONE);
			if ( isTrialUser ) {
				backImage.setVisibility(View.GONE);
			} else {
				backImage.setVisibility(View.VISIBLE);
				backImage.setEnabled(true);
			}
			menuImage.setVisibility(View.GONE);
		} else {
			noRegisteredText.setVisibility(View.GONE);
			if ( isTrialUser ) {
				nextText.setVisibility(View.GONE);
				backImage.setVisibility(View.GONE);
			    menuImage.setVisibility(View.VISIBLE);
			} else {
				nextText.setVisibility(View.VISIBLE);
				backImage.setVisibility(View.VISIBLE);
				menuImage.setVisibility(View.GONE);
				backImage.setEnabled(false);
			}
		}
    }

    /**
     * Shows a non-cancelable alert whose message is rendered as HTML in a WebView. Each button is
     * added only when its text is non-null, and its Runnable, if any, is passed to runOnUiThread.
     * Button styling is applied only when both buttons exist, because getButton returns null for a
     * button that was not added.
     */
    private void showConfirmDialog(String message, String title, String okText, final Runnable okRunnable, String cancelText, final Runnable cancelRunnable) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(activity2);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // Line breaks become <BR> because HTML rendering would otherwise collapse them into
        // spaces.
        String messageStr = message.replace("\n", "<BR>");
        WebView webView = createWebView(this, messageStr);
        webView.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.addView(webView, layoutParams);
        builder.setView(linearLayout);
        builder.setCancelable(false);
        if (okText != null) {
            builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (okRunnable != null) {
                        runOnUiThread(okRunnable);
                    }
                }
            });
        }
        if (cancelText != null) {
            builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (cancelRunnable != null) {
                        runOnUiThread(cancelRunnable);
                    }
                }
            });
        }
		builder.setTitle(title);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

		Button okButton = alertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
		Button cancelButton = alertDialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE);
        if(cancelButton != null && okButton != null) {
            cancelButton.setTextColor(ContextCompat.getColor(this, R.color.default_text_color));
            cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);
            okButton.setTextColor(ContextCompat.getColor(this, R.color.default_text_color));
            okButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);
            okButton.setTypeface(null, Typeface.BOLD);
        }
    }

	// このデバイスの利用設定をサーバに保存する
	private void showUsageDialog(final DeviceRecord record, final String message) {
		// Builds a non-cancelable dialog from dialog_usage_state, with a WebView that shows the
		// server-provided HTML message and a radio button that picks the setting.
		final RelativeLayout content = (RelativeLayout)getLayoutInflater().inflate(R.layout.dialog_usage_state, null);
        final String text = getString(R.string.usage_state_title);
        // The title is underlined by spanning the whole string.
        final Spannable span = new SpannableString(text);
		span.setSpan(new UnderlineSpan(), 0, text.length(), 0);
        ((TextView)content.findViewById(R.id.title)).setText(span);
		WebView webView = (WebView)content.findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(false);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setDomStorageEnabled(false);
		webView.getSettings().setAllowFileAccess(false);
		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		final RadioButton okRadio = (RadioButton)content.findViewById(R.id.ok);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
          .setView(content)
          .setCancelable(false)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                  loadingDialog.show();
                  // The checked state of the ok radio button becomes the renderable flag sent to
                  // the server, and subscribeStatus runs after the request whatever its result.
                  boolean renderable = okRadio.isChecked();
                  service.startSettingRequest(record.session.getDeviceId(), renderable, new DigaApiClient.SettingCallback() {
                      @Override
                      public void onSettingResult(final int result, final String deviceId, final String deviceName, final String serialNumber) {
                          subscribeStatus();
                      }
                  });
              }
          });
        final AlertDialog usageAlert = builder.create();
        // The dialog is shown only after the HTML has finished loading, so it appears with its
        // content already in place.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                usageAlert.show();
            }
        });
        webView.loadDataWithBaseURL(null, message, "text/html", "UTF-8", null);
	}

    /**
     * Receives the pairing result. When isPairingInProgress is set, this is a re-pairing from
     * onPairingExpire and only the result dialog follows; otherwise a success continues with
     * startWaitPeer and a failure shows a network error. On success both branches store the expiry
     * date and today's date on selectedItem and make it the application's selected item and IP
     * address. They also make it the renderer when no renderer is set and it has the "MC_DMRS"
     * capability.
     */
    @Override
    protected void onSyncFinished(boolean success, String userId, String cookieId, String expiryDate) {
		if ( isPairingInProgress ) {
			isPairingInProgress = false;
			loadingDialog.dismiss();

			// 結果ダイアログに表示
			if (success) {
				selectedItem.device.setDtcpExpireDate(expiryDate);
				selectedItem.device.setLastPairingDate(AppUtils.getTodayDateString());
				((MOJApplication)this.getApplication()).setSelectedItem(selectedItem.device);

				((MOJApplication)getApplication()).setIpAddress(selectedItem.ipAddress);

				DeviceRecord item = ((MOJApplication)getApplication()).findRendererItem();
				if (item == null) {
					boolean isMusicServer = selectedItem.device.session.hasDeviceCap("MC_DMRS");
        			if (isMusicServer) {
	    				((MOJApplication)getApplication()).setRendererItem(selectedItem.device);
        			}
	        	}
			}

			Bundle args = new Bundle();
			args.putBoolean("success", success);
			resultDialog.setArguments(args);
			resultDialog.show(getFragmentManager(), null);
		} else {
			if (success) {
				selectedItem.device.setDtcpExpireDate(expiryDate);
				selectedItem.device.setLastPairingDate(AppUtils.getTodayDateString());
				((MOJApplication)this.getApplication()).setSelectedItem(selectedItem.device);

				((MOJApplication)getApplication()).setIpAddress(selectedItem.ipAddress);

				DeviceRecord item = ((MOJApplication)getApplication()).findRendererItem();
				if (item == null) {
					boolean isMusicServer = selectedItem.device.session.hasDeviceCap("MC_DMRS");
        			if (isMusicServer) {
	    				((MOJApplication)getApplication()).setRendererItem(selectedItem.device);
        			}
	        	}

				// 利用設定確認まで完了させる
				service.startWaitPeer(selectedItem.device.session.getDeviceId(), new DigaApiClient.WaitPeerCallback() {
					@Override
					public void onWaitPeerResult(final int result, final String userId, final String cookieId, final String expiryDate, final String message, final boolean hasPeer, final boolean hasSetting) {
						if (result == 1 && userId.equals("OK") && hasPeer && !hasSetting){
							// 利用設定の内容を表示
							service.completeCallback(selectedItem.device.session.getDeviceId(), new DigaApiClient.InfoCallback() {
								@Override
								public void onInfoResult(final int result, final String info) {
									// If the setting info cannot be fetched, the usage dialog is
									// skipped and status is refreshed instead.
									if (result == 1) {
										showUsageDialog(selectedItem.device, info);
									}else{
										subscribeStatus();
									}
								}
							});
						} else {
							subscribeStatus();
						}
					}
				});
			} else {
				// Failure on a first pairing is reported through errorHandler, which also closes
				// both loading dialogs.
				loadingDialog.dismiss();
				Message message = Message.obtain();
				message.obj = getResources().getString(R.string.error_message_device_network_err);
				errorHandler.sendMessage(message);
			}
		}
    }

    /**
     * Opens the DeleteDeviceDialog and closes the PairingLimitDialog that was shown for the tapped
     * registered row.
     */
    @Override
    public void onDeleteDevice() {
        deviceSelectDialog.show(getFragmentManager(), null);
        usageDialog.dismiss();
    }

    /**
     * Closing the result dialog after a successful re-pairing refreshes status through
     * subscribeStatus; after a failure it only closes.
     */
    @Override
    public void onPairingResult(boolean success) {
        if (success) {
			subscribeStatus();
		}

		resultDialog.dismiss();
    }

    /**
     * Re-pairs the registered row in pendingItem: the row becomes selectedItem, and
     * isPairingInProgress is set so onSyncFinished shows the result dialog. The session is
     * prepared at once or, while a download runs, only after the user confirms cancelling all
     * downloads.
     */
    @Override
    public void onPairingExpire() {
        loadingDialog.show();
        isPairingInProgress = true;

        selectedItem = pendingItem;

        String ipAddress = selectedItem.ipAddress;
        String productCode = selectedItem.device.session.getDrcPort();
        String modelNumber = selectedItem.device.session.getDtcpPortHome();

        if (downloadTaskHandler.isDownloading()) {
        	// 全キャンセル確認ダイアログ表示
        	loadingDialog.dismiss();
			confirmDialog = new MessageDialog(
					activity2,
					getString(R.string.alert_cancel_download_for_update_pairing),
					new UpdatePairingCallback(this, ipAddress, productCode, modelNumber));
	    	confirmDialog.show();
        } else {
			prepareSession(false, ipAddress, productCode, modelNumber, null);
        }

        usageDialog.dismiss();
	}

	/**
	 * Opens the browser before going back only when allowed. With the menu shown, that needs a
	 * selected device in the application; otherwise back must be visible and enabled, which
	 * updateEmptyState allows only with nothing registered. super.onBackPressed runs in every
	 * case.
	 */
	@Override
	public void onBackPressed() {
		Logger.debug(TAG,"onBackPressed()");
		boolean canBack = false;
		if (menuImage.getVisibility() == View.VISIBLE) {
			canBack = ((MOJApplication)getApplication()).findSelectedItem() != null;
		} else if (backImage.getVisibility()==View.VISIBLE && backImage.isEnabled()) {
			canBack = true;
		}
		if (canBack) goToBrowser();
		super.onBackPressed();
	}

    /**
     * The limit dialog's cancel only closes it.
     */
    @Override
    public void onCancel() {
        usageDialog.dismiss();
    }

	/**
	 * Next and menu open the browser and back returns to login. Tapping either guide hides it and
	 * stores the cleared flag in the application, which onCreate reads next time. Help, demo and
	 * tutorial open their configured URLs in a viewer intent, and other ids do nothing.
	 */
	@Override
	public void onClick(View view) {
        String url = null;
        int id = view.getId();
        switch (id) {
           case R.id.dev_regist_next_text:
           case R.id.device_regist_menu_img:
                goToBrowser();
                return;
           case R.id.device_regist_back_img:
                goToLogin();
                return;
            case R.id.dev_regist_guide_view:
    			guideView.setVisibility(View.GONE);
    			background.setVisibility(View.GONE);
				showGuide = false;
    			((MOJApplication)this.getApplication()).setRegistGuide(showGuide);
    			return;
		    case R.id.dev_regist_help_text:
				url = AppConfig.getHelpUrl();
				break;
            case R.id.dev_regist_demo_start:
				url = AppConfig.getDemoStartUrl();
				break;
            case R.id.dev_regist_tutorial_start:
				url = AppConfig.getTutorialUrl();
				break;
            case R.id.detail_guide:
				detailGuide.setVisibility(View.GONE);
				background.setVisibility(View.GONE);
				showDetailGuide = false;
				((MOJApplication)this.getApplication()).setDetailGuide(showDetailGuide);
				return;
            default:
                return;
        }
        Intent intent = AppUtils.createViewIntent(url);
		this.startActivity(intent);
	}

	/**
	 * Binds the custom title bar and both lists, reads the guide flags and the web-login state,
	 * and creates the dialogs. When arriving from login on Android 13 or later without the
	 * permission, it requests notification permission. All three title-bar controls start hidden
	 * until updateEmptyState sets them.
	 */
	@Override
	public void onCreate(Bundle arg0) {
		Logger.info(TAG,"onCreate");
		super.onCreate(arg0);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_deviceregist);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_deviceregistbar);

		downloadTaskHandler = ((MOJApplication)getApplication()).getDownloadTaskHandler();

		Bundle extras = getIntent().getExtras();
		Intent intent = getIntent();
		boolean fromLogin = intent.getBooleanExtra("FROMLOGIN", false);
		boolean needDetailGuide = intent.getBooleanExtra("DEVICE_DETAIL", false);
		boolean isSetupComplete = ((MOJApplication)this.getApplication()).isDetailGuide();
		// The detail guide is shown only when not arriving from login, no DEVICE_DETAIL extra is
		// set and the application's detail-guide flag is on.
		if((!fromLogin) && (!needDetailGuide) && isSetupComplete){
			showDetailGuide = true;
		}else{
			showDetailGuide = false;
		}
		showGuide = ((MOJApplication)this.getApplication()).isRegistGuide();

		// 右側「次へ」ボタン
		nextText = (TextView) findViewById(R.id.dev_regist_next_text);
		nextText.setText(R.string.next);
		nextText.setVisibility(View.GONE);
		nextText.setOnClickListener(this);
		nextText.setOnTouchListener(this);

		// 右側「メニュー」ボタン
		menuImage = (ImageView) findViewById(R.id.device_regist_menu_img);
		menuImage.setOnClickListener(this);
		menuImage.setOnTouchListener(this);

		// 右側「戻る」ボタン
		backImage = (ImageView) findViewById(R.id.device_regist_back_img);
		backImage.setOnClickListener(this);
		backImage.setOnTouchListener(this);

		isTrialUser = ((MOJApplication)(getApplication())).isLoginWeb();
		nextText.setVisibility(View.GONE);
		menuImage.setVisibility(View.GONE);
		backImage.setVisibility(View.GONE);

		// ヘルプテキスト
		helpText = (TextView) findViewById(R.id.dev_regist_help_text);
		helpText.setOnClickListener(this);

		// デモスタートテキスト
		demoStartText = (TextView) findViewById(R.id.dev_regist_demo_start);
		demoStartText.setOnClickListener(this);

		// チュートリアルスタートテキスト
		tutorialStartText = (TextView) findViewById(R.id.dev_regist_tutorial_start);
		tutorialStartText.setOnClickListener(this);

		// 使用可能端末リストView
		usableList = (ListView)findViewById(R.id.usable_device_list);
		usableAdapter = new UsableDeviceAdapter(this, usableDevices);
		usableList.setAdapter(usableAdapter);
		usableList.setOnItemClickListener(this);

		// Must be read before any resize, because later code multiplies this value by the row
		// count.
		usableItemHeight = usableList.getLayoutParams().height;

		// 登録済み端末View
		registeredList = (ListView)findViewById(R.id.registed_device_list);
		registeredAdapter = new RegisteredDeviceAdapter(this, registeredDevices);
		registeredList.setAdapter(registeredAdapter);
		registeredList.setOnItemClickListener(this);

		registeredItemHeight = registeredList.getLayoutParams().height; //xml設定値取得

		noRegisteredText = (TextView)findViewById(R.id.no_registed_device);

		// 「端末を選択してください」用
		selectText = (TextView)findViewById(R.id.dev_regist_select_text);

		// 「見つかりません」用
		notFoundText = (TextView)findViewById(R.id.dev_usable_not_found_text);
		selectText.setText(R.string.device_regist);
		notFoundText.setText(R.string.not_found_device);
		demoStartText.setText(R.string.try_demo);

		usableNotFoundLayout = (LinearLayout) findViewById(R.id.usable_device_notfound);

		guideView = (RelativeLayout) findViewById(R.id.dev_regist_guide_view);
		customBar = (RelativeLayout) findViewById(R.id.dev_regist_custom_bar);
		background = (FrameLayout) findViewById(R.id.dev_regist_background);
		guideView.setOnClickListener(this);
  	    detailGuide = (RelativeLayout) findViewById(R.id.detail_guide);
			detailGuide.setOnClickListener(this);
			if(showDetailGuide){
				detailGuide.setVisibility(View.VISIBLE);
				background.setVisibility(View.VISIBLE);
			}
		
		loadingDialog = new LoadingDialog(this);
		screenDialog = new LoadingDialog(this);

		deviceSelectDialog = new DeleteDeviceDialog();
		usageDialog = new PairingLimitDialog();
		resultDialog = new PairingResultDialog();

		// Tablets follow the user's rotation, and phones are locked to portrait.
		if(((MOJApplication)getApplication()).isTablet()){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		bottomBar = (RelativeLayout) findViewById(R.id.bottom_bar);
		registeredDeviceText = (TextView)findViewById(R.id.registed_device_text);
		guideRectangle = (ImageView)findViewById(R.id.guide_rectangle);
		guideSupportPage = (ImageView)findViewById(R.id.guide_support_page);
		supportDescriptionText = (TextView)findViewById(R.id.support_guide_description);

		if (fromLogin && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
		}
	}

	/**
	 * A registered row opens the PairingLimitDialog; a usable row starts pairing after a
	 * double-tap guard, a media-access check, a stored-record limit, a network check and a
	 * download check.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch(parent.getId()) {
            case R.id.registed_device_list:
                // The row and its index are kept for the dialog's later callbacks: onPairingExpire
                // reads pendingItem and onStatusUpdate removes the row at selectedPosition.
                pendingItem = (DeviceItem) parent.getItemAtPosition(position);
                selectedPosition = position;

                usageDialog.show(getFragmentManager(), null);
                break;
            case R.id.usable_device_list:
            	// 連続クリックによる2回遷移を防ぐ
				long time = System.currentTimeMillis();
				if(time < lastClickTime + 500) { // 0.5秒
					return;
				}
				lastClickTime = time;

                // This local shadows the pendingItem field, so the usable flow leaves the field
                // untouched.
                DeviceItem pendingItem = (DeviceItem) parent.getItemAtPosition(position);

                // A device that disallows media access gets a yes/no dialog, and its yes opens the
                // ford_url string in a viewer.
                if (!pendingItem.device.session.allowsMediaAccess()) {
                	showConfirmDialog(
                			getResources().getString(R.string.ford_message),
							null,
							getString(R.string.yes), new Runnable() {
								@Override
								public void run() {
									// フォードのURL表示させる
									String fordURL = getString(R.string.ford_url);
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setData(Uri.parse(fordURL));
									activity2.startActivity(intent);
								}
							},
							getString(R.string.no), null);
                } else {
					loadingDialog.show();
                	// Also a local that shadows the field: it reads the application's stored
                	// records, and pairing is refused when exactly 15 are stored.
                	ArrayList<DeviceRecord> registeredDevices = ((MOJApplication)getApplication()).getItems();

                	if ( registeredDevices != null && registeredDevices.size() == 15 ) {
						loadingDialog.dismiss();
						Message message = Message.obtain();
			            message.obj = getResources().getString(R.string.error_max_regist_device);
			            errorHandler.sendMessage(message);
                	} else {
						selectedItem = pendingItem;
						String ipAddress = selectedItem.ipAddress;
						String productcode = selectedItem.device.session.getDrcPort();
						String modelnumber = selectedItem.device.session.getDtcpPortHome();

						// Without an active, connected network the pairing stops with an error
						// before any session work.
						ConnectivityManager connService = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo info = connService.getActiveNetworkInfo();
						if ( info == null || !info.isConnected() ) {
							loadingDialog.dismiss();
							Message message = Message.obtain();
							message.obj = getResources().getString(R.string.error_message_mobile_network_err);
							errorHandler.sendMessage(message);
							return;
						}

						// While a download runs, PairingCallback keeps the connection values until
						// the user confirms cancelling all downloads.
						if (downloadTaskHandler.isDownloading()) {
							// 全キャンセル確認ダイアログ表示
							loadingDialog.dismiss();
							confirmDialog = new MessageDialog(
									this,
									getString(R.string.alert_cancel_download_for_pairing),
									new PairingCallback(this, ipAddress, productcode, modelnumber));
							confirmDialog.show();
						} else {
							prepareSession(false, ipAddress, productcode, modelnumber, null);
						}
                    }
                }

                break;
        }
    }

    /**
     * Each start shows the full-screen loading dialog, which the first scan result closes, and
     * connects with startCallback.
     */
    @Override
	public void onStart() {
		super.onStart();

		screenDialog.show();
        connectWithCallback(startCallback);
    }

    /**
     * On a successful connect subscribeStatus is called; on failure the entry lists are emptied
     * and scanning starts at once, so nearby devices still appear.
     */
    private ResultCallback startCallback = new ResultCallback() {
        @Override
        public void onResult(boolean success, String ipAddress, String userId) {
            if (success) {
                subscribeStatus();
            } else {
                devices = new ArrayList<DeviceEntry>();
                pendingDevices = new ArrayList<DeviceEntry>();
                startSearchTimer();
            }
        }
    };

    /**
     * Undoes what onStart set up: closes the download confirmation, cancels and purges the timer
     * and clears searchHandler so a scan still running posts nothing, then closes both loading
     * dialogs.
     */
    @Override
    public void onStop() {
		if (confirmDialog != null) {
			confirmDialog.dismiss();
			confirmDialog = null;
		}

        // セッション停止
        registerSessionListener();

        // 検索タイマー停止
        if (searchTimer != null) {
        	searchTimer.cancel();
        	searchTimer.purge();
        }
        searchTimer = null;
        searchHandler = null;

	    screenDialog.dismiss();
        loadingDialog.dismiss();

        super.onStop();
    }

    /**
     * Dims the menu or back image on press and restores full opacity on release or cancel;
     * returning false lets onClick still fire.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
         switch (view.getId()) {
            case R.id.device_regist_menu_img:
                if(event.getAction() == MotionEvent.ACTION_DOWN ){
                    menuImage.setAlpha(0.09803922f);
                }
                if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                    menuImage.setAlpha(1.0f);
                }
                break;
            case R.id.device_regist_back_img:
                if(event.getAction() == MotionEvent.ACTION_DOWN ){
                    backImage.setAlpha(0.09803922f);
                }
                if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                    backImage.setAlpha(1.0f);
                }
                break;
            default:
                break;
         }
         return false;
	}

	// 有効期限の状態を返す（30日以内は警告）
	public String getExpiryStatus(DeviceItem device) {
		Double registeredExpiryDate;
		Double today;
		
		// Expire dates "0", "1" and "2", as well as any date that fails to parse, count as
		// OVERDUE.
		String expiryDate = device.device.getDtcpExpireDate();
		if(expiryDate.equals("0")){
			return "OVERDUE";
		}
		if(expiryDate.equals("1")){
			return "OVERDUE";
		}
		if(expiryDate.equals("2")){
			return "OVERDUE";
		}
		Date expiryDateTime = AppUtils.parseDate(expiryDate,"yyyyMMdd");
		// Today is taken as the Tokyo date in the same yyyyMMdd form, so both sides are parsed the
		// same way.
		Date todayDateTime = AppUtils.parseDate(AppUtils.getTodayTokyoDate(),"yyyyMMdd");
		if((expiryDateTime == null) || (todayDateTime == null)){
			return "OVERDUE";
		}
		registeredExpiryDate = (double) expiryDateTime.getTime();
		today = (double) todayDateTime.getTime();
		// The difference is in milliseconds, and 2.592E9 is 30 × 86,400,000. An expiry 20 days
		// ahead gives 1.728E9 and WARNING, one due today gives 0 and WARNING, one 31 days ahead
		// gives USABLE, and yesterday gives a negative value and OVERDUE.
		double diffTime = (registeredExpiryDate - today);
		if((diffTime <= 2.592E9) && (diffTime >= 0)) {
			return "WARNING";
		}
		if(diffTime < 0){
			return "OVERDUE";
		}
		return "USABLE";
	}

	/**
	 * Closes both loading dialogs, opens MOJBrowserActivity and finishes this activity.
	 */
	void goToBrowser() {
		loadingDialog.dismiss();
		screenDialog.dismiss();
		Intent intent = new Intent(activity2, MOJBrowserActivity.class);
		startActivity(intent);
		finish();
	}

    /**
     * Unregisters pendingItem's device: its id is appended to removedIds, its opened flag is
     * cleared in the application, and loadDeviceInfo is called with "UNREGISTER". While a download
     * runs, this happens only after the user confirms and all downloads are cancelled.
     */
    @Override
    public void onDelete() {
        if (downloadTaskHandler.isDownloading()) {
        	// 全キャンセル確認ダイアログ表示
        	loadingDialog.dismiss();
			confirmDialog = new MessageDialog(
					activity2,
					getString(R.string.alert_cancel_download_for_delete_pairing),
					new MessageDialog.MessageDialogListener() {
						@Override
						public void onConfirm() {
							confirmDialog = null;
							loadingDialog.show();
							downloadTaskHandler.cancelAllThen(false, new Runnable(){
				    			@Override
								public void run() {
                                    removedIds.add(pendingItem.device.session.getDeviceId());
									MOJApplication activity = (MOJApplication)getApplication();
									activity.clearDeviceId16Opened(pendingItem.device.session.getDeviceId());
                                    loadDeviceInfo(removedIds, "UNREGISTER");
								}
							});
						}
						@Override
						public void onCancel() {
							confirmDialog = null;
						}
					});
			confirmDialog.show();
        } else {
			loadingDialog.show();

            removedIds.add(pendingItem.device.session.getDeviceId());

            ((MOJApplication)getApplication()).clearDeviceId16Opened(pendingItem.device.session.getDeviceId());
            loadDeviceInfo(removedIds, "UNREGISTER");
        }
    }

    /**
     * On result 1, drops the pendingItem record from the application and the row at
     * selectedPosition, picks the first remaining row as selected if none is, resizes the list,
     * deletes the device's downloads and updates the title bar. Any other result shows the delete
     * error. removedIds is cleared either way, so a failed id is not sent again by the next
     * delete.
     */
    @Override
    public void onStatusUpdate(int result, final String deviceId, final String deviceName) {
        removedIds.clear();
		loadingDialog.dismiss();

    	if (result == 1) {
            DeviceRecord item = pendingItem.device;
            ((MOJApplication)getApplication()).removeItem(item);
            registeredDevices.remove(selectedPosition);

            // If no device is selected after the removal, the first remaining registered device is
            // passed to setSelectedItem.
            if (((MOJApplication)getApplication()).findSelectedItem() == null && registeredDevices.size() > 0) {
                ((MOJApplication)getApplication()).setSelectedItem(registeredDevices.get(0).device);
            }

			ViewGroup.LayoutParams listLayoutParams = registeredList.getLayoutParams();
			listLayoutParams.height = registeredItemHeight * registeredDevices.size();
			registeredList.setLayoutParams(listLayoutParams);
			registeredAdapter.notifyDataSetChanged();
			registeredList.invalidateViews();

			((MOJApplication)getApplication()).getDownloadTaskHandler().deleteDeviceDownloads(item.session.getDeviceId());
			updateEmptyState();
        } else {
			Message message = Message.obtain();
			message.obj = getResources().getString(R.string.error_message_delete_pairing);
			errorHandler.sendMessage(message);
        }
    }
    
	/**
	 * Confirmation listener holding the connection values for a new pairing; confirming shows the
	 * loading dialog and cancels all downloads, after which PairingRunnable calls prepareSession
	 * with these values. Both answers clear confirmDialog.
	 */
	private class PairingCallback implements MessageDialog.MessageDialogListener {
		final public DeviceRegistActivity activity;
		final public String ipAddress;
		final public String productCode;
		final public String modelNumber;
		public PairingCallback(DeviceRegistActivity activity, final String ipAddress, final String productCode, final String modelNumber) {
			this.activity = activity;
			this.ipAddress = ipAddress;
			this.productCode = productCode;
			this.modelNumber = modelNumber;
		}
		@Override
		public void onConfirm() {
			confirmDialog = null;
			loadingDialog.show();
            downloadTaskHandler.cancelAllThen(false, new PairingRunnable(this));
		}
		@Override
		public void onCancel() {
			confirmDialog = null;
		}
	}

	// MessageDialogでのPairingCallbackのcallback
	private class PairingRunnable implements Runnable {
		final public PairingCallback callback;
		public PairingRunnable(PairingCallback callback) {
			this.callback = callback;
		}
		@Override
		public void run() {
			// The same call onItemClick makes directly when no download is running, deferred until
			// the downloads are cancelled.
			callback.activity.prepareSession(false, callback.ipAddress, callback.productCode, callback.modelNumber, null);
		}
	}

	/**
	 * Same as PairingCallback but created by onPairingExpire; isPairingInProgress is already set
	 * by then, so onSyncFinished takes the result-dialog branch.
	 */
	private class UpdatePairingCallback implements MessageDialog.MessageDialogListener {
		final public DeviceRegistActivity activity;
		final public String ipAddress;
		final public String productCode;
		final public String modelNumber;
		public UpdatePairingCallback(DeviceRegistActivity activity, final String ipAddress, final String productCode, final String modelNumber) {
			this.activity = activity;
			this.ipAddress = ipAddress;
			this.productCode = productCode;
			this.modelNumber = modelNumber;
		}
		@Override
		public void onConfirm() {
			confirmDialog = null;
			loadingDialog.show();
            downloadTaskHandler.cancelAllThen(false, new UpdatePairingRunnable(this));
		}
		@Override
		public void onCancel() {
			confirmDialog = null;
		}
	}

	// MessageDialogでのUpdatePairingCallbackのcallback
	private class UpdatePairingRunnable implements Runnable {
		final public UpdatePairingCallback callback;
		public UpdatePairingRunnable(UpdatePairingCallback callback) {
			this.callback = callback;
		}
		@Override
		public void run() {
			// The same call onPairingExpire makes directly when no download is running, deferred
			// until the downloads are cancelled.
			callback.activity.prepareSession(false, callback.ipAddress, callback.productCode, callback.modelNumber, null);
		}
	}
}
