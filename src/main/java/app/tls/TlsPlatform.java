/*
 * Supplies OkHttp with an Android Platform for API 29 and later. TLS socket configuration and
 * negotiated-protocol lookup go to the first supported socket adapter that claims the socket.
 * Certificate chain cleaning prefers Android's cleaner, and cleartext checks defer to the system
 * NetworkSecurityPolicy. The adapter list is filtered once per instance and support is decided
 * once per class load. Factory.buildIfSupported returns a new instance only when that check
 * passed, and null otherwise.
 */
package app.tls;

import android.annotation.SuppressLint;
import android.os.Build;
import android.security.NetworkSecurityPolicy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.Protocol;
import okhttp3.internal.platform.Platform;
import okhttp3.internal.platform.android.Android10SocketAdapter;
import okhttp3.internal.platform.android.AndroidCertificateChainCleaner;
import okhttp3.internal.platform.android.AndroidSocketAdapter;
import okhttp3.internal.platform.android.BouncyCastleSocketAdapter;
import okhttp3.internal.platform.android.ConscryptSocketAdapter;
import okhttp3.internal.platform.android.DeferredSocketAdapter;
import okhttp3.internal.platform.android.SocketAdapter;
import okhttp3.internal.tls.CertificateChainCleaner;

public final class TlsPlatform extends Platform {
    /**
     * Shared Factory; its buildIfSupported() reads cleartextCheckSupported only when called, after
     * this initializer has set it.
     */
    public static final Factory factory;
    /**
     * True exactly when Platform.Companion.isAndroid() holds and SDK_INT is 29 or more; Factory
     * uses it to decide whether to build this platform at all.
     */
    private static final boolean cleartextCheckSupported;
    /**
     * Holds the adapters that reported isSupported() at construction, in preference order. When it
     * is empty, configureTlsExtensions does nothing and getSelectedProtocol returns null.
     */
    private final List socketAdapters;

    static {
        factory = new Factory(null);

        int apiSupported;

        // Computed once at class load. Requires both Platform.Companion.isAndroid() and SDK 29 or later.
        if (Platform.Companion.isAndroid() && Build.VERSION.SDK_INT >= 29) {
            apiSupported = 1;
        } else {
            apiSupported = 0;
        }

        cleartextCheckSupported = (apiSupported != 0);
    }

    public TlsPlatform() {
        // Adapters are kept only if isSupported() is true at construction. Order matters:
        // configureTlsExtensions() and getSelectedProtocol() use the first adapter whose
        // matchesSocket(socket) is true.
        Iterable allAdapters = CollectionsKt.<SocketAdapter>listOfNotNull(new SocketAdapter[]{Android10SocketAdapter.Companion.buildIfSupported(), new DeferredSocketAdapter(AndroidSocketAdapter.Companion.getPlayProviderFactory()), new DeferredSocketAdapter(ConscryptSocketAdapter.Companion.getFactory()), new DeferredSocketAdapter(BouncyCastleSocketAdapter.Companion.getFactory())});
        ArrayList filteredAdapters = new ArrayList();

        Iterator iterator = allAdapters.iterator();
        while (iterator.hasNext()) {
            Object element = iterator.next();
            if (((SocketAdapter) element).isSupported()) {
                filteredAdapters.add(element);
            }
        }

        this.socketAdapters = filteredAdapters;
    }

    public static final boolean isSupported() {
        return cleartextCheckSupported;
    }

    @Override
    public CertificateChainCleaner buildCertificateChainCleaner(X509TrustManager trustManager) {
        // A null trustManager throws NullPointerException before either cleaner is tried.
        Intrinsics.checkNotNullParameter(trustManager, "trustManager");

        // Falls back to the superclass when AndroidCertificateChainCleaner's buildIfSupported returns
        // null.
        CertificateChainCleaner certCleaner = AndroidCertificateChainCleaner.Companion.buildIfSupported(trustManager);

        if (certCleaner == null) {
            certCleaner = super.buildCertificateChainCleaner(trustManager);
        }

        return certCleaner;
    }

    @Override
    public void configureTlsExtensions(SSLSocket socket, String hostname, List<Protocol> protocols) {
        Intrinsics.checkNotNullParameter(socket, "sslSocket");
        Intrinsics.checkNotNullParameter(protocols, "protocols");

        Iterator iterator = this.socketAdapters.iterator();
        Object adapter = null;
        while (true) {
            boolean hasNext = iterator.hasNext();

            if (!hasNext) {
                break;
            }

            Object current = iterator.next();

            if (((SocketAdapter) current).matchesSocket(socket)) {
                adapter = current;
                break;
            }
        }

        SocketAdapter socketAdapter = (SocketAdapter) adapter;
        if (socketAdapter != null) {
            socketAdapter.configureTlsExtensions(socket, hostname, protocols);
        }
    }

    @Override
    public String getSelectedProtocol(SSLSocket socket) {
        Intrinsics.checkNotNullParameter(socket, "sslSocket");

        Iterator iterator = this.socketAdapters.iterator();
        Object adapter = null;
        while (true) {
            boolean hasNext = iterator.hasNext();

            if (!hasNext) {
                break;
            }

            Object current = iterator.next();

            if (((SocketAdapter) current).matchesSocket(socket)) {
                adapter = current;
                break;
            }
        }

        // With no matching adapter, getSelectedProtocol() returns null.
        SocketAdapter socketAdapter = (SocketAdapter) adapter;

        String selectedProtocol = null;
        if (socketAdapter != null) {
            selectedProtocol = socketAdapter.getSelectedProtocol(socket);
        }

        return selectedProtocol;
    }

    @Override
    @SuppressLint({"NewApi"})
    public boolean isCleartextTrafficPermitted(String hostname) {
        Intrinsics.checkNotNullParameter(hostname, "hostname");

        // Answers from the app's network security configuration for this host.
        NetworkSecurityPolicy policy = NetworkSecurityPolicy.getInstance();
        return policy.isCleartextTrafficPermitted(hostname);
    }

    public static final class Factory {
        private Factory() {
        }

        /**
         * Public constructor that the static initializer calls with a null marker; the marker is
         * ignored.
         */
        public Factory(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Each supported call constructs a new TlsPlatform and filters its adapter list again; it
         * returns null when the class-load check failed.
         */
        public final Platform buildIfSupported() {
            Platform platform;

            if (this.isPlatformSupported()) {
                platform = new TlsPlatform();
            } else {
                platform = null;
            }

            return platform;
        }

        public final boolean isPlatformSupported() {
            return TlsPlatform.isSupported();
        }
    }
}
