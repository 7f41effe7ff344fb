/*
 * Sends a request to delete one watch-later entry by watchLaterId and parses the JSON reply into a
 * Result. The constructor builds the URL, the Authorization header and the query parameters.
 * parseResponse runs parseStatus, which fills the private status fields, and then copies them into
 * a Result.
 */
package app.remote;

import android.content.Context;
import android.util.Base64;

import com.zennolor.avc.diga.main.MOJApplication;

import java.util.ArrayList;

import org.json.JSONObject;

import app.epg.model.KeyValuePair;

public class WatchLaterDelete extends BaseApiRequest
{
    private static final String TAG = WatchLaterDelete.class.getSimpleName();

    private final String path = "dc/api/2016-10-05/watchlaterdelete.do";
    private final String url;

    private String status     = null;
    private String errorCode = null;
    private String errorMessage = null;

    public WatchLaterDelete(Context context, String watchLaterId, BaseApiRequest.ResponseListener responseListener, Object tag)
    {
        super(context, responseListener, tag);

        MOJApplication app = (MOJApplication)context;
        String uidHash = app.decryptDeviceId(app.getEncDeviceId());
        url = app.getOsVersion() + path;

        String onetimeKey = app.getCurrentOnetimeKey();

        super.setUrl(url);
        super.setTimeout(30000);
        super.addHeader("Content-type", "application/x-www-form-urlencoded");
        super.addHeader("Authorization", "Basic " + Base64.encodeToString(uidHash.getBytes(), Base64.NO_WRAP));

        // All values, including the one-time key taken at construction time, go through
        // addQueryParam rather than form fields.
        super.addQueryParam("devicetype", "remoview2014");
        super.addQueryParam("devicepass", "DEVICE_PASS_PLACEHOLDER");
        super.addQueryParam("onetimekey", onetimeKey);

        super.addQueryParam("watchlaterid", watchLaterId);

    }

    private boolean parseStatus(String rawResponse) {
        try {
            JSONObject response = new JSONObject(rawResponse);
            if(response.has("status")) {
                status = response.getString("status");
                // Error fields are read only for an NG status, and if either is missing, getString
                // throws and the method returns false. A reply without status still returns true
                // with all fields null.
                if (status.equals("NG")) {
                    errorCode = response.getString("error_code");
                    errorMessage = response.getString("error_msg");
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

        // Returning null rather than a Result tells the caller the reply was not usable.
        if(parseStatus(rawResponse) == false) {
            return null;
        }

        result.status = status;
        result.errorCode = errorCode;
        result.errorMessage = errorMessage;

        return result;
    }

    public class Result extends ApiResult
    {
        public String status;
        public String errorCode;
        public String errorMessage;

    }
}
