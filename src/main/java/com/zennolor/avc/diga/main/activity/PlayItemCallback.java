/*
 * Play callback that starts remote playback of a single media item. Confirm and cancel each reply
 * through replyCallback with a failed start-player result, a fixed code and index -1. Complete
 * shows the player and queues PlayMediaTask, which posts PlayMediaRunnable to start playback.
 */
package com.zennolor.avc.diga.main.activity;

import app.parse.ConnectionState;
import app.parse.MediaItem;

import java.util.HashMap;

class PlayItemCallback implements MOJBrowserActivity.PlayCallback {
    final MOJBrowserActivity activity;
    final MediaItem item;
    final ConnectionState connectionState;
    final int index;

    PlayItemCallback(MOJBrowserActivity activity, MediaItem item, ConnectionState connectionState, int index) {
        this.activity = activity;
        this.item = item;
        this.connectionState = connectionState;
        this.index = index;
    }

    @Override
    public void onConfirm() {
        HashMap<String, Object> request = MOJBrowserActivity.getScriptBridge(activity).buildStartPlayerResult(false, "1000000002", -1, connectionState);
        activity.replyCallback(null, request);
    }

    @Override
    public void onCancel() {
        HashMap<String, Object> request = MOJBrowserActivity.getScriptBridge(activity).buildStartPlayerResult(false, "3000000006", -1, connectionState);
        activity.replyCallback(null, request);
    }

    @Override
    public void onComplete() {
        // While the activity reports loading, a further completion is dropped, so only one start
        // is queued.
        if (MOJBrowserActivity.isLoading(activity)) {
            return;
        }
        MOJBrowserActivity.showPlayerAndLoading(activity);
        MOJBrowserActivity.getTaskRunner(activity).execute(new PlayMediaTask(this));
    }
}
