/*
 * Keeps per-category push notification switches as strings, each in its own private
 * SharedPreferences file named after its key. Every getter falls back to DEFAULT_VALUE, so a
 * category reads as "1" until its setter stores something else. Categories are independent, so
 * changing one leaves the rest as they were.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 푸시 알림 설정 관련 Preferences
 */
public class PushPrefs {
    
    /**
     * This field is public, static and not final, so reassigning it at runtime changes the
     * fallback that every getter here returns for keys not yet stored.
     */
    public static String DEFAULT_VALUE = "1";
    /**
     * The setters accept any string; nothing here limits them to DEFAULT_VALUE or OFF_VALUE.
     */
    public static String OFF_VALUE = "0";

    /**
     * 방송 푸시 알림
     */
    public static String getPushBroadcast(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("PUSH_BROADCAST", 0);
        return prefs != null ? prefs.getString("PUSH_BROADCAST", DEFAULT_VALUE) : DEFAULT_VALUE;
    }

    public static void setPushBroadcast(Context context, String pushBroadcast) {
        SharedPreferences prefs = context.getSharedPreferences("PUSH_BROADCAST", 0);
        if (prefs == null) return;
        prefs.edit().putString("PUSH_BROADCAST", pushBroadcast).commit();
    }

    /**
     * HDD 푸시 알림
     */
    public static String getPushHdd(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("PUSH_HDD", 0);
        return prefs != null ? prefs.getString("PUSH_HDD", DEFAULT_VALUE) : DEFAULT_VALUE;
    }

    public static void setPushHdd(Context context, String pushHdd) {
        SharedPreferences prefs = context.getSharedPreferences("PUSH_HDD", 0);
        if (prefs == null) return;
        prefs.edit().putString("PUSH_HDD", pushHdd).commit();
    }

    /*
     * Pairing 푸시
     */
    public static String getPushPairing(Context context) {
        // Like the other categories, this reads "1" until setPushPairing stores a different value.
        SharedPreferences prefs = context.getSharedPreferences("PUSH_PAIRING", 0);
        return prefs != null ? prefs.getString("PUSH_PAIRING", DEFAULT_VALUE) : DEFAULT_VALUE;
    }

    public static void setPushPairing(Context context, String pushPairing) {
        SharedPreferences prefs = context.getSharedPreferences("PUSH_PAIRING", 0);
        if (prefs == null) return;
        prefs.edit().putString("PUSH_PAIRING", pushPairing).commit();
    }

    /**
     * 녹화 푸시 알림
     */
    public static String getPushRecord(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("PUSH_RECORD", 0);
        return prefs != null ? prefs.getString("PUSH_RECORD", DEFAULT_VALUE) : DEFAULT_VALUE;
    }

    public static void setPushRecord(Context context, String pushRecord) {
        SharedPreferences prefs = context.getSharedPreferences("PUSH_RECORD", 0);
        if (prefs == null) return;
        prefs.edit().putString("PUSH_RECORD", pushRecord).commit();
    }
}
