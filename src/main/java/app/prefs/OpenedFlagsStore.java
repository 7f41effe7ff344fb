/*
 * Records whether screens or menus have been opened, as boolean flags that default to false. Help
 * and the device menu each have one flag. Each device ID has its own flag, in a preferences file
 * named DEVICEID16_OPENED_ followed by the ID, under a key of the same name. Setters write with
 * commit, and clearDeviceId16Opened empties one device's file so its flag reads false again.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 画面やメニューが開かれたことがあるかを管理するクラス
 */
public class OpenedFlagsStore {
    // 装置16が開かれたことがあるかをクリアする
    public static void clearDeviceId16Opened(Context context,String deviceId){
        // The ID is concatenated as given, so a null ID names the file "DEVICEID16_OPENED_null",
        // and distinct IDs never share a file.
        SharedPreferences opened_prefs = context.getSharedPreferences( "DEVICEID16_OPENED_"+deviceId, Context.MODE_PRIVATE );
        if (opened_prefs == null)
            return;
        opened_prefs.edit().clear().commit();
    }
    // 装置16が開かれたことがあるかをチェックする
    public static boolean isDeviceId16Opened(Context context,String deviceId) {
        SharedPreferences opened_prefs = context.getSharedPreferences("DEVICEID16_OPENED_"+deviceId, Context.MODE_PRIVATE);
        if (opened_prefs != null) {
            return opened_prefs.getBoolean("DEVICEID16_OPENED_"+deviceId, false);
        } else
            return false;
    }
    // 装置選択リストが開かれたことがあるかをチェックする
    public static boolean isDeviceMenuOpened(Context context) {
        SharedPreferences opened_prefs = context.getSharedPreferences("DEVICE_MENU_OPENED", Context.MODE_PRIVATE);
        if (opened_prefs != null) {
            return opened_prefs.getBoolean("DEVICE_MENU_OPENED", false);
        } else
            return false;
    }
    // ヘルプが開かれたことがあるかをチェックする
    public static boolean isHelpOpened(Context context) {
        SharedPreferences opened_prefs = context.getSharedPreferences( "HELP_OPENED", Context.MODE_PRIVATE );
        if (opened_prefs != null) {
            return opened_prefs.getBoolean("HELP_OPENED", false);
        }else
            return false;
    }
    // 装置16が開かれたことを記録
    public static void setDeviceId16Opened(Context context,String deviceId,boolean isOpened){
        // Passing false stores an explicit false, which reads the same as a cleared or never-set
        // flag.
        SharedPreferences opened_prefs = context.getSharedPreferences("DEVICEID16_OPENED_"+deviceId, Context.MODE_PRIVATE);
        if (opened_prefs == null)
            return;
        opened_prefs.edit().putBoolean("DEVICEID16_OPENED_"+deviceId, isOpened).commit();
    }
    // 装置選択リストが開かれたことを記録
    public static void setDeviceMenuOpened(Context context,boolean isOpened){
        SharedPreferences opened_prefs = context.getSharedPreferences( "DEVICE_MENU_OPENED", Context.MODE_PRIVATE );
        if (opened_prefs == null)
            return;
        opened_prefs.edit().putBoolean("DEVICE_MENU_OPENED", isOpened).commit();
    }
    // ヘルプが開かれたことを記録
    public static void setHelpOpened(Context context,boolean isOpened){
        SharedPreferences help_opened_prefs = context.getSharedPreferences("HELP_OPENED", Context.MODE_PRIVATE);
        if (help_opened_prefs == null)
            return;
        help_opened_prefs.edit().putBoolean("HELP_OPENED", isOpened).commit();
    }
}
