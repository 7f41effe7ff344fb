package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.zennolor.avc.diga.moj.R;

/**
 * The player's settings dialog: volume up, volume down and the restart-mode switch, reported to
 * the target fragment through SettingsListener.
 */
public class SettingsDialogFragment extends DialogFragment {
    /**
     * Set in show() and cleared in dismiss() and onCancel(), like OverflowDialogFragment.
     */
    private boolean showing = false;

    private SettingsListener listener = null;

    /**
     * Last state of the restart switch, kept while the fragment lives.
     */
    private boolean restartEnabled = false;

    public interface SettingsListener {
        boolean onVolumeUp();

        boolean onVolumeDown();

        void onRestartToggle(boolean enabled);
    }

    public boolean isShowing() {
        return showing;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        showing = false;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        showing = false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Taps do nothing when the target does not implement SettingsListener.
        Fragment targetFragment = getTargetFragment();
        if (targetFragment instanceof SettingsListener) {
            listener = (SettingsListener) targetFragment;
        }

        LinearLayout mainView = new LinearLayout(getActivity());
        mainView.setOrientation(LinearLayout.VERTICAL);

        Button volumeUp = new Button(getActivity());
        volumeUp.setText(R.string.player_setting_volume_up);
        volumeUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onVolumeUp();
                }
            }
        });
        mainView.addView(volumeUp);

        Button volumeDown = new Button(getActivity());
        volumeDown.setText(R.string.player_setting_volume_down);
        volumeDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onVolumeDown();
                }
            }
        });
        mainView.addView(volumeDown);

        CheckBox restart = new CheckBox(getActivity());
        restart.setText(R.string.player_setting_auto_restart);
        restart.setChecked(restartEnabled);
        restart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                restartEnabled = isChecked;
                if (listener != null) {
                    listener.onRestartToggle(isChecked);
                }
            }
        });
        mainView.addView(restart);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.setting);
        builder.setView(mainView);
        return builder.create();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Set before super.show() so isShowing() is true right after this call.
        showing = true;
        super.show(manager, tag);
    }
}
