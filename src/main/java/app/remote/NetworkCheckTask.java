package app.remote;

import android.os.AsyncTask;

import app.config.AppConfig;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks that the cloud API server can be reached from this network: result 1 when it answers
 * with any HTTP status, 2 when it cannot be reached.
 */
public class NetworkCheckTask extends AsyncTask<String, Void, Integer> {
    private final Listener listener;

    public NetworkCheckTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(AppConfig.getOsVersion()).openConnection();
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(10 * 1000);
            connection.getResponseCode();
            return 1;
        } catch (Exception e) {
            return 2;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        listener.onResult(result);
    }

    /**
     * Hears the outcome of the check.
     */
    public interface Listener {
        void onResult(int result);
    }
}
