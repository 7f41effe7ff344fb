package app.epg.model;

/**
 * One row of a recorder's takeout (export) list. TakeoutListRequest fills the named fields and
 * TakeoutListClient the raw CSV columns (column0 to column20, recordType); the remaining fields
 * are the values the download and recording code reads from a row.
 */
public class ContentDetail {
    public String recordId;
    public String title;
    public String subtitle;
    public String channel;
    public String startTime;
    public String endTime;
    public String duration;
    public String genre;
    public String description;
    public String channelType;
    public String sourceType;
    public String serviceType;
    public String networkType;
    public String recordPath;
    public String imageUrl;
    public String tag;
    public String metadata;
    public int priority;
    public int resumePoint;
    public int mode;

    public String column0;
    public String column1;
    public String column2;
    public String column4;
    public String column6;
    public String column7;
    public String column8;
    public String column9;
    public String column10;
    public String column11;
    public String column12;
    public String column13;
    public String column14;
    public String column15;
    public String column16;
    public String column18;
    public String column19;
    public int column17;
    public int column20;
    /** 0 list row, 1 or 2 typed row (single mode). */
    public int recordType;

    /** 0 for a recording, anything else for a channel. */
    public int contentSourceType;
    public String contentIdPrefix;
    public String contentIdSuffix;
    public String networkId;
    public String tsId;
    public String serviceId;
    public String startDate;
    public String startTimeOfDay;
    public String diskId;
    public String diskType;
    public String itemId;
    public String qualityIdx;
    public String downloadable;
    public String createStatus;
    public String methodType;
    public String origin;
    public String sourceTag;
    public String genreCode;
    public String statusCode;
    public String fileName;
    public String filePath;
    public int dubbingCount;
    public int copyState;
    public int kind;
    public int pageNumber;
}
