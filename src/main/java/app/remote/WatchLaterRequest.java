/*
 * Request for the watch-later listing. The constructor sets the URL, timeout, headers and query
 * parameters, and parseResponse wraps the reply body as JSON in a WatchLaterResult.
 */
package app.remote;

import android.content.Context;
import android.util.Base64;

import com.zennolor.avc.diga.main.MOJApplication;

import java.util.ArrayList;

import app.epg.model.KeyValuePair;

import org.json.JSONObject;

public class WatchLaterRequest extends BaseApiRequest
{

    private static final String logTag =
            WatchLaterRequest.class.getSimpleName();
    private final String watchLaterPath
                             = "dc/api/2016-10-05/watchlaterlisting.do";

    private final String watchLaterUrl;
    /**
     * The context must be the MOJApplication instance, or the cast below throws. The URL is
     * getOsVersion() followed by the fixed path. The Basic Authorization value is the
     * decryptDeviceId result encoded with Base64.NO_WRAP, which keeps the header value on one
     * line.
     */
    public WatchLaterRequest(Context context
                            ,ResponseListener responseListener
                            ,Object responseTag){

          super(context,responseListener,responseTag);

       //---------------Add Post Data-------------------------------------
       MOJApplication mojApp = (MOJApplication)context;
       String curTuner = mojApp.decryptDeviceId(mojApp.getEncDeviceId());
       watchLaterUrl =  mojApp.getOsVersion()
                        + watchLaterPath;
       String curTunerModel = mojApp.getCurrentOnetimeKey();

          super.setUrl(watchLaterUrl);
          super.setTimeout(30000);
          super.addHeader("Content-type","application/x-www-form-urlencoded");
          String authStr = "Basic " + Base64.encodeToString(curTuner.getBytes(),
                     Base64.NO_WRAP);
          super.addHeader("Authorization",  authStr);

          super.addQueryParam("devicetype" , "remoview2014");
          super.addQueryParam("devicepass"    , "DEVICE_PASS_PLACEHOLDER");
          // The one-time key is read once, when this request is constructed.
          super.addQueryParam("onetimekey"    ,curTunerModel);

     }



    @Override
    protected ApiResult parseResponse(ArrayList<KeyValuePair> headers, String body){

        // Headers are ignored. A body that is not JSON leaves json null, so callers must check it
        // before use.
        WatchLaterResult result = new WatchLaterResult();

        try {
            JSONObject jsonObject = new JSONObject(body);
            result.json = jsonObject;
        } catch (Exception e) {
            result.json = null;
        }
        return result;
    }

public class WatchLaterResult extends BaseApiRequest.ApiResult
        {
        public JSONObject json;
        }


}
