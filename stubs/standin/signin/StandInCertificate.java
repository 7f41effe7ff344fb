// Stand-in TLS certificate for the HTTPS stand-ins on 127.0.0.1, and the test JVM's trust in it.
package standin.signin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The self-signed certificate of the HTTPS stand-ins on this machine (127.0.0.1 and localhost).
 * The JDK has no public API that builds certificates, so the key pair and certificate are made by
 * the JDK's keytool into a temporary PKCS12 file, once per JVM (the file's path is kept in the
 * system property "standin.keystore", so every Robolectric sandbox shares one certificate).
 */
public final class StandInCertificate {
    /** Password of the key store and of the trust store written by trustInThisJvm(). */
    public static final String PASSWORD = "changeit";
    private static final String ALIAS = "standin";
    private static final String KEYSTORE_PROPERTY = "standin.keystore";

    private final File keyStoreFile;
    private final KeyStore keyStore;

    private StandInCertificate(File keyStoreFile) throws IOException, GeneralSecurityException {
        this.keyStoreFile = keyStoreFile;
        this.keyStore = load(keyStoreFile, "PKCS12", PASSWORD.toCharArray());
    }

    /**
     * Returns this JVM's stand-in certificate, running keytool the first time.
     */
    public static synchronized StandInCertificate get() throws IOException, GeneralSecurityException {
        String path = System.getProperty(KEYSTORE_PROPERTY);
        if (path != null && new File(path).isFile()) {
            return new StandInCertificate(new File(path));
        }
        File dir = Files.createTempDirectory("standin-tls").toFile();
        File file = new File(dir, "standin.p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "30", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD, "-noprompt")
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        try {
            if (process.waitFor() != 0 || !file.isFile()) {
                throw new IOException("keytool failed: " + output);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("keytool was interrupted", e);
        }
        System.setProperty(KEYSTORE_PROPERTY, file.getPath());
        return new StandInCertificate(file);
    }

    public X509Certificate getCertificate() throws GeneralSecurityException {
        return (X509Certificate) keyStore.getCertificate(ALIAS);
    }

    public File getKeyStoreFile() {
        return keyStoreFile;
    }

    /**
     * A server-side TLS context that presents this certificate.
     */
    public SSLContext serverContext() throws GeneralSecurityException {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS", tlsProvider());
        context.init(keyManagers.getKeyManagers(), null, null);
        return sslReady(context);
    }

    /**
     * Makes this JVM's default trust accept the certificate besides the usual CAs. It writes a
     * trust store holding the JVM's current CAs and this certificate and points the
     * javax.net.ssl.trustStore properties at it: every TrustManagerFactory initialised with the
     * default key store after this reads it, which is how OkHttp (Auth0's DefaultClient) builds its
     * trust when the OkHttpClient is built, so call this before the app creates its Auth0 client.
     * It also sets a context trusting the same store as SSLContext's default and as
     * HttpsURLConnection's default socket factory, for HttpsURLConnection users that already made
     * their first TLS connection.
     */
    public void trustInThisJvm() throws IOException, GeneralSecurityException {
        X509Certificate certificate = getCertificate();
        String current = System.getProperty("javax.net.ssl.trustStore");
        File base = current != null ? new File(current)
                : new File(System.getProperty("java.home"), "lib" + File.separator + "security" + File.separator + "cacerts");
        String password = System.getProperty("javax.net.ssl.trustStorePassword");
        KeyStore trusted = load(base, System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType()),
                password != null ? password.toCharArray() : null);
        trusted.setCertificateEntry("standin-" + certificate.getSerialNumber().toString(16), certificate);
        File file = new File(keyStoreFile.getParentFile(), "trust-" + System.nanoTime() + ".p12");
        KeyStore written = KeyStore.getInstance("PKCS12");
        written.load(null, null);
        for (String alias : Collections.list(trusted.aliases())) {
            if (trusted.isCertificateEntry(alias)) {
                written.setCertificateEntry(alias, trusted.getCertificate(alias));
            }
        }
        try (OutputStream out = new FileOutputStream(file)) {
            written.store(out, PASSWORD.toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(written);
        SSLContext context = SSLContext.getInstance("TLS", tlsProvider());
        context.init(null, trustManagers.getTrustManagers(), null);
        SSLContext.setDefault(sslReady(context));
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    /**
     * Conscrypt when it is the installed first provider (Robolectric puts it first before each
     * test), else the JDK's SunJSSE. With Conscrypt first the JDK's own TLS can no longer set
     * itself up (SunJSSE fails to make its EC groups through Conscrypt), so a SunJSSE context is
     * made to set itself up at once (sslReady) while the JDK's providers still come first.
     */
    private static Provider tlsProvider() {
        Provider first = Security.getProviders()[0];
        return "Conscrypt".equals(first.getName()) ? first : Security.getProvider("SunJSSE");
    }

    /**
     * Creates one engine, which makes the provider set up its TLS classes now.
     */
    private static SSLContext sslReady(SSLContext context) {
        context.createSSLEngine();
        return context;
    }

    private static KeyStore load(File file, String type, char[] password) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance(type);
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, password);
        }
        return store;
    }
}
