// A host-side stand-in for the Android keystore, which Robolectric has not: a JCA provider for tests.
package standin.keystore;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.io.ByteArrayInputStream;
import java.util.Date;
import java.util.Enumeration;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

/**
 * A host-side stand-in for the Android keystore, which Robolectric does not have. It registers the
 * JCA type "AndroidKeyStore" for KeyStore, KeyPairGenerator (RSA) and KeyGenerator (AES), the
 * algorithms the app's CompatibilityCheck and Auth0's SecureCredentialsManager ask it for. Keys
 * are generated here as the real keystore would (RSA with a self-signed certificate, AES of the
 * spec's size) and kept under the spec's alias in an in-memory PKCS12 key store; encryption itself
 * stays with the callers' ciphers. Tests call install() before the app's first keystore use.
 */
public final class AndroidKeyStoreProvider extends Provider {
    /** The provider and key store type name the app and the SDK ask for. */
    public static final String NAME = "AndroidKeyStore";

    /** Protects the entries of the in-memory PKCS12 store; the real keystore asks for none. */
    private static final char[] ENTRY_PASSWORD = "standin".toCharArray();

    /** The store every KeyStore instance and generator of the installed provider shares. */
    private static KeyStore entries;

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Host-side stand-in for the Android keystore");
        put("KeyStore." + NAME, KeyStoreImpl.class.getName());
        put("KeyPairGenerator.RSA", RsaKeyPairGenerator.class.getName());
        put("KeyGenerator.AES", AesKeyGenerator.class.getName());
    }

    /**
     * Registers a fresh provider with an empty store, replacing one installed before (for example
     * by an earlier test in another class loader).
     */
    public static synchronized void install() {
        try {
            entries = KeyStore.getInstance("PKCS12");
            entries.load(null, null);
        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException e) {
            throw new IllegalStateException(e);
        }
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    static synchronized KeyStore entries() {
        if (entries == null) {
            throw new IllegalStateException("AndroidKeyStoreProvider.install() was not called");
        }
        return entries;
    }

    private static KeyStore.PasswordProtection protection() {
        return new KeyStore.PasswordProtection(ENTRY_PASSWORD);
    }

    /**
     * The "AndroidKeyStore" key store: entries are read without a password, as on a device.
     */
    public static final class KeyStoreImpl extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
            try {
                return entries().getKey(alias, ENTRY_PASSWORD);
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
            KeyStore store = entries();
            if (!store.containsAlias(alias)) {
                return null;
            }
            return store.isCertificateEntry(alias) ? store.getEntry(alias, null) : store.getEntry(alias, protection());
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            try {
                return entries().getCertificateChain(alias);
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            try {
                return entries().getCertificate(alias);
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            try {
                return entries().getCreationDate(alias);
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            entries().setKeyEntry(alias, key, ENTRY_PASSWORD, chain);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Only keys, not encoded keys, are kept here.");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            entries().setCertificateEntry(alias, cert);
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            entries().deleteEntry(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            try {
                return entries().aliases();
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            try {
                return entries().containsAlias(alias);
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public int engineSize() {
            try {
                return entries().size();
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            try {
                return entries().isKeyEntry(alias);
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            try {
                return entries().isCertificateEntry(alias);
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            try {
                return entries().getCertificateAlias(cert);
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            // The store lives in memory only, as the device keystore needs no file.
        }

        /**
         * Loading opens the shared in-memory store; there is nothing to read.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            entries();
        }
    }

    /**
     * RSA key pairs for a KeyGenParameterSpec or the older KeyPairGeneratorSpec: the pair is
     * stored under the spec's alias with a self-signed certificate of the spec's subject, serial
     * number and validity, and returned.
     */
    public static final class RsaKeyPairGenerator extends KeyPairGeneratorSpi {
        private String alias;
        private int keySize = 2048;
        private X500Principal subject;
        private BigInteger serial;
        private Date notBefore;
        private Date notAfter;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new IllegalArgumentException("The Android keystore needs a KeyGenParameterSpec.");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (params instanceof KeyGenParameterSpec) {
                KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
                alias = spec.getKeystoreAlias();
                keySize = spec.getKeySize() > 0 ? spec.getKeySize() : 2048;
                subject = spec.getCertificateSubject();
                serial = spec.getCertificateSerialNumber();
                notBefore = spec.getCertificateNotBefore();
                notAfter = spec.getCertificateNotAfter();
            } else if (params instanceof KeyPairGeneratorSpec) {
                KeyPairGeneratorSpec spec = (KeyPairGeneratorSpec) params;
                alias = spec.getKeystoreAlias();
                keySize = spec.getKeySize() > 0 ? spec.getKeySize() : 2048;
                subject = spec.getSubjectDN();
                serial = spec.getSerialNumber();
                notBefore = spec.getStartDate();
                notAfter = spec.getEndDate();
            } else {
                throw new InvalidAlgorithmParameterException("Unsupported parameter: " + params);
            }
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                generator.initialize(keySize);
                KeyPair pair = generator.generateKeyPair();
                X509Certificate certificate = selfSign(pair, subject, serial, notBefore, notAfter);
                entries().setKeyEntry(alias, pair.getPrivate(), ENTRY_PASSWORD, new Certificate[]{certificate});
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException("The stand-in keystore could not make the RSA key pair.", e);
            }
        }
    }

    /**
     * AES keys for a KeyGenParameterSpec: the key is stored under the spec's alias and returned.
     */
    public static final class AesKeyGenerator extends KeyGeneratorSpi {
        private String alias;
        private int keySize = 256;
        private SecureRandom random = new SecureRandom();

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalArgumentException("The Android keystore needs a KeyGenParameterSpec.");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("Unsupported parameter: " + params);
            }
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            alias = spec.getKeystoreAlias();
            keySize = spec.getKeySize() > 0 ? spec.getKeySize() : 256;
            if (random != null) {
                this.random = random;
            }
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new IllegalArgumentException("The Android keystore needs a KeyGenParameterSpec.");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[keySize / 8];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            try {
                entries().setEntry(alias, new KeyStore.SecretKeyEntry(key), protection());
            } catch (KeyStoreException e) {
                throw new IllegalStateException("The stand-in keystore could not keep the AES key.", e);
            }
            return key;
        }
    }

    /**
     * A self-signed X.509 certificate (SHA256withRSA) for the pair, as the device keystore makes
     * for every generated key pair.
     */
    static X509Certificate selfSign(KeyPair pair, X500Principal subject, BigInteger serial, Date notBefore, Date notAfter) throws Exception {
        long now = System.currentTimeMillis();
        X500Name name = X500Name.getInstance(subject != null ? subject.getEncoded() : new X500Principal("CN=fake").getEncoded());
        AlgorithmIdentifier signatureAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        V3TBSCertificateGenerator tbsGenerator = new V3TBSCertificateGenerator();
        tbsGenerator.setSerialNumber(new ASN1Integer(serial != null ? serial : BigInteger.ONE));
        tbsGenerator.setSignature(signatureAlgorithm);
        tbsGenerator.setIssuer(name);
        tbsGenerator.setSubject(name);
        tbsGenerator.setStartDate(new Time(notBefore != null ? notBefore : new Date(now)));
        tbsGenerator.setEndDate(new Time(notAfter != null ? notAfter : new Date(now + 3650L * 86400000L)));
        tbsGenerator.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()));
        TBSCertificate tbs = tbsGenerator.generateTBSCertificate();
        Signature signature = Signature.getInstance("SHA256withRSA", "SunRsaSign");
        signature.initSign(pair.getPrivate());
        signature.update(tbs.getEncoded());
        ASN1EncodableVector certificate = new ASN1EncodableVector();
        certificate.add(tbs);
        certificate.add(signatureAlgorithm);
        certificate.add(new DERBitString(signature.sign()));
        byte[] encoded = new DERSequence(certificate).getEncoded();
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
    }
}
