package com.zennolor.avc.diga.main.activity;

/**
 * Makes the row's download image clickable again. It touches a view, so it must run on the UI thread.
 */
class ContentHighlightResetRunnable implements Runnable {
	final DeviceLookupTask lookupTask;
	
	ContentHighlightResetRunnable(DeviceLookupTask lookupTask) {
		this.lookupTask = lookupTask;
	}

	@Override
	public void run() {
		lookupTask.clickListener.holder.downloadImage.setClickable(true);
	}

}
