package app.remote;

import android.content.Context;
import android.util.Base64;

import app.device2.DiskInfo;
import app.epg.model.KeyValuePair;
import com.zennolor.avc.diga.main.MOJApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the cloud for the remaining recording capacity of one recorder's disks. The JSON reply
 * lists each disk with its type, name, remaining hours and the time it was last updated.
 */
public class DiskCheckTask extends BaseApiRequest {
    private final String path = "dc/api/2017-05-11/hddcapacity.do";

    public DiskCheckTask(Context context, ResponseListener listener, String deviceId, Object tag) {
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
        super.addFormField("deviceid16", deviceId);
    }

    @Override
    protected ApiResult parseResponse(ArrayList<KeyValuePair> headers, String body) {
        Result result = new Result();
        try {
            JSONObject json = new JSONObject(body);
            result.status = json.getString("status");
            JSONArray disks = json.optJSONArray("hdd");
            for (int i = 0; disks != null && i < disks.length(); i++) {
                JSONObject item = disks.getJSONObject(i);
                DiskInfo disk = new DiskInfo();
                disk.type = item.optString("type");
                disk.name = item.optString("name");
                disk.remainHour = item.optString("remain_hour");
                disk.updateDate = item.optString("update_date");
                result.disks.add(disk);
            }
        } catch (Exception e) {
            return null;
        }
        return result;
    }

    public class Result extends ApiResult {
        public String status;
        public ArrayList<DiskInfo> disks = new ArrayList<DiskInfo>();
    }
}
