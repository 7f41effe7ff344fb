package app.epg.model;

public class WatchLaterItem {
}
