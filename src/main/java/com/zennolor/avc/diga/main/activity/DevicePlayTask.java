/*
 * Fetches the takeout content that matches one row of the recording list from the paired recorder
 * and queues it for download. It looks up the device record, finds the recorder on the local
 * network, and asks the remote API for content in the row's time window. It then builds a
 * MediaItem from the first result combined with the row's own metadata. Content with a dubbing
 * count of 1 goes through a copy confirmation that later runs StartDownloadRunnable, and anything
 * else is queued at once. Failures it checks for end in a message shown through the fragment.
 */
package com.zennolor.avc.diga.main.activity;

import android.view.View;

import com.zennolor.avc.diga.main.dlna.upnp.SearchDeviceResult;
import com.zennolor.avc.diga.moj.R;

import app.parse.MediaItem;
import app.remote.TakeoutListClient;
import app.ui.AppUtils;
import app.epg.model.ContentDetail;
import app.epg.model.OptionList;

import app.device2.DeviceRecord;

class DevicePlayTask implements Runnable {

    final RecListFragment fragment;
    final RecListFragment.RecItemHolder holder;

    DevicePlayTask(RecListFragment fragment, RecListFragment.RecItemHolder holder) {
        this.fragment = fragment;
        this.holder = holder;
    }

    @Override
    public void run() {
        // Each failure branch sets rec_ob and message, and the single showMessage call at the end
        // shows them. Paths that succeed, or that show their own message, return early instead.
        RecListFragment rec_ob;
        String message;
        DeviceRecord deviceRecord = RecListFragment.getApp(this.fragment).findItemById(RecListFragment.getDeviceId(this.fragment));
        if (deviceRecord == null) {
            rec_ob = this.fragment;
            message = rec_ob.getString(R.string.download_error_others);
        } else {
            // The recorder is looked up on the network by the session's UDN. A null result means
            // it was not found from this network.
            SearchDeviceResult ssdpResult = RecListFragment.getDownloadManager(this.fragment).searchDevice(deviceRecord.session.getUdn());
            if (ssdpResult != null) {
                String ipAddress = ssdpResult.getIpAddress();
                String deviceKey = deviceRecord.session.getRsregPort();
                // Codes are sent as four upper-case hex digits, e.g. sourceType 16 becomes "0010"
                // and 255 becomes "00FF".
                String sourceTypeStr = String.format("%04X", new Object[]{Integer.valueOf(this.holder.entry.sourceType)});
                String serviceTypeStr = String.format("%04X", new Object[]{Integer.valueOf(this.holder.entry.serviceType)});
                String networkTypeStr = String.format("%04X", new Object[]{Integer.valueOf(this.holder.entry.networkType)});
                // The window is widened by MediaItem.TIME_MARGIN_MS on both sides. Every "T" is removed and
                // the first 14 characters are kept, and a shorter string throws.
                String startTimeStr = AppUtils.formatTokyoTimestamp(this.holder.entry.startMillis - MediaItem.TIME_MARGIN_MS).replace("T", "").substring(0, 14);
                String endTimeStr = AppUtils.formatTokyoTimestamp(this.holder.entry.endMillis + MediaItem.TIME_MARGIN_MS).replace("T", "").substring(0, 14);
                TakeoutListClient.TakeoutListResult takeoutListResult = RecListFragment.getRemoteApi(this.fragment).buildRequestB(sourceTypeStr, serviceTypeStr, networkTypeStr, startTimeStr, endTimeStr, ipAddress, deviceKey);
                // Only the exact status "OK" counts as success. Any other status shows the
                // server's error text, or the generic download error when that text is null or
                // empty.
                if (takeoutListResult.status.equals("OK")) {
                    if (takeoutListResult.items.size() == 0) {
                        rec_ob = this.fragment;
                        message = rec_ob.getString(R.string.download_error_content_not_found);
                    } else {
                        // Only the first returned item is used, and a null first item ends in the
                        // generic error.
                        ContentDetail result = takeoutListResult.items.get(0);
                        if (result != null) {
                            MediaItem mediaItem = new MediaItem();
                            OptionList optionList = RecListFragment.getApp(this.fragment).findDevice(RecListFragment.getDeviceId(this.fragment));
                            String genreValue = result.qualityIdx;
                            // A missing quality index takes the option list's default. Otherwise the
                            // index must parse as an int, or NumberFormatException leaves run.
                            if (genreValue == null || genreValue.isEmpty()) {
                                genreValue = optionList.getDefaultValue();
                            } else {
                                genreValue = optionList.getValueById(Integer.parseInt(result.qualityIdx));
                            }

                            // Content fields come from the server result, while position, record
                            // path and channel fields are copied from the row's own metadata.
                            mediaItem.setFromContent(RecListFragment.getDeviceId(this.fragment), result);
                            mediaItem.position = this.holder.entry.metadata.position;
                            mediaItem.recordPath = this.holder.entry.metadata.recordPath;
                            mediaItem.channelCode = this.holder.entry.metadata.channelCode;
                            mediaItem.channelType = this.holder.entry.metadata.channelType;
                            // A channel name of "1" maps to type "2", and any other name maps to
                            // "0".
                            String broadcastType = this.holder.entry.channelName.equals("1") ? "2" : "0";
                            String title = mediaItem.title;
                            // A dubbing count of exactly 1 needs confirmation first, anchored at
                            // the row's view, which is found by its holder tag. The queued
                            // download then gets true instead of false as its fifth argument.
                            if (result.dubbingCount == 1) {
                                View selectView = RecListFragment.getSummaryList(this.fragment).findViewWithTag(this.holder);
                                RecListFragment.confirmCopyOnce(this.fragment, selectView, new StartDownloadRunnable(this, broadcastType, title, mediaItem, genreValue));

                            } else {
                                // The id returned by the download manager is kept on the holder,
                                // and PlayTopClickListener reuses it when the holder is locked.
                                this.holder.transferId = RecListFragment.getDownloadManager(this.fragment).enqueueDownload(broadcastType, title, mediaItem, genreValue, false, false, true);
                            }

                            return;
                        }
                        rec_ob = this.fragment;
                        message = rec_ob.getString(R.string.download_error_others);
                    }
                } else {
                    String errorMessage;
                    if (takeoutListResult.errorMessage == null || takeoutListResult.errorMessage.isEmpty()) {
                        errorMessage = fragment.getString(R.string.download_error_others);
                    } else {
                        errorMessage = takeoutListResult.errorMessage;
                    }

                    RecListFragment.showMessage(this.fragment, null, errorMessage);
                    return;
                }
            } else {
                rec_ob = this.fragment;
                message = rec_ob.getString(R.string.device_is_not_found_in_same_network);
            }
        }
        RecListFragment.showMessage(rec_ob, null, message);
    }
}
