/*
 * Builds a form request to a device's regist_pairing_info.cgi at the given host and port, and
 * reads the pairing result from the reply. The constructor reads identifiers and keys from the
 * application object, so the Context passed in must be the MOJApplication instance. parseResponse
 * fills the result only when an X-MEI-RESULT header equals OK and a body is present. It splits
 * that body on commas into code, sid, key and extra. Any other reply leaves the code as NG.
 */
package app.remote;

import android.content.Context;
import android.os.Build;

import app.epg.model.KeyValuePair;
import com.zennolor.avc.diga.main.MOJApplication;

import java.util.ArrayList;

public class AccessDeviceInfoRequest extends BaseApiRequest {
	private static final String TAG = AccessDeviceInfoRequest.class.getSimpleName();
	private String pairingCode = null;
	private String pairingSid = null;
	private String pairingKey = null;
	private String pairingExtra = null;

	public AccessDeviceInfoRequest(Context context, ResponseListener apiCallback, boolean useDeviceAddress,
			String ipAddress, String port, Object userData) {
		super(context, apiCallback, userData);
		// A Context that is not the MOJApplication makes this cast throw ClassCastException before
		// any field is added.
		MOJApplication mojApplication = (MOJApplication) context;
		String SID = "100";
		String cDEVID = mojApplication.getDispDeviceId();
		String cDEVNAME = Build.DEVICE;
		String cIDU = mojApplication.getSerialNumber();
		String cONETIMEKEY = mojApplication.getCurrentOnetimeKey();
		String deviceAddress = mojApplication.getCurrentSessionKey();
		String url = "http://" + ipAddress + ":" + port + "/cgi-bin/regist_pairing_info.cgi";
		this.setUrl(url);
		this.setTimeout(30 * 1000);
		this.setUserAgent("MEI-LAN-REMOTE-CALL");

		this.addFormField("SID", SID);
		this.addFormField("cDEVID", cDEVID);
		this.addFormField("cDEVNAME", cDEVNAME);
		this.addFormField("cIDU", cIDU);
		// useDeviceAddress chooses whether cONETIMEKEY carries the current session key or the
		// current one-time key.
		if(useDeviceAddress) {
			this.addFormField("cONETIMEKEY", deviceAddress);
		} else {
			this.addFormField("cONETIMEKEY", cONETIMEKEY);
		}
	}

	@Override
	protected ApiResult parseResponse(ArrayList<KeyValuePair> headers, String body) {
		PairingResponse result = new PairingResponse();
		// NG is the default, so every path that never reaches the assignments below reports
		// failure.
		result.code = "NG";
		try {
			for (int i = 0; i < headers.size(); i++) {
				if (headers.get(i).getKey().equals("X-MEI-RESULT") &&
						headers.get(i).getValue().equals("OK")) {
					if (body != null) {
						// For example, "A,B,C,D" yields code A, sid B, key C and extra D. "A,B,C,"
						// splits into only three elements because split drops trailing empty
						// strings. The read of index 3 then throws, and the caught exception
						// leaves the code as NG.
						String[] bodyArray = body.split(",");
						pairingCode = bodyArray[0];
						pairingSid = bodyArray[1];
						pairingKey = bodyArray[2];
						pairingExtra = bodyArray[3];
						result.code = pairingCode;
						result.sid = pairingSid;
						result.key = pairingKey;
						result.extra = pairingExtra;
					}
				}
			}
		} catch(Exception e) {
		}
		return result;
	}

	/**
	 * Inner, non-static result type, so it can only be created through an enclosing request
	 * instance.
	 */
	public class PairingResponse extends ApiResult {
		public String code;
		public String sid;
		public String key;
		public String extra;

		public PairingResponse() {
			super();
		}
	}
}
