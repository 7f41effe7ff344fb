package com.zennolor.avc.diga.main.activity;

/**
 * Makes the row's download image clickable again. It touches a view, so it must run on the UI thread.
 */
class ContentClickableResetRunnableA implements Runnable {
	final DownloadTask task;
	
	ContentClickableResetRunnableA(DownloadTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.startCallback.lookupTask.clickListener.holder.downloadImage.setClickable(true);
	}

}
