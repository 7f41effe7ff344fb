/*
 * Logs in by sending a username, a password and Build.DEVICE as appname in a JSON body to the
 * pmc/login path under the base from getBuildId(). Authorization uses the decrypted device id, not
 * these credentials. parseResponse runs parseJsonResponse, which fills private fields on this
 * request, and then copies them into a LoginResult. In that copy, serverUrl becomes url.
 */
package app.remote;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import app.log.Logger;
import com.zennolor.avc.diga.main.MOJApplication;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.epg.model.KeyValuePair;

public class PmcLoginRequest extends BaseApiRequest 
{
	private static final String tag = PmcLoginRequest.class.getSimpleName();
	
	private final String path = "pmc/login";
	
	private String status = null;
    private String errorCode = null;
    private String errorMessage = null;
    private String token = null;
    private String serverUrl = null;
    private String agree = null;
    
	private final String requestUrl;
	
	public PmcLoginRequest(Context context, String username, String password, ResponseListener responseListener, Object tag) 
	{
		super(context, responseListener, tag);
		
		MOJApplication application = (MOJApplication)context; 
		String desId = application.decryptDeviceId(application.getEncDeviceId());

		String buildUrl = application.getBuildId();
		
		String appname = Build.DEVICE;
		
		requestUrl = buildUrl + path;
		super.setUrl(requestUrl);
		
		// Matches the JSON body set below through setJsonBody.
		super.addHeader("Content-Type", "application/json");
		
		String authInfo = desId;
		super.addHeader("Authorization", "Basic " + Base64.encodeToString(authInfo.getBytes(), Base64.NO_WRAP));
		
		// Set body
		JSONObject params = new JSONObject();
		// A JSONException from put is printed, and the body is still set with whatever keys were
		// already added.
		try
		{
			params.put("username", username);
			params.put("password", password);
			params.put("appname",  appname);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		super.setJsonBody(params);
		
		super.setTimeout(10000);
	}

	@Override
	protected ApiResult parseResponse(ArrayList<KeyValuePair> headers, String content)
	{
		// parseJsonResponse must run before the copies. On failure, each field keeps its earlier
		// value, which is null on a fresh request.
		LoginResult remoteLoginResult = new LoginResult();

		parseJsonResponse(content);
		
    	remoteLoginResult.status = status;
    	remoteLoginResult.errorCode = errorCode;
    	remoteLoginResult.errorMessage = errorMessage;
    	remoteLoginResult.token = token;
    	remoteLoginResult.url = serverUrl;
    	remoteLoginResult.agree = agree;
    	
    	return remoteLoginResult;
	}

	public void parseJsonResponse(String jsonResponse)
    {
	    try {
			// getString throws when a key is missing, so all five keys are required (not error_msg,
			// which an OK reply lacks); fields read before the missing key keep their values and
			// the later ones stay null.
			JSONObject jsonObj = new JSONObject(jsonResponse);
			status = jsonObj.getString("status");
			errorCode = jsonObj.getString("error_code");
			errorMessage = jsonObj.optString("error_msg", null);
			token = jsonObj.getString("token");
			serverUrl = jsonObj.getString("url");
			agree = jsonObj.getString("agree");

		} catch(final JSONException e) {

	    	Logger.error(tag, "JSONObjectException text is empty?" + e);
		}
    }
	
	/**
	 * url holds the reply's url value; agree is kept as the raw string.
	 */
	public class LoginResult extends ApiResult {
        public String status;
        public String errorCode;
        public String errorMessage;
        public String token;
        public String url;
        public String agree;
	}
	
}
