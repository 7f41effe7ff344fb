/*
 * Turns a JSON record-list reply into a status, optional error fields, the server's record count
 * and a list of ScheduleEntry objects, one per element of the record array. Checks run in this
 * order: status present, NG error fields, OK only, recsize, then each record. Any exception ends
 * parsing with status NG and the records added so far.
 */
package app.remote;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.epg.model.ScheduleEntry;
import app.parse.MediaItem;
import app.ui.AppUtils;

public class RecordListParser {

    /**
     * The defaults give a non-null, empty records list and recordSize 0, so a caller can always
     * iterate records.
     */
    public class RecordListResult {
        public String status;
        public String errorCode;
        public String errorMsg;
        public int recordSize;
        public ArrayList<ScheduleEntry> records;

        public RecordListResult() {
            this.status = "NG";
            this.errorCode = "";
            this.errorMsg = "";
            this.recordSize = 0;
            this.records = new ArrayList<>();
        }
    }

    final String errorCodeKey="error_code";
    final String errorMsgKey="error_msg";
    final String recordSizeKey="recsize";

    final String recordKey="record";
    final String contentIdKey="contentid";
    final String requestIdKey="requestid";
    final String deviceId16Key="deviceid16";
    final String diskIdKey="diskid";
    final String diskTypeKey="disktype";
    final String pairLimitKey="pairlimitflg";
    final String eventIdKey="eventid";
    final String networkIdKey="networkid";
    final String tsIdKey="tsid";
    final String serviceIdKey="serviceid";
    final String titleKey="title";
    final String serviceNameKey="servicename";
    final String startTimeKey="starttime";
    final String endTimeKey="endtime";
    final String durationKey="duration";
    final String resumePointKey="resumepoint";
    final String detailUrlKey="detailurl";
    final String recViewKey="recview";
    final String playFlagKey="playflag";
    final String editStatusKey="edit_status";
    final String tranIdKey="tranId";
    final String encryptionKey="encription";
    final String inputObjectKey="inputObject";
    final String deviceNameKey="devicename";

    /**
     * Early returns keep the defaults when status is missing or is any value other than OK or NG;
     * an NG reply requires both error keys.
     */
    public RecordListResult parseRecords(JSONObject responseObject) {
        RecordListResult result = new RecordListResult();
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

            // recsize is required on OK replies; a missing or non-integer value aborts with NG.
            result.recordSize = responseObject.getInt(recordSizeKey);

            if (responseObject.has(recordKey)) {
                JSONArray recordsArray = responseObject.getJSONArray(recordKey);
                for (int i=0; i < recordsArray.length(); i++) {
                    JSONObject recordObject = recordsArray.getJSONObject(i);
                    ScheduleEntry item = new ScheduleEntry();
                    // contentid is optional and leaves description at its ScheduleEntry default
                    // when absent, while a missing requestid gives the empty string.
                    if (recordObject.has(contentIdKey))
                        item.description = recordObject.getString(contentIdKey);
                    item.extra = recordObject.has(requestIdKey) ? recordObject.getString(requestIdKey) : "";
                    // deviceid16, diskid and disktype are required, while devicename and eventid
                    // fall back to null.
                    item.programId = recordObject.getString(deviceId16Key);
                    if (recordObject.has(deviceNameKey)) {
                        item.tag = recordObject.getString(deviceNameKey);
                    } else {
                        item.tag = null;
                    }
                    item.title = recordObject.getString(diskIdKey);
                    item.channelName = String.valueOf(recordObject.getInt(diskTypeKey));
                    // A pairlimitflg of "1" gives enabled true and any other text gives false, but
                    // a missing key lands in the catch and gives true.
                    try {
                        item.enabled = recordObject.getString(pairLimitKey).equals("1");
                    } catch (Exception ex) {
                        item.enabled = true;
                    }
                    if (recordObject.has(eventIdKey)) {
                        item.genre = recordObject.getString(eventIdKey);
                    } else {
                        item.genre = null;
                    }
                    // ids are sent as hex strings; -1 when missing or invalid
                    try {
                        // For example "4" parses to 4 and "7fe0" to 32736; networkid fills
                        // sourceType, tsid fills serviceType and serviceid fills networkType.
                        item.sourceType = Integer.parseInt(recordObject.getString(networkIdKey).trim(), 16);
                    } catch (Exception ex) {
                        item.sourceType = -1;
                    }
                    try {
                        item.serviceType = Integer.parseInt(recordObject.getString(tsIdKey).trim(), 16);
                    } catch (Exception ex) {
                        item.serviceType = -1;
                    }
                    try {
                        item.networkType = Integer.parseInt(recordObject.getString(serviceIdKey).trim(), 16);
                    } catch (Exception ex) {
                        item.networkType = -1;
                    }
                    // title and servicename go to startTimeText and endTimeText, and the start and
                    // end times pass through AppUtils to become millisecond values.
                    item.startTimeText = recordObject.getString(titleKey);
                    item.endTimeText = recordObject.getString(serviceNameKey);
                    item.startMillis = AppUtils.parseTokyoTime(AppUtils.toIcsDateTime(recordObject.getString(startTimeKey)));
                    item.endMillis = AppUtils.parseTokyoTime(AppUtils.toIcsDateTime(recordObject.getString(endTimeKey)));
                    item.repeatCount = recordObject.getInt(durationKey);
                    // resumepoint must be a decimal integer, e.g. "120" gives priority 120; "" or
                    // "12.5" throws and aborts the whole parse.
                    item.priority = Integer.parseInt(recordObject.getString(resumePointKey));
                    item.recordPath = recordObject.getString(detailUrlKey);
                    try {
                        // recview and playflag count as true only for "1"; missing keys give false
                        // here rather than aborting.
                        item.hasSubtitle = recordObject.getString(recViewKey).equals("1");
                    } catch (Exception ex) {
                        item.hasSubtitle = false;
                    }
                    try {
                        item.isRepeat = recordObject.getString(playFlagKey).equals("1");
                    } catch (Exception ex) {
                        item.isRepeat = false;
                    }
                    // edit_status and tranId are copied only when present; otherwise those fields
                    // keep their defaults.
                    if (recordObject.has(editStatusKey)) {
                        item.extraText = recordObject.getString(editStatusKey);
                    }
                    if (recordObject.has(tranIdKey)) {
                        item.imageUrl = recordObject.getString(tranIdKey);
                    }
                    // encription is required, and only "on" sets active.
                    if (recordObject.getString(encryptionKey).equals("on")) {
                        item.active = true;
                    } else  {
                        item.active = false;
                    }
                    // When inputObject is present, its text is handed to MediaItem.parse and the
                    // result is kept in metadata.
                    if (recordObject.has(inputObjectKey)) {
                        String obj = recordObject.getString(inputObjectKey);
                        MediaItem ei = new MediaItem();
                        ei.parse(obj);
                        item.metadata = ei;
                    }

                    result.records.add(item);
                }
            } else {
                // An OK reply without a record array reports recordSize 0, whatever recsize said.
                result.recordSize = 0;
            }
        } catch (Exception ex) {
            // Records already added remain in the list alongside status NG.
            Log.e(getClass().getSimpleName(), ex.getMessage());
            result.status = "NG";
            return result;
        }

        return result;
    }

}
