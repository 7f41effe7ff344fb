/*
 * Asks the device to rename the entry from its current title to newTitle, passing the entry's
 * extra data. EditTitleResultCallback gets the result along with this runnable, through which it
 * can reach dialog.
 */
package com.zennolor.avc.diga.main.activity;

import app.ui.LoadingDialog;

class RenameTitleRunnable implements Runnable {
    final TitleEditClickListener listener;
    final String newTitle;
    final LoadingDialog dialog;

    RenameTitleRunnable(TitleEditClickListener listener, String newTitle, LoadingDialog dialog) {
        this.listener = listener;
        this.newTitle = newTitle;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        listener.fragment.getRecDeviceHelper().renameTitle(listener.fragment.getDeviceKey(),
                listener.item.entry.title, newTitle, listener.item.entry.extra,
                new EditTitleResultCallback(this));
    }
}
