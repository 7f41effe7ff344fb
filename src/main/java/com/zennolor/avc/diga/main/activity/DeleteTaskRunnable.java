/*
 * Worker-thread body for a confirmed delete. It takes the fragment's DigaApiClient and sends the
 * record entry's programId, title and extra through startPinRequest. The reply goes to a
 * DeleteResultHandler that holds this runnable, so it can reach the loading dialog and the record.
 */
package com.zennolor.avc.diga.main.activity;

import app.epg.model.ScheduleEntry;
import app.remote.DigaApiClient;
import app.ui.LoadingDialog;

class DeleteTaskRunnable implements Runnable {
	final DeleteConfirmListener confirmListener;
	final LoadingDialog dialog;

	DeleteTaskRunnable(DeleteConfirmListener confirmListener,
			LoadingDialog dialog) {
		this.confirmListener = confirmListener;
		this.dialog = dialog;
	}

	@Override
	public void run() {

		DigaApiClient client = RecordListFragment
				.getSearchService(confirmListener.fragment);
		final ScheduleEntry item = confirmListener.record.item;
		// Passing this runnable to the handler gives it both confirmListener and dialog.
		client.startPinRequest(item.programId, item.title, item.extra,
				new DeleteResultHandler(this));
	}
}
