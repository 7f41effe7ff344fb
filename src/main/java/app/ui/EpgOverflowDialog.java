/*
 * Shows a dialog anchored to the bottom of the screen with three tappable rows: update, settings
 * and cancel. Each row passes its tap to a listener taken from the target fragment. The listener
 * is resolved when the dialog is built, so the caller must set the target fragment before showing
 * it. If the target does not implement the listener interface, the taps do nothing.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zennolor.avc.diga.moj.R;

public class EpgOverflowDialog extends DialogFragment {
    private EpgOverflowListener listener;

    /**
     * Static accessor that the anonymous click handlers use to read the listener of the enclosing
     * dialog.
     */
    static EpgOverflowListener getListener(EpgOverflowDialog d) {
        return d.listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Fragment fragment = getTargetFragment();
        if (fragment instanceof EpgOverflowListener) {
            this.listener = (EpgOverflowListener) fragment;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.dialog_epg_overflow, null);
        builder.setView(view);

        TextView item = (TextView) view.findViewById(R.id.overflow_update);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked on every tap, because the listener stays null when the target fragment
                // lacks the interface.
                if (getListener(EpgOverflowDialog.this) != null) {
                    getListener(EpgOverflowDialog.this).onUpdate();
                }
            }
        });

        item = (TextView) view.findViewById(R.id.overflow_setting);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener(EpgOverflowDialog.this) != null) {
                    getListener(EpgOverflowDialog.this).onSetting();
                }
            }
        });

        item = (TextView) view.findViewById(R.id.overflow_cancel);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener(EpgOverflowDialog.this) != null) {
                    getListener(EpgOverflowDialog.this).onCancel();
                }
            }
        });

        AlertDialog dialog = builder.create();
        // Moves the window to the bottom edge of the screen by changing the gravity in its layout
        // attributes after the dialog is created.
        dialog.getWindow().getAttributes().gravity = Gravity.BOTTOM;
        return dialog;
    }

    public interface EpgOverflowListener {
        void onUpdate();
        void onSetting();
        void onCancel();
    }
}
