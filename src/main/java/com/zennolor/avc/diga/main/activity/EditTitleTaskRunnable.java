/*
 * Worker-thread body for a title edit. It sends the entry's programId, current title, the new
 * title and extra to the fragment's DigaApiClient through renameTitle. An EditTitleResultHandler
 * holding this runnable receives the reply.
 */
package com.zennolor.avc.diga.main.activity;

import app.epg.model.ScheduleEntry;
import app.remote.DigaApiClient;
import app.ui.LoadingDialog;

class EditTitleTaskRunnable implements Runnable {
	final EditTitleConfirmListener confirmListener;
	final String title;
	final LoadingDialog dialog;
	
	EditTitleTaskRunnable(EditTitleConfirmListener confirmListener, String editedTitle, LoadingDialog dialog) {
		this.confirmListener = confirmListener;
		this.title = editedTitle;
		this.dialog = dialog;
	}

	@Override
	public void run() {
		
		DigaApiClient client = RecordListFragment.getSearchService(confirmListener.fragment);
		final ScheduleEntry item = confirmListener.record.item;
		// The handler reads title and dialog from this runnable, so both must be set before run.
		client.renameTitle(item.programId, item.title, title, item.extra, new EditTitleResultHandler(this));
	}
}
