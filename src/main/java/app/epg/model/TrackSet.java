/*
 * Groups a title and subtitle with mutable lists of key/text labels and of tracks; both lists
 * start empty, so callers can add to them without a null check.
 */
package app.epg.model;

import java.util.ArrayList;

public class TrackSet {
    public String title;
    public String subtitle;
    public ArrayList<Label> labels = new ArrayList<>();
    public ArrayList<Track> tracks = new ArrayList<>();

    public static class Label {
        public String key;
        public String text;
    }

    public static class Track {
        public int kind = 0;
        public String name;
        public String language;
        public int channels = 1;
        public int codec = 2;
        public boolean isDefault;
        public int bitrate;
    }
}
