package nrc;

import android.content.Context;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.dlna.nrc.NrcResponse;
import com.zennolor.avc.diga.main.jni.DLNAConnect;

/**
 * Network remote control (NRC) of a TV: PIN pairing, the encrypted session and key sends. Every
 * call goes to the device at the given IP address.
 */
public class NrcClient {

    /**
     * The key sent for value 0: the TV's screen on.
     */
    public static final String KEY_SCREEN_ON = "SCREEN_ON";
    /**
     * The key sent for value 1: the TV's screen off.
     */
    public static final String KEY_SCREEN_OFF = "SCREEN_OFF";

    private DLNAConnect connection;

    /**
     * The context must be the MOJApplication instance, or the cast throws ClassCastException.
     */
    public NrcClient(Context context) {
        connection = ((MOJApplication) context).getDlnaConnect();
    }

    /**
     * Asks the TV to show a PIN for this client.
     * @param address the TV's IP address
     * @param label the client name the TV shows
     * @return 0 with the TV's reply in response; 412 when pairing goes on without one
     */
    public int request(String address, String label, NrcResponse response) {
        return connection.displayPinCode(address, label, response);
    }

    /**
     * Sends the PIN the user read off the TV.
     * @return 0 with X_ApplicationId and X_Keyword in response's XML; 600 for a wrong PIN
     */
    public int sendRequest(String address, String pin, String param, NrcResponse response) {
        return connection.requestAuth(address, pin, param, response);
    }

    /**
     * Opens the encrypted session with the stored application id and keyword.
     * @return 0 on success; 606 when the TV rejects the stored keys
     */
    public int sendCommand(String address, String applicationId, String keyword) {
        return connection.getEncryptSessionId(address, applicationId, keyword);
    }

    /**
     * Drops the encrypted session.
     * @return 0
     */
    public int getStatus() {
        return connection.resetEncInfo();
    }

    /**
     * Sends the key for value: 0 turns the TV's screen on, 1 turns it off.
     * @return the native result; negative on failure
     */
    public int setValue(String address, int value) {
        return connection.sendRemoteCtrlKey(address, value == 0 ? KEY_SCREEN_ON : KEY_SCREEN_OFF);
    }
}
