package app.setup;

import android.content.Context;
import android.util.Base64;

import app.epg.model.KeyValuePair;
import app.remote.BaseApiRequest;
import com.zennolor.avc.diga.main.MOJApplication;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Registers this app for push notifications with its push token and the three notification
 * flags (disk, pairing, recording), or clears the registration when the token is null. The JSON
 * reply carries the registration id.
 */
public class SetupTask extends BaseApiRequest {
    private final String path = "dc/api/2014-09-30/pushsetting.do";

    public SetupTask(Context context, ResponseListener listener, String token, String pushHdd, String pushPairing,
            String pushRecord, String regId, Object tag) {
        super(context, listener, tag);
        MOJApplication app = (MOJApplication) context;
        String deviceSecret = app.decryptDeviceId(app.getEncDeviceId());
        // The path has no leading slash, so the value from getOsVersion must end with one.
        super.setUrl(app.getOsVersion() + path);
        super.setTimeout(30 * 1000);
        super.addHeader("Authorization",
                "Basic " + Base64.encodeToString(deviceSecret.getBytes(), Base64.NO_WRAP));
        super.addFormField("devicetype", "remoview2014");
        super.addFormField("devicepass", "DEVICE_PASS_PLACEHOLDER");
        super.addFormField("onetimekey", app.getCurrentOnetimeKey());
        super.addFormField("token", token);
        super.addFormField("push_hdd", pushHdd);
        super.addFormField("push_pairing", pushPairing);
        super.addFormField("push_record", pushRecord);
        super.addFormField("regid", regId);
    }

    @Override
    protected ApiResult parseResponse(ArrayList<KeyValuePair> headers, String body) {
        Result result = new Result();
        try {
            JSONObject json = new JSONObject(body);
            result.status = json.getString("status");
            result.errorCode = json.optString("error_code", null);
            result.errorMessage = json.optString("error_msg", null);
            result.setupKey = json.optString("regid", null);
        } catch (Exception e) {
            return null;
        }
        return result;
    }

    public class Result extends ApiResult {
        public String status;
        public String errorCode;
        public String errorMessage;
        public String setupKey;
    }
}
