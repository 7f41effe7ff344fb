/*
 * Clears the fragment's stored dialog when the content submenu is cancelled, for example with
 * back, where no button listener runs.
 */
package com.zennolor.avc.diga.main.activity;

import android.content.DialogInterface;

class SubmenuCancelListener implements
		DialogInterface.OnCancelListener {
	final ContentSubmenuClickListener clickListener;
	
	SubmenuCancelListener(ContentSubmenuClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		RecordListFragment.setDialog(clickListener.adapter.fragment, null);
	}

}
