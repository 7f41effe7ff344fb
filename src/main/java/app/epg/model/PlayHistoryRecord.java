package app.epg.model;

public class PlayHistoryRecord {
}
