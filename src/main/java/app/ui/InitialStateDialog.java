/*
 * Confirms a reset to the initial state, with a centred title message and OK and Cancel buttons.
 * It reports to its target fragment when that fragment implements InitialStateListener. OK calls
 * onConfirm and Cancel calls onDecline, and each then cancels the dialog.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.zennolor.avc.diga.moj.R;

/**
 * 初期化実行時の警告ダイアログ
 *
 */
public class InitialStateDialog extends DialogFragment {

    /**
     * 初期化実行時の警告表示リスナ
     */
    public interface InitialStateListener {
        /**
         * 初期化実行確認時の通知
         */
        void onConfirm();

        /**
         * 初期化キャンセル時の通知
         */
        void onDecline();
    }

    private InitialStateListener listener;
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With no target fragment, or one that is not a listener, both buttons only close the
        // dialog.
        Fragment myFragment = this.getTargetFragment();
        if (myFragment instanceof InitialStateListener){
            listener = (InitialStateListener) myFragment;
        }

        AlertDialog.Builder builder= new AlertDialog.Builder(getActivity());
        TextView customTitle = new TextView(getActivity());
        customTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        customTitle.setGravity(Gravity.CENTER);
        int padding = getResources().getDimensionPixelSize(R.dimen.dialog_setting_padding);
        customTitle.setPadding(padding, padding, padding, padding);
        customTitle.setText(getResources().getString(R.string.initial_state_confirm));
        builder.setCustomTitle(customTitle);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null){
                    listener.onConfirm();
                }
                // cancel is used instead of dismiss, so any cancel listener on the dialog also
                // runs.
                dialog.cancel();
            }
        });
        
        // The dialog stays cancelable, so a back press closes it without calling onDecline.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (listener != null){
                    listener.onDecline();
                }
                dialog.cancel();
            }
        });
        
        return builder.create();
    }
    
}
