/*
 * Asks the user to confirm deleting a registered device, showing the pending device's friendly
 * name above the warning text. When the host activity implements DeleteDeviceListener it becomes
 * the listener, and Delete calls onDelete; Cancel only closes the dialog. The host must be a
 * DeviceRegistActivity with pendingItem set, because the title reads it directly and the cast
 * fails otherwise.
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

import com.zennolor.avc.diga.main.activity.DeviceRegistActivity;
import com.zennolor.avc.diga.moj.R;

/**
 * 登録機器削除の警告ダイアログ
 * 
 */
public class DeleteDeviceDialog extends DialogFragment {

    /**
     * 機器削除の警告ダイアログ表示リスナ
     */
    public interface DeleteDeviceListener {
        /**
         * 登録機器削除実行の通知
         */
        void onDelete();
    }

    private DeleteDeviceListener listener;
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The listener is resolved each time the dialog is built, so a recreated activity replaces
        // the old reference.
        Activity myActivity = this.getActivity();
        if (myActivity instanceof DeleteDeviceListener){
            listener = (DeleteDeviceListener) myActivity;
        }

        AlertDialog.Builder builder= new AlertDialog.Builder(myActivity);

        TextView deviceName = new TextView(getActivity());
        deviceName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        deviceName.setGravity(Gravity.CENTER);
        int padding = getResources().getDimensionPixelSize(R.dimen.dialog_setting_padding);
        deviceName.setPadding(padding, padding, padding, padding);
        deviceName.setText(((DeviceRegistActivity)myActivity).pendingItem.device.session.getFriendlyName());
        
        TextView message = new TextView(getActivity());
        message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        message.setGravity(Gravity.LEFT);
        message.setPadding(padding, 0, padding, padding);
        message.setText(getString(R.string.delete_registeddevice));
        
        // The name and message are stacked in a custom title, so the dialog has no separate body.
        LinearLayout title = new LinearLayout(getActivity());
        title.setOrientation(LinearLayout.VERTICAL);
        title.addView(deviceName);
        title.addView(message);
        builder.setCustomTitle(title);
        
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // If the host is not a listener, Delete just closes the dialog.
                if (listener != null){
                    listener.onDelete();
                }
            }
        });
        
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        
        return builder.create();
    }
    
}
