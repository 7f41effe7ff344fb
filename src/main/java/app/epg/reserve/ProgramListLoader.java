/*
 * Fetches a programme listing through the shared DigaApiClient and turns it into a flat list of
 * ProgramEntry objects. load stores the request tag and callback, then starts the query with
 * responseListener. A state-1 reply is parsed on a worker thread, and the Handler then delivers
 * status, tag and list; other states call back at once with no list. The worker fills the status
 * and program list fields, and the handler reads them.
 */
package app.epg.reserve;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zennolor.avc.diga.main.MOJApplication;

import app.remote.BaseApiRequest;
import app.remote.DigaApiClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramListLoader {

	private Context context = null;
	private DigaApiClient api = null;
	private ProgramListCallback callback = null;
	private String requestTag = null;
	private int status = 1;
	private String errorCode = null;
	private String errorMessage = null;
	private ArrayList<ProgramEntry> programs = new ArrayList<ProgramEntry>();
	
	/**
	 * context must be the MOJApplication instance, or the cast throws ClassCastException.
	 */
	public ProgramListLoader(Context context) {
		// api通信用オブジェクトを取得
		MOJApplication application = (MOJApplication) context;
		this.context = context;
		this.api = application.getDigaApiClient();
	}
	
	private DigaApiClient.QueryCallback responseListener = new DigaApiClient.QueryCallback() {
		@Override
		public void onResponse(int state, final JSONObject response) {
			if (state == 1) {
				// 別スレッドで処理を行う
				new Thread(new Runnable() {
					@Override
					public void run() {
						parseResponse(response);
						handler.sendEmptyMessage(0);
					}
				}).start();
			} else if (state == 3) {
				// Request state 3 maps to callback status 2, and any state other than 1 or 3 maps
				// to 1, both with a null list.
				callback.onResult(2, requestTag, null);
			} else {
				callback.onResult(1, requestTag, null);
			}
		}
	};
	
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the loader, so
	 * worker results reach the callback on that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			callback.onResult(status, requestTag, programs);
		}
	};
	
	/**
	 * The listing arrives as a JSON string inside the reply and is parsed a second time. Each
	 * element of bcs adds one ProgramEntry per element of its program array.
	 */
	private void parseResponse(JSONObject jsonResponse) {
		try {
			if(jsonResponse.has("status")) {
				String key = "status";
				String value = jsonResponse.getString(key);
				if (value.equals("OK")) {
					String listing = jsonResponse.getString("listing");
					
					if (listing != null) {
						JSONObject jsonListing = new JSONObject(listing);
						
						JSONArray jsonBcs = jsonListing.getJSONArray("bcs");	// チャンネル一覧
						
						for (int i = 0; i < jsonBcs.length(); i++) {
							String gcn = jsonBcs.getJSONObject(i).getString("gcn");
							JSONArray jsonBcsProgram = jsonBcs.getJSONObject(i).getJSONArray("program");
							
							if (jsonBcsProgram.length() != 0) {
								for (int j = 0; j < jsonBcsProgram.length(); j++) {
									JSONObject jsonBcsProgramObject = jsonBcsProgram.getJSONObject(j);
									// eventid is required. If it is absent, getString throws and
									// the catch ends parsing; entries added so far stay in the
									// list, and status remains 1.
									String eventid = jsonBcsProgramObject.getString("eventid");
									String reserveflag = null;
									if (jsonBcsProgramObject.has("reserveflag")) {
										reserveflag = jsonBcsProgramObject.getString("reserveflag");
									}
									String recflag = null;
									if (jsonBcsProgramObject.has("recflag")) {
										recflag = jsonBcsProgramObject.getString("recflag");
									}
									String tranId = null;
									if (jsonBcsProgramObject.has("tranId")) {
										tranId = jsonBcsProgramObject.getString("tranId");
									}
									String title = null;
									if (jsonBcsProgramObject.has("title")) {
										title = jsonBcsProgramObject.getString("title");
									}
									
									ProgramEntry program = new ProgramEntry();
									program.setChannelCode(gcn);
									program.setEventId(eventid);
									program.setReserveFlag(reserveflag);
									program.setRecFlag(recflag);
									program.setTranId(tranId);
									program.setTitle(title);
									
									programs.add(program);
								}
							}
						}
					}
					// Reached only when every channel parsed; an empty bcs still reports success
					// with no entries.
					status = 0;
				} else if(value.equals("NG")) {
					String key_error_code = "error_code";
					errorCode = jsonResponse.getString(key_error_code);
					String key_error_msg = "error_msg";
					errorMessage = jsonResponse.getString(key_error_msg);
					
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the request object from startQuery; the tag is passed back unchanged in every
	 * callback.
	 */
	public BaseApiRequest load(String requestTag, String jsonRequest, ProgramListCallback callback) {
		this.requestTag = requestTag;
		this.callback = callback;
		return this.api.startQuery(requestTag, jsonRequest, responseListener);
	}
	
	interface ProgramListCallback {
		void onResult(int status, String requestTag, ArrayList<ProgramEntry> programs);
		
	}
}
