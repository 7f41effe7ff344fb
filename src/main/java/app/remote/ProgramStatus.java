/*
 * Requests program status with no request-specific arguments, sending only the shared credential
 * and ktn parameters as query parameters. The constructor reads every value from the application
 * object and DeviceInfo2 when the object is built, so a one-time key obtained later is not used by
 * this instance. parseResponse returns the reply as a raw JSONObject and leaves interpretation to
 * the caller.
 */
package app.remote;

import android.content.Context;
import android.util.Base64;

import com.zennolor.avc.diga.main.MOJApplication;

import java.util.ArrayList;

import org.json.JSONObject;

import app.device.DeviceInfo2;
import app.epg.model.KeyValuePair;

public class ProgramStatus extends BaseApiRequest
{
    private static final String TAG = ProgramStatus.class.getSimpleName();

    private final String path = "dc/api/2015-09-30/pgmstatus.do";
    private final String url;

    public ProgramStatus(Context context, BaseApiRequest.ResponseListener responseListener, Object tag)
    {
        super(context, responseListener, tag);

        MOJApplication app = (MOJApplication)context;
        String uidHash = app.decryptDeviceId(app.getEncDeviceId());
        url = app.getOsVersion() + path;

        String onetimeKey = app.getCurrentOnetimeKey();
        String uaStr = "Katana/" + (new DeviceInfo2(context)).getVersionName();
        String deviceId = app.getKtnUserId();
        String vendorId = app.getKtnSeedVcode();
        String macAddress = app.getMacAddressValue();
        String pushMessageToken = app.getKtnSeedExpire();

        super.setUrl(url);
        // The timeout is 30000, three times the 10000 used by ProgramListing and
        // ProgramStatusListing.
        super.setTimeout(30000);
        super.addHeader("Content-type", "application/x-www-form-urlencoded");
        super.addHeader("Authorization", "Basic " + Base64.encodeToString(uidHash.getBytes(), Base64.NO_WRAP));

        super.addQueryParam("devicetype", "remoview2014");
        super.addQueryParam("devicepass", "DEVICE_PASS_PLACEHOLDER");
        super.addQueryParam("onetimekey", onetimeKey);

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
            // On invalid JSON only the response field is null, not the whole Result, so callers
            // must check that field.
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
