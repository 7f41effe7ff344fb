package ssl;

/**
 * Hands the P2P stack the TLS key store material it opens its relay sessions with. The material
 * belongs to the installation, not to this code: each value is a system property, and an unset
 * one gives an empty array.
 */
public final class SslKeyStoreFactory {

    /** System property holding the key store notice (the key store's own text). */
    public static final String PROP_NOTICE = "ssl.keystore.notice";
    /** System property holding the key store password. */
    public static final String PROP_PASSWORD = "ssl.keystore.password";

    private SslKeyStoreFactory() {
    }

    /**
     * @return the key store notice as UTF-8 bytes
     */
    public static byte[] getNotice() {
        return System.getProperty(PROP_NOTICE, "").getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * @return the key store password as UTF-8 bytes
     */
    public static byte[] getPassword() {
        return System.getProperty(PROP_PASSWORD, "").getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }
}
