/*
 * Builds a form-encoded request for a page of grouped recording summaries and turns the JSON reply
 * into a MatomeListingResponse. The constructor fills the URL, auth header, and paging and sort
 * fields on BaseApiRequest. parseResponse hands the parsed JSON to MatomeSummaryParser and copies
 * its status, errors, total size and items across.
 */
package app.remote;

import android.content.Context;
import android.util.Base64;

import com.zennolor.avc.diga.main.MOJApplication;

import java.util.ArrayList;

import org.json.JSONObject;

import app.epg.model.KeyValuePair;
import app.epg.model.RecordingInfo;

public class MatomeListingRequest
    extends BaseApiRequest {
    private static final String TAG = MatomeListingRequest.class.getSimpleName();
    private final String path = "dc/api/2017-05-11/recmatomelisting.do";
    private final String url;

    /**
     * Empty count text is sent when the caller passes count 0.
     */
    public static String defaultCount = "";
    /**
     * Values a caller can pass as sortType (date, title) and sortOrder (asc, desc).
     */
    public static String sortByDate = "date";
    public static String sortByTitle = "title";
    public static String orderAsc = "asc";
    public static String orderDesc = "desc";

    public MatomeListingRequest(Context context, int count, int index, String deviceId16, String sortType, String sortOrder, BaseApiRequest.ResponseListener listener, Object UserTag)
    {
        super(context, listener, UserTag);
        MOJApplication svc = (MOJApplication)context;
        String _userName = svc.decryptDeviceId(svc.getEncDeviceId());
        url = svc.getOsVersion() + path;
        String onetimekey = svc.getCurrentOnetimeKey();

        super.setUrl(url);
        super.setTimeout(30 * 1000);
        super.addHeader("Content-type", "application/x-www-form-urlencoded");
        super.addHeader("Authorization","Basic " + Base64.encodeToString(_userName.getBytes(), Base64.NO_WRAP));
        super.addFormField("devicetype", "remoview2014");
        super.addFormField("devicepass", "DEVICE_PASS_PLACEHOLDER");
        super.addFormField("onetimekey", onetimekey);
        // A count of 0 sends defaultCount, so 0 gives the empty string and 20 gives "20"; index is
        // always sent as its decimal text.
        super.addFormField("count", (count != 0) ? String.valueOf(count) : defaultCount);
        super.addFormField("index", String.valueOf(index));
        super.addFormField("deviceid16", deviceId16);
        super.addFormField("sorttype", sortType);
        super.addFormField("sortorder", sortOrder);
    }

    public class MatomeListingResponse
            extends BaseApiRequest.ApiResult {
        public String errorCode;
        public String errorMsg;
        public String status;
        public int itemCount = 0;
        public int totalSize = 0;
        public ArrayList<RecordingInfo> items = new ArrayList<>();

        public MatomeListingResponse() {
        }
    }

    @Override
    protected BaseApiRequest.ApiResult parseResponse(ArrayList<KeyValuePair> params, String aString)
    {
        MatomeListingResponse result = new MatomeListingResponse();
        try {
            JSONObject responseObject = new JSONObject(aString);
            MatomeSummaryParser parser = new MatomeSummaryParser();
            MatomeSummaryParser.MatomeSummaryResult entries = parser.parseSummaries(responseObject);
            // resultCode 1 means the JSON was read without an exception, even when status is "NG".
            // itemCount is the size of this page, while totalSize is the server's matomesize.
            result.resultCode = 1;
            result.status = entries.status;
            result.errorCode = entries.errorCode;
            result.errorMsg = entries.errorMsg;
            // The parser leaves items null when it stops before the summary list. In that case
            // this size call throws, and the catch below builds the empty NG result.
            result.itemCount = entries.items.size();
            result.totalSize = entries.matomeSize;
            result.items = entries.items;
        } catch (Exception ex) {
            // Any failure gives resultCode 2, status NG, empty error text and an empty, non-null
            // item list, so callers can iterate items without a null check.
            result.resultCode = 2;
            result.status = "NG";
            result.errorCode = "";
            result.errorMsg = "";
            result.totalSize = 0;
            result.itemCount = 0;
            result.items = new ArrayList<>();
        }
        return result;
    }

}
