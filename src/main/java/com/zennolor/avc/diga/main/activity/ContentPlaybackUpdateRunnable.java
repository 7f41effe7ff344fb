/*
 * Queues a download for one record row. It registers the row's record item through
 * RecordListFragment.addWeakItem, then passes the video URL, the entry's title and metadata, and
 * the task's destination to the fragment's DownloadTaskHandler, whose return value is stored on
 * the item.
 */
package com.zennolor.avc.diga.main.activity;

import app.dlc.DownloadTaskHandler;
import app.epg.model.ScheduleEntry;

class ContentPlaybackUpdateRunnable implements Runnable {
	final DownloadTask task;
	final String videoUrl;
	
	ContentPlaybackUpdateRunnable(DownloadTask task, String url) {
		this.task = task;
		this.videoUrl = url;
	}

	public void run() {
		
		// The item is registered before enqueueDownload is called, and the return value then
		// overwrites item.position.
		RecordListFragment.addWeakItem(task.startCallback.lookupTask.clickListener.adapter.fragment, 
				task.startCallback.lookupTask.clickListener.recordItem);
		DownloadClickListener wrapper = 
				task.startCallback.lookupTask.clickListener;
		RecordListFragment.RecordItem item = 
				wrapper.recordItem;
		DownloadTaskHandler contentProvider = RecordListFragment.getDownloadManager(
				wrapper.adapter.fragment);
		ScheduleEntry entry = task.startCallback.lookupTask.clickListener.recordItem.item;
		item.position = contentProvider.enqueueDownload(videoUrl, 
				entry.title, entry.metadata, task.destination, true, false, false);
		
	}
}
