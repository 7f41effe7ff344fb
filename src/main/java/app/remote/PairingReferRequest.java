package app.remote;

import android.content.Context;
import android.util.Base64;
import android.util.Xml;

import app.device2.DeviceEntry;
import app.epg.model.KeyValuePair;
import app.log.Logger;
import com.zennolor.avc.diga.main.MOJApplication;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Asks the cloud for the recorders paired with this user. The XML reply holds a status and one
 * machine element (cname, machine_id, pairing_limit) per recorder.
 */
public class PairingReferRequest extends BaseApiRequest {
    private static final String TAG = PairingReferRequest.class.getSimpleName();

    private final String path = "dc/api/2014-09-30/pairingrefer.do";

    public PairingReferRequest(Context context, ResponseListener listener, Object tag) {
        super(context, listener, tag);
        MOJApplication app = (MOJApplication) context;
        String deviceSecret = app.decryptDeviceId(app.getEncDeviceId());
        // The path has no leading slash, so the value from getSerialId must end with one.
        super.setUrl(app.getSerialId() + path);
        super.setTimeout(30 * 1000);
        super.addHeader("Authorization",
                "Basic " + Base64.encodeToString(deviceSecret.getBytes(), Base64.NO_WRAP));
        super.addFormField("devicetype", "remoview2014");
        super.addFormField("devicepass", "DEVICE_PASS_PLACEHOLDER");
        super.addFormField("onetimekey", app.getCurrentOnetimeKey());
    }

    @Override
    protected ApiResult parseResponse(ArrayList<KeyValuePair> headers, String body) {
        PairingReferResult result = new PairingReferResult();
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(new StringReader(body));
            int event = parser.getEventType();
            DeviceEntry entry = null;
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (name.equalsIgnoreCase("status")) {
                        result.status = parser.nextText();
                    } else if (name.equalsIgnoreCase("error_code")) {
                        result.errorCode = parser.nextText();
                    } else if (name.equalsIgnoreCase("error_msg")) {
                        result.errorMessage = parser.nextText();
                    } else if (name.equalsIgnoreCase("machine")) {
                        entry = new DeviceEntry();
                        result.devices.add(entry);
                    } else if (entry != null && name.equalsIgnoreCase("cname")) {
                        entry.name = parser.nextText();
                    } else if (entry != null && name.equalsIgnoreCase("machine_id")) {
                        entry.deviceId = parser.nextText();
                    } else if (entry != null && name.equalsIgnoreCase("pairing_limit")) {
                        entry.expireDate = parser.nextText();
                    }
                } else if (event == XmlPullParser.END_TAG && parser.getName().equalsIgnoreCase("machine")) {
                    entry = null;
                }
                event = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            Logger.error(TAG, "Parse Error:" + body);
            return null;
        }
        // A reply without a status is not a reply of this API.
        return result.status == null ? null : result;
    }

    public class PairingReferResult extends ApiResult {
        public String status;
        public String errorCode;
        public String errorMessage;
        public ArrayList<DeviceEntry> devices = new ArrayList<DeviceEntry>();
    }
}
