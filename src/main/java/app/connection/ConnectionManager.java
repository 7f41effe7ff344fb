/*
 * Runs at most one ConnectionThread for the application's selected device. attach starts it when
 * the first Context registers and no thread exists yet, and detach terminates it when the last
 * Context leaves. The thread posts StatusMessage objects to a StatusHandler. The handler drops
 * messages from a thread whose device id is not the currently selected one, copies the state,
 * detail and network status into this manager's fields, logs them and calls every registered
 * listener. selectDevice changes the selection only when no other Context is attached.
 */
package app.connection;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.zennolor.avc.diga.main.MOJApplication;

import java.util.LinkedList;

import app.device2.DeviceRecord;
import app.log.Logger;

public class ConnectionManager {
    private static final String TAG = "b";
    private MOJApplication app = null;
    private ConnectionThread connection = null;
    /**
     * status and deviceId hold the values from the last accepted StatusMessage. detach resets
     * them, and attach hands them to a new thread as its starting state.
     */
    private int status = ConnectionThread.STATUS_DISCONNECT;
    private String deviceId = "0000000000";
    private int networkState = 0;
    /**
     * Holds the connect start time of the last terminated thread, so the next thread's
     * three-minute retry window in its DISCONNECT loop continues from that time.
     */
    private long lastConnectTime = 0;
    private LinkedList<StatusListener> listeners = null;
    /**
     * Attached Contexts, with no duplicates. The connection thread lives while this list is
     * non-empty.
     */
    private LinkedList<Context> contexts = null;

    private Context context;

    public ConnectionManager(Context context){
        this.context = context;
        listeners = new LinkedList<StatusListener>();
        contexts = new LinkedList<Context>();

        // The constructor's Context must be the MOJApplication instance, or this cast throws
        // ClassCastException.
        app = (MOJApplication)this.context;
    }
    public interface StatusListener {
        void onStatusChanged(
                int state,
                String detail,
                int networkStatus
        );
    }
    /**
     * status is the caller's last known status. The new listener gets an immediate callback only
     * when that differs from the current status. Null or already-registered listeners are ignored.
     */
    public void addListener(int status, StatusListener newStatusListener){
        if (newStatusListener == null){
            return;
        }
        if (listeners.contains(newStatusListener)){
            return;
        }
        listeners.add(newStatusListener);
        if (status != this.status){
            newStatusListener.onStatusChanged(
                    this.status,
                    deviceId,
                    networkState
            );
        }
    }

    public void cancelConnect(){
        if (connection != null){
            connection.cancelRequest();
        }
    }

    public String getDeviceId(){ return deviceId; }
    public int getStatus(){ return status; }
    public int getNetworkState(){
        if (connection != null){
            return connection.getNetworkStatus();
        }

        return 0;
    }

    public void notifyStatus(){
        if (connection != null){
            connection.notifyStatus();
        }
    }
    public void removeListener(StatusListener delStatusListener){
        listeners.remove(delStatusListener);
    }

    public boolean selectDevice(
            Context context,
            DeviceRecord deviceObj
    ){
        if (context == null || deviceObj == null || deviceObj.session == null){
            return false;
        }

        DeviceRecord beforeObj = app.findSelectedItem();

        // compare SelectedUUID and GivenUUID
        if (beforeObj == null || !TextUtils.equals(deviceObj.session.getUdn(), beforeObj.session.getUdn())){
            // Refuses a device switch while any other Context is attached. For example, with
            // contexts = [A], a call from A gives 1 > 1, which is false, so it proceeds. A call
            // from B gives 1 > 0, so it returns false.
            if (contexts.size() > (contexts.contains(context) ? 1 : 0)){
                return false;
            }
            app.setSelectedItem(deviceObj);
            // Removing the caller brings the list to zero, which terminates the old device's
            // thread so that the attach below builds one for the new selection.
            detach(context);
        }

        attach(context);
        return true;
    }
    public void requestConnect(){
        if (connection != null){
            connection.requestConnect();
        }
    }

    public void attach(Context context){
        if (context == null){
            return;
        }
        if (contexts.contains(context)){
            return ;
        }
        contexts.add(context);
        // A running thread is shared, so later Contexts only register.
        if (connection != null){
            return;
        }
        DeviceRecord deviceObj = app.findSelectedItem();

        if (deviceObj == null){
            return;
        }

        Logger.log(this.context, TAG, "SelectedDevice: "+deviceObj.session.getFriendlyName());

        // new StatusHandler() binds to the Looper of the thread calling attach, so status
        // callbacks run there and that thread needs a Looper.
        connection = new ConnectionThread(this.context, new StatusHandler(), deviceObj.session.getUdn(), deviceObj.session.getDeviceId());
        connection.startConnecting(
                status,
                deviceId,
                lastConnectTime
        );
    }
    public void detach(Context context){
        if (context == null){
            return ;
        }
        if (!contexts.contains(context)){
            return ;
        }

        contexts.remove(context);
        if (contexts.size() != 0){
            return ;
        }

        if (connection != null){
            // Saved before terminate so that the next thread can resume the retry timing.
            lastConnectTime = connection.getLastConnectTime();
            connection.terminate();
            connection = null;

            status = ConnectionThread.STATUS_DISCONNECT;
            deviceId = "0000000000";
        }
    }

    // Inner Class
    private class StatusHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            ConnectionThread.StatusMessage statusMsg = (ConnectionThread.StatusMessage)msg.obj;

            DeviceRecord deviceObj = app.findSelectedItem();
            // compare SelectedUUID and GivenUUID
            if (deviceObj == null || deviceObj.session.getDeviceId().equals(statusMsg.getDeviceId()) == false){
                return;
            }

            // Fields are updated before logging and before the listener loop, so listeners that
            // call getStatus or getDeviceId see the new values.
            status = statusMsg.getState();
            deviceId = statusMsg.getDetail();
            networkState = statusMsg.getNetworkStatus();

            switch (status){
                case ConnectionThread.STATUS_CONNECTED_HOME:
                {
                    Logger.log(context, TAG, STATUS_CONNECTED_HOME_STR);
                }
                break;
                case ConnectionThread.STATUS_CONNECTED_INET:
                {
                    Logger.log(context, TAG, STATUS_CONNECTED_INET_STR);
                    app.setUnusedValue(STATUS_CONNECTED_INET_STR);
                }
                break;
                case ConnectionThread.STATUS_CONNECTING_INET:
                {
                    Logger.log(context, TAG, STATUS_CONNECTING_INET_STR);
                    app.setUnusedValue(STATUS_CONNECTING_INET_STR);
                }
                break;
                case ConnectionThread.STATUS_DISCONNECT:
                {
                    Logger.log(context, TAG, STATUS_DISCONNECT_STR);
                }
                break;
            }

            // Listeners are called on the handler's thread in registration order, with the same
            // values stored above.
            for (StatusListener listener : listeners){
                listener.onStatusChanged(status, deviceId, networkState);
            }
        }
        private String STATUS_CONNECTED_HOME_STR = "STATUS_CONNECTED_HOME";
        private String STATUS_CONNECTING_INET_STR = "STATUS_CONNECTING_INET";
        private String STATUS_CONNECTED_INET_STR = "STATUS_CONNECTED_INET";
        private String STATUS_DISCONNECT_STR = "STATUS_DISCONNECT";
    }
}
