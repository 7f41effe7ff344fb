/*
 * Reports the outcome of a pairing attempt. It shows the selected device's friendly name above
 * either the success message with the new expiry date or the failure message. The outcome comes
 * from the boolean argument success. When the host activity implements PairingResultListener, OK
 * passes that same value back through onPairingResult. The host must be a DeviceRegistActivity
 * with selectedItem set.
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

import com.zennolor.avc.diga.main.activity.DeviceRegistActivity;
import com.zennolor.avc.diga.moj.R;

/**
 * ペアリングの結果を表示するダイアログ
 * 
 */
public class PairingResultDialog extends DialogFragment {

    /**
     * ペアリングの結果通知のリスナ
     */
    public interface PairingResultListener{
        /**
         * ペアリング結果回答時の通知
         * @param success true: 正常終了, false:異常終了
         */
        void onPairingResult(boolean success);
    }

    private PairingResultListener listener;
    
    /**
    * Description:
    * 指定のActivity上に結果表示ダイアログを生成する。
    */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity myActivity = this.getActivity();
        if (myActivity instanceof PairingResultListener){
            listener = (PairingResultListener) myActivity;
        }
        // The dialog must be created with an arguments bundle, or this call fails. A missing key
        // reads as false, which shows the failure text.
        final boolean success = getArguments().getBoolean("success");

        AlertDialog.Builder builder= new AlertDialog.Builder(getActivity());
        TextView customTitle = new TextView(getActivity());
        customTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        customTitle.setGravity(Gravity.CENTER);
        int padding = getResources().getDimensionPixelSize(R.dimen.dialog_setting_padding);
        customTitle.setPadding(padding, padding, padding, padding);
        String resultTitle = ((DeviceRegistActivity)myActivity).selectedItem.device.session.getFriendlyName() + "\n";
        String resultMessage = null;
        if (success){ //登録成功
            // Both branches add a blank line between name and message, giving "Name\n\nmessage".
            resultTitle += "\n";
            resultMessage = resultTitle + String.format(
                            getResources().getString(R.string.success_expire_pairing), 
                            AppUtils.formatDateSlashes(((DeviceRegistActivity)myActivity).selectedItem.device.getDtcpExpireDate()));
        } else { //登録失敗
            resultTitle += "\n";
            resultMessage = resultTitle + getString(R.string.fail_expire_pairing);
        }
        customTitle.setText(resultMessage);
        builder.setCustomTitle(customTitle);
        
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null){
                    // success is final, so the handler reports the value captured when the dialog
                    // was built.
                    listener.onPairingResult(success);
                }
            }
        });
        
        return builder.create();
    }
}
