/*
 * Wraps an OK/Cancel alert that is built once in the constructor and then shown or closed on
 * demand.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zennolor.avc.diga.moj.R;

public class MessageDialog {

    AlertDialog dialog = null;

    public interface MessageDialogListener {
        void onConfirm();
        void onCancel();
    }

    /**
     * The listener must not be null, because every button and cancel path calls it directly.
     * Backing out of the dialog reports onCancel, the same as pressing the cancel button.
     */
    public MessageDialog(Activity activity, String text, final MessageDialogListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setMessage(text)
            .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onConfirm();
                }
            })
            .setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onCancel();
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    listener.onCancel();
                }
            });
        dialog = builder.create();
    }

    public void dismiss() {
        // Cancelling rather than dismissing runs the cancel listener, so closing the dialog
        // through this method also reports onCancel to the listener.
        dialog.cancel();
    }

    public void show() {
        dialog.show();
    }
}
