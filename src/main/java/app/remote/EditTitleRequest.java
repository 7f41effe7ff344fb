/*
 * Builds a form-encoded API call that renames a recorded title on a disk and reads back the
 * server's status. The constructor sets the URL, timeout, headers and form fields on
 * BaseApiRequest. When the response arrives, the overriding parseResponse calls the string
 * overload. That overload stores status, error or transaction fields on this object, and they are
 * then copied into an EditTitleResponse.
 */
package app.remote;

import android.content.Context;
import android.util.Base64;

import com.zennolor.avc.diga.main.MOJApplication;

import java.util.ArrayList;

import org.json.JSONObject;

import app.epg.model.KeyValuePair;

public class EditTitleRequest
    extends BaseApiRequest {
    private static final String TAG = EditTitleRequest.class.getSimpleName();
    private final String path = "dc/api/2017-05-11/edittitle.do";
    private final String url;
    private String status = null;
    private String errorCode = null;
    private String errorMsg = null;
    private String tranId = null;

    public EditTitleRequest(Context context, String deviceId16, String diskId, String title, String requestId, BaseApiRequest.ResponseListener listener, Object UserTag)
    {
        super(context, listener, UserTag);
        MOJApplication svc = (MOJApplication)context;
        // The decrypted device ID serves as the Basic credential, and the base URL comes from
        // getOsVersion() with the API path appended.
        String _userName = svc.decryptDeviceId(svc.getEncDeviceId());
        url = svc.getOsVersion() + path;
        String onetimekey = svc.getCurrentOnetimeKey();

        super.setUrl(url);
        super.setTimeout(30 * 1000);
        super.addHeader("Content-type", "application/x-www-form-urlencoded");
        // NO_WRAP keeps the Base64 text on one line, so the header carries no line break.
        super.addHeader("Authorization","Basic " + Base64.encodeToString(_userName.getBytes(), Base64.NO_WRAP));
        super.addFormField("devicetype", "remoview2014");
        super.addFormField("devicepass", "DEVICE_PASS_PLACEHOLDER");
        super.addFormField("onetimekey", onetimekey);
        super.addFormField("deviceid16", deviceId16);
        super.addFormField("diskid", diskId);
        super.addFormField("title", title);
        super.addFormField("requestid", requestId);
    }

    /**
     * Returns false only when JSON parsing or a required key fails. With status "NG", both
     * error_code and error_msg must be present; any other status requires tranId, e.g.
     * {"status":"OK","tranId":"7"} sets tranId to 7. Without a status key it returns true and
     * leaves all four fields as they were.
     */
    private boolean parseResponse(String responseString) {
        try {
            JSONObject responseObject = new JSONObject(responseString);
            if (responseObject.has("status")) {
                status = responseObject.getString("status");
                if (status.equals("NG")) {
                    errorCode = responseObject.getString("error_code");
                    errorMsg = responseObject.getString("error_msg");
                } else {
                    tranId = responseObject.getString("tranId");
                }
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    protected BaseApiRequest.ApiResult parseResponse(ArrayList<KeyValuePair> params, String aString)
    {
        EditTitleResponse result = new EditTitleResponse();

        // A null result marks an unparseable response; the fields copied below come from the call
        // made here.
        if (!parseResponse(aString))
            return null;

        result.status = status;
        result.errorCode = errorCode;
        result.errorMsg = errorMsg;
        result.tranId = tranId;

        return result;
    }

    public class EditTitleResponse
        extends BaseApiRequest.ApiResult {
        public String errorCode;
        public String errorMsg;
        public String status;
        public String tranId;

        public EditTitleResponse() {
        }
    }
}
