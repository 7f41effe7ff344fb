/*
 * Warns that a device's pairing validity is limited and offers three actions: onPairingExpire,
 * deleting the registered device, or cancel. The title joins the pending device's friendly name
 * with one of two texts, chosen by the host's getExpiryStatus: a fixed overdue message or a
 * formatted expiry date. The host must be a DeviceRegistActivity with pendingItem set, and it is
 * the listener when it implements PairingLimitListener. The choices are plain views in an inflated
 * layout, not dialog buttons, so none of them closes the dialog itself; the listener must do that.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Service;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.zennolor.avc.diga.main.activity.DeviceRegistActivity;
import com.zennolor.avc.diga.moj.R;

/**
 * ペアリング有効期限が制限されそう時の通知ダイアログ
 */
public class PairingLimitDialog extends DialogFragment {

    /**
     * ペアリング有効期限の制限に対する対応の選択リスナー
     */
    public interface PairingLimitListener {
        /**
         * ペアリング有効期限の対応時の通知
         */
        void onPairingExpire();

        /**
         * 登録機器の削除対応時の通知
         */
        void onDeleteDevice();

        /**
         *　キャンセル時の通知
         */
        void onCancel();
    }

    private PairingLimitListener listener;
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity myActivity = this.getActivity();
        if (myActivity instanceof PairingLimitListener){
            listener = (PairingLimitListener) myActivity;
        }

        AlertDialog.Builder builder= new AlertDialog.Builder(getActivity());
        TextView customTitle = new TextView(getActivity());
        customTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        customTitle.setGravity(Gravity.CENTER);
        int padding = getResources().getDimensionPixelSize(R.dimen.dialog_setting_padding);
        customTitle.setPadding(padding, padding, padding, padding);
        String dialogTitle = ((DeviceRegistActivity)myActivity).pendingItem.device.session.getFriendlyName() + "\n";
        DeviceRegistActivity activity = (DeviceRegistActivity) myActivity;
        String status = activity.getExpiryStatus(activity.pendingItem);

        // Any status other than OVERDUE, including null, takes the date branch. There,
        // getDtcpExpireDate formatted by AppUtils.formatDateSlashes fills the pairing_limit format
        // string.
        if ("OVERDUE".equals(status)) {
            dialogTitle += getString(R.string.pairing_limit_device);
            customTitle.setText(dialogTitle);
        } else {
            dialogTitle += String.format(
                    getResources().getString(R.string.pairing_limit),
                    AppUtils.formatDateSlashes(((DeviceRegistActivity) myActivity).pendingItem.device.getDtcpExpireDate()));
            customTitle.setText(dialogTitle);
        }
        builder.setCustomTitle(customTitle);
        
        //再接続以外の項目を示したダイアログの呼び出し
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        // Set as the dialog body below the custom title and holds the three action views.
        View view = inflater.inflate(R.layout.dialog_warning_pairing, null);
        builder.setView(view);
        
        TextView btnPairingExpire = (TextView) view.findViewById(R.id.pairing_expire);
        btnPairingExpire.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking only notifies the listener; the dialog stays open until the listener or
                // the host closes it.
                if (listener != null){
                    listener.onPairingExpire();
                }
            }
        });
        TextView btnDeleteDevice = (TextView) view.findViewById(R.id.registed_device_delete);
        btnDeleteDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null){
                    listener.onDeleteDevice();
                }
            }
        });

        TextView btnCancel = (TextView) view.findViewById(R.id.warning_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });

        //ダイアログを表示する位置をスクリーン最下位に設定
        Dialog d = builder.create();
        WindowManager.LayoutParams wl = d.getWindow().getAttributes();
        wl.gravity = Gravity.BOTTOM;

        return d;
    }
}
