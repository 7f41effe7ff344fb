/*
 * Handles the result of a rename request run by RenameTitleRunnable, reaching the fragment and
 * item through that runnable's listener. It dismisses the runnable's dialog and the fragment's
 * overflow dialog, then shows an error message on failure. On success it writes the new title and
 * request key into the entry, sets "031", queues the item in pendingRefs and the session
 * transactions, and redraws its row in the current list, following the same steps as the delete
 * confirmation.
 */
package com.zennolor.avc.diga.main.activity;

import android.view.View;
import android.widget.ListView;

import app.epg.model.ScheduleEntry;
import app.remote.DigaApiClient;

import com.zennolor.avc.diga.moj.R;

import java.lang.ref.WeakReference;

class EditTitleResultCallback implements DigaApiClient.PinCallback {
    /**
     * Supplies the progress dialog, the new title and the listener that holds the fragment and
     * item.
     */
    final RenameTitleRunnable renameTask;

    EditTitleResultCallback(RenameTitleRunnable renameTask) {
        this.renameTask = renameTask;
    }

    @Override
    public void onResult(int port, String requestHash, String status, String errorMessage, String requestKey) {
        this.renameTask.dialog.dismiss();
        RecListFragment2.getOverflowDialog(this.renameTask.listener.fragment).dismiss();
        RecListFragment2.setOverflowDialog(this.renameTask.listener.fragment, null);
        // Success requires port 1 and requestHash "OK". A non-null errorMessage replaces the
        // generic edit-title error text.
        if (port != 1 || !requestHash.equals("OK")) {
            if (errorMessage != null) {
                RecListFragment2.showMessage(this.renameTask.listener.fragment, null, errorMessage);
                return;
            }
            RecListFragment2.showMessage(this.renameTask.listener.fragment, null, this.renameTask.listener.fragment.getString(R.string.error_edit_title));
            return;
        }
        ScheduleEntry entry = this.renameTask.listener.item.entry;
        // The new title is stored in startTimeText, not in the entry's title field.
        entry.startTimeText = this.renameTask.newTitle;
        entry.imageUrl = requestKey;
        // The delete path writes "030" here; this value marks the pending change as a rename.
        entry.extraText = "031";
        // Adds the item under the list's lock, as a WeakReference so it does not keep the item
        // alive.
        synchronized (this.renameTask.listener.fragment.pendingRefs) {
            this.renameTask.listener.fragment.pendingRefs.add(new WeakReference(this.renameTask.listener.item));
        }
        // Registers the same requestKey that was stored in imageUrl.
        RecListFragment2.getSessionHolder(this.renameTask.listener.fragment).addTransaction(requestKey);
        int pos = 0;
        View workingView = null;
        RecListFragment2.ProgramAdapter adapter = null;
        ListView listView = null;
        // The current mode picks the adapter and list view. A null findViewWithTag result means
        // the row is not on screen, and the redraw is skipped.
        if (RecListFragment2.isSummaryMode(this.renameTask.listener.fragment)) {
            pos = RecListFragment2.getProgramAdapter(this.renameTask.listener.fragment).getPosition(this.renameTask.listener.item);
            workingView = RecListFragment2.getContentListView(this.renameTask.listener.fragment).findViewWithTag(this.renameTask.listener.item);
            if (workingView == null) {
                return;
            }
            adapter = RecListFragment2.getProgramAdapter(this.renameTask.listener.fragment);
            listView = RecListFragment2.getContentListView(this.renameTask.listener.fragment);
        } else {
            pos = RecListFragment2.getProgramAdapterAll(this.renameTask.listener.fragment).getPosition(this.renameTask.listener.item);
            workingView = RecListFragment2.getProgramListView(this.renameTask.listener.fragment).findViewWithTag(this.renameTask.listener.item);
            if (workingView == null) {
                return;
            }
            adapter = RecListFragment2.getProgramAdapterAll(this.renameTask.listener.fragment);
            listView = RecListFragment2.getProgramListView(this.renameTask.listener.fragment);
        }
        // Rebinds the existing row by passing it as the reuse view; the returned view is ignored.
        adapter.getView(pos, workingView, listView);
    }
}
