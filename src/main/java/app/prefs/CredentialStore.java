/*
 * Keeps a username and password in the "CPAC" preferences file, each AES/CBC encrypted and Base64
 * encoded on write, then decoded and decrypted on read. saveCredentials encrypts through
 * encryptValue and stores the results under CP_UN and CP_PW. getUsername and getPassword read
 * those keys back through decryptValue, and clearCredentials removes both. Encryption and
 * decryption use the same key bytes and IV, so a stored value reads back only when both sides
 * share them.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * ログイン情報を保存するクラス
 */
public class CredentialStore {
    /**
     * Reverses encryptValue: Base64 decode, then AES/CBC with PKCS5 padding under the same key and
     * IV. Any exception returns null, so a null stored value or a malformed or wrongly padded
     * input yields null. A null stored value throws NullPointerException at getBytes, which is
     * caught here.
     */
    private static String decryptValue(String encryptedUid) {
        try {
            byte[] encrypted = Base64.decode(encryptedUid.getBytes(), Base64.DEFAULT);

            byte[] raw = new byte[32]; // 鍵はプレースホルダー
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec("nTort9w2eAmvDpl7".getBytes()));

            byte[] original = cipher.doFinal(encrypted);
            // Bytes become text in the platform default charset, which matches value.getBytes() in
            // encryptValue.
            return new String(original);
        }catch(Exception e){
        }
        return null;
    }

    // ログイン情報をクリアする
    public static void clearCredentials(Context context){
        SharedPreferences loginPrefs = context.getSharedPreferences( "CPAC", Context.MODE_PRIVATE );
        if (loginPrefs == null)
            return;
        loginPrefs.edit().remove("CP_UN").commit();
        loginPrefs.edit().remove("CP_PW").commit();
    }

    private static String encryptValue(String value) {
        try{
            byte[] raw = new byte[32]; // 鍵はプレースホルダー
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec("nTort9w2eAmvDpl7".getBytes()));
            // Base64.DEFAULT inserts line breaks into long output; decryptValue decodes with the
            // same flag, so the stored form round-trips.
            return Base64.encodeToString(cipher.doFinal(value.getBytes()), Base64.DEFAULT);
        }catch(Exception e){
        }
        return null;
    }

    // パスワードを得る
    public static String getPassword(Context context){
        SharedPreferences loginPrefs = context.getSharedPreferences( "CPAC", Context.MODE_PRIVATE );
        if (loginPrefs != null) {
            String pw=loginPrefs.getString("CP_PW", null);
            return decryptValue(pw);
        }
        return null;
    }

    // ユーザー名を得る
    public static String getUsername(Context context){
        SharedPreferences loginPrefs = context.getSharedPreferences( "CPAC", Context.MODE_PRIVATE );
        if (loginPrefs != null) {
            String un=loginPrefs.getString("CP_UN", null);
            return decryptValue(un);
        }
        return null;
    }

    public static void saveCredentials(Context context,String username,String password){
        String enc_username,enc_password;

        // A null argument stays null rather than being encrypted, and putString with a null value
        // removes the key. Saving null for either field therefore clears it, and the matching
        // getter then returns null.
        if(username!=null)
            enc_username=encryptValue(username);
        else
            enc_username=null;
        if(password!=null)
            enc_password=encryptValue(password);
        else
            enc_password=null;

        SharedPreferences loginPrefs = context.getSharedPreferences( "CPAC", Context.MODE_PRIVATE );
        if (loginPrefs == null)
            return;
        loginPrefs.edit().putString("CP_UN", enc_username).commit();
        loginPrefs.edit().putString("CP_PW", enc_password).commit();
    }
}
