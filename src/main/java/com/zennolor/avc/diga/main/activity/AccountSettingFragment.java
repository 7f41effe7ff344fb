/*
 * Builds the account settings screen and routes its taps. onCreateView fills the activity, app,
 * loginManager and progressDialog fields, fixes the orientation, turns the member kind code into a
 * one- or two-line label and sets the login/logout row. onClick and onStop rely on those fields,
 * so they need onCreateView to have run first. A terms tap shows the loading dialog and starts a
 * fetch whose callback either opens the agreement page in the same container or shows a network
 * error.
 */
package com.zennolor.avc.diga.main.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.moj.R;

import app.auth.LoginManager;
import app.config.AppConfig;
import app.ui.AppUtils;
import app.ui.LoadingDialog;
import app.ui.fragment.AgreementPolicyFragment;
import app.ui.fragment.SubMenuFragment;

/**
 * Account settings screen. It shows the member kind, the terms link and a login or logout button,
 * and its labels and visibility depend on app.isLoginType().
 */
public class AccountSettingFragment extends SubMenuFragment implements View.OnClickListener {
    /**
     * Starts null and is called in onClick without a check, so the host must call
     * setLogoutListener before the login/logout row can be tapped.
     */
    private LogoutListener logoutListener = null;

    private Activity activity;
    private MOJApplication app;
    private LoginManager loginManager;
    private LoadingDialog progressDialog;

    /**
     * Acts only on the down event of the back key, popping this page off the back stack; the up
     * event and all other keys return false and pass on.
     */
    private boolean onBackKey(View view, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                FragmentManager fragmentManager = getFragmentManager();
                fragmentManager.popBackStack();
                return true;
            }
        }
        return false;
    }

    /**
     * Callback for fetchTermsLoggedIn: 1 means success and opens the terms page at url, and any
     * other value shows the network error with no title.
     */
    private void handleUpdateResult(int result, String url) {
        progressDialog.dismiss();
        if (result == 1) {
            showFragment(url);
        } else {
            showErrorDialog(null, app.getString(R.string.dialog_error_network));
        }
    }

    /**
     * Replaces the layout_fragment container and adds the change to the back stack, so pressing
     * back on the terms page returns here.
     */
    private void showFragment(String url) {
        // The reply may come after the user has left this page.
        if (!isOpen()) {
            return;
        }
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.layout_fragment, AgreementPolicyFragment.newInstance(url));
        ft.addToBackStack(null);
        // The app may be in the background by then, with its state already saved.
        ft.commitAllowingStateLoss();
        // Runs the queued replace at once, not on a later pass of the main loop.
        fm.executePendingTransactions();
    }

    /**
     * Callback for fetchTerms, with the same rule: 1 opens url and anything else shows the network
     * error.
     */
    private void handleLoadResult(int result, String url) {
        progressDialog.dismiss();
        if (result == 1) {
            showFragment(url);
        } else {
            showErrorDialog(null, app.getString(R.string.dialog_error_network));
        }
    }

    /**
     * Posting to the main looper builds the dialog on the UI thread, whatever thread the
     * fetchContentToken callback runs on.
     */
    private void showMemberStatusErrorLater() {
        new Handler(Looper.getMainLooper()).post(() -> showMemberStatusError());
    }

    private void showMemberStatusError() {
        showErrorDialog(
                app.getString(R.string.setting_dialog_title_error_member_status),
                app.getString(R.string.setting_dialog_message_error_member_status));
    }

    /**
     * The OK handler adds nothing; an AlertDialog button already closes the dialog when tapped.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
    }

    /**
     * A null title leaves the dialog untitled, but message must not be null because replace is
     * called on it. Newlines become <BR> before AppUtils.toSpanned, and LinkMovementMethod makes
     * links in the text tappable.
     */
    private void showErrorDialog(String title, String message) {
        // The reply may come after the user has left this page.
        if (!isOpen()) {
            return;
        }
        AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
        // Back and outside taps do not close it, so OK is the only way out.
        dlg.setCancelable(false);
        dlg.setPositiveButton(R.string.ok, (dialog, which) -> dismissDialog(dialog, which));
        dlg.setTitle(title);
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
        View dialogView = layoutInflater.inflate(R.layout.layout_message, null);
        TextView labelTextView = (TextView) dialogView.findViewById(R.id.message);
        labelTextView.setMovementMethod(LinkMovementMethod.getInstance());
        labelTextView.setText(AppUtils.toSpanned(message.replace("\n", "<BR>")));
        dlg.setView(dialogView);
        dlg.show();
    }

    public void setLogoutListener(LogoutListener logoutListener) {
        this.logoutListener = logoutListener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // The cast requires the host activity to be MOJBrowserActivity; it is told before this
            // page is popped.
            case R.id.button_return:
                ((MOJBrowserActivity) activity).onSettingClosed();
                getFragmentManager().popBackStack();
                break;

            case R.id.registration_info:
                loginManager.fetchContentToken(getActivity(), () -> showMemberStatusErrorLater());
                break;

            case R.id.dimora_terms:
                // Shown before either fetch starts; the matching result handler or onStop
                // dismisses it.
                progressDialog.show();
                // The same isLoginType() flag that sets up the row labels here picks the endpoint
                // and the result handler.
                if (app.isLoginType()) {
                    app.getDigaApiClient().fetchTermsLoggedIn((result, url) -> handleUpdateResult(result, url));
                } else {
                    app.getDigaApiClient().fetchTerms((result, url) -> handleLoadResult(result, url));
                }
                break;

            case R.id.setting_login_logout:
                logoutListener.onLogout();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_setting, container, false);

        activity = getActivity();
        // These fields are shared with onClick and the result handlers, which run only after this
        // view exists.
        app = (MOJApplication) activity.getApplication();
        loginManager = app.getLoginManager();

        // Tablets may rotate freely; phones are locked to portrait.
        if (app.isTablet()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        boolean isLoginType = app.isLoginType();

        view.findViewById(R.id.button_return).setOnClickListener(this);

        View registrationInfo = view.findViewById(R.id.registration_info);
        registrationInfo.setOnClickListener(this);

        TextView loginLogout = view.findViewById(R.id.setting_login_logout);
        loginLogout.setOnClickListener(this);

        View dimoraInfo = view.findViewById(R.id.dimora_info);
        TextView memberStatus = view.findViewById(R.id.text_member_status);
        TextView memberStatusLower = view.findViewById(R.id.text_member_status_lower);
        // member_kbn_value and member_kbn_label are paired by index. The matched label is split on
        // spaces: "A B" shows "A" on the upper line and "B" on the lower, "A" alone hides the
        // lower line, and any tokens past the second are dropped. With no match both stay empty.
        // memberKind must not be null.
        String memberKind = app.getMemKbn();
        String[] memberKindValues = getResources().getStringArray(R.array.member_kbn_value);
        String[] memberKbnLabelTokens = getResources().getStringArray(R.array.member_kbn_label);
        String memberKbnLabelUpper = "";
        String memberKbnLabelLower = "";
        for (int i = 0; i < memberKindValues.length; i++) {
            if (memberKind.equals(memberKindValues[i])) {
                String[] tokens = memberKbnLabelTokens[i].split(" ");
                memberKbnLabelUpper = tokens[0];
                memberKbnLabelLower = tokens.length >= 2 ? tokens[1] : "";
                break;
            }
        }
        memberStatus.setText(memberKbnLabelUpper);
        // A label with two spaces in a row gives an empty second token, so the lower line is
        // hidden then too.
        if (!memberKbnLabelLower.isBlank()) {
            memberStatusLower.setText(memberKbnLabelLower);
            memberStatusLower.setVisibility(View.VISIBLE);
        } else {
            memberStatusLower.setVisibility(View.GONE);
        }

        View dimoraTerms = view.findViewById(R.id.dimora_terms);
        dimoraTerms.setOnClickListener(this);

        // The two format arguments wrap part of the resource text in an anchor: "<a href=" plus
        // the service URL plus ">", then "</a>".
        String introduction = getString(R.string.setting_introduction_dimora,
                "<a href=" + String.format("%s>", AppConfig.getServiceUrl()),
                "</a>");

        introduction = introduction.replace("\n", "<BR>");
        Spanned body = AppUtils.toSpanned(introduction);

        TextView textView = (TextView) view.findViewById(R.id.text_introduction_dimora_service);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(body);

        // Created here, before any click or onStop can use it.
        progressDialog = new LoadingDialog(getActivity());
        // When isLoginType() is true the row reads login in the default colors and the
        // registration and service info are hidden. Otherwise it reads logout in red and both are
        // shown.
        if (isLoginType) {
            loginLogout.setText(app.getString(R.string.setting_login));
            loginLogout.setTextColor(androidx.core.content.ContextCompat.getColorStateList(getContext(), R.color.text_colors));
            registrationInfo.setVisibility(View.GONE);
            dimoraInfo.setVisibility(View.GONE);
        } else {
            loginLogout.setText(app.getString(R.string.setting_logout));
            loginLogout.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.red));
            registrationInfo.setVisibility(View.VISIBLE);
            dimoraInfo.setVisibility(View.VISIBLE);
        }
        view.setOnKeyListener((v, keyCode, event) -> onBackKey(v, keyCode, event));
        return view;
    }

    @Override
    public void onStop() {
        // Closes a loading dialog still open when the page leaves the screen; a late reply
        // dismisses it again and its isOpen() checks stop any new UI.
        progressDialog.dismiss();
        super.onStop();
    }

    /**
     * Implemented by the host to handle a tap on the login/logout row.
     */
    public interface LogoutListener {
        void onLogout();
    }
}
