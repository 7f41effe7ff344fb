/*
 * Registers with a device on the local network by posting form fields to a CGI path at the given
 * IP address and port. The fields include the current one-time key and a SHA-1 hex of the
 * authentication key. A reply counts only when an X-MEI-RESULT header equals "OK", and the body is
 * then split on commas into a result code and info.
 */
package app.remote;

import android.content.Context;

import com.zennolor.avc.diga.main.MOJApplication;

import java.util.ArrayList;

import app.epg.model.KeyValuePair;
import app.ui.AppUtils;

public class RegisterAccessDeviceRequest extends BaseApiRequest 
{
	private static final String tag = AccessDeviceInfoRequest.class.getSimpleName();
	
	private String firstValue = null;
	private String secondValue = null;

	public RegisterAccessDeviceRequest(Context context, ResponseListener responseListener, String ipAddress, String portNumber,
			String keyForAuthentication, Object tag)
	{
		super(context, responseListener, tag);
		
		MOJApplication application = (MOJApplication)context; 
		String onetimeKey = application.getCurrentOnetimeKey();
		
		// When sha1Hex returns null, cHASH is left out of the form.
		String hash = AppUtils.sha1Hex(keyForAuthentication);

		String requestUrl = "http://" + ipAddress + ":" + portNumber + "/cgi-bin/regist_access_device_info.cgi";
		super.setUrl(requestUrl);
		super.setTimeout(30000);
		super.setUserAgent("MEI-LAN-REMOTE-CALL");
		
		super.addFormField("SID", "100");
		super.addFormField("cONETIMEKEY", onetimeKey);
		if(hash != null)
		{
			super.addFormField("cHASH", hash);
		}
		super.addFormField("cAPPINFO", "1");
	}

	@Override
	protected ApiResult parseResponse(ArrayList<KeyValuePair> headers, String content)
	{
		RegisterDeviceResult result = new RegisterDeviceResult();

		// NG is the default, so a missing header, another header value or a null body leaves it in
		// place. Example: header OK with body "OK,abc" gives resultCode3 "OK" and resultInfo
		// "abc". A body with no comma throws at parts[1] before the result is touched, so the
		// result stays NG.
		result.resultCode3 = "NG";
		try
		{
			for(int i=0; i<headers.size(); i++)
			{
				// Header names and the OK value are compared case-sensitively.
				if(headers.get(i).getKey().equals("X-MEI-RESULT"))
				{
					if(headers.get(i).getValue().equals("OK"))
					{
						if(content != null)
						{
				    		String[] parts = content.split(",");
				    		firstValue = parts[0];
				    		secondValue = parts[1];
				    		
				    		result.resultCode3 = firstValue;
				    		result.resultInfo = secondValue;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
		}
		
	    return result;
	}

	public class RegisterDeviceResult extends ApiResult 
	{
	    public String resultCode3;
	    public String resultInfo;
	}

}
