/*
 * Builds a scene search call and turns its JSON reply into a list of SceneInfo records. The
 * constructor sets a 30-second timeout, a form-urlencoded content type and a Basic header from the
 * decrypted device id. It then adds the form fields, sending an empty string for each optional
 * filter left null. parseResponse reads status; on "OK" it maps each element of the record array
 * to a SceneInfo, otherwise it copies error_code and error_msg. Any exception during parsing
 * replaces the whole result with resultCode 2, status "NG", empty strings and an empty list.
 */
package app.remote;

import android.content.Context;
import android.util.Base64;

import com.zennolor.avc.diga.main.MOJApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.epg.model.KeyValuePair;
import app.epg.model.SceneInfo;
import app.parse.MediaItem;
import app.ui.AppUtils;

/**
 * シーン検索
 */

public class SceneSearchRequest extends BaseApiRequest {

    private static final String TAG = RecordListRequest.class.getSimpleName();

    private final String path = "dc/api/2017-05-11/scenesearch.do";
    /**
     * The value from getOsVersion serves as the URL prefix, and the fixed path is appended with no
     * separator.
     */
    private final String url;

    public SceneSearchRequest(Context context, int count, String deviceId, String title, String type, String target, String period, String sceneType, String genre, ResponseListener listener, Object extraData) {
        super(context, listener, extraData);
        MOJApplication app = (MOJApplication) context;
        String sessionKey;
        String serialId;
        String deviceSecret = "DEVICE_PASS_PLACEHOLDER";

        // Despite the variable name, this holds the decrypted device id, which becomes the Basic
        // credential below.
        serialId = app.decryptDeviceId(app.getEncDeviceId());
        // The application's current one-time key goes into the onetimekey field.
        sessionKey = app.getCurrentOnetimeKey();

        url = app.getOsVersion() + path;
        super.setUrl(url);
        super.setTimeout(30 * 1000);    // 30秒

        super.addHeader("Content-type", "application/x-www-form-urlencoded");
        String login = Base64.encodeToString(serialId.getBytes(), Base64.NO_WRAP);
        super.addHeader("Authorization", "Basic " + login);

        super.addFormField("devicetype", "remoview2014");
        super.addFormField("devicepass", deviceSecret);
        super.addFormField("onetimekey", sessionKey);
        // 取得件数
        if (count != 0){
            // A count of 20 is sent as "20". A count of 0 is sent as an empty field rather than
            // "0".
            super.addFormField("count", String.valueOf(count));
        } else {
            super.addFormField("count", "");
        }
        // デバイスID
        super.addFormField("deviceid16", deviceId);
        // 番組名
        if (title != null){
            super.addFormField("title", title);
        } else {
            super.addFormField("title", "");
        }
        // 種別
        super.addFormField("type", type);
        // 対象
        if (target != null){
            super.addFormField("target", target);
        } else {
            super.addFormField("target", "");
        }
        // 期間
        if (period != null){
            super.addFormField("period", period);
        } else {
            super.addFormField("period", "");
        }
        // シーンタイプ
        if (sceneType != null){
            super.addFormField("scenetype", sceneType);
        } else {
            super.addFormField("scenetype", "");
        }
        // ジャンル
        if (genre != null){
            super.addFormField("genre", genre);
        } else {
            super.addFormField("genre", "");
        }
    }

    /**
     * resultCode starts at 1 and becomes 2 only through the catch block. Headers are ignored.
     */
    @Override
    protected ApiResult parseResponse(ArrayList<KeyValuePair> headers, String body) {
        SceneSearchResponse ret = new SceneSearchResponse();

        try {
            ret.resultCode = 1;
            JSONObject json = new JSONObject(body);
            ret.status = json.getString("status");
            // Any status other than "OK" requires error_code and error_msg. If either is missing,
            // the JSON lookup throws and the catch block takes over.
            if (ret.status.equals("OK")) {
                if (json.has("record")) {
                    JSONArray recordListJson = json.getJSONArray("record");
                    // count is the array length, taken before any record is read. If a later
                    // record fails, the catch block resets both count and records.
                    ret.count = recordListJson.length();
                    for (int i = 0; i < recordListJson.length(); i++) {
                        JSONObject recordJson = recordListJson.getJSONObject(i);
                        SceneInfo record = new SceneInfo();
                        record.sceneId = recordJson.getString("sceneid");
                        record.sceneName = recordJson.getString("scenename");
                        // Each time string is first converted by AppUtils.toIcsDateTime and then
                        // parsed by AppUtils.parseTokyoTime. A failure in either one ends in the
                        // catch block.
                        record.startTime = AppUtils.parseTokyoTime(AppUtils.toIcsDateTime(recordJson.getString("scenestarttime")));
                        record.endTime = AppUtils.parseTokyoTime(AppUtils.toIcsDateTime(recordJson.getString("sceneendtime")));
                        record.duration = recordJson.getInt("duration");
                        record.sceneType = recordJson.getString("scenetype");
                        record.title = recordJson.getString("title");
                        record.serviceName = recordJson.getString("servicename");
                        record.deviceId = recordJson.getString("deviceid16");
                        try {
                            // "1" means true and any other string false. A missing pairlimitflg
                            // makes getString throw, and the catch below then treats the scene as
                            // limited.
                            record.pairLimited = recordJson.getString("pairlimitflg").equals("1");
                        } catch (Exception e) {
                            record.pairLimited = true;
                        }
                        // inputObject is optional. When present, it is parsed into a MediaItem
                        // attached to the scene.
                        if (recordJson.has("inputObject")) {
                            String inputObject = recordJson.getString("inputObject");
                            MediaItem mediaItem = new MediaItem();
                            mediaItem.parse(inputObject);
                            record.mediaItem = mediaItem;
                        }
                        ret.records.add(record);
                    }
                } else {
                    ret.count = 0;
                    ret.records = new ArrayList<SceneInfo>();
                }
            } else {
                ret.errorCode = json.getString("error_code");
                ret.errorMsg = json.getString("error_msg");
            }
        } catch (Exception ex) {
            // Partial records parsed before the failure are discarded along with any error text.
            ret.resultCode = 2;
            ret.status = "NG";
            ret.errorCode = "";
            ret.errorMsg = "";
            ret.count = 0;
            ret.records = new ArrayList<>();
        }
        return ret;
    }

    /**
     * Every branch of parseResponse leaves records as a non-null list.
     */
    public class SceneSearchResponse extends ApiResult {
        public int count;
        public ArrayList<SceneInfo> records;
        public String status;     // OK or NG
        public String errorCode;
        public String errorMsg;

        public SceneSearchResponse() {
            super();

            this.records = new ArrayList<SceneInfo>();
        }
    }
}
