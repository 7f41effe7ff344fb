/*
 * Scroll view that, on every scroll change, tells a registered listener when its content has been
 * scrolled to the bottom.
 */
package com.zennolor.avc.diga.main.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class EULAScrollView extends ScrollView {
	public interface ScrollToBottomListener {
		void onScrolledToBottom(EULAScrollView scrollView);
	}

	ScrollToBottomListener scrollListener;

	public EULAScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (this.scrollListener == null) {
			return;
		}

		// Only the first child is measured against, as a ScrollView hosts a single child.
		View child = getChildAt(0);
		if (child == null) {
			return;
		}

		//一番下までスクロールされているかどうかを検知する。
		if (t + getHeight() >= child.getHeight()) {
			// Fires on every scroll step that ends at or past the bottom, not only once, so the
			// listener may be called repeatedly.
			scrollListener.onScrolledToBottom(this);
		}
	}

	public void setScrollToBottomListener(ScrollToBottomListener listener) {
		this.scrollListener = listener;
	}
}
