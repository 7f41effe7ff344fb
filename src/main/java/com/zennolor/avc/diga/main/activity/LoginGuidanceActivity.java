/*
 * Screen that receives a login error in LOGIN_ERROR and offers an online button and, when a device
 * is selected and the login-type flag is clear, an offline button; both open MOJBrowserActivity
 * with the matching OFFLINE_MODE value and pass the error on.
 */
package com.zennolor.avc.diga.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.moj.R;

import app.auth.LoginManager.ErrorInfo;
import app.device2.DeviceRecord;

public class LoginGuidanceActivity extends PairingActivity implements View.OnClickListener
{
    private static final String TAG = LoginGuidanceActivity.class.getSimpleName();

    private MOJApplication app = null;
    private ErrorInfo loginError = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_login_guidance);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_migration_loginbar);
        loginError = (ErrorInfo) getIntent().getSerializableExtra("LOGIN_ERROR");
        app = (MOJApplication) getApplication();

        findViewById(R.id.text_login).setOnClickListener(this);

        View offlineView = findViewById(R.id.text_offline);

        DeviceRecord deviceRecord = app.findSelectedItem();
        boolean isLoginType = app.isLoginType();

        // Example: a selected device with the flag clear makes offline visible; no selected
        // device, or the flag set, hides it.
        int visibility = (deviceRecord == null || isLoginType == true) ? View.INVISIBLE : View.VISIBLE;
        offlineView.setVisibility(visibility);
        offlineView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();

        switch (id) {
            case R.id.text_login:
                openBrowser(false);
                break;
            case R.id.text_offline:
                openBrowser(true);
                break;
            default:
                break;
        }
    }

    /**
     * Passes loginError on unchanged, null when the starting intent carried none, and finishes
     * this screen.
     */
    private void openBrowser(boolean isOffline) {
        Intent intent = new Intent(this, MOJBrowserActivity.class);
        intent.putExtra("OFFLINE_MODE", isOffline);
        intent.putExtra("LOGIN_ERROR", loginError);
        startActivity(intent);
        finish();
    }
}
