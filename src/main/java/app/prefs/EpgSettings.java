/*
 * Reads and writes four EPG display settings, each in its own preferences file named after its
 * key: ad display, subchannel display, text size and tuner type. Getters supply defaults when
 * nothing has been saved: ads on, subchannels off, "MEDIUM" and "OTD". Every setter writes with a
 * synchronous commit.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * EPG設定情報を保持するクラス
 */
public class EpgSettings {
    // 広告表示の設定を得る
    public static boolean isAdDisplayEnabled(Context context){
        // Ads are shown by default; true is returned both when no value is saved and in the null
        // branch.
        SharedPreferences epgAdPrefs = context.getSharedPreferences( "EPG_AD_DISP",Context.MODE_PRIVATE);
        if (epgAdPrefs != null)
            return epgAdPrefs.getBoolean("EPG_AD_DISP", true);
        else
            return true;
    }

    public static boolean isSubchannelDisplayEnabled(Context context){
        SharedPreferences epgAdPrefs = context.getSharedPreferences( "EPG_SUBCH_DISP",Context.MODE_PRIVATE);
        if (epgAdPrefs != null)
            return epgAdPrefs.getBoolean("EPG_SUBCH_DISP", false);
        else
            return false;
    }

    /**
     * Text size is free-form text with no check here, so setEpgTextSize can store any string and
     * this getter returns it unchanged.
     */
    public static String getEpgTextSize(Context context) {
        SharedPreferences epgTextSize    =context.getSharedPreferences("EPG_TEXT_SIZE", Context.MODE_PRIVATE);
        if (epgTextSize != null)
            return epgTextSize.getString( "EPG_TEXT_SIZE", "MEDIUM" );
        else
            return "MEDIUM";
    }

    public static String getEpgTunerType(Context context){
        SharedPreferences epgTunerType    =context.getSharedPreferences("EPG_TUNER_TYPE", Context.MODE_PRIVATE);
        // The "OTD" default applies only when the file holds no value; the null branch returns
        // null instead of that default.
        if (epgTunerType != null)
            return epgTunerType.getString("EPG_TUNER_TYPE", "OTD");
        else
            return null;
    }

    public static void setAdDisplay(Context context,boolean isEnabled){
        SharedPreferences epgAdPrefs = context.getSharedPreferences( "EPG_AD_DISP",Context.MODE_PRIVATE);
        epgAdPrefs.edit().putBoolean("EPG_AD_DISP", isEnabled).commit();
    }

    public static void setSubchannelDisplay(Context context,boolean isEnabled){
        SharedPreferences epgAdPrefs = context.getSharedPreferences( "EPG_SUBCH_DISP",Context.MODE_PRIVATE);
        epgAdPrefs.edit().putBoolean("EPG_SUBCH_DISP", isEnabled).commit();
    }

    public static void setEpgTextSize(Context context,String epgTextSize){
        SharedPreferences epgTextSizePref    =context.getSharedPreferences("EPG_TEXT_SIZE", Context.MODE_PRIVATE);
        epgTextSizePref.edit().putString( "EPG_TEXT_SIZE",epgTextSize).commit();
    }

    public static void setEpgTunerType(Context context,String tunerType){
        SharedPreferences epgTunerType    =context.getSharedPreferences("EPG_TUNER_TYPE", Context.MODE_PRIVATE);
        if (epgTunerType == null)
            return;
        epgTunerType.edit().putString("EPG_TUNER_TYPE",tunerType).commit();
    }
}
