/*
 * Requests a matome listing page from the base URL given by getOsVersion(). It sends the one-time
 * key, genre, count, index, device id and sort options as form fields. Passing a matomeId switches
 * matomeType from 0 to 1. That value is kept on the request and used twice: ResponseParser.parse
 * receives it, and parseResponse picks summaries and matomeSize for type 0, or records and recSize
 * for type 1.
 */
package app.remote;

import android.content.Context;
import android.util.Base64;

import com.zennolor.avc.diga.main.MOJApplication;

import java.util.ArrayList;

import org.json.JSONObject;

import app.epg.model.KeyValuePair;
import app.epg.model.RecordingInfo;
import app.epg.model.ScheduleEntry;

public class MatomeListingRequest2 extends BaseApiRequest 
{
	private static final String tag = MatomeListingRequest2.class.getSimpleName();

	public static String digit0 = "0";
	public static String digit1 = "1";
	public static String digit2 = "2";
	public static String digit3 = "3";
	public static String digit4 = "4";
	public static String digit5 = "5";
	public static String digit6 = "6";
	public static String digit7 = "7";
	public static String digit8 = "8";
	public static String digit9 = "9";
	public static String letterA = "A";
	public static String letterB = "B";

	/**
	 * Empty strings are sent when genre is null or count is 0, so the genre and count fields are
	 * always present in the form.
	 */
	public static String defaultGenre = "";
	public static String emptyValue = "";
	public static String defaultCount = "";
	public static String sortDate = "date";
	public static String sortTitle = "title";
	public static String sortAsc = "asc";
	public static String sortDesc = "desc";

	  private final String path = "dc/api/2017-05-11/matomelisting.do";
	  private final String url;
	  /**
	   * Set to 1 when a matomeId was given and 0 otherwise. It is fixed by the constructor and
	   * read by parseResponse.
	   */
	  private int matomeType;
	  
	  public MatomeListingRequest2(Context context, String matomeId, String genre, int count, int index, String deviceId16, String sortType, String sortOrder, BaseApiRequest.ResponseListener responseListener, Object tag)
	  {
	    super(context, responseListener, tag);
	    MOJApplication application = (MOJApplication)context;
		String authInfo = application.decryptDeviceId(application.getEncDeviceId());
	    this.url = (application.getOsVersion() + this.path);
	    String onetimeKey = application.getCurrentOnetimeKey();
	    super.setUrl(this.url);
	    super.setTimeout(30000);
	    super.addHeader("Content-type", "application/x-www-form-urlencoded");
	    // The literal 2 is Base64.NO_WRAP, so the header value has no line break.
	    super.addHeader("Authorization", "Basic " + Base64.encodeToString(authInfo.getBytes(), 2));
	    super.addFormField("devicetype", "remoview2014");
	    super.addFormField("devicepass", "DEVICE_PASS_PLACEHOLDER");
	    super.addFormField("onetimekey", onetimeKey);
	    if (matomeId != null)
	    {
	      this.matomeType = 1;
	      super.addFormField("matomeid", matomeId);
	    }
	    else
	    {
	      this.matomeType = 0;
	    }

	    if (genre != null) {
	      super.addFormField("genre", genre);
	    } else {
	      super.addFormField("genre", defaultGenre);
	    }
	    
	    // Zero means no count, so the field is sent as the empty defaultCount instead of "0". For
	    // example, count 20 sends "20" and count 0 sends "".
	    if (count != 0) {
	    	super.addFormField("count", String.valueOf(count));
	    } else {
	    	super.addFormField("count", defaultCount);
	    }

    	// index is always sent, 0 included.
    	super.addFormField("index", String.valueOf(index));
	    
	    // deviceid16, sorttype and sortorder are passed through unchanged.
	    super.addFormField("deviceid16", deviceId16);
	    super.addFormField("sorttype", sortType);
	    super.addFormField("sortorder", sortOrder);
	  }

	  /**
	   * Parses the JSON body with ResponseParser using this request's matomeType. It copies status
	   * and errors and fills either items or groups, while the other list keeps its empty default.
	   * Any exception, such as a body that is not JSON, yields status "NG" with empty error
	   * strings, zero counts and two empty lists.
	   */
	  protected BaseApiRequest.ApiResult parseResponse(ArrayList<KeyValuePair> headers, String content)
	  {
	    MatomeListingResult result = new MatomeListingResult();
	    try {
	      ResponseParser.ParseResult parseResult = new ResponseParser().parse(new JSONObject(content), this.matomeType);
	      result.status = parseResult.status;
	      result.errorCode = parseResult.errorCode;
	      result.errorMsg = parseResult.errorMsg;
	      result.matomeType = this.matomeType;
	      
	      if (result.matomeType == 0) {
	        // totalCount is the parsed matomeSize, while itemCount is the size of this page. For
	        // example, a matomeSize of 120 with 20 summaries gives totalCount 120 and itemCount
	        // 20.
	        result.totalCount = parseResult.matomeSize;
	        result.itemCount = parseResult.summaries.size();
	        result.items = parseResult.summaries;
	      } else {
	        // Type 1 stores records as ScheduleEntry groups and leaves items empty.
	        result.totalCount = parseResult.recSize;
	        result.itemCount = parseResult.records.size();
	        result.groups = parseResult.records;
	      }
	    }
	    catch (Exception e) {
	      result.status = "NG";
	      result.errorCode = "";
	      result.errorMsg = "";
	      // matomeType is still reported, so callers can tell which list would have been filled.
	      result.matomeType = this.matomeType;
	      result.itemCount = 0;
	      result.totalCount = 0;
	      result.items = new ArrayList<RecordingInfo>();
	      result.groups = new ArrayList<ScheduleEntry>();
	    }

	    return result;
	  }

	  /**
	   * Both lists start empty instead of null, so callers can read either size whatever the type.
	   */
	  public class MatomeListingResult extends BaseApiRequest.ApiResult
	  {
	    public String status;
	    public String errorCode;
	    public String errorMsg;
	    public int itemCount = 0;
	    public int matomeType;
	    public ArrayList<ScheduleEntry> groups = new ArrayList<ScheduleEntry>();
	    public ArrayList<RecordingInfo> items = new ArrayList<RecordingInfo>();
	    public int totalCount = 0;

	    public MatomeListingResult()
	    {
	      super();
	    }
	  }
}
