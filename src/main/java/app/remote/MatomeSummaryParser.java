/*
 * Turns a JSON listing reply into a status, optional error fields, a total count and a list of
 * RecordingInfo entries, one per element of the summary array. The checks run in order: status
 * present, NG error fields, OK only, summary present, then matomesize and each entry. Any
 * exception ends parsing with status NG and whatever entries were added so far.
 */
package app.remote;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.epg.model.RecordingInfo;
import app.ui.AppUtils;

public class MatomeSummaryParser {

    /**
     * Starts as NG with empty error text, a null item list and matomeSize 0; items becomes
     * non-null only once an OK reply with a summary array is reached.
     */
    public class MatomeSummaryResult {
        public String status;
        public String errorCode;
        public String errorMsg;
        public ArrayList<RecordingInfo> items;
        public int matomeSize;

        public MatomeSummaryResult() {
            this.status = "NG";
            this.errorCode = "";
            this.errorMsg = "";
            this.items = null;
        }
    }

    final String errorCodeKey="error_code";
    final String errorMsgKey="error_msg";
    final String matomeSizeKey="matomesize";
    final String summaryKey="summary";
    final String titleKey="title";
    final String idKey="id";
    final String countKey="count";
    final String serviceNameKey="servicename";
    final String serviceTypeKey="servicetype";
    final String serviceNumberKey="servicenumber";
    final String startTimeKey="starttime";
    final String durationKey="duration";
    final String recViewKey="recview";
    final String deviceId16Key="deviceid16";
    final String diskIdKey="diskid";
    final String diskTypeKey="disktype";
    final String sumStartTimeKey="sum_starttime";
    final String sumDurationKey="sum_duration";
    final String sumNetworkIdKey="sum_networkid";
    final String sumTsIdKey="sum_tsid";
    final String sumServiceIdKey="sum_serviceid";
    final String sumActorsKey="sum_actors";
    final String sumGenreKey="sum_genre";
    final String sumContentIdKey="sum_contentid";
    final String sumEncryptionKey="sum_encription";
    final String sumPhysicalChKey="sum_physicalch";
    final String sumTitleKey="sum_title";


    /**
     * Returns early with the defaults when status is missing. It returns with error_code and
     * error_msg set when status is NG, and unchanged for any status other than OK or when summary
     * is absent.
     */
    public MatomeSummaryResult parseSummaries(JSONObject responseObject) {
        MatomeSummaryResult result = new MatomeSummaryResult();
        try {
            if (!responseObject.has("status"))
                return result;

            result.status = responseObject.getString("status");
            if (result.status.equals("NG")) {
                result.errorCode = responseObject.getString(errorCodeKey);
                result.errorMsg = responseObject.getString(errorMsgKey);
                return result;
            }

            if (!result.status.equals("OK"))
                return result;

            if (!responseObject.has(summaryKey))
                return result;

            // Read before the list is created, so a missing matomesize leaves items null.
            result.matomeSize = responseObject.getInt(matomeSizeKey);

            result.items = new ArrayList<>();
            JSONArray summaryArray = responseObject.getJSONArray(summaryKey);
            for (int i=0; i < summaryArray.length(); i++) {
                JSONObject summaryObject = summaryArray.getJSONObject(i);
                RecordingInfo item = new RecordingInfo();
                // Each summary value is stored in the RecordingInfo field chosen here, e.g. title
                // goes to channelId, id to channelName and count to channelType. All these keys
                // are required, and a missing one aborts the whole parse.
                item.channelId = summaryObject.getString(titleKey);
                item.channelName = summaryObject.getString(idKey);
                item.channelType = summaryObject.getInt(countKey);

                item.title = summaryObject.getString(serviceNameKey);
                item.subtitle = summaryObject.getString(serviceTypeKey);
                item.description = summaryObject.getString(serviceNumberKey);
                // The start time text passes through AppUtils.toIcsDateTime and parseTokyoTime to
                // give startMillis; endMillis below is filled the same way from sum_starttime.
                item.startMillis = AppUtils.parseTokyoTime(AppUtils.toIcsDateTime(summaryObject.getString(startTimeKey)));
                item.durationSec = summaryObject.getInt(durationKey);
                // Only a recview of exactly 1 sets isLive; disktype below is read as an int and
                // stored as its decimal text.
                item.isLive = summaryObject.getInt(recViewKey) == 1;
                item.genre = summaryObject.getString(deviceId16Key);
                item.subGenre = summaryObject.getString(diskIdKey);
                item.imageUrl = String.valueOf(summaryObject.getInt(diskTypeKey));
                item.endMillis = AppUtils.parseTokyoTime(AppUtils.toIcsDateTime(summaryObject.getString(sumStartTimeKey)));
                item.ratingAge = summaryObject.getInt(sumDurationKey);
                // ids are sent as hex strings; -1 when missing or invalid
                try {
                    // For example " 7fe0 " trims to 7fe0 and parses to 32736, while "0x7fe0"
                    // throws and gives -1. Note that sum_tsid fills serviceId and sum_serviceid
                    // fills tsId.
                    item.networkId = Integer.parseInt(summaryObject.getString(sumNetworkIdKey).trim(), 16);
                } catch (Exception e) {
                    item.networkId = -1;
                }
                try {
                    item.serviceId = Integer.parseInt(summaryObject.getString(sumTsIdKey).trim(), 16);
                } catch (Exception e) {
                    item.serviceId = -1;
                }
                try {
                    item.tsId = Integer.parseInt(summaryObject.getString(sumServiceIdKey).trim(), 16);
                } catch (Exception e) {
                    item.tsId = -1;
                }
                // sum_actors and sum_contentid are optional and give null when absent, while
                // sum_genre, sum_encription, sum_physicalch and sum_title are required.
                if (summaryObject.has(sumActorsKey)) {
                    item.logoPath = summaryObject.getString(sumActorsKey);
                } else {
                    item.logoPath = null;
                }
                item.posterPath = summaryObject.getString(sumGenreKey);
                if (summaryObject.has(sumContentIdKey)) {
                    item.thumbnailPath = summaryObject.getString(sumContentIdKey);
                } else {
                    item.thumbnailPath = null;
                }
                // isDirty is true only for the exact text "on".
                item.isDirty = summaryObject.getString(sumEncryptionKey).equals("on");
                item.groupName = summaryObject.getString(sumPhysicalChKey);
                item.sortKey = summaryObject.getString(sumTitleKey);
                result.items.add(item);
            }
        } catch (Exception ex) {
            // Items already added stay in the list, so a failing reply can still carry a partial
            // list under status NG.
            Log.e(getClass().getSimpleName(), ex.getMessage());
            result.status = "NG";
            return result;
        }

        return result;
    }

}
