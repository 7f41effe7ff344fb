package app.epg.model;

public class SceneInfo {
}
