package app.config;

/**
 * Fixed values of the cloud API requests.
 */
public final class ApiConstants {

    /** Value sent for each push-notification flag when the registration is cleared ("off"). */
    public static final String DEFAULT_VALUE = "0";

    private ApiConstants() {
    }
}
