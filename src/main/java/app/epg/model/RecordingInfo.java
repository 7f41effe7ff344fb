/*
 * Plain data record for one programme or recording: channel, text, genre, image paths and timing.
 * Start and end are in milliseconds but duration is in seconds. networkId, serviceId and tsId are
 * ints starting at -1, unlike the string forms in ChannelInfo and RecordingParams.
 */
package app.epg.model;

public class RecordingInfo {
    public String channelId = null;
    public String channelName = null;
    public int channelType = 0;
    public String title = null;
    public String subtitle = null;
    public String description = null;
    public long startMillis = 0;
    public int durationSec = 0;
    public boolean isLive = false;
    public String genre = null;
    public String subGenre = null;
    public String imageUrl = null;
    public long endMillis = 0;
    public int ratingAge = 0;
    public int networkId = -1;
    public int serviceId = -1;
    public int tsId = -1;
    public String logoPath = null;
    public String posterPath = null;
    public String thumbnailPath = null;
    public boolean isDirty = false;
    public String groupName = null;
    public String sortKey = null;
    public int sourceIndex = 0;
    public int flagsCount = 0;
}
