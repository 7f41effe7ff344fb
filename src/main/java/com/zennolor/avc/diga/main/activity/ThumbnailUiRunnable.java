/*
 * Applies a bitmap that ThumbnailLoader fetched from a cached URL to the summary panel on the UI
 * thread. It sets the image and title, refreshes the list adapter wrapped by the header adapter,
 * clears the loading flag and swaps the loading view for the image.
 */
package com.zennolor.avc.diga.main.activity;

import android.graphics.Bitmap;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.zennolor.avc.diga.moj.R;

class ThumbnailUiRunnable implements Runnable {
    final ThumbnailLoader loader;
    final Bitmap bitmap;

    ThumbnailUiRunnable(ThumbnailLoader loader, Bitmap bitmap) {
        this.loader = loader;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        loader.fragment.getSummaryImageView().setImageBitmap(bitmap);
        TextView titleView = loader.fragment.getSummaryDetailLayout().findViewById(R.id.text_sum_title);
        titleView.setText(loader.item.title);
        // The content list's adapter must be a HeaderViewListAdapter wrapping a BaseAdapter;
        // otherwise these casts throw ClassCastException.
        HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) loader.fragment.getContentListView().getAdapter();
        ((BaseAdapter) headerAdapter.getWrappedAdapter()).notifyDataSetChanged();
        loader.fragment.getContentListView().invalidate();
        loader.fragment.setThumbnailLoading(false);
        loader.fragment.getSummaryLoadingView().setVisibility(8);
        loader.fragment.getSummaryImageView().setVisibility(0);
    }
}
