/*
 * Shows a list of recorder and TV devices and takes the chosen one through connection,
 * content-list loading, session setup and sync before opening the media browser; the list merges
 * registered devices kept by the application with devices found by a repeating DLNA search.
 * onStart checks connectivity and calls connectWithCallback(startCallback), which starts a daemon
 * Timer that runs DeviceSearchTask every 7000 ms; each scan is posted to searchHandler, which
 * merges it into deviceList, the list the adapter draws. A tap in onItemClick stops the timer,
 * stores selectedDevice and calls connectWithCallback(selectCallback), and the inherited callbacks
 * onContentListResult, onStatusUpdate and onSyncFinished then read selectedDevice, so it must be
 * set before the connection starts. Failures reach the user through messageHandler or
 * showMessageDialog. onStop cancels the timer and clears searchHandler so that late scan results
 * are dropped.
 */
package com.zennolor.avc.diga.main.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.dlna.upnp.SearchDeviceResult;
import com.zennolor.avc.diga.moj.R;

import app.config.AppConfig;
import app.log.Logger;
import app.device2.DeviceRecord;
import app.remote.DigaApiClient;
import app.ui.AppUtils;
import app.ui.ContentWebViewClient;
import app.ui.LoadingDialog;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * デバイス（DIGA／TV）選択画面
 */
public class DeviceSelectActivity extends PairingActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener, View.OnTouchListener {

    /**
     * Holds this activity; used as the context for intents and dialog builders created inside
     * anonymous callbacks.
     */
    private Activity activity = this;

    private static final String logTag = DeviceSelectActivity.class.getSimpleName();

    private TextView tutorialStartText;
    private TextView demoStartText;
    private TextView helpIconText;
    private TextView deviceSelectionText;
    private TextView notFoundText;
    private ImageView backImageView;

    private RelativeLayout customBar;
    private LinearLayout notFoundLayout;

    private RelativeLayout guideViewLayout;
    private ImageView guideRectangleImage;
    private FrameLayout regBackgroundLayout;

    /**
     * Holds the value of isSelectGuide() read in onCreate. While it is true, every scan result
     * handled by searchHandler makes the guide overlay visible again. Tapping the overlay sets it
     * to false.
     */
    private boolean loggedIn;

    /**
     * Page opened by the help icon through AppUtils.createViewIntent in onClick.
     */
    private String helpUrl = "http://maker.example/support/av/m_access/";

    private ListView deviceListView;
    /**
     * Built on the same deviceList instance, so any change to that list has to be followed by
     * notifyDataSetChanged for the rows to match.
     */
    private DeviceListAdapter deviceListAdapter;

    /**
     * 結果メッセージをダイアログで表示するハンドラ
     */
    private Handler messageHandler = new Handler() {
        // Shows one result dialog at a time: a non-null dialogBuilder means a dialog is already
        // open, and later messages are dropped until its OK button resets the builder to null.
        @Override
        public void handleMessage(Message message) {
            // Every sender puts a ResultMessage in obj, so this cast holds for each message posted
            // to this handler.
            ResultMessage result = (ResultMessage) message.obj;

            if (getDialogBuilder(DeviceSelectActivity.this) == null) {
                // Both loading indicators are closed first so the dialog is not hidden behind a
                // spinner.
                getProgressDialog(DeviceSelectActivity.this).dismiss();
                getStartProgressDialog(DeviceSelectActivity.this).dismiss();

                setDialogBuilder(DeviceSelectActivity.this,
                        new AlertDialog.Builder(getActivity(DeviceSelectActivity.this)));
                getDialogBuilder(DeviceSelectActivity.this).setMessage(result.message);

                if (result.isError) {
                    // OK押下でログイン画面に戻る
                    getDialogBuilder(DeviceSelectActivity.this).setPositiveButton(
                            getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Resetting the builder lets the next message open a new
                                    // dialog; without it, every later result would be ignored.
                                    setDialogBuilder(DeviceSelectActivity.this, null);
                                    goToLoginAndFinish(DeviceSelectActivity.this);
                                }
                            });
                } else {
                    // For messages that are not errors, OK only closes the dialog and the user
                    // stays on the device list.
                    getDialogBuilder(DeviceSelectActivity.this).setPositiveButton(
                            getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setDialogBuilder(DeviceSelectActivity.this, null);
                                }
                            });
                }

                getDialogBuilder(DeviceSelectActivity.this).show();
            }
        }
    };
    /**
     * Null until startDeviceSearch creates it, and set back to null in onStop. DeviceSearchTask
     * checks it before posting, so scans that finish after the screen stops are discarded.
     */
    private Handler searchHandler = null;
    /**
     * Created by startDeviceSearch. It is cancelled in onItemClick so the list stops changing
     * while a device connects, and cancelled and cleared in onStop.
     */
    private volatile Timer searchTimer = null;
    /**
     * Entries shown by the adapter: registered devices added as offline entries by
     * startDeviceSearch, plus online devices merged in by searchHandler. DeviceSearchTask builds
     * its own separate list and never touches this one.
     */
    private ArrayList<DeviceEntry> deviceList = new ArrayList<DeviceEntry>();

    /**
     * Set in onItemClick before connecting; onContentListResult, onStatusUpdate and onSyncFinished
     * dereference it without a null check.
     */
    private DeviceEntry selectedDevice = null;

    /**
     * Non-null while a dialog opened by messageHandler is on screen; it acts as the
     * one-dialog-at-a-time flag.
     */
    private AlertDialog.Builder dialogBuilder = null;

    private LoadingDialog progressDialog = null;

    private LoadingDialog startProgressDialog = null;

    private double limitHours = 24;
    private double warnMinutes = 60;
    private double expireMinutes = 60;
    private double warnDays = 14;

    private String twoWeekStatus = "TWOWEEK";
    private String overdueStatus = "OVERDUE";
    private String usableStatus = "USABLE";

    /**
     * Read from the NOLOGIN intent extra. It is passed to prepareSession, and in onSyncFinished it
     * causes the stored items, credentials and one-time key to be wiped.
     */
    private boolean noLoginMode = false;

    /* ガイド描画に使用するパラメータ */
    private int guideHeight = 65;
    /**
     * Guide sizes are in dp and are scaled by display density in drawGuideSeparator: guideHeight
     * is the frame height, guideMargin is the side inset of the frame, and guideOffset is the
     * length of the vertical stem drawn below it.
     */
    private int guideMargin = 8;
    private int guideOffset = 40;

    /**
     * 即時デバイス検索のためのコールバック {@link #connectWithCallback} の定義
     */
    private PairingActivity.ResultCallback startCallback = new PairingActivity.ResultCallback() {
        // Starts the device search whatever isSuccess is, so local scanning runs even when the
        // connection attempt fails.
        @Override
        public void onResult(boolean isSuccess, String description, String fullMessage) {
            startDeviceSearch();
        }
    };

    /** コンテンツリスト取得時のデバイス選択モーダルの多重押下防止時間 */
    private long lastClickTime = 0;

    /**
     * デバイス選択時のコールバック {@link #connectWithCallback} の定義
     */
    private PairingActivity.ResultCallback selectCallback = new PairingActivity.ResultCallback() {
        // On success, subscribeContent continues the selection flow, and its outcome arrives in
        // onContentListResult. On failure, the server's description is shown if there is one,
        // otherwise a generic connection error.
        @Override
        public void onResult(boolean isSuccess, String description, String fullMessage) {
            if (isSuccess) {
                subscribeContent();
            } else {
                getProgressDialog(DeviceSelectActivity.this).dismiss();
                showErrorMessage(DeviceSelectActivity.this,
                        description != null ? description : getResources().getString(
                                R.string.error_message_connect_err));
            }
        }
    };

    /**
     * Activity生成時処理
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug(logTag, "onCreate");
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView; calling it later
        // throws.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.activity_deviceselect);

        // アプリケーションタイトルを設定する
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_deviceselectbar);

        // The launching intent must carry an extras bundle; a missing NOLOGIN key reads as false.
        noLoginMode = getIntent().getExtras().getBoolean("NOLOGIN");

        /* ガイド画面の表示・非表示制御の値を記憶しておく */
        loggedIn = ((MOJApplication) getApplication()).isSelectGuide();

        helpIconText = (TextView) findViewById(R.id.helpicon);
        helpIconText.setOnClickListener(this);

        backImageView = (ImageView) findViewById(R.id.device_select_back_img);
        backImageView.setVisibility(View.VISIBLE);
        backImageView.setOnClickListener(this);
        // The touch listener only changes the image alpha. onTouch returns false, so the click
        // listener still handles the tap.
        backImageView.setOnTouchListener(this);

        demoStartText = (TextView) findViewById(R.id.demo_start);
        demoStartText.setOnClickListener(this);

        tutorialStartText = (TextView) findViewById(R.id.tutorial_start);
        tutorialStartText.setOnClickListener(this);

        deviceListView = (ListView) findViewById(R.id.device_list);
        // The adapter wraps the shared deviceList rather than a copy; see DeviceListAdapter for
        // how rows become clickable.
        deviceListAdapter = new DeviceListAdapter(this, deviceList);
        deviceListView.setAdapter(deviceListAdapter);
        deviceListView.setOnItemClickListener(this);

        deviceSelectionText = (TextView) findViewById(R.id.deviceselection);
        notFoundText = (TextView) findViewById(R.id.not_found_text);
        customBar = (RelativeLayout) findViewById(R.id.custom_bar);
        regBackgroundLayout = (FrameLayout) findViewById(R.id.dev_regist_background);

        deviceSelectionText.setText(R.string.deviceselection);
        notFoundText.setText(R.string.not_found);

        demoStartText.setText(R.string.try_demo);

        guideRectangleImage = (ImageView) findViewById(R.id.guide_select_rectangle);
        notFoundLayout = (LinearLayout) findViewById(R.id.notfound);

        /* ガイド画面の表示 */
        guideViewLayout = (RelativeLayout) findViewById(R.id.dev_select_guide_view);
        // Tapping anywhere on the overlay goes to the dev_select_guide_view case in onClick, which
        // hides it for good.
        guideViewLayout.setOnClickListener(this);

        /* プログレスダイアログ初期化 */
        progressDialog = new LoadingDialog(this);
        // startProgressDialog covers the first scan and is closed by the first searchHandler
        // message; progressDialog covers device selection.
        startProgressDialog = new LoadingDialog(this);

        /* 動作可能な画面向きをセットする */
        this.setRequestedOrientation(((MOJApplication) getApplication()).isTablet() ? ActivityInfo.SCREEN_ORIENTATION_USER
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Activityが表示状態になった時の処理
     */
    @Override
    public void onStart() {
        super.onStart();

        // Stays visible until searchHandler receives its first scan, or until a connectivity
        // failure closes it.
        startProgressDialog.show();

        // 通信可能か確認
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // With no connected network, the error is sent with isError true, so its OK button returns
        // to the login screen; connectWithCallback is never called.
        if (activeNetInfo != null && activeNetInfo.isConnected()) {
            connectWithCallback(startCallback);
        } else {
            startProgressDialog.dismiss();
            // 通信不可のメッセージを表示
            Message message = Message.obtain();
            message.obj = new ResultMessage(getResources().getString(R.string.error_message_mobile_network_err), true);
            messageHandler.sendMessage(message);
        }
    }

    /**
     * Activityがバックグラウンドに回った時の処理
     */
    @Override
    public void onStop() {
        // The base-class listener is registered before the search is torn down and the dialogs are
        // closed.
        registerSessionListener();

        // purge removes the cancelled task from the queue. onStart later calls connectWithCallback
        // again, and startCallback then creates a new timer.
        if (searchTimer != null) {
            searchTimer.cancel();
            searchTimer.purge();
        }
        searchTimer = null;
        // A DeviceSearchTask still running reads searchHandler into a local variable, sees null
        // and discards its list.
        searchHandler = null;

        // Closing both dialogs here keeps no loading window attached to a stopped activity.
        progressDialog.dismiss();
        startProgressDialog.dismiss();

        super.onStop();
    }

    /**
     * [onBackPressed]
     * 
     * <pre>
     * 戻るボタンを押した際の処理を定義します。<br>
     * ログイン画面に戻ります。戻る先のアクティビティーとしてログインセレクト画面をスタックします。<br>
     * </pre>
     */
    @Override
    public void onBackPressed() {

        Logger.info(logTag, "onBackPressed()");

        // Starts the login selection screen explicitly, so back always leads there rather than to
        // whatever activity sits below this one.
        Intent intent = new Intent(DeviceSelectActivity.this, LoginSelectActivity.class);
        startActivity(intent);

        finish();

        super.onBackPressed();
    }

    /**
     * コンテンツリスト取得時の処理
     */
    @Override
    protected void onContentListResult(int result, String errorCode, String errorMessage,
            ArrayList<app.device2.DeviceEntry> infoList, String json) {

        // A result of 1 is the success path. Any other value shows an error dialog, and the user
        // stays on this screen.
        if (result == 1) {
            ((MOJApplication) this.getApplication()).setLoginType(true);

            // MediaCache処理
            ((MOJApplication) this.getApplication()).getDeviceScanner().setDeviceList(infoList);

            // An offline entry has no LAN address to open a session with. Credentials and the
            // one-time key are cleared, and the browser is opened directly.
            if (!selectedDevice.isOnline) {

                ((MOJApplication) this.getApplication()).clearCredentials();
                ((MOJApplication) this.getApplication()).clearOnetimeKey();

                goToBrowserAndFinish();

            } else {

                DeviceRecord selected = ((MOJApplication) getApplication()).findSelectedItem();

                // 新しくDeviceSelectActivityから動画一覧のActivityに移行する際に選択したデバイスを確認
                if ((selected != null) && (!selectedDevice.info.session.getDeviceId().equals(selected.session.getDeviceId()))) {

                    // 選択中と違うデバイスの場合は[コンテンツリスト取得]を行う
                    ArrayList<String> idsList = new ArrayList<String>();
                    idsList.add(selected.session.getDeviceId());
                    loadDeviceInfo(idsList, null);

                } else {
                    // セッション情報の取得
                    String ipAddress = selectedDevice.ipAddress;
                    // Session setup needs the LAN address found by the scan plus the two ports
                    // taken from the device's session data.
                    String gto = selectedDevice.info.session.getDrcPort();
                    String sto = selectedDevice.info.session.getDtcpPortHome();

                    prepareSession(noLoginMode, ipAddress, gto, sto, null);
                }
            }
        } else {
            // The link markup wraps the service stage URL and is passed as format arguments to the
            // restriction and maintenance strings. showMessageDialog renders the text as HTML, so
            // the link is displayed as an anchor.
            progressDialog.dismiss();
            // コンテントリスト取得失敗メッセージ表示
            String message;
            String linkStart = String.format("<a href=%s>", AppConfig.getServiceStageUrl());
            String linkEnd = "</a>";

            // The null check must stay ahead of the switch, because switching on a null String
            // throws NullPointerException. A null code or any unlisted code falls back to the
            // generic network message.
            if (errorCode != null) {
                switch (errorCode) {
                    case "F3010001":
                        message = getString(R.string.dialog_error_overload);
                        break;
                    case "F3010002":
                        // 利用制限を超えている場合
                        message = getString(R.string.dialog_error_restriction, linkStart, linkEnd);
                        break;
                    case "FFFF9997":
                        // メンテナンス中の場合
                        message = getString(R.string.dialog_error_maintenance, linkStart, linkEnd);
                        break;
                    default:
                        message = getString(R.string.dialog_error_network);
                        break;
                }
            } else {
                message = getString(R.string.dialog_error_network);
            }

            showErrorMessage(message);
        }
    }

    /**
     * 状態更新結果の処理
     */
    @Override
    protected void onStatusUpdate(int result, String portalId, String ipAddress) {

        // On success, the same session preparation as onContentListResult runs again with the
        // selected entry's address and ports.
        if (result == 1) {

            String ip = selectedDevice.ipAddress;
            String gto = selectedDevice.info.session.getDrcPort();
            String sto = selectedDevice.info.session.getDtcpPortHome();

            prepareSession(noLoginMode, ip, gto, sto, null);
        } else {
            progressDialog.dismiss();

            Message message = Message.obtain();
            // isError is false, so OK only closes the dialog and the user can pick another device.
            message.obj = new ResultMessage(getResources().getString(R.string.error_message_device_network_err), false);
            messageHandler.sendMessage(message);
        }
    }

    /**
     * デバイス同期完了コールバック
     */
    @Override
    protected void onSyncFinished(boolean isSuccess, String portalId, String ipAddress, String expireDate) {
        if (isSuccess) {
            // In noLogin mode the stored registered items, credentials and one-time key are all
            // wiped before this device is saved as the selection.
            if (noLoginMode) {
                // noLogin時は一度すべてのデバイスを選択状態とする。
                ((MOJApplication) this.getApplication()).removeAllItems();

                // PlaybackInfoクリア処理
                ((MOJApplication) this.getApplication()).clearCredentials();

                // モデルクリア
                ((MOJApplication) this.getApplication()).clearOnetimeKey();
            }

            final DeviceRecord record = selectedDevice.info;

            // The ipAddress parameter is overwritten with the address recorded by the scan, so the
            // application stores the list entry's address.
            ipAddress = selectedDevice.ipAddress;

            // 同期完了時に登録済み機器の変更日・IPアドレス情報を更新しておく。
            record.setDtcpExpireDate(expireDate);
            // Stamping today's date and the new DTCP expiry on the record before setSelectedItem
            // stores both values with the selection.
            record.setLastPairingDate(AppUtils.getTodayDateString());

            ((MOJApplication) this.getApplication()).setSelectedItem(record);

            ((MOJApplication) this.getApplication()).setIpAddress(ipAddress);

            service.startWaitPeer(selectedDevice.info.session.getDeviceId(), new DigaApiClient.WaitPeerCallback() {
                @Override
                public void onWaitPeerResult(int result, String portalId, String iosUrl, String androidUrl,
                        String errorCode, boolean remaining, boolean authorized) {

                    // Usage information is fetched only when result is 1, portalId is "OK",
                    // remaining is true and authorized is false. Every other combination goes
                    // straight to the browser.
                    if (result == 1 && portalId.equals("OK") && remaining && !authorized) {
                        // The returned string is loaded as HTML by showUsageStateDialog. If the
                        // fetch fails, the browser opens without the dialog.
                        service.completeCallback(selectedDevice.info.session.getDeviceId(), new DigaApiClient.InfoCallback() {

                            @Override
                            public void onInfoResult(int result, String json) {
                                if (result == 1) {
                                    showUsageStateDialog(selectedDevice.info, json);
                                } else {
                                    goToBrowserAndFinish();
                                }
                            }

                        });
                    } else {
                        goToBrowserAndFinish();
                    }

                }
            });

        } else {
            // A failed sync closes the spinner and shows a message whose OK leaves the user on the
            // list.
            progressDialog.dismiss();

            Message message = Message.obtain();
            message.obj = new ResultMessage(getResources()
                    .getString(R.string.error_message_device_network_err), false);
            messageHandler.sendMessage(message);
        }
    }

    /**
     * onClick
     */
    @Override
    public void onClick(View view) {
        // Only the help, demo and tutorial cases set url. Every other branch returns early, so
        // startActivity never receives a null url.
        String url = null;

        switch (view.getId()) {
            case R.id.helpicon:
                url = helpUrl;
                break;
            case R.id.device_select_back_img:
                // ログイン画面に戻ります。
                Intent loginSelectIntent = new Intent(this, LoginSelectActivity.class);
                startActivity(loginSelectIntent);
                finish();
                return;
            case R.id.demo_start:
                url = AppConfig.getDemoUrl();
                break;
            case R.id.tutorial_start:
                url = AppConfig.getPlayBackTutorialUrl();
                break;
            case R.id.dev_select_guide_view:
                // Dismissing the guide is stored through setSelectGuide(false).
                guideViewLayout.setVisibility(View.GONE);
                regBackgroundLayout.setVisibility(View.GONE);
                // Clearing the field stops searchHandler from making the overlay visible again on
                // later scans.
                loggedIn = false;
                ((MOJApplication) getApplication()).setSelectGuide(loggedIn);
                return;
            default:
                return;
        }

        // Opens the chosen page outside the app through a view intent.
        startActivity(AppUtils.createViewIntent(url));
    }

    /**
     * デバイス選択時・コンテンツリストのイベントを受け取るリスナーの設定
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 多重押下の防止
        long now = System.currentTimeMillis();
        if (now < lastClickTime + 500) {
            return;
        }
        lastClickTime = now;

        DeviceEntry device = (DeviceEntry) parent.getItemAtPosition(position);

        /* 利用できない機器の場合のダイアログ表示 */
        if (!device.info.session.allowsMediaAccess()) {
            showMessageDialog(getResources().getString(R.string.ford_message), null,
                    getString(R.string.yes), new Runnable() {
                        @Override
                        public void run() {
                            final String url = getString(R.string.ford_url);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            getActivity(DeviceSelectActivity.this).startActivity(intent);
                        }
                    }, getString(R.string.no), null);
            return;
        }

        Logger.debug(logTag, "select " + device.info.session.getFriendlyName());
        // デバイス選択時(プログレスダイアログ表示)
        progressDialog.show();
        // Stopping the periodic scan keeps the list from changing while the chosen device
        // connects. onStop clears the timer, and onStart creates a new one through startCallback.
        searchTimer.cancel();
        searchTimer.purge();

        // Must be set before connectWithCallback, because selectCallback and the callbacks that
        // follow read selectedDevice.
        selectedDevice = device;

        // 通信可能か確認
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null && activeNetInfo.isConnected()) {
            connectWithCallback(selectCallback);
        } else {
            progressDialog.dismiss();
            // 通信不可のメッセージを表示
            Message message = Message.obtain();
            // isError is false here, unlike in onStart, so the user stays on the list and can try
            // again.
            message.obj = new ResultMessage(getResources().getString(R.string.error_message_mobile_network_err), false);
            messageHandler.sendMessage(message);
        }
    }

    /**
     * 戻るボタンのタッチ処理
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (view.getId()) {
            case R.id.device_select_back_img:

                // The image dims while pressed and returns to full opacity when the finger lifts
                // or the gesture is cancelled.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    backImageView.setAlpha(0.09803922f);
                }

                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    backImageView.setAlpha(1.0f);
                }

                break;
        }
        // Returning false leaves the event unconsumed, so the view's click listener still runs.
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The guide bitmap is rebuilt on each focus change, once the list has been laid out and
        // its visible bounds are known.
        drawGuideSeparator();
    }

    /**
     * ガイド画面の枠と線を描画する
     */
    private void drawGuideSeparator() {
        // Sizes are converted with px = dp × density + 0.5, truncated. At density 2.0 the bitmap
        // is 130 dp = 260 px tall, the frame spans x 16 to width−16 and y 4 to 130, and the stem
        // runs at x = width/2 from y 130.5 to (65+40)×2+0.5 = 210.5.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        float scale = metrics.density;

        Rect listAreaRect = new Rect();
        deviceListView.getGlobalVisibleRect(listAreaRect);

        // The bitmap width follows the list's on-screen visible width, so the frame lines up with
        // the list.
        int width = listAreaRect.width();

        // Twice the frame height leaves room below the frame for the stem.
        int height = guideHeight * 2;
        int scaledHeight = (int) (height * scale + 0.5f);
        Bitmap bitmap = Bitmap.createBitmap(width, scaledHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();

        // 抗锯齿
        paint.setAntiAlias(true);

        // Line width is 2 dp. The rectangle's top is offset by that width, so the top stroke is
        // not cut off at the bitmap edge.
        float scaledLineWidthInPixel = 2 * scale;
        paint.setStrokeWidth(scaledLineWidthInPixel);
        paint.setStyle(Paint.Style.STROKE);

        int white = ContextCompat.getColor(this, R.color.white);
        paint.setColor(white);

        float margin = (guideMargin * scale + 0.5f);
        RectF canvasRect = new RectF((int) margin, (int) (scaledLineWidthInPixel + 0.5f),
                (int) (width - guideMargin * scale + 0.5f), (int) ((guideHeight * scale) + 0.5f));

        // The corner radius is in raw pixels and is not scaled by density.
        float rectRadius = 5.0f;

        // 画边框
        canvas.drawRoundRect(canvasRect, rectRadius, rectRadius, paint);

        // 画小竖线
        canvas.drawLine(width / 2, (guideHeight * scale) + 0.5f, width / 2,
                (guideHeight + guideOffset) * scale + 0.5f, paint);

        // The finished bitmap is placed in the guide's ImageView and replaces any earlier one.
        guideRectangleImage.setImageBitmap(bitmap);
    }

    private WebView createInfoWebView(Context context, String data) {
        // Builds a transparent WebView for message text with JavaScript, zoom, DOM storage and
        // file access turned off, and with the named searchBoxJavaBridge_ interface removed.
        // Software layering is used for drawing.
        WebView webView = new WebView(context);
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

        ContentWebViewClient webViewClient = new ContentWebViewClient(this);
        webView.setWebViewClient(webViewClient);

        // The string is loaded as inline HTML with no base URL, so markup in it, such as the links
        // built in onContentListResult, is rendered.
        webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);

        return webView;
    }

    /**
     * ログイン画面に戻ります。
     */
    private void goToLoginAndFinish() {
        // Both loading indicators are closed before navigating so no dialog outlives the finished
        // activity.
        progressDialog.dismiss();
        startProgressDialog.dismiss();

        Intent intent = new Intent(activity, LoginSelectActivity.class);
        startActivity(intent);

        finish();
    }

    /**
     * メディアブラウザ画面に向かいます。<br>
     * 向かう先のアクティビティーの操作完了を待たずに、自動的にスタックから削除します。<br>
     */
    private void goToBrowserAndFinish() {

        progressDialog.dismiss();
        startProgressDialog.dismiss();

        // Both goToLoginAndFinish and this method finish after starting the next screen, so this
        // activity is not left in the back stack.
        Intent intent = new Intent(activity, MOJBrowserActivity.class);
        startActivity(intent);

        finish();
    }

    /**
     * エラーダイアログ表示
     */
    private void showErrorMessage(String text) {

        // One OK button with no action, no title and no negative button.
        showMessageDialog(text, null, getString(R.string.ok), null, null, null);
    }

    /**
     * showMessageDialog
     * 
     * @param text String
     * @param title String
     * @param buttonPositiveText String
     * @param runPositive Runnable
     * @param buttonNegativeText String
     * @param runNegative Runnable
     */
    private void showMessageDialog(final String text, final String title,
            final String buttonPositiveText, final Runnable runPositive, final String buttonNegativeText,
            final Runnable runNegative) {

        // Message text is shown in a WebView as HTML rather than as plain dialog text. Each button
        // is added only when its label is non-null, and its Runnable runs through runOnUiThread.
        // The dialog cannot be cancelled with back, so the user has to press a button.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        // HTML ignores raw newlines, so each one is turned into a break tag. text must be
        // non-null, or replace throws.
        String data = text.replace("\n", "<BR>");

        WebView infoWebView = createInfoWebView(this, data);
        infoWebView.setVisibility(View.VISIBLE);
        layout.addView(infoWebView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        builder.setView(layout);
        builder.setCancelable(false);

        if (buttonPositiveText != null) {

            builder.setPositiveButton(buttonPositiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (runPositive != null) {
                        runOnUiThread(runPositive);
                    }
                }
            });
        }

        if (buttonNegativeText != null) {

            builder.setNegativeButton(buttonNegativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (runNegative != null) {
                        runOnUiThread(runNegative);
                    }
                }
            });
        }

        builder.setTitle(title);

        AlertDialog dialog = builder.create();
        // AlertDialog.getButton returns null until the dialog has been shown, so the styling below
        // has to come after show.
        dialog.show();

        TextView mButtonPositiveTextView = (TextView) dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        TextView mButtonNegativeTextView = (TextView) dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        // Only dialogs with both buttons, such as the media-access yes/no dialog, get the 18 dp
        // colored labels with a bold positive button. Single-button dialogs keep the default
        // style.
        if ((mButtonNegativeTextView != null) && (mButtonPositiveTextView != null)) {
            mButtonNegativeTextView.setTextColor(ContextCompat.getColor(this, R.color.default_text_color));
            mButtonNegativeTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            mButtonPositiveTextView.setTextColor(ContextCompat.getColor(this, R.color.default_text_color));
            mButtonPositiveTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            mButtonPositiveTextView.setTypeface(null, Typeface.BOLD);
        }
    }

    /**
     * Builds the usage-state dialog from the dialog_usage_state layout. The dialog is shown only
     * after its WebView has finished loading the fetched content, and OK sends the choice from the
     * RadioButton to the server and then opens the browser.
     */
    private void showUsageStateDialog(final DeviceRecord record, String json) {

        final RelativeLayout layout = (RelativeLayout) getLayoutInflater().inflate(R.layout.dialog_usage_state, null);

        String title = getString(R.string.usage_state_title);
        Spannable spannable = new SpannableString(title);
        // The underline spans the whole title string, from 0 to its length.
        spannable.setSpan(new UnderlineSpan(), 0, title.length(), 0);
        ((TextView) layout.findViewById(R.id.title)).setText(spannable);

        WebView webView = (WebView) layout.findViewById(R.id.webView);

        webView.getSettings().setJavaScriptEnabled(false);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setDomStorageEnabled(false);
        webView.getSettings().setAllowFileAccess(false);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        final RadioButton okCheckBox = (RadioButton) layout.findViewById(R.id.ok);

        AlertDialog builder = new AlertDialog.Builder(this).setView(layout).setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        getProgressDialog(DeviceSelectActivity.this).show();

                        boolean delOn = false;

                        // delOn is true only when the ok RadioButton was checked at the moment OK
                        // was pressed.
                        delOn = okCheckBox.isChecked();

                        // The setting result is not examined; the browser opens for every outcome.
                        service.startSettingRequest(record.session.getDeviceId(), delOn, new DigaApiClient.SettingCallback() {
                            @Override
                            public void onSettingResult(int result, String description, String errorCode, String errorMessage) {
                                goToBrowserAndFinish();
                            }
                        });

                    }
                }).create();

        // 読み込み完了後にダイアログを表示する
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);

                // Showing the dialog only after the content loads keeps it from appearing with an
                // empty WebView.
                builder.show();
            }
        });

        // The string named json is loaded as HTML into the dialog's WebView, and the load triggers
        // onPageFinished.
        webView.loadDataWithBaseURL(null, json, "text/html", "UTF-8", null);
    }

    /**
     * Renders deviceList rows. A row is enabled only after getView has drawn it once, because
     * isEnabled returns the isFlagged field, which is set only in getView.
     */
    private class DeviceListAdapter extends ArrayAdapter<DeviceEntry> {

        private LayoutInflater inflater;

        public DeviceListAdapter(Context context, ArrayList<DeviceEntry> original) {
            super(context, R.layout.deviceselect_list_cell, original);

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public boolean isEnabled(int position) {
            DeviceEntry entry = (DeviceEntry) getItem(position);

            // Returns the entry's isFlagged field through the static helper; the field is false
            // until the row is rendered.
            return DeviceEntry.isFlagged(entry);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Reuses a recycled row when the ListView supplies one and inflates a new cell only
            // when there is none.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.deviceselect_list_cell, null);
            }

            DeviceEntry entry = (DeviceEntry) getItem(position);

            ImageView imageView = (ImageView) convertView.findViewById(R.id.image_device_icon);
            // The icon depends on two things: TV or not, and online or offline. An online TV shows
            // ic_home_tv and an offline one ic_tv; an online non-TV shows ic_home_diga and an
            // offline one ic_diga.
            int deviceIcon = -1;

            if (entry.info.session.isTv()) {
                deviceIcon = entry.isOnline ? R.drawable.ic_home_tv : R.drawable.ic_tv;
            } else {
                deviceIcon = entry.isOnline ? R.drawable.ic_home_diga : R.drawable.ic_diga;
            }

            imageView.setImageResource(deviceIcon);

            TextView textView = (TextView) convertView.findViewById(R.id.text_friendly_name);
            textView.setText(entry.info.session.getFriendlyName());

            ImageView indicationImage = (ImageView) convertView.findViewById(R.id.ic_check);
            indicationImage.setImageResource(R.drawable.ic_check);

            // The check mark appears only on the row whose device id equals that of the
            // application's stored selected item.
            DeviceRecord selected = ((MOJApplication) getApplication()).findSelectedItem();

            if (selected != null && entry.info.session.getDeviceId().equals(selected.session.getDeviceId())) {
                indicationImage.setVisibility(View.VISIBLE);
            } else {
                indicationImage.setVisibility(View.GONE);
            }

            // Marks the entry as rendered, so isEnabled reports the row as clickable from then on.
            entry.isFlagged = true;

            return convertView;
        }
    }

    /**
     * One row of the device list. isSelectable is true for registered devices added by
     * startDeviceSearch; when such an entry is missing from a scan it is kept and marked offline
     * instead of being removed.
     */
    private class DeviceEntry {

        DeviceRecord info;
        boolean isSelectable;
        boolean isOnline;
        String ipAddress;
        boolean isRegistered;
        boolean isFlagged;

        /**
         * Static helper that returns the entry's isFlagged field through the private accessor.
         */
        static boolean isFlagged(DeviceEntry e) {
            return e.isFlaggedValue();
        }

        private boolean isFlaggedValue() {
            return isFlagged;
        }
    }

    /**
     * Runs on the Timer's background thread. Each run builds a new list of the devices found by
     * the DLNA manager, keeps those whose model matches the Japan country code "JP", and posts the
     * list to searchHandler.
     */
    private class DeviceSearchTask extends TimerTask {
        @Override
        public void run() {
            Logger.debug(logTag, "DeviceSelectTimerTask run");

            @SuppressWarnings({ "rawtypes" })
            ArrayList<Map> serverList = new ArrayList<Map>();
            // This local list shadows the activity field. It is handed over whole through the
            // message, so the background thread never changes the adapter's list.
            ArrayList<DeviceEntry> deviceList = new ArrayList<DeviceEntry>();

            // デバイス検索
            Logger.debug(logTag, "DeviceSelectTimerTask searchDevice start");
            ArrayList<SearchDeviceResult> result = getDlnaManager().getDevices();
            Logger.debug(logTag, "DeviceSelectTimerTask searchDevice end");

            // A null search result still posts an empty list, which lets searchHandler mark every
            // device as gone.
            if (result != null) {
                for (int ii = 0; ii < result.size(); ii++) {
                    DeviceEntry entry = new DeviceEntry();

                    entry.info = new DeviceRecord();
                    entry.info.session = result.get(ii).ddd;
                    entry.info.setEncQualityHome(entry.info.session.getHomeEncQuality());
                    entry.info.setEncQualityInet(entry.info.session.getInetEncQuality());
                    entry.ipAddress = result.get(ii).getIpAddress();
                    // Entries from a scan are not selectable, so searchHandler removes them once
                    // they disappear from a later scan.
                    entry.isSelectable = false;
                    entry.isRegistered = false;

                    if (entry.info.session.matchesModel(Locale.JAPAN.getCountry())) {
                        deviceList.add(entry);
                    }
                }
            }

            // Copying the field into a local before the check keeps onStop from clearing it
            // between the null check and sendMessage.
            Handler handler = searchHandler;
            if (handler != null) {
                Message message = Message.obtain();
                message.obj = deviceList;
                handler.sendMessage(message);
            }
        }
    }

    /**
     * Payload for messageHandler: the text to show, and whether OK should return to the login
     * screen.
     */
    private class ResultMessage {
        String message;
        boolean isError;

        public ResultMessage(String text, boolean fg) {
            message = text;
            isError = fg;
        }
    }

    /* ここからデバイス検索のメソッド */

    /**
     * デバイスの検索開始
     */
    private void startDeviceSearch() {
        // Starts scanning, then adds each registered device not yet in deviceList as a selectable
        // offline entry, and finally installs searchHandler, which merges each scan result into
        // the list.
        @SuppressWarnings("unchecked")
        ArrayList<DeviceRecord> regDevices = ((MOJApplication) getApplication()).getItems();

        ArrayList<DeviceEntry> nonregdevices = new ArrayList<DeviceEntry>();

        // true makes the timer thread a daemon thread. The task runs at once and then every 7000
        // ms until cancelled.
        searchTimer = new Timer(true);
        TimerTask task = new DeviceSearchTask();
        searchTimer.schedule(task, 0, 7000);

        if (regDevices != null) {

            for (int i = 0; i < regDevices.size(); i++) {

                boolean isAvailable = false;

                // On the first call deviceList is empty, so every registered device is added.
                // Later calls skip ids already listed, which keeps an onStart after onStop from
                // adding duplicates.
                if (deviceList.size() != 0) {

                    for (int j = 0; j < deviceList.size(); j++) {

                        if (deviceList.get(j).info.session.getDeviceId()
                                .equals(regDevices.get(i).session.getDeviceId())) {

                            isAvailable = true;
                            break;
                        }
                    }
                }

                // 初回、マッチするものが見つからなかった場合はオフラインリストに加えておく
                if (!isAvailable) {

                    DeviceEntry entry = new DeviceEntry();

                    entry.isSelectable = true;
                    entry.isOnline = false;
                    entry.info = regDevices.get(i);
                    entry.ipAddress = null;

                    nonregdevices.add(entry);
                }
            }

            // The new offline entries are appended after any entries already in the list.
            deviceList.addAll(nonregdevices);

            deviceListAdapter.notifyDataSetChanged();
            deviceListView.invalidateViews();
        }

        // Merges one scan into deviceList in two passes. For example, with a list of [A registered
        // offline, B found earlier] and a scan of [A, C], A is marked online with its new address,
        // C is appended, and B, which is not selectable and is missing from the scan, is removed,
        // giving [A, C].
        searchHandler = new Handler() {
            @SuppressWarnings("unchecked")
            @Override
            public void handleMessage(Message message) {

                ArrayList<DeviceEntry> onlineDeviceList;
                DeviceEntry entry;

                // The first scan result ends the startup spinner; later calls find it already
                // closed.
                getStartProgressDialog(DeviceSelectActivity.this).dismiss();

                // While the guide flag is still set, the overlay is shown again on every scan
                // result.
                if (isLoggedIn(DeviceSelectActivity.this)) {
                    getGuideViewLayout(DeviceSelectActivity.this).setVisibility(View.VISIBLE);
                    getRegBackgroundLayout(DeviceSelectActivity.this).setVisibility(View.VISIBLE);
                }

                boolean isAvailable;

                onlineDeviceList = (ArrayList<DeviceEntry>) message.obj;

                if (onlineDeviceList != null) {
                    for (int idx0 = 0; idx0 < onlineDeviceList.size(); idx0++) {

                        isAvailable = false;

                        for (int idx1 = 0; idx1 < getDeviceList(DeviceSelectActivity.this).size(); idx1++) {

                            if (getDeviceList(DeviceSelectActivity.this).get(idx1).info.session.getDeviceId()
                                    .equals(onlineDeviceList.get(idx0).info.session.getDeviceId())) {

                                isAvailable = true;

                                getDeviceList(DeviceSelectActivity.this).get(idx1).ipAddress = onlineDeviceList.get(idx0).ipAddress;
                                getDeviceList(DeviceSelectActivity.this).get(idx1).isOnline = true;

                                // When the scanned session's version differs, the entry takes the
                                // new session, and the matching registered record in the
                                // application is updated and stored again with addItem.
                                if (!(getDeviceList(DeviceSelectActivity.this).get(idx1).info.session.getVersion())
                                        .equals(onlineDeviceList.get(idx0).info.session.getVersion())) {
                                    entry = getDeviceList(DeviceSelectActivity.this).get(idx1);
                                    entry.info.session = onlineDeviceList.get(idx0).info.session;

                                    getDeviceList(DeviceSelectActivity.this).set(idx1, entry);

                                    // 登録済み機器の情報も更新しておく。
                                    DeviceRecord record = ((MOJApplication) getApplication())
                                            .findItemById(entry.info.session.getDeviceId());

                                    if (record != null) {
                                        record.session = entry.info.session;
                                        ((MOJApplication) getApplication()).addItem(record);
                                    }
                                }

                                break;
                            }
                        }

                        // A scanned device not yet in the list is appended as an online entry.
                        if (!isAvailable) {
                            onlineDeviceList.get(idx0).isOnline = true;
                            getDeviceList(DeviceSelectActivity.this).add(onlineDeviceList.get(idx0));

                            getDeviceListAdapter(DeviceSelectActivity.this).notifyDataSetChanged();
                            getDeviceListView(DeviceSelectActivity.this).invalidateViews();
                        }
                    }

                    // Runs from the end toward the start, so remove(idx0) does not shift entries
                    // that have not been checked yet.
                    for (int idx0 = getDeviceList(DeviceSelectActivity.this).size() - 1; idx0 >= 0; idx0--) {

                        isAvailable = false;
                        for (int idx1 = 0; idx1 < onlineDeviceList.size(); idx1++) {

                            if (getDeviceList(DeviceSelectActivity.this).get(idx0).info.session.getDeviceId()
                                    .equals(onlineDeviceList.get(idx1).info.session.getDeviceId())) {
                                isAvailable = true;
                                break;
                            }
                        }

                        if (!isAvailable) {
                            // Registered entries survive a missed scan and are shown offline;
                            // scan-only entries are dropped.
                            if (getDeviceList(DeviceSelectActivity.this).get(idx0).isSelectable) {
                                getDeviceList(DeviceSelectActivity.this).get(idx0).isOnline = false;
                            } else {
                                getDeviceList(DeviceSelectActivity.this).remove(idx0);
                            }

                            getDeviceListAdapter(DeviceSelectActivity.this).notifyDataSetChanged();
                            getDeviceListView(DeviceSelectActivity.this).invalidateViews();
                        }
                    }

                    // An empty list shows the not-found panel and hides the guide overlay and its
                    // background, even when the guide flag is set.
                    if (getDeviceList(DeviceSelectActivity.this).size() == 0) {
                        // 未検出表示
                        getNotFoundLayout(DeviceSelectActivity.this).setVisibility(View.VISIBLE);
                        getGuideViewLayout(DeviceSelectActivity.this).setVisibility(View.GONE);
                        getRegBackgroundLayout(DeviceSelectActivity.this).setVisibility(View.GONE);
                    } else {
                        getNotFoundLayout(DeviceSelectActivity.this).setVisibility(View.GONE);
                    }
                }

                // A final refresh runs even when the message carried no list.
                getDeviceListAdapter(DeviceSelectActivity.this).notifyDataSetChanged();
                getDeviceListView(DeviceSelectActivity.this).invalidateViews();
            }
        };
    }
    
    /**
     * The static accessors below take the instance explicitly. The handlers and callbacks above
     * reach fields and methods through them, for example getDeviceList and getProgressDialog.
     */
    static String getLogTag() {
        return logTag;
    }
    
    static ListView getDeviceListView(DeviceSelectActivity inst) {
        return inst.deviceListView;
    }
    
    static boolean isLoggedIn(DeviceSelectActivity inst) {
        return inst.loggedIn;
    }
    
    static Activity getActivity(DeviceSelectActivity inst) {
        return inst.activity;
    }

    static RelativeLayout getGuideViewLayout(DeviceSelectActivity inst) {
        return inst.guideViewLayout;
    }
    
    static DeviceListAdapter getDeviceListAdapter(DeviceSelectActivity inst) {
        return inst.deviceListAdapter;
    }

    static FrameLayout getRegBackgroundLayout(DeviceSelectActivity inst) {
        return inst.regBackgroundLayout;
    }

    static Handler getSearchHandler(DeviceSelectActivity inst) {
        return inst.searchHandler;
    }

    static LoadingDialog getProgressDialog(DeviceSelectActivity inst) {
        return inst.progressDialog;
    }

    static LoadingDialog getStartProgressDialog(DeviceSelectActivity inst) {
        return inst.startProgressDialog;
    }

    static ArrayList<DeviceEntry> getDeviceList(DeviceSelectActivity inst) {
        return inst.deviceList;
    }

    static LinearLayout getNotFoundLayout(DeviceSelectActivity inst) {
        return inst.notFoundLayout;
    }

    static DeviceEntry getSelectedDevice(DeviceSelectActivity inst) {
        return inst.selectedDevice;
    }
    
    static AlertDialog.Builder getDialogBuilder(DeviceSelectActivity inst) {
        return inst.dialogBuilder;
    }
    
    /**
     * messageHandler uses this to mark its dialog as open and resets it to null from the OK
     * handlers.
     */
    static void setDialogBuilder(DeviceSelectActivity inst, AlertDialog.Builder builder) {
        inst.dialogBuilder = builder;
    } 
    
    /**
     * Used by messageHandler's OK button for error messages to return to the login screen.
     */
    static void goToLoginAndFinish(DeviceSelectActivity inst) {
        inst.goToLoginAndFinish();
    }
    
    static void goToBrowserAndFinish(DeviceSelectActivity inst) {
        inst.goToBrowserAndFinish();
    }
    
    /**
     * Used by selectCallback to show a connection failure through showMessageDialog.
     */
    static void showErrorMessage(DeviceSelectActivity inst, String text) {
        inst.showErrorMessage(text);
    }
    
    static void showUsageStateDialog(DeviceSelectActivity inst, DeviceRecord device, String str) {
        inst.showUsageStateDialog(device, str);
    }
    
    static void startDeviceSearch(DeviceSelectActivity inst) {
        inst.startDeviceSearch();
    }
}
