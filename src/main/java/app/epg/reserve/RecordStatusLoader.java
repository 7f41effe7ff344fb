/*
 * Requests recording status through DigaApiClient, parses the response into RecordEntry items, and
 * reports them through a StatusCallback. A successful response is parsed on a new thread, then
 * sent to a Handler that calls the callback on the handler's thread. Failures call back at once
 * with null data. The callback is stored per request, and records accumulate across requests on
 * one instance.
 */
package app.epg.reserve;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zennolor.avc.diga.main.MOJApplication;

import app.remote.BaseApiRequest;
import app.remote.DigaApiClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordStatusLoader {

    private DigaApiClient api;
    private StatusCallback callback;
    private Context context;

    /**
     * Set to 0 only after an OK response is parsed. An NG status leaves the earlier value, 1 at
     * first.
     */
    private int pageNumber = 1;
    private String errorCode = null;
    private String errorMessage = null;

    private ArrayList<RecordEntry> records = new ArrayList<>();

    class RecordEntry {

        String tranId;
        String job;
        String progress;
        String result;
    }

    public RecordStatusLoader(Context context) {
        this.context = context;
        // The context is cast directly to MOJApplication, so it must be the application object
        // itself; any other context type throws ClassCastException.
        MOJApplication app = (MOJApplication) this.context;
        api = app.getDigaApiClient();
    }

    public BaseApiRequest loadRecordStatus(StatusCallback callback) {
        this.callback = callback;
        return api.startInfoRequest(statusCallback);
    }

    interface StatusCallback {

        public void onLoaded(
                int pageNumber,
                String errorCode,
                String errorMessage,
                ArrayList<RecordEntry> records
        );
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this loader. That
     * thread must have a Looper, and the callback runs there.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            callback.onLoaded(
                    pageNumber,
                    errorCode,
                    errorMessage,
                    records
            );
        }
    };

    private DigaApiClient.RecordingCallback statusCallback  = new DigaApiClient.RecordingCallback() {

        @Override
        public void onResponse(int result, final JSONObject response) {

            // Result 1 is parsed off the calling thread. The empty message then sends the callback
            // to the handler's thread, after parsing has finished.
            if (result == 1) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        parseRecords(response);
                        handler.sendEmptyMessage(0);
                    }
                });
                thread.start();
            }
            else {
                callback.onLoaded(
                    result == 3 ? 2 : 1,
                    null,
                    null,
                    null
                );
            }
        }
    };

    private void parseRecords(JSONObject response) {

        try {

            if (!response.has("status")) {
                return;
            }
            String status = response.getString("status");
            if (status.equals("OK")) {

                // A missing record array still counts as success, with no new entries.
                if (response.has("record")) {
                    JSONArray jsonarray = response.getJSONArray("record");
                    for (int i = 0; i < jsonarray.length(); i++) {
                        JSONObject programjson = jsonarray.getJSONObject(i);

                        RecordEntry item = new RecordEntry();
                        // The tranId and job keys are required. If either is missing, a
                        // JSONException ends the loop, and entries added so far stay in the list.
                        item.tranId = programjson.getString("tranId");
                        item.job = programjson.getString("job");
                        // Progress is read only when job equals 090, so in other entries it stays
                        // null. Result is optional in every entry.
                        if (item.job.equals("090")) {
                            item.progress = programjson.getString("progress");
                        }
                        if (programjson.has("result")) {
                            item.result = programjson.getString("result");
                        }

                        records.add(item);
                    }
                }
                // Reached only when the whole OK branch parsed without an exception.
                pageNumber = 0;
            }
            else if (status.equals("NG")) {
                errorCode = response.getString("error_code");
                errorMessage = response.getString("error_msg");
            }

        } catch (JSONException e) {
            // A JSON failure is only printed. The handler still fires afterwards with whatever
            // state the parse left behind.
            e.printStackTrace();
        }

    }
}
