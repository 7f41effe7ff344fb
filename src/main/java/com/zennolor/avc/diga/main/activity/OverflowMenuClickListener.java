/*
 * Shows the overflow dialog for a category row, using the same submenu layout as content rows.
 * After the click guard and timestamp, the dialog is shown and stored on the fragment. Only the
 * add and cancel entries keep their listeners. The play-from-top, delete, title-edit and
 * play-on-device entries are hidden.
 */
package com.zennolor.avc.diga.main.activity;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import app.epg.model.CategoryInfo;

import com.zennolor.avc.diga.moj.R;

class OverflowMenuClickListener implements android.view.View.OnClickListener {
	final RecordListFragment.RecordListAdapter adapter;
	final CategoryInfo category;

	OverflowMenuClickListener(RecordListFragment.RecordListAdapter adapter, CategoryInfo category) {
		this.adapter = adapter;
		this.category = category;
	}

	@Override
	public void onClick(View view) {
		// When the guard refuses, the method returns before any timestamp or dialog change.
		if (!RecordListFragment.isClickAllowed(adapter.fragment)) return;
		
		RecordListFragment.setLastUpdateTime(adapter.fragment, System.currentTimeMillis());
		View contentView = adapter.fragment.getActivity().getLayoutInflater().
				inflate(R.layout.reclist_list_submenu, null);
		
		// The dialog is shown first, so the views changed below are already on screen.
		RecordListFragment.setDialog(adapter.fragment, new AlertDialog.Builder(adapter.fragment.getActivity()).
				setView(contentView).setOnCancelListener(new OverflowMenuCancelListener(this)).show());
		// These three entries apply only to recorded content, so they are hidden for a category.
		contentView.findViewById(R.id.overflow_play_top).setVisibility(View.GONE);
		contentView.findViewById(R.id.overflow_delete_content).setVisibility(View.GONE);
		contentView.findViewById(R.id.overflow_edit_title).setVisibility(View.GONE);
		contentView.findViewById(R.id.overflow_add_wal).setOnClickListener(new OverflowAddWalClickListener(OverflowMenuClickListener.this));
		contentView.findViewById(R.id.overflow_cancel).
			setOnClickListener(new OverflowCancelClickListener(OverflowMenuClickListener.this));
		// Play-on-device is hidden here with no renderer check, unlike
		// ContentSubmenuClickListener.
		contentView.findViewById(R.id.overflow_play_device).setVisibility(View.GONE);
		// Window attributes are set after show(), once the dialog window exists, to place it at
		// the bottom.
		WindowManager.LayoutParams params = RecordListFragment.getDialog(adapter.fragment).getWindow().getAttributes();
		params.gravity = Gravity.BOTTOM;
		RecordListFragment.getDialog(adapter.fragment).getWindow().setAttributes(params);
	}

}
