package app.epg.model;

import app.ui.AppUtils;

import org.json.JSONObject;

public class RecordingPayload {
    public ContentDetail params = null;
    public int inputId = 0;
    public String physicalChannel = "0000";
    public String contentSourceLabel;
    public String diskName;
    public String searchMethod;

    public JSONObject toJsonObject() {
        JSONObject obj = new JSONObject();

        // Without params the result is an empty object. Any exception while filling is rethrown
        // as an IllegalStateException, so no partial object is returned.
        if (params != null) try {
            // A contentSourceType of 0 maps to "rec", and any other value to "channel". Disk
            // fields are added only for 0.
            obj.put("contentSourceType", params.contentSourceType == 0 ? "rec" : "channel");
            obj.put("dubbingCount", params.dubbingCount);
            obj.put("input", inputId);
            obj.put("networkId", params.networkId);
            obj.put("tsId", params.tsId);
            obj.put("serviceId", params.serviceId);
            obj.put("physicalCh", physicalChannel);

            // The fixed "P0900" suffix uses the same P-for-plus offset form as endRecTime.
            String startRecTime = params.startDate + "T" + params.startTime + "P0900";

            long startMs = AppUtils.parseTokyoTime(startRecTime);
            // Seconds become milliseconds, so 5400 gives 5,400,000.
            long durationMs = AppUtils.parseHhmmssToSeconds(params.duration) * 1000L;

            // the time zone offset is written with 'P' in place of '+'
            String endRecTime = AppUtils.formatTokyoTimestamp(startMs + durationMs)
                    .replace("+", "P");

            obj.put("startRecTime", startRecTime);
            obj.put("endRecTime", endRecTime);

            if (params.contentSourceType == 0) {
                obj.put("diskId", params.diskId);
                // A diskType of "2" is sent as "1", anything else as "0". A null diskType throws
                // here, and the whole build fails.
                obj.put("diskType", params.diskType.equals("2") ? "1" : "0");
                obj.put("contentId", params.contentIdPrefix + params.contentIdSuffix);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Recording payload could not be built", e);
        }

        return obj;
    }
}
