/*
 * Turns a JSON reply into a ParseResult holding either ScheduleEntry records (recordType 1,
 * "record" array) or RecordingInfo summaries (recordType 0, "summary" array). The status is
 * checked first. A missing status keeps the default NG with empty errors, and NG copies error_code
 * and error_msg. Any other non-OK value is returned as is. Each JSON key is then stored in the
 * model field it is assigned to, whatever that field is named. An exception while building a list
 * logs it and returns NG.
 */
package app.remote;

import android.util.Log;

import app.epg.model.RecordingInfo;
import app.epg.model.ScheduleEntry;
import app.parse.MediaItem;
import app.ui.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResponseParser {
	/**
	 * JSON key names read by parse. They are package-private instance constants.
	 */
	final String errorCode = "error_code";
	final String errorMsg = "error_msg";
	final String matomeSize = "matomesize";
	final String recSize = "recsize";
	final String summary = "summary";
	final String title = "title";
	final String id = "id";
	final String count = "count";
	final String serviceType = "servicetype";
	final String serviceNumber = "servicenumber";
	final String startTime = "starttime";
	final String duration = "duration";
	final String recView = "recview";
	final String deviceId16 = "deviceid16";
	final String diskId = "diskid";
	final String diskType = "disktype";
	final String sumStartTime = "sum_starttime";
	final String sumDuration = "sum_duration";
	final String sumNetworkId = "sum_networkid";
	final String sumTsId = "sum_tsid";
	final String sumServiceId = "sum_serviceid";
	final String sumActors = "sum_actors";
	final String sumGenre = "sum_genre";
	final String sumContentId = "sum_contentid";
	final String sumEncryption = "sum_encription";
	final String sumPhysicalCh = "sum_physicalch";
	final String sumTitle = "sum_title";
	final String recordKey = "record";
	final String pairLimitFlg = "pairlimitflg";
	final String contentId = "contentid";
	final String eventId = "eventid";
	final String requestId = "requestid";
	final String networkId = "networkid";
	final String tsId = "tsid";
	final String serviceId = "serviceid";
	final String serviceName = "servicename";
	final String endTime = "endtime";
	final String detailUrl = "detailurl";
	final String playFlag = "playflag";
	final String encryption = "encription";
	final String inputObject = "inputObject";

	/**
	 * recordType 1 with a record array fills records, and recordType 0 with a summary array fills
	 * summaries. Any other combination, such as recordType 2, returns status OK with both lists
	 * null.
	 */
	public ParseResult parse(JSONObject jsonObject, int recordType) {
		ParseResult result = new ParseResult();
		try {
			// Without a status key the result keeps its defaults: NG, empty error strings and null
			// lists.
			if (jsonObject.has("status") == false) {
				return result;
			}
			result.status = jsonObject.getString("status");
			if (result.status.equals("NG")) {
				result.errorCode = jsonObject.getString(errorCode);
				result.errorMsg = jsonObject.getString(errorMsg);
				return result;
			}
			// For example, a status of "WAIT" is returned unchanged with no lists and empty error
			// fields.
			if (result.status.equals("OK") == false) {
				return result;
			}
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), e.getMessage());
			result.status = "NG";
			return result;
		}

		try {
			if ((recordType == 1) && (jsonObject.has(recordKey) == true)) {
				try {
					result.resultType = 1;
					result.recSize = jsonObject.getInt(recSize);
					result.records = new ArrayList<ScheduleEntry>();
					JSONArray jsonArray = jsonObject.getJSONArray(recordKey);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject record = jsonArray.getJSONObject(i);
						ScheduleEntry entry = new ScheduleEntry();
						// deviceid16, diskid, disktype, title, servicename, starttime, endtime,
						// duration, detailurl and encription are required here. A missing one
						// throws, which stops the loop and ends in NG.
						entry.programId = record.getString(deviceId16);
						try {
							// A missing pairlimitflg counts as enabled. Any present value other
							// than "1" disables the entry.
							entry.enabled = record.getString(pairLimitFlg).equals("1");
						} catch (Exception e) {
							entry.enabled = true;
						}
						entry.channelName = record.getString(diskId);
						entry.title = String.valueOf(record.getInt(diskType));
						if (record.has(contentId)) {
							entry.description = record.getString(contentId);
						} else {
							entry.description = null;
						}
						if (record.has(eventId)) {
							entry.genre = record.getString(eventId);
						} else {
							entry.genre = null;
						}
						try {
							entry.extra = record.getString(requestId);
						} catch (Exception e) {
							entry.extra = null;
						}
						try {
							// Hex values are trimmed before parsing, so " 0010 " gives 16. A
							// missing or invalid value gives -1 instead of failing the record.
							entry.sourceType = Integer.parseInt(record.getString(networkId).trim(), 16);
						} catch (Exception e) {
							entry.sourceType = -1;
						}
						try {
							entry.serviceType = Integer.parseInt(record.getString(tsId).trim(), 16);
						} catch (Exception e) {
							entry.serviceType = -1;
						}
						try {
							entry.networkType = Integer.parseInt(record.getString(serviceId).trim(), 16);
						} catch (Exception e) {
							entry.networkType = -1;
						}
						entry.startTimeText = record.getString(title);
						entry.endTimeText = record.getString(serviceName);
						entry.startMillis = AppUtils.parseTokyoTime(AppUtils.toIcsDateTime(record.getString(startTime)));
						entry.endMillis = AppUtils.parseTokyoTime(AppUtils.toIcsDateTime(record.getString(endTime)));
						entry.repeatCount = record.getInt(duration);
						entry.recordPath = record.getString(detailUrl);
						try {
							entry.hasSubtitle = record.getString(recView).equals("1");
						} catch (Exception e) {
							entry.hasSubtitle = false;
						}
						try {
							entry.isRepeat = record.getString(playFlag).equals("1");
						} catch (Exception e) {
							entry.isRepeat = false;
						}
						// Only the exact string "on" sets active, and a missing key throws.
						if (record.getString(encryption).equals("on")) {
							entry.active = true;
						} else {
							entry.active = false;
						}
						// metadata is assigned only when inputObject is present. Otherwise it
						// keeps whatever value a new ScheduleEntry has.
						if (record.has(inputObject)) {
							String inputObjectText = record.getString(inputObject);
							MediaItem item = new MediaItem();
							item.parse(inputObjectText);
							entry.metadata = item;
						}
						result.records.add(entry);
					}
					return result;
				} catch (Exception e) {
					Log.e(getClass().getSimpleName(), e.getMessage());
				}
			} else {
				// Reached when recordType is not 1 or the record array is absent.
				if ((recordType != 0) || (jsonObject.has(summary) == false)) {
					return result;
				}
				try {
					result.resultType = 0;
					result.matomeSize = jsonObject.getInt(matomeSize);
					result.summaries = new ArrayList<RecordingInfo>();
					JSONArray jsonArray = jsonObject.getJSONArray(summary);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject record = jsonArray.getJSONObject(i);
						RecordingInfo info = new RecordingInfo();
						info.channelId = record.getString(title);
						info.channelName = record.getString(id);
						info.channelType = record.getInt(count);
						info.title = record.getString(serviceName);
						info.subtitle = record.getString(serviceType);
						info.description = record.getString(serviceNumber);
						info.startMillis = AppUtils.parseTokyoTime(AppUtils.toIcsDateTime(record.getString(startTime)));
						info.durationSec = record.getInt(duration);
						// Here recview is read as an int and only 1 means true. A string value
						// that cannot be read as an int throws.
						info.isLive = record.getInt(recView) == 1;
						info.genre = record.getString(deviceId16);
						info.subGenre = record.getString(diskId);
						info.imageUrl = String.valueOf(record.getInt(diskType));
						info.endMillis = AppUtils.parseTokyoTime(AppUtils.toIcsDateTime(record.getString(sumStartTime)));
						info.ratingAge = record.getInt(sumDuration);
						// ids are sent as hexadecimal strings
						info.networkId = Integer.parseInt(record.getString(sumNetworkId).trim(), 16);
						info.serviceId = Integer.parseInt(record.getString(sumTsId).trim(), 16);
						info.tsId = Integer.parseInt(record.getString(sumServiceId).trim(), 16);
						if (record.has(sumActors)) {
							info.logoPath = record.getString(sumActors);
						} else {
							info.logoPath = null;
						}
						info.posterPath = record.getString(sumGenre);
						if (record.has(sumContentId)) {
							info.thumbnailPath = record.getString(sumContentId);
						} else {
							info.thumbnailPath = null;
						}
						// Only "on" marks the summary dirty, and a missing sum_encription throws.
						info.isDirty = record.getString(sumEncryption).equals("on");
						info.groupName = record.getString(sumPhysicalCh);
						info.sortKey = record.getString(sumTitle);
						result.summaries.add(info);
					}
					return result;
				} catch (Exception e) {
					Log.e(getClass().getSimpleName(), e.getMessage());
				}
			}
			// Reached only after one of the inner catches, since each successful branch returns
			// earlier.
			result.status = "NG";
			return result;
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), e.getMessage());
			result.status = "NG";
			return result;
		}
	}

	/**
	 * Holds the parse outcome. Both lists stay null unless a branch fills them, so callers must
	 * check resultType and null before use.
	 */
	public class ParseResult {
		public String status = "NG";
		public String errorCode = "";
		public String errorMsg = "";
		public int resultType = 0;
		public int matomeSize;
		public int recSize;
		public ArrayList<RecordingInfo> summaries = null;
		public ArrayList<ScheduleEntry> records = null;

		public ParseResult() {
		}

	}
}
