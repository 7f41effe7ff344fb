/*
 * Sends one device's deviceid16 as a form field to the agreement-policy endpoint and returns the
 * response body as text, without reading it. The constructor builds the URL from the application's
 * OS-version value plus a fixed path and registers the timeout, header and field with
 * BaseApiRequest. parseResponse ignores the headers and wraps the body in an
 * AgreementPolicyResult.
 */
package app.remote;

import android.content.Context;

import app.epg.model.KeyValuePair;

import com.zennolor.avc.diga.main.MOJApplication;

import java.util.ArrayList;

public class AgreementPolicyRequest extends BaseApiRequest {
	private static final String TAG = AgreementPolicyRequest.class.getSimpleName();
	
	private final String PATH = "dc/api/2017-05-11/devlogagreementpolicy.do";
	private final String url;
	
    public class AgreementPolicyResult extends BaseApiRequest.ApiResult {
    	public String body;
    }
    	
    public AgreementPolicyRequest(
    		Context context, 
    		String deviceid16,
    		ResponseListener listener, 
    		Object tag) {
    	
		super(context, listener, tag);
        
    	// The context passed in must be the MOJApplication instance, or this cast throws
    	// ClassCastException.
    	MOJApplication app				= (MOJApplication) context;
    	
    	// set the URL
    	url = app.getOsVersion() + PATH;
    	
		super.setUrl(url);
		super.setTimeout(30000); // 30sec
		super.addHeader("Content-type", "text/html");
		super.addFormField("deviceid16", deviceid16);
	}
	

	@Override
	protected ApiResult parseResponse(ArrayList<KeyValuePair> headers, String bodyString)
	{
		AgreementPolicyResult result = new AgreementPolicyResult();
		result.body = bodyString;
		
		return result;
	}
	
}
