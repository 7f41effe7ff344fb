/*
 * Measures an image view so that, when bounds adjustment is on, its width is the screen's shorter
 * side and its height keeps the drawable's aspect ratio. setAdjustViewBounds records the flag in a
 * field that onMeasure reads. onMeasure then calls hasDelayingParent to decide whether the
 * parent's measure limits apply at all. With no drawable, or with adjustment off, measuring falls
 * back to the standard ImageView behavior.
 */
package com.zennolor.avc.diga.main.utility;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;

public class CustomAdjustImageView extends android.widget.ImageView {
    /**
     * Mirrors the last value passed to setAdjustViewBounds; it stays false until that setter runs,
     * so onMeasure takes the default path.
     */
    boolean adjustViewBounds;

    public CustomAdjustImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Walks up the ancestors while they are ViewGroups and returns true at the first one whose
     * shouldDelayChildPressedState is true, such as a scrolling container. It returns false when
     * the chain ends or reaches a parent that is not a ViewGroup.
     */
    private boolean hasDelayingParent() {
        ViewParent parent = getParent();
        while (parent != null && parent instanceof ViewGroup) {
            ViewGroup grandParent = (ViewGroup) parent;
            if (grandParent.shouldDelayChildPressedState()) {
                return true;
            }
            parent = grandParent.getParent();
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();

        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        if (adjustViewBounds) {
            int dwidth = d.getIntrinsicWidth();
            int dheight = d.getIntrinsicHeight();
            int heightOfImage = 0;

            // Only the spec sizes are used and the modes are ignored, so even an UNSPECIFIED
            // spec's size still acts as a cap below.
            int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
            int maxWidth = MeasureSpec.getSize(widthMeasureSpec);

            Display dspl = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            dspl.getMetrics(metrics);

            //画面の短辺を利用する。
            int fixedWidthOfDeviceScreen = metrics.heightPixels;

            // Picks the shorter side whatever the orientation: 1080x1920 portrait and 1920x1080
            // landscape both give 1080.
            if(metrics.heightPixels > metrics.widthPixels) {
                fixedWidthOfDeviceScreen = metrics.widthPixels;
            }

            //画像の縦横比を保って高さを計算する。
            heightOfImage = (dheight * fixedWidthOfDeviceScreen) / dwidth;

            //押下状態を遅延させる親がある場合は、画面の短辺に合わせる。
            boolean isForcePressedFlag = hasDelayingParent();

            // With a delaying ancestor the parent's limits are ignored, so a 400x300 drawable on a
            // 1080-pixel short side measures 1080x810. Otherwise each dimension is capped
            // separately: a 720 width limit gives 720x810, which no longer keeps the ratio.
            if(isForcePressedFlag){
                setMeasuredDimension(fixedWidthOfDeviceScreen, heightOfImage);
            } else {
                setMeasuredDimension(Math.min(fixedWidthOfDeviceScreen, maxWidth), Math.min(heightOfImage, maxHeight));
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void setAdjustViewBounds(boolean adjustViewBounds) {
        // Stored before delegating so that onMeasure sees the same flag the base class receives.
        this.adjustViewBounds = adjustViewBounds;
        super.setAdjustViewBounds(adjustViewBounds);
    }

}
