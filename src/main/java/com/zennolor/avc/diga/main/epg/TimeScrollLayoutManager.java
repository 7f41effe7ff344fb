/*
 * A vertical-only layout manager for the time column. It keeps its own scrollOffsetY and places
 * each TimeView at its paramY minus that offset plus the service header height. layoutTimeViews
 * asks the TimeAdapter which slots are visible, reattaches cached children that are still in
 * range, binds new ones and recycles the rest. setEpgAdapter must be called before any layout,
 * because the adapter supplies the visible slots. layoutChildren and onItemsUpdated re-bind and
 * re-place the attached children after a zoom or data change.
 */
package com.zennolor.avc.diga.main.epg;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zennolor.avc.diga.moj.R;

import java.util.ArrayList;

public class TimeScrollLayoutManager extends RecyclerView.LayoutManager {

    /**
     * Increases as the content scrolls toward later times, and starts at 0.
     */
    private int scrollOffsetY;

    /**
     * Set from the time column dimension in initScrollState and 0 before that.
     */
    private int timeColumnWidth;

    private TimeAdapter epgAdapter;
    private Activity activity = null;

    public static class TimeLayoutParams extends RecyclerView.LayoutParams {

        public TimeLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public TimeLayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public TimeLayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }
    }

    public TimeScrollLayoutManager(Activity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(Context c, AttributeSet attrs) {
        return new TimeLayoutParams(c, attrs);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            return new TimeLayoutParams((ViewGroup.MarginLayoutParams)lp);
        }
        else {
            return new TimeLayoutParams(lp);
        }
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // With no items, every child is scrapped and nothing is laid out.
        if (getItemCount() == 0){
            detachAndScrapAttachedViews(recycler);
            return;
        }
        layoutTimeViews(recycler);
    }

    private void layoutTimeViews(RecyclerView.Recycler recycler) {

        //キャッシュ済のTimeViewを模索
        SparseArray<View> removeCache = new SparseArray<>(getItemCount());

        ArrayList<Integer> stickySlotIndex = new ArrayList<>();
        // Indexes the current children by adapter position so that visible slots can find them.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            removeCache.put(getPosition(child), child);
        }
        ArrayList<Integer> visible = epgAdapter.findVisibleSlots(getScrollOffsetY(), getHeight());
        for(int i = 0 ; i < removeCache.size() ; ++i
        ){
        	// Every child is detached first; those still needed are reattached below, and the rest
        	// are recycled at the end.
        	detachView((View) removeCache.valueAt(i));
        }

        for (int i = 0; i < visible.size(); i++) {
            TimeView child = (TimeView)removeCache.get(visible.get(i));
            boolean reattach = false;
            if (null != child) {
                // A cached child is reused only if its stored span still overlaps the visible
                // range.
                reattach = isInVisibleRange(child);
            }
            if ((null != child) && reattach) {
                attachView(child);
                // Removing it from the cache keeps the final loop from recycling a view that is in
                // use.
                removeCache.remove(visible.get(i));
            }
            else {
                child = (TimeView)recycler.getViewForPosition(visible.get(i));
                addView(child);
                int top = child.getParamY();
                int width = child.getParamWidth();
                int height = child.getParamHeight();
                measureChildWithMargins(child, 0, 0);
                // Adding the header height places cells below the service strip. Example: paramY
                // 600, offset 500 and h 40 give a top of 140.
                int h = (int)activity.getResources().getDimension(R.dimen.epg_service_scroll_height);
                layoutDecorated(
                    child,
                    0,
                    top - getScrollOffsetY() + h,
                    width,
                    top + height - getScrollOffsetY() + h
                );
            }
        }
        // With no visible slot, a hidden view for position 0 is attached so that the child count
        // is not zero, because scrollVerticallyBy returns 0 when there are no children.
        if (visible.size() == 0) {
            //ダミー回避用ビュー
            View child = (View)recycler.getViewForPosition(0);
            child.setVisibility(View.GONE);
            addView(child);
        }

        //画面外のviewはRecycle
        for (int i = 0; i < removeCache.size(); i++) {
            // Whatever remains in the cache was not reattached, so it goes back to the recycler.
            recycler.recycleView(removeCache.valueAt(i));
        }
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        removeAllViews();
    }

    public int getScrollOffsetY() {
        return scrollOffsetY;
    }

    public void resetScroll(){
    	initScrollState();
    }

    public void initScrollState() {
        timeColumnWidth = (int)activity.getResources().getDimension(R.dimen.epg_time_scroll_width);
        // Moves the children back by the accumulated offset before zeroing it, so their positions
        // match an offset of 0.
        offsetChildrenVertical(scrollOffsetY);
        scrollOffsetY = 0;
        shiftScrollOffset(0);
        requestLayout();
    }

    public void setEpgAdapter(TimeAdapter epgAdapter) {
        this.epgAdapter = epgAdapter;
    }

    /**
     * The x position is paramX minus timeColumnWidth plus the same dimension, which nets to paramX
     * once initScrollState has set timeColumnWidth. Before that, cells are shifted right by the
     * column width.
     */
    public void layoutChildren(){
        for(int i = 0 ; i < getChildCount() ; ++i){
            TimeView child = (TimeView)getChildAt(i);
            int pos = getPosition(child);
            epgAdapter.layoutTimeView(child, pos);
            measureChildWithMargins(child, 0, 0);

            int timeColumnCupVal =  (int)activity.getResources().getDimension(R.dimen.epg_time_scroll_width);
            int h = (int)activity.getResources().getDimension(R.dimen.epg_service_scroll_height);
            int left = child.getParamX();
            int top = child.getParamY();
            int width = child.getParamWidth();
            int height = child.getParamHeight();
            layoutDecorated(child,
               left - getTimeColumnWidth()+timeColumnCupVal,
               top - getScrollOffsetY() + h,
               (left + width) - getTimeColumnWidth()+timeColumnCupVal,
                    (top + height) - getScrollOffsetY() + h
                    );
        }
    }

    private int getTimeColumnWidth() {
        return timeColumnWidth;
    }

    @Override
    public void onItemsUpdated(RecyclerView view, int start, int count) {
        /*
         * Notify items Update.
         * apply adapter changes to a running layout.
         */
        for (int i = 0; i < count; i++) {
            // For each updated position this searches the attached children; positions that are
            // not attached are ignored.
            for (int j = 0; j < getChildCount(); j++) {
                TimeView child = (TimeView)getChildAt(j);
                int pos = getPosition(child);
                if (pos != start + i) {
                    continue;
                }
                TimeAdapter.TimeViewHolder vh = (TimeAdapter.TimeViewHolder)view.getChildViewHolder(child);
                epgAdapter.bindTimeView(vh, pos);
                measureChildWithMargins(child, 0, 0);
                int timeCellWidth = (int)activity.getResources().getDimension(R.dimen.epg_time_scroll_width);
                int h = (int)activity.getResources().getDimension(R.dimen.epg_service_scroll_height);
                int left = child.getParamX();
                int top = child.getParamY();
                int width = child.getParamWidth();
                int height = child.getParamHeight();
                layoutDecorated(child,
                    left - getTimeColumnWidth()+timeCellWidth,
                    top - getScrollOffsetY() + h,
                    (left + width) - getTimeColumnWidth()+timeCellWidth,
                    (top + height) - getScrollOffsetY() + h
                );
                break;
            }
        }
    }

    @Override
    public boolean canScrollHorizontally() {
        return false;
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // With no children nothing scrolls, and the RecyclerView sees 0 consumed.
        if (getChildCount() == 0) {
            return 0;
        }
        // Example: dy 30 raises the offset by 30 and moves the children up 30 before the
        // re-layout.
        int consume = -dy;
        shiftScrollOffset(consume);
        offsetChildrenVertical(consume);
        layoutTimeViews(recycler);
        // Reports the whole dy as consumed, with no bound at either end in this method.
        return dy;
    }

    private void shiftScrollOffset(int value) {
        scrollOffsetY -= value;
    }

    private boolean isInVisibleRange(TimeView view) {
        // Edges count as in range. A child is out of range only if its top lies past offset plus
        // getHeight() or its bottom lies above the offset.
        return !((view.getParamY() > getScrollOffsetY() + getHeight()) ||
                (view.getParamY() + view.getParamHeight()) < getScrollOffsetY());
    }

}
