/*
 * Holds a titled list of options plus flags for which stream kinds are present. Each lookup scans
 * options front to back and returns the first match, or null when the list is empty or nothing
 * matches. With duplicate ids or several default flags, the earliest entry wins. isEnabled and
 * getHasLocked both read hasLocked.
 */
package app.epg.model;

import java.util.ArrayList;

public class OptionList {
    public String title;
    public boolean hasAudio;
    public boolean hasVideo;
    public boolean hasData;
    public boolean hasSubtitle;
    public boolean hasCaption;
    public ArrayList<Option> options = new ArrayList<>();
    public static final int[] PRIORITY_ORDER = {3, 1, 4, 5};
    public boolean hasLocked = false;

    public static class Option {
        public int id;
        public String label;
        public String value;
        public boolean isDefault;
    }

    /**
     * Returns the value of the first option whose isDefault is set; for example, with defaults
     * flagged at indexes 1 and 3, the value at index 1 is returned.
     */
    public String getDefaultValue() {
        String valueStr = null;
        int idx = 0;
        while (idx < options.size()) {
            if (options.get(idx).isDefault) {
                valueStr = options.get(idx).value;
                break;
            }

            idx++;
        }

        return valueStr;
    }

    /**
     * Matches on the integer id field, not on position in the list.
     */
    public String getValueById(int id) {
        String valueStr = null;
        int idx = 0;
        while (idx < options.size()) {
            Option m = options.get(idx);
            if (m.id == id) {
                valueStr = m.value;
                break;
            }

            idx++;
        }

        return valueStr;
    }

    public String getLabelById(int id) {
        String labelStr = null;
        int idx = 0;
        while (idx < options.size()) {
            Option m = options.get(idx);
            if (m.id == id) {
                labelStr = m.label;
                break;
            }

            idx++;
        }

        return labelStr;
    }

    /**
     * A null valueStr matches nothing and yields null, but every option scanned must have a
     * non-null value, since equals is called on it.
     */
    public String getLabelForValue(String valueStr) {
        String result = null;
        int idx = 0;
        while (idx < options.size()) {
            Option m = options.get(idx);
            if (m.value.equals(valueStr)) {
                result = m.label;
                break;
            }

            idx++;
        }

        return result;
    }

    public boolean getHasVideo() {
        return hasVideo;
    }

    public boolean getHasSubtitle() {
        return hasSubtitle;
    }

    public boolean getHasLocked() {
        return hasLocked;
    }

    /**
     * Whether the recorder takes IPsec (the capability list's "ipsec" flag, kept in hasLocked);
     * P2pManager hands it to the P2P connect.
     */
    public boolean isEnabled() {
        return hasLocked;
    }

    public boolean getHasCaption() {
        return hasCaption;
    }

    public boolean getHasData() {
        return hasData;
    }

    public boolean getHasAudio() {
        return hasAudio;
    }
}
