/*
 * Lets the user retry an account migration with the stored ID, which cannot be edited, and a newly
 * typed password. Tapping the migration text sends both values through startUploadFile, and the
 * reply comes back to handleMigrationResult. A reply of type 1 stores the returned token, clears
 * the saved credentials and one-time key, and notifies the listener. Any other reply shows a
 * dialog whose text is chosen by its info code. The app field is set in onCreateView, so clicks
 * and replies rely on the view having been created first.
 */
package com.zennolor.avc.diga.main.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.moj.R;

import app.config.AppConfig;
import app.ui.AppUtils;

import java.util.ArrayList;

public class LoginMigrationErrorFragment extends Fragment implements View.OnClickListener {
    /**
     * Null until onCreateView runs.
     */
    private MOJApplication app;
    private EditText idEditText;
    private EditText passwordEditText;
    private String forgetPasswordUrl;
    private MigrationListener listener;

    public interface MigrationListener {
        void onMigrationSucceeded();
    }

    public LoginMigrationErrorFragment() {
        // Used only to build the link in the forget-password text in onCreateView.
        this.forgetPasswordUrl = "https://account.example/member/id_req/?siteId=F3";
        this.app = null;
        this.idEditText = null;
        this.passwordEditText = null;
        this.listener = null;
    }

    /**
     * Success is decided by type alone; the other arguments besides info and refresh_token do not
     * affect the outcome.
     */
    private void handleMigrationResult(int type, String info, String imei, String encinfo, Integer pin_check, ArrayList commands, String response_id, ArrayList chs, String refresh_token) {
        if (type == 1) {
            // The refresh token is what gets saved as the user ID here, before the stored
            // credentials and one-time key are cleared.
            this.app.getLoginManager().saveUserId(refresh_token);
            this.app.clearCredentials();
            this.app.clearOnetimeKey();
            if (this.listener != null) {
                this.listener.onMigrationSucceeded();
            }
            return;
        }
        // The opening anchor tag and "</a>" are passed as format arguments, so the restriction and
        // maintenance messages contain a clickable link to the member site.
        String memberSiteTag = String.format("<a href=%s>", AppConfig.getMemberSiteUrl());
        String message;
        // A null code and any code not listed both end in the network error message.
        if (info != null) {
            switch (info) {
                case "F3010001":
                    message = this.app.getString(R.string.dialog_error_overload);
                    break;
                case "F3010002":
                    message = this.app.getString(R.string.dialog_error_restriction, memberSiteTag, "</a>");
                    break;
                case "F3010003":
                    message = this.app.getString(R.string.dialog_error_authentication);
                    break;
                case "F3020001":
                    message = this.app.getString(R.string.error_message_incorrect_password);
                    break;
                case "FFFF9997":
                    message = this.app.getString(R.string.dialog_error_maintenance, memberSiteTag, "</a>");
                    break;
                case "FFFF9998":
                    message = this.app.getString(R.string.dialog_error_service_ended);
                    break;
                default:
                    message = this.app.getString(R.string.dialog_error_network);
                    break;
            }
        } else {
            message = this.app.getString(R.string.dialog_error_network);
        }
        // The dialog has no title for any error.
        showMessage(null, message);
    }

    // nothing to do; the dialog closes itself
    private static void onOkClicked(DialogInterface dialog, int id) {
    }

    /**
     * The view argument is not used; only the password field is cleared.
     */
    private void clearPassword(View v) {
        this.passwordEditText.getEditableText().clear();
    }

    private void showMessage(String title, String message) {
        // A migration reply may come after the user has closed this screen.
        if (!isAdded()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Not cancelable, so the dialog can only be closed with the OK button.
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> onOkClicked(dialog, which));
        builder.setTitle(title);
        // The string is the name of the layout inflater system service.
        View messageView = ((LayoutInflater) getActivity().getSystemService("layout_inflater")).inflate(R.layout.layout_message, null);
        TextView tv = (TextView) messageView.findViewById(R.id.message);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        // The message is rendered as HTML, where a plain newline would collapse, so each newline
        // is turned into a BR tag first.
        tv.setText(AppUtils.toSpanned(message.replace("\n", "<BR>")));
        builder.setView(messageView);
        builder.show();
    }

    public void setListener(MigrationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The ID field does not accept typing because its input type is 0, so a tap shows a
            // note that it cannot be edited.
            case R.id.edit_text_id:
                showMessage(null, this.app.getString(R.string.login_migration_error_not_edit_id));
                return;
            case R.id.text_migration:
                String idString = this.idEditText.getEditableText().toString();
                String passwordString = this.passwordEditText.getEditableText().toString();
                // If either field is empty, the method returns without sending anything or showing
                // a message.
                if (idString.isEmpty() || passwordString.isEmpty()) {
                    return;
                }
                // The reply may arrive after this screen is gone; only the error path is guarded,
                // by isAdded in showMessage.
                this.app.getDigaApiClient().startUploadFile(idString, passwordString, null,
                        (result, resultInfo, imei, encinfo, pinCheck, commands, responseId, chs, refreshToken) ->
                                this.handleMigrationResult(result, resultInfo, imei, encinfo, pinCheck, commands, responseId, chs, refreshToken));
                return;
            default:
                return;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_migration_error, container, false);
        this.app = (MOJApplication) getActivity().getApplication();
        this.idEditText = (EditText) view.findViewById(R.id.edit_text_id);
        // Filled with the stored username; input type 0 (TYPE_NULL) keeps the soft keyboard from
        // opening for it.
        this.idEditText.setText(this.app.getUsername());
        this.idEditText.setInputType(0);
        this.idEditText.setOnClickListener(this);
        this.passwordEditText = (EditText) view.findViewById(R.id.edit_text_password);
        view.findViewById(R.id.button_delete_password).setOnClickListener(v -> this.clearPassword(v));
        TextView forgetPassword = (TextView) view.findViewById(R.id.text_forget_password);
        forgetPassword.setMovementMethod(LinkMovementMethod.getInstance());
        // Newlines are replaced with BR tags, as in showMessage, because the text is shown as HTML
        // with a working link.
        forgetPassword.setText(AppUtils.toSpanned(getString(R.string.login_migration_error_forget_password, String.format("<a href=%s>", this.forgetPasswordUrl), "</a>").replace("\n", "<BR>")));
        view.findViewById(R.id.text_migration).setOnClickListener(this);
        return view;
    }
}
