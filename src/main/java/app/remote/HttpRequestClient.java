package app.remote;

import android.content.Context;

import app.epg.model.KeyValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Sends one HTTP request on the calling thread and returns the reply. It is a POST with a
 * form-urlencoded body when form fields are set, a POST with a UTF-8 JSON body when one is set,
 * and a GET otherwise. It never throws: an IO error leaves resultCode non-zero, headers empty and
 * body null.
 */
public class HttpRequestClient {
    /** resultCode of a request that got an HTTP reply. */
    public static final int RESULT_OK = 0;
    /** resultCode when the server could not be reached or the connection broke. */
    public static final int RESULT_IO_ERROR = 1;
    /** resultCode when connecting or reading took longer than the timeout. */
    public static final int RESULT_TIMEOUT = 2;

    private String url = null;
    private int timeout = 30 * 1000;
    private String userAgent = null;
    private String jsonBody = null;
    private final ArrayList<KeyValuePair> headers = new ArrayList<KeyValuePair>();
    private final ArrayList<KeyValuePair> formFields = new ArrayList<KeyValuePair>();

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Sets both the connect and the read timeout, in milliseconds.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * A header set here wins over the content type the body would otherwise give.
     */
    public void addHeader(String key, String value) {
        headers.add(new KeyValuePair(key, value));
    }

    /**
     * A field whose value is null is left out of the body.
     */
    public void addFormField(String key, String value) {
        if (value != null) {
            formFields.add(new KeyValuePair(key, value));
        }
    }

    void setJsonBody(String jsonBody) {
        this.jsonBody = jsonBody;
    }

    /**
     * Runs the request; the context is not needed for it but kept for the callers' form. Cookies go
     * through the process-wide CookieHandler.
     */
    public HttpResponse execute(Context context) {
        HttpResponse response = new HttpResponse();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setUseCaches(false);
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            byte[] body = null;
            String contentType = null;
            if (!formFields.isEmpty()) {
                body = formBody().getBytes("UTF-8");
                contentType = "application/x-www-form-urlencoded";
            } else if (jsonBody != null) {
                body = jsonBody.getBytes("UTF-8");
                contentType = "application/json; charset=UTF-8";
            }
            if (contentType != null) {
                connection.setRequestProperty("Content-Type", contentType);
            }
            for (KeyValuePair header : headers) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            } else {
                connection.setRequestMethod("GET");
            }
            response.httpStatus = connection.getResponseCode();
            for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                // The status line comes with a null key; callers compare keys with equals.
                if (field.getKey() == null) {
                    continue;
                }
                for (String value : field.getValue()) {
                    response.headers.add(new KeyValuePair(field.getKey(), value));
                }
            }
            InputStream in = response.httpStatus < 400 ? connection.getInputStream() : connection.getErrorStream();
            response.body = in == null ? null : readAll(in);
            response.resultCode = RESULT_OK;
        } catch (SocketTimeoutException e) {
            response.resultCode = RESULT_TIMEOUT;
            response.headers.clear();
            response.body = null;
        } catch (IOException | RuntimeException e) {
            response.resultCode = RESULT_IO_ERROR;
            response.headers.clear();
            response.body = null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    private String formBody() throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        for (KeyValuePair field : formFields) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(field.getValue(), "UTF-8"));
        }
        return builder.toString();
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            return buffer.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * The outcome of execute: resultCode 0 when an HTTP reply arrived (see httpStatus), otherwise
     * RESULT_IO_ERROR or RESULT_TIMEOUT.
     */
    public static class HttpResponse {
        public int resultCode = RESULT_IO_ERROR;
        public int httpStatus = 0;
        public String body = null;
        public ArrayList<KeyValuePair> headers = new ArrayList<KeyValuePair>();
    }
}
