/*
 * A single program tile in the grid. It stores the tile's grid rectangle (paramX/Y/Width/Height),
 * an optional start-minute label and a detail URL for other code to read. initViews must run
 * before applyVerticalClip or setTextHeightPerLine, because it finds the content and title views.
 * applyVerticalClip pushes the content down below a horizontal limit line whenever the tile
 * straddles it, showing a triangle mark in place of the start minute, and restores the layout once
 * it no longer does.
 */
package com.zennolor.avc.diga.main.epg;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolor.avc.diga.moj.R;

/**
 * EPG tile 要素クラス
 *
 */
public class ProgramView extends RelativeLayout {

    /**
     * Grid coordinates read by the layout code; the view does not apply them to itself.
     */
    private int paramX;
    private int paramY;
    private int paramWidth;
    private int paramHeight;
    private String startMinute;
    private String detailUrl;
    /**
     * Holds the last value given to setTextHeightPerLine.
     */
    private float textHeightPerLine = 0.0f;
    private TextView titleView;
    private LinearLayout contentLayout;
    /**
     * True while the content is shifted below the limit, so that a restore happens only once per
     * clip.
     */
    private boolean clipped = false;
    private String triangleMark;

    public ProgramView(Context context, AttributeSet attrs) {
        super(context, attrs);
        startMinute = null;
        detailUrl = null;
    }

    public void initViews(Activity activity) {
        triangleMark = activity.getResources().getString(R.string.epg_triangle_mark);
        contentLayout = (LinearLayout)getChildAt(0);
        // Assumes a fixed child tree: a LinearLayout at index 0, holding a FrameLayout, holding
        // the title TextView.
        FrameLayout l = (FrameLayout)((LinearLayout)getChildAt(0)).getChildAt(0);
        titleView = (TextView)l.getChildAt(0);
    }

    public int getParamX() {
        return paramX;
    }

    public void setParamX(int paramX) {
        this.paramX = paramX;
    }

    public int getParamY() {
        return paramY;
    }

    public void setParamY(int paramY) {
        this.paramY = paramY;
    }

    public int getParamWidth() {
        return paramWidth;
    }

    public void setParamWidth(int paramWidth) {
        this.paramWidth = paramWidth;
    }

    public int getParamHeight() {
        return paramHeight;
    }

    public void setParamHeight(int paramHeight) {
        this.paramHeight = paramHeight;
    }


    public void setStartMinute(String startMinute) {
        this.startMinute = startMinute;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public void setDetailUrl(String detailUrl) {
        this.detailUrl = detailUrl;
    }

    /**
     * 縦方向の座標を補正
     */
    public void applyVerticalClip(float limit) {
        // The limit is compared with the tile's stored grid coordinates, not with its on-screen
        // position.
        int htop = paramY;
        int hbtm = htop + paramHeight;
        // The tile lies wholly below or wholly above the limit (touching edges included), so
        // nothing needs clipping.
        if ((htop >= limit) || (hbtm <= limit)) {
            if (clipped) {
                clipped = false;
                contentLayout.layout(
                    0,
                    0,
                    getWidth(),
                    getHeight()
                );
                if (null != startMinute) {
                    titleView.setText(startMinute);
                }
            }
        }
        else {
            clipped = true;
            int l = 0;
            // t is how far the limit lies below the tile's top.
            int t = (int)(limit - htop);
            int r = getWidth();
            // Trims the bottom so that the visible content height is a whole number of text lines.
            // Example: height 100, t 30 and line height 16 give 70 % 16 = 6, so b = 94 and 64
            // pixels, or 4 lines, stay visible.
            int b = getHeight() - ((getHeight() - t) % titleView.getLineHeight());
            contentLayout.layout(l, t, r, b);
            if (null != startMinute) {
                titleView.setText(triangleMark);
            }
        }
    }

    public void setTextHeightPerLine(float textHeight) {
        this.textHeightPerLine = textHeight;
        // The value is applied as the title's pixel width, truncated to an int.
        titleView.setWidth((int)textHeightPerLine);
    }

}
