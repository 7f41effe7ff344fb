/*
 * Builds and sends an authentication request, then reads its XML reply. The constructor pulls
 * device, user and session values from the application object. It turns them into form fields, two
 * query parameters, a Basic Authorization header and a 10-second timeout, on a URL made of the
 * serial id plus a fixed path. When a reply arrives, parseResponse runs parseXml over the body.
 * parseXml stores the tag texts and one DeviceEntry per machine element on this request object.
 * parseResponse then copies those fields into an RvAuthResponse.
 */
package app.remote;

import android.content.Context;
import android.util.Base64;
import android.util.Xml;

import com.zennolor.avc.diga.main.MOJApplication;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.device2.DeviceEntry;
import app.device.DeviceInfo2;
import app.epg.model.KeyValuePair;
import app.log.Logger;

/**
 * リモ閲：認証要求
 */
public class RvAuthRequest extends BaseApiRequest {

    private static final String TAG = RemoteLoginRequest.class.getSimpleName();

    /**
     * Filled by parseXml from the matching tags. A field stays null when its tag never appears,
     * and keeps the last value when a tag repeats.
     */
    public String status;
    public String errorCode;
    public String errorMsg;
    public String userStatus;
    public String sessionKey;
    public String url;

    /**
     * 10 * 1000 = 10000 ms, passed to setTimeout in the constructor.
     */
    private int timeoutMs = 10 * 1000;

    /**
     * Appended straight after the serial id with no separator, so getSerialId must supply the
     * whole base, including any trailing slash.
     */
    private String authPath = "dc/api/2014-09-30/pad/rvauth.do";
    /**
     * parseXml only appends to this list and never clears it. parseResponse hands the same list
     * instance to the response.
     */
    private ArrayList<DeviceEntry> machines = new ArrayList<DeviceEntry>();
    private String authUrl;

    /**
     * The context must be the MOJApplication instance, or the cast below throws
     * ClassCastException. adId is optional.
     */
    public RvAuthRequest(Context context, String adId, ResponseListener listener, Object extraData) {
        super(context, listener, extraData);

        MOJApplication app = (MOJApplication) context;

        // The decrypted device id is used only as the Basic credential at the end of the
        // constructor. A null here makes getBytes throw.
        String deviceSecret = app.decryptDeviceId(app.getEncDeviceId());

        // Auth URL generate
        String serial = app.getSerialId();
        authUrl = serial + authPath;

        // RVAUTHの項目の追加
        String deviceType = new DeviceInfo2(context).getVersionName();
        String ktnua = "Katana/" + deviceType;

        String ktnuid = app.getKtnUserId();
        String ktnvcode = app.getKtnSeedVcode();
        String ktnkey = app.getMacAddressValue();
        String ktntem = app.getKtnSeedExpire();
        String sessionkey = app.getSessionKey();
        // The session key is sent only when the application holds one.
        if (sessionkey != null) {
            super.addFormField("sessionkey", sessionkey);
        }

        super.addFormField("ktnua", ktnua);
        super.addFormField("ktnuid", ktnuid);
        super.addFormField("ktnvcode", ktnvcode);
        super.addFormField("ktnkey", ktnkey);
        super.addFormField("ktnterm", ktntem);

        super.setUrl(authUrl);
        // devicetype and devicepass travel as query parameters here, while SceneSearchRequest
        // sends the same pair as form fields.
        super.addQueryParam("devicetype", "remoview2014");
        super.addQueryParam("devicepass", "DEVICE_PASS_PLACEHOLDER");
        super.setTimeout(timeoutMs);

        // NO_WRAP keeps the Base64 text on one line, so the header holds no line break. getBytes
        // uses the platform default charset. The encoded secret is the whole credential, with no
        // user:password colon form.
        String login = Base64.encodeToString(deviceSecret.getBytes(), Base64.NO_WRAP);
        super.addHeader("Authorization", "Basic " + login);
        if (adId != null) {
            super.addFormField("adid", adId);
        }

    }

    /**
     * Ignores the headers. Parse failures are only logged inside parseXml, so the caller sees null
     * fields rather than an error.
     */
    @Override
    protected ApiResult parseResponse(ArrayList<KeyValuePair> headers, String body) {

        RvAuthResponse ret = new RvAuthResponse();

        parseXml(body);


        ret.status = status;
        ret.errorCode = errorCode;
        ret.errorMsg = errorMsg;
        ret.userStatus = userStatus;
        ret.sessionKey = sessionKey;
        ret.url = url;
        // Shares the request's list rather than copying it.
        ret.machines = machines;

        return ret;
    }

    /**
     * A non-static inner class, so it can only be created through an RvAuthRequest instance and
     * keeps a reference to it.
     */
    public class RvAuthResponse extends ApiResult {
        public String status;
        public String errorCode;
        public String errorMsg;
        public String userStatus;
        public String sessionKey;
        public String url;
        public ArrayList<DeviceEntry> machines;

        public RvAuthResponse() {
            super();

        }
    }

    /**
     * Reads the body with a pull parser and stores what it finds directly in this object's fields.
     */
    public void parseXml(String data) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            // If the input cannot be set, the raw body is logged and every field stays as it was.
            parser.setInput(new StringReader(data));
        } catch (XmlPullParserException e) {
            Logger.error(TAG, "Parse Error:" + data);
            return;
        }

        try {
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        // Names are compared ignoring case, so both <Status> and <status> match.
                        // nextText returns the element text and leaves the parser on its end tag,
                        // so the next() at the bottom of the loop moves past it.
                        if (name.equalsIgnoreCase("status")) {
                            // <Status>
                            this.status = parser.nextText();
                        } else if (name.equalsIgnoreCase("error_code")) {
                            // <ErrorCode>
                            this.errorCode = parser.nextText();
                        } else if (name.equalsIgnoreCase("error_msg")) {
                            // <ErrorMsg>
                            this.errorMsg = parser.nextText();
                        } else if (name.equalsIgnoreCase("user_status")) {
                            // <UserStatus>
                            this.userStatus = parser.nextText();
                        } else if (name.equalsIgnoreCase("sessionkey")) {
                            // <SessionKey>
                            this.sessionKey = parser.nextText();
                        } else if (name.equalsIgnoreCase("url")) {
                            // <Url>
                            this.url = parser.nextText();
                        } else if (name.equalsIgnoreCase("machine")) {
                            // <machine>
                            DeviceEntry entry = new DeviceEntry();
                            // Reads the children of one machine element until its end tag or the
                            // end of the document. Child tags other than the three below are
                            // skipped. For example,
                            // <machine><cname>A</cname><machine_id>1</machine_id></machine> yields
                            // name "A", deviceId "1" and a null expireDate.
                            while (true) {
                                int event2 = parser.next();
                                if (event2 == XmlPullParser.END_DOCUMENT) {
                                    break;
                                }

                                if (event2 == XmlPullParser.START_TAG) {
                                    name = parser.getName();
                                    if (name.equalsIgnoreCase("cname")) {
                                        // <Cname>
                                        entry.name = parser.nextText();
                                    } else if (name.equalsIgnoreCase("machine_id")) {
                                        // <MachineId>
                                        entry.deviceId = parser.nextText();
                                    } else if (name.equalsIgnoreCase("pairing_limit")) {
                                        // <PairingLimit>
                                        entry.expireDate = parser.nextText();
                                    }
                                }

                                if (event2 == XmlPullParser.END_TAG) {
                                    name = parser.getName();
                                    if (name.equalsIgnoreCase("machine")) break;
                                }
                            }
                            // Added even when no child matched or the document ended early, so a
                            // machine element always produces an entry.
                            this.machines.add(entry);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // Nothing
                        break;
                }
                event = parser.next();

            }

        } catch (XmlPullParserException e) {
            // A failure midway stops the walk. Fields and machines parsed up to that point are
            // kept.
            Logger.error(TAG, "XmlPullParserException text is empty?" + e);
        } catch (IOException e) {
            Logger.error(TAG, "IOException");
        }

    }
}
