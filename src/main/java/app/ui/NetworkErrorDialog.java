/*
 * Shows the mobile network error message as a centred title with a single OK button. When the host
 * activity implements NetworkErrorListener it becomes the listener, and OK calls onAcknowledge
 * before the dialog closes.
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
import android.widget.TextView;

import com.zennolor.avc.diga.moj.R;

/**
 * ネットワーク接続エラーダイアログ表示
 * 
 */
public class NetworkErrorDialog extends DialogFragment {

    public interface NetworkErrorListener {
        void onAcknowledge();
    }

    /**
     * Set in onCreateDialog, and left null when the host is not a listener.
     */
    private NetworkErrorListener listener;
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity myActivity = this.getActivity();
        if (myActivity instanceof NetworkErrorListener){
            listener = (NetworkErrorListener) myActivity;
        }
        
        AlertDialog.Builder builder= new AlertDialog.Builder(myActivity);
        TextView customTitle = new TextView(myActivity);
        customTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        customTitle.setGravity(Gravity.CENTER);
        int padding = getResources().getDimensionPixelSize(R.dimen.dialog_setting_padding);
        customTitle.setPadding(padding, padding, padding, padding);
        String deviceName = getResources().getString(R.string.error_message_mobile_network_err);
        customTitle.setText(deviceName);
        builder.setCustomTitle(customTitle);
   
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Only the button reports. Closing the dialog with back skips onAcknowledge.
                if (listener != null){
                    listener.onAcknowledge();
                }
            }
        });
        return builder.create();
    }
    
}
