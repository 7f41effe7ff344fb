/*
 * Sends an auto-takeout on/off flag with the current one-time key and reads the XML status reply.
 * The constructor sets up the request through the base class: it sets the URL, form fields, query
 * parameters, timeout and a Basic Authorization header built from the decrypted device id.
 * parseResponse then runs parseXmlResponse. That method writes into this object's public status,
 * errorCode and errorMsg fields, and parseResponse copies those fields into an AutoTakeoutResult.
 */
package app.remote;

import android.content.Context;
import android.util.Base64;
import android.util.Xml;

import app.epg.model.KeyValuePair;
import app.log.Logger;
import com.zennolor.avc.diga.main.MOJApplication;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Sends the auto-takeout setting with the one-time key from getCurrentOnetimeKey() and parses the XML
 * status reply.
 */
public class AutoTakeoutRequest extends BaseApiRequest 
{
	private static final String tag = RemoteLoginRequest.class.getSimpleName();
	
	private int timeout = 10000;
	private String path = "api/2014-09-30/aplsetting.do";
	private String url;
	
	public String status = null;
    public String errorCode = null;
    public String errorMsg = null;
    
	public AutoTakeoutRequest(Context context, ResponseListener responseListener, boolean isAutoTakeEnabled, Object tag) 
	{
		super(context, responseListener, tag);
		
		MOJApplication application = (MOJApplication)context; 
		String desId = application.decryptDeviceId(application.getEncDeviceId());
		String serverUrl = application.getSerialId();
				
		// The path is appended directly with no separator, so the value from getSerialId() must
		// end with a slash for the URL to be well formed.
		url = serverUrl + path;
		
		String oneTimeKey = application.getCurrentOnetimeKey();
		super.setUrl(url);
		super.addFormField("onetimekey", oneTimeKey);
		// The flag goes out as "1" when enabled and "0" otherwise.
		super.addFormField("autotakeout", isAutoTakeEnabled ? "1" : "0");
		super.addQueryParam("devicetype", "remoview2014");
	    super.addQueryParam("devicepass", "DEVICE_PASS_PLACEHOLDER");
	    super.setTimeout(timeout);

		String authInfo = desId;
		// The header is "Basic " plus the Base64 of the decrypted device id bytes in the platform
		// default charset. NO_WRAP keeps the encoding on one line, so no newline lands inside the
		// header value.
		super.addHeader("Authorization", "Basic " + Base64.encodeToString(authInfo.getBytes(), Base64.NO_WRAP));		
	}

	@Override
	protected ApiResult parseResponse(ArrayList<KeyValuePair> headers, String content)
	{
		AutoTakeoutResult autoTakeoutResult = new AutoTakeoutResult();

		// parseXmlResponse stores into this request's fields instead of returning values, so the
		// copies below must come after it. When parsing fails, each field keeps what it already
		// held, which is null on a fresh request.
		parseXmlResponse(content);
		
		autoTakeoutResult.status = status;
		autoTakeoutResult.errorCode = errorCode;
		autoTakeoutResult.errorMsg = errorMsg;
    	
    	return autoTakeoutResult;
	}

	/**
	 * Walks the pull-parser events. On each start tag named status, error_code or error_msg (case
	 * ignored), it reads the element's text into the matching field. A tag that repeats leaves its
	 * last value. Parse and I/O errors are logged and end the walk, and fields already read are
	 * kept.
	 */
	public void parseXmlResponse(final String xmlResponseBody)
    {
	    XmlPullParser xpp = Xml.newPullParser();
	    try
	    {
	    	xpp.setInput(new StringReader(xmlResponseBody));
	    }
	    catch (XmlPullParserException e1)
	    {
	    	Logger.error(tag, "Parse Error:" + xmlResponseBody);
	    	return;
	    }
	    
	    try
        {
	        int eventType = xpp.getEventType();
	        while (eventType != XmlPullParser.END_DOCUMENT) 
	        {
        		String name = null;
	            switch (eventType) 
	            {
		            case XmlPullParser.START_TAG:
	        			name = xpp.getName();
	        			if(name.equalsIgnoreCase("status"))
	        			{
	        				// nextText leaves the parser on this element's end tag, so the next()
	        				// at the bottom of the loop continues after it.
	        				status = xpp.nextText();
	        			}
	        			else if(name.equalsIgnoreCase("error_code"))
	        			{
	        				errorCode = xpp.nextText();
	        			}
	        			else if(name.equalsIgnoreCase("error_msg"))
	        			{
	        				errorMsg = xpp.nextText();
	        			}
		        		break;
		        }
	            eventType = xpp.next();
	        }
	    }
	    catch (XmlPullParserException e)
	    {
	    	Logger.error(tag, "XmlPullParserException text is empty?" + e);
	    }
	    catch (IOException e)
	    {
	    	Logger.error(tag, "IOException");
	    }
    }
	
	/**
	 * Carries the three reply values to the listener. Any of them is null when the reply lacked
	 * that tag or failed to parse before reaching it.
	 */
	public class AutoTakeoutResult extends ApiResult 
	{
		public String status = null;
	    public String errorCode = null;
	    public String errorMsg = null;
	}

}
