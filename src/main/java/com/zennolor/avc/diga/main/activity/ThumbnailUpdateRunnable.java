/*
 * Performs the same summary-panel update as ThumbnailUiRunnable for a bitmap that came through the
 * URL-request path. It reaches the fragment and recording via BitmapDownloadRunnable,
 * ImageUrlCallback, ThumbnailUrlRequestRunnable and ThumbnailLoader.
 */
package com.zennolor.avc.diga.main.activity;

import android.graphics.Bitmap;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.zennolor.avc.diga.moj.R;

class ThumbnailUpdateRunnable implements Runnable {
    final BitmapDownloadRunnable runnable;
    final Bitmap bitmap;

    ThumbnailUpdateRunnable(BitmapDownloadRunnable runnable, Bitmap bitmap) {
        this.runnable = runnable;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        RecListFragment2 recListFragment = runnable.callback.loader.loader.fragment;
        recListFragment.getSummaryImageView().setImageBitmap(bitmap);
        TextView titleView = recListFragment.getSummaryDetailLayout().findViewById(R.id.text_sum_title);
        titleView.setText(runnable.callback.loader.loader.item.title);
        // HeaderViewListAdapter has no notifyDataSetChanged, so the inner adapter is unwrapped and
        // cast to BaseAdapter; any other adapter type would throw ClassCastException.
        HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) recListFragment.getContentListView().getAdapter();
        ((BaseAdapter) headerAdapter.getWrappedAdapter()).notifyDataSetChanged();
        recListFragment.getContentListView().invalidate();
        recListFragment.setThumbnailLoading(false);
        recListFragment.getSummaryLoadingView().setVisibility(8);
        recListFragment.getSummaryImageView().setVisibility(0);
    }
}
