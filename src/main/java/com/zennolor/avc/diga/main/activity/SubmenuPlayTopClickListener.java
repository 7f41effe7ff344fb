/*
 * Plays the submenu's record from the beginning. It closes and clears the stored dialog, resets
 * the entry's priority and start position to zero, and notifies the fragment's listener with the
 * media index. An entry whose enabled flag is set is not played; an error message is shown
 * instead.
 */
package com.zennolor.avc.diga.main.activity;

import android.view.View;

import app.parse.ConnectionState;
import app.parse.MediaItem;

import com.zennolor.avc.diga.moj.R;

import java.lang.ref.WeakReference;

class SubmenuPlayTopClickListener implements android.view.View.OnClickListener {
	final ContentSubmenuClickListener clickListener;

	SubmenuPlayTopClickListener(ContentSubmenuClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public void onClick(View view) {
		final RecordListFragment fragment = clickListener.adapter.fragment;
		
		RecordListFragment.getDialog(fragment).dismiss();
		RecordListFragment.setDialog(fragment, null);
		ConnectionState connectionState = null;
		// Playback runs only when enabled is false. A true value leads to the pairing-expired
		// error below.
		if (!clickListener.record.item.enabled) {

			final MediaItem metadata = clickListener.record.item.metadata;
			final int deviceIndex = RecordListFragment.findMediaIndex(fragment, metadata, metadata.deviceId);
			// A ConnectionState is built only for index 0. Any other index passes null.
			if (deviceIndex == 0)
				connectionState = new ConnectionState(clickListener.record.item.metadata.toString());
			// 先頭から再生するため再生位置をリセット
			clickListener.record.item.priority = 0;
			clickListener.record.item.metadata.startPosition = "0";
			
			// Only when tab 1 is current, the fragment's item reference is cleared and pointed at
			// this record.
			if(RecordListFragment.getTabHost(fragment).getCurrentTab() == 1) {
				RecordListFragment.getItemRef(fragment).clear();
				RecordListFragment.assignItemRef(fragment, new WeakReference<>(clickListener.record));
			}
			RecordListFragment.getListener(fragment).onItemSelected(clickListener.record.item.metadata, connectionState, deviceIndex);
		} else {
			RecordListFragment.callShowErrorMessage(fragment, null, fragment.getString(R.string.error_pairing_expired_for_play));
		}
	}

}
