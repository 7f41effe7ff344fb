/*
 * A request whose parseResponse ignores the headers and wraps the reply body, parsed as a
 * JSONObject, in a CapListingResult.
 */
package app.remote;

import java.util.ArrayList;

import app.epg.model.KeyValuePair;

import org.json.JSONObject;

public class CapListingRequest extends BaseApiRequest
{

    private static final String logTag =
            CapListingRequest.class.getSimpleName();

    protected CapListingRequest(){
            super(null, null, null);
    }



    @Override
    protected ApiResult parseResponse(ArrayList<KeyValuePair> headers, String body){

        CapListingResult result = new CapListingResult();

        try {
            // Set before parsing. The catch replaces it with 2 and leaves json null when the body
            // is not valid JSON.
            result.resultCode = 1;
            result.json = new JSONObject(body);

        } catch (Exception e) {
            // JSON parse error
            result.resultCode = 2;
            result.json = null;
        }
        return result;
    }



public class CapListingResult extends BaseApiRequest.ApiResult
        {

        public JSONObject json;

        }

}
