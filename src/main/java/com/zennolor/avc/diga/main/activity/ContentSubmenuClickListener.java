/*
 * Builds and shows the bottom overflow dialog for one recorded content row. The click is first
 * checked against the fragment's click guard, the soft keyboard is hidden and the last update time
 * is stamped. Then the submenu layout is inflated and shown as a dialog stored on the fragment.
 * Each entry gets a Submenu listener that holds this object, so those listeners reach the adapter,
 * record and dialog through it. The mode and the device record decide which entries stay visible.
 */
package com.zennolor.avc.diga.main.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import app.device2.DeviceRecord;

import com.zennolor.avc.diga.moj.R;

class ContentSubmenuClickListener implements android.view.View.OnClickListener {
	final RecordListFragment.RecordListAdapter2 adapter;
	final RecordListFragment.RecordItem record;
	
	final int mode;
	final DeviceRecord deviceRecord;

	ContentSubmenuClickListener(RecordListFragment.RecordListAdapter2 adapter, RecordListFragment.RecordItem record, int type, DeviceRecord deviceRecord) {
		this.adapter = adapter;
		this.record = record;
		this.mode = type;
		this.deviceRecord = deviceRecord;
	}

	@Override
	public void onClick(View view) {
		// When the guard refuses, nothing happens: no keyboard change, no timestamp and no dialog.
		if (!RecordListFragment.isClickAllowed(adapter.fragment))
			return;

		final InputMethodManager inputMethodManager = (InputMethodManager) adapter.fragment
				.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard belongs to the search box, so its window token is used to close it before
		// the dialog covers the list.
		inputMethodManager.hideSoftInputFromWindow(RecordListFragment
				.getSearchEdit(adapter.fragment).getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);

		RecordListFragment.setLastUpdateTime(adapter.fragment, System.currentTimeMillis());

		View contentView = adapter.fragment.getActivity()
				.getLayoutInflater()
				.inflate(R.layout.reclist_list_submenu, null);

		// The dialog is shown before its views are set up, so every later visibility change
		// applies to a dialog already on screen. Cancelling it, for example with back, clears the
		// stored reference through SubmenuCancelListener.
		RecordListFragment
				.setDialog(adapter.fragment, new AlertDialog.Builder(
						adapter.fragment.getActivity()).setView(contentView)
						.setOnCancelListener(
								new SubmenuCancelListener(this)).show());
		contentView.findViewById(R.id.overflow_play_top).setOnClickListener(
				new SubmenuPlayTopClickListener(this));
		// The play-from-top entry is hidden only for mode 0, so mode 1 or mode 2 shows it.
		if (this.mode == 0) {
			contentView.findViewById(R.id.overflow_play_top).setVisibility(
					View.GONE);
		} else {
			contentView.findViewById(R.id.overflow_play_top).setVisibility(
					View.VISIBLE);
		}
		// This visibility is overridden by the mode check below. Delete ends up visible only for
		// mode 1.
		contentView.findViewById(R.id.overflow_delete_content).setVisibility(
				View.VISIBLE);
		contentView.findViewById(R.id.overflow_delete_content)
				.setOnClickListener(
						new SubmenuDeleteClickListener(this));
		// For example, mode 2 shows play-from-top but hides both delete and title edit.
		if (this.mode == 1) {
			contentView.findViewById(R.id.overflow_delete_content)
					.setVisibility(View.VISIBLE);
		} else {
			contentView.findViewById(R.id.overflow_delete_content)
					.setVisibility(View.GONE);
		}
		contentView.findViewById(R.id.overflow_edit_title).setVisibility(
				View.VISIBLE);
		contentView.findViewById(R.id.overflow_edit_title).setOnClickListener(
				new SubmenuEditTitleClickListener(this));
		// Title edit follows the same rule as delete: it is visible only for mode 1.
		if (this.mode == 1) {
			contentView.findViewById(R.id.overflow_edit_title).setVisibility(
					View.VISIBLE);
		} else {
			contentView.findViewById(R.id.overflow_edit_title).setVisibility(
					View.GONE);
		}
		
		// MC_NOTTLEの場合、題名編集は表示しない
		if (this.deviceRecord != null) {
			// This runs after the mode check, so the device capability can hide title edit even in
			// mode 1. A null deviceRecord skips this check.
			if (this.deviceRecord.session.hasDeviceCap("MC_NOTTLE")) {
				contentView.findViewById(R.id.overflow_edit_title).setVisibility(
						View.GONE);
			}
		}
		
		
		// The play-on-device entry starts hidden. It becomes visible when a renderer has a
		// non-null friendly name, or when no renderer is found at all.
		contentView.findViewById(R.id.overflow_play_device).setVisibility(
				View.GONE);
		DeviceRecord wal = RecordListFragment.getMojApplication(adapter.fragment).findRendererItem();
		if (wal != null) {
			// When a renderer exists but its friendly name is null, the entry stays hidden,
			// although its click listener is still attached below.
			String str = wal.session.getFriendlyName();
			if(str != null) {
				((TextView) contentView
						.findViewById(R.id.overflow_play_device))
						.setText(adapter.fragment.getString(R.string.wal_submenu_play_dev,
								str));
				contentView.findViewById(R.id.overflow_play_device).setVisibility(
						View.VISIBLE);
			}
		} else {
			((TextView) contentView
					.findViewById(R.id.overflow_play_device))
					.setText(adapter.fragment.getString(R.string.playback_on_playback_device));
			contentView.findViewById(R.id.overflow_play_device).setVisibility(
					View.VISIBLE);
		}
		contentView.findViewById(R.id.overflow_play_device).setOnClickListener(
				new SubmenuPlayDeviceClickListener(this));
		
		contentView.findViewById(R.id.overflow_add_wal).setVisibility(
				View.VISIBLE);
		contentView.findViewById(R.id.overflow_add_wal).setOnClickListener(
				new SubmenuAddWalClickListener(this));
		contentView.findViewById(R.id.overflow_cancel).setOnClickListener(
				new SubmenuCancelClickListener(this));
		// Moving the dialog to the bottom works only once show() has created its window, which is
		// why this comes last.
		WindowManager.LayoutParams params = RecordListFragment.getDialog(adapter.fragment)
				.getWindow().getAttributes();
		params.gravity = Gravity.BOTTOM;
		RecordListFragment.getDialog(adapter.fragment).getWindow()
				.setAttributes(params);
	}

}
