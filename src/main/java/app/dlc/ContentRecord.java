package app.dlc;

/**
 * One row of the download table (DlcDatabase): a downloaded or queued content. Times and
 * resume points are in milliseconds here and in seconds in the table.
 */
public class ContentRecord {
    public int id;
    /** 0 retry pending, 1 queued, 2 done, 3 kept, 4 error. */
    public int status;
    public String diskId;
    public String contentId;
    /** -1 when unset. */
    public int diskType = -1;
    public int networkId = -1;
    public int tsId = -1;
    public int serviceId = -1;
    public String deviceId;
    public String title;
    public long startMillis;
    public long endMillis;
    /** Seconds. */
    public int duration;
    public String serviceName;
    public String quality;
    public int walResumePoint;
    public long updateWalResumePoint;
    public int resumePoint;
    public long lastPlayTime;
    public String encKey;
    public int version;
}
