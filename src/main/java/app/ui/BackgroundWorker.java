/*
 * Runs posted tasks in order on one named background thread, started in the constructor and driven
 * by a Handler bound to its looper. Message code 1 acts as a pending marker: cancelPending sets
 * it, hasPending reports it, and cancelMessages clears it.
 */
package app.ui;

import android.os.Handler;
import android.os.HandlerThread;

public class BackgroundWorker {

    private HandlerThread thread = null;
    private Handler handler = null;

    public BackgroundWorker(String name) {
        thread = new HandlerThread(name);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void cancelPending() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler.sendEmptyMessage(1);
        }
    }

    public void cancelMessages() {
        handler.removeMessages(1);
    }

    public boolean hasPending() {
        return handler.hasMessages(1);
    }

    public void post(Runnable runnable) {
        postDelayed(runnable, 0);
    }

    public void postDelayed(Runnable runnable, int delay) {
        if (handler != null) { handler.postDelayed(runnable, delay); }
    }
}
