/*
 * Handles the reply to a rename request sent by EditTitleTaskRunnable. It always closes the
 * loading dialog and the fragment's stored dialog. On success it writes the new title and image
 * path into the entry, queues the record, and redraws the visible row. On failure it shows the
 * server's description or a default title-edit error.
 */
package com.zennolor.avc.diga.main.activity;

import android.view.View;

import app.epg.model.ScheduleEntry;
import app.remote.DigaApiClient;

import com.zennolor.avc.diga.moj.R;

import java.lang.ref.WeakReference;

class EditTitleResultHandler implements DigaApiClient.PinCallback {
	final EditTitleTaskRunnable task;

	EditTitleResultHandler(EditTitleTaskRunnable task) {
		this.task = task;
	}

	@Override
	public void onResult(int resultCode, String resultStatus,
			String responseThumbnailPath, String responseDescription,
			String imagePath) {

		final RecordListFragment fragment = task.confirmListener.fragment;
		task.dialog.dismiss();
		RecordListFragment.getDialog(fragment).dismiss();
		RecordListFragment.setDialog(fragment, null);
		// Only resultCode 1 together with status "OK" counts as success.
		if(resultCode == 1 && resultStatus.equals("OK")) {
			final RecordListFragment.RecordItem record = task.confirmListener.record;
			final ScheduleEntry item = record.item;
			// The edited text is stored in startTimeText, not in title, and the extra text is set
			// to "031", where the delete handler uses "030".
			item.startTimeText = task.title;
			item.imageUrl = imagePath;
			item.extraText = "031";
			// The lock on pendingItemRefs matches DeleteResultHandler, which adds to the same
			// list.
			synchronized (fragment.pendingItemRefs) {
				fragment.pendingItemRefs.add(new WeakReference<RecordListFragment.RecordItem>(record));
			}
			RecordListFragment.getPlaybackController(fragment).addTransaction(imagePath);
			int position = RecordListFragment.downloadAdapterOf(fragment).getPosition(record);
			View view = RecordListFragment.getResultList(fragment).findViewWithTag(record);
			// The row is redrawn only when a view tagged with this record is currently in the
			// list.
			if(view != null) {
				RecordListFragment.downloadAdapterOf(fragment).getView(position, view, RecordListFragment.getResultList(fragment));
			}
		} else {
			// A non-null server description is shown in place of the generic title-edit error.
			if (responseDescription != null) {
				RecordListFragment.callShowErrorMessage(fragment, null, responseDescription);
			} else {
				RecordListFragment.callShowErrorMessage(fragment, null, fragment.getString(R.string.error_edit_title));
			}
		}
	}

}
