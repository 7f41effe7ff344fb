/*
 * Holds user session values in separate preference files: a premium-member flag, a member category
 * string, and the last login-restricted time and restricted dialog type, which share
 * RESTRICTED_DIALOG. Getters return defaults when nothing is stored: false, empty text, 0 and -1.
 * Clear methods empty the whole file, so a later read gets the default again. Every write commits
 * synchronously.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

// ユーザーセッションに関する設定ファイル
public class UserSessionStore {
    // プレミア会員フラグクリア
    public static void clearPremiumUser(Context context){
        SharedPreferences premiumUserPrefs = context.getSharedPreferences( "PREMIUM_USER", Context.MODE_PRIVATE );
        if (premiumUserPrefs == null)
            return;
        premiumUserPrefs.edit().clear().commit();
    }

    // メンバー区分クリア
    public static void clearMemKbn(Context context){
        SharedPreferences prefMemKbn = context.getSharedPreferences( "MEM_KBN", Context.MODE_PRIVATE );
        if (prefMemKbn == null)
            return;
        prefMemKbn.edit().clear().commit();
    }
    // プレミア会員フラグを得る
    public static boolean isPremiumUser(Context context){
        SharedPreferences pref=context.getSharedPreferences( "PREMIUM_USER", Context.MODE_PRIVATE );
        if(pref!=null){
            return pref.getBoolean("PREMIUM_USER",false);
        }
        return false;
    }

    /**
     * Returns 0 when no time has been stored. The long is stored and returned as given, with no
     * unit imposed here.
     */
    public static long getLastLoginRestrictedTime(Context context){
        SharedPreferences restrictedDialogPref=context.getSharedPreferences("RESTRICTED_DIALOG", Context.MODE_PRIVATE );
        if (restrictedDialogPref != null) {
            return restrictedDialogPref.getLong("KEY_LAST_LOGIN_RESTRICTED_TIME",0);
        }
        return 0;
    }

    /**
     * Returns -1 when no type has been stored, so a stored -1 cannot be told apart from none.
     */
    public static int getLastRestrictedDialogType(Context context){
        SharedPreferences restrictedDialogPref=context.getSharedPreferences("RESTRICTED_DIALOG", Context.MODE_PRIVATE );
        if (restrictedDialogPref != null){
            int type=restrictedDialogPref.getInt("KEY_LAST_RESTRICTED_DIALOG_TYPE",
                    -1);
            return type;
        }
        return -1;
    }

    // メンバー区分を得る
    public static String getMemKbn(Context context) {
        SharedPreferences pref=context.getSharedPreferences( "MEM_KBN", Context.MODE_PRIVATE );
        if (pref != null) {
            return pref.getString("MEM_KBN", "");
        }
        return "";
    }

    /**
     * Both restricted-dialog values share one file, so writing one leaves the other as it was.
     */
    public static void setLastLoginRestrictedTime(Context context,long time){
        SharedPreferences restrictedDialogPref=context.getSharedPreferences("RESTRICTED_DIALOG", Context.MODE_PRIVATE );
        if (restrictedDialogPref != null) {
            restrictedDialogPref.edit().putLong("KEY_LAST_LOGIN_RESTRICTED_TIME",time).commit();
        }
    }

    public static void setLastRestrictedDialogType(Context context,int dialog_type){
        SharedPreferences restrictedDialogPref=context.getSharedPreferences("RESTRICTED_DIALOG", Context.MODE_PRIVATE );
        if (restrictedDialogPref != null){
            restrictedDialogPref.edit().putInt("KEY_LAST_RESTRICTED_DIALOG_TYPE",
                    dialog_type).commit();
        }
    }

    // メンバー区分を保存
    public static void setMemKbn(Context context, String kbn) {
        // Any string is accepted. A null kbn makes putString remove the key, so getMemKbn then
        // returns the empty default.
        SharedPreferences prefMemKbn = context.getSharedPreferences("MEM_KBN", Context.MODE_PRIVATE);
        if (prefMemKbn == null)
            return;
        prefMemKbn.edit().putString("MEM_KBN", kbn).commit();
    }
    // プレミア会員フラグを設定
    public static void setPremiumUser(Context context,boolean isPremium){
        SharedPreferences premiumUserPrefs = context.getSharedPreferences( "PREMIUM_USER", Context.MODE_PRIVATE );
        if (premiumUserPrefs == null)
            return;
        premiumUserPrefs.edit().putBoolean("PREMIUM_USER", isPremium).commit();
    }
}
