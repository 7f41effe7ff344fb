package app.device;

import android.content.Context;

import com.zennolor.avc.diga.main.MOJApplication;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.AppConfig;

/**
 * Session values are static, so they are shared by every instance. Each fetch reports back to the
 * instance that started it.
 */
public class KatanaSession implements UserIdFetchTask.UserIdCallback, SeedFetchTask.SeedCallback {

	private static String seed = null;
	private static String expires = null;
	private static String userId = null;
	private static String vcode = null;
	/**
	 * Timestamps and expiry values are compared in this zone.
	 */
	public static final TimeZone TOKYO = TimeZone.getTimeZone("Asia/Tokyo");
	private CompletionListener listener;

	private final String stagingUrl = AppConfig.getKatanaUrl();
	private final String productionUrl = AppConfig.getKatanaUrl();
	private static boolean useProduction;
	private static String storedValue;
	private String baseUrl = null;

	private Context context;
	private static DeviceInfo2 prefs;

	public KatanaSession(Context context){
		this.context = context;
	}

	// Current Tokyo time as yyyyMMddHHmmss.
	private static String formatTimestamp() {

		Calendar now = Calendar.getInstance(TOKYO);

		String tstamp = String.valueOf(now.get(Calendar.YEAR));
		// Calendar.MONTH is zero-based, so "< 9" pads months 1 to 9: MONTH 8 gives "09". The year
		// is never padded.
		String month = (now.get(Calendar.MONTH) < 9) ? "0"+String.valueOf(now.get(Calendar.MONTH) + 1) : String.valueOf(now.get(Calendar.MONTH) + 1);
		tstamp += month;
		String day = (now.get(Calendar.DAY_OF_MONTH) < 10) ? "0"+String.valueOf(now.get(Calendar.DAY_OF_MONTH)) : String.valueOf(now.get(Calendar.DAY_OF_MONTH));
		tstamp += day;
		String hour = (now.get(Calendar.HOUR_OF_DAY) < 10) ? "0"+String.valueOf(now.get(Calendar.HOUR_OF_DAY)) : String.valueOf(now.get(Calendar.HOUR_OF_DAY));
		tstamp += hour;
		String minute = (now.get(Calendar.MINUTE) < 10) ? "0"+String.valueOf(now.get(Calendar.MINUTE)) : String.valueOf(now.get(Calendar.MINUTE));
		tstamp += minute;
		String second = (now.get(Calendar.SECOND) < 10) ? "0"+String.valueOf(now.get(Calendar.SECOND)) : String.valueOf(now.get(Calendar.SECOND));
		tstamp += second;

		return tstamp;
	}

	@Override
	public void onSeed(String result){
		try {
			// A failed fetch passes null here. When a key is missing, the fields after it keep
			// their previous static values.
			JSONObject json = new JSONObject(result != null ? result : "{}");
			seed = json.getString("seed");
			vcode = json.getString("vcode");
			expires = json.getString("expires");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		((MOJApplication)context).setKtnSeedVcode(vcode);
		((MOJApplication)context).setKtnSeedKey(seed);
		((MOJApplication)context).setKtnSeedExpire(expires);

		// prefs is the static instance set in initialize(), so initialize() must run first.
		prefs.setVcode(vcode);
		prefs.setSeed(seed);
		prefs.setExpires(expires);

		// onComplete is called after every seed outcome, including a failed parse.
		listener.onComplete();
	}

	@Override
	public void onUserId(String userId){
		this.userId = userId;
		if (userId != null) {

			((MOJApplication)context).setKtnUserId(this.userId);
			prefs.setUserId(this.userId);

			// The seed request sends userId as a header, so it can start only after the id is
			// known.
			fetchSeed(KatanaConfig.buildSeedUrl());

		} else {
			listener.onComplete();
		}
	}

	public boolean isExpired(String expires) {

		boolean wasExpired = false;

		// Null or "0" means no expiry, so the value is never treated as expired.
		if (expires != null && !expires.equals("0")) {
			try {
				// Both values are yyyyMMddHHmmss numbers; the subtraction renews the seed ahead of its expiry.
				Long seedExpires = new Long(expires) - 1000000;
				String timeStamp = formatTimestamp();
				Long currentTime = new Long(timeStamp);

				// Subtracting 1000000 lowers the day digits by one: day 15 at 10:30 is compared as
				// day 14 at 10:30.
				if (seedExpires <= currentTime) {
					wasExpired = true;
					// A true return has already started a seed fetch from here.
					fetchSeed(KatanaConfig.buildSeedUrl());
				}

			} catch (Exception e) {
				// An expiry that cannot be parsed is logged and treated as not expired.
				e.printStackTrace();
			}
		}
		return wasExpired;
	}

	public void fetchUserId(String url){

		UserIdFetchTask userIdFetchTask = new UserIdFetchTask(context);
		userIdFetchTask.setCallback(this);
		userIdFetchTask.execute(new String[]{url});
	}


	/**
	 * onComplete runs exactly once per call: directly here, or later from onUserId or onSeed when
	 * a fetch is started.
	 */
	public void restoreSession(){

		userId = ((MOJApplication)context).getKtnUserId();
		vcode = ((MOJApplication)context).getKtnSeedVcode();
		seed = ((MOJApplication)context).getKtnSeedKey();
		expires = ((MOJApplication)context).getKtnSeedExpire();

		if (userId == null) {
			try {
				fetchUserId(KatanaConfig.buildIdUrl());
				return;
			} catch (Exception e){
				e.printStackTrace();
			}
		} else {
			prefs.setUserId(userId);
			if (expires == null || isExpired(expires)) {
				// isExpired has already started a seed fetch when it returns true.
				if (expires == null) {
					fetchSeed(KatanaConfig.buildSeedUrl());
				}
				return;
			} else {
				prefs.setVcode(vcode);
				prefs.setSeed(seed);
				prefs.setExpires(expires);

				((MOJApplication) context).setKtnSeedVcode(vcode);
				((MOJApplication) context).setKtnSeedKey(seed);
				((MOJApplication) context).setKtnSeedExpire(expires);
			}
		}

		listener.onComplete();
	}

	public void fetchSeed(String url){
		SeedFetchTask seedFetchTask = new SeedFetchTask(context);
		seedFetchTask.setCallback(this);
		// userId goes along as params[1], which SeedFetchTask sends in the X-KTN-USER-ID header.
		seedFetchTask.execute(new String[]{url, userId});
	}

	/**
	 * Must run before restoreSession or any fetch, because it sets the static prefs and the base
	 * URL.
	 */
	public void initialize() {

		prefs = new DeviceInfo2(context);
		storedValue = prefs.getVersionName();

		// When storedValue is null, useProduction keeps its earlier value, which is false by
		// default.
		if (storedValue != null) {
			useProduction = DeviceInfo2.isProduction();
		}

		baseUrl = ((MOJApplication)context).getKtnServerUrl();

		if (baseUrl == null || baseUrl.equals("http://")) {

			if (useProduction) {
				((MOJApplication)context).setKtnServerUrl(productionUrl);
				baseUrl = productionUrl;
			} else {
				((MOJApplication)context).setKtnServerUrl(stagingUrl);
				baseUrl = stagingUrl;
			}

		}

		KatanaConfig.setBaseUrl(baseUrl);
	}

	public void setListener(CompletionListener listener) {this.listener = listener;}

	public interface CompletionListener{
		public void onComplete();
	}
}
