/*
 * Runs a P2P connection check before login as a sequence of full-screen fragments, then routes to
 * login or the browser. Fragments report back through the P2pCheckListener methods. nextStep
 * records which fragment is showing and decides what onBack and onRetry do. When the check ends,
 * routeByCredentials marks it as skipped and chooses migration, the browser or login selection
 * from the stored values. Whatever result arrives through onResult is kept and handed to the
 * result fragment.
 */
package com.zennolor.avc.diga.main.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import app.ui.LoadingDialog;
import app.ui.fragment.P2pCheckFragment;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.moj.R;

public class P2PCheckActivity extends PairingActivity implements BaseP2pCheckFragment.P2pCheckListener {
    private LoadingDialog progressDialog;
    /**
     * Written only by showStartFragment, checkSession and showResultFragment, just before each one
     * shows its fragment.
     */
    private int nextStep;
    /**
     * Last result reported by a fragment. It is null until onResult is called and is passed as
     * RESULT to the result fragment.
     */
    private BaseP2pCheckFragment.CheckResult result;
    private String message;

    public P2PCheckActivity() {
        this.nextStep = 0;
        this.result = null;
        this.message = null;
    }

    /**
     * Setting the skip flag first means the splash screen will not open this check again on a
     * later start.
     */
    private void routeByCredentials() {
        ((MOJApplication) getApplication()).setP2pCheckSkip(true);
        String securityKey = ((MOJApplication) getApplication()).getUsername();
        String userName = ((MOJApplication) getApplication()).getPassword();
        // Both values must be non-null and non-empty. For example, an empty second value sends the
        // user to the browser when isLoginWeb is true, or to login selection otherwise, instead of
        // to migration.
        boolean hasCredentials = securityKey != null && userName != null
                && !"".equals(securityKey) && !"".equals(userName);
        if (hasCredentials) {
            openMigration();
        } else if (((MOJApplication) getApplication()).isLoginWeb()) {
            openBrowser();
        } else {
            openLoginSelect();
        }
    }

    // Steps: 0 = start, 1 = check running, 2 = result shown
    private void routeByStep() {
        // onBack moves forward. From the start fragment it runs the check, from the check it shows
        // the result, and from the result it leaves the activity.
        switch (this.nextStep) {
            case 0:
                checkSession();
                return;
            case 1:
                showResultFragment();
                return;
            case 2:
                routeByCredentials();
                return;
            default:
                return;
        }
    }

    private void checkSession() {
        // With no encrypted device id, a loading dialog is shown while connecting. If the
        // connection is available, checkSession runs again to retest the id, and it repeats the
        // connect if the id is still null. Otherwise the result fragment is shown with whatever
        // result is stored.
        if (((MOJApplication) getApplication()).getEncDeviceId() == null) {
            this.progressDialog = new LoadingDialog(this);
            this.progressDialog.show();
            connectWithCallback(new ResultCallback() {
                @Override
                public void onResult(final boolean available, final String deviceId, final String deviceName) {
                    progressDialog.dismiss();
                    if (available) {
                        checkSession();
                    } else {
                        showResultFragment();
                    }
                }
            });
            return;
        }
        this.nextStep = 1;
        this.message = null;
        BaseP2pCheckFragment fragment = new P2pCheckExecFragment();
        Bundle args = new Bundle();
        // Every fragment this activity shows gets NOLOGIN set to true.
        args.putBoolean("NOLOGIN", true);
        fragment.setArguments(args);
        showFragment(fragment);
    }

    private void showFragment(BaseP2pCheckFragment fragment) {
        // The listener is attached before the fragment is added.
        fragment.setListener(this);
        FragmentManager manager = getFragmentManager();
        FragmentTransaction trans = manager.beginTransaction();
        trans.replace(R.id.layout_fullscreen, fragment);
        trans.commit();
        // Runs the commit immediately, so the fragment is in place before the container is made
        // visible.
        manager.executePendingTransactions();
        ((FrameLayout) findViewById(R.id.layout_fullscreen)).setVisibility(0);
    }

    private void showResultFragment() {
        this.nextStep = 2;
        P2pCheckResultFragment fragment = new P2pCheckResultFragment();
        Bundle args = new Bundle();
        args.putBoolean("NOLOGIN", true);
        // result can still be null here, for example when the connect in checkSession fails before
        // any check has reported.
        args.putSerializable("RESULT", this.result);
        fragment.setArguments(args);
        showFragment(fragment);
    }

    private void showStartFragment() {
        this.nextStep = 0;
        P2pCheckFragment fragment = new P2pCheckFragment();
        Bundle args = new Bundle();
        args.putBoolean("NOLOGIN", true);
        fragment.setArguments(args);
        showFragment(fragment);
    }

    private void goBackStep() {
        // onRetry goes back one step: from the check to the start fragment, and from the result to
        // a new check. On the start fragment it does nothing.
        switch (this.nextStep) {
            case 1:
                showStartFragment();
                return;
            case 2:
                checkSession();
                return;
            default:
                return;
        }
    }

    private void openMigration() {
        startActivity(new Intent(this, LoginMigrationActivity.class));
        finish();
    }

    private void openLoginSelect() {
        startActivity(new Intent(this, LoginSelectActivity.class));
        finish();
    }

    private void openBrowser() {
        startActivity(new Intent(this, MOJBrowserActivity.class));
        finish();
    }

    @Override
    public void onRetry() {
        goBackStep();
    }

    @Override
    public void onFinish() {
        // Finishing skips any remaining steps and routes on immediately.
        routeByCredentials();
    }

    @Override
    public void onResult(BaseP2pCheckFragment.CheckResult result) {
        this.result = result;
    }

    @Override
    public void onBack() {
        routeByStep();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to come before setContentView, which here precedes even
        // super.onCreate. The start fragment is shown only after the layout containing
        // layout_fullscreen has been set.
        requestWindowFeature(1);
        setContentView(R.layout.activity_p2pcheck);
        super.onCreate(savedInstanceState);
        showStartFragment();
    }

    @Override
    public void onStart() {
        super.onStart();
        connectWithCallback(null);
    }

    @Override
    public void onStop() {
        registerSessionListener();
        super.onStop();
    }
}
