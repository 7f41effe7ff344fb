/*
 * Opens the fragment's delete dialog for the submenu's record. The submenu dialog itself is not
 * closed here.
 */
package com.zennolor.avc.diga.main.activity;

import android.view.View;

class SubmenuDeleteClickListener implements android.view.View.OnClickListener {
	final ContentSubmenuClickListener clickListener;

	SubmenuDeleteClickListener(ContentSubmenuClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public void onClick(View view) {
		RecordListFragment.callShowDeleteDialog(clickListener.adapter.fragment, clickListener.record);
	}

}
