/*
 * Deletes a recording after the user confirms. It closes the edit-title dialog, shows a loading
 * dialog and, on a new thread, calls startPinRequest with the item's entry title and extra. The
 * callback closes the loading and overflow dialogs. On failure it shows an error message. On
 * success it tags the entry with the returned request key and "030", records the item in the
 * fragment's pendingRefs and in the session holder's transactions, and redraws the item's row in
 * whichever list is current. The fragment's edit-title and overflow dialogs must be non-null when
 * this runs, since both are dismissed without a check.
 */
package com.zennolor.avc.diga.main.activity;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import app.epg.model.ScheduleEntry;
import app.remote.DigaApiClient;
import app.ui.LoadingDialog;

import com.zennolor.avc.diga.moj.R;

import java.lang.ref.WeakReference;

class DeleteConfirmClickListener implements DialogInterface.OnClickListener {
    /**
     * Source of the dialogs, API client, device key, adapters and list views that the click and
     * its callback use.
     */
    final RecListFragment2 fragment;
    /**
     * Recording whose entry is sent in the request, updated on success and redrawn.
     */
    final RecListFragment2.RecItem item;

    DeleteConfirmClickListener(RecListFragment2 fragment, RecListFragment2.RecItem item) {
        this.fragment = fragment;
        this.item = item;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The edit-title dialog is dismissed and its reference cleared first, so the fragment
        // holds no closed dialog while the request runs.
        RecListFragment2.getEditTitleDialog(this.fragment).dismiss();
        RecListFragment2.setEditTitleDialog(this.fragment, null);
        // Declared final so the anonymous callback can dismiss it when the result arrives.
        final LoadingDialog loadingDialog = new LoadingDialog(this.fragment.getActivity());
        loadingDialog.show();
        // The API call runs on a new thread rather than on the thread that delivered the click.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DigaApiClient api = RecListFragment2.getRecDeviceHelper(DeleteConfirmClickListener.this.fragment);
                String deviceKey = RecListFragment2.getDeviceKey(DeleteConfirmClickListener.this.fragment);
                ScheduleEntry entry = DeleteConfirmClickListener.this.item.entry;
                // The entry's title and extra identify the recording to the recorder; the result
                // arrives through KeyCallback.onResult.
                api.startPinRequest(deviceKey, entry.title, entry.extra, new DigaApiClient.KeyCallback() {
                    @Override
                    public void onResult(int port, String requestHash, String status, String errorMessage, String requestKey) {
                        loadingDialog.dismiss();
                        RecListFragment2.getOverflowDialog(DeleteConfirmClickListener.this.fragment).dismiss();
                        RecListFragment2.setOverflowDialog(DeleteConfirmClickListener.this.fragment, null);
                        // The request counts as a success only when port is 1 and requestHash
                        // equals "OK"; any other combination goes to the error branch.
                        if (port != 1 || !requestHash.equals("OK")) {
                            // A non-null errorMessage is shown as the recorder's error text, in
                            // place of the generic delete error.
                            if (errorMessage != null) {
                                RecListFragment2.showMessage(DeleteConfirmClickListener.this.fragment, null, errorMessage);
                                return;
                            }
                            RecListFragment2.showMessage(DeleteConfirmClickListener.this.fragment, null, DeleteConfirmClickListener.this.fragment.getString(R.string.error_delete_content));
                            return;
                        }
                        ScheduleEntry entry = DeleteConfirmClickListener.this.item.entry;
                        // The returned requestKey is stored in imageUrl and extraText is set to
                        // "030"; the rename callback writes "031" to the same field.
                        entry.imageUrl = requestKey;
                        entry.extraText = "030";
                        // pendingRefs is locked while the item is added; a WeakReference does not
                        // keep the item from being garbage-collected.
                        synchronized (DeleteConfirmClickListener.this.fragment.pendingRefs) {
                            DeleteConfirmClickListener.this.fragment.pendingRefs.add(new WeakReference(DeleteConfirmClickListener.this.item));
                        }
                        // Registers the same requestKey that was written into the entry.
                        RecListFragment2.getSessionHolder(DeleteConfirmClickListener.this.fragment).addTransaction(requestKey);
                        int pos = 0;
                        View workingView = null;
                        RecListFragment2.ProgramAdapter adapter = null;
                        ListView listView = null;
                        // Summary mode reads from the program adapter and content list view, and
                        // other modes from the all-programs adapter and program list view. Rows
                        // are tagged with their item, so findViewWithTag returns null when the
                        // item's row is not currently on screen, and the method then stops without
                        // a redraw.
                        if (RecListFragment2.isSummaryMode(DeleteConfirmClickListener.this.fragment)) {
                            pos = RecListFragment2.getProgramAdapter(DeleteConfirmClickListener.this.fragment).getPosition(DeleteConfirmClickListener.this.item);
                            workingView = RecListFragment2.getContentListView(DeleteConfirmClickListener.this.fragment).findViewWithTag(DeleteConfirmClickListener.this.item);
                            if (workingView == null) {
                                return;
                            }
                            adapter = RecListFragment2.getProgramAdapter(DeleteConfirmClickListener.this.fragment);
                            listView = RecListFragment2.getContentListView(DeleteConfirmClickListener.this.fragment);
                        } else {
                            pos = RecListFragment2.getProgramAdapterAll(DeleteConfirmClickListener.this.fragment).getPosition(DeleteConfirmClickListener.this.item);
                            workingView = RecListFragment2.getProgramListView(DeleteConfirmClickListener.this.fragment).findViewWithTag(DeleteConfirmClickListener.this.item);
                            if (workingView == null) {
                                return;
                            }
                            adapter = RecListFragment2.getProgramAdapterAll(DeleteConfirmClickListener.this.fragment);
                            listView = RecListFragment2.getProgramListView(DeleteConfirmClickListener.this.fragment);
                        }
                        // The found row is passed as the reuse view, so the adapter rebinds that
                        // row with the updated entry; the returned view is ignored.
                        adapter.getView(pos, workingView, listView);
                    }
                });
            }
        }).start();
    }
}
