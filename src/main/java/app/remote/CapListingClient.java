/*
 * Fetches the device capability listing and hands the parsed reply to RecordingResponseParser.
 * fetchCapListing builds a form request whose URL is getOsVersion() followed by a fixed path. It
 * authenticates with a Basic header made from the value returned by decryptDeviceId. Only a 200
 * response whose body parses as JSON produces a ParseResult; every other case returns null.
 */
package app.remote;

import android.content.Context;
import android.util.Base64;

import com.zennolor.avc.diga.main.MOJApplication;

import org.json.JSONObject;

public class CapListingClient
{

    private static final String logTag =
            CapListingRequest.class.getSimpleName();
    private final String caplistingPath
                             = "dc/api/2017-05-11/caplisting.do";
    final String errorCodeKey       = "error_code";
    final String errorMsgKey        = "error_msg";

    public RecordingResponseParser.ParseResult fetchCapListing(   Context          context )
    {
        HttpRequestClient.HttpResponse response;

        HttpRequestClient request = new HttpRequestClient();

        // The context must be the MOJApplication instance itself; any other Context makes this
        // cast throw ClassCastException.
        MOJApplication mojApp = (MOJApplication)context;
        String curTuner = mojApp.decryptDeviceId(mojApp.getEncDeviceId());

        request.setUrl( mojApp.getOsVersion() + caplistingPath);
        request.setTimeout(30000);
        request.addHeader("Content-type","application/x-www-form-urlencoded");
        String authStr = "Basic " + Base64.encodeToString(curTuner.getBytes(),
                 Base64.NO_WRAP);
        request.addHeader("Authorization",  authStr);

        request.addFormField("devicetype" , "remoview2014");
        request.addFormField("devicepass"    , "DEVICE_PASS_PLACEHOLDER");

        response = request.execute(context);

        int responseCode = response.httpStatus;

        RecordingResponseParser.ParseResult result = null;

        // Any status other than 200 skips parsing, so result stays null. A body that is not valid
        // JSON also leaves it null, because the catch below swallows the exception.
        if (responseCode == 200) {
            String jsonResponse = response.body;
            RecordingResponseParser parser = new RecordingResponseParser();
            try {
                JSONObject jsonObject = new JSONObject(jsonResponse);


                result = parser.parseStatusResponse((MOJApplication)context,jsonObject);
            } catch (Exception e) {
            }
        }

        return result;
    }
}
