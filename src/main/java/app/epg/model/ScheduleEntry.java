package app.epg.model;

import app.parse.MediaItem;

/**
 * Plain data record for one scheduled programme. enabled and active start true, and the int codes
 * and priority start at -1. Times are kept both as text and as milliseconds, and nothing here
 * keeps the two forms in step.
 */
public class ScheduleEntry {
    public String programId = null;
    public boolean enabled = true;
    public String channelName = null;
    public String title = null;
    public String description = null;
    public String genre = null;
    public int sourceType = -1;
    public int serviceType = -1;
    public int networkType = -1;
    public String startTimeText = null;
    public String endTimeText = null;
    public long startMillis = 0;
    public long endMillis = 0;
    public int repeatCount = 0;
    public String recordPath = null;
    public boolean hasSubtitle = false;
    public boolean isRepeat = false;
    public boolean viewed = false;
    public boolean active = true;
    public String extra = null;
    public String extraText = null;
    public String imageUrl = null;
    public int priority = -1;
    public String tag = null;
    public MediaItem metadata = null;
}
