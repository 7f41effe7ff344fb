/*
 * Persists offline-menu state as JSON strings, each in a private SharedPreferences file named
 * after its key. Getters return a fixed JSON default when the key is absent, and setters store
 * whatever string they are given.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Offline 메뉴와 관련된 Preferences
 */
public class OfflineMenuPrefs {
    
    /**
     * 오프라인 메뉴용 마지막 화면 (JSON String)
     */
    public static String getOfflineLastScreen(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("OFFLINE_LASTONESCREEN", 0);
        // With nothing stored, this returns {"item":"all_export_content_list"}; the setter does
        // not check that lastone is valid JSON.
        return prefs == null ? "{\"item\":\"all_export_content_list\"}" : prefs.getString("OFFLINE_LASTONESCREEN", "{\"item\":\"all_export_content_list\"}");
    }

    public static void setOfflineLastScreen(Context context, String lastone) {
        SharedPreferences prefs = context.getSharedPreferences("OFFLINE_LASTONESCREEN", 0);
        if (prefs == null) return;
        prefs.edit().putString("OFFLINE_LASTONESCREEN", lastone).commit();
    }

    /**
     * 메뉴 표시 파라미터 (JSON String)
     */
    public static String getShowMenuParam(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("SHOWMENU_PARAM", 0);
        // The fallback {"deviceId16":[]} gives an empty array under that field when no parameter
        // has been saved.
        return prefs == null ? "{\"deviceId16\":[]}" : prefs.getString("SHOWMENU_PARAM", "{\"deviceId16\":[]}");
    }

    public static void setShowMenuParam(Context context, String showmenuparam) {
        SharedPreferences prefs = context.getSharedPreferences("SHOWMENU_PARAM", 0);
        if (prefs == null) return;
        prefs.edit().putString("SHOWMENU_PARAM", showmenuparam).commit();
    }
}
