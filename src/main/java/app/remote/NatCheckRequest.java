/*
 * Asks a server for a NAT check message for a given acceptor NAT type and reads the XML reply.
 * parseResponse passes the body to parseXml, which walks the document with a pull parser. parseXml
 * stores the text of status, error_code, error_msg, natcheck_msg and natcheck_result in instance
 * fields. parseResponse then copies those fields into a new NatCheckResponse. Because the values
 * live on the request object, tags absent from the reply stay null, or keep values from an earlier
 * parse on the same instance.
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

public class NatCheckRequest extends BaseApiRequest {
	private static final String TAG = NatCheckRequest.class.getSimpleName();
	private final String dcPath = "dc/api/2015-09-30/natcheckmessage.do";
	private final String osPath = "os/api/2015-10-29/natcheckmessage.do";
	private String status = null;
	private String errorCode = null;
	private String errorMsg = null;
	private String natcheckMsg = null;
	private String natcheckResult = null;

	public NatCheckRequest(Context context, String natType, ResponseListener apiCallback, Object userData) {
		super(context, apiCallback, userData);
		MOJApplication mojApplication = (MOJApplication) context;
		String basicAuth = mojApplication.decryptDeviceId(mojApplication.getEncDeviceId());
		this.setUrl(buildUrl(context));
		this.setTimeout(30 * 1000);
		this.addHeader("Content-type", "application/x-www-form-urlencoded");
		this.addHeader("Authorization",
				"Basic " + Base64.encodeToString(basicAuth.getBytes(), Base64.NO_WRAP));
		this.addFormField("acceptor_nattype", natType);
	}

	/**
	 * The URL is the application's getOsVersion() value followed by dcPath.
	 */
	private String buildUrl(Context context) {
		return ((MOJApplication) context).getOsVersion() + dcPath;
	}

	@Override
	protected ApiResult parseResponse(ArrayList<KeyValuePair> headers, String body) {
		NatCheckResponse result = new NatCheckResponse();
		parseXml(body);
		result.status = status;
		result.errorCode = errorCode;
		result.errorMsg = errorMsg;
		result.natcheckMsg = natcheckMsg;
		result.natcheckResult = natcheckResult;
		return result;
	}

	/**
	 * Results are not returned; they are visible only through the instance fields that
	 * parseResponse reads after this call.
	 */
	public void parseXml(String xmlData) {
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(new StringReader(xmlData));
		} catch (XmlPullParserException ex) {
			// When the input cannot be set, the method returns early and leaves every field as it
			// was.
			Logger.log(TAG, "Parse Error:" + xmlData);
			return;
		}

		int eventType;

		try {
			eventType = parser.getEventType();
			String tagname = null;

			while (eventType != XmlPullParser.END_DOCUMENT) {

				// status, error_code, error_msg, natcheck_msg, natcheck_result
				if (eventType == XmlPullParser.START_TAG) {
					tagname = parser.getName();
					// Tag names are compared without case, so <STATUS> matches too. nextText()
					// returns the element's text and throws XmlPullParserException if the element
					// contains nested tags.
					if (tagname.equalsIgnoreCase("status")) {
						status = parser.nextText();
					} else if (tagname.equalsIgnoreCase("error_code")) {
						errorCode = parser.nextText();
					} else if (tagname.equalsIgnoreCase("error_msg")) {
						errorMsg = parser.nextText();
					} else if (tagname.equalsIgnoreCase("natcheck_msg")) {
						natcheckMsg = parser.nextText();
					} else if (tagname.equalsIgnoreCase("natcheck_result")) {
						natcheckResult = parser.nextText();
					}
				}

				// After nextText() the parser sits on the END_TAG, so next() moves past the
				// element just read.
				eventType = parser.next();
			}
		} catch (XmlPullParserException ex) {
			Logger.log(TAG, "XmlPullParserException text is empty?" + ex);
		} catch (IOException ex) {
			Logger.log(TAG, "IOException");
		}
	}

	public class NatCheckResponse extends ApiResult {
		public String status;
		public String errorCode;
		public String errorMsg;
		public String natcheckMsg;
		public String natcheckResult;

		public NatCheckResponse() {
			super();
		}
	}
}
