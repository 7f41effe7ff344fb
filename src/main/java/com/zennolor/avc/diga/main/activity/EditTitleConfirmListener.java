/*
 * Validates an edited title when the title dialog's confirm button is pressed. The byte-limit
 * check runs first, then the character check. Either failure shows a message in the error view and
 * keeps the dialog open. On success it closes the action dialog, shows a LoadingDialog and starts
 * EditTitleTaskRunnable on a new thread with the entered text.
 */
package com.zennolor.avc.diga.main.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.ui.LoadingDialog;

import com.zennolor.avc.diga.moj.R;

class EditTitleConfirmListener implements android.view.View.OnClickListener
{
	final RecordListFragment fragment;
	final EditText editText;
	final TextView errorView;
	final RecordListFragment.RecordItem record;
	
	EditTitleConfirmListener(RecordListFragment fragment, EditText editText, TextView textviewError, RecordListFragment.RecordItem item) {
		this.fragment = fragment;
		this.editText = editText;
		this.errorView = textviewError;
		this.record = item;
	}

	@Override
	public void onClick(View view) {
		String bufferString = editText.getText().toString();
		// An over-limit title returns here, so the character check is never reached for it.
		if (!RecordListFragment.isWithinByteLimit(fragment, bufferString)) {
			// 最大文字数制限以上である
			errorView.setText(R.string.edit_title_over_limit);
			errorView.setVisibility(View.VISIBLE);
			return;
		}
		
		// The flag starts true, so if isValidValue throws, the title is still rejected.
		boolean isNGString = true;
		
		// 入力制限チェック（例外時はNG扱い）
		try {
			isNGString = !RecordListFragment.isValidValue(fragment, bufferString);
		} catch (Exception e) {
		}
		
		if (isNGString) {
			// 変更後の名前に使用できない文字を含んでいる場合
			String strErrMessage = fragment.getString(R.string.edit_title_containing_irregular_character, 
					String.valueOf(RecordListFragment.getSjisCharCount(fragment)+1));
			errorView.setText(strErrMessage);
			errorView.setVisibility(View.VISIBLE);
		} else {
			// 入力チェック成功
			errorView.setVisibility(View.GONE);
			// The action dialog is cleared before the request starts. EditTitleResultHandler later
			// closes the fragment's other stored dialog through getDialog.
			RecordListFragment.getActionDialog(fragment).dismiss();
			RecordListFragment.setActionDialog(fragment, null);

			LoadingDialog loadingDialog = new LoadingDialog(fragment.getActivity());
			loadingDialog.show();
			(new Thread(new EditTitleTaskRunnable(this, bufferString, loadingDialog))).start();
		}
		
	}
	
	
}
