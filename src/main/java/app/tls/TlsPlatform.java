package app.tls;

import android.annotation.SuppressLint;
import android.os.Build;
import android.security.NetworkSecurityPolicy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

import k8.y_2;

import p7.n_2;

import u8.k_2;

public final class TlsPlatform extends t8.j_2 {
    public static final Factory factory;
    private static final boolean cleartextCheckSupported;
    private final List socketAdapters;

    static {
        factory = new Factory(null);

        int apiSupported;

        // Computed once at class load. Requires both t8.j_2.a.h() and SDK 29 or later.
        if (t8.j_2.a.h() && Build.VERSION.SDK_INT >= 29) {
            apiSupported = 1;
        } else {
            apiSupported = 0;
        }

        cleartextCheckSupported = (apiSupported != 0);
    }

    public TlsPlatform() {
        // Adapters are kept only if b() is true at construction. Order matters: e() and g() use
        // the first adapter whose a(socket) is true.
        Iterable allAdapters = n_2.k(new k_2[]{u8.a_2.a.a(), new u8.j_2(u8.f_2.f.d()), new u8.j_2(u8.i_2.a.a()), new u8.j_2(u8.g_2.a.a())});
        ArrayList filteredAdapters = new ArrayList();

        Iterator iterator = allAdapters.iterator();
        while (iterator.hasNext()) {
            Object element = iterator.next();
            if (((k_2) element).b()) {
                filteredAdapters.add(element);
            }
        }

        this.socketAdapters = filteredAdapters;
    }

    public static final boolean isSupported() {
        return cleartextCheckSupported;
    }

    @Override
    public w8.c_2 c(X509TrustManager trustManager) {
        b8.k_2.e(trustManager, "trustManager");

        // Falls back to the superclass when u8.b_2.d.a returns null.
        w8.c_2 certCleaner = u8.b_2.d.a(trustManager);

        if (certCleaner == null) {
            certCleaner = super.c(trustManager);
        }

        return certCleaner;
    }

    @Override
    public void e(SSLSocket socket, String hostname, List<? extends y_2> protocols) {
        b8.k_2.e(socket, "sslSocket");
        b8.k_2.e(protocols, "protocols");

        Iterator iterator = this.socketAdapters.iterator();
        Object adapter = null;
        while (true) {
            boolean hasNext = iterator.hasNext();

            if (!hasNext) {
                break;
            }

            Object current = iterator.next();

            if (((k_2) current).a(socket)) {
                adapter = current;
                break;
            }
        }

        // If no adapter claims the socket, nothing is configured.
        k_2 socketAdapter = (k_2) adapter;
        if (socketAdapter != null) {
            socketAdapter.d(socket, hostname, protocols);
        }
    }

    @Override
    public String g(SSLSocket socket) {
        b8.k_2.e(socket, "sslSocket");

        Iterator iterator = this.socketAdapters.iterator();
        Object adapter = null;
        while (true) {
            boolean hasNext = iterator.hasNext();

            if (!hasNext) {
                break;
            }

            Object current = iterator.next();

            if (((k_2) current).a(socket)) {
                adapter = current;
                break;
            }
        }

        // With no matching adapter, g() returns null.
        k_2 socketAdapter = (k_2) adapter;

        String selectedProtocol = null;
        if (socketAdapter != null) {
            selectedProtocol = socketAdapter.c(socket);
        }

        return selectedProtocol;
    }

    @Override
    @SuppressLint({"NewApi"})
    public boolean i(String hostname) {
        b8.k_2.e(hostname, "hostname");

        NetworkSecurityPolicy policy = NetworkSecurityPolicy.getInstance();
        return policy.isCleartextTrafficPermitted(hostname);
    }

    public static final class Factory {
        private Factory() {
        }

        /**
         * The argument is ignored; the static initializer passes null.
         */
        public Factory(b8.g_2 marker) {
            this();
        }

        /**
         * Returns null when isPlatformSupported() is false.
         */
        public final t8.j_2 buildIfSupported() {
            t8.j_2 platform;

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
