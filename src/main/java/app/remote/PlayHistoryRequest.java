package app.remote;

import android.content.Context;
import android.util.Base64;

import app.epg.model.KeyValuePair;
import app.epg.model.PlayHistoryRecord;
import app.parse.MediaItem;
import com.zennolor.avc.diga.main.MOJApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the user's play history, newest first. The JSON reply has the same form as the watch
 * later list: status, and one record per played title with the media item it was played from.
 */
public class PlayHistoryRequest extends BaseApiRequest {
    private final String path = "dc/api/2016-10-05/playhistorylisting.do";

    public PlayHistoryRequest(Context context, ResponseListener listener, Object tag) {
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
    }

    @Override
    protected ApiResult parseResponse(ArrayList<KeyValuePair> headers, String body) {
        Result result = new Result();
        try {
            JSONObject json = new JSONObject(body);
            result.status = json.getString("status");
            result.errorCode = json.optString("error_code", null);
            result.errorMessage = json.optString("error_msg", null);
            JSONArray records = json.optJSONArray("record");
            for (int i = 0; records != null && i < records.length(); i++) {
                JSONObject item = records.getJSONObject(i);
                PlayHistoryRecord record = new PlayHistoryRecord();
                record.historyId = item.optString("playhistoryid");
                record.deviceId = item.optString("deviceid16");
                record.pairingStatus = item.optString("pairlimitflg");
                record.startTime = item.optString("starttime");
                // 14 digits as in the watch later list; "T" and "+0900" are inserted as there.
                record.startTime = record.startTime.substring(0, 8) + "T"
                        + record.startTime.substring(8, 14) + "+0900";
                record.title = item.optString("title");
                record.duration = item.optString("duration");
                record.position = item.optString("resumepoint");
                record.detailUrl = item.optString("detailurl");
                record.playedAt = item.optString("playdate");
                MediaItem media = new MediaItem();
                media.parse(item.optString("inputObject", "{}"));
                record.media = media;
                result.items.add(record);
            }
        } catch (Exception e) {
            return null;
        }
        return result;
    }

    public class Result extends ApiResult {
        public String status;
        public String errorCode;
        public String errorMessage;
        public ArrayList<PlayHistoryRecord> items = new ArrayList<PlayHistoryRecord>();
    }
}
