/*
 * Flattens an XML string into a map from element name to its text, ignoring nesting and
 * attributes; on a parse error it returns the entries collected so far.
 */
package app.ui;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import app.log.Logger;

/**
 * XMLの要素名とテキストをHashMapに格納する
 */
public class XmlMapParser {

	private static final String TAG = "w";

	/**
	 * XmlをHashMapに変換する
	 */
	public static HashMap<String, String> ParseXmlToMap(String xml) {
		HashMap<String, String> map = new HashMap<String, String>();
		if (xml == null || xml.isEmpty()) {
			Logger.debug(TAG, "parse: Input xml is null or empty.");
			return map;
		}
		try {
			// Get parser
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// Namespace awareness makes getName return the local name, so prefixed tags are stored
			// without their prefix.
			factory.setNamespaceAware(true);
			XmlPullParser xmlParser = factory.newPullParser();
			xmlParser.setInput(new StringReader(xml));
			String keyName = null;
			String keyValue;
			int event = xmlParser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				// parse and separate event
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					keyName = xmlParser.getName();
					break;
				case XmlPullParser.END_TAG:
					// only last tag end without keyValue
					keyName = null;
					break;
				case XmlPullParser.TEXT:
					keyValue = xmlParser.getText();
					if (keyName != null) {
						map.put(keyName, keyValue);
					}
					break;
				default:
					break;
				}
				event = xmlParser.next();
			}
		} catch (XmlPullParserException e) {
			Logger.error(TAG, "parse: XmlPullParserException " + e.getMessage());
		} catch (IOException e) {
			Logger.error(TAG, "parse: IOException " + e.getMessage());
		}
		return map;
	}
}
