/*
 * Builds a program search request from application keys and identifiers plus search filters, and
 * parses the JSON reply into a list of CategoryInfo. A count of 0 is sent as an empty value. A
 * null title, chType or genre is replaced by the matching static default, each an empty string.
 * parseResponse sets resultCode 1, reads the records when status is OK, and on any exception sets
 * resultCode 2 and resets every field to empty or zero.
 */
package app.remote;

import android.content.Context;
import android.util.Base64;

import app.device.DeviceInfo2;
import app.epg.model.CategoryInfo;
import app.epg.model.KeyValuePair;
import app.ui.AppUtils;
import com.zennolor.avc.diga.main.MOJApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProgramSearchRequest extends BaseApiRequest {
	/**
	 * These static fields are public and not final, so a caller that changes a default changes it
	 * for every later request built here.
	 */
	public static String defaultTitle = "";
	public static String defaultChType = "";
	public static String chTypeOtd = "OTD";
	public static String chTypeBs = "BS";
	public static String chTypeCs = "CS";
	public static String defaultGenre = "";
	public static String code0 = "0";
	public static String code1 = "1";
	public static String code2 = "2";
	public static String code3 = "3";
	public static String code4 = "4";
	public static String code5 = "5";
	public static String code6 = "6";
	public static String code7 = "7";
	public static String code8 = "8";
	public static String code9 = "9";
	public static String codeA = "A";
	public static String codeB = "B";
	public static String emptyValue = "";
	private static final String TAG = ProgramSearchRequest.class.getSimpleName();
	private final String path = "dc/api/2017-05-11/pgmsearch.do";
	private final String url;

	public ProgramSearchRequest(Context context, int count, int index, String title, String chType, String genre,
			ResponseListener apiCallback, Object userData) {
		super(context, apiCallback, userData);
		MOJApplication mojApplication = (MOJApplication) context;
		String basicAuth = mojApplication.decryptDeviceId(mojApplication.getEncDeviceId());
		this.url = mojApplication.getOsVersion() + this.path;
		String onetimekey = mojApplication.getCurrentOnetimeKey();
		String ktnua = "Katana/" + new DeviceInfo2(context).getVersionName();
		String ktnuid = mojApplication.getKtnUserId();
		String ktnvcode = mojApplication.getKtnSeedVcode();
		String ktnkey = mojApplication.getMacAddressValue();
		String ktnterm = mojApplication.getKtnSeedExpire();
		this.setUrl(this.url);
		this.setTimeout(30 * 1000);
		this.addHeader("Content-type", "application/x-www-form-urlencoded");
		this.addHeader("Authorization",
				"Basic " + Base64.encodeToString(basicAuth.getBytes(), Base64.NO_WRAP));
		this.addFormField("devicetype", "remoview2014");
		this.addFormField("devicepass", "YOUR_DEVICE_PASS");
		this.addFormField("onetimekey", onetimekey);
		this.addFormField("ktnua", ktnua);
		this.addFormField("ktnuid", ktnuid);
		this.addFormField("ktnvcode", ktnvcode);
		this.addFormField("ktnkey", ktnkey);
		this.addFormField("ktnterm", ktnterm);
		// For example, count 20 is sent as "20" while 0 is sent as an empty value. index is always
		// sent, including 0.
		if(count != 0) {
			this.addFormField("count", String.valueOf(count));
		} else {
			this.addFormField("count", emptyValue);
		}
		this.addFormField("index", String.valueOf(index));
		if (title != null) {
			this.addFormField("title", title);
		} else {
			this.addFormField("title", defaultTitle);
		}
		if (chType != null) {
			this.addFormField("chtype", chType);
		} else {
			this.addFormField("chtype", defaultChType);
		}
		if (genre != null) {
			this.addFormField("genre", genre);
		} else {
			this.addFormField("genre", defaultGenre);
		}
	}

	@Override
	protected ApiResult parseResponse(ArrayList<KeyValuePair> headers, String body) {
		ProgramSearchResponse result = new ProgramSearchResponse();
		try {
			JSONObject jsonObject = null;
			result.resultCode = 1;
			jsonObject = new JSONObject(body);
			result.status = jsonObject.getString("status");
			if (result.status.equals("OK")) {
				result.pgmSize = jsonObject.getInt("pgmsize");
				// Records are read only when pgmsize is above 0 and a record array exists,
				// otherwise the list is empty. recordCount is the array length, which can differ
				// from pgmSize.
				if ((result.pgmSize > 0) && (jsonObject.has("record") == true)) {
					JSONArray jsonArray = jsonObject.getJSONArray("record");
					result.recordCount = jsonArray.length();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject programInfo = jsonArray.getJSONObject(i);
						CategoryInfo info = new CategoryInfo();
						info.serviceName = programInfo.getString("servicename");
						// ids are sent as hexadecimal strings
						info.networkId = Integer.parseInt(programInfo.getString("networkid"), 16);
						info.tsId = Integer.parseInt(programInfo.getString("tsid"), 16);
						info.serviceId = Integer.parseInt(programInfo.getString("serviceid"), 16);
						// starttime is converted with toIcsDateTime and then parsed by
						// parseTokyoTime. A missing key throws into the catch.
						info.startTime = AppUtils.parseTokyoTime(AppUtils.toIcsDateTime(programInfo.getString("starttime")));
						info.title = programInfo.getString("title");
						// The optional keys eventid, reserveflag, duration, detailurl and tranId
						// fall back to null, or to 0 for duration, when absent.
						if (programInfo.has("eventid")) {
							info.eventId = programInfo.getString("eventid");
						} else {
							info.eventId = null;
						}
						if (programInfo.has("reserveflag")) {
							info.reserveFlag = programInfo.getString("reserveflag");
						} else {
							info.reserveFlag = null;
						}
						if (programInfo.has("duration")) {
							info.duration = programInfo.getInt("duration");
						} else {
							info.duration = 0;
						}
						if (programInfo.has("detailurl")) {
							info.detailUrl = programInfo.getString("detailurl");
						} else {
							info.detailUrl = null;
						}
						if (programInfo.has("tranId")) {
							info.tranId = programInfo.getString("tranId");
						} else {
							info.tranId = null;
						}
						// If a later record throws, the catch replaces programs with a new empty
						// list, so callers never see a partial result.
						result.programs.add(info);
					}
				} else {
					result.recordCount = 0;
					result.programs = new ArrayList<CategoryInfo>();
				}
			} else {
				// A non-OK status must carry error_code and error_msg. If either is missing, the
				// catch turns the result into NG.
				result.errorCode = jsonObject.getString("error_code");
				result.errorMsg = jsonObject.getString("error_msg");
			}
		} catch (Exception e) {
			result.resultCode = 2;
			result.status = "NG";
			result.errorCode = "";
			result.errorMsg = "";
			result.pgmSize = 0;
			result.recordCount = 0;
			result.programs = new ArrayList<CategoryInfo>();
		}
		return result;
	}

	/**
	 * programs starts as an empty list, and the failure path replaces it rather than leaving it
	 * null.
	 */
	public class ProgramSearchResponse extends ApiResult {
		public String status;
		public String errorCode;
		public String errorMsg;
		public int pgmSize;
		public int recordCount;
		public ArrayList<CategoryInfo> programs = new ArrayList<CategoryInfo>();

		public ProgramSearchResponse() {
			super();
		}

	}
}
