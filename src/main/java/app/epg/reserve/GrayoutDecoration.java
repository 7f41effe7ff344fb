package app.epg.reserve;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.recyclerview.widget.RecyclerView;

import com.zennolor.avc.diga.moj.R;

/**
 * Paints the whole parent in the epg_grayout colour when state.getItemCount() is positive or forceGrayout is
 * set.
 */
public class GrayoutDecoration extends RecyclerView.ItemDecoration {
    
    private Context context = null;
    private boolean forceGrayout = false;
    private Paint paint = null;
    
    public GrayoutDecoration(Context context) {
        this.context = context;
        this.paint = new Paint();
        this.paint.setColor(androidx.core.content.ContextCompat.getColor(
            context, R.color.epg_grayout));
    }
    
    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (state.getItemCount() > 0 || forceGrayout) {
            canvas.drawRect(0, 0, parent.getWidth(), parent.getHeight(), paint);
        }
    }
    
    /**
     * This only stores the flag; the overlay changes the next time onDraw runs.
     */
    public void setForceGrayout(boolean forceGrayout) {
        this.forceGrayout = forceGrayout;
    }
}
