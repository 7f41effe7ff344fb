/*
 * Turns capability-listing JSON into results for the app. parseStatusResponse reads the top-level
 * status. On OK it passes the whole JSON to the application and, when a record array is present,
 * takes the device list back from the application; otherwise it copies the error code and message.
 * parseTakeoutList walks the record array itself and builds one OptionList per device, with its
 * flags and, where takeout is supported, its quality options. Both methods catch Exception, so
 * failures become an NG result or a shorter list.
 */
package app.remote;

import com.zennolor.avc.diga.main.MOJApplication;

import java.util.ArrayList;

import app.epg.model.OptionList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordingResponseParser
{
    final String errorCodeKey       = "error_code";
    final String errorMsgKey        = "error_msg";


    /**
     * Keys of the record array and of each device object in it. parseTakeoutList reads all of
     * them; parseStatusResponse only checks recordKey.
     */
    private final String recordKey      = "record";
    private final String deviceIdKey    = "deviceid16";
    private final String takeoutFuncKey = "takeout_func";
    private final String takeoutKey     = "takeout";
    private final String chTakeoutKey   = "ch_takeout";
    private final String takeoutInfoKey = "takeout_info";
    private final String takeoutQualityKey = "takeoutquality";
    private final String qualityTagKey  = "quality_tag";
    private final String qualityParamKey    = "quality_param";
    private final String defaultKey     = "default";
    private final String recFuncKey     = "rec_func";
    private final String summaryIdKey   = "summaryid";
    private final String chRecKey       = "ch_rec";
    private final String mylabelKey     = "mylabel";
    private final String ipsecKey       = "ipsec";


    public ParseResult parseStatusResponse(   MOJApplication app
                                            , JSONObject json ){
        ParseResult result = new ParseResult();

        try {
            result.status = json.getString("status");

            if (result.status.equals("OK")){
                // The whole response is passed on before the record check, so this happens even
                // when no record array is present.
                app.setDeviceCapabilityList(json.toString());
                // The device list is only read when the response carries records.
                if (json.has(recordKey)) {
                    result.data = app.getDevices(true);
                }
            } else {
                // A non-OK status without both error_code and error_msg makes getString throw. The
                // catch below then rewrites the status to NG with an empty code and message.
                result.errorCode = json.getString(errorCodeKey);
                result.errorMessage = json.getString(errorMsgKey);
            }
        } catch (Exception e) {
            //json parser error
            result.status = "NG";
            result.errorCode = "";
            result.errorMessage = "";
        }

        return result;

    }

    /**
     * Returns one OptionList per record entry, in array order, and never returns null. Bad JSON, a
     * non-OK or missing status, or a missing record array all give an empty list. One try wraps
     * the whole loop, so the first device missing a required key ends parsing. Required keys are
     * deviceid16, takeout and ch_takeout inside takeout_func, rec_func and summaryid. Only the
     * devices before that one are returned: with three records where the second lacks rec_func,
     * the list holds just the first.
     */
    public ArrayList<OptionList> parseTakeoutList(String jsonResult){
        ArrayList<OptionList> result;

        result = new ArrayList<OptionList>();

        try {
            JSONObject json = new JSONObject(jsonResult);
            String status = json.getString("status");
            if (status.equals("OK")){
                if (json.has(recordKey)) {
                    JSONArray tunerArray = json.getJSONArray(recordKey);

                    for (int i = 0; i < tunerArray.length(); i++) {
                        JSONObject tunerObject = tunerArray.getJSONObject(i);
                        OptionList tunerOption = new OptionList();
                        tunerOption.title = tunerObject.getString(deviceIdKey);
                        if (tunerObject.has(takeoutFuncKey)){
                            JSONObject takeoutObject = tunerObject.getJSONObject(takeoutFuncKey);
                            tunerOption.hasAudio = takeoutObject.getInt(takeoutKey)==1;
                            tunerOption.hasVideo = takeoutObject.getInt(chTakeoutKey)==1;

                            // options is assigned only when at least one flag read just above is
                            // 1. takeout_info is read only in that case, so it may be absent when
                            // both are 0.
                            if (tunerOption.hasAudio || tunerOption.hasVideo ) {
                                tunerOption.options = new ArrayList<OptionList.Option>();

                                // takeout rate information
                                JSONArray takeoutInfoArray = takeoutObject.getJSONArray(takeoutInfoKey);
                                for (int j = 0; j < takeoutInfoArray.length(); j++){
                                    JSONObject takeoutInfoObject = takeoutInfoArray.getJSONObject(j);
                                    OptionList.Option option = new OptionList.Option();
                                    option.id = takeoutInfoObject.getInt(takeoutQualityKey);
                                    option.label = takeoutInfoObject.getString(qualityTagKey);
                                    option.value = takeoutInfoObject.getString(qualityParamKey);
                                    option.isDefault = takeoutInfoObject.getInt(defaultKey)==1;

                                    tunerOption.options.add(option);
                                }
                            }
                        } else {
                            tunerOption.hasAudio = false;
                            tunerOption.hasVideo = false;
                        }

                        // rec_func is required on every device, unlike takeout_func. Its ch_rec
                        // and mylabel entries are optional and give false when absent, while
                        // summaryid must be present. ipsec is read from the device object, not
                        // from rec_func.
                        JSONObject recFuncObject = tunerObject.getJSONObject(recFuncKey);
                        if (recFuncObject.has(chRecKey)){
                            tunerOption.hasSubtitle = recFuncObject.getInt(chRecKey) == 1;
                        } else {
                            tunerOption.hasSubtitle = false;
                        }
                        if (recFuncObject.has(mylabelKey)){
                            tunerOption.hasCaption = recFuncObject.getInt(mylabelKey) == 1;
                        } else {
                            tunerOption.hasCaption = false;
                        }
                        tunerOption.hasData = recFuncObject.getInt(summaryIdKey)==1;
                        if (tunerObject.has(ipsecKey)){
                            tunerOption.hasLocked = tunerObject.getInt(ipsecKey) == 1;
                        } else {
                            tunerOption.hasLocked = false;
                        }


                        result.add(tunerOption);
                    }
                }
            }
        } catch (Exception  e) {

        }


        return    result;

    }

    /**
     * Outcome of parseStatusResponse, with every field starting null. status holds OK, NG or
     * whatever other status string the server sent. data is set only for OK responses that carry a
     * record array. This is an inner, non-static class, so each instance needs an enclosing
     * parser.
     */
    public class ParseResult {
        public ArrayList<OptionList> data;

        public String status;
        public String errorCode;
        public String errorMessage;

        public ParseResult() {
            status = null;
            errorCode = null;
            errorMessage = null;
            data = null;
        }
    }
}
