// Stand-in: the small HTTP client the stand-in native stack uses to talk to the stand-in recorder
// (the real native libraries can't be had here).
package standin.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * One finished GET or form POST: status (-1 when no reply came), headers and body.
 */
public class HttpFetch {
    public int status = -1;
    public String contentType;
    /** The header lines as received, "Name: value" joined by CRLF. */
    public String headerText = "";
    public Map<String, List<String>> headers;
    public byte[] body;

    /**
     * GETs url; timeoutSec bounds connect and read.
     */
    public static HttpFetch get(String url, int timeoutSec) {
        return send(url, null, timeoutSec);
    }

    /**
     * POSTs the fields as an application/x-www-form-urlencoded body.
     */
    public static HttpFetch post(String url, String... nameValues) {
        StringBuilder form = new StringBuilder();
        try {
            for (int i = 0; i + 1 < nameValues.length; i += 2) {
                if (form.length() > 0) form.append('&');
                form.append(URLEncoder.encode(nameValues[i], "UTF-8")).append('=')
                        .append(URLEncoder.encode(nameValues[i + 1] == null ? "" : nameValues[i + 1], "UTF-8"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return send(url, form.toString().getBytes(StandardCharsets.UTF_8), 30);
    }

    /**
     * The body as UTF-8 text, or null without a body.
     */
    public String text() {
        return body == null ? null : new String(body, StandardCharsets.UTF_8);
    }

    private static HttpFetch send(String url, byte[] form, int timeoutSec) {
        HttpFetch fetch = new HttpFetch();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeoutSec * 1000);
            connection.setReadTimeout(timeoutSec * 1000);
            if (form != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(form);
                out.close();
            }
            fetch.status = connection.getResponseCode();
            fetch.contentType = connection.getContentType();
            fetch.headers = connection.getHeaderFields();
            StringBuilder text = new StringBuilder();
            for (int i = 0; connection.getHeaderField(i) != null; i++) {
                String name = connection.getHeaderFieldKey(i);
                text.append(name == null ? "" : name + ": ").append(connection.getHeaderField(i)).append("\r\n");
            }
            fetch.headerText = text.toString();
            InputStream in = fetch.status < 400 ? connection.getInputStream() : connection.getErrorStream();
            fetch.body = in == null ? null : readAll(in);
        } catch (IOException e) {
            fetch.status = -1;
        } finally {
            if (connection != null) connection.disconnect();
        }
        return fetch;
    }

    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) >= 0) buffer.write(chunk, 0, n);
            return buffer.toByteArray();
        } finally {
            in.close();
        }
    }
}
