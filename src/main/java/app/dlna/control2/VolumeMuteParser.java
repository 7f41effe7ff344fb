/*
 * Extracts the Master-channel volume and mute values as strings from a notification body whose
 * markup may be entity-escaped. DmcController converts these results to integers for its cached
 * volume and mute.
 */
package app.dlna.control2;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VolumeMuteParser {
    private String xml = null;
    private String volume;
    private String mute;

    public String getMute() {
        return mute;
    }

    public String getVolume() {
        return volume;
    }

    /**
     * Returns false for null input or a parser error, and values set before the error remain.
     * Values are not cleared between calls, so a body without a Master Volume element keeps the
     * previous volume.
     */
    public boolean parse(String xml) {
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
                        String channel = parser.getAttributeValue(null, "channel");
                        if(name.equalsIgnoreCase("Volume")) {
                            // The channel must equal Master exactly. Elements for other channels
                            // or without a channel attribute are ignored, and a later Master
                            // element overrides an earlier one.
                            if("Master".equals(channel)) {
                                setVolume(val);
                            }
                        } else if(name.equalsIgnoreCase("Mute")) {
                            if("Master".equals(channel)){
                                setMute(val);
                            }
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
     * Makes the same three replacements as TransportStateParser: &lt;, &gt; and &quot; become <, >
     * and ", which turns escaped markup into elements the pull parser can read.
     */
    private static String unescapeXml(String xml) {
        String replace_xml = xml;
        replace_xml = replace_xml.replaceAll("&lt;", "<");
        replace_xml = replace_xml.replaceAll("&gt;", ">");
        replace_xml = replace_xml.replaceAll("&quot;", "\"");
        return replace_xml;
    }

    public void setMute(String mute) {
        this.mute = mute;
    }

    public void setVolume(String volume) {
        this.volume = volume;
    }
}
