package com.zennolor.avc.diga.main.activity;

/**
 * Makes the row's download image clickable again. It touches a view, so it must run on the UI thread.
 */
class ContentClickableResetRunnableC implements Runnable {
	final DownloadTask task;
	
	ContentClickableResetRunnableC(DownloadTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.startCallback.lookupTask.clickListener.holder.downloadImage.setClickable(true);
	}

}
