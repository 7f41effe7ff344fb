/*
 * Login screen that collects an ID and password and sends them through the inherited
 * subscribeTransfer. Depending on the result, it moves on to device registration or the browser
 * screen. onCreate fills the fields from the credentials the application holds and records whether
 * both were non-empty; that flag decides whether the back arrow is shown and where the back key
 * leads. onClick checks the input, asks for confirmation when the ID differs from the stored
 * account, and checks the network and the getEncDeviceId value before sending the request with the
 * loading dialog shown. The result callbacks dismiss that dialog and either save the credentials
 * and move on or show an error dialog.
 */
package com.zennolor.avc.diga.main.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.moj.R;

import app.log.Logger;
import app.device2.DeviceEntry;
import app.device2.DeviceRecord;
import app.dlc.DownloadTaskHandler;
import app.ui.AppUtils;
import app.ui.ContentWebViewClient;
import app.ui.LoadingDialog;

import java.util.ArrayList;

public class LoginActivity extends PairingActivity implements View.OnClickListener, View.OnTouchListener {

    private static final String TAG = LoginActivity.class.getSimpleName();

    /**
     * Held so that anonymous listeners and intents can use this screen as their context.
     */
    private Activity            activity = this;
    private LoadingDialog       loadingDialog = null;
    /**
     * Shared handler taken from the application; it resets downloads when the account changes and
     * cancels all downloads before other devices are logged out.
     */
    private DownloadTaskHandler downloadTaskHandler = null;

    private ImageView           returnBackImage;
    /**
     * Opened through an external view intent by the forgotten-ID button.
     */
    private String              forgetIdUrl = "https://member.example/member/id_req/?siteId=F3";
    /**
     * Opened by the register button of the dialog shown for error code F3020007, read through
     * getMemberUpUrl.
     */
    private String              memberUpUrl = "https://service.example/dc/rvs/DESC/html/memup.htm";
    private TextView            loginIdLabel;
    private EditText            loginIdEdit;
    private EditText            passwordEdit;
    private LinearLayout        loginLayout;

    /**
     * True only when the application held both a non-null, non-empty ID and password during
     * onCreate; nothing updates it afterwards.
     */
    private boolean             hasSavedCredentials = false;
    /**
     * Starts as the stored name and is overwritten with the field text on each login press;
     * onConnectionListResult compares it with the stored name and then saves it.
     */
    private String              loginId = null;         // ログイン用ID入力値
    private String              password = null;        // パスワード入力値

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Logger.log(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before setContentView; the custom title layout is
        // applied once the content is set.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_login);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_loginbar);

        downloadTaskHandler = ((MOJApplication)getApplication()).getDownloadTaskHandler();
        loginId = ((MOJApplication)getApplication()).getUsername();
        password = ((MOJApplication)getApplication()).getPassword();

        // Example: a stored ID with an empty-string password gives false, the same as having
        // nothing stored.
        if (loginId == null || password == null ||
                "".equals(loginId) || "".equals(password)) {
            hasSavedCredentials = false;
        } else {
            hasSavedCredentials = true;
        }

        loginIdLabel = (TextView) findViewById(R.id.login_panasonic_id);
        loginIdLabel.setText(R.string.login_id);

        loginIdEdit = (EditText)findViewById(R.id.edittext_login_id);
        // setText with null shows an empty field, so when nothing is stored both inputs start
        // blank.
        loginIdEdit.setText(loginId);

        passwordEdit = (EditText)findViewById(R.id.edittext_password);
        passwordEdit.setText(password);

        ((TextView)findViewById(R.id.login_button)).setOnClickListener(this);
        ((TextView)findViewById(R.id.forget_button)).setOnClickListener(this);

        returnBackImage = (ImageView)findViewById(R.id.login_return_back);
        // Without saved credentials the arrow is visible and leads to LoginSelectActivity (see
        // onClick); with them it is hidden and gets no listeners.
        if (hasSavedCredentials == false) {
            returnBackImage.setOnClickListener(this);
            returnBackImage.setOnTouchListener(this);
            returnBackImage.setVisibility(View.VISIBLE);
        } else {
            returnBackImage.setVisibility(View.INVISIBLE);
        }

        loginLayout = (LinearLayout)findViewById(R.id.login_linearlayout);
        loadingDialog = new LoadingDialog(this);

        // Tablets follow the user's rotation; phones are locked to portrait.
        if (((MOJApplication)getApplication()).isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back to this screen repeats the connect call.
        connectWithCallback(null);
    }

    @Override
    public void onStop() {
        registerSessionListener();
        // Dismissing here keeps a loading dialog left open by a pending request from staying
        // attached after the activity stops.
        loadingDialog.dismiss();
        super.onStop();
    }

    // ======================================================================
    @Override
    protected void onStatusResult(final int result, final String caption, final String description) 
    {
        loadingDialog.dismiss();
        // Result 1 routes the same way as a successful login; any other value shows the generic
        // connection error.
        if (result == 1) {
            MOJApplication myapp = (MOJApplication) getApplicationContext();
            DeviceRecord savedItem = myapp.findSelectedItem();

            boolean available = myapp.isLoginWeb();
    
            // The browser opens only when a selected device exists and isLoginWeb is true; if
            // either is missing, device registration opens.
            if (savedItem == null || !available) {
                openDeviceRegistration();
            } else {
                openBrowser();
            }
        } else {
            showMessage(getString(R.string.error_message_connect_err));
        }
    }

    @Override
    protected void onConnectionListResult(int result, String errorCode, String errorMessage, String info, Integer opinionVersion,
            ArrayList<DeviceEntry> devices, String userId, ArrayList<String> roleList, String allInclusiveCode)
    {
        // On result 1 the application receives the user ID, the device list and the credentials
        // before routing; on failure the loading dialog is dismissed and an error dialog is chosen
        // from the code and message.
        if (result == 1) {
            // The saved name is read before saveCredentials receives the new ID and password. Keep
            // this order, or the account-change check compares the new ID with itself and
            // downloads are never reset.
            String lastUserId = ((MOJApplication) getApplication()).getUsername();
            // Example: stored name user1 and typed ID user2 resets the downloads; the same ID on
            // both sides keeps them.
            if (loginId.equals(lastUserId) == false) {
                downloadTaskHandler.resetDownloads();
            }
            ((MOJApplication) getApplication()).setUserId(userId);
            ((MOJApplication) getApplication()).getDeviceScanner().setDeviceList(devices);
            ((MOJApplication) getApplication()).saveCredentials(loginId, password);

            // The login-type flag is read and then cleared, so it affects only this one result;
            // when it was set, registration opens whatever device is saved.
            boolean online = ((MOJApplication) getApplication()).isLoginType();
            ((MOJApplication) getApplication()).setLoginType(false);
            if (online) {
                openDeviceRegistration();
                return;
            } else {
                MOJApplication myapp = (MOJApplication) getApplicationContext();
                DeviceRecord savedItem = myapp.findSelectedItem();

                boolean available = myapp.isLoginWeb();
                if (savedItem == null || !available) {
                    openDeviceRegistration();
                } else {
                    openBrowser();
                }
            }
        } else {
            loadingDialog.dismiss();
            // The server text is shown only when both code and message are present; if either is
            // missing, the generic connection error is shown.
            if (errorCode != null && errorMessage != null) {
                // For code F3020007 the dialog offers a register button that opens memberUpUrl and
                // a not-register button that only closes it.
                if (errorCode.equals("F3020007")) {
                    Runnable okAction = new Runnable() {
                        @Override
                        public void run() {
                            startActivity(AppUtils.createViewIntent(getMemberUpUrl(LoginActivity.this)));
                        }
                    };
                    showConfirmDialog(errorMessage, null, getResources().getString(R.string.regist) ,
                                        okAction, getResources().getString(R.string.not_regist), null);
                } else {
                    showMessage(errorMessage);
                }
            } else {
	           showMessage(getString(R.string.error_message_connect_err));
            }
        }
    }

    /**
     * Clears the web-login flag, starts DeviceRegistActivity with FROMLOGIN set, and finishes this
     * screen so back does not return to the login form.
     */
    void openDeviceRegistration() 
    {
        ((MOJApplication) getApplication()).setLoginWeb(false);
        loadingDialog.dismiss();

        Intent intent = new Intent(activity, DeviceRegistActivity.class);
        intent.putExtra("FROMLOGIN", true);
        startActivity(intent);
        finish();
    }

    /**
     * Opens the browser screen with no extras and finishes this one.
     */
    void openBrowser() 
    {
        loadingDialog.dismiss();

        Intent intent = new Intent(activity, MOJBrowserActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() 
    {
        // Mirrors the back arrow: without saved credentials the back key goes to
        // LoginSelectActivity, otherwise back behaves as usual.
        if (hasSavedCredentials == false) {
            startActivity(new Intent(this, LoginSelectActivity.class));
            finish();
        } else {
            super.onBackPressed();
        }
    }
    
    /* ポップアップダイアログ表示 */
    private void showMessage(String message) 
    {
        // A single OK button with no action and no title.
        showConfirmDialog(message, null, getString(R.string.ok), null, null, null);
    }

    /**
     * Builds a dialog whose body is a WebView rendering the message as HTML. Each button is added
     * only when its label is non-null, and its Runnable, if any, runs on the UI thread when
     * clicked.
     */
    private void showConfirmDialog(String message, String title, String positiveLabel, final Runnable callOk, String negativeLabel, final Runnable callNg)
    {
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        LinearLayout layOut = new LinearLayout(this);
        layOut.setOrientation(LinearLayout.VERTICAL);

        // Newlines become <BR> because the text is rendered as HTML, where plain line breaks
        // collapse.
        WebView messageView = createMessageView(this, message.replace("\n", "<BR>"));
        messageView.setVisibility(View.VISIBLE);
        layOut.addView(messageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        b.setView(layOut);

        // Not cancelable, so the dialog closes only through its buttons.
        b.setCancelable(false);

        if (positiveLabel != null) {
            b.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) 
                {
                    if (callOk != null) {
                        runOnUiThread(callOk);
                    }
                }
            });
        }
        if (negativeLabel != null) {
            b.setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (callNg != null) {
                        runOnUiThread(callNg);
                    }
                }
            });
        }

        b.setTitle(title);

        AlertDialog dialog = b.create();
        // The title and buttons are looked up only after show(), once the dialog's views exist.
        dialog.show();

        // タイトルを中央揃えへ
        TextView alertTitle = (TextView) dialog.findViewById(getResources().getIdentifier("alertTitle", "id", "android"));
        alertTitle.setGravity(Gravity.CENTER);

        TextView OK = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        TextView Cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

        // Styling is applied only when both buttons exist, so a one-button dialog such as
        // showMessage keeps the default look.
        if (Cancel != null && OK != null) {
            Cancel.setTextColor(ContextCompat.getColor(this, R.color.default_text_color));
            Cancel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);

            OK.setTextColor(ContextCompat.getColor(this, R.color.default_text_color));
            OK.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            OK.setTypeface(null, Typeface.BOLD);
        }
    }

    /**
     * メッセージ表示用のWebViewを生成する
     */
    private WebView createMessageView(Context context, String message) {

        WebView webView = new WebView(context);
        // A transparent background lets the dialog's own background show through.
        webView.setBackgroundColor(0);

        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.setWebViewClient(new ContentWebViewClient(this));

        // JavaScript, zoom, wide viewport, DOM storage and file access are all off; the view only
        // renders the HTML string it is given.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(false);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(false);
        settings.setUseWideViewPort(false);
        settings.setDomStorageEnabled(false);
        settings.setAllowFileAccess(false);
        webView.removeJavascriptInterface("searchBoxJavaBridge_");

        webView.loadDataWithBaseURL(null, message, "text/html", "UTF-8", null);
        return webView;
    }

    @Override
    public void onClick(View v) 
    {
        int id = v.getId();

        switch (id) {
            case R.id.login_button: {
                // ログインボタン
                LoginActivity.this.loginId = ((EditText) findViewById(R.id.edittext_login_id)).getEditableText().toString();
                LoginActivity.this.password = ((EditText) findViewById(R.id.edittext_password)).getEditableText().toString();

                if (LoginActivity.this.loginId.equals("") || LoginActivity.this.password.equals("")) {
                    // 未入力の場合はダイアログを表示する
                    showMessage(getString(R.string.error_message_no_edit_login));
                    break;
                }

                // A stored account that differs from the typed ID needs confirmation first; when
                // no account is stored (null), this check is skipped.
                String account = ((MOJApplication) getApplication()).getUsername();

                if (account != null && !LoginActivity.this.loginId.equals(account)) {
                    Runnable okAction = new Runnable() {
                        @Override
                        public void run() {

                            // On confirmation, all downloads are cancelled first; the logout or
                            // login below runs only after that completes.
                            downloadTaskHandler.cancelAllThen(false, new Runnable() {
                                @Override
                                public void run() {

                                    ArrayList<DeviceRecord> items = ((MOJApplication) getApplication()).getItems();
                                    // With no device items there is nothing to log out, so the
                                    // login is sent directly without a device ID; a null list and
                                    // an empty list take the same path.
                                    if (items == null) {
                                        subscribeTransfer(LoginActivity.this.loginId, LoginActivity.this.password, null);
                                    } else {
                                        if (items.size() == 0) {
                                            subscribeTransfer(LoginActivity.this.loginId, LoginActivity.this.password, null);
                                        } else {
                                            // Collects each item's session device ID; for example,
                                            // two items give a two-element list that is passed to
                                            // loadDeviceInfo with LOGOUT.
                                            ArrayList<String> deviceIdList = new ArrayList<String>();

                                            for (int i = 0; i < items.size(); i++) {
                                                String deviceId = items.get(i).session.getDeviceId();
                                                deviceIdList.add(deviceId);
                                            }

                                            // After the logout request, the status monitor,
                                            // premium-user and clearMemKbn state are cleared and
                                            // the loading dialog is shown; the login is not sent
                                            // here, and onStatusUpdate sends it with the stored
                                            // fields.
                                            loadDeviceInfo(deviceIdList, "LOGOUT");
                                            ((MOJApplication) getApplication()).getStatusMonitor().clearAll();
                                            ((MOJApplication) getApplication()).clearPremiumUser();
                                            ((MOJApplication) getApplication()).clearMemKbn();
                                            getLoadingDialog(LoginActivity.this).show();
                                        }
                                    }
                                }
                            });
                        }
                    };

                    showConfirmDialog(getResources().getString(R.string.different_account_message),
                            getString(R.string.confirm),
                            getString(R.string.continew),
                            okAction,
                            getString(R.string.cancel),
                            null);
                    break;
                }

                ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
                // Any active, connected network passes this check, not only Wi-Fi.
                boolean isWiFi = networkInfo != null && networkInfo.isConnected();

                // Without a connection or without a getEncDeviceId value, the dialog's OK reruns
                // connectWithCallback instead of logging in.
                if (!isWiFi || ((MOJApplication) getApplication()).getEncDeviceId() == null) {
                    Runnable okAction = new Runnable() {
                        @Override
                        public void run() {
                            connectWithCallback(null);
                        }
                    };
                    String message = getResources().getString(R.string.error_message_mobile_network_err);
                    showConfirmDialog(message, null, getString(R.string.ok), okAction, null, null);
                    break;

                }

                // When the login-type flag is set and a device is selected, that device's ID goes
                // with the login; otherwise null is sent.
                boolean online = ((MOJApplication) getApplication()).isLoginType();
                DeviceRecord saved;

                if (online && (saved = ((MOJApplication) getApplication()).findSelectedItem()) != null) {
                    String deviceId = saved.session.getDeviceId();
                    subscribeTransfer(LoginActivity.this.loginId, LoginActivity.this.password, deviceId);
                } else {
                    subscribeTransfer(LoginActivity.this.loginId, LoginActivity.this.password, null);
                }
                // Shown after the request starts; the result callbacks dismiss it.
                loadingDialog.show();
                break;
            }

            case R.id.forget_button: {
                // ID・パスワードを忘れた場合ボタン
                startActivity(AppUtils.createViewIntent(forgetIdUrl));
                break;
            }

            // Listeners are attached to the arrow only when no credentials were saved, so this
            // case runs only then.
            case R.id.login_return_back: {
                startActivity(new Intent(this, LoginSelectActivity.class));
                finish();
                break;
            }

            default:
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) 
    {
        int id = v.getId();
        switch (id) {
       case R.id.login_return_back:
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Dims the arrow while it is pressed; UP or CANCEL restores full opacity, so an
                // aborted touch does not leave it dim.
                returnBackImage.setAlpha(0.09803922f);
            }
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                returnBackImage.setAlpha(1.0f);
            }
            break;
       default:
            break;
        }
        return false; // 他のOnTouchListenerにも処理を伝播させる
    }

    /**
     * Discards all device items and resends the login with the fields from the last button press
     * and no device ID; the result value is ignored.
     */
    @Override
    public void onStatusUpdate(int result, final String caption, final String description) 
    {
        ((MOJApplication) getApplication()).removeAllItems();
        subscribeTransfer(loginId, password, null);
    }

    // ==========================================================================
    //
    //  内部アクセサ
    //
    // ==========================================================================

    static String getMemberUpUrl(LoginActivity activity) 
    {
        // Used by the register action of the F3020007 error dialog.
        return activity.memberUpUrl;
    }

    static DownloadTaskHandler getAccountManager(LoginActivity activity) 
    {
        return activity.downloadTaskHandler;
    }

    static LoadingDialog getLoadingDialog(LoginActivity activity) 
    {
        // Used by the logout path in onClick to show the loading dialog.
        return activity.loadingDialog;
    }

    static String getPassword(LoginActivity activity) 
    {
        return activity.password;
    }

    static String getLoginId(LoginActivity activity) 
    {
        return activity.loginId;
    }

}
