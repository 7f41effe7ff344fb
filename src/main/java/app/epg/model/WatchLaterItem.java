package app.epg.model;

import app.parse.MediaItem;

/**
 * One entry of the watch-later list as the server sends it (WatchLaterSettingsParser). position
 * and positionUpdatedAt are the server's resume point and its update time (yyyyMMddHHmmss).
 */
public class WatchLaterItem {
    public String watchLaterId;
    public String positionUpdatedAt;
    public String deviceId;
    public String encription;
    public String diskType;
    public String diskId;
    public String tsid;
    public String serviceId;
    public String networkId;
    public String startTime;
    public String title;
    public String eventId;
    public String requestId;
    public String contentId;
    public String duration;
    public String position;
    public String detailUrl;
    /** "rec" or "channel". */
    public String type;
    public MediaItem media;

    public String pairingStatus;
    /** The reply's reserveflag: "RR..." reserved, "NN..." a programme still to come. */
    public String reservationId;
    /** The reply's recflag: "TR..." or "CR..." a recorded title. */
    public String titleId;
}
