package app.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import app.config.AppConfig;
import app.prefs.AppPrefs;

/**
 * This app and device as the Katana and ad servers see them: the version sent after "Katana/",
 * the model parts, and the Katana values kept in the preferences.
 */
public class DeviceInfo2 {
    private Context context;
    private boolean connected = false;

    public DeviceInfo2(Context context) {
        this.context = context;
    }

    /**
     * True when the Katana production server is to be used, that is on the "PRODUCT" stage.
     */
    public static boolean isProduction() {
        return "PRODUCT".equals(AppConfig.getStage());
    }

    /**
     * The installed version name, or "" when the package cannot be read.
     */
    public String getVersionName() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public String getModelPrefix() {
        return Build.MANUFACTURER;
    }

    public String getModelName() {
        return Build.MODEL;
    }

    public String getModelSuffix() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Set false when a Katana fetch starts and true when it got an answer.
     */
    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setUserId(String userId) {
        AppPrefs.setKtnUserId(context, userId);
    }

    public void setSeed(String seed) {
        AppPrefs.setKtnSeedKey(context, seed);
    }

    public void setVcode(String vcode) {
        AppPrefs.setKtnSeedVcode(context, vcode);
    }

    public void setExpires(String expires) {
        AppPrefs.setKtnSeedExpire(context, expires);
    }
}
