/*
 * Converts watch-later settings JSON into a WatchLaterSettingsResult. parseWatchLater branches on
 * the top-level status. NG copies the error code and message. OK reads the takeout quality from
 * watchlater_settings and turns each record entry into a WatchLaterItem. Each entry is parsed in
 * its own try, so a malformed one is dropped and the rest are kept, while a failure outside the
 * loop returns null.
 */
package app.remote;

import java.util.ArrayList;

import app.epg.model.WatchLaterItem;
import app.parse.MediaItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class WatchLaterSettingsParser
{
    final String errorCodeKey       = "error_code";
    final String errorMsgKey        = "error_msg";

    /**
     * Keys read from the response. Several land in WatchLaterItem fields with other names:
     * update_resumepoint goes to positionUpdatedAt, pairlimitflg to pairingStatus, reserveflag to
     * reservationId, recflag to titleId and resumepoint to position.
     */
    final String watchLaterSettingsKey      = "watchlater_settings";
    final String takeoutQualityKey          = "takeoutquality";
    final String recordKey                  = "record";
    final String watchLaterIdKey            = "watchlaterid";
    final String updateResumePointKey       = "update_resumepoint";
    final String deviceIdKey                = "deviceid16";

    final String pairLimitFlgKey            = "pairlimitflg";
    final String encriptionKey              = "encription";
    final String requestIdKey               = "requestid";
    final String diskTypeKey                = "disktype";
    final String diskIdKey                  = "diskid";
    final String contentIdKey               = "contentid";
    final String tsidKey                    = "tsid";
    final String serviceIdKey               = "serviceid";
    final String networkIdKey               = "networkid";
    final String startTimeKey               = "starttime";
    final String titleKey                   = "title";
    final String eventIdKey                 = "eventid";
    final String reserveFlagKey             = "reserveflag";
    final String recFlagKey                 = "recflag";
    final String durationKey                = "duration";
    final String resumePointKey             = "resumepoint";
    final String detailUrlKey               = "detailurl";
    final String typeKey                    = "type";

    final String inputObjectKey             = "inputObject";

    /**
     * Returns null for a null json, for an NG reply missing error_code or error_msg, and for an OK
     * reply lacking watchlater_settings, its takeoutquality or the record array. With no status
     * key the result has a null status and no items; an unrecognised status is kept as is, also
     * with no items.
     */
    public WatchLaterSettingsResult parseWatchLater(  JSONObject json ) {

        JSONArray itemArray;
        WatchLaterSettingsResult result = new WatchLaterSettingsResult();
        WatchLaterItem             item;

        try {
            if (json.has("status")) {
                result.status = json.getString("status");
                if (result.status.equals("NG")) {
                    result.errorCode = json.getString(errorCodeKey);
                    result.errorMessage = json.getString(errorMsgKey);
                } else if (result.status.equals("OK")) {

                    JSONObject watchLaterSettingsObject = json.getJSONObject(watchLaterSettingsKey);
                    result.takeoutQuality = watchLaterSettingsObject.getString(takeoutQualityKey);

                    itemArray = json.getJSONArray(recordKey);

                    for (int i = 0; i < itemArray.length(); i++) {
                        try {
                            JSONObject itemObject = itemArray.getJSONObject(i);

                            // Required per item are watchlaterid, update_resumepoint, deviceid16,
                            // pairlimitflg, encription, tsid, serviceid, networkid, starttime,
                            // title, detailurl and type. A missing one throws and the item is
                            // skipped. The other keys are optional and leave their field
                            // untouched.
                            item = new WatchLaterItem();

                            item.watchLaterId = itemObject.getString(watchLaterIdKey);
                            item.positionUpdatedAt = itemObject.getString(updateResumePointKey);
                            item.deviceId = itemObject.getString(deviceIdKey);
                            item.pairingStatus = itemObject.getString(pairLimitFlgKey);
                            item.encription = itemObject.getString(encriptionKey);
                            if (itemObject.has(requestIdKey)) item.requestId = itemObject.getString(requestIdKey);
                            if (itemObject.has(diskTypeKey)) item.diskType = itemObject.getString(diskTypeKey);
                            if (itemObject.has(diskIdKey)) item.diskId = itemObject.getString(diskIdKey);
                            if (itemObject.has(contentIdKey)) item.contentId = itemObject.getString(contentIdKey);
                            item.tsid = itemObject.getString(tsidKey);
                            item.serviceId = itemObject.getString(serviceIdKey);
                            item.networkId = itemObject.getString(networkIdKey);
                            // starttime needs at least 14 characters. The result is the first 8,
                            // then T, then characters 8 to 13, then +0900, so 12345678901234
                            // becomes 12345678T901234+0900. Characters after the 14th are dropped,
                            // and a shorter value throws and skips the item.
                            item.startTime = itemObject.getString(startTimeKey);
                            // Insert "T" & "+0900"
                            item.startTime = item.startTime.substring(0,8) + "T"
                                     + item.startTime.substring(8,14) + "+0900";
                            item.title = itemObject.getString(titleKey);
                            if (itemObject.has(eventIdKey)) item.eventId = itemObject.getString(eventIdKey);
                            if (itemObject.has(reserveFlagKey)) item.reservationId = itemObject.getString(reserveFlagKey);
                            if (itemObject.has(recFlagKey)) item.titleId = itemObject.getString(recFlagKey);
                            if (itemObject.has(durationKey)) item.duration = itemObject.getString(durationKey);
                            if (itemObject.has(resumePointKey)) item.position = itemObject.getString(resumePointKey);
                            item.detailUrl = itemObject.getString(detailUrlKey);
                            item.type = itemObject.getString(typeKey);

                            // inputObject is read as a string and parsed by MediaItem. Anything
                            // that parse throws drops the whole item, not just its media.
                            if (itemObject.has(inputObjectKey)) {
                                String inputString = itemObject.getString(inputObjectKey);
                                MediaItem mediaItem = new MediaItem();
                                mediaItem.parse(inputString);
                                item.media = mediaItem;
                            }

                            result.items.add(item);

                        } catch (Exception e) {

                        }

                    }
                }
            }
        } catch (Exception e) {
            return   null;

        }

        return   result;
    }

    /**
     * Outcome of parseWatchLater. items starts as an empty list, so a returned result never has
     * null items. The other fields stay null unless the matching branch sets them.
     */
    public class WatchLaterSettingsResult
    {
        public String status;
        public String errorCode;
        public String errorMessage;
        public String takeoutQuality;
        public ArrayList<WatchLaterItem> items;

        public WatchLaterSettingsResult() {
            status = null;
            errorCode = null;
            errorMessage = null;
            takeoutQuality = null;

            items = new ArrayList<>();
        }
    }

}
