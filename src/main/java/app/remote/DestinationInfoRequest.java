/*
 * Requests destination info from the base URL given by getSerialId(). It sends devicetype and
 * devicepass as query parameters with a Basic Authorization header made from the decrypted device
 * id. parseResponse first calls parseXmlResponse, which fills the private status, error, key and
 * user id fields, and only then copies them into an InfoDestResult, so the order of those two
 * steps matters.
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

public class DestinationInfoRequest extends BaseApiRequest 
{
	private static final String tag = DestinationInfoRequest.class.getSimpleName();
	
	private String path = "dc/api/2014-06-09/pad/infodest.do";
	private String requestUrl;
	
	/**
	 * Written only by parseXmlResponse. Each field stays null when its tag is absent from the
	 * reply.
	 */
	private String status = null;
    private String errorCode = null;
    private String errorMsg = null;
    private String key = null;
    private String userId = null;
    
	public DestinationInfoRequest(Context context, ResponseListener responseListener, Object tag) 
	{
		super(context, responseListener, tag);
		
		MOJApplication application = (MOJApplication)context; 
		String desId = application.decryptDeviceId(application.getEncDeviceId());
		String serverUrl = application.getSerialId();

		// Plain concatenation: the value from getSerialId() needs a trailing slash because the
		// path has no leading one.
		requestUrl = serverUrl + path;
		
		super.setUrl(requestUrl);

		super.addQueryParam("devicetype", "remoview2014");
	    super.addQueryParam("devicepass", "DEVICE_PASS_PLACEHOLDER");
	    
	    super.setTimeout(10000);

		String authInfo = desId;
		// NO_WRAP keeps the Base64 text free of line breaks inside the header.
		super.addHeader("Authorization", "Basic " + Base64.encodeToString(authInfo.getBytes(), Base64.NO_WRAP));		
	}

	@Override
	protected ApiResult parseResponse(ArrayList<KeyValuePair> headers, String content)
	{
		InfoDestResult remoteLoginResult = new InfoDestResult();

		parseXmlResponse(content);
		
    	remoteLoginResult.status = status;
    	remoteLoginResult.errorCode = errorCode;
    	remoteLoginResult.errorMsg = errorMsg;
    	remoteLoginResult.key = key;
    	remoteLoginResult.userId = userId;
    	
    	return remoteLoginResult;
	}

	/**
	 * Steps through the reply event by event. On each start tag matching status, error_code,
	 * error_msg, key or idu (case ignored), it takes that element's text, and the idu element
	 * lands in userId. Other tags are passed over, and a repeated tag overwrites the earlier
	 * value.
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
	    	// If the reader cannot be set as input, parsing ends at once and every field stays
	    	// null.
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
	        			else if(name.equalsIgnoreCase("key"))
	        			{
	        				key = xpp.nextText();
	        			}
	        			else if(name.equalsIgnoreCase("idu"))
	        			{
	        				userId = xpp.nextText();
	        			}
		        		break;
		        }
	            eventType = xpp.next();
	        }
	    }
	    catch (XmlPullParserException e)
	    {
	    	// A malformed reply stops the loop here, and values read before the error are still
	    	// returned.
	    	Logger.error(tag, "XmlPullParserException text is empty?" + e);
	    }
	    catch (IOException e)
	    {
	    	Logger.error(tag, "IOException");
	    }
    }
	
	
	public class InfoDestResult extends ApiResult {
        public String status;
        public String errorCode;
        public String errorMsg;
        public String key;
        public String userId;
	}
	
}
