/*
 * Fetches per-device entries from the search-condition endpoint and converts them into TrackSet
 * objects. Each entry carries an id, a name, an optional label list and a required disk list. The
 * Authorization header is built as in StatusRequest, but the device type, pass and one-time key go
 * into the query string instead of form fields. parseJson stores the device and disk data in
 * TrackSet's title, subtitle and track fields. Its outcome is reported in resultCode2, and it
 * catches every exception rather than throwing.
 */
package app.remote;

import android.content.Context;
import android.util.Base64;

import app.epg.model.KeyValuePair;
import app.epg.model.TrackSet;

import com.zennolor.avc.diga.main.MOJApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchConditionRequest extends BaseApiRequest {
	private static final String TAG = SearchConditionRequest.class.getSimpleName();
	
	private final String PATH = "dc/api/2017-05-11/searchcondition.do";
	private final String url;
	
    /**
     * The fields are package-private, so only code in app.remote can read them. records stays null
     * unless status is "OK".
     */
    public class SearchConditionResult extends BaseApiRequest.ApiResult {
    	int resultCode2;
    	String status;
    	String errorCode;
    	String errorMessage;
		ArrayList<TrackSet> records;
    }
   
    public SearchConditionRequest(Context context, BaseApiRequest.ResponseListener listener, Object tag) {
    	super(context, listener, tag);
        
    	// set authorization header
    	MOJApplication app				= (MOJApplication) context;
    	String content = app.decryptDeviceId(app.getEncDeviceId());
    	// set the URL
		url = app.getOsVersion() + PATH;
    	String onetimekey	= app.getCurrentOnetimeKey();

		super.setUrl(url);
		super.setTimeout(30000); // 30sec
		super.addHeader("Content-type", "application/x-www-form-urlencoded");
		super.addHeader("Authorization", "Basic " + Base64.encodeToString(content.getBytes(), Base64.NO_WRAP));
		// These three credentials are query parameters here, whereas StatusRequest posts the same
		// values as form fields.
		super.addQueryParam("devicetype", "remoview2014");
		super.addQueryParam("devicepass", "DEVICE_PASS_PLACEHOLDER");
		super.addQueryParam("onetimekey", onetimekey);
	}	
	
	@Override
	protected BaseApiRequest.ApiResult parseResponse(ArrayList<KeyValuePair> headers, String bodyString) {
		return parseJson(bodyString);
	}
	
	private SearchConditionResult parseJson(String bodyString){
		SearchConditionResult result = new SearchConditionResult();
		
		try {
			JSONObject jsonObj = new JSONObject(bodyString);
			result.status = jsonObj.getString("status");
			// Only an exact "OK" status leads to parsing records. Any other status reads
			// error_code and error_msg instead, and if either key is missing the call throws into
			// the catch.
			if(result.status.equals("OK"))
			{
				result.records = new ArrayList<>();
				JSONArray array = jsonObj.getJSONArray("record");
				for(int i=0; i<array.length(); i++)
				{
					TrackSet set = new TrackSet();
					// Values are stored by position: deviceid16 goes into title and devicename
					// into subtitle, and readers must map them back the same way.
					set.title = array.getJSONObject(i).getString("deviceid16");
					set.subtitle = array.getJSONObject(i).getString("devicename");
					// mylabellist is optional and adds no labels when absent. hddlist below is
					// required: if it is missing, getJSONArray throws and parsing ends with
					// resultCode2 2.
					if(array.getJSONObject(i).has("mylabellist"))
					{
						JSONArray mylabelarray = array.getJSONObject(i).getJSONArray("mylabellist");
						for(int k=0 ; k<mylabelarray.length() ;k++){
							TrackSet.Label label = new TrackSet.Label();
							label.key =mylabelarray.getJSONObject(k).getString("mylabelid");
							label.text = mylabelarray.getJSONObject(k).getString("mylabelname");
							set.labels.add(label);
						}
					}
					JSONArray hddarray = array.getJSONObject(i).getJSONArray("hddlist");
					for(int j=0; j<hddarray.length(); j++)
					{
						TrackSet.Track track = new TrackSet.Track();
						track.name = hddarray.getJSONObject(j).getString("diskid");
						track.language = hddarray.getJSONObject(j).getString("diskname");
						if(hddarray.getJSONObject(j).has("recordflg"))
						{
							// Only a recordflg of 1 sets isDefault; 0, any other number or a
							// missing key all give false. devicetype, which is stored in bitrate,
							// is required.
							track.isDefault = (hddarray.getJSONObject(j).getInt("recordflg") == 1);
						}
						else
						{
							track.isDefault = false;
						}
						track.bitrate = hddarray.getJSONObject(j).getInt("devicetype");
						set.tracks.add(track);
					}
					
					result.records.add(set);
				}
				
			}
			else{
				result.errorCode = jsonObj.getString("error_code");
				result.errorMessage = jsonObj.getString("error_msg");
			}
			// resultCode2 is 1 whenever the JSON was read through, whether the reply was an OK
			// listing or an error status.
			result.resultCode2 = 1;
		} catch (Exception e) {
			// records keeps any devices added before the exception, or stays null if the failure
			// came before the status check.
			result.resultCode2 = 2;
			result.status = "NG";
			result.errorCode = "";
			result.errorMessage = "";
		}
		return result;
	}
}
