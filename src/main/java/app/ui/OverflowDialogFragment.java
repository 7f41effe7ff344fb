/*
 * Shows a dialog anchored to the bottom of the screen with up to three rows (renderer, add to
 * queue, cancel) and passes taps to the target fragment through OverflowListener. onCreateDialog
 * reads the listener, the renderer name and the control-type bits from the target fragment, so
 * setTargetFragment must be called before show. The showing flag is raised in show and cleared in
 * dismiss and onCancel, so callers can check it before opening another copy.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zennolor.avc.diga.main.activity.MOJMediaPlayerFragment;
import com.zennolor.avc.diga.moj.R;

public class OverflowDialogFragment extends DialogFragment {
	private boolean showing = false;

	/**
	 * Stays null when the target fragment does not implement OverflowListener; every click handler
	 * checks for null first, so taps then do nothing.
	 */
	private OverflowListener listener = null;

	public interface OverflowListener {
		void onAddToQueue();

		void onOverflowCancel();

		void onRendererSelected();
	}

	/**
	 * The anonymous click handlers read the listener through this accessor when tapped, so they
	 * see whatever onCreateDialog assigned.
	 */
	static OverflowListener getListener(OverflowDialogFragment fragment) {
		return fragment.listener;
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
		Fragment targetFragment = getTargetFragment();
		if (targetFragment instanceof OverflowListener) {
			listener = (OverflowListener) targetFragment;
		}
		MOJMediaPlayerFragment mediaPlayerFragment = (MOJMediaPlayerFragment) targetFragment;
		// A null friendly name selects the generic playback-device label instead of the formatted
		// renderer label.
		String friendlyName = mediaPlayerFragment.shareView.getRendererFriendlyName();
		String rendererText = friendlyName != null ? String.format(getResources().getString(R.string.playback_renderer_device), friendlyName)
				: getResources().getString(R.string.playback_on_playback_device);

		int top = mediaPlayerFragment.shareView.getCtrlTypeTop();
		int bottom = mediaPlayerFragment.shareView.getCtrlTypeBottom();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mainView = inflater.inflate(R.layout.overflow_dialog_list, null);

		builder.setView(mainView);

		TextView rendererView = (TextView) mainView.findViewById(R.id.overflow_renderer);
		// Handlers only notify the listener; none of them dismisses the dialog, so closing it is
		// up to the listener.
		rendererView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getListener(OverflowDialogFragment.this) != null) {
					getListener(OverflowDialogFragment.this).onRendererSelected();
				}
			}
		});
		TextView addQueueView = (TextView) mainView.findViewById(R.id.overflow_add_queue);
		addQueueView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getListener(OverflowDialogFragment.this) != null) {
					getListener(OverflowDialogFragment.this).onAddToQueue();
				}
			}
		});
		TextView cancelView = (TextView) mainView.findViewById(R.id.overflow_cancel);
		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getListener(OverflowDialogFragment.this) != null) {
					getListener(OverflowDialogFragment.this).onOverflowCancel();
				}
			}
		});

		// bit 1 of the top control type: connect to renderer
		if ((top & 1) != 0) {
			// With top = 3, 3 & 1 = 1 and this row shows; with top = 2 the result is 0 and the row
			// is GONE, taking no space.
			rendererView.setVisibility(View.VISIBLE);
			rendererView.setText(rendererText);
		} else {
			rendererView.setVisibility(View.GONE);
		}

		// bit 2 of the bottom control type: add to playlist
		if ((bottom & 2) != 0) {
			// Add to play queue
			addQueueView.setVisibility(View.VISIBLE);
			// With bottom = 6, 6 & 2 = 2 and this row shows; bottom = 1 gives 0 and hides it.
			addQueueView.setText(getResources().getString(R.string.add_temp_list));
		} else {
			addQueueView.setVisibility(View.GONE);
		}

		// The cancel row is always visible and calls onOverflowCancel, which is a separate path
		// from onCancel, the callback for when the dialog itself is cancelled.
		cancelView.setText(R.string.cancel);

		Dialog dialog = builder.create();

		// 表示位置を指定
		dialog.getWindow().getAttributes().gravity = Gravity.BOTTOM;

		return dialog;
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		// Set before super.show so isShowing is already true while the fragment transaction is
		// pending.
		showing = true;
		super.show(manager, tag);
	}
}
