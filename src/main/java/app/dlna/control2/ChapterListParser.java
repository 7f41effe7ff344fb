/*
 * Pulls two values out of an XML string with the Android pull parser: the text of a
 * serverInputObject element and the ChapterList attribute of a res element. Callers run parse and
 * then read the results through the getters, and the results stay in the fields between calls.
 */
package app.dlna.control2;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ChapterListParser {
    private String xml = null;
    private String serverInputObject = null;
    private String chapterList = null;

    public String getChapterList() {
        return chapterList;
    }

    public String getServerInputObject() {
        return serverInputObject;
    }

    /**
     * Returns false for null input or when the parser throws, and values found before the failure
     * are kept. Fields are not cleared first, so values from an earlier call survive when the new
     * XML lacks those elements.
     */
    public boolean parse(String xml) {
        boolean ret = false;
        if (xml == null) {
            return false;
        }

        this.xml = xml;

        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(new StringReader(xml));
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG: {
                        String name = parser.getName();
                        if (name.equalsIgnoreCase("serverInputObject")) {
                            // nextText leaves the parser on the matching end tag, so the next()
                            // below steps past it; a child element inside serverInputObject makes
                            // nextText throw, and parse then returns false.
                            setServerInputObject(parser.nextText());
                        } else if (name.equalsIgnoreCase("res")) {
                            // Element names match in any case, but the attribute name must be
                            // exactly ChapterList, and only the first such attribute is taken.
                            for (int index = 0; index < parser.getAttributeCount(); index++) {
                                if (parser.getAttributeName(index).equals("ChapterList")) {
                                    setChapterList(parser.getAttributeValue(index));
                                    break;
                                }
                            }
                        } else if (name.equalsIgnoreCase("extraParam")) {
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

    public void setChapterList(String chapterList) {
        this.chapterList = chapterList;
    }

    public void setServerInputObject(String serverInputObject) {
        this.serverInputObject = serverInputObject;
    }
}
