package app.config;

/**
 * The app's server addresses, ids and stage. Each value is a system property, so a run points the app
 * at the server it is given; unset, the addresses point at this machine.
 */
public final class AppConfig {

    /** System property holding the base of the app's API and portal pages; must end with '/'. */
    public static final String PROP_BASE_URL = "app.config.baseUrl";
    /** System property holding the HTTPS base (ads); must end with '/'. */
    public static final String PROP_SECURE_BASE_URL = "app.config.secureBaseUrl";
    /** Prefix of the system properties that override one value each (e.g. "app.config.helpUrl"). */
    private static final String PROP_PREFIX = "app.config.";

    private static final String DEFAULT_BASE_URL = "http://127.0.0.1:18080/";
    private static final String DEFAULT_SECURE_BASE_URL = "https://127.0.0.1:18443/";

    private AppConfig() {
    }

    /** Returns the setting {@code name}, or {@code def} when it is unset. */
    private static String get(String name, String def) {
        return System.getProperty(PROP_PREFIX + name, def);
    }

    /** Base of the portal pages; push URLs must start with it. */
    public static String getBaseUrl() {
        return System.getProperty(PROP_BASE_URL, DEFAULT_BASE_URL);
    }

    /** Base of the sign-in, policy and pairing APIs. */
    public static String getSerialId() {
        return get("authBaseUrl", getBaseUrl());
    }

    /** Base of the recorder-list, status and programme APIs. */
    public static String getOsVersion() {
        return get("apiBaseUrl", getBaseUrl());
    }

    /** Base of the account migration login API. */
    public static String getBuildId() {
        return get("pmcBaseUrl", getBaseUrl());
    }

    /** HTTPS base of the ads API. */
    public static String getDeviceModel() {
        return System.getProperty(PROP_SECURE_BASE_URL, DEFAULT_SECURE_BASE_URL);
    }

    /** Base of the Katana id and seed service (HTTPS); must end with '/'. */
    public static String getKatanaUrl() {
        return get("katanaUrl", getDeviceModel() + "katana/");
    }

    /** Vendor id sent with the programme requests. */
    public static String getVendorId() {
        return get("vendorId", "");
    }

    /** Product id of this app. */
    public static String getProductId() {
        return get("productId", "");
    }

    /** The build stage: "PRODUCT", "STAGING" or "DEVELOP". */
    public static String getStage() {
        return get("stage", "PRODUCT");
    }

    /** Help page. */
    public static String getHelpUrl() {
        return get("helpUrl", getBaseUrl() + "help/");
    }

    /** Support page. */
    public static String getSupportUrl() {
        return get("supportUrl", getBaseUrl() + "support/");
    }

    /** Service page (account settings). */
    public static String getServiceUrl() {
        return get("serviceUrl", getBaseUrl() + "service/");
    }

    /** Service page of the staging server. */
    public static String getServiceStageUrl() {
        return get("serviceStageUrl", getServiceUrl());
    }

    /** Information page. */
    public static String getInfoPageUrl() {
        return get("infoPageUrl", getBaseUrl() + "info/");
    }

    /** Member site (id request). */
    public static String getMemberSiteUrl() {
        return get("memberSiteUrl", getBaseUrl() + "member/");
    }

    /** Demo page. */
    public static String getDemoUrl() {
        return get("demoUrl", getBaseUrl() + "demo/");
    }

    /** First page of the demo. */
    public static String getDemoStartUrl() {
        return get("demoStartUrl", getDemoUrl());
    }

    /** Tutorial page. */
    public static String getTutorialUrl() {
        return get("tutorialUrl", getBaseUrl() + "tutorial/");
    }

    /** Playback tutorial page. */
    public static String getPlayBackTutorialUrl() {
        return get("playBackTutorialUrl", getTutorialUrl());
    }

    /** Store page of this app. */
    public static String getStoreUrl() {
        return get("storeUrl", getBaseUrl() + "store/");
    }
}
