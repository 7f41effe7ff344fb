package app.remote;

import android.content.Context;
import android.util.Base64;

import app.device2.DeviceEntry;
import app.epg.model.KeyValuePair;
import com.zennolor.avc.diga.main.MOJApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Member-site counterpart of PadInfoPassTask: sends the device ids of the given entries and reads
 * back an error number (0 = success) and the machine ids the member may reach.
 */
public class PmcInfoPassTask extends BaseApiRequest {
    private final String path = "pmc/infopass";

    public PmcInfoPassTask(Context context, ArrayList<DeviceEntry> devices, ResponseListener listener, Object tag) {
        super(context, listener, tag);
        MOJApplication app = (MOJApplication) context;
        String deviceSecret = app.decryptDeviceId(app.getEncDeviceId());
        // The prefix from getBuildId() must end with "/" because path has no leading slash.
        super.setUrl(app.getBuildId() + path);
        super.setTimeout(10 * 1000);
        super.addHeader("Authorization",
                "Basic " + Base64.encodeToString(deviceSecret.getBytes(), Base64.NO_WRAP));
        JSONObject params = new JSONObject();
        try {
            JSONArray ids = new JSONArray();
            for (DeviceEntry entry : devices) {
                ids.put(entry.deviceId);
            }
            params.put("deviceids", ids);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.setJsonBody(params);
    }

    @Override
    protected ApiResult parseResponse(ArrayList<KeyValuePair> headers, String body) {
        PmcInfoResult result = new PmcInfoResult();
        try {
            JSONObject json = new JSONObject(body);
            result.error = json.getInt("error");
            JSONArray ids = json.optJSONArray("machine_ids");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                result.machineIds.add(ids.getString(i));
            }
        } catch (Exception e) {
            return null;
        }
        return result;
    }

    public class PmcInfoResult extends ApiResult {
        public Integer error;
        public ArrayList<String> machineIds = new ArrayList<String>();
    }
}
