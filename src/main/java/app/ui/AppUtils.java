package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONObject;

public class AppUtils {

	/**
	 * HashMap Object to Json Object
	 * 
	 * @param hashMap
	 *            to JSONObject Object
	 * @return JSONObject
	 */
	public static JSONObject toJsonObject(HashMap<String, String> hashMap) {
		Iterator<String> it = hashMap.keySet().iterator();
		JSONObject jsonObject = new JSONObject();

		while (it.hasNext()) {
			Object key = it.next();
			String value = hashMap.get(key);
			try {
				jsonObject.put(key.toString(), value);
			} catch (Exception e) {
			}
		}
		return jsonObject;
	}

	/**
	 * UA
	 * 
	 * @return [success]String [failed]"" param context
	 */
	public static String getUserAgentSuffix(Context ctx) {
		String str = "";
		try {
			PackageManager packageManager = ctx.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(ctx.getPackageName(),
					PackageManager.GET_META_DATA);
			if (packageInfo != null) {
				str = " ExampleVendor App/" + packageInfo.versionName;
			}
		} catch (Exception e) {
			e.setStackTrace(null);
		}
		return str;
	}

	/**
	 * "yyyyMMdd'T'HHmmss+0900"
	 * 
	 * @param tokyoTime
	 *            time string in Tokyo time
	 * @return milliseconds
	 */
	public static long parseTokyoTime(String tokyoTime) {
		int tYear = Integer.parseInt(tokyoTime.substring(0, 4));
		int tMonth = Integer.parseInt(tokyoTime.substring(4, 6));
		int tDay = Integer.parseInt(tokyoTime.substring(6, 8));
		int tHours = Integer.parseInt(tokyoTime.substring(9, 11));
		int tMinutes = Integer.parseInt(tokyoTime.substring(11, 13));
		int tSeconds = Integer.parseInt(tokyoTime.substring(13, 15));

		Calendar tokyoCalendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPAN);
		// Calendar months are 0-based, hence tMonth - 1.
		tokyoCalendar.set(tYear, tMonth - 1, tDay, tHours, tMinutes, tSeconds);
		tokyoCalendar.set(Calendar.MILLISECOND, 0);
		return tokyoCalendar.getTimeInMillis();
	}

	/**
	 * "yyyyMMdd'T'HHmmss+0900"
	 * 
	 * @return [success]String [failed]String
	 */
	public static String formatTokyoTimestamp(long milliseconds) {
		Calendar tokyoCalendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPAN);
		tokyoCalendar.setTimeInMillis(milliseconds);
		int year = tokyoCalendar.get(Calendar.YEAR);
		int month = tokyoCalendar.get(Calendar.MONTH) + 1;
		int day = tokyoCalendar.get(Calendar.DATE);
		int hour = tokyoCalendar.get(Calendar.HOUR_OF_DAY);
		int minute = tokyoCalendar.get(Calendar.MINUTE);
		int second = tokyoCalendar.get(Calendar.SECOND);
		return String.format("%04d", year) + String.format("%02d", month) + String.format("%02d", day) + "T"
				+ String.format("%02d", hour) + String.format("%02d", minute) + String.format("%02d", second)
				+ "+0900";
	}

	/**
	 * @return "637955044900"
	 */
	public static String getFixedCode() {
		return "637955044900";
	}

	/**
	 * Random string generation
	 * 
	 * @param n
	 *            Number of generated letters
	 * @return String
	 */
	public static String randomAlphanumeric(int n) {
		Random f_worker = new SecureRandom();
		String key = new String();
		String WORKTABLE = "0123456789abcdefghijklmnopqrstuvwxyz";
		for (int i = 0; i < n; ++i)
			key = key + String.valueOf(WORKTABLE.charAt(f_worker.nextInt(WORKTABLE.length())));
		return key;
	}

	/**
	 * Encode string Using SHA-1
	 * 
	 * @param plain
	 *            Data to be encoded by SHA-1
	 * @return String Data that encoded by SHA-1 success:Encoded data failed:null
	 */
	public static String sha1Hex(String plain) {
		StringBuilder result = new StringBuilder();
		try {
			byte[] hashed = MessageDigest.getInstance("SHA-1").digest(plain.getBytes());
			for (byte b : hashed)
				result.append(String.format("%02x", b));
		} catch (Exception e) {
			return null;
		}
		return result.toString();
	}

	/**
	 * After encrypting the string using sha256, encrypt times
	 * 
	 * @return [success]String [failed]null
	 */
	public static String sha256Repeated(String plain, int times) {
		StringBuilder sb = new StringBuilder();
		try {
			MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
			byte[] msg = plain.getBytes();
			byte[] encrypted = msg;
			for (int i = 0; i < times; i++) {
				encrypted = sha256.digest(encrypted);
			}
			for (byte byteVal : encrypted) {
				sb.append(String.format("%02x", byteVal));
			}

		} catch (Exception e) {
			return null;
		}

		return sb.toString();
	}

	/**
	 * Get today's date
	 * 
	 * @return [success]String [failed]String
	 */
	public static String getTodayDateString() {
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DATE);
		return String.format("%04d", year) + String.format("%02d", month) + String.format("%02d", day);
	}

	/**
	 * To toady do Tokyo Time
	 * 
	 * @return [success]String [failed]String
	 */
	public static String getTodayTokyoDate() {
		Calendar tokyoCalendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPAN);
		int year = tokyoCalendar.get(Calendar.YEAR);
		int month = tokyoCalendar.get(Calendar.MONTH) + 1;
		int day = tokyoCalendar.get(Calendar.DATE);
		return String.format("%04d", year) + String.format("%02d", month) + String.format("%02d", day);
	}

	/**
	 * Characters to be divided, the joint tree, divided number of the target
	 * character string, it is divided string and returns (copy) in the length
	 * of the specified number
	 * 
	 * @param src
	 *            Original sequence of characters
	 * @param separator
	 *            tree attach
	 * @param length
	 *            tree of the target string divided
	 * @return String
	 */
	public static String insertSeparatorEvery(String src, String separator, int length) {
		if (src == null || src.isEmpty()) {
			return src;
		}
		if (separator == null || separator.isEmpty()) {
			return src;
		}
		if (length <= 0) {
			return src;
		}
		int srcLength = src.length();
		if (srcLength <= length) {
			return src;
		}

		StringBuilder builder = new StringBuilder();
		int startIndex = 0;
		while (startIndex < srcLength) {
			int endIndex = startIndex + length;
			if (endIndex >= srcLength) {
				builder.append(src.substring(startIndex));
				break;
			}
			builder.append(src, startIndex, endIndex).append(separator);
			startIndex = endIndex;
		}

		return builder.toString();
	}

	/**
	 * whether, but achieved a certain time and a deadline
	 * 
	 * @return Did you reach the deadline - true, we are not in time - false
	 */
	public static boolean isDeadlineWithin(String timeout, int seconds) {
		if (timeout == null) {
			return false;
		}

		Calendar cal = AppUtils.parseCalendar(timeout);
		return 	(cal.getTimeInMillis()/1000) <= (System.currentTimeMillis()/1000 + seconds);
	}

	/**
	 * Create a Date having a string
	 * 
	 * @param dateString
	 *            Date string(yyyy/MM/dd)
	 * @param defaultFormat
	 *            default date format(yyyy/MM/dd)
	 * @return Date [failed]null
	 */
	public static Date parseDate(String dateString, String defaultFormat) {
		if (dateString == null || dateString == "") {
			return null;
		}
		if (defaultFormat == null || defaultFormat == "") {
			defaultFormat = "yyyy/MM/dd";
		}
		SimpleDateFormat sdf = new SimpleDateFormat(defaultFormat);
		// Non-lenient, so "2024/02/30" returns null instead of rolling into March.
		sdf.setLenient(false);

		try {
			return sdf.parse(dateString);
		} catch (ParseException pe) {
			return null;
		}
	}

	/**
	 * class cast
	 * @param object target object
	 * @param <T> class
	 * @return <T> target class
	 */
	public static <T> T cast(Object object) {
		return (T) object;
	}

	/**
	 * create Intent
	 * 
	 * @return [success]Intent [failed]Intent
	 */
	public static Intent createViewIntent(String path) {
		Uri uri = Uri.parse(path);
		return new Intent(Intent.ACTION_VIEW, uri);
	}

	/**
	 * Make Binary data from String
	 * 
	 * @return [success]byte array
	 */
	public static byte[] hexToBytes(String ar) {
		int b_size = ar.length() / 2;
		byte[] bytes = new byte[b_size];
		for (int i = 0; i < b_size; ++i)
			bytes[i] = (byte) Integer.parseInt(ar.substring(i * 2, (i + 1) * 2), 16);
		return bytes;
	}
	
	/**
	 * "yyyyMMdd'T'HHmmss..." to "yyyyMMddHHmmss"
	 * 
	 * @return [success]String [failed]null
	 */
	public static String toCompactDateTime(String icsDateTime) {
		try {
			int tYear = Integer.parseInt(icsDateTime.substring(0, 4));
			int tMonth = Integer.parseInt(icsDateTime.substring(4, 6));
			int tDay = Integer.parseInt(icsDateTime.substring(6, 8));
			int tHours = Integer.parseInt(icsDateTime.substring(9, 11));
			int tMinutes = Integer.parseInt(icsDateTime.substring(11, 13));
			int tSeconds = Integer.parseInt(icsDateTime.substring(13, 15));
			// return String date time.
			return String.format("%04d%02d%02d%02d%02d%02d", tYear, tMonth, tDay, tHours, tMinutes, tSeconds);
		} catch (Exception e) {
		}
		// return null
		return null;
	}
	
	/**
	 * @return format "h:mm:ss"
	 */
	public static String formatDurationMillis(int millis){
		int second = (millis / 1000) % 60;
		int minute = (millis / (1000 * 60)) % 60;
		int hour = (millis / (1000 * 60 * 60));
		if(hour > 9){
			hour = 9;
		}
		return String.format("%01d:%02d:%02d", hour, minute, second);
	}
	
	/**
	 * @return >=0 seconds
	 */
	public static int parseHhmmssToSeconds(String durationStr){
		int hour;
		int minute;
		int second; 
		
		try{
			hour = Integer.parseInt(durationStr.substring(0, 2)) * 60 * 60;
			minute = Integer.parseInt(durationStr.substring(2, 4)) * 60;
			second = Integer.parseInt(durationStr.substring(4, 6));
		}catch(Exception e){
			return 0;
		}
		return hour + minute + second;
	}

	/**
	 * Example: "01:02:03.456" gives 3,723,456. Any count of ':' parts other than three returns 0.
	 */
	public static int parseTimecodeToMillis(String NormalPlayTime){
		// HH:MM:SS.MMM
		String strArr[] = NormalPlayTime.split(":");
		if(strArr.length == (3)){
			String hour = strArr[0];
			String minute = strArr[1];
			String second = strArr[2];
			String second_msec = "0";
			String secondArray[] = second.split("\\.");
			if(secondArray.length >= 2){
				second = secondArray[0];
				second_msec = (secondArray[1] + "00").substring(0, 3);
			}
			try{
				int hour_int = (Integer.valueOf(hour)) * 60 * 60;
				int minute_int = (Integer.valueOf(minute)) * 60;
				int second_int = (Integer.valueOf(second));
				int msec_int = Integer.valueOf(second_msec);
				return (hour_int + minute_int + second_int)*1000 + msec_int;
			}catch(Exception e){
				return 0;
			}
		}else{
			return 0;
		}
	}
	
	/**
	 * "yyyyMMddHHmm[ss]" to "yyyyMMdd'T'HHmmss+0900"
	 * 
	 * @return [success]String [failed]null
	 */
	public static String toIcsDateTime(String compactDateTime) {
		try {
			// get value
			int tYear = Integer.parseInt(compactDateTime.substring(0, 4));
			int tMonth = Integer.parseInt(compactDateTime.substring(4, 6));
			int tDay = Integer.parseInt(compactDateTime.substring(6, 8));
			int tHours = Integer.parseInt(compactDateTime.substring(8, 10));
			int tMinutes = Integer.parseInt(compactDateTime.substring(10, 12));
			int tSeconds;
			try {
				// when tSeconds is not exist
				tSeconds = Integer.parseInt(compactDateTime.substring(12, 14));
			} catch (Exception seconde) {
				tSeconds = 0;
			}
			// return String date time.
			return String.format("%04d%02d%02dT%02d%02d%02d+0900", tYear, tMonth, tDay, tHours, tMinutes, tSeconds);
		} catch (Exception e) {
			// when has exception, return null.
			return null;
		}
	}

	
	/**
	 * @return [success]String [failed]String
	 */
	public static String escapeXml(String xml_string) {
		String escaped = xml_string;
		if (escaped != null) {
			// '&' must be replaced first, or the '&' of the entities added below would be escaped
			// again.
			escaped = escaped.replaceAll("&", "&amp;");
			escaped = escaped.replaceAll("<", "&lt;");
			escaped = escaped.replaceAll(">", "&gt;");
			escaped = escaped.replaceAll("\"", "&quot;");
			escaped = escaped.replaceAll("'", "&apos;");
		}
		return escaped;
	}

	/**
	 * Format according to the current Country/language notation
	 * 
	 * @return [success]String [failed]null
	 */
	public static String formatLocalDate(String date, Context context) {
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
		if (date != null) {
			Date mDate = null;
			try {
				String year = date.substring(0, 4);
				String month = date.substring(4, 6);
				String day = date.substring(6, 8);
				mDate = new SimpleDateFormat("yyyy/MM/dd").parse(year + "/" + month + "/" + day);
				return dateFormat.format(mDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Format to a String of time such as "HHMM" to "HH:MM"
	 * 
	 * @return [success]String [failed]"--:--"
	 */
	public static String formatTimeHhmm(String time) {
		if (time.length() < 4) {
			return "--:--";
		}
		return time.substring(0, 2) + ":" + time.substring(2, 4);
	}

	/**
	 * Format to a String of date such as "yyyyMMdd" to "yyyy/MM/dd"
	 * 
	 * @return [success]String [failed]"----/--/--"
	 */
	public static String formatDateSlashes(String date) {
		if (date.length() < 8) {
			return "----/--/--";
		}
		return date.substring(0, 4) + "/" + date.substring(4, 6) + "/" + date.substring(6, 8);
	}

	/**
	 * Get html style string
	 * 
	 * @return Spanned
	 */
	public static Spanned toSpanned(String html) {
		return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
	}

	/**
	 * SUPPORTED_ABIS is ordered by preference, so index 0 is the most preferred ABI.
	 */
	public static String getPrimaryAbi() {
		return Build.SUPPORTED_ABIS[0];
	}

	/**
	 * int date (yyyyMMdd) to Calendar
	 * @return Calendar [failed]null
	 */
	public static Calendar toCalendar(int strDate) {
		return parseCalendar(intDateToString(strDate));
	}

	/**
	 * Date to calendar
	 * @return Calendar [failed]null
	 */
	public static Calendar parseCalendar(String date) {
		Calendar cal = Calendar.getInstance();
		if(date != null)
		try {
			cal.set((date.length() >= 4) ? Integer.parseInt(date.substring(0, 4)) : 0, // year
					(date.length() >= 6) ? Integer.parseInt(date.substring(4, 6)) - 1 : 0, // month(-1)
					(date.length() >= 8) ? Integer.parseInt(date.substring(6, 8)) : 0, // day
					(date.length() >= 10) ? Integer.parseInt(date.substring(8, 10)) : 0, // hour
					(date.length() >= 12) ? Integer.parseInt(date.substring(10, 12)) : 0, // minute
					(date.length() >= 14) ? Integer.parseInt(date.substring(12, 14)) : 0 // sec
					);
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
			}
		else
			return null;
		return cal;
	}

	/**
	 * create SimpleDateFormat JPN Tokyo time zone
	 *
	 * @param pattern pattern
	 * @return SimpleDateFormat (set JPN time zone)
	 */
	public static SimpleDateFormat createTokyoFormat(String pattern) {
		TimeZone tz = TimeZone.getTimeZone("Asia/Tokyo");
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.JAPAN);
		sdf.setTimeZone(tz);
		return sdf;
	}

	/**
	 * int date to String date
	 * 
	 * @return String
	 */
	public static String intDateToString(int intDate) {
		// build String Date
		StringBuilder dateString = new StringBuilder();
		// set parts(year, month, date) to String Date
		dateString.append(String.format("%04d", intDate / 10000));
		dateString.append(String.format("%02d", (intDate % 10000) / 100));
		dateString.append(String.format("%02d", intDate % 100));
		// return String Date
		return dateString.toString();
	}

	/**
	 * Calendar to String Date (yyyyMMdd)
	 */
	public static String formatDate(Calendar calendar) {

		// set parts(year, month, date) to String Date
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int date = calendar.get(Calendar.DATE);
		return String.format("%04d", year) + String.format("%02d", month) + String.format("%02d", date);
	}
	/**
	 * milliseconds to decimal string
	 */
	public static String millisToString( long millis ){
		return String.valueOf(millis);
	}
	
	/**
	 * Calendar to DateTime String (yyyyMMddHHmmss)
	 */
	public static String formatDateTimeDigits(Calendar calendar) {
		// build DateTime String (yyyyMMddHHmmss)
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int date = calendar.get(Calendar.DATE);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		return String.format("%04d", year) + String.format("%02d", month) + String.format("%02d", date)
				+ String.format("%02d", hour) + String.format("%02d", minute) + String.format("%02d", second);
	}

	public static long parseLong(final String string1) {
		return Long.valueOf(string1);
	}

	/**
	 * Calendar to yyyyMMddHHmmss as a number
	 */
	public static long toDateTimeLong(Calendar d) {
		return parseLong(formatDateTimeDigits(d));
	}

	/**
	 * String Date to int date
	 */
	public static int dateToInt(String strDate) {
		return (Integer.valueOf(strDate.substring(0, 4)) * 10000) + (Integer.valueOf(strDate.substring(4, 6)) * 100)
				+ (Integer.valueOf(strDate.substring(6, 8)));
	}

	/**
	 * Calendar to int date (yyyyMMdd)
	 */
	public static int calendarToInt(Calendar date) {
		return AppUtils.dateToInt(formatDate(date));
	}
	
	/**
	 * Epoch milliseconds do not depend on zone, so this equals the current system time; the Tokyo
	 * zone changes nothing here.
	 */
	public static long nowTokyoMillis (){
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPAN);
		return calendar.getTimeInMillis();
	}
}
