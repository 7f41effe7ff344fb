/*
 * Asks the server at the base URL from getOsVersion() for one device's device-log settings and
 * parses the JSON reply into a DeviceLogResult. The request sends devicetype, devicepass and the
 * given deviceid16 as form fields, with a Basic Authorization header. parseResponse hands the body
 * straight to parseDeviceLogResponse, which keeps no state on the request. resultCode on the
 * result is 1 when parsing finished and 2 when it threw.
 */
package app.remote;

import android.content.Context;
import android.util.Base64;

import com.zennolor.avc.diga.main.MOJApplication;

import java.util.ArrayList;

import org.json.JSONObject;

import app.epg.model.KeyValuePair;

public class DeviceLogRequest extends BaseApiRequest 
{
	private static final String tag = DeviceLogRequest.class.getSimpleName();
	
	/**
	 * deviceIdKey names both the outgoing form field and the key read back from the reply.
	 */
	private final String path = "dc/api/2017-05-11/logcap.do";
	private final String statusKey = "status";
	private final String errorCodeKey = "error_code";
	private final String errorMsgKey = "error_msg";
	private final String deviceIdKey = "deviceid16";
	private final String devlogFuncKey = "devlog_func";
	private final String devlogKey = "devlog";
	private final String agreementKey = "agreement";
	
	private final String requestUrl;
	
	public DeviceLogRequest(Context context, String deviceId16, ResponseListener responseListener, Object tag) 
	{
		super(context, responseListener, tag);
		
		MOJApplication application = (MOJApplication)context; 
		String desId = application.decryptDeviceId(application.getEncDeviceId());
		String ostVersion = application.getOsVersion();
    	
		// Concatenated as is, so the base must end with a slash.
		requestUrl = ostVersion + path;
		super.setUrl(requestUrl);

		super.setTimeout(30000);
		
		String authInfo = desId;
		super.addHeader("Content-type", "application/x-www-form-urlencoded");
		super.addHeader("Authorization", "Basic " + Base64.encodeToString(authInfo.getBytes(), Base64.NO_WRAP));
		
		super.addFormField("devicetype", "remoview2014");
		super.addFormField("devicepass", "DEVICE_PASS_PLACEHOLDER");
		super.addFormField(deviceIdKey, deviceId16);
	}
	
	/**
	 * Reads status first. On "OK" it fills deviceId, devlogEnabled and agreed; otherwise it reads
	 * error_code and error_msg. Bad JSON or a missing required key throws into the catch, which
	 * sets resultCode to 2 and returns the fields filled so far. Example:
	 * {"status":"OK","devlog_func":{"devlog":1,"agreement":0}} gives deviceId null, devlogEnabled
	 * true, agreed false and resultCode 1.
	 */
	private DeviceLogResult parseDeviceLogResponse(String content)
	{
		DeviceLogResult deviceLogResult = new DeviceLogResult();
		
		try
		{
			JSONObject rootObj = new JSONObject(content);
	    	String status = rootObj.getString(statusKey);
	    	deviceLogResult.status = status;
	    	// Any status other than the exact string "OK" is treated as an error reply, which must
	    	// carry both error keys.
	    	if(status.equals("OK"))
	    	{
	    		if(rootObj.has(deviceIdKey))
	    		{
	    			deviceLogResult.deviceId = rootObj.getString(deviceIdKey);
	    		}
	    		else
	    		{
	    			deviceLogResult.deviceId = null;
	    		}
	    		
	    		if(rootObj.has(devlogFuncKey))
	    		{
	    			JSONObject devlogFuncObj = rootObj.getJSONObject(devlogFuncKey);
	    			if(devlogFuncObj.has(devlogKey))
	    			{
	    		    	int logCapEnabled = devlogFuncObj.getInt(devlogKey);
	    		    	// Only the value 1 counts as enabled; 0, 2 or any other integer gives
	    		    	// false.
	    		    	deviceLogResult.devlogEnabled = (logCapEnabled == 1) ? true : false;
	    			}
	    			else
	    			{
	    				deviceLogResult.devlogEnabled = false;
	    			}
	    			
	    			// agreement is only read when device logging is enabled
	    			if(deviceLogResult.devlogEnabled)
	    			{
	    				// getInt throws if agreement is missing here, which sends the whole parse
	    				// to resultCode 2.
	    				int agreed = devlogFuncObj.getInt(agreementKey);
	    				deviceLogResult.agreed = (agreed == 1) ? true : false;
	    			}
	    			else
	    			{
	    				deviceLogResult.agreed = false;
	    			}
	    		}
	    		else
	    		{
	    			deviceLogResult.devlogEnabled = false;
	    			deviceLogResult.agreed = false;
	    		}
	    	}
	    	else
	    	{
	    		// If either key is missing, getString throws and resultCode becomes 2, with status
	    		// already set.
	    		deviceLogResult.errorCode = rootObj.getString(errorCodeKey);
	    		deviceLogResult.errorMsg = rootObj.getString(errorMsgKey);
	    	}
	    	// Reached only when no lookup threw, for OK and error replies alike.
	    	deviceLogResult.resultCode = 1;
		}
		catch(Exception e)
		{
			deviceLogResult.resultCode = 2;
			return deviceLogResult;
		}
		
		return deviceLogResult;
	}

	@Override
	protected ApiResult parseResponse(ArrayList<KeyValuePair> headers, String content)
	{
		return parseDeviceLogResponse(content);
	}
	
	public class DeviceLogResult extends ApiResult
	{
		public String status;
    	public String errorCode;
    	public String errorMsg;
    	public boolean devlogEnabled;
    	public boolean agreed;
    	public String deviceId;
	}	
}
