/*
 * Handles the add entry of the content submenu. It dismisses and clears the stored dialog, then
 * adds the record entry's metadata through addToWatchLater.
 */
package com.zennolor.avc.diga.main.activity;

import android.view.View;

class SubmenuAddWalClickListener implements android.view.View.OnClickListener {
	final ContentSubmenuClickListener clickListener;

	SubmenuAddWalClickListener(ContentSubmenuClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public void onClick(View view) {
		// dismiss does not fire SubmenuCancelListener, so the stored reference is cleared on the
		// next line.
		RecordListFragment.getDialog(clickListener.adapter.fragment).dismiss();
		RecordListFragment.setDialog(clickListener.adapter.fragment, null);
		RecordListFragment.addToWatchLater(clickListener.adapter.fragment, clickListener.record.item.metadata);
	}

}
