/*
 * Entry screen that decides where the app starts. A non-zero app mode shows a blocking dialog
 * whose OK button kills the process. Otherwise it tests, in this order, first boot, a required
 * EULA update, a pending P2P check, stored credentials, web login and player connectivity. The
 * first route that applies is taken, and each open method starts one activity and finishes this
 * one. The introduction, EULA, P2P and login-selection routes show the splash layout for
 * SPLASH_START_TIME first, while migration and the browser open at once.
 */
package com.zennolor.avc.diga.main.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.moj.R;

public class SplashActivity extends PairingActivity {
    /**
     * Milliseconds the splash layout stays up. The first-boot and EULA-update branches pass the
     * same 1000 as a literal.
     */
    private static final int SPLASH_START_TIME = 1000;

    public SplashActivity() {
    }

    private void openEulaUpdate() {
        final Intent intent = new Intent(this, EULAActivity.class);
        // APPVERSION_UP is set only on this route. The introduction reaches EULAActivity without
        // it.
        intent.putExtra("APPVERSION_UP", true);
        startActivity(intent);
        finish();
    }

    private void openMigration() {
        startActivity(new Intent(this, LoginMigrationActivity.class));
        finish();
    }

    private void openLoginSelect() {
        startActivity(new Intent(this, LoginSelectActivity.class));
        finish();
    }

    /**
     * flags replaces any existing intent flags, and EXTRA_SHOW_SPLASH carries sync. The browser
     * gets true only when the player controller is offline.
     */
    private void openBrowser(final int flags, final boolean sync) {
        final Intent intent = new Intent(this, MOJBrowserActivity.class);
        intent.setFlags(flags);
        intent.putExtra("EXTRA_SHOW_SPLASH", sync);
        startActivity(intent);
        finish();
    }

    private void openTop() {
        final Intent intent = new Intent(this, MOJTopActivity.class);
        startActivity(intent);
        finish();
    }

    private void openP2PCheck() {
        final Intent intent = new Intent(this, P2PCheckActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(1);
        // When an update is required, the check is marked as skipped, so the P2P branch below is
        // not taken after an update.
        if (((MOJApplication) getApplication()).isUpdateRequired() && !((MOJApplication) getApplication()).isP2pCheckSkip()) {
            ((MOJApplication) getApplication()).setP2pCheckSkip(true);
        }
        // Mode 1 selects the no-space message, and any other non-zero mode selects the I/O error
        // message. The dialog cannot be cancelled, so OK, which kills the process, is the only way
        // out.
        if (((MOJApplication) getApplication()).getAppMode() != 0) {
            final int messageId;
            if (((MOJApplication) getApplication()).getAppMode() == 1) {
                messageId = R.string.error_migration_nospace;
            } else {
                messageId = R.string.error_migration_ioerror;
            }
            new AlertDialog.Builder(this).setMessage(messageId).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }).show();
            // No content view is set on this path, so the dialog is the only UI.
            return;
        }
        ((MOJApplication) getApplication()).refreshDeviceState();
        // First boot wins even when an EULA update or a P2P check is also pending, because those
        // branches are tested only in the else chain.
        if (((MOJApplication) getApplication()).isFirstBoot()) {
            setContentView(R.layout.activity_splash);
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openTop();
                }
            }, 1000L);
        } else if (((MOJApplication) getApplication()).isEulaUpdateRequired()) {
            setContentView(R.layout.activity_splash);
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openEulaUpdate();
                }
            }, 1000L);
        } else if (!((MOJApplication) getApplication()).isP2pCheckSkip()) {
            setContentView(R.layout.activity_splash);
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openP2PCheck();
                }
            }, SPLASH_START_TIME);
        } else {
            // Starts as true and is cleared if either value is null or empty. With both values
            // non-empty, migration opens immediately with no splash delay.
            boolean hasSecret = true;
            final String securityKey = ((MOJApplication) getApplication()).getUsername();
            final String userName = ((MOJApplication) getApplication()).getPassword();
            if (securityKey == null || userName == null) {
                hasSecret = false;
            } else if ("".equals(securityKey)) {
                hasSecret = false;
            } else if ("".equals(userName)) {
                hasSecret = false;
            }
            if (hasSecret) {
                openMigration();
            } else if (!((MOJApplication) getApplication()).isLoginWeb()) {
                setContentView(R.layout.activity_splash);
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openLoginSelect();
                    }
                }, SPLASH_START_TIME);
            } else if (((MOJApplication) getApplication()).getDlnaPlayerController().isOnline()) {
                // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK
                openBrowser(268468224, false);
            } else {
                // When the player controller is offline, the browser opens with no extra flags and
                // with EXTRA_SHOW_SPLASH set to true.
                openBrowser(0, true);
            }
        }
    }
}
