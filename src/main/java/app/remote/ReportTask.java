package app.remote;

import android.content.Context;
import android.util.Base64;

import app.epg.model.KeyValuePair;
import app.parse.ConnectionState;
import app.parse.MediaItem;
import com.zennolor.avc.diga.main.MOJApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends a play log for one title: either the resume point reached (message, a timecode) or the
 * list of play actions, with the title's ids and the player's state as JSON.
 */
public class ReportTask extends BaseApiRequest {
    private final String path = "dc/api/2016-10-05/playlog.do";

    public ReportTask(Context context, ResponseListener listener, String message, ArrayList<PlayAction> items,
            MediaItem header, ConnectionState option, Object tag) {
        super(context, listener, tag);
        MOJApplication app = (MOJApplication) context;
        String deviceSecret = app.decryptDeviceId(app.getEncDeviceId());
        // The path has no leading slash, so the value from getOsVersion must end with one.
        super.setUrl(app.getOsVersion() + path);
        super.setTimeout(30 * 1000);
        super.addHeader("Authorization",
                "Basic " + Base64.encodeToString(deviceSecret.getBytes(), Base64.NO_WRAP));
        JSONObject json = new JSONObject();
        try {
            json.put("devicetype", "remoview2014");
            json.put("devicepass", "DEVICE_PASS_PLACEHOLDER");
            json.put("onetimekey", app.getCurrentOnetimeKey());
            json.put("deviceid16", header.deviceId);
            json.put("contentid", header.contentId);
            json.put("requestid", header.requestId);
            json.put("resumepoint", message);
            if (items != null) {
                JSONArray log = new JSONArray();
                for (PlayAction item : items) {
                    log.put(new JSONObject().put("action", item.action).put("position", item.position)
                            .put("date", item.date));
                }
                json.put("playlog", log);
            }
            if (option != null) {
                json.put("player", option.toJson());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.setJsonBody(json);
    }

    @Override
    protected ApiResult parseResponse(ArrayList<KeyValuePair> headers, String body) {
        Result result = new Result();
        try {
            result.json = new JSONObject(body);
        } catch (Exception e) {
            return null;
        }
        return result;
    }

    public class Result extends ApiResult {
        public JSONObject json;
    }
}
