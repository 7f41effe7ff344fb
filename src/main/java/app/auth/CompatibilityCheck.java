package app.auth;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.auth0.android.authentication.storage.Storage;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts small values with an AES key of its own. That key is kept in the given
 * storage, wrapped by a key held in the Android keystore under the given alias, so helpers that
 * share an alias but not a storage encrypt independently of each other.
 */
public class CompatibilityCheck {
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH = 128;

    private final Storage storage;
    private final String keyAlias;

    public CompatibilityCheck(Context context, Storage storage, String keyAlias) {
        this.storage = storage;
        this.keyAlias = keyAlias;
    }

    /**
     * Returns the random IV followed by the cipher text of the input.
     */
    public byte[] encrypt(byte[] decryptedInput) {
        return crypt(Cipher.ENCRYPT_MODE, getAesKey(), decryptedInput);
    }

    /**
     * Reverses encrypt; input that was not made by this helper's key throws CryptoException.
     */
    public byte[] decrypt(byte[] encryptedInput) {
        return crypt(Cipher.DECRYPT_MODE, getAesKey(), encryptedInput);
    }

    /**
     * Reads this storage's AES key, unwrapping it with the keystore key. The first call makes a
     * new key and stores it wrapped.
     */
    private SecretKey getAesKey() {
        SecretKey wrappingKey = getKeyStoreKey();
        String stored = storage.retrieveString(keyAlias);
        if (stored != null) {
            return new SecretKeySpec(crypt(Cipher.DECRYPT_MODE, wrappingKey, Base64.decode(stored, Base64.DEFAULT)), "AES");
        }
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            SecretKey aesKey = generator.generateKey();
            storage.store(keyAlias, Base64.encodeToString(crypt(Cipher.ENCRYPT_MODE, wrappingKey, aesKey.getEncoded()), Base64.DEFAULT));
            return aesKey;
        } catch (NoSuchAlgorithmException e) {
            throw new IncompatibleDeviceException(e);
        }
    }

    /**
     * Loads the keystore key under the alias, or generates it there when absent.
     */
    private SecretKey getKeyStoreKey() {
        try {
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            keyStore.load(null);
            if (keyStore.containsAlias(keyAlias)) {
                return (SecretKey) keyStore.getKey(keyAlias, null);
            }
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
            generator.init(new KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build());
            return generator.generateKey();
        } catch (KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new IncompatibleDeviceException(e);
        } catch (GeneralSecurityException | IOException e) {
            throw new CryptoException("The keystore key could not be read or created.", e);
        }
    }

    /**
     * AES/GCM with the IV in front of the cipher text; a fresh IV is drawn for every encryption.
     */
    private static byte[] crypt(int mode, SecretKey key, byte[] input) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            if (mode == Cipher.ENCRYPT_MODE) {
                cipher.init(mode, key);
                byte[] iv = cipher.getIV();
                byte[] body = cipher.doFinal(input);
                byte[] output = Arrays.copyOf(iv, iv.length + body.length);
                System.arraycopy(body, 0, output, iv.length, body.length);
                return output;
            }
            cipher.init(mode, key, new GCMParameterSpec(TAG_LENGTH, input, 0, IV_LENGTH));
            return cipher.doFinal(input, IV_LENGTH, input.length - IV_LENGTH);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new IncompatibleDeviceException(e);
        } catch (GeneralSecurityException e) {
            throw new CryptoException("The data could not be encrypted or decrypted.", e);
        }
    }
}
