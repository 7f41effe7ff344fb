/*
 * Sends a device log agreement flag to a server endpoint and turns the JSON reply into a status
 * with error details. The URL is the application's getOsVersion() value with a fixed path
 * appended. The request carries a Basic Authorization header built from the decrypted device id,
 * plus form fields for device type, pass, id and agreement. parseResponse sets resultCode 1 when
 * parsing completes and 2 on any exception, and the exception path forces status to NG.
 */
package app.remote;

import android.content.Context;
import android.util.Base64;

import app.epg.model.KeyValuePair;
import com.zennolor.avc.diga.main.MOJApplication;

import java.util.ArrayList;

import org.json.JSONObject;

public class DevLogStatusRequest extends BaseApiRequest {
	private static final String TAG = DevLogStatusRequest.class.getSimpleName();
	private final String devLogPath = "dc/api/2017-05-11/setdevlogstatus.do";
	private final String statusKey = "status";
	private final String errorCodeKey = "error_code";
	private final String errorMsgKey = "error_msg";
	private final String okValue = "OK";
	private final String ngValue = "NG";
	private final String url;

	public DevLogStatusRequest(Context context, String deviceId, boolean agreement, ResponseListener apiCallback,
			Object userData) {
		super(context, apiCallback, userData);
		MOJApplication mojApplication = (MOJApplication) context;
		String basicAuth = mojApplication.decryptDeviceId(mojApplication.getEncDeviceId());
		this.url = mojApplication.getOsVersion() + devLogPath;
		this.setUrl(url);
		this.setTimeout(10 * 1000);
		this.addHeader("Content-type", "application/x-www-form-urlencoded");
		// The decrypted device id is Base64 encoded with NO_WRAP so the header value stays on one
		// line. getBytes() uses the platform default charset.
		this.addHeader("Authorization", "Basic " + Base64.encodeToString(basicAuth.getBytes(), Base64.NO_WRAP));
		this.addFormField("devicetype", "remoview2014");
		this.addFormField("devicepass", "YOUR_DEVICE_PASS");
		this.addFormField("deviceid16", deviceId);
		// true is sent as "1" and false as "0".
		String agreementValue = agreement ? "1" : "0";
		this.addFormField("agreement", agreementValue);
	}

	@Override
	protected ApiResult parseResponse(ArrayList<KeyValuePair> headers, String body) {
		DevLogStatusResponse result = new DevLogStatusResponse();
		try {
			// resultCode is set before parsing so a completed parse keeps 1. The catch block
			// overwrites it with 2.
			result.resultCode = 1;
			JSONObject jsonObject = new JSONObject(body);
			result.status = jsonObject.getString(statusKey);
			// An OK status clears the error strings. Any other status requires both error_code and
			// error_msg in the body, and a missing key throws into the catch below.
			if (result.status.equals(okValue) == true) {
				result.errorCode = "";
				result.errorMsg = "";
			} else {
				result.errorCode = jsonObject.getString(errorCodeKey);
				result.errorMsg = jsonObject.getString(errorMsgKey);
			}
		} catch (Exception e) {
			result.status = ngValue;
			result.errorCode = "";
			result.errorMsg = "";
			result.resultCode = 2;
		}
		return result;
	}

	public class DevLogStatusResponse extends ApiResult {
		public String status;
		public String errorCode;
		public String errorMsg;

		public DevLogStatusResponse() {
			super();
		}
	}
}
