/*
 * Holds one device's persisted state: a parsed description in session, two quality strings, two
 * date strings and an id/key pair. loadFrom fills the fields from SharedPreferences and parses the
 * stored description into session. saveTo writes the fields back, and removeFrom clears the same
 * keys. resolveHomeQuality and resolveInetQuality check the current quality against the options
 * the parsed description offers and fall back to its default.
 */
package app.device2;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import app.dlna.control.DeviceDescription;
import app.epg.model.KeyValuePair;

import java.util.List;

public class DeviceRecord {	
	/**
	 * loadFrom parses into this object in place, so the same instance is reused across loads, and
	 * its XML and UDN are what saveTo persists.
	 */
	public DeviceDescription session = new DeviceDescription();
	private String encQualityHome = null;
	private String encQualityInet = null;

	private String dtcpExpireDate = null;
	private String lastPairingDate = null;

	private String nrcId = null;
	private String nrcKey = null;

	
	public String getLastPairingDate() {
		return lastPairingDate;
	}

	public String getNrcId() {
		return nrcId;
	}

	public String getNrcKey() {
		return nrcKey;
	}

	public String getDtcpExpireDate() {
		return dtcpExpireDate;
	}
	
	
    public boolean loadFrom(SharedPreferences preferences) {
        if(preferences == null) return false;

        // A missing description is parsed as an empty string rather than null.
        String description = preferences.getString("KEY_DDD", "");
        encQualityHome = preferences.getString("KEY_ENC_QUALITY_HOME", null);
        encQualityInet = preferences.getString("KEY_ENC_QUALITY_INET", null);
        dtcpExpireDate = preferences.getString("KEY_DTCP_EXPIRE_DATE", null);
        lastPairingDate = preferences.getString("KEY_LAST_PAIRING_DATE", null);

        session.parseDescription(description);

        // This runs after parseDescription so the fallback comes from the freshly loaded
        // description, and a stored value always wins over that default.
        if (encQualityHome == null) encQualityHome = session.getHomeEncQuality();
		if (encQualityInet == null) encQualityInet = session.getInetEncQuality();
		
		nrcId = preferences.getString("KEY_NRC_ID", null);
		nrcKey = preferences.getString("KEY_NRC_KEY", null);
		
		return true;
	}

	/**
	 * Removes exactly the keys that saveTo writes. commit writes synchronously and reports success.
	 */
	public boolean removeFrom(SharedPreferences preferences) {
		Editor editor = preferences.edit();
		editor.remove("KEY_UUID");
		editor.remove("KEY_DDD");
		editor.remove("KEY_ENC_QUALITY_HOME");
		editor.remove("KEY_ENC_QUALITY_INET");
		editor.remove("KEY_DTCP_EXPIRE_DATE");
		editor.remove("KEY_LAST_PAIRING_DATE");
		editor.remove("KEY_NRC_ID");
		editor.remove("KEY_NRC_KEY");

		return editor.commit();
	}
	
	/**
	 * A null field passed to putString removes that key, so the next loadFrom falls back to the
	 * description defaults. KEY_UUID is written but never read by loadFrom.
	 */
	public boolean saveTo(SharedPreferences preferences) {
		Editor editor = preferences.edit();

		editor.putString("KEY_UUID", session.getUdn());
		editor.putString("KEY_DDD", session.getXml());
		editor.putString("KEY_ENC_QUALITY_HOME", encQualityHome);
		editor.putString("KEY_ENC_QUALITY_INET", encQualityInet);
		editor.putString("KEY_DTCP_EXPIRE_DATE", dtcpExpireDate);
		editor.putString("KEY_LAST_PAIRING_DATE", lastPairingDate);
		editor.putString("KEY_NRC_ID", nrcId);
		editor.putString("KEY_NRC_KEY", nrcKey);

		return editor.commit();
	}
	
	/**
	 * Keeps the current home quality if it equals the key of any entry the description offers;
	 * otherwise it stores and returns the description's default. Example: a value "x" with entry
	 * keys "a" and "b" becomes the default, and an empty entry list always yields the default.
	 * encQualityHome must be non-null here, or equals throws NullPointerException.
	 */
	public String resolveHomeQuality() {
		List<KeyValuePair> entries = session.getHomeEncEntries();
		for(int i = 0; i < entries.size(); i++) {
			if(encQualityHome.equals(entries.get(i).getKey())) return encQualityHome;
		}
		return encQualityHome = session.getHomeEncQuality();
	}
	
	/**
	 * Same check as resolveHomeQuality, but against the internet entries and the internet default.
	 */
	public String resolveInetQuality() {
		List<KeyValuePair> entries = session.getInetEncEntries();
		for(int i = 0; i < entries.size(); i++) {
			if(encQualityInet.equals(entries.get(i).getKey())) return encQualityInet;
		}
		return encQualityInet = session.getInetEncQuality();
	}

	public void setEncQualityHome(String encQualityHome) {
		this.encQualityHome = encQualityHome;
	}
	
	public void setEncQualityInet(String encQualityInet) {
		this.encQualityInet = encQualityInet;
	}

	public void setLastPairingDate(String lastPairingDate) {
		this.lastPairingDate = lastPairingDate;
	}

	public void setNrcCredentials(String nrcId, String nrcKey) {
		this.nrcId = nrcId;
		this.nrcKey = nrcKey;
	}

	public void setDtcpExpireDate(String dtcpExpireDate) {
		this.dtcpExpireDate = dtcpExpireDate;
	}


}
