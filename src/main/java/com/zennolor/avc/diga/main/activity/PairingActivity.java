/*
 * Base activity for device pairing and sync screens. onCreate takes the shared DLNA manager, API
 * client, digital-out detector and DTCP manager from the application. Protected wrappers start API
 * requests whose callbacks land in empty hooks for subclasses to override. A sync run started by
 * prepareSession waits for two outcomes, the pairing callback and an execution result set directly
 * or by a DtcpSession event, and reports through onSyncFinished once both are in. DTCP
 * initialisation errors or state changes open an unsupported-device dialog that finishes the
 * activity.
 */
package com.zennolor.avc.diga.main.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.moj.R;

import app.dlna.control.DlnaManager;
import app.dlna.control.IntHolder;
import app.cylalia.DtcpSession;
import app.sylevex.DtcpManager;
import app.remote.DigaApiClient;
import app.ui.DeviceOrderComparator;
import app.ui.DigitalOutDetector;
import app.ui.DigitalOutDialog;
import app.ui.LocalizedContextWrapper;
import app.device2.DeviceEntry;
import app.device2.DeviceRecord;
import app.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class PairingActivity extends Activity implements DlnaManager.DlnaEventListener, DigitalOutDetector.DigitalOutListener {
    private static final String TAG = "d";

    /**
     * Lets the anonymous callbacks reach this instance; through the PairingActivity cast they call
     * whichever hook a subclass overrides.
     */
    private Activity activity = this;
    private MOJApplication app = null;
    private DlnaManager dlnaManager = null;
    protected DigaApiClient service = null;
    private DtcpManager dtcpManager = null;

    private DigitalOutDetector tracker = null;
    /**
     * Copied from app.isActive() in onCreate. When it is false, no DigitalOutDialog is created and
     * onStart/onStop skip FLAG_SECURE and the detector, so this activity only listens for
     * digital-out changes when the dialog exists.
     */
    private boolean keepScreenOn = true;
    private DigitalOutDialog progressDialog = null;

    /**
     * resultState follows the pairing callback and executeState follows the execution side of a
     * sync run; the chained assignment below starts both at NOT_EXECUTED.
     */
    private ExecState resultState;
    private ExecState executeState = resultState = ExecState.NOT_EXECUTED;
    private String pendingName = null;
    private String pendingToken = null;
    /**
     * Message from a successful pairing callback, handed to onSyncFinished.
     */
    private String resultText = null;
    /**
     * Index returned by setTransferOption in prepareSession, read back by finishIfReady.
     */
    private int selectedIndex = 0;

    /**
     * Any DTCP state change while this listener is registered sends message 1, which opens the
     * unsupported-device dialog at most once.
     */
    private DtcpManager.StateListener sessionListener = new DtcpManager.StateListener() {
        @Override
        public void onStateChanged() {
            dialogHandler.sendEmptyMessage(1);
        }
    };
    /**
     * This forwarding callback and the similar ones below pass their arguments unchanged to the
     * matching hook.
     */
    protected DigaApiClient.FullCallback transferCallback = new DigaApiClient.FullCallback() {
        @Override
        public void onResult(int status, String message, String payload, String token, Integer syncCount, ArrayList<DeviceEntry> deviceEntries, String recordUdn, ArrayList<String> recordIds, String scheduleId) {
            ((PairingActivity) activity).onConnectionListResult(status, message, payload, token, syncCount, deviceEntries, recordUdn, recordIds, scheduleId);
        }
    };
    protected DigaApiClient.ListenerWithFiles contentCallback = new DigaApiClient.ListenerWithFiles() {
        @Override
        public void onResult(int status, String message, String payload, ArrayList<DeviceEntry> deviceEntries, String folderUdn) {
            ((PairingActivity) activity).onContentListResult(status, message, payload, deviceEntries, folderUdn);
        }
    };
    /**
     * Status 1 records the message and OK, and status 2 or 3 records ERROR. Any other status
     * leaves resultState as it was, so while it is still NOT_COMPLETED finishIfReady returns
     * without reporting.
     */
    private DigaApiClient.SimpleCallback pairingCallback = new DigaApiClient.SimpleCallback() {
        @Override
        public void onResult(int status, String message) {
            if (status == 1) {
                resultText = message;
                resultState = ExecState.OK;
            } else if (status == 2 || status == 3) {
                resultState = ExecState.ERROR;
            }
            finishIfReady();
        }
    };
    private DigaApiClient.ListCallback resultCallback = new DigaApiClient.ListCallback() {
        @Override
        public void onResult(int status, String message, String payload,
                             ArrayList<DeviceEntry> deviceEntries) {
            ((PairingActivity) activity).onFolderResult(status, message, payload, deviceEntries);
        }
    };
    private DigaApiClient.PageCallback statusCallback = new DigaApiClient.PageCallback() {
        @Override
        public void onResult(int status, String message, String folderUdn) {
            ((PairingActivity) activity).onStatusUpdate(status, message, folderUdn);
        }
    };

    private DigaApiClient.SessionCallback connectCallback = new DigaApiClient.SessionCallback() {
        @Override
        public void onResult(int status, String message, String payload, String folderUdn) {
            ((PairingActivity) activity).onAuthResult(status, message, payload, folderUdn);
        }
    };
    private DigaApiClient.DeviceCallback2 pairingStatusCallback = new DigaApiClient.DeviceCallback2() {
        @Override
        public void onResult(int status, String message, String payload) {
            ((PairingActivity) activity).onStatusResult(status, message, payload);
        }
    };

    private AlertDialog.Builder dialogBuilder = null;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity.
     * dialogBuilder stays set after the first message, so later messages do nothing. The first
     * message shows the dialog and schedules finish after 3000 ms, and pressing OK finishes the
     * activity too.
     */
    private Handler dialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (dialogBuilder == null) {
                dialogBuilder = new AlertDialog.Builder(activity);
                dialogBuilder.setMessage(R.string.error_message_unsupported_device);
                dialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishHandler.sendEmptyMessage(1);
                    }
                });
                dialogBuilder.show();
                finishHandler.sendEmptyMessageDelayed(1, 3000);
            }
        }
    };
    private Handler finishHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            finish();
        }
    };

    /**
     * These empty hooks do nothing here; subclasses override the ones whose requests they start,
     * and this class calls each one when its request or event completes.
     */
    protected void onPairingResult(int status, String udn, String address, String host, String port) {
    }

    protected void onConnectionListResult(int status, String message, String payload, String token, Integer syncCount, ArrayList<DeviceEntry> deviceEntries, String recordUdn, ArrayList<String> recordIds, String scheduleId) {
    }

    protected void onContentListResult(int status, String message, String payload, ArrayList<DeviceEntry> deviceEntries, String folderUdn) {
    }

    protected void onFolderResult(int status, String message, String payload, ArrayList<DeviceEntry> deviceEntries) {
    }

    protected void onTokenReceived(String token) {
    }

    protected void onSyncFinished(boolean success, String udn, String address, String message) {
    }

    protected void onAuthResult(int status, String tokenA, String tokenB, String recordA) {
    }

    protected void onStatusResult(int status, String udn, String address) {
    }

    /**
     * Both states are set to NOT_COMPLETED before the connection starts, so finishIfReady waits
     * until each is resolved. Without a connection, executeState becomes OK at once. With one, a
     * negative transfer index or mode makes it ERROR; otherwise the early return leaves it pending
     * for onEvent. This method never calls finishIfReady itself.
     */
    protected void prepareSession(boolean b, String secretA, String secretB, String udn, String host) {
        executeState = resultState = ExecState.NOT_COMPLETED;
        service.startConnection(pairingCallback, b, secretA, secretB, host);

        final ExecState result;
        if (!service.isConnected()) {
            result = ExecState.OK;
        } else {
            int index = dlnaManager.setTransferOption(secretA, udn);
            selectedIndex = index;

            if (index < 0 || dlnaManager.getTransferMode(index) < 0) {
                result = ExecState.ERROR;
            } else {
                return;
            }
        }
        executeState = result;
    }

    /**
     * The result arrives in connectCallback and from there in onAuthResult.
     */
    protected void startTransfer(String deviceId, String deviceName, String tokenA, String secretA, String secretB) {
        service.startSync(deviceId, deviceName, tokenA, secretA, secretB, connectCallback);
    }

    /**
     * Releases this activity from dtcpManager and detaches the listener added by
     * connectWithCallback and connectAndReport.
     */
    protected void registerSessionListener() {
        dtcpManager.release(this);
        dtcpManager.removeListener(sessionListener);
    }

    /**
     * Success needs both states to be OK: executeState OK with resultState ERROR reports false.
     * Both are reset to NOT_EXECUTED before the hook runs, so onEvent ignores a DtcpSession event
     * that arrives afterwards.
     */
    private void finishIfReady() {
        boolean success;
        if (executeState == ExecState.NOT_COMPLETED || resultState == ExecState.NOT_COMPLETED) {
            return;
        } else if (!service.isConnected()) {
            success = executeState == ExecState.OK && resultState == ExecState.OK;
        } else {
            // When connected, the transfer record at selectedIndex is fetched before the outcome
            // is computed, and its return value is not used.
            dlnaManager.getTransferRecord(selectedIndex);
            success = executeState == ExecState.OK && resultState == ExecState.OK;
        }
        executeState = ExecState.NOT_EXECUTED;
        resultState = ExecState.NOT_EXECUTED;
        onSyncFinished(success, pendingName, pendingToken, resultText);
    }

    /**
     * Removes every record in the list from the application, whatever status the request reports.
     */
    private void removePairingInfo(ArrayList modeName, int status, String udn, String address) {

        Logger.debug("debug__", "callback deletePairingInfo in deleteDeviceDataforMigration");

        for (int i = 0; i < modeName.size(); i++) {
            ((MOJApplication) getApplication()).removeItem((DeviceRecord) modeName.get(i));
        }
    }

    private void dispatchPairingResult(int status, String udn, String address, String host, String port) {
        ((PairingActivity) activity).onPairingResult(status, udn, address, host, port);
    }

    /**
     * The five lambda values are forwarded in order as onPairingResult's status, udn, address,
     * host and port.
     */
    private void requestPairing(String udn, String address) {
        service.startDeviceCodeRequest(udn, address,
                (status, result, errorMsg, source, token) -> dispatchPairingResult(status, result, errorMsg, source, token));
    }

    // Unregisters every device beyond the first 15 in sorted order.
    protected void removeAllFromList() {
        ArrayList records = ((MOJApplication) getApplication()).getItems();

        // Collections.sort reorders the list returned by getItems in place. Example: with 18
        // records, indices 15 to 17 are collected, and those three are removed only when the info
        // request calls back.
        if (records != null && records.size() > 15) {
            Collections.sort(records, new DeviceOrderComparator());

            final ArrayList<DeviceRecord> deletedList = new ArrayList<DeviceRecord>();
            final ArrayList<String> deletedUdns = new ArrayList<String>();

            for (int i = 15; i < records.size(); i++) {
                deletedList.add((DeviceRecord)records.get(i));
                deletedUdns.add(((DeviceRecord)records.get(i)).session.getDeviceId());
            }

            service.startDeviceInfoRequest((status, udn, host) -> removePairingInfo(deletedList, status, udn, host), deletedUdns, null);
        }
    }

    /**
     * Results go to statusCallback and from there to onStatusUpdate.
     */
    protected void loadDeviceInfo(ArrayList<String> recordIds, String status) {
        service.startDeviceInfoRequest(statusCallback, recordIds, status);
    }

    /**
     * Starts a session check whose result goes through connectCallback to onAuthResult.
     */
    protected void unbindStatusCallback() {
        service.startSessionCheck(connectCallback);
    }

    /**
     * Once the client's session is ready, requests a device code and reports it through
     * onPairingResult.
     */
    protected void runWhenReady(String udn, String address) {
        service.waitForSession(() -> requestPairing(udn, address));
    }

    protected DlnaManager getDlnaManager() {
        return dlnaManager;
    }

    /**
     * The upload starts only after waitForSession completes, and its result goes to
     * onConnectionListResult.
     */
    protected void subscribeTransfer(final String udn, final String address, final String status) {
        service.waitForSession(new DigaApiClient.CompleteCallback() {
            @Override
            public void onComplete() {
                service.startUploadFile(udn, address, status, transferCallback);
            }
        });
    }

    /**
     * Works like subscribeTransfer but reports through onContentListResult.
     */
    protected void subscribeContent() {
        service.waitForSession(new DigaApiClient.CompleteCallback() {
            @Override
            public void onComplete() {
                service.startCheck(contentCallback);
            }
        });
    }

    /**
     * Unlike the two methods above, this list request starts without waiting for the session; its
     * results reach onFolderResult.
     */
    protected void subscribeStatus() {
        service.startList(resultCallback);
    }

    /**
     * The token arrives asynchronously. On failure the error is only logged and onTokenReceived is
     * not called.
     */
    protected void fetchFcmToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Logger.error(TAG, "getInstanceId failed.");
                            return;
                        }
                        String token = task.getResult();
                        Logger.debug(TAG, "getInstanceId success.");
                        onTokenReceived(token);
                    }
                });
    }

    /**
     * sessionListener is added before initialisation, so state changes during it already open the
     * error dialog; registerSessionListener removes it. Mode 1 passes both result strings to the
     * callback, which may be null.
     */
    protected void connectWithCallback(final ResultCallback callback) {
        dtcpManager.addListener(sessionListener);
        dtcpManager.initializeAsync(this, new DtcpManager.InitCallback() {
            @Override
            public void onError() {
                dialogHandler.sendEmptyMessage(1);
            }

            @Override
            public void onResult(boolean success, String a, String b) {
                if (callback != null) {
                    callback.onResult(success, a, b);
                }
            }
        }, 1);
    }

    /**
     * Works like connectWithCallback but with mode 2, and the callback's third value is always
     * null.
     */
    protected void connectAndReport(final ResultCallback callback) {
        dtcpManager.addListener(sessionListener);
        dtcpManager.initializeAsync(this, new DtcpManager.InitCallback() {
            @Override
            public void onError() {
                dialogHandler.sendEmptyMessage(1);
            }

            @Override
            public void onResult(boolean success, String udn, String address) {
                if (callback != null) {
                    callback.onResult(success, udn, null);
                }
            }
        }, 2);
    }

    protected void onStatusUpdate(int status, String udn, String address) {
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context before it is attached, so this activity uses Japanese resources
        // whatever the device locale is.
        Locale locale = Locale.JAPAN;
        String language = locale.getLanguage();
        Context updated = LocalizedContextWrapper.wrap(base, language);
        super.attachBaseContext(updated);
    }

    /**
     * A true value hides the dialog's controls and shows the dialog if it is hidden, with OK
     * dismissing it. A false value restores the controls only if the dialog is showing. Both paths
     * use progressDialog, which is created only when keepScreenOn is true.
     */
    @Override
    public void onDigitalOutChanged(boolean b) {
        if (b) {
            progressDialog.hideControls();
            if (!progressDialog.isShowing()) {
                progressDialog.show();

                progressDialog.setOkClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        progressDialog.dismiss();
                    }
                });
            }
        } else if (progressDialog.isShowing()) {
            progressDialog.showControls();
        }
    }

    @Override
    public void onEvent(int status, IntHolder holder) {
        // Only DtcpSession events count, and only while executeState is NOT_COMPLETED, so a sync
        // run takes at most one such result: status 0 means OK and anything else means ERROR.
        if (holder instanceof DtcpSession) {
            if (executeState == ExecState.NOT_COMPLETED) {
                executeState = status == 0 ? ExecState.OK : ExecState.ERROR;
                finishIfReady();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (MOJApplication) getApplication();
        dlnaManager = app.getDlnaManager();
        // Registered here and removed in onDestroy, so DLNA events reach onEvent for the
        // activity's whole life.
        dlnaManager.addListener(this);

        service = app.getDigaApiClient();
        tracker = app.getDigitalOutDetector();
        dtcpManager = app.getDtcpManager();
        service.setEnabled(true);

        keepScreenOn = app.isActive();
        if (this.keepScreenOn) {
            progressDialog = new DigitalOutDialog(this);
        }
    }

    @Override
    public void onDestroy() {
        dlnaManager.removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (keepScreenOn) {
            // FLAG_SECURE keeps the window out of screenshots and non-secure displays while the
            // activity is started, and onStop clears it.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            tracker.addListener(this);
            tracker.register(this);
        }
        // The device list is refreshed on every start, not only the first.
        dlnaManager.refreshDevices();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (keepScreenOn) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            tracker.removeListener(this);
            tracker.unregister(this);
        }
    }

    /**
     * The meaning of the two strings depends on the initialisation mode, and connectAndReport
     * always passes null as b.
     */
    public interface ResultCallback {
        void onResult(boolean success, String a, String b);
    }

    /**
     * NOT_EXECUTED means no run is active and NOT_COMPLETED means a result is still awaited. OK
     * and ERROR are resolved outcomes that finishIfReady reads.
     */
    private enum ExecState {
        NOT_EXECUTED,
        NOT_COMPLETED,
        OK,
        ERROR
    }
}
