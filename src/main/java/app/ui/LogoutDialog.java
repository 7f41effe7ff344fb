/*
 * Builds a logout confirmation dialog that puts the title and the message together in one custom
 * title view, and reports a confirmed logout to the hosting activity. The activity becomes the
 * listener only if it implements the listener interface; otherwise confirming does nothing. Cancel
 * only cancels the dialog.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennolor.avc.diga.moj.R;

public class LogoutDialog extends DialogFragment {

    /**
     * Null unless the hosting activity implements the interface; it is set again each time the
     * dialog is created.
     */
    LogoutListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        if (activity instanceof LogoutListener) {
            this.listener = (LogoutListener) activity;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        TextView title = new TextView(activity);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        title.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.dialog_setting_padding);
        title.setPadding(padding, padding, padding, padding);
        title.setText(getActivity().getApplication().getString(R.string.logout));

        TextView content = new TextView(activity);
        content.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        content.setGravity(Gravity.LEFT);
        // No top padding, so the message sits directly under the title, which already has padding
        // on all sides.
        content.setPadding(padding, 0, padding, padding);
        content.setText(getString(R.string.logout_message));

        LinearLayout vcontent = new LinearLayout(activity);
        vcontent.setOrientation(LinearLayout.VERTICAL);
        vcontent.addView(title);
        vcontent.addView(content);
        // Title and message go into the custom title rather than setMessage, so both use the same
        // text size and padding.
        builder.setCustomTitle(vcontent);

        String strlogout = getActivity().getApplication().getString(R.string.logout);
        builder.setPositiveButton(strlogout, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) listener.onLogout();
                    }
                });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        return builder.create();
    }

    public interface LogoutListener {
        void onLogout();
    }
}
