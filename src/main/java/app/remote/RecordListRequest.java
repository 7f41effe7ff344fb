/*
 * Requests a page of recorded-program listings and turns the JSON reply into a RecordListResult.
 * The constructor reads the decrypted device id, the one-time key and other credential values from
 * MOJApplication. It puts the device id into a Basic Authorization header and posts everything as
 * URL-encoded form fields, replacing null optional filters with the empty-string defaults declared
 * at the top. parseResponse hands the JSON to RecordListParser and copies its fields across. Any
 * failure becomes resultCode 2 with empty values instead of an exception.
 */
package app.remote;

import android.content.Context;
import android.util.Base64;

import app.device.DeviceInfo2;
import app.epg.model.KeyValuePair;
import app.epg.model.ScheduleEntry;

import com.zennolor.avc.diga.main.MOJApplication;

import java.util.ArrayList;

import org.json.JSONObject;

public class RecordListRequest extends BaseApiRequest {
	private static final String TAG = RecordListRequest.class.getSimpleName();
	
	/**
	 * Blank defaults are sent when count is 0 or when title, chType, play, genre or autoreserve is
	 * null, so those six fields are always posted, just empty when unset.
	 */
	public static String DEFAULT_COUNT = "";
	public static String FLAG_OFF = "0";
	public static String FLAG_ON = "1";

	public static String DEFAULT_EMPTY = "";
	public static String SORT_KEY_DATE = "date";
	public static String SORT_KEY_TITLE = "title";
	public static String SORT_ORDER_ASC = "asc";
	public static String SORT_ORDER_DESC = "desc";
	public static String DEFAULT_TITLE = "";
	public static String DEFAULT_CHANNEL_TYPE = "";
	public static String DEFAULT_CHANNEL_NAME = "";
	public static String CHANNEL_TYPE_OTD = "OTD";
	public static String CHANNEL_TYPE_BS = "BS";
	public static String CHANNEL_TYPE_CS = "CS";
	public static String DEFAULT_PLAY = "";
	public static String PLAY_ON = "1";
	public static String PLAY_OFF = "0";
	public static String DEFAULT_GENRE = "";
	public static String GENRE_CODE_0 = "0";
	public static String GENRE_CODE_1 = "1";
	public static String GENRE_CODE_2 = "2";
	public static String GENRE_CODE_3 = "3";
	public static String GENRE_CODE_4 = "4";
	public static String GENRE_CODE_5 = "5";
	public static String GENRE_CODE_6 = "6";
	public static String GENRE_CODE_7 = "7";
	public static String GENRE_CODE_8 = "8";
	public static String GENRE_CODE_9 = "9";
	public static String GENRE_CODE_A = "A";
	public static String GENRE_CODE_B = "B";
	public static String DEFAULT_AUTORESERVE = "";
	public static String AUTORESERVE_ON = "1";
	public static String AUTORESERVE_ONCE = "2";
	public static String AUTORESERVE_NO = "0";
	public static String AUTORESERVE_ALWAYS = "1";
	
	private final String PATH = "dc/api/2017-05-11/allreclisting.do";
	private final String url;
	
	/**
	 * count is the number of entries actually in items, while total is the parser's recordSize, so
	 * the two can differ.
	 */
	public class RecordListResult extends BaseApiRequest.ApiResult{
		public String status;
		public String message;
		public String pageToken;
		public int count = 0;
		public int total = 0;
		public ArrayList<ScheduleEntry> items = new ArrayList<ScheduleEntry>();
	}

	public RecordListRequest(
			Context context, 
			int count,
			int index,
			String type,
			String deviceId16,
			String sortKey,
			String sortOrder,
			String title,
			String chType,
			String play,
			String genre,
			String autoreserve,
			String searchDst,
			ResponseListener listener, 
			Object tag) {
		super(context, listener, tag);
        
    	// Every credential value below is read from the application object, so context must be
    	// MOJApplication or the cast throws.
    	MOJApplication app				= (MOJApplication) context;
    	String content = app.decryptDeviceId(app.getEncDeviceId());
    	String onetimekey	= app.getCurrentOnetimeKey();
    	String ua = "Katana/" + new DeviceInfo2(context).getVersionName();
    	String uid = app.getKtnUserId();
    	String vcode = app.getKtnSeedVcode();
    	String mc = app.getMacAddressValue();
    	String term = app.getKtnSeedExpire();
    	
    	// set the URL
     	url = app.getOsVersion() + PATH;
    	
		super.setUrl(url);
		super.setTimeout(30000); // 30sec
		super.addHeader("Content-type", "application/x-www-form-urlencoded");
		// NO_WRAP keeps the Base64 text on one line, because a line break would corrupt the header
		// value.
		super.addHeader("Authorization", "Basic " + Base64.encodeToString(content.getBytes(), Base64.NO_WRAP));
		super.addFormField("devicetype", "remoview2014");
		super.addFormField("devicepass", "DEVICE_PASS_PLACEHOLDER");
		super.addFormField("onetimekey", onetimekey);
		super.addFormField("ktnua", ua);
		super.addFormField("ktnuid", uid);
		super.addFormField("ktnvcode", vcode);
		super.addFormField("ktnkey", mc);
		super.addFormField("ktnterm", term);

		// A count of 0 is posted as the blank DEFAULT_COUNT, not as "0". For example, 50 is sent
		// as "50" and 0 is sent as "". The index value, by contrast, is always sent as a number.
		if(count != 0)
		{
			super.addFormField("count", String.valueOf(count));
		}
		else
		{
			super.addFormField("count", DEFAULT_COUNT);			
		}

		super.addFormField("index", String.valueOf(index));
		super.addFormField("type", type);
		super.addFormField("deviceid16", deviceId16);
		// type, sortKey, sortOrder and searchDst get no null substitution; they are added exactly
		// as the caller passed them.
		super.addFormField("sorttype", sortKey);
		super.addFormField("sortorder", sortOrder);
		if(title != null)
		{
			super.addFormField("title", title);
		}
		else
		{
			super.addFormField("title", DEFAULT_TITLE);			
		}
		if(chType != null)
		{
			super.addFormField("chtype", chType);
		}
		else
		{
			super.addFormField("chtype", DEFAULT_CHANNEL_TYPE);
		}
		if(play != null)
		{
			super.addFormField("play", play);
		}
		else
		{
			super.addFormField("play", DEFAULT_PLAY);
		}
		if(genre != null)
		{
			super.addFormField("genre", genre);
		}
		else
		{
			super.addFormField("genre", DEFAULT_GENRE);
		}
		if(autoreserve != null)
		{
			super.addFormField("autoreserve", autoreserve);
		}
		else
		{
			super.addFormField("autoreserve", DEFAULT_AUTORESERVE);
		}
		super.addFormField("searchdest", searchDst);
	}	
	
	@Override
	protected ApiResult parseResponse(ArrayList<KeyValuePair> headers, String bodyString) {
		RecordListResult result = new RecordListResult();
		try {
			// A malformed body makes the JSONObject constructor throw, and that, like any
			// exception from RecordListParser, lands in the catch block.
			JSONObject jsonObj = new JSONObject(bodyString);
			RecordListParser parser = new RecordListParser();
			RecordListParser.RecordListResult parseResult = parser.parseRecords(jsonObj);
			
			// resultCode 1 only says the reply parsed. The server's own OK or error outcome is in
			// status, which callers must check separately.
			result.resultCode = 1;
			result.status = parseResult.status;
			result.message = parseResult.errorCode;
			result.pageToken = parseResult.errorMsg;
			result.total = parseResult.recordSize;
			// count is taken from the parsed list, not from the server, so it always equals
			// items.size().
			result.count = parseResult.records.size();
			result.items = parseResult.records;
			
		} catch (Exception e) {
			// After any failure items is a fresh empty list rather than null, so callers can
			// iterate it without a null check.
			result.resultCode = 2;
			result.status = "NG";
			result.message = "";
			result.pageToken = "";
			result.total = 0;
			result.count = 0;
			result.items = new ArrayList<ScheduleEntry>();
		}
		return result;
		
	}
}
