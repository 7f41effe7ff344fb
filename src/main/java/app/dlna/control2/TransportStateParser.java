/*
 * Reads the TransportState and TransportStatus values from a renderer notification body after
 * turning entity-escaped markup back into tags. DmcController calls parse and maps the state
 * string to its cached transport number.
 */
package app.dlna.control2;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TransportStateParser {
    private String xml = null;
    private String transportState = null;
    private String transportStatus = null;

    public String getTransportState() {
        return transportState;
    }

    public String getTransportStatus() {
        return transportStatus;
    }

    /**
     * Returns false on null input or a parser error, and values found before the error are kept.
     * Each matching element overwrites the field, so the last one wins, and an element without a
     * val attribute sets it to null.
     */
    public boolean parse (String xml) {
        boolean ret = false;
        if (xml == null) {
            return false;
        }

        this.xml = unescapeXml(xml);

        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(new StringReader(this.xml));
            int eventType = parser.getEventType();
            while(eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG: {
                        String name = parser.getName();
                        String val = parser.getAttributeValue(null, "val");
                        // Element names match in any case, and other elements are skipped.
                        if(name.equalsIgnoreCase("TransportState")) {
                            setTransportState(val);
                        } else if(name.equalsIgnoreCase("TransportStatus")) {
                            setTransportStatus(val);
                        }
                    }
                    break;
                }
                eventType = parser.next();
            }
            ret = true;
        } catch (XmlPullParserException e) {
            ret = false;
        } catch (IOException e) {
            ret = false;
        }

        return ret;
    }

    /**
     * For example, &lt;TransportState val=&quot;PLAYING&quot;/&gt; becomes <TransportState
     * val="PLAYING"/>, so the parser then reports PLAYING. Only these three entities are replaced,
     * and the patterns hold no regex metacharacters, so replaceAll matches them literally.
     */
    private static String unescapeXml(String xml) {
        String replace_xml = xml;
        replace_xml = replace_xml.replaceAll("&lt;", "<");
        replace_xml = replace_xml.replaceAll("&gt;", ">");
        replace_xml = replace_xml.replaceAll("&quot;", "\"");
        return replace_xml;
    }

    public void setTransportState(String transportState) {
        this.transportState = transportState;
    }

    public void setTransportStatus(String transportStatus) {
        this.transportStatus = transportStatus;
    }
}
