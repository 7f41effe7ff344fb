package app.remote;

import android.content.Context;

import app.epg.model.KeyValuePair;
import com.zennolor.avc.diga.main.MOJApplication;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Asks the cloud for this app's device id. The JSON reply carries the encrypted id (deviceid,
 * stored and decrypted by the application) and the id shown to the user (dispdeviceid).
 */
public class DeviceIdTask extends BaseApiRequest {
    private final String path = "dc/api/2024-01-22/deviceid";

    public DeviceIdTask(Context context, Listener listener) {
        super(context, DeviceIdTask::dispatch, listener);
        MOJApplication app = (MOJApplication) context;
        // The path has no leading slash, so the value from getSerialId must end with one.
        super.setUrl(app.getSerialId() + path);
        super.setTimeout(30 * 1000);
        JSONObject json = new JSONObject();
        try {
            json.put("devicetype", "remoview2014");
            json.put("devicepass", "DEVICE_PASS_PLACEHOLDER");
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.setJsonBody(json);
    }

    /**
     * An OK reply with both ids is a success; any other reply or failure is onFailure.
     */
    private static void dispatch(int type, int detail, int requestId, ApiResult apiResult, Object state) {
        Listener listener = (Listener) state;
        DeviceIdResult result = (DeviceIdResult) apiResult;
        if (type == 1 && "OK".equals(result.status) && result.deviceId != null && result.dispDeviceId != null) {
            listener.onSuccess(result.deviceId, result.dispDeviceId);
        } else if (type == 3) {
            listener.onCancelled();
        } else {
            listener.onFailure();
        }
    }

    @Override
    protected ApiResult parseResponse(ArrayList<KeyValuePair> headers, String body) {
        DeviceIdResult result = new DeviceIdResult();
        try {
            JSONObject json = new JSONObject(body);
            result.status = json.getString("status");
            result.deviceId = json.optString("deviceid", null);
            result.dispDeviceId = json.optString("dispdeviceid", null);
        } catch (Exception e) {
            return null;
        }
        return result;
    }

    public class DeviceIdResult extends ApiResult {
        public String status;
        public String deviceId;
        public String dispDeviceId;
    }

    /**
     * Hears the ids, a failure, or the cancellation of the request.
     */
    public interface Listener {
        void onSuccess(String deviceId, String deviceToken);

        void onFailure();

        void onCancelled();
    }
}
