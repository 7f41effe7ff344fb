/*
 * Fetches two ad URLs from a remote JSON endpoint on a background thread and reports them to a
 * callback on the main thread. execute passes an area code to doInBackground, which calls fetchAd.
 * fetchAd stores topUrl and openUrl in fields and returns the HTTP status. onPostExecute turns a
 * 200 into status 1 with those URLs, and anything else into status 2. A cancel through cancelFetch
 * leads to onCancelled, which reports status 3.
 */
package app.remote;

import android.content.Context;
import android.os.AsyncTask;

import com.zennolor.avc.diga.main.MOJApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

import app.device.DeviceInfo2;

public class AdFetchTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Used for both the connect and the read timeout, so each phase may take up to one second.
     */
    private final int timeoutMs = 1000;
    private DeviceInfo2 deviceInfo;
    /**
     * Fallback that fetchAd returns whenever no JSON was parsed; -1 never equals 200, so
     * doInBackground reports failure.
     */
    private int resultCode = -1;
    private String topUrl = null;
    private String openUrl = null;
    private Context context;
    private AdFetchCallback callback;

    public interface AdFetchCallback {
        /**
         * if status:
         *      1: ad_fetch task is success
         *      2: ad_fetch task is fail
         *      3: ad_fetch task is canceled
         */
        void onAdResult(int status, String topUrl, String openUrl);
    }

    public AdFetchTask(Context context, AdFetchCallback callback) {
        this.context = context;
        this.deviceInfo = new DeviceInfo2(this.context);
        this.callback = callback;
    }

    /**
     * Only areaCode[0] is read, so execute must be given at least one argument. The URL is the
     * application's getDeviceModel() value, then the ad path, the area, and the model prefix, name
     * and suffix joined by dots; for area 13 and parts A, B and C the query reads
     * area=13&model=A.B.C.
     */
    private int fetchAd(String... areaCode) {
        int ret = this.resultCode;
        String urlText = ((MOJApplication)context).getDeviceModel() + "nad/ad6s?area=" + areaCode[0] + "&model=" + deviceInfo.getModelPrefix() + "." + deviceInfo.getModelName() + "." + deviceInfo.getModelSuffix();
        URL url = null;
        try {
            url = new URL(urlText);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        try {
            // Cancellation is checked only here, before the connection opens; a cancel after this
            // point relies on cancel(true) interrupting the thread.
            if (!isCancelled()) {
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(this.timeoutMs);
                conn.setReadTimeout(this.timeoutMs);
                conn.setDoInput(true);
                SSLContext context = null;
                InputStream is = null;
                try {
                    context = SSLContext.getInstance("TLS");
                    try {
                        // Initialising with nulls makes the TLS context use the platform's default
                        // key and trust managers.
                        context.init(null, null, null);
                        conn.setSSLSocketFactory(context.getSocketFactory());
                        // This local resultCode hides the field. For 4xx and 5xx answers
                        // getInputStream throws IOException, which the outer catch handles, so the
                        // method returns -1.
                        int resultCode = conn.getResponseCode();
                        if (resultCode != -1) {
                            is = conn.getInputStream();

                            if (is != null) {
                                byte[] buffer = new byte[512];
                                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                int len = -1;
                                // Copies the body in 512-byte chunks until read returns -1 at end
                                // of stream.
                                while ((len = is.read(buffer)) != -1) {
                                    bos.write(buffer, 0, len);
                                }
                                // Decoded with the platform default charset, which is UTF-8 on
                                // Android.
                                String json = new String(bos.toByteArray());
                                bos.close();

                                try {
                                    // Expects {"ad6s":{"top":{"url":...},"open":...}}; a missing
                                    // key throws JSONException and gives -1. On success the real
                                    // response code, normally 200, is returned.
                                    JSONObject jsonObject = new JSONObject(json);
                                    JSONObject adJson = jsonObject.getJSONObject("ad6s");
                                    JSONObject topnad = adJson.getJSONObject("top");
                                    topUrl = topnad.getString("url");
                                    openUrl = adJson.getString("open");
                                    return resultCode;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    return ret;
                                }
                            }
                        }
                    } catch (KeyManagementException e) {
                        e.printStackTrace();
                    }

                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } finally {
                    // Runs on every exit from the inner block, including the returns above, so the
                    // stream is closed and the connection released each time.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException ignored) {
                        }
                    }
                    conn.disconnect();
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;

    }

    public void cancelFetch() {
        this.cancel(true);
    }

    @Override
    protected Boolean doInBackground(String... areaCode) {
        // Only an exact 200 counts as success, so the -1 fallback after any failure gives false.
        boolean result = fetchAd(areaCode) == 200;
        return result;
    }

    /**
     * Runs on the main thread and is skipped when the task was cancelled; status 1 carries both
     * URLs and status 2 carries nulls.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (this.callback == null) {
            return;
        }
        if (result) {
            this.callback.onAdResult(1, this.topUrl, this.openUrl);
        } else {
            this.callback.onAdResult(2, null, null);
        }
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this instead of onPostExecute after a cancel, so the callback gets
        // status 3 with no URLs.
        this.callback.onAdResult(3, null, null);
    }
}
