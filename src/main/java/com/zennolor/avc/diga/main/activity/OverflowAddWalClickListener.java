/*
 * Handles the add entry in the category overflow menu. It cancels and clears the stored dialog,
 * then passes the category to addItemToWatchLater.
 */
package com.zennolor.avc.diga.main.activity;

import android.view.View;

class OverflowAddWalClickListener implements android.view.View.OnClickListener {
	final OverflowMenuClickListener clickListener;

	OverflowAddWalClickListener(OverflowMenuClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public void onClick(View view) {
		// cancel also fires OverflowMenuCancelListener, which clears the same stored dialog again.
		RecordListFragment.getDialog(clickListener.adapter.fragment).cancel();
		RecordListFragment.setDialog(clickListener.adapter.fragment, null);
		RecordListFragment.addItemToWatchLater(clickListener.adapter.fragment, clickListener.category);
	}
}
