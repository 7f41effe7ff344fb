/*
 * Plain data holder for one channel listing: display text, a list of ChannelItem entries with a
 * separate count, start and end times, genre, and tuning identifiers kept as strings.
 */
package app.epg.model;

import java.util.ArrayList;

public class ChannelInfo {
    public String title = null;
    public String subtitle = null;
    public ArrayList<ChannelItem> items = null;
    public int count = 0;

    public String startTime = null;
    public String endTime = null;

    public String genre = null;

    /**
     * Starts as the string "0000" rather than null, unlike the other identifier fields.
     */
    public String physicalChannel = "0000";
    public String networkId = null;
    public String serviceId = null;
    public String tsId = null;

    public String mediaType = null;

    public static class ChannelItem {
        public String name = null;
        public int channelType = 0;
        public int channelIndex = -1;
    }
}
