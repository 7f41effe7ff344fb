package app.parse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object read by key: one request of the web bridge, the side-menu settings or a media
 * item in its JSON form. Text that does not parse gives an empty object.
 */
public class ConnectionState implements Cloneable {
    private JSONObject json;

    public ConnectionState(String jsonText) {
        try {
            json = new JSONObject(jsonText);
        } catch (JSONException e) {
            json = new JSONObject();
        }
    }

    /**
     * The value under key as text, or null when the key is missing or JSON null.
     */
    public String getValue(String key) {
        if (json.isNull(key)) {
            return null;
        }
        return json.optString(key);
    }

    /** Same as getValue. */
    public String getParam(String key) {
        return getValue(key);
    }

    /** Same as getValue. */
    public String getString(String key) {
        return getValue(key);
    }

    /** Same as getValue. */
    public String get(String key) {
        return getValue(key);
    }

    public JSONObject toJson() {
        return json;
    }

    /**
     * The object as JSON text; new ConnectionState(toString()) gives an equal object.
     */
    @Override
    public String toString() {
        return json.toString();
    }

    @Override
    public ConnectionState clone() {
        return new ConnectionState(json.toString());
    }
}
