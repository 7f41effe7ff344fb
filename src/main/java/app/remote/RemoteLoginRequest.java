/*
 * Logs in to the remote service and builds a RemoteLoginResult from the XML reply. The username,
 * password and several ktn values go as form fields. The display device id, devicetype and
 * devicepass go as query parameters to the base from getSerialId(), and no Authorization header is
 * added. parseXmlResponse reads the reply into private fields, including a DeviceEntry list built
 * from each machine element, and parseResponse then copies those fields into the result.
 */
package app.remote;

import android.content.Context;
import android.util.Xml;

import com.zennolor.avc.diga.main.MOJApplication;
import app.log.Logger;
import app.device2.DeviceEntry;
import app.device.DeviceInfo2;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.epg.model.KeyValuePair;

public class RemoteLoginRequest extends BaseApiRequest 
{
	private static final String tag = RemoteLoginRequest.class.getSimpleName();
	
	private final String path = "dc/api/2014-06-09/pad/rvlogin.do";
	
	private String status = null;
    private String errorCode = null;
    private String errorMsg = null;
    private String userStatus = null;
    private String onetimeKey = null;
    private String otkExpires = null;
    private String serverUrl = null;
    private String cpCode = null;
    /**
     * Filled by parseXmlResponse; the result receives this same list object, not a copy.
     */
    private ArrayList<DeviceEntry> machines = new ArrayList<DeviceEntry>();
    
	private final String requestUrl;
	
	public RemoteLoginRequest(Context context, String username, String password, String machId, String adid, ResponseListener responseListener, Object tag) 
	{
		super(context, responseListener, tag);
		
		MOJApplication application = (MOJApplication)context; 
		String macAddress = application.getDispDeviceId();
		String ostVersion = application.getSerialId();

		// The path is concatenated directly onto the value from getSerialId().
		requestUrl = ostVersion + path;
		super.setUrl(requestUrl);

		super.addFormField("username", username);
		super.addFormField("password", password);

		super.addQueryParam("deviceid", macAddress);
	    super.addQueryParam("devicetype", "remoview2014");
	    super.addQueryParam("devicepass", "DEVICE_PASS_PLACEHOLDER");
	    
		
		application.getOnetimeKey();
		// ktnua joins a fixed prefix with the version name read through DeviceInfo2.
		String ktnua = "Katana/" + new DeviceInfo2(context).getVersionName();
		String ktnuid = application.getKtnUserId();
		String ktnvcode = application.getKtnSeedVcode();
		String ktnkey = application.getMacAddressValue();
		
		String ktnterm = application.getKtnSeedExpire();
		
		// All five ktn fields are added unconditionally; only adid below is optional.
		super.addFormField("ktnua", ktnua);
		super.addFormField("ktnuid", ktnuid);
		super.addFormField("ktnvcode", ktnvcode);
		super.addFormField("ktnkey", ktnkey);
		super.addFormField("ktnterm", ktnterm);
		
		// A null adid leaves that field out entirely.
		if(adid != null)
		{
			super.addFormField("adid", adid);
		}
		
		super.setTimeout(10000);
	}

	@Override
	protected ApiResult parseResponse(ArrayList<KeyValuePair> headers, String content)
	{
		RemoteLoginResult remoteLoginResult = new RemoteLoginResult();

		// The copies below depend on this call having filled the fields first.
		parseXmlResponse(content);
		
    	remoteLoginResult.status = status;
    	remoteLoginResult.errorCode = errorCode;
    	remoteLoginResult.errorMsg = errorMsg;
    	remoteLoginResult.userStatus = userStatus;
    	remoteLoginResult.onetimeKey = onetimeKey;
    	remoteLoginResult.otkExpires = otkExpires;
    	remoteLoginResult.serverUrl = serverUrl;
    	remoteLoginResult.machines = machines;
    	remoteLoginResult.cpCode = cpCode;
    	
    	return remoteLoginResult;
	}

	/**
	 * Walks the reply once, reading simple tags with nextText. A machine start tag enters an inner
	 * loop that consumes the machine's children up to its end tag, then appends the DeviceEntry.
	 * Parse or I/O errors are logged and stop parsing; values read so far are kept, including
	 * machines already added.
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
	        			else if(name.equalsIgnoreCase("user_status"))
	        			{
	        				userStatus = xpp.nextText();
	        			}
	        			else if(name.equalsIgnoreCase("onetimekey"))
	        			{
	        				onetimeKey = xpp.nextText();
	        			}
	        			else if(name.equalsIgnoreCase("otkexpires"))
	        			{
	        				otkExpires = xpp.nextText();
	        			}
	        			else if(name.equalsIgnoreCase("url"))
	        			{
	        				serverUrl = xpp.nextText();
	        			}
	        			else if(name.equalsIgnoreCase("machine"))
	        			{
	        				// read the child elements up to the closing machine tag
	        				DeviceEntry device = new DeviceEntry();
	        				// The inner loop also ends at END_DOCUMENT, so a truncated machine
	        				// element is still added with the children read so far. cname,
	        				// machine_id and pairing_limit fill name, deviceId and expireDate, and
	        				// other children are skipped.
	        				while(true)
	        				{
	        				    if(xpp.next() == XmlPullParser.END_DOCUMENT)
	        				    {
	        				    	break;
	        				    }
	        			        if(xpp.getEventType() == XmlPullParser.START_TAG) 
	        			        {
	        			            name = xpp.getName();
		        			        if(name.equalsIgnoreCase("cname"))
		        			        {
		        			        	device.name = xpp.nextText();
		        			        }
		        			        else if((name.equalsIgnoreCase("machine_id")))
		        			        {
		        			        	device.deviceId = xpp.nextText();
		        			        }
		        			        else if((name.equalsIgnoreCase("pairing_limit")))
		        			        {
		        			        	device.expireDate = xpp.nextText();
		        			        }
	        			        }
	        			        else if(xpp.getEventType() == XmlPullParser.END_TAG) 
	        			        {
	        			            name = xpp.getName();
	        			            // Only the end tag named machine leaves the loop; other end
	        			            // tags are ignored.
	        			            if(name.equalsIgnoreCase("machine"))
	        			            {
	        			                break;
	        			            }
	        			        }
	        				}
	        				// One entry per machine element, in document order, with duplicates
	        				// kept.
	        				machines.add(device);
	        			}
	        			else if(name.equalsIgnoreCase("cpcode"))
	        			{
	        				cpCode = xpp.nextText();
	        			}
		        		break;
		        }
	            // After a machine element the parser stands on its end tag, so this next() moves
	            // past it, as it does after nextText.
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
	 * machines is never null here: it is the request's list, empty when the reply has no machine
	 * element.
	 */
	public class RemoteLoginResult extends ApiResult {
        public String status;
        public String errorCode;
        public String errorMsg;
        public String userStatus;
        public String onetimeKey;
        public String otkExpires;
        public String serverUrl;
        public String cpCode;
        public ArrayList<DeviceEntry> machines;
	}
	
}
