/*
 * Last step of the play chain. On the handler that PlayMediaTask posts it to, it starts remote
 * playback of the callback's item, connection state and index in the media player fragment.
 */
package com.zennolor.avc.diga.main.activity;

class PlayMediaRunnable implements Runnable {
    final PlayMediaTask task;

    PlayMediaRunnable(PlayMediaTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        MOJMediaPlayerFragment fragment = MOJBrowserActivity.getMediaPlayer(task.callback.activity);
        PlayItemCallback playItem = task.callback;
        fragment.startRemotePlayback(playItem.item, playItem.connectionState, playItem.index);
    }
}
