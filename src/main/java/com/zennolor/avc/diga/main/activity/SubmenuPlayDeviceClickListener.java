/*
 * Starts playback of the submenu's record on a device. It closes and clears the stored dialog,
 * builds a ConnectionState from the metadata text, and passes the saved start position to the
 * fragment's listener.
 */
package com.zennolor.avc.diga.main.activity;

import android.view.View;

import app.parse.ConnectionState;
import app.parse.MediaItem;

class SubmenuPlayDeviceClickListener implements android.view.View.OnClickListener {
	final ContentSubmenuClickListener clickListener;

	SubmenuPlayDeviceClickListener(ContentSubmenuClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public void onClick(View view) {
		RecordListFragment fragment = clickListener.adapter.fragment;
		RecordListFragment.getDialog(fragment).dismiss();
		RecordListFragment.setDialog(fragment, null);
		ConnectionState connectionState = new ConnectionState(clickListener.record.item.metadata.toString());
		MediaItem metadata = clickListener.record.item.metadata;
		// The arguments 0 and 1 and the parsed startPosition go to onRecordAction, so
		// startPosition must be an integer string or valueOf throws.
		RecordListFragment.getListener(fragment).onRecordAction(0, Integer.valueOf(metadata.startPosition), 1, connectionState, metadata);
	}

}
