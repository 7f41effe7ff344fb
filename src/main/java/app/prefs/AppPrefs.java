/*
 * Stores and reads app-wide settings through Android SharedPreferences, mostly as static getter
 * and setter pairs with no instance state. Each setting lives in its own private preferences file
 * whose name equals the key inside it. For example, the EULA version is key "EULA_VERSION" in file
 * "EULA_VERSION", so a getter and its setter must use the same pair of strings to see each other's
 * value. Getters fall back to a fixed default when the key is absent. Setters write with commit(),
 * which blocks the calling thread until the write finishes; its boolean result is discarded here.
 * Mode 0 is Context.MODE_PRIVATE.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 애플리케이션 전반에서 사용되는 Preferences
 */
public class AppPrefs {
    
    /**
     * EULA(사용자 라이센스 계약) 버전
     */
    public static int getEulaVersion(Context context) {
        // Callers see 0 until setEulaVersion has run once for this install's data.
        SharedPreferences prefs = context.getSharedPreferences("EULA_VERSION", 0);
        return prefs != null ? prefs.getInt("EULA_VERSION", 0) : 0;
    }

    /**
     * The write is synchronous through commit(), so a following getEulaVersion on any thread sees
     * the new value.
     */
    public static void setEulaVersion(Context context, int value) {
        context.getSharedPreferences("EULA_VERSION", 0)
               .edit().putInt("EULA_VERSION", value).commit();
    }

    /**
     * 최초 부팅 여부
     */
    public static boolean isFirstBoot(Context context) {
        // The read is inverted because the stored flag means boot already happened: this returns
        // true while the key is absent and false once setFirstBoot has stored true.
        return !context.getSharedPreferences("FIRSTBOOT", 0).getBoolean("FIRSTBOOT", false);
    }

    /**
     * This takes no value and only marks first boot as done, after which isFirstBoot returns
     * false; nothing shown here sets it back.
     */
    public static void setFirstBoot(Context context) {
        context.getSharedPreferences("FIRSTBOOT", 0)
               .edit().putBoolean("FIRSTBOOT", true).commit();
    }

    /**
     * Android Keystore 사용 여부
     */
    public static boolean hasUseAndroidKeystore(Context context) {
        // Uses contains() rather than getBoolean() so callers can tell "never set" apart from an
        // explicit false, which isUseAndroidKeystore alone reports as false in both cases.
        SharedPreferences prefs = context.getSharedPreferences("USE_ANDROID_KEYSTORE", 0);
        return prefs != null ? prefs.contains("USE_ANDROID_KEYSTORE") : false;
    }

    public static boolean isUseAndroidKeystore(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("USE_ANDROID_KEYSTORE", 0);
        return prefs != null ? prefs.getBoolean("USE_ANDROID_KEYSTORE", false) : false;
    }

    /**
     * Even storing false creates the key, so hasUseAndroidKeystore returns true after any call
     * that reaches the commit.
     */
    public static void setUseAndroidKeystore(Context context, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences("USE_ANDROID_KEYSTORE", 0);
        if (prefs == null) return;
        prefs.edit().putBoolean("USE_ANDROID_KEYSTORE", value).commit();
    }

    /**
     * 앱 버전 코드
     */
    public static int getAppVersionCode(Context context) {
        // Returns 0 until setAppVersionCode stores a value.
        SharedPreferences prefs = context.getSharedPreferences("APP_VERSION_CODE", 0);
        return prefs != null ? prefs.getInt("APP_VERSION_CODE", 0) : 0;
    }

    public static void setAppVersionCode(Context context, int value) {
        context.getSharedPreferences("APP_VERSION_CODE", 0)
               .edit().putInt("APP_VERSION_CODE", value).commit();
    }

    /**
     * 재생 방법
     */
    public static String getPlaybackMethod(Context context) {
        // Returns null, not an empty string, when nothing has been stored, so callers must handle
        // null.
        SharedPreferences prefs = context.getSharedPreferences("PLAYBACK_METHOD", 0);
        return prefs != null ? prefs.getString("PLAYBACK_METHOD", null) : null;
    }

    /**
     * Under SharedPreferences.Editor rules, passing null removes the key, and the getter then
     * returns null again.
     */
    public static void setPlaybackMethod(Context context, String playbackMethod) {
        SharedPreferences prefs = context.getSharedPreferences("PLAYBACK_METHOD", 0);
        if (prefs == null) return;
        prefs.edit().putString("PLAYBACK_METHOD", playbackMethod).commit();
    }

    /**
     * Kept in a separate file from the current playback method, so writing one never changes the
     * other.
     */
    public static String getPlaybackMethodDefault(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("PLAYBACK_METHOD_DEFAULT", 0);
        return prefs != null ? prefs.getString("PLAYBACK_METHOD_DEFAULT", null) : null;
    }

    public static void setPlaybackMethodDefault(Context context, String playbackMethodDefault) {
        context.getSharedPreferences("PLAYBACK_METHOD_DEFAULT", 0)
               .edit().putString("PLAYBACK_METHOD_DEFAULT", playbackMethodDefault).commit();
    }

    /**
     * 자동 다운로드 설정
     */
    public static int getAutoDownloadSetting(Context context) {
        // Returns 0 when unset; what each int value selects is decided by the callers.
        SharedPreferences prefs = context.getSharedPreferences("AUTO_DOWNLOAD_SETTING", 0);
        return prefs != null ? prefs.getInt("AUTO_DOWNLOAD_SETTING", 0) : 0;
    }

    public static void setAutoDownloadSetting(Context context, int autoDownloadSetting) {
        SharedPreferences prefs = context.getSharedPreferences("AUTO_DOWNLOAD_SETTING", 0);
        if (prefs == null) return;
        prefs.edit().putInt("AUTO_DOWNLOAD_SETTING", autoDownloadSetting).commit();
    }

    /**
     * Returns 0L when no time has been recorded; the value is stored as a long and is not
     * converted here.
     */
    public static long getAutoDownloadLastTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("AUTO_DOWNLOAD_LAST_TIME", 0);
        return prefs != null ? prefs.getLong("AUTO_DOWNLOAD_LAST_TIME", 0) : 0L;
    }

    public static void setAutoDownloadLastTime(Context context, long lastTime) {
        SharedPreferences prefs = context.getSharedPreferences("AUTO_DOWNLOAD_LAST_TIME", 0);
        if (prefs == null) return;
        prefs.edit().putLong("AUTO_DOWNLOAD_LAST_TIME", lastTime).commit();
    }

    /**
     * 백그라운드 재생 설정
     */
    public static int getBackgroundPlaySetting(Context context) {
        // Returns 0 when unset, while the duration read below falls back to 10 instead.
        SharedPreferences prefs = context.getSharedPreferences("BACKGROUND_PLAY_SETTING", 0);
        return prefs != null ? prefs.getInt("BACKGROUND_PLAY_SETTING", 0) : 0;
    }

    public static void setBackgroundPlaySetting(Context context, int backgroundPlaySetting) {
        SharedPreferences prefs = context.getSharedPreferences("BACKGROUND_PLAY_SETTING", 0);
        if (prefs == null) return;
        prefs.edit().putInt("BACKGROUND_PLAY_SETTING", backgroundPlaySetting).commit();
    }

    public static int getBackgroundPlayDuration(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("BACKGROUND_PLAY_DURATION", 0);
        // Unlike the other int settings here, the fallback is 10 rather than 0, both for a missing
        // key and in the null branch.
        return prefs != null ? prefs.getInt("BACKGROUND_PLAY_DURATION", 10) : 10;
    }

    public static void setBackgroundPlayDuration(Context context, int backgroundPlayDuration) {
        SharedPreferences prefs = context.getSharedPreferences("BACKGROUND_PLAY_DURATION", 0);
        if (prefs == null) return;
        prefs.edit().putInt("BACKGROUND_PLAY_DURATION", backgroundPlayDuration).commit();
    }

    /**
     * 버퍼 시간
     */
    public static int getBufferSec(Context context) {
        // Returns 0 when unset; the default kept under BUFFER_SEC_DEFAULT is not used here as a
        // fallback.
        SharedPreferences prefs = context.getSharedPreferences("BUFFER_SEC", 0);
        return prefs != null ? prefs.getInt("BUFFER_SEC", 0) : 0;
    }

    public static void setBufferSec(Context context, int bufferSec) {
        context.getSharedPreferences("BUFFER_SEC", 0)
               .edit().putInt("BUFFER_SEC", bufferSec).commit();
    }

    /**
     * This is stored separately from BUFFER_SEC, so updating the default leaves a value already
     * saved by setBufferSec unchanged.
     */
    public static int getBufferSecDefault(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("BUFFER_SEC_DEFAULT", 0);
        return prefs != null ? prefs.getInt("BUFFER_SEC_DEFAULT", 0) : 0;
    }

    public static void setBufferSecDefault(Context context, int bufferSec) {
        context.getSharedPreferences("BUFFER_SEC_DEFAULT", 0)
               .edit().putInt("BUFFER_SEC_DEFAULT", bufferSec).commit();
    }

    /**
     * 가이드 표시 관련
     */
    public static boolean isDetailGuide(Context context) {
        // Defaults to true, so the guide reads as pending until setDetailGuide(context, false) is
        // stored; isRegistGuide and isSelectGuide follow the same rule.
        SharedPreferences prefs = context.getSharedPreferences("DETAIL_GUIDE", 0);
        return prefs != null ? prefs.getBoolean("DETAIL_GUIDE", true) : true;
    }

    public static void setDetailGuide(Context context, boolean detailGuide) {
        context.getSharedPreferences("DETAIL_GUIDE", 0)
               .edit().putBoolean("DETAIL_GUIDE", detailGuide).commit();
    }

    /**
     * True when unset, independent of the detail and select guide flags.
     */
    public static boolean isRegistGuide(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("REGIST_GUIDE", 0);
        return prefs != null ? prefs.getBoolean("REGIST_GUIDE", true) : true;
    }

    public static void setRegistGuide(Context context, boolean registGuide) {
        context.getSharedPreferences("REGIST_GUIDE", 0)
               .edit().putBoolean("REGIST_GUIDE", registGuide).commit();
    }

    /**
     * True when unset; each guide flag has its own file, so dismissing one leaves the others
     * showing.
     */
    public static boolean isSelectGuide(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("SELECT_GUIDE", 0);
        return prefs != null ? prefs.getBoolean("SELECT_GUIDE", true) : true;
    }

    public static void setSelectGuide(Context context, boolean selectGuide) {
        context.getSharedPreferences("SELECT_GUIDE", 0)
               .edit().putBoolean("SELECT_GUIDE", selectGuide).commit();
    }

    /**
     * 로그인 관련
     */
    public static boolean isLoginWeb(Context context) {
        // Returns false until setLoginWeb stores true.
        SharedPreferences prefs = context.getSharedPreferences("LOGINWEB", 0);
        return prefs != null ? prefs.getBoolean("LOGINWEB", false) : false;
    }

    public static void setLoginWeb(Context context, boolean loginWeb) {
        context.getSharedPreferences("LOGINWEB", 0)
               .edit().putBoolean("LOGINWEB", loginWeb).commit();
    }

    public static boolean isLoginType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("LOGINTYPE", 0);
        return prefs != null ? prefs.getBoolean("LOGINTYPE", false) : true;
    }

    public static void setLoginType(Context context, boolean loginType) {
        context.getSharedPreferences("LOGINTYPE", 0)
               .edit().putBoolean("LOGINTYPE", loginType).commit();
    }

    /**
     * The string is stored as given, with no parsing or format check.
     */
    public static void setLastLoginDatetime(Context context, String lastLoginDatetime) {
        context.getSharedPreferences("LAST_LOGIN_DATETIME", 0)
               .edit().putString("LAST_LOGIN_DATETIME", lastLoginDatetime).commit();
    }

    /**
     * KTN 관련
     */
    public static String getKtnSeedExpire(Context context) {
        // Each KTN value (expiry, key, vcode, server URL, user id) has its own file and is
        // committed separately. A caller needing a consistent set must write all of them, and an
        // interruption between writes can leave old and new values mixed.
        SharedPreferences prefs = context.getSharedPreferences("ktn_seedExpire", 0);
        return prefs != null ? prefs.getString("ktn_seedExpire", null) : null;
    }

    public static void setKtnSeedExpire(Context context, String ktn_seedExpire) {
        context.getSharedPreferences("ktn_seedExpire", 0)
               .edit().putString("ktn_seedExpire", ktn_seedExpire).commit();
    }

    public static String getKtnSeedKey(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("ktn_seedKey", 0);
        return prefs != null ? prefs.getString("ktn_seedKey", null) : null;
    }

    public static void setKtnSeedKey(Context context, String ktn_seedKey) {
        context.getSharedPreferences("ktn_seedKey", 0)
               .edit().putString("ktn_seedKey", ktn_seedKey).commit();
    }

    public static String getKtnSeedVcode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("ktn_seedVcode", 0);
        return prefs != null ? prefs.getString("ktn_seedVcode", null) : null;
    }

    public static void setKtnSeedVcode(Context context, String ktn_seedVcode) {
        context.getSharedPreferences("ktn_seedVcode", 0)
               .edit().putString("ktn_seedVcode", ktn_seedVcode).commit();
    }

    /**
     * Returns null when no server URL has been stored; no default address is supplied here.
     */
    public static String getKtnServerUrl(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("ktn_serverURL_preference", 0);
        return prefs != null ? prefs.getString("ktn_serverURL_preference", null) : null;
    }

    public static void setKtnServerUrl(Context context, String ktn_serverURL_preference) {
        context.getSharedPreferences("ktn_serverURL_preference", 0)
               .edit().putString("ktn_serverURL_preference", ktn_serverURL_preference).commit();
    }

    public static String getKtnUserId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("ktn_userID", 0);
        return prefs != null ? prefs.getString("ktn_userID", null) : null;
    }

    public static void setKtnUserId(Context context, String ktn_userID) {
        context.getSharedPreferences("ktn_userID", 0)
               .edit().putString("ktn_userID", ktn_userID).commit();
    }

    /**
     * 기타
     */
    public static String getOnetimeKey(Context context) {
        // Returns null when no key is stored, including after clearOnetimeKey has run.
        SharedPreferences prefs = context.getSharedPreferences("ONETIME_KEY", 0);
        return prefs != null ? prefs.getString("ONETIME_KEY", null) : null;
    }

    public static void setOnetimeKey(Context context, String onetimeKey) {
        context.getSharedPreferences("ONETIME_KEY", 0)
               .edit().putString("ONETIME_KEY", onetimeKey).commit();
    }

    /**
     * Both removals go into one editor and are applied by a single commit, after which
     * getOnetimeKey returns null.
     */
    public static void clearOnetimeKey(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("ONETIME_KEY", 0);
        if (prefs == null) return;
        prefs.edit().remove("ONETIME_KEY").remove("OTK_EXPIRED").commit();
    }

    public static String getOtkExpired(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("OTK_EXPIRED", 0);
        return prefs != null ? prefs.getString("OTK_EXPIRED", null) : null;
    }

    public static void setOtkExpired(Context context, String otkExpired) {
        context.getSharedPreferences("OTK_EXPIRED", 0)
               .edit().putString("OTK_EXPIRED", otkExpired).commit();
    }

    /**
     * Returns false until setP2pCheckSkip stores true.
     */
    public static boolean isP2pCheckSkip(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("P2P_CHECK_SKIP", 0);
        return prefs != null ? prefs.getBoolean("P2P_CHECK_SKIP", false) : false;
    }

    public static void setP2pCheckSkip(Context context, boolean p2pCheckSkip) {
        context.getSharedPreferences("P2P_CHECK_SKIP", 0)
               .edit().putBoolean("P2P_CHECK_SKIP", p2pCheckSkip).commit();
    }

    public static String getSessionKey(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("SESSION_KEY", 0);
        return prefs != null ? prefs.getString("SESSION_KEY", null) : null;
    }

    public static void setSessionKey(Context context, String sessionKey) {
        context.getSharedPreferences("SESSION_KEY", 0)
               .edit().putString("SESSION_KEY", sessionKey).commit();
    }

    /**
     * Returns null until setUuid stores a value; nothing in this class generates one.
     */
    public static String getUuid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("UUID", 0);
        return prefs != null ? prefs.getString("UUID", null) : null;
    }

    public static void setUuid(Context context, String uuid) {
        SharedPreferences prefs = context.getSharedPreferences("UUID", 0);
        if (prefs == null) return;
        prefs.edit().putString("UUID", uuid).commit();
    }

    public static String getRegId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("REGID", 0);
        return prefs != null ? prefs.getString("REGID", null) : null;
    }

    public static void setRegId(Context context, String regId) {
        context.getSharedPreferences("REGID", 0)
               .edit().putString("REGID", regId).commit();
    }

    /**
     * The whole list is one string, so any item encoding is up to callers, and every write
     * replaces the entire list.
     */
    public static String getWatchLaterList(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("WATCH_LATER_LIST", 0);
        return prefs != null ? prefs.getString("WATCH_LATER_LIST", null) : null;
    }

    public static void setWatchLaterList(Context context, String watchLaterList) {
        context.getSharedPreferences("WATCH_LATER_LIST", 0)
               .edit().putString("WATCH_LATER_LIST", watchLaterList).commit();
    }
}
