/*
 * Opens the fragment's title-edit dialog for the submenu's record. The submenu dialog stays open.
 */
package com.zennolor.avc.diga.main.activity;

import android.view.View;

class SubmenuEditTitleClickListener implements android.view.View.OnClickListener {
	final ContentSubmenuClickListener clickListener;

	SubmenuEditTitleClickListener(ContentSubmenuClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public void onClick(View view) {
		RecordListFragment.callShowEditTitleDialog(clickListener.adapter.fragment, clickListener.record);
	}

}
