package com.zennolor.avc.diga.main.activity;

import android.view.View;

import app.dlc.DownloadTaskHandler;
import app.epg.model.ScheduleEntry;

import com.zennolor.avc.diga.moj.R;

import app.device2.DeviceRecord;

/**
 * Download button handler. It checks that the recorder is on the same network, asks whether the
 * content can be taken out, then queues the download.
 */
class DownloadClickListener implements View.OnClickListener {
    final RecListFragment2.ProgramAdapter adapter;
    final RecListFragment2.ProgramAdapter.ProgramHolder holder;
    final RecListFragment2.RecItem item;

    DownloadClickListener(RecListFragment2.ProgramAdapter adapter, RecListFragment2.ProgramAdapter.ProgramHolder holder, RecListFragment2.RecItem item) {
        this.adapter = adapter;
        this.holder = holder;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        if (!RecListFragment2.canOperate(this.adapter.fragment)) {
            return;
        }
        RecListFragment2.beginAction(this.adapter.fragment);
        RecListFragment2.setLastActionTime(this.adapter.fragment, System.currentTimeMillis());
        // The button stays disabled for the whole attempt. Every failure path re-enables it. A
        // successful enqueue returns without doing so, so it stays disabled.
        this.holder.actionView.setClickable(false);
        // Device search and the network check run on a worker thread, not the UI thread.
        new Thread(new Runnable() {
            @Override // java.lang.Runnable
            public final void run() {
                // findItemById must return a record for the device key, because recorder.session is read
                // without a null check.
                DeviceRecord recorder = RecListFragment2.getApp(DownloadClickListener.this.adapter.fragment).findItemById(RecListFragment2.getDeviceKey(DownloadClickListener.this.adapter.fragment));
                Object deviceInfo = RecListFragment2.getDeviceSearchHelper(DownloadClickListener.this.adapter.fragment).searchDevice(recorder.session.getUdn());
                // A null search result means the recorder is not on the same network. The user is
                // told, and the button is re-enabled on the UI thread.
                if (deviceInfo != null) {
                    RecListFragment2.checkDeviceNetwork(DownloadClickListener.this.adapter.fragment, new RecListFragment2.ResultCallback() {
                        @Override
                        public final void onResult(final String ipAddress) {
                            // A null address ends the attempt at once by re-enabling the button.
                            if (ipAddress != null) {
                                new Thread(new Runnable() {
                                    @Override // java.lang.Runnable
                                    public final void run() {
                                        // Channel name "1" selects download type "2". Any other
                                        // name selects "0". For example, "1" gives "2" and "3"
                                        // gives "0".
                                        String downloadType = DownloadClickListener.this.item.entry.channelName.equals("1") ? "2" : "0";
                                        if (ipAddress != null) {
                                            DownloadTaskHandler handler = RecListFragment2.getDeviceSearchHelper(DownloadClickListener.this.adapter.fragment);
                                            ScheduleEntry scheduleForDl = DownloadClickListener.this.item.entry;
                                            DownloadTaskHandler.TakeoutCheckResult takeoutResult = handler.checkContentAvailable(downloadType, scheduleForDl.title, scheduleForDl.metadata);
                                            if (takeoutResult != null) {
                                                // Status 0 means the content is available. A dubbing
                                                // count of exactly 1 goes through waitForDownload
                                                // and enqueues with the first flag true. Any other
                                                // count enqueues straight away with that flag false.
                                                if (takeoutResult.status == 0) {
                                                    if (takeoutResult.dubbingCount == 1) {
                                                        RecListFragment2.waitForDownload(DownloadClickListener.this.adapter.fragment, DownloadClickListener.this.holder.actionView, new Runnable() {
                                                            @Override // java.lang.Runnable
                                                            public final void run() {
                                                                if (ipAddress != null) {
                                                                    // The returned id is stored on the item. The
                                                                    // overflow menu's play action later uses it as the
                                                                    // start position for local items.
                                                                    DownloadClickListener.this.item.downloadId = RecListFragment2.getDeviceSearchHelper(DownloadClickListener.this.adapter.fragment).enqueueDownload(downloadType, DownloadClickListener.this.item.entry.title, DownloadClickListener.this.item.entry.metadata, ipAddress, true, false, false);
                                                                    return;
                                                                }
                                                                DownloadClickListener.this.adapter.fragment.getActivity().runOnUiThread(new Runnable() {
                                                                    @Override // java.lang.Runnable
                                                                    public final void run() {
                                                                        DownloadClickListener.this.holder.actionView.setClickable(true);
                                                                    }
                                                                });
                                                            }
                                                        });
                                                        return;
                                                    } else if (ipAddress != null) {
                                                        DownloadClickListener.this.item.downloadId = RecListFragment2.getDeviceSearchHelper(DownloadClickListener.this.adapter.fragment).enqueueDownload(downloadType, DownloadClickListener.this.item.entry.title, DownloadClickListener.this.item.entry.metadata, ipAddress, false, false, false);
                                                        return;
                                                    } else {
                                                        DownloadClickListener.this.adapter.fragment.getActivity().runOnUiThread(new Runnable() {
                                                            @Override // java.lang.Runnable
                                                            public final void run() {
                                                                DownloadClickListener.this.holder.actionView.setClickable(true);
                                                            }
                                                        });
                                                        return;
                                                    }
                                                } else if (takeoutResult.message == null || takeoutResult.message.isEmpty()) {
                                                    RecListFragment2.showMessage(DownloadClickListener.this.adapter.fragment, null, DownloadClickListener.this.adapter.fragment.getString(R.string.download_error_others));
                                                } else {
                                                    RecListFragment2.showMessage(DownloadClickListener.this.adapter.fragment, null, takeoutResult.message);
                                                }
                                            } else {
                                                RecListFragment2.showMessage(DownloadClickListener.this.adapter.fragment, null, DownloadClickListener.this.adapter.fragment.getString(R.string.download_error_others));
                                            }
                                        } else {
                                            RecListFragment2.showMessage(DownloadClickListener.this.adapter.fragment, null, DownloadClickListener.this.adapter.fragment.getString(R.string.download_error_others));
                                        }
                                        // Only failure paths reach this line, because both
                                        // successful enqueues return earlier.
                                        DownloadClickListener.this.adapter.fragment.getActivity().runOnUiThread(new Runnable() {
                                            @Override // java.lang.Runnable
                                            public final void run() {
                                                DownloadClickListener.this.holder.actionView.setClickable(true);
                                            }
                                        });
                                    }
                                }).start();
                            } else {
                                DownloadClickListener.this.holder.actionView.setClickable(true);
                            }
                        }
                    });
                    return;
                }
                RecListFragment2.showMessage(DownloadClickListener.this.adapter.fragment, null, DownloadClickListener.this.adapter.fragment.getString(R.string.device_is_not_found_in_same_network));
                DownloadClickListener.this.adapter.fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override // java.lang.Runnable
                    public final void run() {
                        DownloadClickListener.this.holder.actionView.setClickable(true);
                    }
                });
            }
        }).start();
    }
}
