/*
 * Loads the header thumbnail for one recording in the summary view. While no download is running
 * and the status monitor is inactive, it checks the render state. States 1 and 3 hand a
 * FetchThumbnailRequest to the render control, state 2 waits and checks again, and any other state
 * falls back to the category poster. Once a download runs or the monitor is active, it instead
 * looks up a cached URL, downloads the image on this thread and posts UpdateThumbnailUi.
 */
package com.zennolor.avc.diga.main.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.parse.ConnectionState;
import app.parse.MediaItem;
import app.ui.AppUtils;
import app.epg.model.RecordingInfo;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

class ThumbnailLoadTask implements Runnable {

    final RecListFragment fragment;
    final RecordingInfo recordingInfo;

    ThumbnailLoadTask(RecListFragment fragment, RecordingInfo recordingInfo) {
        this.fragment = fragment;
        this.recordingInfo = recordingInfo;
    }

    @Override
    public void run() {
        // While no download runs and the player is idle, try to fetch the thumbnail through the
        // render control, polling while its state is pending; otherwise use the cached URL below.
        while (!RecListFragment.getDownloadManager(this.fragment).isDownloading() && !RecListFragment.getStatusMonitor(this.fragment).isActive()) {
            // States 1 and 3 build a channel item from the recording and hand it off. State 2
            // takes the sleep branch below, and any other value gives up at once.
            if (RecListFragment.getRenderState(this.fragment) == 1 || RecListFragment.getRenderState(this.fragment) == 3) {
                JSONObject deviceObject = new JSONObject();
                try {
                    MediaItem item = new MediaItem();
                    item.genre = this.recordingInfo.genre;
                    item.type = "channel";
                    // Every "+" in the timestamp is replaced with "P", e.g. "+0900" becomes
                    // "P0900".
                    item.channelTime = AppUtils.formatTokyoTimestamp(this.recordingInfo.endMillis).replace("+", "P");
                    item.ratingAge = String.valueOf(this.recordingInfo.ratingAge);
                    // Ids are written as four upper-case hex digits, e.g. a networkId of 4 gives
                    // "0004".
                    item.networkId = String.format("%04X", new Object[]{Integer.valueOf(this.recordingInfo.networkId)});
                    item.serviceId = String.format("%04X", new Object[]{Integer.valueOf(this.recordingInfo.serviceId)});
                    item.tsId = String.format("%04X", new Object[]{Integer.valueOf(this.recordingInfo.tsId)});
                    item.position = "0";
                    item.channelCode = this.recordingInfo.groupName;
                    item.dirty = this.recordingInfo.isDirty;
                    // The connection state carries only the device id, as JSON under the key
                    // deviceId16.
                    deviceObject.put("deviceId16", RecListFragment.getDeviceId(this.fragment));
                    ConnectionState connectionDetails = new ConnectionState(deviceObject.toString());
                    // The task ends after the hand-off, and the thumbnail arrives later through
                    // ThumbnailCallback. An exception while building the request falls back to the
                    // poster instead.
                    RecListFragment.getRenderControl(this.fragment).runWhenReady(new FetchThumbnailRequest(this, item, connectionDetails));
                    return;
                } catch (Exception e) {
                    RecListFragment.loadCategoryThumbnail(this.fragment, this.recordingInfo.posterPath);
                    RecListFragment.setSummaryLoading(this.fragment, false);
                    return;
                }
            } else if (RecListFragment.getRenderState(this.fragment) != 2) {
                RecListFragment.loadCategoryThumbnail(this.fragment, this.recordingInfo.posterPath);
                RecListFragment.setSummaryLoading(this.fragment, false);
                return;
            } else {
                try {
                    // In state 2 the task sleeps five seconds before checking again, and an
                    // interrupt is ignored.
                    Thread.sleep(5000);
                } catch (Exception e) {
                }
                // If summary loading was ended elsewhere during the sleep, the poster is loaded
                // and the task stops. Otherwise the loop checks the download, monitor and render
                // state again.
                if (!RecListFragment.isSummaryLoading(this.fragment)) {
                    RecListFragment.loadCategoryThumbnail(this.fragment, this.recordingInfo.posterPath);
                    return;
                }
            }
        }
        // Reached once a download runs or the player is active. The item
        // mirrors the one built in the loop and is used only for the cached URL lookup.
        try {
            MediaItem item = new MediaItem();
            item.genre = this.recordingInfo.genre;
            item.type = "channel";
            item.channelTime = AppUtils.formatTokyoTimestamp(this.recordingInfo.endMillis).replace("+", "P");
            item.ratingAge = String.valueOf(this.recordingInfo.ratingAge);
            item.networkId = String.format("%04X", new Object[]{Integer.valueOf(this.recordingInfo.networkId)});
            item.serviceId = String.format("%04X", new Object[]{Integer.valueOf(this.recordingInfo.serviceId)});
            item.tsId = String.format("%04X", new Object[]{Integer.valueOf(this.recordingInfo.tsId)});
            item.position = "0";
            item.channelCode = this.recordingInfo.groupName;
            item.dirty = this.recordingInfo.isDirty;
            // A null cached URL falls back to the poster. A non-null one is opened and decoded
            // here, on the task's own thread.
            String cached = RecListFragment.getThumbnailTaskHandler(this.fragment).getCachedUrl(item);
            if (cached != null) {
                try (InputStream inputStream = new URL(cached).openStream()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    // Views must be touched on the UI thread, so the decoded bitmap is posted
                    // through UpdateThumbnailUi.
                    this.fragment.getActivity().runOnUiThread(new UpdateThumbnailUi(this, bitmap));
                    return;
                } catch (Exception e) {
                    RecListFragment.loadCategoryThumbnail(this.fragment, this.recordingInfo.posterPath);
                    RecListFragment.setSummaryLoading(this.fragment, false);
                    return;
                }
            }
            RecListFragment.loadCategoryThumbnail(this.fragment, this.recordingInfo.posterPath);
            RecListFragment.setSummaryLoading(this.fragment, false);
        } catch (Exception e) {
            RecListFragment.loadCategoryThumbnail(this.fragment, this.recordingInfo.posterPath);
            RecListFragment.setSummaryLoading(this.fragment, false);
        }
    }
}
