package app.remote;

import android.content.Context;
import android.os.AsyncTask;

import app.epg.model.KeyValuePair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * One HTTP request to the cloud API or a recorder, run as an AsyncTask. A subclass sets the URL,
 * headers, query, form fields or JSON body in its constructor and turns the reply body into its
 * ApiResult in parseResponse. The listener hears the outcome on the main thread:
 * type 1 with the parsed result for an HTTP 200 reply that parsed; type 2 for a failure, with
 * detail 1 (cannot connect), 2 (timeout), 3 (HTTP status other than 200) or 4 (the parser gave no
 * result); type 3 when the request was cancelled. requestId is the HTTP status code.
 */
public abstract class BaseApiRequest extends AsyncTask<String, Void, BaseApiRequest.ApiResult> {
    public static final int TYPE_SUCCESS = 1;
    public static final int TYPE_FAILURE = 2;
    public static final int TYPE_CANCELLED = 3;
    public static final int DETAIL_CONNECT = 1;
    public static final int DETAIL_TIMEOUT = 2;
    public static final int DETAIL_HTTP_STATUS = 3;
    public static final int DETAIL_PARSE = 4;

    protected Context context;
    private final ResponseListener listener;
    private final Object tag;
    private final HttpRequestClient client = new HttpRequestClient();
    private final ArrayList<KeyValuePair> queryParams = new ArrayList<KeyValuePair>();
    private String url = null;
    private int detail = 0;
    private int httpStatus = 0;

    /**
     * context, listener and tag may be null; with no listener the outcome is dropped. tag is handed
     * back to the listener unchanged.
     */
    public BaseApiRequest(Context context, ResponseListener listener, Object tag) {
        this.context = context;
        this.listener = listener;
        this.tag = tag;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Connect and read timeout in milliseconds.
     */
    public void setTimeout(int timeout) {
        client.setTimeout(timeout);
    }

    public void setUserAgent(String userAgent) {
        client.setUserAgent(userAgent);
    }

    public void addHeader(String key, String value) {
        client.addHeader(key, value);
    }

    /**
     * Form fields make the request a form-urlencoded POST. A null value is left out.
     */
    public void addFormField(String key, String value) {
        client.addFormField(key, value);
    }

    /**
     * Query parameters are appended to the URL, UTF-8 URL-encoded. A null value is left out.
     */
    public void addQueryParam(String key, String value) {
        if (value != null) {
            queryParams.add(new KeyValuePair(key, value));
        }
    }

    /**
     * A JSON body makes the request a POST of application/json in UTF-8.
     */
    public void setJsonBody(JSONObject json) {
        client.setJsonBody(json == null ? null : json.toString());
    }

    /**
     * Turns the reply into this request's result; null marks a reply it could not read.
     */
    protected ApiResult parseResponse(ArrayList<KeyValuePair> headers, String body) {
        return null;
    }

    /**
     * Cancels the request; the listener then hears type 3.
     */
    public void stopRequest() {
        cancel(true);
    }

    public void abort() {
        stopRequest();
    }

    public void cancel() {
        stopRequest();
    }

    @Override
    protected ApiResult doInBackground(String... params) {
        HttpRequestClient.HttpResponse response;
        try {
            client.setUrl(url + buildQuery());
            response = client.execute(context);
        } catch (UnsupportedEncodingException e) {
            detail = DETAIL_CONNECT;
            return null;
        }
        httpStatus = response.httpStatus;
        if (response.resultCode == HttpRequestClient.RESULT_TIMEOUT) {
            detail = DETAIL_TIMEOUT;
            return null;
        }
        if (response.resultCode != HttpRequestClient.RESULT_OK) {
            detail = DETAIL_CONNECT;
            return null;
        }
        if (httpStatus != 200) {
            detail = DETAIL_HTTP_STATUS;
            return null;
        }
        ApiResult result = null;
        try {
            result = parseResponse(response.headers, response.body);
        } catch (Exception e) {
            result = null;
        }
        if (result == null) {
            detail = DETAIL_PARSE;
        }
        return result;
    }

    private String buildQuery() throws UnsupportedEncodingException {
        if (queryParams.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder(url.contains("?") ? "&" : "?");
        for (int i = 0; i < queryParams.size(); i++) {
            if (i > 0) {
                builder.append('&');
            }
            builder.append(URLEncoder.encode(queryParams.get(i).getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(queryParams.get(i).getValue(), "UTF-8"));
        }
        return builder.toString();
    }

    @Override
    protected void onPostExecute(ApiResult result) {
        if (listener == null) {
            return;
        }
        if (result != null) {
            listener.onResult(TYPE_SUCCESS, 0, httpStatus, result, tag);
        } else {
            listener.onResult(TYPE_FAILURE, detail, httpStatus, null, tag);
        }
    }

    @Override
    protected void onCancelled(ApiResult result) {
        if (listener != null) {
            listener.onResult(TYPE_CANCELLED, 0, httpStatus, null, tag);
        }
    }

    /**
     * Hears how a request ended: type, detail, HTTP status, the parsed result (type 1 only) and
     * the tag given at construction.
     */
    public interface ResponseListener {
        void onResult(int type, int detail, int requestId, ApiResult result, Object state);
    }

    /**
     * Base of every request's parsed result. resultCode is free for the parser's own use.
     */
    public static class ApiResult {
        public int resultCode;
    }
}
