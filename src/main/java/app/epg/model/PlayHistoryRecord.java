package app.epg.model;

import app.parse.MediaItem;

/**
 * One entry of the play history: from the server's list, or built from a played download.
 * Times are Tokyo timestamps; position is the play position.
 */
public class PlayHistoryRecord {
    public String historyId;
    public String deviceId;
    public String title;
    public String startTime;
    public String duration;
    public String position;
    public String playedAt;
    public String detailUrl;
    public String pairingStatus;
    public MediaItem media;
}
