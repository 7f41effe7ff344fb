/*
 * Counts the application's started activities through lifecycle callbacks registered on the
 * Application and turns that count into a foreground/background signal. Listeners get state 1 when
 * the count rises from 0 to 1 and state 2 when it falls back to 0. A listener added later is told
 * the current state at once, and isForeground reads the same counter.
 */
package app.device2;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import app.log.Logger;

import java.util.LinkedList;

public class AppContext {
    private static final String TAG = "a";
    int startedCount = 0;
    private LinkedList<DeviceStateListener> listeners = null;

    /**
     * The context must be the Application object itself, or the cast throws ClassCastException.
     */
    public AppContext(Context context) {
        ((Application) context).registerActivityLifecycleCallbacks(new ActivityCallbacks());
        listeners = new LinkedList<>();
    }

    public class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) { } 
        @Override
        public void onActivityResumed(Activity activity) { } 
        @Override
        public void onActivityPaused(Activity activity) { } 
        @Override
        public void onActivityDestroyed(Activity activity) { } 
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) { } 

        @Override
        public void onActivityStarted(Activity activity) {
            startedCount++;
            Logger.log(TAG, "Count = " + startedCount);

            // Only the 0 to 1 edge notifies. Example: A starts (count 1, listeners get 1), B
            // starts (count 2, no call), A stops (count 1), B stops (count 0, listeners get 2).
            if (startedCount == 1) {
                Logger.log(TAG, "Go ForeGround");
                // Listeners must not add or remove listeners inside onStateChanged, because the
                // LinkedList iterator would then throw ConcurrentModificationException.
                for (DeviceStateListener listener : listeners) {
                    listener.onStateChanged(1);
                }
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedCount--;
            Logger.log(TAG, "Count = " + startedCount);

            if (startedCount == 0) {
                Logger.log(TAG, "Go BackGround");
                for (DeviceStateListener listener : listeners) {
                    listener.onStateChanged(2);
                }
            }
        }


    }

    public interface DeviceStateListener {
        public void onStateChanged(int state);
    }

    public void addListener(DeviceStateListener listener) {
        if(listeners == null) return;
        if(listener == null) return;
        // Duplicates are rejected by equals, so each listener hears a transition once.
        if(listeners.contains(listener)) return;

        listeners.add(listener);

        // 1 = foreground, 2 = background
        int state = (startedCount > 0) ? 1 : 2;
        
        listener.onStateChanged(state);
    }

    public void removeListener(DeviceStateListener listener) {
        listeners.remove(listener);
    }

    public boolean isForeground() {
        return startedCount > 0;
    }
}
