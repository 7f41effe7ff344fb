/*
 * Shows one non-clickable radio-button dot per page in a centred horizontal row and checks the dot
 * for the current page. setCount must run first, because it rebuilds the dots and stores the count
 * that setCurrentPosition clamps against.
 */
package com.zennolor.avc.diga.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zennolor.avc.diga.moj.R;

/**
 *  <pre>
 *  Top画面ページ切替のインジケーター
 *  </pre>
 */
public class TopViewPagerIndicator extends RadioGroup {
	/** ビューページ数 */
	private int count;

	/**
	 *  コンストラクタ
	 */
	public TopViewPagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
	}

	/**
	 *	Pagerのセット数を設定
	 * @param page ページ数
	 */
	public void setCount(int page) {
		count = page;
		// Dots from an earlier call are dropped so the child count always equals the new page
		// count.
		removeAllViews();
		for (int i = 0; i < TopViewPagerIndicator.this.count; i++) {
			RadioButton rb = new RadioButton(getContext());
			rb.setButtonDrawable(R.drawable.indicator);
			// The dots only display state, so taps on them are ignored.
			rb.setClickable(false);
			addView(rb);
		}
		// Passing -1 is clamped to 0 when there are pages, so the first dot starts checked.
		setCurrentPosition(-1);
	}

	/**
	 *  インジケーターポイントセット
	 * @param currentPosition ポイント位置
	 */
	public void setCurrentPosition(int currentPosition) {
		// Out-of-range positions are clamped. With 3 pages, 5 becomes 2 and -1 becomes 0. With 0
		// pages the result is -1 and nothing is checked.
		if (currentPosition >= TopViewPagerIndicator.this.count) {
			currentPosition = TopViewPagerIndicator.this.count - 1;
		}
		if (currentPosition < 0) {
			if (0 < TopViewPagerIndicator.this.count) {
				currentPosition = 0;
			} else {
				currentPosition = -1;
			}
		}
		if (0 <= currentPosition
				&& currentPosition < TopViewPagerIndicator.this.count) {
			RadioButton rb = (RadioButton) getChildAt(currentPosition);
			// RadioGroup unchecks the previously checked dot, so only one stays checked.
			rb.setChecked(true);
		}
	}
}
