/*
 * Applies a thumbnail downloaded by DownloadImageTask on the UI thread. It sets the bitmap, writes
 * the recording's sortKey as the header title, refreshes the content list, ends summary loading,
 * hides the floating button and shows the image. Its steps match UpdateThumbnailUi, but it reaches
 * the fragment through the callback chain.
 */
package com.zennolor.avc.diga.main.activity;

import android.graphics.Bitmap;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.zennolor.avc.diga.moj.R;

class ShowImageRunnable implements Runnable {

    final Bitmap bitmap;

    final DownloadImageTask downloadTask;

    ShowImageRunnable(DownloadImageTask task, Bitmap bitmap) {
        this.downloadTask = task;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        RecListFragment.getThumbnail(this.downloadTask.callback.request.loadTask.fragment).setImageBitmap(this.bitmap);
        ((TextView)RecListFragment.getHeaderView(this.downloadTask.callback.request.loadTask.fragment).findViewById(R.id.text_sum_title)).setText(this.downloadTask.callback.request.loadTask.recordingInfo.sortKey);
        ((BaseAdapter)((HeaderViewListAdapter)RecListFragment.getContentList(this.downloadTask.callback.request.loadTask.fragment).getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
        RecListFragment.getContentList(this.downloadTask.callback.request.loadTask.fragment).invalidate();
        RecListFragment.setSummaryLoading(this.downloadTask.callback.request.loadTask.fragment, false);
        RecListFragment.getFloatingButton(this.downloadTask.callback.request.loadTask.fragment).setVisibility(8);
        RecListFragment.getThumbnail(this.downloadTask.callback.request.loadTask.fragment).setVisibility(0);
    }
}
