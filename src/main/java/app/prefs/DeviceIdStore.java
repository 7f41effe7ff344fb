/*
 * Keeps device identifiers in separate preference files: a display ID, and an encrypted ID held
 * either under DIP3_ENC_DEVICE_ID or ENC_DEVICE_ID. detectMode picks the mode from whichever of
 * those two is present, checking DIP3 first. isDip3Mode caches that result in a static field,
 * which getEncDeviceId and decryptDeviceId both use to choose their file and key. Of the two
 * encrypted IDs, only the DIP3 one has a setter in this class.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DeviceIdStore {

    public static int MODE_UNSET=0;
    public static int MODE_DIP3=1;
    public static int MODE_ENC=2;
    /**
     * Static cache of detectMode shared by every caller in the process. Once DIP3 or ENC is found
     * it is never recomputed, while MODE_UNSET is retried on each isDip3Mode call.
     */
    private static int cachedMode = MODE_UNSET;

    public static String decryptDeviceId(Context context,String encryptedDeviceId) {
        try {
            String result=null;
            byte[] encrypted = Base64.decode(encryptedDeviceId.getBytes(), Base64.DEFAULT);

            byte []realkey_b=null;
            // The key array is chosen from the cached mode; either way it has 32 bytes, which
            // selects AES-256.
            if(isDip3Mode(context)){
                realkey_b=new byte[32]; // 鍵はプレースホルダー
            }else{
                realkey_b=new byte[32]; // 鍵はプレースホルダー
            }

            byte [] iv_b= new byte [] {85,85,85,85,85,85,85,85,85,85,85,85,85,85,85,85};

            SecretKeySpec skeySpec = new SecretKeySpec(realkey_b, "AES");
            // NoPadding requires the decoded input to be a multiple of 16 bytes; otherwise doFinal
            // throws and the method returns null.
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");

            cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv_b));

            byte[] original = cipher.doFinal(encrypted);
            // Keeps the first 281 characters of the decrypted text. If the text is shorter,
            // substring throws and null is returned.
            result=new String(original).substring(0,281);
            return result;
        }catch(Exception e){
        }
        return null;
    }

    public static String getDispDeviceId(Context context) {
        SharedPreferences dispDeviceIdPrefs = context.getSharedPreferences( "DISP_DEVICE_ID", Context.MODE_PRIVATE );
        if (dispDeviceIdPrefs != null) {
            return dispDeviceIdPrefs.getString("DISP_DEVICE_ID", null);
        }
        return null;
    }

    public static String getEncDeviceId(Context context){
        String deviceId=null;
        if(isDip3Mode(context)){
            SharedPreferences dip3DeviceIdPrefs = context.getSharedPreferences( "DIP3_ENC_DEVICE_ID", Context.MODE_PRIVATE );
            deviceId=dip3DeviceIdPrefs.getString("DIP3_ENC_DEVICE_ID", null);
        }else{
            SharedPreferences encDeviceIdPrefs = context.getSharedPreferences( "ENC_DEVICE_ID", Context.MODE_PRIVATE );
            if (encDeviceIdPrefs != null) {
                deviceId=encDeviceIdPrefs.getString("ENC_DEVICE_ID", null);
            }
        }
        return deviceId;
    }

    /**
     * DIP3 is checked first, so when both IDs exist the result is MODE_DIP3. The ENC file is read
     * only when no DIP3 ID is stored, and MODE_UNSET means neither is present.
     */
    public static int detectMode(Context context) {
        SharedPreferences dip3Id=context.getSharedPreferences( "DIP3_ENC_DEVICE_ID",Context.MODE_PRIVATE );
        if(dip3Id!=null){
            String dip3DeviceId = dip3Id.getString("DIP3_ENC_DEVICE_ID", null);
            if (dip3DeviceId != null)
                return MODE_DIP3;
            String encDeviceId=context.getSharedPreferences( "ENC_DEVICE_ID", Context.MODE_PRIVATE ).getString("ENC_DEVICE_ID",null);
            if(encDeviceId!=null)
                return MODE_ENC;
        }
        return MODE_UNSET;
    }

    public static boolean isDip3Mode(Context context){
        if(cachedMode==MODE_UNSET){
            cachedMode = detectMode(context);
        }
        if(cachedMode==MODE_DIP3)
            return true;
        return false;
    }

    // 受信装置のUUIDを保存
    public static void setDispDeviceId(Context context,String sDeviceId){
        SharedPreferences dispDeviceIdPrefs =context.getSharedPreferences("DISP_DEVICE_ID", Context.MODE_PRIVATE);
        if (dispDeviceIdPrefs == null)
            return;
        dispDeviceIdPrefs.edit().putString("DISP_DEVICE_ID", sDeviceId).commit();
    }

    public static void setDip3DeviceId(Context context,String sDeviceId){
        SharedPreferences dip3DeviceIdPrefs =context.getSharedPreferences("DIP3_ENC_DEVICE_ID", Context.MODE_PRIVATE);
        if (dip3DeviceIdPrefs == null)
            return;
        dip3DeviceIdPrefs.edit().putString("DIP3_ENC_DEVICE_ID", sDeviceId).commit();
    }

}
