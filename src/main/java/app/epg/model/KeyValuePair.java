/*
 * Holds a string key and value; the constructor swaps a null key for an empty string but stores a
 * null value as given.
 */
package app.epg.model;

public class KeyValuePair {
    public String key;
    public String value;

    public KeyValuePair(String keyStr, String valueStr) {
        if (keyStr == null) {
            keyStr = "";
        }

        key = keyStr;
        value = valueStr;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
