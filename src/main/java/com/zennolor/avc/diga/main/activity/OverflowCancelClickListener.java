/*
 * Closes the category overflow menu with cancel and clears the fragment's stored dialog, which
 * OverflowMenuCancelListener also clears when the cancel fires.
 */
package com.zennolor.avc.diga.main.activity;

import android.view.View;

class OverflowCancelClickListener implements android.view.View.OnClickListener {
	final OverflowMenuClickListener clickListener;

	OverflowCancelClickListener(OverflowMenuClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public void onClick(View view) {
		RecordListFragment.getDialog(clickListener.adapter.fragment).cancel();
		RecordListFragment.setDialog(clickListener.adapter.fragment, null);
	}

}
