/*
 * Starts playback of a watch later entry when its image is tapped. Once the fragment's click check
 * passes and the click time is stamped, the mode decides the path. In network mode it disables the
 * image and runs WatchLaterPlayRunnable on a new thread. Otherwise it opens the renderer chooser.
 */
package com.zennolor.avc.diga.main.activity;

import android.view.View;
import android.widget.ImageView;

class WatchLaterClickListener implements View.OnClickListener {

    final WatchLaterFragment.WatchLaterAdapter adapter;
    final ImageView imageView;
    final WatchLaterFragment.WatchLaterEntry entry;

    WatchLaterClickListener(WatchLaterFragment.WatchLaterAdapter adapter, ImageView imageView, final WatchLaterFragment.WatchLaterEntry watchLaterEntry) {
        this.adapter = adapter;
        this.imageView = imageView;
        this.entry = watchLaterEntry;
    }

    @Override
    public void onClick(View v) {

        if (!WatchLaterFragment.checkClickAllowed(adapter.fragment)) {

            return ;
        }

        WatchLaterFragment.setLastClickTime(adapter.fragment, System.currentTimeMillis());

        if (WatchLaterFragment.isNetworkMode(adapter.fragment)) {

            // The image is disabled before the worker starts, so further taps on it are ignored
            // while the check runs.
            imageView.setClickable(false);
            if (entry.item.media != null) {

                new Thread(new WatchLaterPlayRunnable(this)).start();
            }
        } else {

            WatchLaterFragment.getController(adapter.fragment).openRendererChooser();
        }
    }
}
