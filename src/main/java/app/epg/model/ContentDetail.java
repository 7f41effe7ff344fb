package app.epg.model;

/**
 * One row of a recorder's takeout (export) list. TakeoutListRequest fills the named fields and
 * TakeoutListClient the raw CSV columns (column0 to column20, recordType), which nameColumns
 * copies into the remaining fields, the values the download and recording code reads from a row.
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
    public String statusCode;
    public String fileName;
    public String filePath;
    public int dubbingCount;
    public int kind;
    public int pageNumber;
    public String folderId;

    /**
     * Copies TakeoutListClient's columns into the fields the download and recording code read:
     * 0 item id, 1 and 2 the content id (cleared for a type 1 row, a channel programme), 4 title,
     * 6 folder id, 7 start date (yyyyMMdd) and 8 start time (HHmmss), which together match the
     * start the list request filters on, 9 duration (HHmmss), 10 disk id (sent back as
     * cRECDEVICENAME), 11 disk type (sent back as cRECDEVICE), 12 to 14 network, TS and service id,
     * 15 quality index, 16 takeout method ("1" downloadable), 17 dubbing count, 18 create status.
     */
    public void nameColumns() {
        itemId = column0;
        contentIdPrefix = column1;
        contentIdSuffix = column2;
        title = column4;
        folderId = column6;
        startDate = column7;
        startTimeOfDay = column8;
        startTime = column8;
        duration = column9;
        diskId = sourceTag = filePath = column10;
        diskType = origin = fileName = column11;
        networkId = column12;
        tsId = column13;
        serviceId = column14;
        qualityIdx = column15;
        methodType = downloadable = column16;
        dubbingCount = column17;
        createStatus = statusCode = column18;
        contentSourceType = recordType;
    }
}
