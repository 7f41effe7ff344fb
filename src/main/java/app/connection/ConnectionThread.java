/*
 * Background thread that tracks one device through four states: home network (1), connecting over
 * the internet (2), connected over the internet (3) and disconnected (4). It does this by polling
 * DlnaManager and a device search in run. Each transition goes through setState, which posts a
 * StatusMessage to the supplied Handler. NetworkMonitor callbacks set the network fields and raise
 * networkChanged. Each state loop consumes that flag, and sleepUnlessStopped returns early while
 * it is set. Other threads affect the loop only by writing flags through requestConnect,
 * cancelRequest and terminate. The constructor registers with the monitor, startConnecting seeds
 * the state and starts the thread, and run unregisters when stopped.
 */
package app.connection;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.dlna.upnp.SearchDeviceResult;

import app.dlna.control.DlnaManager;
import app.dlna.control.NetworkMonitor;
import app.log.Logger;

public class ConnectionThread  extends Thread
        implements NetworkMonitor.NetworkChangeListener {
    private static final String TAG = ConnectionThread.class.getSimpleName();
    private Context context = null;
    private DlnaManager dlnaManager = null;
    private NetworkMonitor networkMonitor = null;

    /**
     * networkState 0 means no network, and searchDevice runs only when it is 1. Written by
     * onNetworkChanged on the monitor's thread.
     */
    private volatile int networkState = 0;
    private volatile boolean networkChanged = false;
    private int networkStatus = 0;

    private Handler handler = null;

    private int state = STATUS_DISCONNECT;
    private String stateId = "0000000000";
    private String deviceAddress = null;
    private String deviceId = null;

    private long connectStartTime = 0;
    /**
     * retryPending is set by startConnecting and by requestConnect, and is consumed in the
     * DISCONNECT loop to move to CONNECTING_INET. connectRequested stays set until cancelRequest,
     * so it triggers that move every time the loop is in DISCONNECT.
     */
    private boolean retryPending = false;
    private boolean connectRequested = false;

    /**
     * When true, CONNECTING_INET skips waitForP2p and ignores network changes. setState clears it
     * for every state except CONNECTING_INET.
     */
    private boolean p2pStarted = false;

    private volatile boolean stopped = false;

    public ConnectionThread(Context context,
                            Handler handler,
                            String deviceAddress,
                            String deviceId){
        this.context = context;
        this.dlnaManager = ((MOJApplication) this.context).getDlnaManager();

        this.handler = handler;
        this.deviceAddress = deviceAddress;
        this.deviceId = deviceId;

        // initialize
        networkMonitor = ((MOJApplication)this.context).getNetworkMonitor();
        networkMonitor.addListener(this);
    }

    private void waitForP2p(){
        dlnaManager.setRendererUri(deviceId);
        // Polls about every 100 ms until isRendererStopped reports true or the thread is stopped,
        // after first calling setRendererUri.
        while (!isStopped()) {
            // sleep 100ms
            sleepUnlessStopped(100, false);
            if (dlnaManager.isRendererStopped(deviceId)) break;
        }
    }

    /**
     * Sleeps in 100 ms slices so that a stop, a network change or, with requireConnected, a
     * renderer that is no longer playing ends the wait early. For example, 250 ms runs as 100, 100
     * and then 50. While networkChanged stays set, every call returns without sleeping. An
     * InterruptedException just ends the wait.
     */
    private void sleepUnlessStopped(long millis, boolean requireConnected) {
        try {
            while (!isStopped()) {
                if (requireConnected && !dlnaManager.isRendererPlaying(deviceId)) {
                    return;
                }
                if (networkChanged) {
                    return;
                }
                if (millis <= 100L) {
                    Thread.sleep(millis);
                    break;
                }
                Thread.sleep(100L);
                millis -= 100L;
            }
        } catch (Exception e) {
        }
    }

    private void disconnectP2p(){
        // Same polling as waitForP2p, but it starts with hasRendererError, whose result is not
        // used.
        dlnaManager.hasRendererError(deviceId);
        while (!isStopped()) {
            // sleep 100ms
            sleepUnlessStopped(100, false);
            if (dlnaManager.isRendererStopped(deviceId)) break;
        }
    }

    private boolean isStopped() {
        return stopped;
    }

    private void setState(int newState, String id) {
        // The message is built before the fields change and carries the current networkStatus. It
        // is posted even when the state is unchanged, which notifyStatus relies on to resend the
        // current state.
        StatusMessage msg = new StatusMessage(newState, id, networkStatus);
        // Do not lock
        state = newState;
        stateId = id;

        switch (newState) {
            case STATUS_DISCONNECT:
                //memo 終了の場合はフラグのみOFFにする
                if(p2pStarted == true) {
                p2pStarted = false;
                }
                break;
            case STATUS_CONNECTING_INET:
                break;
            case STATUS_CONNECTED_INET:
                if(p2pStarted == true) {
                p2pStarted = false;
                }
                break;
            case STATUS_CONNECTED_HOME:
                if(p2pStarted == true) {
                p2pStarted = false;
                }
                break;
        }

        // Reads the handler once, because terminate may null the field from another thread. After
        // terminate, nothing more is posted.
        Handler target = handler;
        if (target != null) {
            Message message = Message.obtain();
            message.obj = msg;
            target.sendMessage(message);
        }
    }

    private boolean searchDevice() {
        // Any network state other than 1 counts as not found. A hit stores the device's IP address
        // in the application.
        if (networkState == 1) {
            SearchDeviceResult result = dlnaManager.findDevice(deviceAddress);
            if (result != null) {
                ((MOJApplication) context).setIpAddress(result.getIpAddress());
                return true;
            }
        }
        return false;
    }

    @Override
    public void onNetworkChanged(int state, int status) {
        Logger.debug(TAG, "OnNetworkStateChanged "+state+" "+status);
        // The state is written before networkChanged is raised, so a loop that sees the flag also
        // reads the new state.
        networkState = state;
        networkStatus = status;
        networkChanged = true;
    }

    public void terminate(){
        // Do not lock
        stopped = true;
        handler = null;
    }

    public void cancelRequest(){
        connectRequested = false;
    }

    public int getNetworkStatus(){
        return networkStatus;
    }

    public long getLastConnectTime(){
        return connectStartTime;
    }

    public void notifyStatus(){
        setState(state, stateId);
    }

    public void requestConnect(){
        // Do not lock
        connectRequested = true;
        // A request made while already connected only sets connectRequested, which takes effect
        // once the thread falls back to DISCONNECT.
        if ((state == STATUS_CONNECTING_INET)
                || (state == STATUS_DISCONNECT)){
            retryPending = true;
        }
    }

    public void startConnecting(
            int state,
            String stateId,
            long lastTimeMillis
    ){
        this.state = state;
        this.stateId = stateId;
        connectStartTime = lastTimeMillis;
        // Forces one connect attempt: if the seeded state is DISCONNECT and the search fails, the
        // loop moves straight to CONNECTING_INET.
        retryPending = true;
        networkState = networkMonitor.getConnectionType();
        networkChanged = false;
        connectRequested = false;
        p2pStarted = false;
        // Thread.start, so this method may be called only once per instance.
        start();
    }

    @Override
    public void run() {
        // Declared outside the state loop, so the count of consecutive search failures carries
        // across state changes and resets only when a search succeeds.
        int numMSearchFailed = 0;

        while (!isStopped()) {
            switch (state) {
                case STATUS_CONNECTED_HOME:
                    Logger.debug(TAG, "STATUS_CONNECTED_HOME");
                    while (!isStopped()) {
                        // state変更を検出
                        if (networkChanged) {
                            networkChanged = false;

                            // NW停止中
                            if (networkState == 0) {
                                Logger.debug(TAG, "STATUS_CONNECTING_INET => STATUS_DISCONNECT (NW state changed)");
                                setState(STATUS_DISCONNECT, "0000000000");
                            } else {
                                Logger.debug(TAG, "STATUS_CONNECTING_INET => STATUS_CONNECTING_INET (NW state changed)");
                                setState(STATUS_CONNECTING_INET, "0000000000");
                            }

                            break;
                        }

                        // reset NumMSearchFailed
                        if (searchDevice()) {
                            // save session
                            Logger.debug(TAG, "STATUS_CONNECTED_HOME SearchDevice success");
                            numMSearchFailed = 0;
                        } else {
                            Logger.debug(TAG, "STATUS_CONNECTED_HOME SearchDevice failed");
                            numMSearchFailed++;
                        }
                        // After three or more failed searches in a row: a renderer that is not
                        // playing sends the thread to CONNECTING_INET with waitForP2p. A playing
                        // renderer, a live network and a search that fails again mark p2pStarted,
                        // so CONNECTING_INET skips waitForP2p. With no network it stays home.
                        if (numMSearchFailed >= 3) {
                            Logger.debug(TAG, "STATUS_CONNECTED_HOME SearchDevice failed 3 times.");

                            if (!dlnaManager.isRendererPlaying(deviceId)) {
                                setState(STATUS_CONNECTING_INET, "0000000000");
                                break;
                            }
                            if (networkState != 0 && !searchDevice()) {
                                Logger.debug(TAG, "STATUS_HOME => STATUS_CONNECTING_INET (change Connected P2P)");
                                p2pStarted = true;
                                setState(STATUS_CONNECTING_INET, "0000000000");
                                break;
                            }
                        }
                        // sleep
                        sleepUnlessStopped(2000L, false);
                    }
                    break;
                case STATUS_CONNECTING_INET: {
                    Logger.debug(TAG, "STATUS_CONNECTING_INET");
                    if (!p2pStarted) {
                        waitForP2p();
                    }
                    if (!isStopped()) {
                        // Update Time
                        connectStartTime = System.currentTimeMillis();
                        // Start Connection
                        dlnaManager.isRendererActive(deviceId);
                    }

                    String fault = "";
                    while (!isStopped()) {
                        // state変更を検出
                        if (networkChanged) {
                            networkChanged = false;
                            // With p2pStarted set, the network change is consumed and otherwise
                            // ignored.
                            if (!p2pStarted) {
                                Logger.debug(TAG, "STATUS_CONNECTING_INET => STATUS_DISCONNECT (NW state changed)");
                                setState(STATUS_DISCONNECT, "0000000000");
                                waitForP2p();
                                break;
                            }
                        }

                        if (dlnaManager.isRendererSupported(deviceId)) {
                            // Success
                            if (dlnaManager.hasRendererProperty(deviceId)) {
                                Logger.debug(TAG, "STATUS_CONNECTING_INET => STATUS_CONNECTED_INET (request Connect P2P succeed):" + deviceId);
                                setState(STATUS_CONNECTED_INET, "0000000000");
                                break;
                            }

                            // Error(Fault Message)
                            fault = dlnaManager.getRendererProperty(deviceId);
                            dlnaManager.selectRenderer(deviceId);
                            Logger.debug(TAG, "STATUS_CONNECTING_INET => STATUS_DISCONNECT (request Connect P2P failed:" + fault + ")");
                            setState(STATUS_DISCONNECT, fault);
                            break;
                        }

                        // 再接続待ち
                        if (searchDevice()) {
                            Logger.debug(TAG, "STATUS_CONNECTED_INET => STATUS_HOME (MSearch succeed)");
                            setState(STATUS_CONNECTED_HOME, "0000000000");
                            break;
                        }
                        sleepUnlessStopped(100L, false);
                    }
                }
                break;
                case STATUS_CONNECTED_INET: {
                    String fault = "";
                    Logger.debug(TAG, "STATUS_CONNECTED_INET");
                    while (!isStopped()) {
                        // state変更を検出
                        if (networkChanged) {
                            networkChanged = false;

                            // If the renderer is still playing but the network is down or the
                            // device is found, the state stays CONNECTED_INET and the outer loop
                            // re-enters this case.
                            if (dlnaManager.isRendererPlaying(deviceId)) {
                                if (networkState != 0 && !searchDevice()) {
                                    Logger.debug(TAG, "STATUS_CONNECTED_INET => STATUS_CONNECTING_INET (NW state changed)");
                                    p2pStarted = true;
                                    setState(STATUS_CONNECTING_INET, "0000000000");
                                }
                                break;
                            }
                            Logger.debug(TAG, "STATUS_CONNECTED_INET => STATUS_DISCONNECT (NW state changed)");
                            setState(STATUS_DISCONNECT, "0000000000");
                            disconnectP2p();
                            break;
                        }

                        if (!dlnaManager.isRendererPlaying(deviceId)) {
                            // Failed (Done)
                            dlnaManager.selectRenderer(deviceId);
                            Logger.debug(TAG, "STATUS_CONNECTED_INET => STATUS_DISCONNECT (isConnectedP2P == false)");
                            // The disconnect detail comes from getRendererUri rather than the
                            // fixed id.
                            fault = dlnaManager.getRendererUri();
                            setState(STATUS_DISCONNECT, fault);
                            break;
                        }

                        if (searchDevice()) {
                            // Success
                            Logger.debug(TAG, "STATUS_CONNECTED_INET => STATUS_HOME (MSearch succeed)");
                            setState(STATUS_CONNECTED_HOME, "0000000000");
                            break;
                        }

                        // sleep
                        sleepUnlessStopped(2000L, true);
                    }
                }
                break;
                case STATUS_DISCONNECT: {
                    // Infinit Wait for Reconnection
                    long sleepTimeout = 10;
                    Logger.debug(TAG, "STATUS_DISCONNECT");
                    while (true) {
                        if (isStopped()) {
                            break;
                        }
                        // NW停止中
                        if (networkState == 0) {
                            Logger.debug(TAG, "STATUS_DISCONNECT wait " + sleepTimeout + " second");
                            sleepUnlessStopped(sleepTimeout * 1000L, false);
                        }
                        if (searchDevice()) {
                            Logger.debug(TAG, "STATUS_DISCONNECT => STATUS_HOME (MSearch succeed)");
                            setState(STATUS_CONNECTED_HOME, "0000000000");
                            break;
                        }

                        long timeDiff = System.currentTimeMillis() - connectStartTime;
                        // A network change turns into a retry only when more than 180000 ms (three
                        // minutes) have passed since connectStartTime. With connectStartTime 0,
                        // meaning never connected, any change qualifies. Within the window the
                        // flag stays set, so the sleeps below return immediately.
                        if (timeDiff > 180000L) {
                            if (networkChanged) {
                                retryPending = true;
                                networkChanged = false;
                            }
                        }
                        if (retryPending || connectRequested) {
                            retryPending = false;

                            Logger.debug(TAG, "STATUS_DISCONNECT => STATUS_CONNECTING_INET");
                            setState(STATUS_CONNECTING_INET, "0000000000");
                            break;
                        }
                        sleepUnlessStopped(2000L, false);
                    }
                }
                break;
            }
        }

        Logger.debug(TAG, "STATUS_DISCONNECT (exit)");
        // Only reaches the manager if the handler is still set. After terminate it has been
        // nulled, so this is a no-op there.
        setState(STATUS_DISCONNECT, "0000000000");

        dlnaManager.setRendererUri(deviceId);

        // Unregisters from the monitor after the final state has been sent.
        networkMonitor.removeListener(this);
        Logger.debug(TAG, "exit");
    }

    /**
     * Codes stored in state and compared by ConnectionManager against its own status field.
     */
    public static final int STATUS_DISCONNECT = 4;
    public static final int STATUS_CONNECTED_INET = 3;
    public static final int STATUS_CONNECTING_INET = 2;
    public static final int STATUS_CONNECTED_HOME = 1;

    // Inner Class
    public class StatusMessage {
        private int state;
        private String detail;
        public int networkStatus;

        public StatusMessage(int state, String detail, int networkStatus) {
            this.state = state;
            this.detail = detail;
            this.networkStatus = networkStatus;
        }

        public String getDetail() { return detail; }
        public int getState() { return state; }
        public String getDeviceId() { return ConnectionThread.this.deviceId; }
        public int getNetworkStatus() { return networkStatus; }
    }
}
