/*
 * Handles clicks on a row's download icon. After the fragment's click guard passes, it records the
 * click time, disables the icon and starts the device lookup on a new thread, so the network
 * search does not run on the UI thread.
 */
package com.zennolor.avc.diga.main.activity;

import android.view.View;

    class DownloadClickListener implements View.OnClickListener {
        final RecordListFragment.RecordListAdapter2 adapter;
        final RecordListFragment.ItemViewHolder holder;
        final RecordListFragment.RecordItem recordItem;

        DownloadClickListener(RecordListFragment.RecordListAdapter2 adapter, RecordListFragment.ItemViewHolder holder, RecordListFragment.RecordItem recordItem) {
            this.adapter = adapter;
            this.holder = holder;
            this.recordItem = recordItem;
        }

        @Override
        public void onClick(View view) {
            if (!RecordListFragment.isClickAllowed(adapter.fragment)) {
                return;
            }

            RecordListFragment.hideKeyboard(adapter.fragment);
            RecordListFragment.setLastUpdateTime(adapter.fragment, System.currentTimeMillis());
            // Disabling the icon stops repeated taps from starting a second lookup;
            // DownloadStartCallback turns it back on if the title edit is cancelled.
            holder.downloadImage.setClickable(false);

            new Thread(new DeviceLookupTask(this)).start();
        }
    }
