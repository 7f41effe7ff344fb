/*
 * Applies a thumbnail decoded on ThumbnailLoadTask's cached-URL path, on the UI thread. It sets
 * the bitmap, writes the recording's sortKey as the header title, refreshes the wrapped adapter of
 * the content list, ends summary loading, hides the floating button and shows the image.
 */
package com.zennolor.avc.diga.main.activity;

import android.graphics.Bitmap;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.zennolor.avc.diga.moj.R;

class UpdateThumbnailUi implements Runnable {

    final Bitmap bitmap;

    final ThumbnailLoadTask loadTask;

    UpdateThumbnailUi(ThumbnailLoadTask task, Bitmap bitmap) {
        this.loadTask = task;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        RecListFragment.getThumbnail(this.loadTask.fragment).setImageBitmap(this.bitmap);
        ((TextView)RecListFragment.getHeaderView(this.loadTask.fragment).findViewById(R.id.text_sum_title)).setText(loadTask.recordingInfo.sortKey);
        ((BaseAdapter)((HeaderViewListAdapter)RecListFragment.getContentList(this.loadTask.fragment).getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
        RecListFragment.getContentList(this.loadTask.fragment).invalidate();
        RecListFragment.setSummaryLoading(this.loadTask.fragment, false);
        // Visibility 8 (View.GONE) removes the floating button from the layout, and 0
        // (View.VISIBLE) then shows the thumbnail.
        RecListFragment.getFloatingButton(this.loadTask.fragment).setVisibility(8);
        RecListFragment.getThumbnail(this.loadTask.fragment).setVisibility(0);
    }
}
