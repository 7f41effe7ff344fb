/*
 * Handles the reply to a delete request sent by DeleteTaskRunnable. It always closes the loading
 * dialog and the fragment's stored dialog first. On success it updates the record's entry, queues
 * the record and image path, and redraws the row if it is on screen. On failure it shows the
 * server's description or a default delete error.
 */
package com.zennolor.avc.diga.main.activity;

import android.view.View;

import app.epg.model.ScheduleEntry;
import app.remote.DigaApiClient;

import com.zennolor.avc.diga.moj.R;

import java.lang.ref.WeakReference;

class DeleteResultHandler implements DigaApiClient.KeyCallback {
	final DeleteTaskRunnable task;

	DeleteResultHandler(DeleteTaskRunnable task) {
		this.task = task;
	}

	@Override
	public void onResult(int resultCode, String resultStatus,
			String responseThumbnailPath, String responseDescription,
			String imagePath) {

		final RecordListFragment fragment = task.confirmListener.fragment;
		task.dialog.dismiss();
		// The stored dialog is dismissed and cleared whether the request succeeded or failed.
		RecordListFragment.getDialog(fragment).dismiss();
		RecordListFragment.setDialog(fragment, null);
		// Success requires both resultCode 1 and status "OK". Any other combination goes to the
		// error branch.
		if (resultCode == 1 && resultStatus.equals("OK")) {
			final RecordListFragment.RecordItem record = task.confirmListener.record;
			final ScheduleEntry item = record.item;
			item.imageUrl = imagePath;
			item.extraText = "030";
			// pendingItemRefs is locked here and in EditTitleResultHandler before a weak reference
			// to the record is added.
			synchronized (fragment.pendingItemRefs) {
				fragment.pendingItemRefs.add(new WeakReference<RecordListFragment.RecordItem>(
						record));
			}
			RecordListFragment.getPlaybackController(fragment)
					.addTransaction(imagePath);
			// The adapter position and the tagged row view are looked up separately. getView is
			// called only when a view tagged with this record is found, so the row is refreshed in
			// place.
			int position = RecordListFragment.downloadAdapterOf(fragment)
					.getPosition(record);
			View view = RecordListFragment.getResultList(fragment)
					.findViewWithTag(record);
			if (view != null) {
				RecordListFragment.downloadAdapterOf(fragment).getView(position, view,
						RecordListFragment.getResultList(fragment));
			}
		} else {
			// A non-null server description takes precedence over the generic delete error string.
			if (responseDescription != null) {
				RecordListFragment.callShowErrorMessage(fragment, null,
						responseDescription);
			} else {
				RecordListFragment.callShowErrorMessage(fragment, null,
						fragment.getString(R.string.error_delete_content));
			}
		}
	}
}
