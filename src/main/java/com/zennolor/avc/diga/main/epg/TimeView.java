/*
 * A time-axis cell that stores its rectangle in grid coordinates (paramX/Y/Width/Height), which
 * TimeScrollLayoutManager uses for placement. It also stores a start time in milliseconds, which
 * TimeScrollRecyclerView reads for the top visible cell.
 */
package com.zennolor.avc.diga.main.epg;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * EPG 時刻表示用エリアの各Viewクラス
 * 
 */
public class TimeView extends RelativeLayout {

	/** 
	 * Spanのパラメータ 
	 */
	private int paramX;
	private int paramY;
	private int paramWidth;
	private int paramHeight;

	/**
	 * Defaults to 0, a value EPGRecyclerView never reports as a change.
	 */
	private long startDateTimeVal;

	private final int defaultMaxLines = 17;
	private boolean selected = false;
	private float scaleRatio = 0;

	public TimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		startDateTimeVal = 0;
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

	public long getStartDateTimeVal() {
		return startDateTimeVal;
	}

	public void setStartDateTimeVal(long startDateTimeVal) {
		this.startDateTimeVal = startDateTimeVal;
	}

}
