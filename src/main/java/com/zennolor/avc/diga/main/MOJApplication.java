/*
 * Acts as the process-wide Application object. On start it fixes an install UUID, decides once
 * whether encryption uses the Android keystore, installs a cookie handler, builds the shared
 * controllers and creates three notification channels. Activities and services reach those
 * controllers through its getters, which return null until onCreate has run. Most other methods
 * pass straight through to preference stores such as AppPrefs, HistoryStore and EpgSettings, so
 * those values survive restarts. Fields such as the session key, the one-time key, the IP address
 * and the pair list live only in memory. Device history is kept in HistoryStore with two pointers,
 * the selected and the renderer device id, and the find and remove methods keep these consistent.
 */
package com.zennolor.avc.diga.main;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.zennolor.avc.diga.main.jni.DLNAConnect;
import com.zennolor.avc.diga.moj.R;

import app.service.ServiceHub;

import player.DlnaPlayerController;
import player.PlaylogQueue;

import app.prefs.AppPrefs;
import app.prefs.CredentialStore;
import app.prefs.DeviceCapabilityStore;
import app.prefs.DeviceIdStore;
import app.prefs.EpgSettings;
import app.prefs.HistoryStore;
import app.prefs.KeystoreRsaHelper;
import app.prefs.LastWebViewStore;
import app.prefs.OfflineMenuPrefs;
import app.prefs.OpenedFlagsStore;
import app.prefs.PushPrefs;
import app.prefs.UserSessionStore;

import dmr.control.DmrController;

import app.remote.DigaApiClient;
import app.remote.RecordingResponseParser;
import app.remote.StatusMonitor;

import app.device2.AppContext;
import app.device2.DeviceEntry;
import app.device2.DeviceRecord;

import app.ui.AppUtils;
import app.ui.DigitalOutDetector;
import app.ui.MenuBridge;

import app.epg.model.OptionList;

import app.config.AppConfig;

import app.connection.ConnectionManager;

import app.dlc.DownloadTaskHandler;

import app.thumbnail.ThumbnailTaskHandler;

import app.auth.LoginManager;

import app.dlna.control.DeviceScanner;
import app.dlna.control.DlnaManager;
import app.dlna.control.NetworkMonitor;

import app.sylevex.DtcpManager;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

public class MOJApplication extends Application implements androidx.work.Configuration.Provider {
    /**
     * Values that setModeNormal and setModeSingle store into appMode. appMode stays 0 until one of
     * them is called. Both constants are public and not final.
     */
    public static int MODE_NORMAL = 1;
    public static int MODE_SINGLE = 2;
    private int hourHeight;
    private AppContext appContext = null;
    private NetworkMonitor networkMonitor = null;
    private DlnaManager dlnaManager = null;
    private DLNAConnect dlnaConnect = null;
    private DigitalOutDetector digitalOutDetector = null;
    private DigaApiClient digaApiClient = null;
    private DtcpManager dtcpManager = null;
    private DeviceScanner deviceScanner = null;
    private DmrController dmrController = null;
    private PlaylogQueue playlogQueue = null;
    private ServiceHub serviceHub = null;
    private ConnectionManager connectionManager = null;
    private DlnaPlayerController dlnaPlayerController = null;
    private DownloadTaskHandler downloadTaskHandler = null;
    private MenuBridge menuBridge = null;
    private ThumbnailTaskHandler thumbnailTaskHandler = null;
    private StatusMonitor statusMonitor = null;
    private LoginManager loginManager = null;
    /**
     * In-memory pairing list. Each onCreate replaces it with an empty list, and nothing here
     * writes it to preferences. putPair, getPairValue and hasPair match its entries by deviceId.
     */
    private ArrayList<DeviceEntry> pairList = null;
    private boolean inSetupMode = false;
    /**
     * These values are kept only in memory and are lost when the process ends. Their setters and
     * getters below simply store and return them.
     */
    private String modelName = null;
    private String serialNumber = null;
    private String loginUrl = null;
    private String currentOnetimeKey = null;
    private String currentSessionKey = null;
    private String ipAddress = null;
    /**
     * Sentinel user id. hasUserId treats it the same as null, meaning no user.
     */
    private final String defaultUserId = "-1";
    private String userId;
    private String macAddress = null;
    private long startTime = 0;
    private boolean inBackground = false;
    private int appMode = 0;
    /**
     * Device capability options parsed from the stored JSON. getDevices fills this lazily and
     * reuses it until asked to refresh.
     */
    private ArrayList<OptionList> cachedDevices = null;
    /**
     * Playback method strings that refreshDeviceState compares against the stored methods.
     * getPrimaryMethod returns the first one.
     */
    public final String primaryMethod = "METHOD1";
    public final String secondaryMethod = "METHOD2";
    private String pendingValue = null;
    private String selectedMenuItem = null;

    public MOJApplication() {
    }

    private void setLocale(Locale locale) {
    }

    /**
     * Does a linear search for an exact title match over the cached capability list, loading the
     * list first if nothing is cached. When no title matches, it returns a fresh OptionList with
     * that title and with audio, video and data all false. That placeholder is not added to the
     * cache, so each repeated miss builds a new object.
     */
    public OptionList findDevice(String name) {
        if (cachedDevices == null) {
            getDevices(true);
        }

        OptionList match = null;
        for (int i = 0; i < cachedDevices.size(); i++) {
            if (name.equals(cachedDevices.get(i).title)) {
                match = cachedDevices.get(i);
                break;
            }
        }

        if (match == null) {
            match = new OptionList();
            match.title = name;
            match.hasAudio = false;
            match.hasVideo = false;
            match.hasData = false;
        }
        return match;
    }

    public boolean isDetailGuide() {
        return AppPrefs.isDetailGuide(this);
    }

    public void clearInBackground() {
        inBackground = false;
    }

    /**
     * Re-reads and re-parses the stored capability JSON when refresh is true or nothing is cached.
     * setDeviceCapabilityList only writes the store, so a caller that needs the new data after
     * writing must pass true.
     */
    public ArrayList<OptionList> getDevices(boolean refresh) {
        if (cachedDevices == null || refresh) {
            String json = loadDeviceJson();
            cachedDevices = new RecordingResponseParser().parseTakeoutList(json);
        }
        return cachedDevices;
    }

    public String loadDeviceJson() {
        return DeviceCapabilityStore.getDeviceCapabilityList(this);
    }

    public void setRegistGuide(boolean registGuide) {
        AppPrefs.setRegistGuide(this, registGuide);
    }

    public void setSetupMode(boolean selectDev) {
        inSetupMode = selectDev;
    }

    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    /**
     * Loads the device history from HistoryStore on every call. Each find method below searches
     * this fresh load rather than a cached copy.
     */
    public ArrayList<DeviceRecord> getItems() {
        return HistoryStore.loadHistory(this);
    }

    public void setSelectGuide(boolean selectGuide) {
        AppPrefs.setSelectGuide(this, selectGuide);
    }

    /**
     * Copies the references into a new ArrayList, so later adds or removes on the caller's list do
     * not change pairList. The DeviceEntry objects themselves are still shared.
     */
    public void setPairList(ArrayList<DeviceEntry> list) {
        pairList = new ArrayList<>(list);
    }

    /**
     * Returns the first history record whose session device id equals deviceCode. Returns null
     * when the history is null or has no match.
     */
    public DeviceRecord findItemById(String deviceCode) {
        ArrayList<DeviceRecord> items = getItems();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).session.getDeviceId().equals(deviceCode)) {
                    return items.get(i);
                }
            }
        }
        return null;
    }

    public boolean isRegistGuide() {
        return AppPrefs.isRegistGuide(this);
    }

    public void setDispDeviceId(String dispDeviceId) {
        DeviceIdStore.setDispDeviceId(this, dispDeviceId);
    }

    /**
     * Brings the stored playback settings in line with the code's defaults. Because isSingleMode
     * returns true, the default and current playback methods are each set to METHOD1 when that
     * value is null or different. Each is checked separately, so a current method already at
     * METHOD1 is not rewritten. The other branch copies getPrimaryMethod into both values, but
     * only when the stored default differs from it.
     */
    public void refreshDeviceState() {
        if (isSingleMode()) {
            String tmp1 = getPlaybackMethodDefault();
            String tmp2 = getPlaybackMethod();
            if (tmp1 == null || !tmp1.equals("METHOD1")) {
                setPlaybackMethodDefault("METHOD1");
            }
            if (tmp2 == null || !tmp2.equals("METHOD1")) {
                setPlaybackMethod("METHOD1");
            }
        } else {
            String tmp1 = getPlaybackMethodDefault();
            String tmp2 = getPrimaryMethod();
            if (tmp1 == null || !tmp1.equals(tmp2)) {
                setPlaybackMethod(tmp2);
                setPlaybackMethodDefault(tmp2);
            }
        }

        // Buffer seconds follow the same pattern: if the stored default is 0 (never set) or not 4,
        // both the current and default values become 4. Example: a stored default of 4 with a user
        // value of 8 leaves the 8 untouched. A stored default of 0 resets the user value to 4 as
        // well.
        int tmp1 = getBufferSecDefault();
        int tmp2 = getDefaultBufferSec();
        if (tmp1 == 0 || tmp1 != tmp2) {
            setBufferSec(tmp2);
            setBufferSecDefault(tmp2);
        }
    }

    /**
     * Derives a key from the install UUID. The dashes are stripped, so a 36-character random UUID
     * becomes 32 characters. That string is hashed with AppUtils.sha1Hex, and AppUtils.hexToBytes
     * turns the first 12 characters of the result into bytes. The same UUID always yields the same
     * key, so the key stays stable until the stored UUID changes; onCreate makes sure one exists.
     */
    public byte[] getAuthKey() {
        String id = getInstallUuid();
        String noDash = id.replaceAll("-", "");
        String sha1 = AppUtils.sha1Hex(noDash);
        String sub = sha1.substring(0, 12);
        return AppUtils.hexToBytes(sub);
    }

    public boolean isSelectGuide() {
        return AppPrefs.isSelectGuide(this);
    }

    public void setAdDisplay(boolean adDisplay) {
        EpgSettings.setAdDisplay(this, adDisplay);
    }

    public void setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    public DigitalOutDetector getDigitalOutDetector() {
        return digitalOutDetector;
    }

    public String getDispDeviceId() {
        return DeviceIdStore.getDispDeviceId(this);
    }

    public void setSubchannelDisplay(boolean subchannelDisplay) {
        EpgSettings.setSubchannelDisplay(this, subchannelDisplay);
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getSerialId() {
        return AppConfig.getSerialId();
    }

    public boolean isAdDisplayEnabled() {
        return EpgSettings.isAdDisplayEnabled(this);
    }

    public void setEpgTextSize(String epgTextSize) {
        EpgSettings.setEpgTextSize(this, epgTextSize);
    }

    /**
     * Held in memory only. The persisted session key is written by setSessionKey, which is
     * separate.
     */
    public void setCurrentSessionKey(String sessionKey) {
        currentSessionKey = sessionKey;
    }

    /**
     * Fills a new DisplayMetrics from the given activity's default display. getScreenDensity does
     * the same through the application's WindowManager and returns only the density.
     */
    public DisplayMetrics getDisplayMetrics(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics;
    }

    public boolean isSubchannelDisplayEnabled() {
        return EpgSettings.isSubchannelDisplayEnabled(this);
    }

    public void setEpgTunerType(String tunerType) {
        EpgSettings.setEpgTunerType(this, tunerType);
    }

    /**
     * Plain in-memory value that is not persisted. getHourHeight returns 0 until this is called.
     */
    public void setHourHeight(int hourHeight) {
        this.hourHeight = hourHeight;
    }

    public String getModelName() {
        return modelName;
    }

    public String getEpgTextSize() {
        return EpgSettings.getEpgTextSize(this);
    }

    public void setDip3DeviceId(String dip3DeviceId) {
        DeviceIdStore.setDip3DeviceId(this, dip3DeviceId);
    }

    public void setUnusedValue(String state) {
    }

    public int getEulaVersion() {
        return AppPrefs.getEulaVersion(this);
    }

    public String getEpgTunerType() {
        return EpgSettings.getEpgTunerType(this);
    }

    public void setFirstBoot() {
        AppPrefs.setFirstBoot(this);
    }

    /**
     * Scans pairList for the first entry whose deviceId equals uri. A match is updated only when
     * checked is true, by setting expireDate to "1", which is the value hasPair looks for. With no
     * match, a new entry is appended with name set to mac and an empty expireDate, whatever
     * checked is. hasPair therefore stays false for that entry until putPair is called again with
     * checked true. pairList must not be null, so this relies on onCreate having run.
     */
    public void putPair(String mac, String uri, boolean checked) {
        boolean found = false;
        int i = 0;

        // The loop exits through break, either at the first match or once i reaches the end of the
        // list.
        while (true) {
            if (i < pairList.size()) {
                if (!pairList.get(i).deviceId.equals(uri)) {
                    i++;
                    continue;
                }
                if (checked) {
                    pairList.get(i).expireDate = "1";
                }
                found = true;
            }
            break;
        }

        if (!found) {
            DeviceEntry entry = new DeviceEntry();
            entry.name = mac;
            entry.deviceId = uri;
            entry.expireDate = "";
            pairList.add(entry);
        }
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getEncDeviceId() {
        return DeviceIdStore.getEncDeviceId(this);
    }

    public void setKtnSeedExpire(String ktnSeedExpire) {
        AppPrefs.setKtnSeedExpire(this, ktnSeedExpire);
    }

    /**
     * Returns a constant true that does not depend on appMode.
     */
    public boolean isSingleMode() {
        return true;
    }

    public String getMacAddressValue() {
        return macAddress;
    }

    public String getKtnSeedExpire() {
        return AppPrefs.getKtnSeedExpire(this);
    }

    public void setKtnSeedKey(String ktnSeedKey) {
        AppPrefs.setKtnSeedKey(this, ktnSeedKey);
    }

    public String getVendorId() {
        return AppConfig.getVendorId();
    }

    public String getKtnSeedKey() {
        return AppPrefs.getKtnSeedKey(this);
    }

    public void setKtnSeedVcode(String ktnSeedVcode) {
        AppPrefs.setKtnSeedVcode(this, ktnSeedVcode);
    }

    public String getProductId() {
        return AppConfig.getProductId();
    }

    public String getKtnSeedVcode() {
        return AppPrefs.getKtnSeedVcode(this);
    }

    public void setKtnServerUrl(String ktnServerUrl) {
        AppPrefs.setKtnServerUrl(this, ktnServerUrl);
    }

    public String getBuildId() {
        return AppConfig.getBuildId();
    }

    public String getKtnServerUrl() {
        return AppPrefs.getKtnServerUrl(this);
    }

    public void setKtnUserId(String ktnUserId) {
        AppPrefs.setKtnUserId(this, ktnUserId);
    }

    public DownloadTaskHandler getDownloadTaskHandler() {
        return downloadTaskHandler;
    }

    public String getKtnUserId() {
        return AppPrefs.getKtnUserId(this);
    }

    public void setLastLoginDatetime(String lastLoginDatetime) {
        AppPrefs.setLastLoginDatetime(this, lastLoginDatetime);
    }

    public DlnaPlayerController getDlnaPlayerController() {
        return dlnaPlayerController;
    }

    public long getLastLoginRestrictedTime() {
        return UserSessionStore.getLastLoginRestrictedTime(this);
    }

    public void setLastLoginRestrictedTime(long time) {
        UserSessionStore.setLastLoginRestrictedTime(this, time);
    }

    public MenuBridge getMenuBridge() {
        return menuBridge;
    }

    /**
     * Keeps the side menu item last chosen on the web page.
     */
    public void setSelectedMenuItem(String item) {
        selectedMenuItem = item;
    }

    public int getLastRestrictedDialogType() {
        return UserSessionStore.getLastRestrictedDialogType(this);
    }

    public void setLastRestrictedDialogType(int dialogType) {
        UserSessionStore.setLastRestrictedDialogType(this, dialogType);
    }

    public int getAppMode() {
        return appMode;
    }

    public String getLastWebView() {
        return LastWebViewStore.getLastWebView(this);
    }

    public void setLastWebView(String lastWebView) {
        LastWebViewStore.setLastWebView(this, lastWebView);
    }

    public NetworkMonitor getNetworkMonitor() {
        return networkMonitor;
    }

    public boolean isLoginWeb() {
        return AppPrefs.isLoginWeb(this);
    }

    public void setLoginWeb(boolean loginWeb) {
        AppPrefs.setLoginWeb(this, loginWeb);
    }

    public String getCurrentOnetimeKey() {
        return currentOnetimeKey;
    }

    public String getMemKbn() {
        return UserSessionStore.getMemKbn(this);
    }

    public void setLoginType(boolean loginType) {
        AppPrefs.setLoginType(this, loginType);
    }

    public ServiceHub getServiceHub() {
        return serviceHub;
    }

    public boolean isLoginType() {
        return AppPrefs.isLoginType(this);
    }

    public void setOfflineLastScreen(String lastScreen) {
        OfflineMenuPrefs.setOfflineLastScreen(this, lastScreen);
    }

    /**
     * Returns the expireDate of the first entry matching uri. Returns null when pairList is null
     * or nothing matches; unlike putPair and hasPair, it tolerates a null list.
     */
    public String getPairValue(String uri) {
        int i = 0;
        while (true) {
            if (pairList != null && i < pairList.size()) {
                if (pairList.get(i).deviceId.equals(uri)) {
                    return pairList.get(i).expireDate;
                }
                i++;
                continue;
            }

            return null;
        }
    }

    public String getOfflineLastScreen() {
        return OfflineMenuPrefs.getOfflineLastScreen(this);
    }

    public void setShowMenuParam(String showMenuParam) {
        OfflineMenuPrefs.setShowMenuParam(this, showMenuParam);
    }

    public PlaylogQueue getPlaylogQueue() {
        return playlogQueue;
    }

    public String getShowMenuParam() {
        return OfflineMenuPrefs.getShowMenuParam(this);
    }

    /**
     * Writes the one-time key and its expiry to preferences together. The in-memory
     * currentOnetimeKey is separate and is only set through setCurrentOnetimeKey.
     */
    public void setOnetimeKey(String onetimeKey, String otkExpired) {
        AppPrefs.setOnetimeKey(this, onetimeKey);
        AppPrefs.setOtkExpired(this, otkExpired);
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public String getOnetimeKey() {
        return AppPrefs.getOnetimeKey(this);
    }

    public void setP2pCheckSkip(boolean p2pCheckSkip) {
        AppPrefs.setP2pCheckSkip(this, p2pCheckSkip);
    }

    public String getOsVersion() {
        return AppConfig.getOsVersion();
    }

    public String getOtkExpired() {
        return AppPrefs.getOtkExpired(this);
    }

    public void setPlaybackMethodDefault(String playbackMethodDefault) {
        AppPrefs.setPlaybackMethodDefault(this, playbackMethodDefault);
    }

    public DmrController getDmrController() {
        return dmrController;
    }

    public boolean isP2pCheckSkip() {
        return AppPrefs.isP2pCheckSkip(this);
    }

    public void setPlaybackMethod(String playbackMethod) {
        AppPrefs.setPlaybackMethod(this, playbackMethod);
    }

    /**
     * Returns false when there is no encrypted device id. A stored version code of 0, meaning none
     * was saved, counts as needing an update. Otherwise the installed versionCode is compared with
     * the stored one: stored 12 and installed 13 gives true, and equal codes give false. If the
     * package lookup fails, n_ver stays 0 and the result is false.
     */
    public boolean isUpdateRequired() {
        if (getEncDeviceId() == null) {
            return false;
        }

        int c_ver = getStoredVersionCode();
        if (c_ver == 0) {
            return true;
        }

        PackageManager pm = getPackageManager();
        int n_ver = 0;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            n_ver = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return n_ver > c_ver;
    }

    public String getDeviceModel() {
        return AppConfig.getDeviceModel();
    }

    public String getPlaybackMethodDefault() {
        return AppPrefs.getPlaybackMethodDefault(this);
    }

    public void setPushBroadcast(String pushBroadcast) {
        PushPrefs.setPushBroadcast(this, pushBroadcast);
    }

    /**
     * A saved version of 0 means the EULA was never accepted, so it always requires acceptance.
     * Otherwise the eula_version integer resource is compared with the saved value, so saved 2
     * with resource 3 returns true. markEulaAccepted stores the resource value, which makes this
     * false until the resource is raised.
     */
    public boolean isEulaUpdateRequired() {
        int savedEulaVersion = getEulaVersion();
        int currentEulaVersion = getResources().getInteger(R.integer.eula_version);

        if (savedEulaVersion == 0) {
            return true;
        } else return currentEulaVersion > savedEulaVersion;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getPlaybackMethod() {
        return AppPrefs.getPlaybackMethod(this);
    }

    public void setPushHdd(String pushHdd) {
        PushPrefs.setPushHdd(this, pushHdd);
    }

    public boolean isFirstBoot() {
        return AppPrefs.isFirstBoot(this);
    }

    public DigaApiClient getDigaApiClient() {
        return digaApiClient;
    }

    public String getPushBroadcast() {
        return PushPrefs.getPushBroadcast(this);
    }

    public void setPushPairing(String pushPairing) {
        PushPrefs.setPushPairing(this, pushPairing);
    }

    public void clearDeviceId16Opened(String deviceId) {
        OpenedFlagsStore.clearDeviceId16Opened(this, deviceId);
    }

    public String getCurrentSessionKey() {
        return currentSessionKey;
    }

    public String getPushHdd() {
        return PushPrefs.getPushHdd(this);
    }

    public void setPushRecord(String pushRecord) {
        PushPrefs.setPushRecord(this, pushRecord);
    }

    public void clearPremiumUser() {
        UserSessionStore.clearPremiumUser(this);
    }

    public ThumbnailTaskHandler getThumbnailTaskHandler() {
        return thumbnailTaskHandler;
    }

    public String getPushPairing() {
        return PushPrefs.getPushPairing(this);
    }

    public void setRegId(String regId) {
        AppPrefs.setRegId(this, regId);
    }

    public void clearMemKbn() {
        UserSessionStore.clearMemKbn(this);
    }

    public int getHourHeight() {
        return hourHeight;
    }

    public String getPushRecord() {
        return PushPrefs.getPushRecord(this);
    }

    /**
     * Adds the device to history before storing its id as the renderer pointer, so
     * findRendererItem can later resolve that id from history.
     */
    public void setRendererItem(DeviceRecord device) {
        addHistory(device);
        HistoryStore.setRendererDeviceId(this, device.session.getDeviceId());
    }

    private void addHistory(DeviceRecord item) {
        HistoryStore.addHistory(this, item);
    }

    /**
     * The stored useAndroidKeystore flag picks the path. When it is true, the keystore RSA helper
     * is used; otherwise the DLNAConnect native bridge built in onCreate is used. onCreate sets
     * the flag once when none is stored, and encryptValue makes the same test, so both directions
     * follow the same flag.
     */
    public String decryptValue(String encrypted) {
        if (isUseAndroidKeystore()) {
            return KeystoreRsaHelper.decryptString(encrypted);
        } else {
            return dlnaConnect.decrypt(encrypted);
        }
    }

    public StatusMonitor getStatusMonitor() {
        return statusMonitor;
    }

    public String getRegId() {
        return AppPrefs.getRegId(this);
    }

    /**
     * Same as setRendererItem, but sets the selected-device pointer that findSelectedItem reads.
     */
    public void setSelectedItem(DeviceRecord device) {
        addHistory(device);
        HistoryStore.setSelectedDeviceId(this, device.session.getDeviceId());
    }

    public String decryptDeviceId(String encryptedDeviceId) {
        return DeviceIdStore.decryptDeviceId(this, encryptedDeviceId);
    }

    public boolean isDeviceId16Opened(String deviceId) {
        return OpenedFlagsStore.isDeviceId16Opened(this, deviceId);
    }

    /**
     * Resolves the stored renderer id against a fresh history load. Returns null when no id is
     * stored or when that device is no longer in history.
     */
    public DeviceRecord findRendererItem() {
        String deviceCode = HistoryStore.getRendererDeviceId(this);
        if (deviceCode == null) {
            return null;
        }
        ArrayList<DeviceRecord> items = getItems();
        for (int k = 0; k < items.size(); k++) {
            if (items.get(k).session.getDeviceId().equals(deviceCode)) {
                return items.get(k);
            }
        }

        return null;
    }

    /**
     * Persists the session key. The in-memory currentSessionKey is a separate value.
     */
    public void setSessionKey(String sessionKey) {
        AppPrefs.setSessionKey(this, sessionKey);
    }

    /**
     * Removes each history entry through removeItem, so the selected and renderer pointers are
     * cleared along with the records.
     */
    public void removeAllItems() {
        ArrayList<DeviceRecord> items = getItems();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                removeItem(items.get(i));
            }
        }
    }

    public boolean isDeviceMenuOpened() {
        return OpenedFlagsStore.isDeviceMenuOpened(this);
    }

    /**
     * Works like findRendererItem, but uses the selected-device pointer.
     */
    public DeviceRecord findSelectedItem() {
        String deviceCode = HistoryStore.getSelectedDeviceId(this);
        if (deviceCode == null) {
            return null;
        }

        ArrayList<DeviceRecord> items = getItems();
        for (int k = 0; k < items.size(); k++) {
            if (items.get(k).session.getDeviceId().equals(deviceCode)) {
                return items.get(k);
            }
        }
        return null;
    }

    public void setUseAndroidKeystore(boolean useAndroidKeystore) {
        AppPrefs.setUseAndroidKeystore(this, useAndroidKeystore);
    }

    public void clearCredentials() {
        CredentialStore.clearCredentials(this);
    }

    /**
     * Returns false when no user id has been set or when it equals the "-1" sentinel. Any other
     * string, including an empty one, counts as a user.
     */
    public boolean hasUserId() {
        if (userId == null) {
            return false;
        } else return !defaultUserId.equals(userId);
    }

    public String getSessionKey() {
        return AppPrefs.getSessionKey(this);
    }

    public void setInstallUuid(String uuid) {
        AppPrefs.setUuid(this, uuid);
    }

    /**
     * Deletes the record from history first. It then clears the selected and renderer pointers,
     * but only where they name this record's device id, so neither pointer is left naming a
     * removed device.
     */
    public void removeItem(DeviceRecord item) {
        HistoryStore.removeHistory(this, item);
        String deviceCode = HistoryStore.getSelectedDeviceId(this);
        if (deviceCode != null && item.session.getDeviceId().equals(deviceCode)) {
            HistoryStore.clearSelectedDeviceId(this);
        }
        deviceCode = HistoryStore.getRendererDeviceId(this);
        if (deviceCode != null && item.session.getDeviceId().equals(deviceCode)) {
            HistoryStore.clearRendererDeviceId(this);
        }
    }

    public boolean isActive() {
        return true;
    }

    public boolean isUseAndroidKeystore() {
        return AppPrefs.isUseAndroidKeystore(this);
    }

    public void setWatchLaterList(String watchLaterList) {
        AppPrefs.setWatchLaterList(this, watchLaterList);
    }

    /**
     * Clears both the in-memory key and the stored one-time key.
     */
    public void clearOnetimeKey() {
        currentOnetimeKey = null;
        AppPrefs.clearOnetimeKey(this);
    }

    public boolean isHelpOpened() {
        return OpenedFlagsStore.isHelpOpened(this);
    }

    public String getInstallUuid() {
        return AppPrefs.getUuid(this);
    }

    public void setDeviceId16Opened(String deviceId, boolean isOpened) {
        OpenedFlagsStore.setDeviceId16Opened(this, deviceId, isOpened);
    }

    /**
     * Sets the JVM-wide default CookieHandler to a new in-memory CookieManager. Calling this again
     * replaces the handler, and cookies held by the old one are no longer used.
     */
    public void installCookieHandler() {
        CookieHandler.setDefault(new CookieManager());
    }

    public boolean isInBackground() {
        return inBackground;
    }

    public String getWatchLaterList() {
        return AppPrefs.getWatchLaterList(this);
    }

    public void setDeviceMenuOpened(boolean isOpened) {
        OpenedFlagsStore.setDeviceMenuOpened(this, isOpened);
    }

    public String encryptValue(String text) {
        if (isUseAndroidKeystore()) {
            return KeystoreRsaHelper.encryptString(text);
        } else {
            return dlnaConnect.encrypt(text);
        }
    }

    /**
     * Returns true only when an entry matching uri has an expireDate of exactly "1", as putPair
     * sets it when checked is true. An entry with an empty expireDate gives false.
     */
    public boolean hasPair(String uri) {
        boolean skipDialog = false;
        for (int i = 0; i < pairList.size(); i++) {
            if (pairList.get(i).deviceId.equals(uri) && pairList.get(i).expireDate.equals("1")) {
                skipDialog = true;
                break;
            }
        }
        return skipDialog;
    }

    public void clearRendererItem() {
        HistoryStore.clearRendererDeviceId(this);
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setLocale(Locale.JAPAN);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        startTime = System.currentTimeMillis();
        // A random UUID is generated only on the first run and then persisted, so getAuthKey stays
        // stable across restarts.
        if (getInstallUuid() == null) {
            setInstallUuid(UUID.randomUUID().toString());
        }

        // The keystore decision is made only while no flag is stored yet; after that, the stored
        // choice stands. The flag records whether KeystoreRsaHelper.generateKeyIfMissing reported
        // success.
        if (!hasUseAndroidKeystore()) {
            boolean encryptedNetwork = KeystoreRsaHelper.generateKeyIfMissing(this);
            if (encryptedNetwork) {
                setUseAndroidKeystore(true);
            } else {
                setUseAndroidKeystore(false);
            }
        }

        setLocale(Locale.JAPAN);
        installCookieHandler();

        // Each component receives this Application. The getters return these instances, so any
        // caller running before this point sees null.
        appContext = new AppContext(this);
        networkMonitor = new NetworkMonitor(this);
        dlnaConnect = new DLNAConnect(this);
        dlnaManager = new DlnaManager(this);
        digitalOutDetector = new DigitalOutDetector(this);
        digaApiClient = new DigaApiClient(this);
        dtcpManager = new DtcpManager(this);
        dmrController = new DmrController(this);
        playlogQueue = new PlaylogQueue(this);
        serviceHub = new ServiceHub(this);
        connectionManager = new ConnectionManager(this);
        dlnaPlayerController = new DlnaPlayerController(this);
        thumbnailTaskHandler = new ThumbnailTaskHandler(this);
        deviceScanner = new DeviceScanner(this);
        downloadTaskHandler = new DownloadTaskHandler(this);
        menuBridge = new MenuBridge(this);
        statusMonitor = new StatusMonitor(this);
        loginManager = new LoginManager(this);

        // Pairings start empty in every process, and nothing here reloads them.
        pairList = new ArrayList();

        // Each channel is created only if its id is not registered yet, so settings already on the
        // device are left as they are. The push channel uses default importance and shows a badge.
        // The playback and download channels use minimum importance with no badge and no
        // vibration. All three hide their content on a secure lock screen.
        NotificationManager noticeMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (noticeMgr.getNotificationChannel("MOJ_PUSH_CHANNEL") == null) {
            NotificationChannel channel = new NotificationChannel("MOJ_PUSH_CHANNEL", getString(R.string.notification_push), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            noticeMgr.createNotificationChannel(channel);
        }

        if (noticeMgr.getNotificationChannel("MOJ_PLAY_CHANNEL") == null) {
            NotificationChannel channel = new NotificationChannel("MOJ_PLAY_CHANNEL", getString(R.string.notification_media), NotificationManager.IMPORTANCE_MIN);
            channel.setShowBadge(false);
            channel.enableVibration(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            noticeMgr.createNotificationChannel(channel);
        }

        if (noticeMgr.getNotificationChannel("MOJ_DOWNLOAD_CHANNEL") == null) {
            NotificationChannel channel = new NotificationChannel("MOJ_DOWNLOAD_CHANNEL", getString(R.string.notification_download), NotificationManager.IMPORTANCE_MIN);
            channel.setShowBadge(false);
            channel.enableVibration(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            noticeMgr.createNotificationChannel(channel);
        }

        // Applies AppTheme to the application context itself, not only to activities.
        getApplicationContext().setTheme(R.style.AppTheme);
    }

    /**
     * WorkManager is first asked for in onCreate (DownloadTaskHandler) and initialises itself on
     * demand with this default configuration.
     */
    @Override
    public androidx.work.Configuration getWorkManagerConfiguration() {
        return new androidx.work.Configuration.Builder().build();
    }

    /**
     * Reports whether any keystore choice has been stored, as distinct from the value of that
     * choice. onCreate uses this to make the decision only once.
     */
    public boolean hasUseAndroidKeystore() {
        return AppPrefs.hasUseAndroidKeystore(this);
    }

    public boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Stores the installed versionCode for isUpdateRequired. If the package lookup fails, 0 is
     * stored, which isUpdateRequired later treats as needing an update.
     */
    public void saveVersionCode() {
        int n_ver = 0;
        PackageManager pm = getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(getPackageName(), 0);
            n_ver = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        AppPrefs.setAppVersionCode(this, n_ver);
    }


    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public int getStoredVersionCode() {
        return AppPrefs.getAppVersionCode(this);
    }

    public boolean isPremiumUser() {
        return UserSessionStore.isPremiumUser(this);
    }

    public void setAutoDownloadLastTime(long lastTime) {
        AppPrefs.setAutoDownloadLastTime(this, lastTime);
    }

    public void markEulaAccepted() {
        AppPrefs.setEulaVersion(this, (getResources().getInteger(R.integer.eula_version)));
    }

    public AppContext getAppContext() {
        return appContext;
    }

    public boolean isTablet() {
        return getResources().getBoolean(R.bool.is_tablet);
    }

    public void setAutoDownloadSetting(int autoDownloadSetting) {
        AppPrefs.setAutoDownloadSetting(this, autoDownloadSetting);
    }

    public void setHelpOpened(boolean isOpened) {
        OpenedFlagsStore.setHelpOpened(this, isOpened);
    }

    public LoginManager getLoginManager() {
        return loginManager;
    }

    public long getAutoDownloadLastTime() {
        return AppPrefs.getAutoDownloadLastTime(this);
    }

    public void setBackgroundPlayDuration(int backgroundPlayDuration) {
        AppPrefs.setBackgroundPlayDuration(this, backgroundPlayDuration);
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public DeviceScanner getDeviceScanner() {
        return deviceScanner;
    }

    public int getAutoDownloadSetting() {
        return AppPrefs.getAutoDownloadSetting(this);
    }

    public void setBackgroundPlaySetting(int backgroundPlaySetting) {
        AppPrefs.setBackgroundPlaySetting(this, backgroundPlaySetting);
    }

    public void setMacKey(String macAddress) {
        this.macAddress = macAddress;
    }

    public DLNAConnect getDlnaConnect() {
        return dlnaConnect;
    }

    public int getBackgroundPlayDuration() {
        return AppPrefs.getBackgroundPlayDuration(this);
    }

    public void setBufferSec(int bufferSec) {
        AppPrefs.setBufferSec(this, bufferSec);
    }

    public void setPremiumUser(boolean premiumUser) {
        UserSessionStore.setPremiumUser(this, premiumUser);
    }

    public DlnaManager getDlnaManager() {
        return dlnaManager;
    }

    public int getBackgroundPlaySetting() {
        return AppPrefs.getBackgroundPlaySetting(this);
    }

    public void setBufferSecDefault(int bufferSecDefault) {
        AppPrefs.setBufferSecDefault(this, bufferSecDefault);
    }

    public void setMemKbn(String memKbn) {
        UserSessionStore.setMemKbn(this, memKbn);
    }

    public DtcpManager getDtcpManager() {
        return dtcpManager;
    }

    public int getBufferSec() {
        return AppPrefs.getBufferSec(this);
    }

    public void saveCredentials(String username, String password) {
        CredentialStore.saveCredentials(this, username, password);
    }

    /**
     * Changes only appMode; isSingleMode does not read it.
     */
    public void setModeSingle() {
        appMode = MODE_SINGLE;
    }

    /**
     * Buffer length in seconds that refreshDeviceState enforces as both the default and the
     * current value.
     */
    public int getDefaultBufferSec() {
        return 4;
    }

    public int getBufferSecDefault() {
        return AppPrefs.getBufferSecDefault(this);
    }

    public void setDetailGuide(boolean detailGuide) {
        AppPrefs.setDetailGuide(this, detailGuide);
    }

    public void setModeNormal() {
        appMode = MODE_NORMAL;
    }

    public String getPrimaryMethod() {
        return primaryMethod;
    }

    public String getPassword() {
        return CredentialStore.getPassword(this);
    }

    public void setDeviceCapabilityList(String deviceCapabilityList) {
        DeviceCapabilityStore.setDeviceCapabilityList(this, deviceCapabilityList);
    }

    /**
     * inBackground is set and cleared only by setInBackground and clearInBackground. Nothing in
     * this class changes it on its own.
     */
    public void setInBackground() {
        inBackground = true;
    }

    public float getScreenDensity() {
        Display display = ((WindowManager) this.getApplicationContext()
                .getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        return displayMetrics.density;
    }

    public String getUsername() {
        return CredentialStore.getUsername(this);
    }

    /**
     * Adds the record to history without touching the selected or renderer pointers.
     */
    public void addItem(DeviceRecord item) {
        addHistory(item);
    }

    public void setCurrentOnetimeKey(String onetimeKey) {
        currentOnetimeKey = onetimeKey;
    }
}
