/*
 * Runs when the delete confirmation dialog is accepted. It shows a LoadingDialog and starts the
 * delete request on a new thread through DeleteTaskRunnable, which receives the loading dialog so
 * DeleteResultHandler can dismiss it.
 */
package com.zennolor.avc.diga.main.activity;

import android.content.DialogInterface;

import app.ui.LoadingDialog;

class DeleteConfirmListener implements DialogInterface.OnClickListener
{
	final RecordListFragment fragment;
	final RecordListFragment.RecordItem record;
	
	DeleteConfirmListener(RecordListFragment fragment, RecordListFragment.RecordItem record) {
		this.fragment = fragment;
		this.record = record;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The loading dialog is shown on the calling thread before the worker thread starts.
		LoadingDialog loadingDialog = new LoadingDialog(fragment.getActivity());
		loadingDialog.show();
		(new Thread(new DeleteTaskRunnable(this, loadingDialog))).start();
	}
}
