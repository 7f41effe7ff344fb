package app.epg.model;

/**
 * One programme of the programme search (ProgramSearchRequest). The ids are the parsed hex
 * values; startTime is in milliseconds and duration in seconds.
 */
public class CategoryInfo {
    public String title;
    public String serviceName;
    public int networkId;
    public int tsId;
    public int serviceId;
    public long startTime;
    public int duration;
    public String eventId;
    public String reserveFlag;
    public String detailUrl;
    public String tranId;
    public String categoryId;
    public String channelId;
    public String contentId;
    public String genre;
    public String description;
}
