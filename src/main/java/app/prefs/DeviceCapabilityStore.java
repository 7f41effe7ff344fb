/*
 * Stores one JSON text under DEVICE_CAPABILITY_LIST in a preferences file of the same name. When
 * nothing has been saved, the getter falls back to a record whose list is an empty array written
 * as a string. The setter replaces the whole value with a synchronous commit.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class DeviceCapabilityStore {

    public static String getDeviceCapabilityList(Context context){
        SharedPreferences prefs =context.getSharedPreferences("DEVICE_CAPABILITY_LIST", Context.MODE_PRIVATE);
        if (prefs != null){
            return prefs.getString("DEVICE_CAPABILITY_LIST", "{\"record\":\"[]\"}");
        }
        return "{\"record\":\"[]\"}";
    }

    public static void setDeviceCapabilityList(Context context,String deviceCapability){
        SharedPreferences prefs =context.getSharedPreferences("DEVICE_CAPABILITY_LIST", Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        prefs.edit().putString("DEVICE_CAPABILITY_LIST",deviceCapability).commit();
    }
}
