/*
 * Sends the download request on a worker thread once a destination is known. It builds one of two
 * search-service requests from the row's item, using the IP from the network search and a port
 * value from the stored session. It then branches on the reply: failures show an error and post a
 * reset runnable to the UI thread, while a reply with items either asks for confirmation or queues
 * the download. Row, fragment and device data are reached through the callback chain back to
 * DownloadClickListener.
 */
package com.zennolor.avc.diga.main.activity;

import android.app.Activity;

import com.zennolor.avc.diga.moj.R;

import app.parse.MediaItem;
import app.remote.TakeoutListClient;
import app.ui.AppUtils;

    class DownloadTask implements Runnable {
        final DownloadStartCallback startCallback;
        final String destination;

        DownloadTask(DownloadStartCallback startCallback, String destination) {
            this.startCallback = startCallback;
            this.destination = destination;
        }

        @Override
        public void run() {
            String ipAddress = startCallback.result.getIpAddress();
            String deviceUdn = startCallback.deviceRecord.session.getRsregPort();
            // Stays null for channel items because only the other branch sets it; it is passed
            // unchanged to the confirm and enqueue steps.
            String downloadMode = null;
            TakeoutListClient.TakeoutListResult response;

            // Items typed "channel" are requested by broadcast identifiers and a time window, and
            // every other item by mode, title and a slice of its description.
            if (startCallback.lookupTask.clickListener.recordItem.item.metadata.type.equals("channel")) {
                // Each identifier becomes four upper-case hex digits, zero-padded: 16 gives "0010"
                // and 255 gives "00FF".
                String sourceType = String.format("%04X", startCallback.lookupTask.clickListener.recordItem.item.sourceType);
                String serviceType = String.format("%04X", startCallback.lookupTask.clickListener.recordItem.item.serviceType);
                String networkType = String.format("%04X",startCallback.lookupTask.clickListener.recordItem.item.networkType);

                // The window is widened by MediaItem.TIME_MARGIN_MS on both sides, so the end time
                // gets the margin added.
                long adjustedStart = startCallback.lookupTask.clickListener.recordItem.item.startMillis - MediaItem.TIME_MARGIN_MS;
                // Every "T" is removed from the formatted time and the first 14 characters are
                // kept, so the formatted string must still be at least 14 characters long after
                // the removal.
                String startTime = AppUtils.formatTokyoTimestamp(adjustedStart).replace("T", "").substring(0, 14);
                long adjustedEnd = startCallback.lookupTask.clickListener.recordItem.item.endMillis + MediaItem.TIME_MARGIN_MS;
                String endTime = AppUtils.formatTokyoTimestamp(adjustedEnd).replace("T", "").substring(0, 14);

                response = RecordListFragment.getSearchService(startCallback.lookupTask.clickListener.adapter.fragment).buildRequestB(
                        sourceType, serviceType, networkType, startTime, endTime, ipAddress, deviceUdn);
            } else {
                // The mode defaults to "0" and becomes "2" only when the item's channelName is
                // exactly "1".
                downloadMode = "0";

                if (startCallback.lookupTask.clickListener.recordItem.item.channelName.equals("1")) {
                    downloadMode = "2";
                }

                long captureTimestamp = startCallback.lookupTask.clickListener.recordItem.item.startMillis;
                String capturedAt = AppUtils.formatTokyoTimestamp(captureTimestamp).replace("T", "").substring(0, 14);

                // substring(32, 40) takes the eight characters at indexes 32 to 39, so a
                // description shorter than 40 characters throws StringIndexOutOfBoundsException
                // here.
                response = RecordListFragment.getSearchService(startCallback.lookupTask.clickListener.adapter.fragment)
                        .buildRequestA(downloadMode, startCallback.lookupTask.clickListener.recordItem.item.title,
                                startCallback.lookupTask.clickListener.recordItem.item.description.substring(32, 40),
                                capturedAt, 0, 1, ipAddress, deviceUdn);
            }

            Activity activity;
            Runnable task;
            // Three outcomes each show a message and pick their own reset runnable, which is
            // posted at the end: a null response, a status other than "OK", and an OK reply with
            // no items.
            if (response == null) {
                RecordListFragment.callShowErrorMessage(startCallback.lookupTask.clickListener.adapter.fragment,
                        null, startCallback.lookupTask.clickListener.adapter.fragment.getString(R.string.download_error_others));
                activity = startCallback.lookupTask.clickListener.adapter.fragment.getActivity();
                task = new ContentClickableResetRunnableA(this);
            } else if (!response.status.equals("OK")) {
                // The service's own error text is preferred, and a null or empty text falls back
                // to the generic download error.
                if (response.errorMessage != null && !response.errorMessage.isEmpty()) {
                    RecordListFragment.callShowErrorMessage(startCallback.lookupTask.clickListener.adapter.fragment, null, response.errorMessage);
                } else {
                    RecordListFragment.callShowErrorMessage(startCallback.lookupTask.clickListener.adapter.fragment,
                            null, startCallback.lookupTask.clickListener.adapter.fragment.getString(R.string.download_error_others));
                }
                activity = startCallback.lookupTask.clickListener.adapter.fragment.getActivity();
                task = new ContentClickableResetRunnableB(this);
            } else {
                if (response.items.size() != 0) {
                    // Only the first item's kind decides the path: kind 1 asks for confirmation
                    // before downloading, and any other kind queues the download directly.
                    if (response.items.get(0).kind == 1) {
                        RecordListFragment.confirmAndDownload(startCallback.lookupTask.clickListener.adapter.fragment, startCallback.lookupTask.clickListener.holder.downloadImage, new ContentPlaybackUpdateRunnable(this, downloadMode));
                    } else {
                        RecordListFragment.addWeakItem(startCallback.lookupTask.clickListener.adapter.fragment, startCallback.lookupTask.clickListener.recordItem);

                        // The value that enqueueDownload returns is kept on the row as its
                        // position.
                        startCallback.lookupTask.clickListener.recordItem.position = RecordListFragment.getDownloadManager(
                                startCallback.lookupTask.clickListener.adapter.fragment).enqueueDownload(
                                downloadMode, startCallback.lookupTask.clickListener.recordItem.item.title,
                                startCallback.lookupTask.clickListener.recordItem.item.metadata,
                                destination, false, false, false);
                    }
                    // Both item paths return here, so no reset runnable is posted and this task
                    // leaves the icon as it is.
                    return;
                }
                RecordListFragment.callShowErrorMessage(startCallback.lookupTask.clickListener.adapter.fragment,
                        null, startCallback.lookupTask.clickListener.adapter.fragment.getString(R.string.download_error_content_not_found));
                activity = startCallback.lookupTask.clickListener.adapter.fragment.getActivity();
                task = new ContentClickableResetRunnableC(this);
            }

            // getActivity() is null once the fragment is detached, and in that case the reset is
            // skipped.
            if (activity != null) {
                activity.runOnUiThread(task);
            }
        }

    }
