/*
 * Asks the remote service to delete pairings for a list of machine IDs. The IDs are sent as an XML
 * document in the setting form field, and status, error_code and error_msg are read back from an
 * XML reply. The constructor calls buildRequestXml before it configures the URL, the form fields,
 * a 10000 timeout and the Authorization header. parseResponse calls parseResponseXml, which writes
 * the private fields that are then copied into a Result, and unlike the JSON requests it never
 * returns null.
 */
package app.remote;

import android.content.Context;
import android.util.Base64;
import android.util.Xml;

import com.zennolor.avc.diga.main.MOJApplication;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import app.epg.model.KeyValuePair;
import app.log.Logger;

public class PairingDelete extends BaseApiRequest
{
    private static final String TAG = PairingDelete.class.getSimpleName();

    private final String path = "dc/api/2014-09-30/pairingdelete.do";
    private final String url;

    private String status     = null;
    private String errorCode = null;
    private String errorMessage = null;

    public PairingDelete(Context context, BaseApiRequest.ResponseListener responseListener, ArrayList<String> machineIds, Object tag)
    {
        super(context, responseListener, tag);

        MOJApplication app = (MOJApplication)context;
        String uidHash = app.decryptDeviceId(app.getEncDeviceId());
        url = app.getOsVersion() + path;

        // If serialization fails, buildRequestXml returns null, and that null is still passed as
        // the setting field.
        String setting = buildRequestXml(machineIds);

        super.setUrl(url);
        super.addFormField("devicetype", "remoview2014");
        super.addFormField("devicepass", "DEVICE_PASS_PLACEHOLDER");
        super.addFormField("setting", setting);
        super.setTimeout(10000);

        // No Content-type header is added here, unlike the other requests in this package.
        super.addHeader("Authorization", "Basic "+ Base64.encodeToString(uidHash.getBytes(), Base64.NO_WRAP));

    }

    @Override
    protected ApiResult parseResponse(ArrayList<KeyValuePair> headers, String rawResponse) {
        Result result = new Result();

        // レスポンスが XMLの場合
        parseResponseXml(rawResponse);

        result.status = status;
        result.errorCode = errorCode;
        result.errorMessage = errorMessage;

        return result;
    }


    // 削除するペアリングIDリストから、削除リクエストXMLを生成する
    public String buildRequestXml( ArrayList<String> machineIds )
    {
        // The count element mirrors the list size, and a null list throws here. For IDs A1 and B2
        // the output is an XML declaration, then a request element holding count 2, then two
        // machine elements, each wrapping one machine_id text.
        String memberCount = String.valueOf(machineIds.size());

        //ペアリングされている装置の数分machine_idを設定する
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter stringWriter = new StringWriter();
        String xmlStr;
        try {
            xmlSerializer.setOutput(stringWriter);
            xmlSerializer.startDocument("utf-8", null);
            xmlSerializer.startTag("", "request");
            xmlSerializer.startTag("", "count");
            xmlSerializer.text(memberCount);
            xmlSerializer.endTag("", "count");
            for (int n = 0; n < machineIds.size(); n++) {
                xmlSerializer.startTag("", "machine");
                xmlSerializer.startTag("", "machine_id");
                xmlSerializer.text(machineIds.get(n));
                xmlSerializer.endTag("", "machine_id");
                xmlSerializer.endTag("", "machine");
            }
            xmlSerializer.endTag("", "request");
            xmlSerializer.endDocument();
            // The writer is read only after endDocument, which closes any open elements and
            // flushes the serializer.
            xmlStr = stringWriter.toString();
        }catch(IllegalArgumentException|
                IllegalStateException|
                IOException e){
            e.printStackTrace();
            xmlStr = null;
        }

        return xmlStr;
    }

    // レスポンスのXML文字列を解析して、status・error_code・error_msgを取得する
    public void parseResponseXml(String xmlStr)
    {
        // XML解析
        XmlPullParser xmlPullParser = Xml.newPullParser();
        // A null reply string throws here because StringReader rejects null. An error from
        // setInput is only logged and leaves the fields unchanged.
        StringReader stringReader = new StringReader(xmlStr);
        try {
            xmlPullParser.setInput(stringReader);
        }catch(XmlPullParserException e){
            Logger.error(TAG, "Parse Error:" + xmlStr);
            return;
        }

        int eventType;
        try {
            eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Tags are matched by name at any depth and case-insensitively, and nextText reads
                // the element's text. A repeated tag overwrites the earlier value. On a parse
                // error the loop stops and keeps whatever fields were already set.
                if (eventType == XmlPullParser.START_TAG) {
                    String tag = xmlPullParser.getName();
                    if (tag.equalsIgnoreCase("status")) {
                        status = xmlPullParser.nextText();
                    } else if (tag.equalsIgnoreCase("error_code")) {
                        errorCode = xmlPullParser.nextText();
                    } else if (tag.equalsIgnoreCase("error_msg")) {
                        errorMessage = xmlPullParser.nextText();
                    }
                }
                eventType = xmlPullParser.next();
            }
        } catch (XmlPullParserException e) {
            Logger.error(TAG,"XmlPullParserException text is empty?" + e);
        } catch (IOException e) {
            Logger.error(TAG,"IOException");
        }
    }

    public class Result extends ApiResult
    {
        public String status;
        public String errorCode;
        public String errorMessage;

    }
}
