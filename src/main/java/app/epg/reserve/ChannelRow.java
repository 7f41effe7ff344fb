/*
 * Holds the state of one row in a guide list: an id, four display flags, an optional request
 * handle, nested program lists and two pixel offsets. Callers read and write every field except
 * the id directly. The constructor starts each flag false and each reference null.
 */
package app.epg.reserve;

import app.remote.BaseApiRequest;
import app.ui.AppUtils;

import java.util.ArrayList;

public class ChannelRow {

    private int channelId;

    public boolean selected;
    public boolean visible;
    public boolean expanded;
    public boolean reserved;

    public BaseApiRequest channelInfo;
    /**
     * Stays null until a caller assigns it, so readers must check for null before they iterate it.
     */
    public ArrayList<ArrayList<ReservationDetail>> programRows;

    public int startOffset;
    public int scrollX;

    public ChannelRow(int channelId, int startOffset) {
        this.channelId = channelId;

        this.selected = false;
        this.visible = false;
        this.expanded = false;
        this.reserved = false;

        this.channelInfo = null;
        this.programRows = null;

        this.startOffset = startOffset;
        this.scrollX = 0;
    }

    /**
     * Builds the label from the id by passing it to AppUtils.intDateToString, so the text is
     * whatever that helper makes of this int.
     */
    public String getLabel() {
        return AppUtils.intDateToString(channelId);
    }

    public int getChannelId() {
        return channelId;
    }

    public int getScrollX() {
        return scrollX;
    }

    public void setScrollX(int scrollX) {
        this.scrollX = scrollX;
    }

    /**
     * The day's top position in the whole guide, which shiftSlots keeps in scrollX.
     */
    public int getBaseOffset() {
        return scrollX;
    }
}
