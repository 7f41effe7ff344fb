/*
 * Requests the program status listing for a date and type, with the shared credential and ktn
 * identifiers added as query parameters, and returns the reply as a raw JSONObject inside a
 * Result. The constructor reads all values from the application object and DeviceInfo2 before it
 * configures the request. parseResponse only parses the body.
 */
package app.remote;

import android.content.Context;
import android.util.Base64;

import com.zennolor.avc.diga.main.MOJApplication;

import java.util.ArrayList;

import org.json.JSONObject;

import app.device.DeviceInfo2;
import app.epg.model.KeyValuePair;

public class ProgramStatusListing extends BaseApiRequest
{
    private static final String TAG = ProgramStatusListing.class.getSimpleName();

    private final String path = "dc/api/2015-09-30/pgmstatuslisting.do";
    private final String url;

    private String status     = null;
    private String errorCode = null;
    private String errorMessage = null;
    private String errorDetail = null;

    public ProgramStatusListing(Context context, String date, String type, BaseApiRequest.ResponseListener responseListener, Object tag)
    {
        super(context, responseListener, tag);

        MOJApplication app = (MOJApplication)context;
        // The decrypted device ID is Base64-encoded with NO_WRAP for the Basic Authorization
        // header. The endpoint is getOsVersion() joined directly to the relative path.
        String uidHash = app.decryptDeviceId(app.getEncDeviceId());
        url = app.getOsVersion() + path;

        String onetimeKey = app.getCurrentOnetimeKey();
        String uaStr = "Katana/" + (new DeviceInfo2(context)).getVersionName();
        String deviceId = app.getKtnUserId();
        String vendorId = app.getKtnSeedVcode();
        String macAddress = app.getMacAddressValue();
        String pushMessageToken = app.getKtnSeedExpire();


        super.setUrl(url);
        super.setTimeout(10000);
        super.addHeader("Content-type", "application/x-www-form-urlencoded");
        super.addHeader("Authorization", "Basic " + Base64.encodeToString(uidHash.getBytes(), Base64.NO_WRAP));

        super.addQueryParam("devicetype", "remoview2014");
        super.addQueryParam("devicepass", "DEVICE_PASS_PLACEHOLDER");
        super.addQueryParam("onetimekey", onetimeKey);

        // Unlike in ProgramListing, type and date are always added, even when null. How a null
        // value is sent depends on addQueryParam.
        super.addQueryParam("type", type);
        super.addQueryParam("date", date);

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
            // Unparseable JSON gives a non-null Result with a null response.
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
