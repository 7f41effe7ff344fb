/*
 * Requests a program listing for a given type and optional date, attaching device and app
 * identifiers, and hands back the reply as a raw JSONObject. The constructor collects its values
 * from the application object and DeviceInfo2, sets a 10000 timeout and adds everything as query
 * parameters. parseResponse only parses the JSON and leaves interpretation to the caller.
 */
package app.remote;

import android.content.Context;
import android.util.Base64;

import com.zennolor.avc.diga.main.MOJApplication;

import java.util.ArrayList;

import org.json.JSONObject;

import app.device.DeviceInfo2;
import app.epg.model.KeyValuePair;

public class ProgramListing extends BaseApiRequest
{
    private static final String TAG = ProgramListing.class.getSimpleName();

    private final String path = "dc/api/2015-09-30/pgmlisting.do";
    private final String url;

    private String status     = null;
    private String errorCode = null;
    private String errorMessage = null;
    private String errorDetail = null;

    public ProgramListing(Context context, String pgmDate, String pgmType, boolean showSubChannel, BaseApiRequest.ResponseListener responseListener, Object tag)
    {
        super(context, responseListener, tag);

        MOJApplication app = (MOJApplication)context;
        String uidHash = app.decryptDeviceId(app.getEncDeviceId());
        url = app.getOsVersion() + path;

        String onetimeKey = app.getCurrentOnetimeKey();
        // The ktnua value is a fixed prefix followed by the version name reported by DeviceInfo2.
        String uaStr = "Katana/" + (new DeviceInfo2(context)).getVersionName();
        String deviceId = app.getKtnUserId();
        String vendorId = app.getKtnSeedVcode();
        String macAddress = app.getMacAddressValue();
        String pushMessageToken = app.getKtnSeedExpire();
        // showSubChannel true is sent as subch 1, and false as 0.
        String subch = (showSubChannel ? "1" : "0");

        super.setUrl(url);
        super.setTimeout(10000);
        super.addHeader("Content-type", "application/x-www-form-urlencoded");
        super.addHeader("Authorization", "Basic " + Base64.encodeToString(uidHash.getBytes(), Base64.NO_WRAP));

        super.addQueryParam("devicetype", "remoview2014");
        super.addQueryParam("devicepass", "DEVICE_PASS_PLACEHOLDER");
        super.addQueryParam("onetimekey", onetimeKey);

        super.addQueryParam("type", pgmType);
        // A null date leaves out the date parameter entirely instead of sending an empty value.
        if (pgmDate != null) {
            super.addQueryParam("date", pgmDate);
        }

        super.addQueryParam("subch", subch);

        super.addQueryParam("ktnua", uaStr);
        super.addQueryParam("ktnuid", deviceId);
        super.addQueryParam("ktnvcode", vendorId);
        super.addQueryParam("ktnkey", macAddress);
        super.addQueryParam("ktnterm", pushMessageToken);

    }

    @Override
    protected ApiResult parseResponse(ArrayList<KeyValuePair> headers, String rawResponse) {
        Result result = new Result();
        try {
            // Invalid JSON yields a Result whose response is null. The Result itself is never
            // null.
            result.response = new JSONObject(rawResponse);
        } catch (Exception ex) {
            result.response = null;
        }
        return result;
    }

    public class Result extends ApiResult
    {
        public JSONObject response;
    }
}
