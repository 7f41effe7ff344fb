/*
 * Backs the EPG time-label column with a list of PagingInfo slots and turns each slot's stored
 * offset and size into zoomed pixel positions. Every position method scales the same way: a value
 * v becomes v + (int)(v * (rowHeight / defaultLineSize - 1)), about v times the zoom ratio, so
 * setDisplayConfig must run before binding or measuring. Slots are matched by timestamp for
 * in-place updates, scroll offsets and counting, and are found by pixel range for visibility.
 */
package com.zennolor.avc.diga.main.epg;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zennolor.avc.diga.moj.R;

import java.util.ArrayList;

import app.ui.AppUtils;

import app.epg.reserve.EpgZoom;
import app.epg.reserve.PagingInfo;

/**
 * Time View Adapter
 */
public class TimeAdapter extends RecyclerView.Adapter<TimeAdapter.TimeViewHolder> {

    private Activity activity = null;
    private LayoutInflater inflater;
    private EpgZoom displayConfig;

    private ArrayList<PagingInfo> timeSlots = new ArrayList<PagingInfo>();

    public TimeAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        // The context must be an Activity, because it is cast here and used for resource
        // dimensions.
        activity = (Activity) context;

    }

    /**
     * Returns total height of a EPG
     */
    public int getTotalHeight() {

        // Bottom edge of the last slot in zoomed pixels, its scaled offset plus its scaled height;
        // with offset 100, index 40, row height 3 and line size 2 this is 100 + 50 + 20 + 40 =
        // 210.
        if (timeSlots.size() > 0) {
            float minGapHeight = activity.getResources().getDimension(R.dimen.epg_line_default_size);
            float gapHeight = displayConfig.getRowHeight();
            PagingInfo slot = timeSlots.get(timeSlots.size() - 1);
            int y = slot.getOffset() + slot.getCategory()
                    .getBaseOffset();
            int startPos = (int) (y * (gapHeight / minGapHeight - 1));
            int height = (int) (slot.getIndex() * (gapHeight / minGapHeight - 1));
            return y + startPos + height + slot.getIndex();
        }
        return 0;
    }

    /**
     * Returns height of EPG initial
     */
    public int getLeadingOffset() {
        // Zoomed top of the first slot, e.g. an offset of 100 becomes 150 at row height 3 and line
        // size 2; 0 when there are no slots.
        if (timeSlots.size() > 0) {
            float minGapHeight = activity.getResources().getDimension(R.dimen.epg_line_default_size);
            float gapHeight = displayConfig.getRowHeight();
            PagingInfo slot = timeSlots.get(0);
            int y = slot.getOffset() + slot.getCategory()
                    .getBaseOffset();
            int startPos = (int) (y * (gapHeight / minGapHeight - 1));

            return y + startPos;
        }

        return 0;
    }

    /**
     * Find visible slots between start and end position
     */
    public ArrayList<Integer> findVisibleSlots(int start, int height) {

        ArrayList<Integer> slots = new ArrayList<Integer>();

        float gapHeight = displayConfig.getRowHeight();
        float minGapheight = activity.getResources()
                .getDimension(R.dimen.epg_line_default_size);

        // Slots are skipped until one contains start; from then on each slot is added, and the
        // walk stops after adding one that contains start + height. E.g. slots at 0, 100, 200 and
        // 300, each 100 high, with start 150 and height 100 give [1, 2]. A start outside every
        // slot yields an empty list.
        for (int i = 0; i < timeSlots.size(); i++) {
            PagingInfo slot = timeSlots.get(i);
            int y = slot.getOffset() + slot.getCategory()
                    .getBaseOffset();
            // Zoomed top and height, computed the same way as in layoutTimeView.
            int startPos = y + (int) (y * (gapHeight / minGapheight - 1));
            int h = slot.getIndex() + (int) (slot.getIndex() * (gapHeight / minGapheight - 1));
            if (startPos > start || startPos + h < start) {
                if (slots.size() == 0) {
                    continue;
                }
                int end = start + height;
                if (startPos <= end && startPos + h >= end) {
                    slots.add(i);
                    return slots;
                }
            }
            slots.add(i);
        }
        return slots;
    }

    /**
     * Return the number of slot
     */
    @Override
    public int getItemCount() {
        return timeSlots.size();
    }

    /**
     * Returns the position as the item id
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Create a new view
     */
    @Override
    public TimeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final int itemLayoutId = R.layout.epg_timeview_item;
        View v = this.inflater.inflate(itemLayoutId, parent, false);
        TimeViewHolder viewHolder = new TimeViewHolder(v);
        return viewHolder;
    }

    /**
     * Sets the layout factor used for sizes
     */
    public void setDisplayConfig(EpgZoom config) {
        this.displayConfig = config;
    }

    /**
     * Replaces slots that have the same timestamp and refreshes them
     */
    public void updateSlots(ArrayList<PagingInfo> slots) {
        // Each incoming slot replaces, in place, the first existing slot with the same timestamp;
        // incoming slots without a match are dropped, and the list size never changes.
        ArrayList<Integer> replaceIndexes = new ArrayList<Integer>();
        for (int i = 0; i < slots.size(); i++) {
            PagingInfo slot = slots.get(i);
            for (int index = 0; index < timeSlots.size(); index++) {
                if (timeSlots.get(index)
                        .getTimestamp() == slot.getTimestamp()) {
                    timeSlots.remove(index);
                    timeSlots.add(index, slot);
                    replaceIndexes.add(index);
                    break;
                }
            }
        }
        // Notifications are sent after all replacements, one per replaced index.
        for (int i = 0; i < replaceIndexes.size(); i++) {
            notifyItemChanged(replaceIndexes.get(i));
        }
    }

    /**
     * This method is mainly used to layout position and size for time view
     */
    public void layoutTimeView(TimeView view, int i) {
        // Sets the scaled position and height on the view, while the layout height uses count rows
        // of rowHeight instead, e.g. count 2 at 3.0 gives 6.
        PagingInfo slot = timeSlots.get(i);

        int y = slot.getOffset() + slot.getCategory()
                .getBaseOffset();
        int height = slot.getIndex();
        float gapHeight = displayConfig.getRowHeight();
        float minGapheight = activity.getResources()
                .getDimension(R.dimen.epg_line_default_size);
        int startPos = (int) (y * (gapHeight / minGapheight - 1));
        int h = (int) (height * (gapHeight / minGapheight - 1));
        view.setParamY(y + startPos);
        view.setParamHeight(height + h);
        ViewGroup.LayoutParams curPP = view.getLayoutParams();
        curPP.height = (int) (slot.getCount() * gapHeight);
        view.setLayoutParams(curPP);
    }

    /**
     * This method is mainly used to bind an existed view with a new position.
     */
    @Override
    public void onBindViewHolder(TimeViewHolder viewHolder, int i) {
        bindTimeView(viewHolder, i);
    }

    /**
     * Add time slots into current list
     */
    public void appendSlots(ArrayList<PagingInfo> slots) {
        int start = timeSlots.size();
        timeSlots.addAll(slots);
        notifyItemRangeInserted(start, slots.size());
    }

    /**
     * Clear time slots
     */
    public void clearSlots() {
        timeSlots.clear();
        notifyDataSetChanged();
    }

    /**
     * This method is mainly used to bind an existed view with a new position.
     */
    public void bindTimeView(TimeViewHolder viewHolder, int i) {
        TimeView timeView = (TimeView) viewHolder.itemView;
        float gapHeight = displayConfig.getRowHeight();
        PagingInfo slot = timeSlots.get(i);
        String name = slot.getName();
        // A name starting with '0' is cut to its characters at indexes 1 to 3, so such a name must
        // have at least four characters.
        String prefix = name.substring(0, 1);
        if (prefix.equals("0")) {
            name = name.substring(1, 4);
        }
        viewHolder.labelView.setText(name);
        // The row height is truncated to int before being multiplied by the count.
        viewHolder.labelView.setHeight(slot.getCount() * (int) gapHeight);
        int y = slot.getOffset() + slot.getCategory()
                .getBaseOffset();
        // Width comes from getTotal and x is always 0; only y and height are scaled.
        int width = slot.getTotal();
        int height = slot.getIndex();
        long startDateTimeVal = slot.getTimestamp();
        float minGapHeight = activity.getResources().getDimension(R.dimen.epg_line_default_size);
        int startPos = (int) (y * (gapHeight / minGapHeight - 1));
        int h = (int) (height * (gapHeight / minGapHeight - 1));
        timeView.setParamX(0);
        timeView.setParamY(y + startPos);
        timeView.setParamWidth(width);
        timeView.setParamHeight(height + h);
        timeView.setStartDateTimeVal(startDateTimeVal);
        ViewGroup.LayoutParams lp = timeView.getLayoutParams();
        lp.width = (int) (width);
        lp.height = (int) (height + h);
        timeView.setLayoutParams(lp);
    }

    public int countSlotsFrom(long dateVal, int hour) {
        int sum, result;
        sum = result = 0;
        // Starting from the first slot whose timestamp equals dateVal, counts slots while summing
        // their counts until the sum reaches hour; e.g. counts 3, 3, 3 with hour 7 give 3. It
        // returns 0 when nothing matches and, with unique timestamps, counts to the end of the
        // list when the sum stays below hour.
        for (int i = 0; i < timeSlots.size(); i++) {
            if (timeSlots.get(i)
                    .getTimestamp() == dateVal) {
                for (int index = i; index < timeSlots.size(); index++) {
                    sum++;
                    result += timeSlots.get(index)
                            .getCount();
                    if (result >= hour) {
                        return sum;
                    }
                }
            }
        }
        return sum;
    }

    public int getTimeOffset(String timestamp, int rowMode) {
        float minGapheight = activity.getResources()
                .getDimension(R.dimen.epg_line_default_size);
        float gapHeight = displayConfig.getRowHeight();
        // Finds the slot whose timestamp equals the parsed value and returns its zoomed top minus
        // rowMode, e.g. 150 - 20 = 130; returns 0 when no slot matches.
        long kickTime = AppUtils.parseLong(timestamp);
        for (int index = 0; index < timeSlots.size(); index++) {
            PagingInfo slot = timeSlots.get(index);
            if (slot.getTimestamp() == kickTime) {
                int y = slot.getOffset() + slot.getCategory()
                        .getBaseOffset();
                int startPos = (int) (y * (gapHeight / minGapheight - 1));
                return y + startPos - rowMode;
            }

        }
        return 0;
    }

    /**
     * Holds the label TextView from the item layout, which bindTimeView fills with the slot name
     * and height.
     */
    class TimeViewHolder extends RecyclerView.ViewHolder {

        TextView labelView;

        public TimeViewHolder(View v) {
            super(v);
            labelView = (TextView) v.findViewById(R.id.text);
        }

    }

}
