/*
 * Closes the content submenu with dismiss. Because dismiss does not fire SubmenuCancelListener,
 * the fragment's stored dialog is cleared here.
 */
package com.zennolor.avc.diga.main.activity;

import android.view.View;

class SubmenuCancelClickListener implements android.view.View.OnClickListener {
	final ContentSubmenuClickListener clickListener;

	SubmenuCancelClickListener(ContentSubmenuClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public void onClick(View view) {
		RecordListFragment.getDialog(clickListener.adapter.fragment).dismiss();
		RecordListFragment.setDialog(clickListener.adapter.fragment, null);
	}

}
