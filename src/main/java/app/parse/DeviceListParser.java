package app.parse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reads the recorder list of the side menu from the menu config that the page hands to showMenu:
 * "devConfigList" is a JSON array with one object per recorder, holding "deviceId16",
 * "deviceName", "menuFlag" (the capability bits of the device submenu), "expired" and "valid"
 * ("1" for true).
 */
public class DeviceListParser {

    /**
     * One recorder entry of the side menu.
     */
    public static class DeviceInfo2 {
        private String deviceId;
        private String displayName;
        private int capabilities;
        private boolean expired;
        private boolean valid;

        public String getDeviceId() {
            return deviceId;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        /**
         * Bits: 1 recordings, 2 tuner, 4 channel recordings, 8 export list, 0x10 music, 0x20
         * drama series.
         */
        public int getCapabilities() {
            return capabilities;
        }

        public boolean isExpired() {
            return expired;
        }

        public boolean isValid() {
            return valid;
        }
    }

    /**
     * Returns the recorders in list order; a missing or unreadable list gives an empty one.
     */
    public static ArrayList<DeviceInfo2> parse(ConnectionState config) {
        ArrayList<DeviceInfo2> devices = new ArrayList<DeviceInfo2>();
        try {
            JSONArray list = new JSONArray(config.getValue("devConfigList"));
            for (int i = 0; i < list.length(); i++) {
                JSONObject entry = list.getJSONObject(i);
                DeviceInfo2 device = new DeviceInfo2();
                device.deviceId = entry.optString("deviceId16", "");
                device.displayName = entry.optString("deviceName", "");
                device.capabilities = entry.optInt("menuFlag", 0);
                device.expired = "1".equals(entry.optString("expired"));
                device.valid = "1".equals(entry.optString("valid"));
                devices.add(device);
            }
        } catch (Exception e) {
            devices.clear();
        }
        return devices;
    }
}
