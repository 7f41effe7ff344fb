/*
 * Play callback that starts a list of media items at a given index. Confirm and cancel reply
 * through replyCallback with a raw failed start-player result, a fixed code, index -1 and the
 * entry at index. Complete shows the player and queues ShowMediaTask, which posts
 * ShowMediaRunnable to start the list.
 */
package com.zennolor.avc.diga.main.activity;

import app.parse.ConnectionState;

import java.util.ArrayList;
import java.util.HashMap;

class ShowMediaCallback implements MOJBrowserActivity.PlayCallback {
    final MOJBrowserActivity activity;
    final ArrayList items;
    final ArrayList titles;
    final int index;

    ShowMediaCallback(MOJBrowserActivity activity, ArrayList items, ArrayList titles, int index) {
        this.activity = activity;
        this.items = items;
        this.titles = titles;
        this.index = index;
    }

    @Override
    public void onConfirm() {
        // items.get(index) must be a ConnectionState, or the cast throws. An index outside the
        // list throws before any reply is sent.
        HashMap<String, Object> request = MOJBrowserActivity.getScriptBridge(activity).buildStartPlayerResultRaw(false, "1000000002", -1, (ConnectionState) items.get(index));
        activity.replyCallback(null, request);
    }

    @Override
    public void onCancel() {
        HashMap<String, Object> request = MOJBrowserActivity.getScriptBridge(activity).buildStartPlayerResultRaw(false, "3000000006", -1, (ConnectionState) items.get(index));
        activity.replyCallback(null, request);
    }

    @Override
    public void onComplete() {
        // While the activity reports loading, a further completion is dropped, so only one list
        // start is queued.
        if (MOJBrowserActivity.isLoading(activity)) {
            return;
        }
        MOJBrowserActivity.showPlayerAndLoading(activity);
        MOJBrowserActivity.getTaskRunner(activity).execute(new ShowMediaTask(this));
    }
}
