/*
 * Pairs a title with a MediaItem thumbnail, both null until set.
 */
package app.epg.model;

import app.parse.MediaItem;

public class MediaInfo {
    public String title = null;
    public MediaItem thumbnail = null;
}
