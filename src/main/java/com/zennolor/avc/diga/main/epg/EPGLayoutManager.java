package com.zennolor.avc.diga.main.epg;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.recyclerview.widget.RecyclerView;

import com.zennolor.avc.diga.moj.R;

import java.util.ArrayList;

import app.ui.AppUtils;
import app.epg.reserve.EpgZoom;

/**
 * Layout Manager/Orchestrator for the diga EPG
 */

public class EPGLayoutManager extends RecyclerView.LayoutManager {

    /***************************
     * Local Variables
     **************************/
    private EpgZoom sizeProvider;
    private ProgramAdapter adapter;
    /**
     * Counts of rows and columns that cover the screen's long side, each plus one.
     */
    private int visibleColumnCount = 0;
    private int visibleRowCount = 0;
    /**
     * Scroll position of the grid in pixels. A child is placed at its program coordinate minus the
     * offset, plus the time-column width or the service-row height.
     */
    private int leftOffset;
    private int topOffset;
    /**
     * Width of one service column in pixels, set by computeSizes from sizeProvider.
     */
    private int cellSize = 0;
    private TimeScrollRecyclerView timeScrollView;
    private ServiceScrollView serviceScrollView;

    private Activity activity;

    /***************************
     * Constructors
     **************************/
    public EPGLayoutManager(Activity activity) {
        // Sizes stay zero until setTimeline supplies an EpgZoom.
        this.activity = activity;
    }

    /**************************
     * Horizontal/Vertical scrollable
     *************************/
    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    /*************************
     * Interface to Scroll Views
     ************************/
    public void setScrollViews(TimeScrollRecyclerView timeScrollView, ServiceScrollView serviceScrollView) {
        // Both views must be set before any layout or scroll that has children, because both are
        // dereferenced there.
        this.timeScrollView = timeScrollView;
        this.serviceScrollView = serviceScrollView;
        resetOffsets();
    }

    /*********************************
     * Layout Methods
     *********************************/

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        removeAllViews();
    }

    /**
     * Finds the program ids in the visible time and service window and keeps the children already
     * showing them. It creates and places the missing ones and recycles the rest.
     * computeVerticalClip re-clips every kept or new child.
     */
    private void layoutChildren(RecyclerView.Recycler recycler, boolean computeVerticalClip) {

        SparseArray<View> oldChildren = new SparseArray<>(getItemCount());

        ArrayList<Integer> visibleIDs = new ArrayList<>();

        // Create map of current views
        for (int i = 0;i < getChildCount();i++) {// 画面上に存在するviewを調べて格納
            View nextchild = getChildAt(i);
            int adapterPosition = getPosition(nextchild);
            oldChildren.put(adapterPosition, nextchild);
        }

        // create list of current adapter IDs
        if (getChildCount() != 0) {
            // With no children, or with a top time of zero or less, visibleIDs stays empty and
            // only the placeholder below is added.
            long currentTopTimeMillis = timeScrollView.getCurrentTopDateTimeVal();
            int currentLeftIndex = serviceScrollView.getCurrentServiceLeftIndex();
            if (currentTopTimeMillis > 0) {// 画面上に表示するEPG番組を取って来る
                String currentTopTime = AppUtils.millisToString(currentTopTimeMillis);
                int currentRightTime = timeScrollView.getYForTime(currentTopTimeMillis, visibleRowCount);
                visibleIDs = adapter.findProgramIdsInRange(currentTopTime, currentLeftIndex, visibleColumnCount, currentRightTime);
            }
        }

        // Detach and invalidate all current views
        for (int i = 0;i < oldChildren.size(); i++) {
            // Every old child goes through detachView() here. Those still visible are brought back with
            // attachView() below and removed from oldChildren.
            detachView(oldChildren.valueAt(i));
        }

        // Create new views in the visible list, or reuse existing
        for (int i = 0; i < visibleIDs.size(); i++) {
            ProgramView nextView = (ProgramView) oldChildren.get(visibleIDs.get(i));

            // The placeholder below (GONE, never placed) is not kept for its position.
            if (nextView == null || nextView.getVisibility() == View.GONE) {
                // A new view is placed from its own parameters. Example: x 600, leftOffset 200 and
                // a time column of 80 put its left edge at 480.
                nextView = (ProgramView) recycler.getViewForPosition(visibleIDs.get(i));
                // A view the recycler hands on may be a former placeholder.
                nextView.setVisibility(View.VISIBLE);

                addView(nextView);
                int remeasureLeft = nextView.getParamX();
                int remeasureTop = nextView.getParamY();
                int remeasureWidth = nextView.getParamWidth();
                int remeasureHeight = nextView.getParamHeight();

                // Measure child
                measureChildWithMargins(nextView, 0, 0);

                int timeScrollWidth = (int)activity.getResources().getDimension(R.dimen.epg_time_scroll_width);
                int serviceScrollHeight = (int)activity.getResources().getDimension(R.dimen.epg_service_scroll_height);

                layoutDecorated(nextView,
                        remeasureLeft - getLeftOffset() + timeScrollWidth, // pixel
                        remeasureTop - getTopOffset() + serviceScrollHeight,
                        remeasureLeft + remeasureWidth - getLeftOffset() + timeScrollWidth,
                        remeasureTop + remeasureHeight - getTopOffset() + serviceScrollHeight);
            } else {
                attachView(nextView);
                oldChildren.remove(visibleIDs.get(i));
            }

            if (computeVerticalClip) {
                nextView.applyVerticalClip(topOffset); // pixel
            }
        }

        // Keeps at least one child. With none, the getChildCount() check above would skip the id lookup on
        // every later pass and both scroll methods would return 0, so the grid could never fill.
        // Adapter position 0 must exist.
        if (visibleIDs.size() == 0) {
            View dummyView = recycler.getViewForPosition(0);
            dummyView.setVisibility(View.GONE);
            addView(dummyView);
        }

        // Only children whose ids were not in visibleIDs remain here.
        for (int i=0;i<oldChildren.size();i++) {
            recycler.recycleView(oldChildren.valueAt(i));
        }
    }

    /**
     * Both counts use the long side, so they cover either orientation. sizeProvider must be set
     * and give a non-zero width. Example: long side 1920, line size 60 and cell 240 give 33 rows
     * and 9 columns.
     */
    private void computeSizes()
    {
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size); // pixel
        int screenWidth = size.x;
        int screenHeight = size.y;
        int screenLongSide = screenWidth > screenHeight ? screenWidth : screenHeight;

        cellSize = (int) sizeProvider.getServiceWidth(); // [in pixels]
        visibleRowCount = (screenLongSide / activity.getResources().getDimensionPixelSize(R.dimen.epg_line_default_size)) + 1; // pixel
        visibleColumnCount = (screenLongSide / cellSize) + 1; // extra prepopulation
    }

    private void adjustLeftOffset(int dx)
    {
        leftOffset = leftOffset - dx;
    }

    /**
     * Re-clips every current child to the new top offset. A call with 0 only refreshes the clip.
     */
    private void adjustTopOffset(int dy)
    {
        topOffset = topOffset - dy;
        for (int i = 0; i < getChildCount(); i++) {
            final ProgramView child = (ProgramView) getChildAt(i);
            child.applyVerticalClip(topOffset);
        }
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state)
    {
        // With getItemCount() at zero, detachAndScrapAttachedViews(recycler) runs instead of a layout pass. Otherwise a full pass
        // re-clips vertically.
        if (getItemCount() == 0) {
            detachAndScrapAttachedViews(recycler);
        } else {
            layoutChildren(recycler, true);
        }


    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(Context context, AttributeSet attrs) {
        return new EPGLayoutParams(context, attrs);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        // Margin parameters take the margin-aware constructor so their margins are carried over.
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            return new EPGLayoutParams((ViewGroup.MarginLayoutParams) lp);
        } else {
            return new EPGLayoutParams(lp);
        }
    }

    public int getVisibleColumnCount() {
        return visibleColumnCount;
    }

    /**************************************************************************
     * Scrolling Methods, used by ServiceScrollView and TimeScrollRecyclerView
     *************************************************************************/
    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state)
    {
        // No children means nothing to scroll, and returning 0 reports no movement consumed.
        if (getChildCount() == 0) { // how many children are there?
            return 0;
        }

        int maxYCordinate = 0;

        // dy is clamped to the room left in its direction, and the clamped value is returned as
        // consumed. Example: dy 50 with only 30 px left below scrolls 30.
        if (dy > 0) { // moving down
            maxYCordinate = getMaxScrollDown();
            if (dy > maxYCordinate) {
                dy = maxYCordinate;
            }
        } else {
            maxYCordinate = getMaxScrollUp() * -1;
            if (dy < maxYCordinate) {
                dy = maxYCordinate;
            }
        }

        // topOffset grows by dy. The time column scrolls by the same dy so its labels stay in step
        // with the programs.
        adjustTopOffset(-dy);
        offsetChildrenVertical(-dy);

        timeScrollView.scrollBy(0, dy);

        // The pass clips new children as well as those adjustTopOffset has already re-clipped.
        layoutChildren(recycler, true);

        return dy;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state)
    {
        if (getChildCount() == 0) {
            return 0;
        }

        int maxXScroll = 0;

        // A dx of 0 takes the rightward branch and is returned unchanged.
        if (dx >= 0) {
            maxXScroll = getMaxScrollRight();
            if (dx > maxXScroll) {
                dx = maxXScroll;
            }
        }
        else {
            maxXScroll = getMaxScrollLeft() * -1;
            if (dx < maxXScroll) {
                dx = maxXScroll;
            }
        }

        // The header is scrolled to an absolute position computed before leftOffset is updated,
        // hence the added dx.
        serviceScrollView.scrollTo(leftOffset - getPaddingLeft() + dx,0); // pixel

        // Move the left group edge of the parent by the requested amount
        offsetChildrenHorizontal(-dx);
        // Passing -dx makes leftOffset grow by dx.
        adjustLeftOffset(-dx);
        layoutChildren(recycler, false);

        return dx;
    }

    public int getMaxScrollDown() // pixel
    {
        return timeScrollView.getMaxYCoordinate() - topOffset - (getHeight() - getPaddingTop());
    }
    public int getMaxScrollUp() // pixel
    {
        return topOffset - timeScrollView.getMinYCoordinate();
    }
    public int getMaxScrollRight() // pixel
    {
        // When all columns fit within getWidth() - getPaddingLeft(), the limit is getPaddingLeft() -
        // leftOffset, which is zero or negative once leftOffset reaches getPaddingLeft().
        if ((adapter.getGroupCount() * cellSize) <= (getWidth() - getPaddingLeft())) {
            return (getPaddingLeft() - leftOffset);
        }
        return ((adapter.getGroupCount() * cellSize) - leftOffset) - (getWidth() - getPaddingLeft() * 2);
    }
    public int getMaxScrollLeft() // pixel
    {
        // Scrolling left stops once leftOffset falls to getPaddingLeft().
        return leftOffset - getPaddingLeft();
    }
    public int getLeftOffset() // pixel
    {
        return leftOffset;
    }
    public int getTopOffset() // pixel
    {
        return topOffset;
    }

    /***************************************
     * Called by the UI to reset the scroll position
     ***************************************/
    public void resetOffsets()
    {
        // leftOffset restarts at the time-column width, not at zero.
        int oldLeftOffset = leftOffset;
        int oldTopOffset = topOffset;
        leftOffset = (int) activity.getResources().getDimension(R.dimen.epg_time_scroll_width); // pixel
        topOffset = 0;
        offsetChildrenHorizontal(oldLeftOffset - leftOffset);
        offsetChildrenVertical(oldTopOffset - topOffset);
        // Called with 0 only to re-clip existing children to the reset top offset.
        adjustTopOffset(0);
        requestLayout();
    }

    /**************************************
     * Called if the scroll area or orientation changes
     **************************************/
    public void updateDimensions()
    {
        // sizeProvider must already be set through setTimeline.
        computeSizes();
    }

    /**************************************
     * Called by UI to update the dataset
     **************************************/

    public void setAdapter(ProgramAdapter adapter)
    {
        // Must be set before layout or any horizontal scroll limit is queried, because both
        // dereference it. onAdapterChanged does not set it.
        this.adapter = adapter;
    }

    /*
     * Rebinds and lays out again the visible views whose items changed.
     */
    @Override
    public void onItemsUpdated(RecyclerView rv, int p, int item_cnt)
    {

        // For each changed position, only a child currently showing it is rebound and placed
        // again. Positions off screen are skipped.
        for(int i1=0;i1<item_cnt;i1++)
        {

            //Search for matching entry in visible entries
            int i2=0;
            boolean found = false;
            ProgramView nextView = null;
            for (i2 = 0; i2 < getChildCount(); i2++)
            {
                nextView = (ProgramView) getChildAt(i2);
                int adapterPosition = getPosition(nextView);
                if(adapterPosition == (p + i1)){
                    found = true;
                    ProgramAdapter.ProgramViewHolder vh = (ProgramAdapter.ProgramViewHolder) rv.getChildViewHolder(nextView);
                    adapter.bindProgramView(vh, adapterPosition);
                    break;
                }
            }
            if(!found){
                continue;
            }

            // Remeasured after binding, then placed with the same offset formula as in
            // layoutChildren.
            measureChildWithMargins(nextView, 0, 0);

            int timeScrollWidth = (int)activity.getResources().getDimension(R.dimen.epg_time_scroll_width);
            int serviceScrollHeight = (int)activity.getResources().getDimension(R.dimen.epg_service_scroll_height);
            int remeasureLeft = nextView.getParamX();
            int remeasureTop = nextView.getParamY();
            int remeasureWidth = nextView.getParamWidth();
            int remeasureHeight = nextView.getParamHeight();

            layoutDecorated(nextView,
                    remeasureLeft - getLeftOffset() + timeScrollWidth, // pixel
                    remeasureTop - getTopOffset() + serviceScrollHeight,
                    remeasureLeft + remeasureWidth - getLeftOffset() + timeScrollWidth,
                    remeasureTop + remeasureHeight - getTopOffset() + serviceScrollHeight);

        }
    }

    /**********************
     * called by the UI to update the selected timeline
     *
     * @param sizeProvider: the EpgZoom control that will provide the dimensions for the boxes
     *************************/
    public void setTimeline(EpgZoom sizeProvider)
    {
        this.sizeProvider = sizeProvider;
        computeSizes();
    }

    public void unbindVisibleItems(RecyclerView rv)
    {
        // Every visible child goes through layoutProgramView and is then remeasured and placed at
        // its program coordinates with the current offsets.
        for (int i = 0; i < getChildCount(); i++)
        {
            ProgramView nextView = (ProgramView)getChildAt(i);
            int p = getPosition(nextView);
            ProgramAdapter.ProgramViewHolder vh = (ProgramAdapter.ProgramViewHolder)rv.getChildViewHolder(nextView);
            adapter.layoutProgramView(vh, p);

            measureChildWithMargins(nextView, 0, 0);

            int timeScrollWidth = (int)activity.getResources().getDimension(R.dimen.epg_time_scroll_width);
            int serviceScrollHeight = (int)activity.getResources().getDimension(R.dimen.epg_service_scroll_height);

            int remeasureLeft = nextView.getParamX();
            int remeasureTop = nextView.getParamY();
            int remeasureWidth = nextView.getParamWidth();
            int remeasureHeight = nextView.getParamHeight();

            layoutDecorated(nextView,
                    remeasureLeft - getLeftOffset() + timeScrollWidth,
                    remeasureTop - getTopOffset() + serviceScrollHeight,
                    remeasureLeft + remeasureWidth - getLeftOffset() + timeScrollWidth,
                    remeasureTop + remeasureHeight - getTopOffset() + serviceScrollHeight);
        }

    }

    /*************************
     * Layout parameters to pass to the recycler
     ***************************/
    public static class EPGLayoutParams extends RecyclerView.LayoutParams {

        public EPGLayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public EPGLayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }

        public EPGLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }
    }


}
