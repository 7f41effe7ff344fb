/*
 * Handles the "no" button of the play history delete confirmation. It only cancels the dialog, so
 * the entry and the list stay unchanged.
 */
package com.zennolor.avc.diga.main.activity;

import android.content.DialogInterface;

class DeleteCancelListener implements DialogInterface.OnClickListener {

    final DeleteClickListener clickListener;

    DeleteCancelListener(DeleteClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        dialog.cancel();
    }
}
