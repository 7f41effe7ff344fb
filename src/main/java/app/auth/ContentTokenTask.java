package app.auth;

import android.os.Handler;
import android.os.Looper;

import app.remote.HttpRequestClient;

/**
 * Asks the common content server for a content token with the access token as Bearer. Its
 * arguments are the request type (also the path under the common content URI), the HTTP method,
 * the access token and the common content URI. The reply body, null when no reply came, goes to
 * the listener on the main thread.
 */
public final class ContentTokenTask implements Runnable {

    /**
     * Gets the reply body (or null), the request type and the time the request started.
     */
    public interface TaskListener {
        void onTaskFinished(String response, String type, long id);
    }

    private final TaskListener listener;
    private final String[] args;

    public ContentTokenTask(TaskListener listener, String... args) {
        this.listener = listener;
        this.args = args;
    }

    /**
     * Only GET is sent, as the request carries no body. A reply with an error status still passes
     * its body on.
     */
    @Override
    public void run() {
        final String type = args[0];
        final long id = System.currentTimeMillis();
        HttpRequestClient client = new HttpRequestClient();
        client.setUrl(args[3] + "/" + type);
        client.addHeader("Authorization", "Bearer " + args[2]);
        HttpRequestClient.HttpResponse reply = client.execute(null);
        final String response = reply.resultCode == HttpRequestClient.RESULT_OK ? reply.body : null;
        new Handler(Looper.getMainLooper()).post(() -> listener.onTaskFinished(response, type, id));
    }
}
