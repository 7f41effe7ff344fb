/*
 * Validates the typed title when clicked. Length is checked first, then characters, and each
 * failure shows its own message in errorView while the edit dialog stays open. A valid title
 * closes and clears the edit dialog, shows a loading dialog and starts RenameTitleRunnable on a
 * new thread with the text and that dialog.
 */
package com.zennolor.avc.diga.main.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.ui.LoadingDialog;

import com.zennolor.avc.diga.moj.R;

class TitleEditClickListener implements View.OnClickListener {
    final RecListFragment2 fragment;
    final EditText editText;
    final TextView errorView;
    final RecListFragment2.RecItem item;

    TitleEditClickListener(RecListFragment2 fragment, EditText editText, TextView errorView, RecListFragment2.RecItem item) {
        this.fragment = fragment;
        this.editText = editText;
        this.errorView = errorView;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        String editedText = editText.getText().toString();
        if (!fragment.isValidTitleLength(editedText)) {
            errorView.setText(R.string.edit_title_over_limit);
            errorView.setVisibility(View.VISIBLE);
        } else {
            boolean valid = false;
            // If the character check throws, valid stays false, so the exception is reported as an
            // irregular character.
            try {
                valid = fragment.isValidTitleChars(editedText);
            } catch (Exception e) {
            }
            if (!valid) {
                String errorMsg = fragment.getString(R.string.edit_title_containing_irregular_character,
                        String.valueOf(fragment.getPendingPageCount() + 1));
                errorView.setText(errorMsg);
                errorView.setVisibility(View.VISIBLE);
            } else {
                errorView.setVisibility(View.GONE);
                fragment.getEditTitleDialog().dismiss();
                fragment.setEditTitleDialog(null);
                LoadingDialog loadingDialog = new LoadingDialog(fragment.getActivity());
                loadingDialog.show();
                // The rename runs on its own thread, so the click handler returns while the
                // loading dialog is showing.
                new Thread(new RenameTitleRunnable(this, editedText, loadingDialog)).start();
            }
        }
    }
}
