package app.epg.model;

import app.parse.MediaItem;

/**
 * One hit of the scene search (SceneSearchRequest): a scene of a recording, with its times in
 * milliseconds and the recording as a MediaItem when the server sent one.
 */
public class SceneInfo {
    public String sceneId;
    public String sceneName;
    public String sceneType;
    public String title;
    public String serviceName;
    public String deviceId;
    public long startTime;
    public long endTime;
    /** Seconds. */
    public int duration;
    public boolean pairLimited;
    public MediaItem mediaItem;
}
