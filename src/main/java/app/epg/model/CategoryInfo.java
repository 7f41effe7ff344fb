package app.epg.model;

public class CategoryInfo {
}
