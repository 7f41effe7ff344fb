/*
 * A horizontal scroller over a row of service headers held in one LinearLayout child. It tracks
 * which header covers the last recorded scroll X. onScrollChanged records the position, and
 * scrollTo recomputes the index from that value before scrolling, so the index reflects the
 * position before the new scroll takes effect.
 */
package com.zennolor.avc.diga.main.epg;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.zennolor.avc.diga.moj.R;

public class ServiceScrollView extends HorizontalScrollView {

    /**
     * Stays at its previous value when no header covers scrollX.
     */
    private int currentServiceIndex = 0;
    private int scrollX = 0;

    public ServiceScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void resetScroll() {
        scrollX = 0;
        currentServiceIndex = 0;
    }

    private void updateCurrentIndex() {
        LinearLayout ll = (LinearLayout)getChildAt(0);
        for (int i = 0; i < ll.getChildCount(); i++) {
            View child = ll.getChildAt(i);
            int left = child.getLeft();
            int right = child.getRight();
            // Half-open test: with headers spanning 0 to 200 and 200 to 400, a scrollX of 200
            // selects index 1.
            if ((left <= scrollX) && (scrollX < right)) {
                currentServiceIndex = i;
                break;
            }
        }
    }

    /**
     * Sets a white background and clears the scroll state; it does not move the view.
     */
    public void initView() {
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
        resetScroll();
    }

    public int getCurrentServiceLeftIndex() {
        return currentServiceIndex;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        scrollX = l;
    }

    @Override
    public void scrollTo(int x, int y) {
        updateCurrentIndex();
        super.scrollTo(x, y);
    }

}
