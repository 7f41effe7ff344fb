/*
 * Copies named string values out of a ConnectionState into public fields, one getValue call per
 * field. The only logic is a fallback: when startTime or endTime came back null, the recorded-time
 * value on the same side fills it. startRecTime and endRecTime always keep what they read.
 */
package app.epg.model;

import app.parse.ConnectionState;

public class RecordingParams {
    public String deviceId = null;
    public String takeoutQuality = null;
    public String contentSourceType = null;
    public String searchMethod = null;
    public String input = null;
    public String networkId = null;
    public String tsId = null;
    public String serviceId = null;
    public String physicalCh = null;
    public String startTime = null;
    public String endTime = null;
    public String startRecTime = null;
    public String endRecTime = null;
    public String diskId = null;
    public String diskType = null;
    public String contentId = null;

    public RecordingParams(ConnectionState params) {
        // The device id is read under the key "deviceId16", not "deviceId".
        deviceId = params.getValue("deviceId16");
        takeoutQuality = params.getValue("takeoutQuality");
        contentSourceType = params.getValue("contentSourceType");
        searchMethod = params.getValue("searchMethod");

        input = params.getValue("input");
        networkId = params.getValue("networkId");
        tsId = params.getValue("tsId");
        serviceId = params.getValue("serviceId");
        physicalCh = params.getValue("physicalCh");
        startTime = params.getValue("startTime");
        endTime = params.getValue("endTime");

        String temp = params.getValue("startRecTime");
        startRecTime = temp;
        // For example, with no startTime but startRecTime "X", both startTime and startRecTime
        // become "X". With both present, each keeps its own value. The same rule applies to
        // endTime below.
        if (startTime == null && temp != null) {
            startTime = temp;
        }

        temp = params.getValue("endRecTime");
        endRecTime = temp;
        if (endTime == null && temp != null) {
            endTime = temp;
        }

        diskId = params.getValue("diskId");
        diskType = params.getValue("diskType");
        contentId = params.getValue("contentId");
    }
}
