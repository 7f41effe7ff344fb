// Stand-in for the cloud service, which can't be reached from here: tests and the start run it on this machine.
// Makes the self-signed certificate of its HTTPS port at run time with the JDK's keytool.
package standin.cloud;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A key store holding a fresh self-signed certificate for 127.0.0.1 and localhost, and a trust
 * store holding only that certificate, both in a new temporary folder.
 */
public final class TlsKeys {

    /** Password of both stores. */
    public static final String PASSWORD = "standin";

    /** The key store (PKCS12) the HTTPS port serves from. */
    public final File keyStore;
    /** The trust store (PKCS12) a client uses to trust the HTTPS port. */
    public final File trustStore;

    private TlsKeys(File keyStore, File trustStore) {
        this.keyStore = keyStore;
        this.trustStore = trustStore;
    }

    private static TlsKeys shared;

    /** The stores of this JVM, made on the first call (keytool takes a few seconds). */
    public static synchronized TlsKeys shared() throws Exception {
        if (shared == null) {
            shared = create();
        }
        return shared;
    }

    /** Runs keytool three times: make the key pair, export its certificate, import it as trusted. */
    public static TlsKeys create() throws Exception {
        File dir = Files.createTempDirectory("standin-tls").toFile();
        File ks = new File(dir, "server.p12");
        File cert = new File(dir, "server.cer");
        File ts = new File(dir, "trust.p12");
        keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1,dns:localhost",
                "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool("-exportcert", "-alias", "standin", "-keystore", ks.getPath(), "-storetype", "PKCS12",
                "-storepass", PASSWORD, "-file", cert.getPath());
        keytool("-importcert", "-noprompt", "-alias", "standin", "-file", cert.getPath(),
                "-keystore", ts.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        return new TlsKeys(ks, ts);
    }

    private static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        byte[] out = p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + new String(out));
        }
    }

    /**
     * A TLS context serving the key store's certificate, from the JDK's own provider (a test
     * runtime may put another provider first).
     */
    public SSLContext serverContext() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(store, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /**
     * Points this JVM's default trust (javax.net.ssl.trustStore*) at the trust store, so the app's
     * HTTPS connections accept the stand-in's certificate.
     */
    public void installAsDefaultTrust() {
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
    }
}
