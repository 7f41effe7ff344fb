/*
 * Sends one JSON request through the shared DigaApiClient and reports the outcome to a
 * ReservationCallback. request stores the callback and starts the call. On state 1 the reply is
 * parsed on a new worker thread, and the Handler then relays status, error fields and tranId.
 * Other states call back at once with null fields. The worker writes these result fields and the
 * handler reads them.
 */
package app.epg.reserve;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zennolor.avc.diga.main.MOJApplication;

import app.remote.BaseApiRequest;
import app.remote.DigaApiClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks one recorder to fetch its programme guide again (the crawl started from the guide's
 * "update" menu); the reply's tranId is then polled for progress. status starts at 1, only an OK
 * reply sets it to 0, and request state 3 is reported as 2.
 */
public class ReservationRequester {

    private Context context = null;
    private DigaApiClient api = null;
    private ReservationCallback callback = null;
    private int status = 1;
    private String errorCode = null;
    private String errorMessage = null;
    private String tranId = null;
    
    /**
     * context must be the MOJApplication instance; any other Context fails the cast with
     * ClassCastException.
     */
    public ReservationRequester(Context context) {
        MOJApplication application = (MOJApplication) context;
        this.context = context;
        this.api = application.getDigaApiClient();
    }

    private DigaApiClient.StatusCallback responseListener = new DigaApiClient.StatusCallback() {
        @Override
        public void onResult(int state, final JSONObject response) {
            // Only state 1 carries a body to parse, and parsing runs off the calling thread.
            if (state == 1) {
                // 別スレッドで処理を行う
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        parseResponse(response);
                        // The message is sent after parsing finishes, so the handler sees the
                        // fields the worker wrote.
                        handler.sendEmptyMessage(0);
                    }
                }).start();
            } else if (state == 3) {
                callback.onResult(2, null, null, null);
            } else {
                callback.onResult(1, null, null, null);
            }
        }
    };
    
    /**
     * The no-argument Handler delivers on the looper of the thread that builds this object, so
     * that thread must have a Looper.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            callback.onResult(status, errorCode, errorMessage, tranId);
        }
    };

    /**
     * A reply without status leaves every field unchanged. An NG reply sets the error fields and
     * keeps status 1. A missing key throws JSONException, which is only logged, so an OK reply
     * lacking tranId is reported as status 1 with tranId null.
     */
    private void parseResponse(JSONObject response) {
        try {
            if (response.has("status")) {
                String key = "status";
                String value = response.getString(key);
                if (value.equals("OK")) {
                    String key_tranId = "tranId";
                    tranId = response.getString(key_tranId);
                    status = 0;
                } else if(value.equals("NG")) {
                    String key_error_code = "error_code";
                    errorCode = response.getString(key_error_code);
                    String key_error_msg = "error_msg";
                    errorMessage = response.getString(key_error_msg);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The callback must be set before the call starts, since the listener reads it; a second
     * request replaces the callback of any pending one.
     */
    public BaseApiRequest request(String url, ReservationCallback callback) {
        this.callback = callback;
        return api.startJsonRequest(url, responseListener);
    }

    interface ReservationCallback {
        void onResult(int status, String errorCode, String errorMessage, String tranId);
    }
}
