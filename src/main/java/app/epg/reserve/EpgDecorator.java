/*
 * Paints a RecyclerView guide in two passes: a gray background with vertical column dividers under
 * the items, and a horizontal selector line with a triangular marker over them. Callers drive it
 * through setters (zoom, time offset, column count, scroll amounts) and then let RecyclerView
 * redraw. setZoom must be called before the grid is drawn and before setScrollOffset or scrollBy
 * run, because all of them read widths or row heights from the zoom object. scrollOffset wraps
 * within one column width, so the divider lines seem to scroll without end.
 */
package app.epg.reserve;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.Display;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolor.avc.diga.moj.R;

public class EpgDecorator extends RecyclerView.ItemDecoration {

    private EpgZoom zoom;
    private Activity activity;
    private Paint linePaint;
    private Paint backgroundPaint;
    private Paint gridPaint;

    private int timeScrollWidth;
    private int scrollOffset;
    private int scrollY;
    private int timeOffset;
    private int maxWidth;
    private boolean drawLine;
    /**
     * When set, the background is drawn even for a list with one item or none, and the grid is
     * suppressed.
     */
    private boolean errorState = false;
    private boolean showGrid = false;
    private int columnCount = 0;

    public EpgDecorator(Activity activity) {

        this.activity = activity;

        // line
        linePaint = new Paint();
        linePaint.setColor(ContextCompat.getColor(this.activity, R.color.lightgreen));
        linePaint.setStrokeWidth(2);
        linePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        // background
        backgroundPaint = new Paint();
        backgroundPaint.setColor(ContextCompat.getColor(this.activity, R.color.epg_grayout));

        // grid line
        gridPaint = new Paint();
        gridPaint.setStrokeWidth(2);
        gridPaint.setColor(ContextCompat.getColor(this.activity, R.color.epg_divider));

        // dimensions
        timeScrollWidth = (int)this.activity.getResources().getDimension(R.dimen.epg_time_scroll_width);

        // width of screen
        computeDisplayWidth();
    }

    /**
     * Reads the current display size and keeps the larger side, so the selector line spans the
     * screen in either orientation. maxWidth only grows; for example, a 1080x1920 display followed
     * by 1920x1080 leaves it at 1920.
     */
    private void computeDisplayWidth() {

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point screen_size = new Point();
        display.getSize(screen_size);
        int width = screen_size.x;
        int height = screen_size.y;
        // keep the largest screen side seen so far
        int size = width > height ? width : height;
        if (size > maxWidth) {
            maxWidth = size;
        }

    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {

        // background
        if (state.getItemCount() > 1 || errorState) {
            canvas.drawRect(
                    parent.getPaddingLeft(),
                    parent.getPaddingTop(),
                    parent.getWidth(),
                    parent.getHeight(),
                    backgroundPaint
            );
        }

        // grid
        if (showGrid && !errorState) {

            // Draws columnCount dividers one service width apart, starting at scrollOffset. For
            // example, scrollOffset 60, width 200 and a count of 3 give lines at x = 60, 260 and
            // 460.
            if (columnCount > 0) {
                for (int i=0; i<columnCount; i++) {
                    canvas.drawLine(
                            scrollOffset + (int)zoom.getServiceWidth() * i,
                            parent.getPaddingTop(),
                            scrollOffset + (int)zoom.getServiceWidth() * i,
                            parent.getHeight(),
                            gridPaint
                    );
                }
            }
        }
        // blank
        else {
            // When there is no grid, a zero-length line is drawn at the origin.
            canvas.drawLine(0, 0, 0, 0, linePaint);
        }

    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {

        Path path;

        // shows selector
        if (drawLine) {

            int height = (int)activity.getResources().getDimension(R.dimen.epg_service_scroll_height);
            int width = (int)activity.getResources().getDimension(R.dimen.epg_time_scroll_width);
            // No selector is drawn while the line lies at or above the epg_service_scroll_height
            // distance from the top.
            if (scrollY <= height) {
                return;
            }

            canvas.drawLine(
                    0,
                    scrollY,
                    maxWidth,
                    scrollY,
                    linePaint
            );
            path = new Path();
            // The marker is a triangle on the left edge, based on epg_time_scroll_width (w). With
            // w = 40 it spans scrollY-10 to scrollY+10, with its tip at x = 20.
            path.moveTo(0, scrollY - width/4);
            path.lineTo(0, scrollY + width/4);
            path.lineTo(width/2, scrollY);
            path.lineTo(0, scrollY - width/4);
        }
        else {
            // When the selector is hidden, an empty path is drawn, so nothing appears.
            path = new Path();
        }
        canvas.drawPath(path, linePaint);

    }

    public void resetScrollY() {
        this.setDrawLine(false);
        scrollY = 0;
    }

    public void resetScroll() {
        this.setShowGrid(false);
        scrollOffset = 0;
        columnCount = 0;
    }

    public void resetTimeScroll() {
        // Starts the grid at the time column's right edge rather than at 0, which resetScroll
        // uses.
        scrollOffset = timeScrollWidth;
    }

    public void setDrawLine(boolean flag) {
        drawLine = flag;
    }

    public void setShowGrid(boolean flag) {
        showGrid = flag;
    }

    public void refresh() {
        computeDisplayWidth();
    }

    public void setZoom(EpgZoom zoom) {
        this.zoom = zoom;
    }

    public void setErrorState(boolean flag) {
        errorState = flag;
    }

    public void setTimeOffset(int timeOffset) {
        this.timeOffset = timeOffset;
    }

    public void setScrollOffset(int positionY) {
        // Converts a pixel position plus a count of rows into the selector's y. For example,
        // positionY 100, timeOffset 3 and row height 60 give 280. setTimeOffset must be called
        // first, or the old offset is used.
        this.scrollY = positionY + timeOffset * zoom.getRowHeight() ;
    }

    public void setColumnCount(int count) {
        this.columnCount = count;
    }

    /**
     * Moves the grid left by width and wraps it into the range from timeScrollWidth to
     * timeScrollWidth plus the service width. Each call corrects by one column width at most.
     */
    public void scrollBy(int width) {
        scrollOffset -= width;
        if (scrollOffset < timeScrollWidth) {
            // Wraps below the lower bound. With timeScrollWidth 50 and width 200, an offset of 60
            // scrolled by 30 becomes 30, then 50 + 200 - 20 = 230.
            scrollOffset = timeScrollWidth + (int)zoom.getServiceWidth() - (timeScrollWidth - scrollOffset);
        }
        if (scrollOffset > timeScrollWidth + zoom.getServiceWidth()) {
            // Wraps above the upper bound. An offset of 260 (limit 250) becomes 50 - (250 - 260) =
            // 60.
            scrollOffset = timeScrollWidth - (timeScrollWidth +
                    (int)zoom.getServiceWidth() -
                    scrollOffset
            );
        }
    }
}
