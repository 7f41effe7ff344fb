package com.zennolor.avc.diga.main.activity;

import app.dlc.DownloadTaskHandler;
import app.epg.model.ScheduleEntry;

/**
 * Loads the record's thumbnail, then queues the video download.
 */
class ContentPlaybackUpdateRunnable implements Runnable {
	final DownloadTask task;
	final String videoUrl;
	
	ContentPlaybackUpdateRunnable(DownloadTask task, String url) {
		this.task = task;
		this.videoUrl = url;
	}

	public void run() {
		
		RecordListFragment.loadProgramThumbnail(task.wrapper.lookupTask.clickListener.adapter.fragment, 
				task.wrapper.lookupTask.clickListener.record);
		ContentClickListener wrapper = 
				task.wrapper.lookupTask.clickListener;
		RecordListFragment.RecordItem item = 
				wrapper.record;
		DownloadTaskHandler contentProvider = RecordListFragment.getDownloadHandler(
				wrapper.adapter.fragment);
		ScheduleEntry entry = task.wrapper.lookupTask.clickListener.record.item;
		// The value returned by enqueueDownload overwrites the record's position.
		item.position = contentProvider.enqueueDownload(videoUrl, 
				entry.title, entry.metadata, task.url, true, false, false);
		
	}
}
