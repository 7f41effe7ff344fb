/*
 * Screen that asks whether to carry the stored login over. Carrying it over sends the stored ID
 * and password through subscribeTransfer; declining logs out the listed devices after
 * confirmation; offline opens the browser in offline mode. A successful connection result saves
 * allInclusiveCode through loginManager and opens the browser, while a failed one shows an error
 * dialog whose text depends on the code, and only F3020001 makes its OK add the error fragment. A
 * successful status update cancels all downloads, clears the stored login state and returns to the
 * login selection screen.
 */
package com.zennolor.avc.diga.main.activity;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.moj.R;

import java.util.ArrayList;

import app.auth.LoginManager;
import app.auth.LoginManager.ErrorInfo;
import app.config.AppConfig;
import app.device2.DeviceEntry;
import app.device2.DeviceRecord;
import app.dlc.DownloadTaskHandler;
import app.ui.AppUtils;
import app.ui.LoadingDialog;

public class LoginMigrationActivity extends PairingActivity implements View.OnClickListener, LoginMigrationErrorFragment.MigrationListener {

    private static final String TAG = LoginMigrationActivity.class.getSimpleName();

    private final int REQUEST_CODE = 1000;

    private MOJApplication app = null;
    private DownloadTaskHandler downloadTaskHandler = null;
    private LoginManager loginManager = null;
    private ErrorInfo loginError = null;
    private LoadingDialog loadingDialog = null;

    /**
     * Non-null only while the error fragment is attached; hideErrorFragment checks it before
     * removing.
     */
    private LoginMigrationErrorFragment errorFragment = null;
    /**
     * The image_back view acts as the error container: it is shown with the fragment, hidden with
     * it, and clicking it hides the fragment.
     */
    private View errorContainer = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The custom title has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_login_migration);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_migration_loginbar);

        if (((MOJApplication) getApplication()).isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        app = (MOJApplication) getApplication();
        downloadTaskHandler = app.getDownloadTaskHandler();
        loginManager = app.getLoginManager();

        // 引き継ぐ
        findViewById(R.id.text_migration).setOnClickListener(this);

        // 不要
        findViewById(R.id.text_not_migration).setOnClickListener(this);

        View offlineView = findViewById(R.id.text_offline);
        offlineView.setOnClickListener(this);

        DeviceRecord deviceRecord = app.findSelectedItem();
        boolean isLoginType = app.isLoginType();

        // Same rule as the guidance screen: offline is shown only with a selected device and the
        // login-type flag clear.
        int visibility = (deviceRecord == null || isLoginType) ? View.INVISIBLE : View.VISIBLE;
        offlineView.setVisibility(visibility);
        
        errorContainer = (View)findViewById(R.id.image_back);
        errorContainer.setOnClickListener(this);
        loadingDialog = new LoadingDialog(this);
    }
    
    @Override
    public void onStop() {
        // Dismissed so a pending loading dialog does not stay attached after the activity stops.
        loadingDialog.dismiss();
        super.onStop();
    }
    
    @Override
    protected void onPairingResult(int result, String code, String caption, String description, String userID) {
        // On result 1 the list is cleared and the user ID saved, and routing then follows the same
        // device and web-login rule as the login screen; any failure just closes the loading
        // dialog without a message.
        if (result == 1) {
            loadingDialog.dismiss();
            
            removeAllFromList();

            ((MOJApplication) getApplication()).setUserId(userID);
            
            MOJApplication myapp = (MOJApplication) getApplicationContext();
            DeviceRecord savedItem = myapp.findSelectedItem();

            boolean available = myapp.isLoginWeb();

            if (savedItem == null || !available) {
                openDeviceRegistration();
            } else {
                openBrowser(false);
            }
        } else {
            // 該当エラーコードの場合はセッションをクリアする
            if ("F3020008".equals(code) || "F3020009".equals(code)) {
                app.getLoginManager().clearSession();
                app.clearOnetimeKey();
            }
            
            loadingDialog.dismiss();
        }
    }
    
    @Override
    protected void onStatusUpdate(int result, final String caption, final String description) {
        // On result 1, downloads are cancelled first and completeLogout runs only after that;
        // other results show the mobile network error without the offline flag.
        if (result == 1) {
            downloadTaskHandler.cancelAllThen(false, new Runnable() {
                @Override
                public void run() {
                    completeLogout();
                }
            });
        } else {
            loadingDialog.dismiss();
            String msg = getString(R.string.error_message_mobile_network_err);
            showErrorDialog(null, msg, false);
        }
    }

    /**
     * ステータス通知によるログアウト後に画面遷移する
     */
    private void completeLogout() {
        loadingDialog.dismiss();
        
        // Credentials, one-time key, items and the web-login flag are cleared, downloads reset and
        // the status callback unbound before the selection screen opens.
        app.clearCredentials();
        app.clearOnetimeKey();
        app.removeAllItems();
        app.setLoginWeb(false);
        downloadTaskHandler.resetDownloads();
        unbindStatusCallback();
        
        // 通知の解除
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification posted with ID 1.
        mNotificationManager.cancel(1);

        openLoginSelect();
    }
    
    @Override
    protected void onConnectionListResult(int result, String errorCode, String errorMessage, String info, Integer opinionVersion,
            ArrayList<DeviceEntry> devices, String userId, ArrayList<String> roleList, String allInclusiveCode)
    {
        // On success allInclusiveCode, not userId, is saved through loginManager; the stored
        // credentials and one-time key are then cleared before the online browser opens.
        if (result == 1) {
            loadingDialog.dismiss();
            loginManager.saveUserId(allInclusiveCode);
            app.clearCredentials();
            app.clearOnetimeKey();
            openBrowser(false);
        } else {
            loadingDialog.dismiss();

            String helpUrl = AppConfig.getHelpUrl();
            // The maintenance and restriction messages take these opening and closing tags as
            // format arguments around the help link.
            String linkOpen = String.format("<a href=%s>", helpUrl);
            String linkClose = "</a>";

            String message;
            boolean offline = false;

            // Each known code has its own message; unknown codes and a null code both get the
            // generic network message. Only F3020001 sets offline, so only that error's OK opens
            // the error fragment.
            if (errorCode != null) {
                switch (errorCode) {
                    case "F3010001":
                        message = getString(R.string.dialog_error_overload);
                        break;
                    case "FFFF9997":
                        message = getString(R.string.dialog_error_maintenance, linkOpen, linkClose);
                        break;
                    case "FFFF9998":
                        message = getString(R.string.dialog_error_service_ended);
                        break;
                    case "F3010002":
                        message = getString(R.string.dialog_error_restriction, linkOpen, linkClose);
                        break;
                    case "F3010003":
                        message = getString(R.string.dialog_error_authentication);
                        break;
                    case "F3020001":
                        message = getString(R.string.error_message_incorrect_password);
                        offline = true;
                        break;
                    default:
                        message = getString(R.string.dialog_error_network);
                        break;
                }
            } else {
                message = getString(R.string.dialog_error_network);
            }

            showErrorDialog(null, message, offline);
        }
    }

    @Override
    public void onMigrationSucceeded() {
        // Hides the container before leaving for the online browser.
        errorContainer.setVisibility(View.INVISIBLE);
        openBrowser(false);
    }
    
    public void hideErrorFragment() {
        // Does nothing when no fragment is shown; executePendingTransactions runs the removal at
        // once, before the reference is dropped.
        if (errorFragment != null) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            
            fragmentTransaction.remove(errorFragment);
            fragmentTransaction.commit();
            
            fragmentManager.executePendingTransactions();
            errorFragment = null;
            errorContainer.setVisibility(View.INVISIBLE);
        }
    }
    
    private void openDeviceRegistration() {
        ((MOJApplication) getApplication()).setLoginWeb(false);

        Intent intent = new Intent(this, DeviceRegistActivity.class);

        intent.putExtra("FROMLOGIN", true);
        
        startActivity(intent);
        finish();
    }

    private void openLoginSelect() {
        Intent intent = new Intent(this, LoginSelectActivity.class);

        // Starts the selection screen with NOLOGIN set to true and finishes this one.
        intent.putExtra("NOLOGIN", true);
        
        startActivity(intent);
        finish();
    }

    /**
     * Unlike the guidance screen, no LOGIN_ERROR extra is sent.
     */
    private void openBrowser(boolean isOffline) {
        
        Intent intent = new Intent(this, MOJBrowserActivity.class);
        intent.putExtra("OFFLINE_MODE", isOffline);
        startActivity(intent);
        finish();
    }
    
    /* ポップアップダイアログ表示 */
    private void showErrorDialog(String title, String message, final boolean isOffline) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setCancelable(false);
        // Not cancelable, so OK is the only way out; it hands isOffline to handleErrorRetry.
        dialog.setPositiveButton(getString(R.string.ok), (dialog1, which) -> handleErrorRetry(isOffline, dialog1, which));
        dialog.setTitle(title);
        
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_message, null);
        TextView messageText = (TextView) view.findViewById(R.id.message);
        messageText.setMovementMethod(LinkMovementMethod.getInstance());
        // Newlines become <BR> before conversion to spanned text, and LinkMovementMethod makes the
        // help link clickable.
        messageText.setText(AppUtils.toSpanned(message.replace("\n", "<BR>")));

        dialog.setView(view);

        dialog.show();
    }
    
    /* 異常情報表示 */
    public void showErrorFragment() {
        // Each call makes a new fragment and replaces the reference; it is added to
        // fragment_migration_error and the container is made visible.
        errorFragment = new LoginMigrationErrorFragment();
        errorFragment.setListener(this);
        
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.add(R.id.fragment_migration_error, errorFragment);
        fragmentTransaction.commit();

        errorContainer.setVisibility(View.VISIBLE);
    }
    
    /* 引き継ぎ不要の確認ダイアログ表示 */
    private void showNotMigratedDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        // The title is a left-aligned custom TextView padded on the left, right and bottom.
        int padding = (int)getResources().getDimensionPixelSize(R.dimen.dialog_setting_padding);
        TextView titleView = new TextView(this);
        
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        titleView.setGravity(Gravity.START);
        titleView.setPadding(padding, 0, padding, padding);
        titleView.setText(getString(R.string.dialog_not_migration));
        
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(titleView);
        
        dialog.setCustomTitle(layout);
        // Continue logs the devices out; Cancel only closes the dialog.
        dialog.setPositiveButton(getString(R.string.continew), (dialog1, which) -> {
            logoutOtherAccounts(dialog1, which);
        });
        dialog.setNegativeButton(getString(R.string.cancel), ((dialog1, which) -> dismissDialog(dialog1, which)));

        AlertDialog confirm = dialog.create();
        confirm.show();
    }
    
    /* ダイアログを閉じる */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
    
    /* 引き継ぎ不要の確認後にログアウトを行う */
    private void logoutOtherAccounts(DialogInterface dialog, int which) {
        // The loading dialog stays until onStatusUpdate or onStop dismisses it.
        loadingDialog.show();
        
        ArrayList<DeviceRecord> items = ((MOJApplication) getApplication()).getItems();
        ArrayList<String> deviceIdList = new ArrayList<String>();

        // A null item list sends LOGOUT with an empty ID list; otherwise every item's session
        // device ID is included.
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                String deviceId = items.get(i).session.getDeviceId();
                deviceIdList.add(deviceId);
            }
        }
        
        loadDeviceInfo(deviceIdList, "LOGOUT");
        app.getStatusMonitor().clearAll();
        app.clearPremiumUser();
        app.clearMemKbn();
    }
    
    /* エラーダイアログのOK押下時 */
    private void handleErrorRetry(boolean isOffline, DialogInterface dialog, int which) {
        // Only the offline-flagged error opens the error fragment; OK on any other error just
        // closes the dialog.
        if (isOffline) {
            showErrorFragment();
        }
    }
    
    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Only offline and a migration press without complete stored credentials fall through to
        // openBrowser; every other case returns early.
        boolean isOffline = false;

        switch (id) {
            case R.id.text_not_migration:
                showNotMigratedDialog();
                return;
            case R.id.text_migration:
                String loginId = ((MOJApplication) getApplication()).getUsername();
                String password = ((MOJApplication) getApplication()).getPassword();
                
                // A missing or empty stored ID or password skips the request and opens the browser
                // online; otherwise the stored pair is sent with no device ID.
                if (loginId == null || password == null ||
                    "".equals(loginId) || "".equals(password)) {
                    isOffline = false;
                } else {
                    loadingDialog.show();
                    subscribeTransfer(loginId, password, null);
                    return;
                }
                break;
            case R.id.text_offline:
                isOffline = true;
                break;
            case R.id.image_back:
                hideErrorFragment();
                return;
            default: 
                return;
        }
        openBrowser(isOffline);
    }
}
