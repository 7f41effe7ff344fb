/*
 * Encrypts and decrypts strings with an RSA key pair held in the Android Keystore under the alias
 * MOJ_ALIAS. generateKeyIfMissing creates the pair when keyExists finds no alias. encryptString
 * uses the public key from the entry's certificate and decryptString the private key, both through
 * an RSA/NONE/PKCS1 cipher. Base64 with NO_WRAP is the text form. Without the key,
 * getPrivateKeyEntry returns null and both operations return null, so the key must be generated
 * before use.
 */
package app.prefs;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.RSAKeyGenParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

// Android Keystore の RSA 鍵で文字列を暗号化・復号するクラス
public class KeystoreRsaHelper {
    /**
     * Returns true only when a new pair was generated by this call. It returns false both when the
     * key already exists and when generation fails, so false alone does not show whether a key is
     * available.
     */
    public static boolean generateKeyIfMissing(Context context){
        if (!keyExists()){
            try{
                generateKeyPair();
                return true;
            }catch (Exception e){
                return false;
            }
        }
        return false;
    }

    /**
     * KeyGenParameterSpec is available from API 23, which the annotation marks. Checked exceptions
     * are rethrown as RuntimeException, which generateKeyIfMissing catches.
     */
    @TargetApi(Build.VERSION_CODES.M)
    static void generateKeyPair(){
        try {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            // Requests a 2048-bit modulus with public exponent F4 (65537). The key may only
            // encrypt and decrypt with PKCS#1 padding and needs no user authentication.
            keyPairGenerator.initialize(new KeyGenParameterSpec.Builder("MOJ_ALIAS",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setAlgorithmParameterSpec(new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4))
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA384, KeyProperties.DIGEST_SHA512)
                    .setUserAuthenticationRequired(false)
                    .build());
            keyPairGenerator.generateKeyPair();
        } catch (NoSuchProviderException|NoSuchAlgorithmException|InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e);
        }
    }

    public static String decryptString(String string) {
        try {
            KeyStore.PrivateKeyEntry privateKeyEntry = getPrivateKeyEntry("MOJ_ALIAS");
            PrivateKey key = privateKeyEntry.getPrivateKey();
            Cipher cipher = createCipher();
            cipher.init(Cipher.DECRYPT_MODE, key);
            // With a 2048-bit key the input must decode to 256 bytes. Malformed Base64 or text
            // made with another key makes doFinal throw, and null is returned.
            return new String(cipher.doFinal(Base64.decode(string, Base64.NO_WRAP)));
        } catch (Exception e) {
            return null;
        }
    }

    public static String encryptString(String string) {
        try {
            KeyStore.PrivateKeyEntry privateKeyEntry = getPrivateKeyEntry("MOJ_ALIAS");
            PublicKey key = privateKeyEntry.getCertificate().getPublicKey();
            Cipher cipher = createCipher();
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // PKCS#1 v1.5 padding limits plaintext to 245 bytes for a 2048-bit key (256 minus 11).
            // Longer strings make doFinal throw, and null is returned.
            return Base64.encodeToString(cipher.doFinal(string.getBytes()), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher createCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        // Builds "RSA/NONE/PKCS1Padding", the padding the key was generated to allow; a different
        // padding would fail at init.
        return Cipher.getInstance(String.format("%s/%s/%s",
                KeyProperties.KEY_ALGORITHM_RSA,
                "NONE",
                KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1));
    }

    private static KeyStore.PrivateKeyEntry getPrivateKeyEntry(String keyAlias){
        try{
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // load(null) initialises the AndroidKeyStore, which takes no stream or password.
            keyStore.load(null);
            KeyStore.Entry entry=keyStore.getEntry(keyAlias,null);
            if(entry==null)
                return null;
            // An alias that holds some other kind of entry also yields null, so callers treat it
            // the same as a missing key.
            if(!(entry instanceof KeyStore.PrivateKeyEntry))
                return null;
            return (KeyStore.PrivateKeyEntry) entry;
        }catch (Exception e){
            return null;
        }
    }

    public static boolean keyExists(){
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (keyStore.containsAlias("MOJ_ALIAS"))
                return true;
        } catch (Exception e) {
        }
        return false;
    }

}
