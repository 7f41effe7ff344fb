package app.remote;

import app.epg.model.PlayHistoryRecord;
import app.epg.model.ScheduleEntry;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Callback types of the cloud API client. DigaApiClient implements this, so each is also reachable
 * as DigaApiClient.X; result codes are 1 success, 2 failure and 3 cancelled.
 */
public interface RemoteApi {

    /** Hears a reply passed on as its raw body. */
    interface ValueCallback {
        void onResult(int resultCode, String body);
    }

    /** Hears one page of recordings. */
    interface ContentListListener {
        void onContentListResult(int resultCode, String status, String errorCode, String errorMsg, int total,
                int count, ArrayList<ScheduleEntry> items);
    }

    /** Hears the play-history list. */
    interface RecordCallback2 {
        void onResult(int resultCode, String status, String errorCode, String errorMsg,
                ArrayList<PlayHistoryRecord> items);
    }

    /** Hears the watch-later list with its settings. */
    interface SettingsCallback {
        void onResult(int resultCode, JSONObject json);
    }

    /** Hears the JSON reply of a request that starts a transaction. */
    interface StatusCallback {
        void onResult(int resultCode, JSONObject json);
    }

    /** Listener type held by the record list screen. */
    interface ResultListener {
    }

    /** Listener type held by the record list screen. */
    interface SearchResultListener {
    }

    /** Listener type held by the record list screen. */
    interface RecordListListener {
    }
}
