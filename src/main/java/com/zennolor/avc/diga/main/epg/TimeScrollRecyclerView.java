/*
 * The time-axis RecyclerView. It reports which time cell sits at the top of the visible area,
 * forwards height and time queries to its TimeAdapter, and grays itself out through a
 * GrayoutDecoration in the error state. attachActivity must run before setIsError or clearError,
 * which use the decoration. Until attachActivity runs, serviceScrollHeight is 0, so the top-time
 * probe looks at the very top edge.
 */
package com.zennolor.avc.diga.main.epg;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import com.zennolor.avc.diga.moj.R;

import app.epg.reserve.GrayoutDecoration;

/**
 * EPG 時刻軸表示Viewクラス
 * 
 */
public class TimeScrollRecyclerView extends RecyclerView {
	/**
	 * アクティビティ
	 */
	private Activity activity = null;
	/**
	 * 上部サービスHorizonスクロールバーの高さ
	 */
	int serviceScrollHeight = 0;
	/**
	 * エラー時グレーアウト設定
	 */
	private GrayoutDecoration errorDecoration;

	public TimeScrollRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public long getCurrentTopDateTimeVal() {
		// Probes at x 0 just below the header strip, which is where the first visible time cell
		// starts.
		TimeView view = (TimeView) findChildViewUnder(0, serviceScrollHeight);
		if (null != view) {
			return view.getStartDateTimeVal();
		}
		// Returns -1 when no cell is under the probe point, and EPGRecyclerView ignores values
		// that are not positive.
		return -1;
	}

	public int getMaxYCoordinate() {
		return ((TimeAdapter) getAdapter()).getTotalHeight();
	}

	public int getMinYCoordinate() {
		return ((TimeAdapter) getAdapter()).getLeadingOffset();
	}

	public void setIsError(boolean iserror) {
		errorDecoration.setForceGrayout(iserror);
	}

	public int getYForTime(long ms, int actionMode) {
		return ((TimeAdapter) getAdapter()).countSlotsFrom(ms, actionMode);
	}

	public void attachActivity(Activity activity) {
		this.activity = activity;
		serviceScrollHeight = (int) activity.getResources().getDimension(R.dimen.epg_service_scroll_height);
		// The decoration is built with the application context instead of the activity.
		errorDecoration = new GrayoutDecoration(this.activity.getApplicationContext());
		addItemDecoration(errorDecoration);
	}

	public void clearError() {
		errorDecoration.setForceGrayout(false);
	}

}
