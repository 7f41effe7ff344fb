/*
 * Last step of the list chain. On the search handler, it passes the callback's items, titles and
 * start index to the media player fragment's startPlaybackList.
 */
package com.zennolor.avc.diga.main.activity;

class ShowMediaRunnable implements Runnable {
    final ShowMediaTask task;

    ShowMediaRunnable(ShowMediaTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        MOJMediaPlayerFragment fragment = MOJBrowserActivity.getMediaPlayer(task.callback.activity);
        fragment.startPlaybackList(task.callback.items, task.callback.titles, task.callback.index);
    }
}
