/*
 * Clears the fragment's stored dialog when the category overflow menu is cancelled, so no
 * reference to a closed dialog remains.
 */
package com.zennolor.avc.diga.main.activity;

import android.content.DialogInterface;

class OverflowMenuCancelListener implements
		DialogInterface.OnCancelListener {
	final OverflowMenuClickListener clickListener;
	
	OverflowMenuCancelListener(OverflowMenuClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		RecordListFragment.setDialog(clickListener.adapter.fragment, null);
	}

}
