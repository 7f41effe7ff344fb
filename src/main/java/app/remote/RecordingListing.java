/*
 * Requests a page of recorded titles for a disk, with sorting and filters, and converts the JSON
 * reply into a list of ScheduleEntry items through RecordListParser. The public static strings are
 * values for callers to pass as filter and sort arguments. Several empty ones are the fallbacks
 * the constructor substitutes for a zero count or null arguments. The constructor posts everything
 * as form fields with a 30000 timeout, and parseResponse records success or failure in resultCode
 * and never returns null.
 */
package app.remote;

import android.content.Context;
import android.util.Base64;

import com.zennolor.avc.diga.main.MOJApplication;

import java.util.ArrayList;

import org.json.JSONObject;

import app.device.DeviceInfo2;
import app.epg.model.KeyValuePair;
import app.epg.model.ScheduleEntry;

public class RecordingListing extends BaseApiRequest
{
    private static final String TAG = RecordingListing.class.getSimpleName();

    private final String path = "dc/api/2017-05-11/reclisting.do";
    private final String url;

    /**
     * defaultCount replaces a count of 0, and the other empty defaults replace null filter
     * arguments in the constructor. These fields are public and not final, so assigning one
     * changes every later request that falls back to it.
     */
    public static String defaultCount = "";
    public static String defaultDiskId = "";
    public static String defaultDeviceId = "";
    /**
     * These sort values can be passed as the sorttype and sortorder arguments, for example
     * sortDate with sortDesc.
     */
    public static String sortDate = "date";
    public static String sortTitle = "title";
    public static String sortAsc = "asc";
    public static String sortDesc = "desc";
    public static String defaultTitle = "";
    public static String defaultChannelType = "";
    public static String channelTypeOtd = "OTD";
    public static String channelTypeBs = "BS";
    public static String channelTypeCs = "CS";
    public static String defaultMylabelId = "";
    public static String defaultPlay = "";
    public static String flagOn = "1";
    public static String flagOff = "0";
    public static String defaultGenre = "";
    public static String value0 = "0";
    public static String value1 = "1";
    public static String value2 = "2";
    public static String value3 = "3";
    public static String value4 = "4";
    public static String value5 = "5";
    public static String value6 = "6";
    public static String value7 = "7";
    public static String value8 = "8";
    public static String value9 = "9";
    public static String valueA = "A";
    public static String valueB = "B";

    public static String defaultMatomeId = "";
    public static String defaultAutoReserve = "";
    public static String defaultAutoReserveOne = "1";
    public static String defaultAutoReserveTwo = "2";
    public static String defaultAutoReserveZero = "0";

    public static String defaultSearchDest = "1";

    /** タイトルを取得します(一覧取得) */
    public RecordingListing(Context context, int count, int index, String matomeId, String deviceId16, String diskId,
                            String sorttype, String sortorder, String title, String chtype, String mylabelid,
                            String play, String genre, String autoreserve, String searchdest,
                            BaseApiRequest.ResponseListener responseListener, Object tag)
    {
        super(context, responseListener, tag);

        /** HTTP Headerの準備 */
        MOJApplication app = (MOJApplication)context;
        String uidHash = app.decryptDeviceId(app.getEncDeviceId());
        url = app.getOsVersion() + path;

        /** HTTP Bodyの準備 */
        String onetimeKey = app.getCurrentOnetimeKey();
        String uaStr = "Katana/" + (new DeviceInfo2(context)).getVersionName();
        String deviceId = app.getKtnUserId();
        String vendorId = app.getKtnSeedVcode();
        String macAddress = app.getMacAddressValue();
        String pushMessageToken = app.getKtnSeedExpire();

        super.setUrl(url);
        super.setTimeout(30000);
        super.addHeader("Content-type", "application/x-www-form-urlencoded");
        super.addHeader("Authorization", "Basic " + Base64.encodeToString(uidHash.getBytes(), Base64.NO_WRAP));

        super.addFormField("devicetype", "remoview2014");
        super.addFormField("devicepass", "DEVICE_PASS_PLACEHOLDER");
        super.addFormField("onetimekey", onetimeKey);

        super.addFormField("ktnua", uaStr);
        super.addFormField("ktnuid", deviceId);
        super.addFormField("ktnvcode", vendorId);
        super.addFormField("ktnkey", macAddress);
        super.addFormField("ktnterm", pushMessageToken);

        // A count of 0 sends the empty defaultCount instead of 0. So a count of 20 is sent as 20,
        // and a count of 0 as an empty value. index is always sent as its decimal value.
        super.addFormField("count", count != 0 ? String.valueOf(count) : defaultCount);
        super.addFormField("index", String.valueOf(index));

        // A null matomeId leaves out the matomeid field. The null title, chtype, mylabelid, play,
        // genre and autoreserve arguments below are instead replaced by their empty defaults, so
        // those fields are always present.
        if(matomeId != null) {
            super.addFormField("matomeid", matomeId);
        }
        // deviceid16, diskid, sorttype, sortorder and searchdest are passed through as given, with
        // no null handling.
        super.addFormField("deviceid16", deviceId16);
        super.addFormField("diskid", diskId);
        super.addFormField("sorttype", sorttype);
        super.addFormField("sortorder", sortorder);
        if(title != null) {
            super.addFormField("title", title);
        }
        else {
            super.addFormField("title", defaultTitle);
        }
        if(chtype != null) {
            super.addFormField("chtype", chtype);
        }
        else {
            super.addFormField("chtype", defaultChannelType);
        }
        if(mylabelid != null) {
            super.addFormField("mylabelid", mylabelid);
        }
        else {
            super.addFormField("mylabelid", defaultMylabelId);
        }
        if(play != null) {
            super.addFormField("play", play);
        }
        else {
            super.addFormField("play", defaultPlay);
        }
        if(genre != null) {
            super.addFormField("genre", genre);
        }
        else {
            super.addFormField("genre", defaultGenre);
        }
        if(autoreserve != null) {
            super.addFormField("autoreserve", autoreserve);
        }
        else {
            super.addFormField("autoreserve", defaultAutoReserve);
        }
        super.addFormField("searchdest", searchdest);
    }

    @Override
    protected ApiResult parseResponse(ArrayList<KeyValuePair> headers, String rawResponse) {
        Result result = new Result();
        try {
            RecordListParser parser = new RecordListParser();
            RecordListParser.RecordListResult list = parser.parseRecords(new JSONObject(rawResponse));
            // resultCode 0x01 marks a parsed reply. The parser's status, errorCode and errorMsg
            // are stored in title, subtitle and channel respectively, despite those field names.
            result.resultCode = 0x01;
            result.title = list.status;
            result.subtitle = list.errorCode;
            result.channel = list.errorMsg;
            // total comes from the parser's recordSize, while count is the size of the returned
            // records list, so the two can differ. A null records list throws here and falls into
            // the failure branch.
            result.total = list.recordSize;
            result.count = list.records.size();
            result.items = list.records;
        } catch (Exception ex) {
            // Any failure, including invalid JSON or a parser exception, gives resultCode 0x02,
            // title NG, empty strings, zero counts and an empty item list. Callers therefore
            // always get a Result with a non-null items list.
            result.resultCode = 0x02;
            result.title = "NG";
            result.subtitle = "";
            result.channel = "";
            result.total = 0;
            result.count = 0;
            result.items = new ArrayList<ScheduleEntry>();
        }
        return result;
    }

    /** 結果格納クラス */
    public class Result extends ApiResult
    {
        public String title;
        public String subtitle;
        public String channel;
        public int count = 0;
        public int total = 0;
        public ArrayList<ScheduleEntry> items = new ArrayList<ScheduleEntry>();
    }
}
