package app.epg.model;

public class ContentDetail {
}
