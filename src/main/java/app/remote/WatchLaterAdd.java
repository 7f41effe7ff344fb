/*
 * Adds an entry to the watch-later list on the remote service, either from a broadcast program or
 * from an existing request with a resume point. Each constructor sets its own URL, a 30000
 * timeout, the Authorization header and the credential form fields before adding its specific
 * fields. parseResponse just parses the JSON reply.
 */
package app.remote;

import android.content.Context;
import android.util.Base64;

import com.zennolor.avc.diga.main.MOJApplication;

import java.util.ArrayList;

import org.json.JSONObject;

import app.device.DeviceInfo2;
import app.epg.model.KeyValuePair;
import app.ui.AppUtils;

public class WatchLaterAdd extends BaseApiRequest
{
    private static final String TAG = WatchLaterAdd.class.getSimpleName();

    private final String path = "dc/api/2016-10-05/watchlateradd.do";
    private final String url;

    /**
     * Program variant: sends type 2 with the title, event ID, start and end times and the
     * broadcast identifiers. It also sends the ktn identifiers, which the other constructor leaves
     * out.
     */
    public WatchLaterAdd(Context context, String title, String eventId, long startTime, long endTime, int networkId, int tsId, int serviceId, String deviceId16, BaseApiRequest.ResponseListener responseListener, Object tag) {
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
        super.setTimeout(30000);
        super.addHeader("Content-type", "application/x-www-form-urlencoded");
        super.addHeader("Authorization", "Basic " + Base64.encodeToString(uidHash.getBytes(), Base64.NO_WRAP));

        super.addFormField("devicetype", "remoview2014");
        super.addFormField("devicepass", "DEVICE_PASS_PLACEHOLDER");
        super.addFormField("onetimekey", onetimeKey);

        super.addFormField("ktnua", uaStr);
        super.addFormField("ktnuid", deviceId);
        super.addFormField("ktnvcode", vendorId);
        super.addFormField("ktnkey", macAddress);
        super.addFormField("ktnterm", pushMessageToken);

        super.addFormField("type", "2");

        super.addFormField("title", title);
        super.addFormField("eventId", eventId);
        // Each long timestamp passes first through formatTokyoTimestamp and then through
        // toCompactDateTime, and the resulting compact string is what gets sent.
        super.addFormField("starttime", AppUtils.toCompactDateTime(AppUtils.formatTokyoTimestamp(startTime)));
        super.addFormField("endtime", AppUtils.toCompactDateTime(AppUtils.formatTokyoTimestamp(endTime)));

        // The identifiers are sent as uppercase hex padded to at least four digits, so networkId 4
        // becomes 0004 and 32736 becomes 7FE0. Values above 0xFFFF produce more digits, and
        // negative values produce eight.
        super.addFormField("networkId", String.format("%04X", networkId));
        super.addFormField("tsId", String.format("%04X", tsId));
        super.addFormField("serviceId", String.format("%04X", serviceId));
        super.addFormField("deviceid16", deviceId16);
    }

    /**
     * Request variant: the caller supplies type and requestid, resumepoint is sent in decimal, and
     * no ktn fields are added.
     */
    public WatchLaterAdd(Context context, String type, String requestid, String title, int resumepoint, String deviceId16, BaseApiRequest.ResponseListener responseListener, Object tag) {
        super(context, responseListener, tag);

        MOJApplication app = (MOJApplication)context;
        String uidHash = app.decryptDeviceId(app.getEncDeviceId());
        // url is final, so each constructor must assign it exactly once, and both derive it the
        // same way.
        url = app.getOsVersion() + path;

        String onetimeKey = app.getCurrentOnetimeKey();

        super.setUrl(url);
        super.setTimeout(30000);
        super.addHeader("Content-type", "application/x-www-form-urlencoded");
        super.addHeader("Authorization", "Basic " + Base64.encodeToString(uidHash.getBytes(), Base64.NO_WRAP));

        super.addFormField("devicetype", "remoview2014");
        super.addFormField("devicepass", "DEVICE_PASS_PLACEHOLDER");
        super.addFormField("onetimekey", onetimeKey);

        super.addFormField("type", type);

        super.addFormField("requestid", requestid);
        super.addFormField("title", title);
        super.addFormField("resumepoint", String.valueOf(resumepoint));
        super.addFormField("deviceid16", deviceId16);
    }

    @Override
    protected ApiResult parseResponse(ArrayList<KeyValuePair> headers, String rawResponse) {
        Result result = new Result();
        try {
            // Invalid JSON leaves response null inside a non-null Result.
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
