/*
 * A horizontal scroll view that defers scroll moves to its next draw. After setScrollTarget and
 * setmIsViewInit(false), the next onDraw scrolls to that absolute point once. After
 * setPendingScroll and setIsRotated(true), it scrolls by that relative amount once and clears it.
 * When both are armed, the absolute move happens first.
 */
package com.zennolor.avc.diga.main.epg;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class DayTabScrollView extends HorizontalScrollView {

    /***********************************
     * Local Variables
     ***********************************/
    private int scrollTargetX = 0;
    private int scrollTargetY = 0;
    /**
     * Starts true, so no absolute scroll happens until a caller clears it.
     */
    private boolean isViewInit = true;
    private int pendingScrollX = 0;
    private int pendingScrollY = 0;
    private boolean isRotated = false;

    /***********************************
     * Constructor
     ***********************************/
    public DayTabScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /***********************************
     * View Life Cycle Methods
     ***********************************/
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if(!isViewInit){
            isViewInit = true;
            this.scrollTo(scrollTargetX, scrollTargetY);
        }
        if(isRotated){
            isRotated = false;
            // The pending amount is zeroed after use, so a later rotation flag without a new
            // setPendingScroll scrolls by nothing.
            this.scrollBy(pendingScrollX, pendingScrollY);
            pendingScrollX = 0;
            pendingScrollY = 0;
        }
    }

    /***********************************
     * Public Methods
     ***********************************/
    public void setScrollTarget(int x, int y){
        this.scrollTargetX = x;
        this.scrollTargetY = y;
    }

    public void setPendingScroll(int x, int y){
        pendingScrollX = x;
        pendingScrollY = y;
    }

    public void setIsRotated(boolean val){
        this.isRotated = val;
    }

	public void setmIsViewInit(boolean isViewInit) {
		this.isViewInit = isViewInit;
	}

}
