package app.remote;

import android.content.Context;
import android.util.Base64;

import app.epg.model.KeyValuePair;
import com.zennolor.avc.diga.main.MOJApplication;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Fetches the remote-connection pass of one recorder (its machine id) for the P2P connection. The
 * JSON reply carries the status, the recorder's device id and the pass data.
 */
public class PadInfoPassTask extends BaseApiRequest {
    private final String path = "dc/api/2014-09-30/pad/infopass.do";

    public PadInfoPassTask(Context context, String deviceId, ResponseListener listener, Object tag) {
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
        super.addFormField("machine_id", deviceId);
    }

    @Override
    protected ApiResult parseResponse(ArrayList<KeyValuePair> headers, String body) {
        PadInfoResult result = new PadInfoResult();
        try {
            JSONObject json = new JSONObject(body);
            result.status = json.getString("status");
            result.deviceId = json.optString("machine_id", null);
            result.data = json.optString("data", null);
        } catch (Exception e) {
            return null;
        }
        return result;
    }

    public class PadInfoResult extends ApiResult {
        public String status;
        public String deviceId;
        public String data;
    }
}
