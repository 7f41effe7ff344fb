/*
 * Sends a crawling setting for a device id and returns the raw JSON reply. It uses the same base
 * URL and Basic Authorization header as the other dc requests, but its parameters go through
 * addQueryParam instead of form fields. parseResponse checks no status. It keeps the whole
 * JSONObject, or null when the body does not parse.
 */
package app.remote;

import android.content.Context;
import android.util.Base64;

import app.epg.model.KeyValuePair;
import com.zennolor.avc.diga.main.MOJApplication;

import java.util.ArrayList;

import org.json.JSONObject;

public class SetCrawlingRequest extends BaseApiRequest {
	private static final String TAG = SetCrawlingRequest.class.getSimpleName();
	private final String crawlingPath = "dc/api/2015-09-30/setcrawling.do";
	private final String url;

	public SetCrawlingRequest(Context context, String deviceId, ResponseListener apiCallback, Object userData) {
		super(context, apiCallback, userData);
		MOJApplication mojApplication = (MOJApplication) context;
		String basicAuth = mojApplication.decryptDeviceId(mojApplication.getEncDeviceId());
		url = mojApplication.getOsVersion() + crawlingPath;
		String onetimekey = mojApplication.getCurrentOnetimeKey();
		this.setUrl(url);
		this.setTimeout(10 * 1000);
		this.addHeader("Content-type", "application/x-www-form-urlencoded");
		this.addHeader("Authorization",
				"Basic " + Base64.encodeToString(basicAuth.getBytes(), Base64.NO_WRAP));
		// These values are added as query parameters, while the Content-type header still declares
		// a form-urlencoded body.
		this.addQueryParam("devicetype", "remoview2014");
		this.addQueryParam("devicepass", "YOUR_DEVICE_PASS");
		this.addQueryParam("onetimekey", onetimekey);
		this.addQueryParam("deviceId", deviceId);
	}

	@Override
	protected ApiResult parseResponse(ArrayList<KeyValuePair> headers, String body) {
		SetCrawlingResponse result = new SetCrawlingResponse();
		JSONObject jsonObject = null;
		try {
			// Any parse failure, including a body that is not a JSON object, leaves json null.
			jsonObject = new JSONObject(body);
			result.json = jsonObject;
		} catch (Exception e) {
			result.json = null;
		}
		return result;
	}

	/**
	 * Callers must check json for null and read status and error keys from it themselves.
	 */
	public class SetCrawlingResponse extends ApiResult {
		public JSONObject json;

		public SetCrawlingResponse() {
			super();
		}
	}
}
