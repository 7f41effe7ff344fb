/*
 * Builds a title deletion request for the remote service and turns its JSON reply into a Result.
 * The constructor sets up the URL, a Basic Authorization header built from the decrypted device
 * ID, and form fields carrying the device, disk and request IDs. parseResponse then calls
 * parseStatus, which fills the private status fields, and copies them into a new Result. It
 * returns null when the reply cannot be read.
 */
package app.remote;

import android.content.Context;
import android.util.Base64;

import com.zennolor.avc.diga.main.MOJApplication;

import java.util.ArrayList;

import org.json.JSONObject;

import app.epg.model.KeyValuePair;

public class DeleteTitle extends BaseApiRequest
{
    private static final String TAG = DeleteTitle.class.getSimpleName();

    private final String path = "dc/api/2017-05-11/deletetitle.do";
    private final String url;

    private String status     = null;
    private String errorCode = null;
    private String errorMessage = null;
    private String tranId = null;

    public DeleteTitle(Context context, String deviceId16, String diskId, String requestId,
                       BaseApiRequest.ResponseListener responseListener, Object tag)
    {
        super(context, responseListener, tag);

        /** HTTP Headerの準備 */
        MOJApplication app = (MOJApplication)context;
        // The decrypted device ID is Base64-encoded for the Authorization header below, with
        // NO_WRAP keeping it on one line. getBytes uses the platform default charset.
        String uidHash = app.decryptDeviceId(app.getEncDeviceId());
        // No separator is inserted, so the string from getOsVersion() is joined directly to the
        // relative path.
        url = app.getOsVersion() + path;

        /** HTTP Bodyの準備 */
        String onetimeKey = app.getCurrentOnetimeKey();

        super.setUrl(url);
        super.setTimeout(30000);
        super.addHeader("Content-type", "application/x-www-form-urlencoded");
        super.addHeader("Authorization", "Basic " + Base64.encodeToString(uidHash.getBytes(), Base64.NO_WRAP));

        super.addFormField("devicetype", "remoview2014");
        super.addFormField("devicepass", "DEVICE_PASS_PLACEHOLDER");
        super.addFormField("onetimekey", onetimeKey);

        super.addFormField("deviceid16", deviceId16);
        super.addFormField("diskid", diskId);
        super.addFormField("requestid", requestId);
    }

    private boolean parseStatus(String rawResponse) {
        try {
            JSONObject response = new JSONObject(rawResponse);
            if(response.has("status")) {
                status = response.getString("status");
                // Any JSON error lands in the catch and yields false. That includes a missing
                // error_code or error_msg on NG, or a missing tranId on any other status. A reply
                // without status returns true and leaves all four fields null.
                if (status.equals("NG")) {
                    errorCode = response.getString("error_code");
                    errorMessage = response.getString("error_msg");
                }
                else {
                    tranId = response.getString("tranId");
                }
            }
        }
        catch (Exception ex){
            return false;
        }
        return true;
    }

    @Override
    protected ApiResult parseResponse(ArrayList<KeyValuePair> headers, String rawResponse) {
        Result result = new Result();
        // A null return, not an empty Result, tells the caller the reply was unusable.
        if(parseStatus(rawResponse) == false) {
            return null;
        }
        result.status = status;
        result.errorCode = errorCode;
        result.errorMessage = errorMessage;
        result.tranId = tranId;
        return result;
    }

    public class Result extends ApiResult
    {
        public String status;
        public String errorCode;
        public String errorMessage;
        public String tranId;
    }
}
