/*
 * Displays the program grid, turns pinch gestures into one-step changes on a shared EpgZoom, and
 * keeps a companion time column (TimeScrollRecyclerView) and an EpgDecorator in step with the
 * grid's scroll offsets. The layout manager must be an EPGLayoutManager, because almost every
 * method casts to it. Call setEPGLayoutFactor before attachViews, since attachViews hands that
 * zoom object to the new decorator. The methods that use the decorator or the time column need
 * attachViews to have run. Each onDraw pass clamps the scroll, reports a changed top time to the
 * DayChangeListener, then pushes the vertical and horizontal offsets into the decorator.
 */
package com.zennolor.avc.diga.main.epg;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zennolor.avc.diga.moj.R;

import app.epg.reserve.EpgDecorator;
import app.epg.reserve.EpgZoom;
import app.ui.AppUtils;

import java.util.ArrayList;

public class EPGRecyclerView extends RecyclerView implements View.OnTouchListener {

    private Activity hostActivity = null;
    private TimeScrollRecyclerView timeScrollView = null;
    /**
     * Created in attachViews, the same call that installs this view as its own touch listener, so
     * onTouch only runs after the detector exists.
     */
    private ScaleGestureDetector scaleDetector = null;
    private EpgZoom epgLayoutFactor;
    private ArrayList<Float> floatValues = new ArrayList<>();
    private EpgDecorator epgDecoration;
    /**
     * Current zoom step, which onScale keeps between 0 and epgLayoutFactor.getScaleCount() - 1.
     */
    private int scaleIndex = 0;
    /**
     * Stays null until selectService runs, and applyServiceScroll does nothing while it is null.
     */
    private String serviceName = null;
    private int serviceScrollHeight;
    /**
     * Last left offset sent to the decorator, so trackHorizontalOffset passes only the change
     * since the previous frame. prepareLayout seeds it from getPaddingLeft().
     */
    private int lastPaddingLeft = 0;
    /**
     * True from onScaleBegin until onScaleEnd; onTouch returns it, so touches outside a pinch are
     * not consumed here.
     */
    private boolean touchConsumed = false;
    /**
     * Start time of the last reported top time cell; it stays 0 until the first report.
     */
    private long lastTopDateTime = 0L;
    private DayChangeListener dayChangeListener;

    public interface DayChangeListener {
        void onDayChanged(String time);
    }

    public EPGRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * スケール変更時処理
     */
    private final ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        private float startFocusY = 0f;
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Each onScale callback moves at most one step, however large the factor is. A factor
            // of exactly 1.0 counts as zooming out.
            float prevYscale = epgLayoutFactor.getRowHeight();
            if (detector.getScaleFactor() > 1.0f) {
                // Already at the largest step, so a further zoom-in changes nothing.
                if (scaleIndex >= epgLayoutFactor.getScaleCount() - 1) {
                    return super.onScale(detector);
                }
                scaleIndex++;
            }
            else {
                // Already at the smallest step, so a further zoom-out changes nothing.
                if (scaleIndex <= 0) {
                    return super.onScale(detector);
                }
                scaleIndex--;
            }
            epgLayoutFactor.setScaleIndex(scaleIndex);
            float newYscale = epgLayoutFactor.getRowHeight();

		   /*
		    * zoom後のスクロール量計算
		    * 何行目を表示しているか、その行の位置を保ちつつzoomしたような、
		    * zoom後のスクロール量を計算する。
		    */
            int totalH = ((EPGLayoutManager)getLayoutManager()).getTopOffset() + (int)startFocusY;
            //再配置
            syncTimeScrollLayout();

            // totalH is read before syncTimeScrollLayout, so it uses the old offset. Scrolling by
            // the growth of that distance keeps the focused row under the fingers. Example: top
            // offset 300 and focus 100 give totalH 400; a row height going from 20 to 30 gives 400
            // * (1.5 - 1) = 200, and the net scroll is postScrollY.
            int postScrollY = (int)(totalH * (newYscale / prevYscale - 1.0f));
            scrollBy(0, postScrollY + totalH - totalH);
            return super.onScale(detector);
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            touchConsumed = true;
            // The focus is measured from below the service header strip, so it matches the grid's
            // own top offset.
            startFocusY = detector.getFocusY() - serviceScrollHeight;
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            touchConsumed = false;
            super.onScaleEnd(detector);
        }
    };

    /**
     * Unbinds the grid's visible items and re-lays every attached time cell so that both columns
     * reflect the new zoom step.
     */
    private void syncTimeScrollLayout() {
        EPGLayoutManager lm = (EPGLayoutManager)getLayoutManager();
        lm.unbindVisibleItems(EPGRecyclerView.this);
        TimeScrollLayoutManager timeScrollLayout = (TimeScrollLayoutManager)timeScrollView.getLayoutManager();
        timeScrollLayout.layoutChildren();
    }

    /**
     * 先頭時刻の変化をリスナーに通知
     */
    private void dispatchTopTimeChange() {
        long ms = timeScrollView.getCurrentTopDateTimeVal();
        // getCurrentTopDateTimeVal returns -1 when no cell sits under the header, and ms > 0
        // filters that out as well as 0. The listener fires only when the value changes.
        if (ms > 0 && lastTopDateTime != ms) {
            if (null != dayChangeListener) {
                dayChangeListener.onDayChanged(AppUtils.millisToString(ms));
            }
            lastTopDateTime = ms;
        }
    }

    /**
     * Asks the time adapter for the selected service's offset at the current top offset and hands
     * it, plus the header height, to the decorator.
     */
    private void applyServiceScroll() {
        if (null != serviceName) {
            int totalHeight = ((EPGLayoutManager)getLayoutManager()).getTopOffset();
            TimeAdapter epgAdapter = (TimeAdapter)timeScrollView.getAdapter();
            int offset = epgAdapter.getTimeOffset(serviceName, totalHeight);
            epgDecoration.setScrollOffset(offset + serviceScrollHeight);
        }
    }

    /**
     * Needs setEPGLayoutFactor to have been called first, because the decorator is given
     * epgLayoutFactor here.
     */
    public void attachViews(Activity activity, TimeScrollRecyclerView timeScrollView) {
        this.timeScrollView = timeScrollView;
        hostActivity = activity;
        setOnTouchListener(this);
        scaleDetector = new ScaleGestureDetector(hostActivity, scaleListener);
        serviceScrollHeight = (int)hostActivity.getResources().getDimension(R.dimen.epg_service_scroll_height);
        epgDecoration = new EpgDecorator(hostActivity);
        epgDecoration.setZoom(epgLayoutFactor);
        addItemDecoration(epgDecoration);
    }

    public void resetScrollPosition() {
        EPGLayoutManager lm = (EPGLayoutManager)getLayoutManager();
        // Negating both current offsets scrolls the grid back to its origin.
        scrollBy(lm.getLeftOffset() * -1, lm.getTopOffset() * -1);
    }

    /**
     * Returns the grid to its origin, clears the decorator's scroll state and clears the error
     * state.
     */
    public void reset() {
        resetScrollPosition();
        epgDecoration.resetScrollY();
        epgDecoration.resetScroll();
        epgDecoration.setErrorState(false);
    }

    public void releaseDecoration(){
        epgDecoration.refresh();
    }

    public void scrollToService(String serviceName) {
        int totalHeight = ((EPGLayoutManager)getLayoutManager()).getTopOffset();
        TimeAdapter epgAdapter = (TimeAdapter)timeScrollView.getAdapter();
        // Unlike applyServiceScroll, this scrolls the grid itself by the adapter's offset instead
        // of moving the decorator.
        int offset = epgAdapter.getTimeOffset(serviceName, totalHeight);
        scrollBy(0, offset);
    }

    /**
     * Stores the service so that every later onDraw re-applies its offset, then turns on line
     * drawing.
     */
    public void selectService(String serviceName, int todayOffset) {
        this.serviceName = serviceName;
        epgDecoration.setTimeOffset(todayOffset);
        applyServiceScroll();
        epgDecoration.setDrawLine(true);
    }

    public void prepareLayout() {
        EPGLayoutManager lm = (EPGLayoutManager)getLayoutManager();
        int visibleColumnCount = lm.getVisibleColumnCount();
        // The decorator's column count is taken from the columns the layout manager currently
        // shows.
        epgDecoration.setColumnCount(visibleColumnCount);
        epgDecoration.resetTimeScroll();
        epgDecoration.setShowGrid(true);
        lastPaddingLeft = getPaddingLeft();
    }
    /**
     * 縦STICKYRowをセット
     */
    public void trackHorizontalOffset() {
        EPGLayoutManager lm = (EPGLayoutManager)getLayoutManager();
        int leftOffset = lm.getLeftOffset();
        // Example: a left offset of 120 after a previous 100 moves the decorator by 20.
        int scrollX = leftOffset - lastPaddingLeft;
        epgDecoration.scrollBy(scrollX);
        lastPaddingLeft = leftOffset;
    }

    public String getCurrentTopTime() {
        // Before the first report this formats 0.
        return AppUtils.millisToString(lastTopDateTime);
    }
    /*
     * Viewのスクロール最大値チェック
     * 上下左右に対して、１画面以内でスクロールできるように
     */
    @Override
    public void onDraw(Canvas c) {
        EPGLayoutManager lm = (EPGLayoutManager)getLayoutManager();
        // Each check scrolls only when the layout manager's value is negative, and then by exactly
        // that amount.
        if(null!=lm){
            //右スクロールチェック
            int maxScrollRight = lm.getMaxScrollRight();
            if(maxScrollRight<0) scrollBy(maxScrollRight, 0);
            //上スクロールチェック
            int maxScrollUp = lm.getMaxScrollUp();
            if(maxScrollUp<0) scrollBy(0, maxScrollUp);
            //下スクロールチェック
            int maxScrollDown = lm.getMaxScrollDown();
            if(maxScrollDown<0) scrollBy(0, maxScrollDown);
        }
        // Runs after the clamping, so the reported time and the decorator offsets reflect the
        // corrected position.
        dispatchTopTimeChange();
		/*
		 *  行ごとの"1時間STICKY Layout"位置調整
		 */
        applyServiceScroll();
		/*
		 * 横スクロール対応のSTICKY Layout調整
		 */
        trackHorizontalOffset();
        super.onDraw(c);
    }
	/*
	 *  スケール変更
	 */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every event goes to the detector, and the result reports the event as consumed only
        // while a pinch is in progress.
        scaleDetector.onTouchEvent(event);
        return touchConsumed;
    }

    public void setEPGLayoutFactor(EpgZoom layoutScaler) {
        this.epgLayoutFactor = layoutScaler;
    }

    public void setIsError(boolean iserror) {
        // Needs attachViews to have created the decorator.
        epgDecoration.setErrorState(iserror);
    }

    public void setTimeScrollChangeDayListener(DayChangeListener dayChangeListener) {
        this.dayChangeListener = dayChangeListener;
    }
}
