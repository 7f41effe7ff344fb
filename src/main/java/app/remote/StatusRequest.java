/*
 * Posts the device credentials to the status endpoint and returns the response body as text
 * without interpreting it. The constructor builds a Basic Authorization header from the decrypted
 * device id. It adds the device type, pass and current one-time key as form fields. parseResponse
 * ignores the headers and wraps bodyString in a StatusResult.
 */
package app.remote;

import android.content.Context;
import android.util.Base64;

import app.epg.model.KeyValuePair;

import com.zennolor.avc.diga.main.MOJApplication;

import java.util.ArrayList;

public class StatusRequest extends BaseApiRequest {
	private final String PATH = "dc/api/2017-05-11/getstatus.do";
	private final String url;
	
	public StatusRequest(Context context, BaseApiRequest.ResponseListener listener, Object tag) {
		super(context, listener, tag);
        
    	MOJApplication app				= (MOJApplication) context;
    	String content = app.decryptDeviceId(app.getEncDeviceId());
    	// set the URL
    	url = app.getOsVersion() + PATH;
    	String onetimekey	= app.getCurrentOnetimeKey();
    	
		super.setUrl(url);
		super.setTimeout(30000); // 30sec
		super.addHeader("Content-type", "application/x-www-form-urlencoded");
		super.addHeader("Authorization", "Basic " + Base64.encodeToString(content.getBytes(), Base64.NO_WRAP));
		super.addFormField("devicetype", "remoview2014");
		super.addFormField("devicepass", "DEVICE_PASS_PLACEHOLDER");
		super.addFormField("onetimekey", onetimekey);
	}	
	
	@Override
	protected BaseApiRequest.ApiResult parseResponse(ArrayList<KeyValuePair> headers, String bodyString) {
		StatusResult result = new StatusResult();
		// Nothing is parsed here, so an error body still comes back as an ordinary result; callers
		// must inspect body themselves.
		result.body = bodyString;
		return result;
	}
	
	public class StatusResult extends BaseApiRequest.ApiResult {
    	public String body;
    }
}
