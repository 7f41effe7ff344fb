/*
 * Client for the cloud API: each public start method builds one request task, runs it on an
 * AsyncTask executor, and a listener turns the task's reply type (1, 2 or 3, sometimes with a
 * detail code) into a numeric result code on the caller's callback. Most tasks use the serial
 * executor; a few listing and status requests use the thread pool. Some requests carry their
 * callback as the task's state and may overlap. Others keep it in a field, paired with a task
 * field that makes a second start return early until the listener clears both. The connected flag
 * picks between two request paths for several operations, and many successful replies store
 * session values on MOJApplication before the callback runs.
 */
package app.remote;

import android.content.Context;
import android.os.AsyncTask;

import com.zennolor.avc.diga.main.MOJApplication;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

import app.config.ApiConstants;
import app.device.KatanaSession;
import app.epg.model.CategoryInfo;
import app.epg.model.ContentDetail;
import app.epg.model.PlayHistoryRecord;
import app.epg.model.RecordingInfo;
import app.epg.model.SceneInfo;
import app.epg.model.ScheduleEntry;
import app.epg.model.TrackSet;
import app.device2.DeviceEntry;
import app.device2.DiskInfo;
import app.device2.DeviceRecord;
import app.parse.ConnectionState;
import app.parse.MediaItem;
import app.setup.SetupTask;
import app.ui.AppUtils;

/**
 * The cloud API client the screens share (MOJApplication.getDigaApiClient()). Each start method builds
 * one request and turns its outcome into the caller's callback.
 */
public class DigaApiClient implements RemoteApi {
    /**
     * Created by the first connected waitForSession call and reused by later ones; it stays null
     * while only offline calls have been made.
     */
    private KatanaSession katanaSession;
    /**
     * Cast to MOJApplication in many listeners, so the context given to the constructor has to be
     * that application object or those casts throw ClassCastException. pairingReferListener alone
     * goes through getApplicationContext first.
     */
    Context context = null;
    /**
     * Set while a DeviceIdTask runs. startAuth returns early while it is non-null, each
     * DeviceIdTask.Listener outcome resets it, and cancelAuth aborts the task it holds.
     */
    private DeviceIdTask authTask = null;
    /**
     * Guard for startStatus. destinationListener clears it after the callback returns, and
     * cancelStatus aborts it.
     */
    private DestinationInfoRequest statusTask = null;
    /**
     * Guard for the connected path of addListener. padInfoListener clears it, and cancel aborts it
     * while connected is true.
     */
    private PadInfoPassTask uploadTask = null;
    /**
     * Shared guard for two offline lookups: addListener's single-device PMC request and
     * startPmcInfoRequest's list request. While either runs, both start methods return early.
     * pmcInfoListener or pmcListListener clears it.
     */
    private PmcInfoPassTask fetchTask = null;
    /**
     * Guard for the connected path of startConnection; startJsonRequest clears it and cancelLogin
     * aborts it.
     */
    private AccessDeviceInfoRequest getDeviceListTask = null;
    /**
     * Guard for the offline path of startConnection; startBatchRequest clears it. No cancel method
     * in this class reads it.
     */
    private RegisterAccessDeviceRequest connectTask = null;
    /**
     * Guard for the connected path of startList, cleared by pairingReferListener.
     */
    private PairingReferRequest deviceTask = null;
    /**
     * Guard for startCheck's RvAuthRequest. It is tested inside the advertising-id callback, not
     * when startCheck is called, and rvAuthListener clears it.
     */
    private RvAuthRequest getEntryHandler = null;
    /**
     * Guard for startSync only. setupListener clears it together with setPushTask.
     */
    private SetupTask getSessionId = null;
    /**
     * Guard for startSessionCheck only, cleared by setupListener as well.
     */
    private SetupTask setPushTask = null;
    /**
     * Guard for startDeviceInfoRequest, cleared by pairingDeleteListener.
     */
    private PairingDelete pushTask = null;
    /**
     * Guard for startHandshake. adListener clears it, and cancelPendingRequests calls cancelFetch
     * on it.
     */
    private AdFetchTask serverTask = null;
    /**
     * Guard for startServerList. diskCheckListener clears it, and stop aborts it.
     */
    private DiskCheckTask deviceListTask = null;
    /**
     * Chooses between two request paths in several start methods. It starts true and only
     * setEnabled changes it. While it is false, startDeviceCodeRequest does nothing and startList
     * answers from the local registry without a request.
     */
    private boolean connected = true;
    private final String apiVersion = "1";
    /**
     * Callback fields hold the caller of a field-guarded request until its listener runs. Each
     * listener calls its field and then sets it to null, so the field identifies whoever is
     * waiting on the request in flight.
     */
    DoneCallback deviceIdCallback = null;
    LoginCallback destinationCallback = null;
    /**
     * Read by padInfoListener and pmcInfoListener. addListener writes it before its guard check,
     * so the latest addListener caller receives whichever lookup finishes. pmcListListener also
     * clears it.
     */
    ProgressCallback resultCallback = null;
    /**
     * Written by memberInfoListener only when at least one device is registered, then read and
     * cleared by pmcListListener. It links the two halves of an offline member login.
     */
    private String sessionId = null;
    /**
     * Holds the registered devices as DeviceEntry objects built by memberInfoListener.
     * pmcListListener passes it to the caller alongside the machine ids and then clears it.
     */
    private ArrayList<DeviceEntry> deviceList = null;
    ListenerWithFiles rvAuthCallback = null;
    SimpleCallback simpleCallback = null;
    ListCallback entryCallback = null;
    SessionCallback setupCallback = null;
    PageCallback pairingDeleteCallback = null;
    PairingCallback adCallback = null;
    /**
     * Also acts as checkReachable's guard: while it is non-null a new check is not started.
     * networkCheckListener clears it after reporting.
     */
    ReachCallback networkCheckCallback = null;
    EntryCallback diskCheckCallback = null;
    /**
     * Read when the KatanaSession completes, not when waitForSession is called, so only the most
     * recent caller is notified.
     */
    CompleteCallback katanaCallback = null;

    /**
     * Reports 1 on success, 2 on failure and 3 on cancel through deviceIdCallback. On success the
     * two returned values are stored on the application first, deviceId through setDip3DeviceId
     * and deviceToken through setDispDeviceId, so the callback can already read them.
     */
    private DeviceIdTask.Listener deviceIdListener = new DeviceIdTask.Listener() {
        @Override
        public void onSuccess(String deviceId, String deviceToken) {
            ((MOJApplication) context).setDip3DeviceId(deviceId);
            ((MOJApplication) context).setDispDeviceId(deviceToken);
            // Cleared before onDone, unlike destinationListener, so a callback that calls
            // startAuth again is not rejected by the guard.
            authTask = null;
            deviceIdCallback.onDone(1);
            deviceIdCallback = null;
        }

        @Override
        public void onFailure() {
            authTask = null;
            deviceIdCallback.onDone(2);
            deviceIdCallback = null;
        }

        @Override
        public void onCancelled() {
            authTask = null;
            deviceIdCallback.onDone(3);
            deviceIdCallback = null;
        }
    };

    private BaseApiRequest.ResponseListener destinationListener = new BaseApiRequest.ResponseListener() {
        @Override
        public void onResult(int type, int detail, int requestId, BaseApiRequest.ApiResult apiResult, Object state) {
            // A type 1 reply with status OK stores userId as the serial number and key as the
            // model name, then reports 1. A non-OK status reports 2 with the server's message and
            // code. Type 2 reports 2 without details and type 3 reports 3.
            DestinationInfoRequest.InfoDestResult result = (DestinationInfoRequest.InfoDestResult) apiResult;
            // Starts at 1 for the success branch and is raised to 3 only in the branch that
            // handles types other than 1 and 2.
            int resultCode = 1;
            if (type == 1) {
                if (!result.status.equals("OK")) {
                    String errorMessage = result.errorMsg;
                    String errorCode = result.errorCode;
                    // The message is passed before the code here, matching LoginCallback's first
                    // and second parameters.
                    destinationCallback.onLoginResult(2, errorMessage, errorCode);
                } else {
                    ((MOJApplication) context).setSerialNumber(result.userId);
                    ((MOJApplication) context).setModelName(result.key);
                    destinationCallback.onLoginResult(resultCode, null, null);
                }
            } else if (type == 2) {
                destinationCallback.onLoginResult(2, null, null);
            } else {
                resultCode = 3;
                // A type outside 1 to 3 reaches no callback, but the lines after this block still
                // clear the callback and the guard.
                if (type == 3) {
                    destinationCallback.onLoginResult(resultCode, null, null);
                }
            }
            // Cleared only after the callback returns. A startStatus call made inside the
            // callback still sees statusTask set and is ignored.
            destinationCallback = null;
            statusTask = null;
        }
    };

    private BaseApiRequest.ResponseListener padInfoListener = new BaseApiRequest.ResponseListener() {
        @Override
        public void onResult(int type, int detail, int requestId, BaseApiRequest.ApiResult apiResult, Object state) {
            // Codes here differ from most listeners. 0 is success with the device id and data, 5
            // is a non-OK status, and type 3 gives 1. Type 2 maps detail 1, 2, 3 and 4 to 2, 3, 4
            // and 6 and any other detail to 7; for example detail 3 reports 4.
            PadInfoPassTask.PadInfoResult pad = (PadInfoPassTask.PadInfoResult) apiResult;
            // resultCallback can be null here after an earlier run cleared it. The callback
            // carried as the task's state is used instead; addListener sets both to the
            // same object.
            if (resultCallback == null)
                resultCallback = (ProgressCallback) state;
            if (type == 1) {
                if (pad.status.equals("OK")) {
                    String deviceId = pad.deviceId;
                    String data = pad.data;
                    resultCallback.onResult(0, requestId, deviceId, data);
                } else {
                    resultCallback.onResult(5, requestId, null, null);
                }
            } else if (type == 2) {
                if (detail == 1) {
                    resultCallback.onResult(2, requestId, null, null);
                } else if (detail == 2) {
                    resultCallback.onResult(3, requestId, null, null);
                } else if (detail == 3) {
                    resultCallback.onResult(4, requestId, null, null);
                } else if (detail == 4) {
                    resultCallback.onResult(6, requestId, null, null);
                } else {
                    resultCallback.onResult(7, requestId, null, null);
                }
            } else if (type == 3) {
                resultCallback.onResult(1, requestId, null, null);
            }
            // Cleared after the call, so a new addListener made from inside the callback replaces
            // resultCallback and is then rejected by the still-set uploadTask.
            resultCallback = null;
            uploadTask = null;
        }
    };

    private BaseApiRequest.ResponseListener pmcInfoListener = new BaseApiRequest.ResponseListener() {
        @Override
        public void onResult(int type, int detail, int requestId, BaseApiRequest.ApiResult apiResult, Object state) {
            // Uses the same code table as padInfoListener, with error 0 taking the place of the OK
            // status. There is no fallback to state, so resultCallback must still hold the caller
            // set by addListener.
            PmcInfoPassTask.PmcInfoResult pmc = (PmcInfoPassTask.PmcInfoResult) apiResult;
            if (type == 1) {
                if (pmc.error.intValue() == 0) {
                    // Only the first returned machine id is passed on, and it goes in the data
                    // position with deviceId null. The reply must therefore carry at least one id
                    // when error is 0.
                    String machineId = pmc.machineIds.get(0);
                    resultCallback.onResult(0, requestId, null, machineId);
                } else {
                    resultCallback.onResult(5, requestId, null, null);
                }
            } else if (type == 2) {
                if (detail == 1) {
                    resultCallback.onResult(2, requestId, null, null);
                } else if (detail == 2) {
                    resultCallback.onResult(3, requestId, null, null);
                } else if (detail == 3) {
                    resultCallback.onResult(4, requestId, null, null);
                } else if (detail == 4) {
                    resultCallback.onResult(6, requestId, null, null);
                } else {
                    resultCallback.onResult(7, requestId, null, null);
                }
            } else if (type == 3) {
                resultCallback.onResult(1, requestId, null, null);
            }
            // Cleared after the callback returns, so fetchTask still blocks an addListener or
            // startPmcInfoRequest made from inside the callback.
            resultCallback = null;
            fetchTask = null;
        }
    };

    /**
     * Field listener passed to every MaAuthRequest by startWithCallback. It only forwards to
     * handleLoginResult. It shares its name with the startSimpleRequest method, which Java allows
     * because fields and methods are looked up separately.
     */
    private BaseApiRequest.ResponseListener startSimpleRequest =
            (type, detail, requestId, apiResult, state) -> handleLoginResult(type, detail, requestId, apiResult, state);

    /**
     * Connected half of startUploadFile. With status OK, the reply's url is stored as the login
     * URL and token is returned as the last argument, accessKey, with code 1. A non-OK status
     * gives 2 with the server's code and message. Types 2 and 3 give 2 with no details, and any
     * other type returns without calling back.
     */
    private BaseApiRequest.ResponseListener memberRegisterListener = new BaseApiRequest.ResponseListener() {
        @Override
        public void onResult(int type, int detail, int requestId, BaseApiRequest.ApiResult apiResult, Object state) {
            FullCallback callback = (FullCallback) state;
            PmcLoginRequest.LoginResult result = (PmcLoginRequest.LoginResult) apiResult;
            String accessKey;
            int resultCode;
            String errorCode;
            String errorMessage;
            if (type == 1) {
                if (result.status.equals("OK")) {
                    ((MOJApplication) context).setLoginUrl(result.url);
                    accessKey = result.token;
                    resultCode = 1;
                    errorCode = null;
                    errorMessage = null;
                } else {
                    errorCode = result.errorCode;
                    errorMessage = result.errorMessage;
                    resultCode = 2;
                    accessKey = null;
                }
            } else {
                if (type != 2 && type != 3) {
                    return;
                }
                resultCode = 2;
                errorCode = null;
                errorMessage = null;
                accessKey = null;
            }
            // Only the code, the two error strings and accessKey are filled; the session id,
            // count, devices, device id and machine ids positions are null on this path.
            callback.onResult(resultCode, errorCode, errorMessage, null, null, null, null, null, accessKey);
        }
    };

    /**
     * Offline half of startUploadFile. With status OK, the server URL and one-time key are stored,
     * and userStatus becomes the new session id. If no device is registered, the call ends with 1
     * and that id; otherwise it continues into a PMC lookup. For example, two registered devices
     * build a two-entry deviceList and hand off to pmcListListener.
     */
    private BaseApiRequest.ResponseListener memberInfoListener = new BaseApiRequest.ResponseListener() {
        @Override
        public void onResult(int type, int detail, int requestId, BaseApiRequest.ApiResult apiResult, Object state) {
            FullCallback callback = (FullCallback) state;
            RemoteLoginRequest.RemoteLoginResult result = (RemoteLoginRequest.RemoteLoginResult) apiResult;
            String errorCode;
            if (type == 1) {
                if (result.status.equals("OK")) {
                    ((MOJApplication) context).setLoginUrl(result.serverUrl);
                    ((MOJApplication) context).setCurrentOnetimeKey(result.onetimeKey);
                    String newSessionId = result.userStatus;
                    // Replaced on every OK reply, including when the registry is null or empty; in
                    // those cases it stays an empty list and nothing reads it.
                    deviceList = new ArrayList<>();
                    ArrayList<DeviceRecord> devices = ((MOJApplication) context).getItems();
                    if (devices != null) {
                        if (devices.size() != 0) {
                            for (int i = 0; i < devices.size(); i++) {
                                DeviceEntry entry = new DeviceEntry();
                                // Each entry carries only the device id, taken from the registered
                                // record's session.
                                entry.deviceId = devices.get(i).session.getDeviceId();
                                deviceList.add(i, entry);
                            }
                            // When at least one device is registered, the session id and device
                            // list are kept in fields. The same FullCallback is passed on as
                            // state, so pmcListListener can finish the call with the machine ids.
                            // In that case this listener does not call back itself.
                            sessionId = newSessionId;
                            // Returns early while fetchTask is set, for example by an offline
                            // addListener; in that case this login's FullCallback is not called
                            // from here.
                            startPmcInfoRequest(deviceList, callback);
                            return;
                        }
                        callback.onResult(1, null, null, newSessionId, null, null, null, null, null);
                        return;
                    }
                    callback.onResult(1, null, null, newSessionId, null, null, null, null, null);
                    return;
                }
                // Only the error code is passed on for a non-OK status; the message position stays
                // null.
                errorCode = result.errorCode;
            } else {
                if (type != 2 && type != 3) {
                    return;
                }
                errorCode = null;
            }
            // Types 2 and 3 both report 2 here, unlike pmcListListener, which reports 3 for type
            // 3.
            callback.onResult(2, errorCode, null, null, null, null, null, null, null);
        }
    };

    private BaseApiRequest.ResponseListener pmcListListener = new BaseApiRequest.ResponseListener() {
        @Override
        public void onResult(int type, int detail, int requestId, BaseApiRequest.ApiResult apiResult, Object state) {
            // Second half of the offline member flow. It reads sessionId and deviceList left by
            // memberInfoListener, then clears them with fetchTask, so they hold data only between
            // the two requests. resultCallback is cleared too because fetchTask is shared with
            // addListener's offline path.
            FullCallback callback = (FullCallback) state;
            // Error 0 reports 1 with the stored session id, the stored device list and the
            // returned machine ids, in that order. A non-zero error or type 2 reports 2; type 3
            // reports 3.
            PmcInfoPassTask.PmcInfoResult result = (PmcInfoPassTask.PmcInfoResult) apiResult;
            if (type == 1) {
                if (result.error.intValue() == 0) {
                    callback.onResult(1, null, null, sessionId, null, deviceList, null, result.machineIds, null);
                } else {
                    callback.onResult(2, null, null, null, null, null, null, null, null);
                }
            } else if (type == 2) {
                callback.onResult(2, null, null, null, null, null, null, null, null);
            } else if (type == 3) {
                callback.onResult(3, null, null, null, null, null, null, null, null);
            }
            sessionId = null;
            deviceList = null;
            resultCallback = null;
            fetchTask = null;
        }
    };

    private BaseApiRequest.ResponseListener rvAuthListener = new BaseApiRequest.ResponseListener() {
        @Override
        public void onResult(int type, int detail, int requestId, BaseApiRequest.ApiResult apiResult, Object state) {
            // Stores the firmware version and the service token on the application, the token
            // through setUserToken and setCurrentKey, before reporting 1 with the devices and auth
            // key. Types 2 and 3 both report 2.
            RvAuthRequest.RvAuthResponse result = (RvAuthRequest.RvAuthResponse) apiResult;
            // The returned machines list and userStatus are passed as the devices and auth key.
            // The same sessionKey is written both as the current session key and as the session
            // key.
            if (type == 1) {
                if (result.status.equals("OK")) {
                    new ArrayList<>();
                    String firmwareVersion = result.url;
                    String serviceToken = result.sessionKey;
                    ArrayList<DeviceEntry> devices = result.machines;
                    String authKey = result.userStatus;
                    ((MOJApplication) context).setLoginUrl(firmwareVersion);
                    ((MOJApplication) context).setCurrentSessionKey(serviceToken);
                    ((MOJApplication) context).setSessionKey(serviceToken);
                    rvAuthCallback.onResult(1, null, null, devices, authKey);
                } else {
                    String errorCode = result.errorCode;
                    String errorMessage = result.errorMsg;
                    rvAuthCallback.onResult(2, errorCode, errorMessage, null, null);
                }
            } else if (type == 2 || type == 3) {
                rvAuthCallback.onResult(2, null, null, null, null);
            }
            // Cleared after the callback runs. Because startCheck tests this guard only once the
            // advertising id arrives, a startCheck called from inside the callback normally finds
            // it already cleared.
            getEntryHandler = null;
            rvAuthCallback = null;
        }
    };

    private BaseApiRequest.ResponseListener startJsonRequest = new BaseApiRequest.ResponseListener() {
        @Override
        public void onResult(int type, int detail, int requestId, BaseApiRequest.ApiResult apiResult, Object state) {
            // Connected half of startConnection. A type 1 reply with code OK reports 1 with key as
            // the pairing id, a non-OK reply or type 2 reports 2, and type 3 reports 3. A type
            // outside 1 to 3 reports nothing but still clears the guard and callback.
            AccessDeviceInfoRequest.PairingResponse result = (AccessDeviceInfoRequest.PairingResponse) apiResult;
            if (type == 1) {
                if (result.code.equals("OK")) {
                    String pairingId = result.key;
                    simpleCallback.onResult(1, pairingId);
                } else {
                    simpleCallback.onResult(2, null);
                }
            } else if (type != 2) {
                if (type == 3) {
                    simpleCallback.onResult(3, null);
                }
            } else {
                simpleCallback.onResult(2, null);
            }
            getDeviceListTask = null;
            simpleCallback = null;
        }
    };

    private BaseApiRequest.ResponseListener startBatchRequest = new BaseApiRequest.ResponseListener() {
        @Override
        public void onResult(int type, int detail, int requestId, BaseApiRequest.ApiResult apiResult, Object state) {
            // Offline half of startConnection, which registers the access device. It uses the same
            // mapping as the connected path but checks resultCode3, and the value argument is null
            // in every case.
            RegisterAccessDeviceRequest.RegisterDeviceResult result = (RegisterAccessDeviceRequest.RegisterDeviceResult) apiResult;
            int resultCode = 1;
            if (type == 1) {
                if (result.resultCode3.equals("OK")) {
                    simpleCallback.onResult(resultCode, null);
                } else {
                    simpleCallback.onResult(2, null);
                }
            } else if (type != 2) {
                resultCode = 3;
                if (type == 3) {
                    simpleCallback.onResult(resultCode, null);
                }
            } else {
                simpleCallback.onResult(2, null);
            }
            connectTask = null;
            simpleCallback = null;
        }
    };

    private BaseApiRequest.ResponseListener pairingReferListener = new BaseApiRequest.ResponseListener() {
        @Override
        public void onResult(int type, int detail, int requestId, BaseApiRequest.ApiResult apiResult, Object state) {
            // A fresh empty list is built up front so that failure reports pass an empty list
            // rather than null.
            PairingReferRequest.PairingReferResult result = (PairingReferRequest.PairingReferResult) apiResult;
            ArrayList<DeviceEntry> emptyList = new ArrayList<>();
            if (type == 1) {
                if (result.status.equals("OK")) {
                    ArrayList<DeviceEntry> devices = result.devices;
                    ((MOJApplication) context.getApplicationContext()).setPairList(devices);
                    entryCallback.onResult(1, null, null, devices);
                } else {
                    String errorCode = result.errorCode;
                    String errorMessage = result.errorMessage;
                    entryCallback.onResult(2, errorCode, errorMessage, emptyList);
                }
            } else if (type == 2 || type == 3) {
                entryCallback.onResult(2, null, null, emptyList);
            }
            deviceTask = null;
            entryCallback = null;
        }
    };

    private BaseApiRequest.ResponseListener setupListener = new BaseApiRequest.ResponseListener() {
        @Override
        public void onResult(int type, int detail, int requestId, BaseApiRequest.ApiResult apiResult, Object state) {
            // Shared by startSync and startSessionCheck. With status OK, the setupKey is returned
            // with 1; a non-OK status gives 2 with the server's code and message; types 2 and 3
            // give 2 without details.
            SetupTask.Result result = (SetupTask.Result) apiResult;
            if (type == 1) {
                if (result.status.equals("OK")) {
                    String setupKey = result.setupKey;
                    setupCallback.onResult(1, null, null, setupKey);
                } else {
                    String errorCode = result.errorCode;
                    String errorMessage = result.errorMessage;
                    setupCallback.onResult(2, errorCode, errorMessage, null);
                }
            } else if (type == 2 || type == 3) {
                setupCallback.onResult(2, null, null, null);
            }
            // startSync and startSessionCheck share this listener and setupCallback, so either
            // result clears both guards and the callback. While one is running, starting the other
            // replaces setupCallback.
            getSessionId = null;
            setupCallback = null;
            setPushTask = null;
        }
    };

    private BaseApiRequest.ResponseListener pairingDeleteListener = new BaseApiRequest.ResponseListener() {
        @Override
        public void onResult(int type, int detail, int requestId, BaseApiRequest.ApiResult apiResult, Object state) {
            // With status OK it reports 1; a non-OK status gives 2 with the server's code and
            // message; types 2 and 3 give 2 without details. pushTask is cleared afterwards so
            // another delete can start.
            PairingDelete.Result result = (PairingDelete.Result) apiResult;
            if (type == 1) {
                if (result.status.equals("OK")) {
                    pairingDeleteCallback.onResult(1, null, null);
                } else {
                    String errorCode = result.errorCode;
                    String errorMessage = result.errorMessage;
                    pairingDeleteCallback.onResult(2, errorCode, errorMessage);
                }
            } else if (type == 2 || type == 3) {
                pairingDeleteCallback.onResult(2, null, null);
            }
            pushTask = null;
            pairingDeleteCallback = null;
        }
    };

    private AdFetchTask.AdFetchCallback adListener = new AdFetchTask.AdFetchCallback() {
        @Override
        public void onAdResult(int type, String adKey, String adValue) {
            if (type == 1) {
                adCallback.onResult(1, adKey, adValue);
            } else {
                int resultCode = 2;
                if (type != 2) {
                    resultCode = 3;
                    if (type == 3) {
                        adCallback.onResult(resultCode, null, null);
                    }
                } else {
                    adCallback.onResult(resultCode, null, null);
                }
            }
            serverTask = null;
            adCallback = null;
        }
    };

    private BaseApiRequest.ResponseListener tokenListener = new BaseApiRequest.ResponseListener() {
        @Override
        public void onResult(int type, int detail, int requestId, BaseApiRequest.ApiResult apiResult, Object state) {
            // The callback travels as the task's state, so overlapping sendResultCode calls each
            // reach their own caller. With status OK, natcheckMsg becomes the token and
            // natcheckResult the expiry. Type 2 gives 2; type 3 and any other type return without
            // calling back.
            NatCheckRequest.NatCheckResponse result = (NatCheckRequest.NatCheckResponse) apiResult;
            PinResultCallback callback = (PinResultCallback) state;
            String token;
            String tokenExpires;
            int resultCode;
            String errorCode;
            String errorMessage;
            if (type == 1) {
                if (result.status.equals("OK")) {
                    token = result.natcheckMsg;
                    tokenExpires = result.natcheckResult;
                    resultCode = 1;
                    errorCode = null;
                    errorMessage = null;
                } else {
                    errorCode = result.errorCode;
                    errorMessage = result.errorMsg;
                    resultCode = 2;
                    token = null;
                    tokenExpires = null;
                }
            } else {
                if (type != 2) {
                    return;
                }
                resultCode = 2;
                errorCode = null;
                errorMessage = null;
                token = null;
                tokenExpires = null;
            }
            callback.onResult(resultCode, errorCode, errorMessage, token, tokenExpires);
        }
    };

    private NetworkCheckTask.Listener networkCheckListener = new NetworkCheckTask.Listener() {
        @Override
        public void onResult(int result) {
            // Reads the field into a local once. Result 1 is passed through and any other value
            // becomes 2. The field is cleared only after the call, so a checkReachable made inside
            // onReachResult still finds it set and is ignored.
            ReachCallback callback = networkCheckCallback;
            if (callback != null) {
                callback.onReachResult(result != 1 ? 2 : 1);
                networkCheckCallback = null;
            }
        }
    };

    private BaseApiRequest.ResponseListener diskCheckListener = new BaseApiRequest.ResponseListener() {
        @Override
        public void onResult(int type, int detail, int requestId, BaseApiRequest.ApiResult apiResult, Object state) {
            // With status OK, the returned disks are reported with 1. A non-OK status or type 2
            // gives 2 with nulls, type 3 gives 3, and a type outside 1 to 3 only clears the guard
            // and callback.
            DiskCheckTask.Result result = (DiskCheckTask.Result) apiResult;
            if (type == 1) {
                if (result.status.equals("OK")) {
                    new ArrayList<>();
                    ArrayList<DiskInfo> disks = result.disks;
                    diskCheckCallback.onResult(1, null, null, disks);
                } else {
                    diskCheckCallback.onResult(2, null, null, null);
                }
            } else if (type != 2) {
                if (type == 3) {
                    diskCheckCallback.onResult(3, null, null, null);
                }
            } else {
                diskCheckCallback.onResult(2, null, null, null);
            }
            deviceListTask = null;
            diskCheckCallback = null;
        }
    };

    /**
     * Only stores the context; no request starts until a start method is called.
     */
    public DigaApiClient(Context context) {
        this.context = context;
    }

    /**
     * Static, so it reads nothing from the instance. Unlike the field listeners, every reply type
     * reaches the callback: type 1 gives 1 with the policy, 3 gives 3, and any other type gives 2.
     */
    private static void dispatchConnectResult(ConnectCallback callback, int type, int detail, int requestId,
            BaseApiRequest.ApiResult apiResult, Object state) {
        DimoraPolicyRequest.DimoraPolicyResult result = (DimoraPolicyRequest.DimoraPolicyResult) apiResult;
        if (type == 1) {
            callback.onResult(1, result.getPolicy());
        } else if (type == 3) {
            callback.onResult(3, null);
        } else {
            callback.onResult(2, null);
        }
    }

    /**
     * Same mapping as dispatchConnectResult, for a TrialPolicyRequest reply.
     */
    private static void dispatchResult(PolicyCallback callback, int type, int detail, int requestId,
            BaseApiRequest.ApiResult apiResult, Object state) {
        TrialPolicyRequest.TrialPolicyResult result = (TrialPolicyRequest.TrialPolicyResult) apiResult;
        if (type == 1) {
            callback.onResult(1, result.getPolicy());
        } else if (type == 3) {
            callback.onResult(3, null);
        } else {
            callback.onResult(2, null);
        }
    }

    /**
     * Turns a MaAuthRequest reply into one DeviceCodeCallback call. On an OK status it clears the
     * title manager first and then stores the new session values on the application, so the
     * callback runs only after they are in place. Reply types other than 1, 2 and 3 return without
     * calling back.
     */
    private void handleLoginResult(int type, int detail, int requestId, BaseApiRequest.ApiResult apiResult, Object state) {
        DeviceCodeCallback callback = (DeviceCodeCallback) state;
        MaAuthRequest.AuthResult auth = (MaAuthRequest.AuthResult) apiResult;
        String errorCode;
        String errorMsg;
        String deviceKey;
        int resultCode;
        if (type == 1) {
            if (auth.getStatus().equals("OK")) {
                ((MOJApplication) context).getStatusMonitor().clearAll();
                String url = auth.getUrl();
                ((MOJApplication) context).setLoginUrl(url);
                ((MOJApplication) context).setCurrentOnetimeKey(auth.getOnetimeKey());
                ((MOJApplication) context).setOnetimeKey(auth.getOnetimeKey(), auth.getOtkExpires());
                // The login time is taken from the device clock when the reply is handled,
                // formatted by AppUtils.formatDateTimeDigits.
                String today = AppUtils.formatDateTimeDigits(Calendar.getInstance());
                ((MOJApplication) context).setLastLoginDatetime(today);
                deviceKey = auth.getUserStatus();
                // Only the exact string "1" makes the user premium; any other value, including
                // null, gives false. The same userStatus is also returned to the caller as the
                // last argument.
                boolean enabled = "1".equals(deviceKey);
                ((MOJApplication) context).setPremiumUser(enabled);
                ((MOJApplication) context).setMemKbn(auth.getMemKbn());
                resultCode = 1;
                errorMsg = null;
                errorCode = null;
            } else {
                errorMsg = auth.getErrorCode();
                errorCode = auth.getErrorMsg();
                resultCode = 2;
                deviceKey = null;
            }
        } else {
            if (type != 2 && type != 3) {
                return;
            }
            resultCode = 2;
            errorMsg = null;
            errorCode = null;
            deviceKey = null;
        }
        // The value position is null in every case; only userStatus carries data back.
        callback.onResult(resultCode, errorMsg, errorCode, null, deviceKey);
    }

    /**
     * The caller's DeviceCodeCallback travels as the task's state and handleLoginResult reads it
     * back from there. Overlapping logins therefore each reach their own caller, with no guard field.
     */
    private void startWithCallback(String token, String pairDeviceId, DeviceCodeCallback callback,
            String advertisingId) {
        // Runs on the serial executor, so the login queues behind any other serial request already
        // waiting.
        new MaAuthRequest(context, token, pairDeviceId, advertisingId, startSimpleRequest, callback)
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }

    /**
     * Deletes play-history entries named by idList. The DeleteCallback travels as state and
     * PlayHistoryDeleteListener maps the reply; the returned task can be aborted by the caller.
     */
    public BaseApiRequest startLoginRequest(String idList, DeleteCallback callback) {
        PlayHistoryDelete task = new PlayHistoryDelete(context, idList, new PlayHistoryDeleteListener(), callback);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        return task;
    }

    /**
     * Same pattern as startLoginRequest, for watch-later entries, reported through
     * WatchLaterDeleteListener.
     */
    public BaseApiRequest startSimpleRequest(String idList, WatchLaterRemoveCallback callback) {
        WatchLaterDelete task = new WatchLaterDelete(context, idList, new WatchLaterDeleteListener(), callback);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        return task;
    }

    /**
     * Fetches the play history. PlayHistoryListener passes status, errors and items through, so
     * the caller has to check the status itself.
     */
    public BaseApiRequest getPlayHistory(RecordCallback2 callback) {
        PlayHistoryRequest task = new PlayHistoryRequest(context, new PlayHistoryListener(), callback);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        return task;
    }

    /**
     * Type 1 always reports 1, whatever the status, so the caller must read status and the error
     * strings. recordCount becomes count and pgmSize becomes total. Type 3 reports 3 and anything
     * else reports 2 with zero counts and null items.
     */
    public ProgramSearchRequest startDeviceRequest(int mode, int offset, String query, String fromDate, String toDate,
            InfoCallback2 callback) {
        ProgramSearchRequest task = new ProgramSearchRequest(context, mode, offset, query, fromDate, toDate,
                new BaseApiRequest.ResponseListener() {
                    @Override
                    public void onResult(int type, int detail, int requestId, BaseApiRequest.ApiResult apiResult,
                            Object state) {
                        InfoCallback2 target = (InfoCallback2) state;
                        ProgramSearchRequest.ProgramSearchResponse result =
                                (ProgramSearchRequest.ProgramSearchResponse) apiResult;
                        int resultCode;
                        String status;
                        String errorCode;
                        String errorMessage;
                        int count;
                        int total;
                        ArrayList<CategoryInfo> items;
                        if (type == 1) {
                            resultCode = 1;
                            status = result.status;
                            errorCode = result.errorCode;
                            errorMessage = result.errorMsg;
                            count = result.recordCount;
                            total = result.pgmSize;
                            items = result.programs;
                        } else {
                            resultCode = type == 3 ? 3 : 2;
                            status = null;
                            errorCode = null;
                            errorMessage = null;
                            count = 0;
                            total = 0;
                            items = null;
                        }
                        target.onResult(resultCode, status, errorCode, errorMessage, count, total, items);
                    }
                }, callback);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        return task;
    }

    /**
     * Uses the thread pool, so this status request does not wait behind the serial queue.
     */
    public BaseApiRequest startInfoRequest(RecordingCallback callback) {
        ProgramStatus task = new ProgramStatus(context, new DeviceInfoListener(), callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        return task;
    }

    /**
     * While connected, this starts an AccessDeviceInfoRequest guarded by getDeviceListTask;
     * otherwise it starts a RegisterAccessDeviceRequest guarded by connectTask. Both report through
     * simpleCallback, which is replaced only after the guard check passes. dimoraVolume is used
     * only on the connected path.
     */
    public void startConnection(final SimpleCallback simpleCallback, boolean dimoraVolume,
                                String contentUrl, String streamUrl, String isLive) {
        if (!connected) {
            if (connectTask != null)
                return;
            this.simpleCallback = simpleCallback;
            // The request gets null as its state; startBatchRequest reads the simpleCallback field
            // instead.
            connectTask = new RegisterAccessDeviceRequest(context, startBatchRequest, contentUrl, streamUrl, isLive,
                    null);
            connectTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        } else {
            if (getDeviceListTask != null)
                return;
            this.simpleCallback = simpleCallback;
            getDeviceListTask = new AccessDeviceInfoRequest(context, startJsonRequest, dimoraVolume, contentUrl, streamUrl,
                    null);
            getDeviceListTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        }
    }

    /**
     * Fetches the watch-later list; StatusListener hands the raw JSON to the SettingsCallback.
     */
    public BaseApiRequest getWatchLaterList(SettingsCallback callback) {
        WatchLaterRequest task = new WatchLaterRequest(context, new StatusListener(), callback);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        return task;
    }

    /**
     * Scene search. Type 1 always reports 1 with the server's status, errors, count and records,
     * and the caller checks the status. Type 3 reports 3 and any other type reports 2 with count
     * 0.
     */
    public SceneSearchRequest startUpdateRequest(int count, String deviceId, String title, String type, String target,
            String period, String sceneType, String genre, RecordCallback callback) {
        SceneSearchRequest task = new SceneSearchRequest(context, count, deviceId, title, type, target, period,
                sceneType, genre, new BaseApiRequest.ResponseListener() {
                    @Override
                    public void onResult(int type, int detail, int requestId, BaseApiRequest.ApiResult apiResult,
                            Object state) {
                        RecordCallback target = (RecordCallback) state;
                        SceneSearchRequest.SceneSearchResponse result = (SceneSearchRequest.SceneSearchResponse) apiResult;
                        int resultCode;
                        String status;
                        String errorCode;
                        String errorMessage;
                        int count;
                        ArrayList<SceneInfo> items;
                        if (type == 1) {
                            resultCode = 1;
                            status = result.status;
                            errorCode = result.errorCode;
                            errorMessage = result.errorMsg;
                            count = result.count;
                            items = result.records;
                        } else {
                            resultCode = type == 3 ? 3 : 2;
                            status = null;
                            errorCode = null;
                            errorMessage = null;
                            count = 0;
                            items = null;
                        }
                        target.onResult(resultCode, status, errorCode, errorMessage, count, items);
                    }
                }, callback);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        return task;
    }

    /**
     * SetCrawlingRequest for one device id; ContentInfoListener passes the reply JSON through.
     */
    public BaseApiRequest startJsonRequest(String deviceId, StatusCallback callback) {
        SetCrawlingRequest task = new SetCrawlingRequest(context, deviceId, new ContentInfoListener(), callback);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        return task;
    }

    /**
     * No task is returned, so this request cannot be aborted. NotificationSettingListener reports
     * 1 only for status OK.
     */
    public void startStatusRequest(boolean enabled, StatusCallback2 callback) {
        new AutoTakeoutRequest(context, new NotificationSettingListener(), enabled, callback)
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }

    /**
     * Sends the given play actions with ReportListener attached and no message; saveResumePoint
     * sends the opposite combination.
     */
    public void uploadEntries(ArrayList<PlayAction> items, MediaItem header, ConnectionState option,
            BatchCallback callback) {
        new ReportTask(context, new ReportListener(), null, items, header, option, callback)
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }

    /**
     * Type 1 reports 1 with the server's status and error strings, type 3 reports 3 and any other
     * type reports 2.
     */
    public DevLogStatusRequest startSettingRequest(String key, boolean enabled, SettingCallback callback) {
        DevLogStatusRequest task = new DevLogStatusRequest(context, key, enabled, new BaseApiRequest.ResponseListener() {
            @Override
            public void onResult(int type, int detail, int requestId, BaseApiRequest.ApiResult apiResult, Object state) {
                SettingCallback target = (SettingCallback) state;
                DevLogStatusRequest.DevLogStatusResponse result = (DevLogStatusRequest.DevLogStatusResponse) apiResult;
                if (type == 1) {
                    target.onSettingResult(1, result.status, result.errorCode, result.errorMsg);
                } else if (type == 3) {
                    target.onSettingResult(3, null, null, null);
                } else {
                    target.onSettingResult(2, null, null, null);
                }
            }
        }, callback);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        return task;
    }

    /**
     * Only this method changes connected. It affects only calls made afterwards. A task already
     * running keeps its path, but cancel reads the flag, so switching while a lookup runs makes
     * cancel look at the other task field.
     */
    public void setEnabled(boolean connected) {
        this.connected = connected;
    }

    /**
     * Adds a watch-later entry identified by event and channel identifiers; JsonApiListener passes
     * the JSON response through.
     */
    public WatchLaterAdd startRecordRequest(String title, String eventId, long startTime, long endTime, int networkId,
            int tsId, int serviceId, String deviceId16, JsonCallback callback) {
        WatchLaterAdd task = new WatchLaterAdd(context, title, eventId, startTime, endTime, networkId, tsId, serviceId,
                deviceId16, new JsonApiListener(), callback);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        return task;
    }

    public void startSync(String deviceId, String deviceName, String model, String version, String option,
            SessionCallback callback) {
        // Ignored while a setup started here is running; startSessionCheck's task is not checked.
        if (getSessionId != null) {
            return;
        }
        setupCallback = callback;
        (getSessionId = new SetupTask(context, setupListener, deviceId, deviceName, model, version, option, null))
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }

    /**
     * Second WatchLaterAdd form, taking a type, request id and resume point, with the same
     * listener as startRecordRequest.
     */
    public WatchLaterAdd addWatchLater(String type, String requestId, String title, int resumePoint, String deviceId16,
            JsonCallback callback) {
        WatchLaterAdd task = new WatchLaterAdd(context, type, requestId, title, resumePoint, deviceId16,
                new JsonApiListener(), callback);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        return task;
    }

    /**
     * No listener and no callback are attached, so the outcome of this report is not passed to
     * anyone.
     */
    public void saveResumePoint(String message, MediaItem header, ConnectionState option) {
        new ReportTask(context, null, message, null, header, option, null)
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }

    public void cancelAuth() {
        // Reads the field once into a local; with no auth running it does nothing.
        DeviceIdTask task = authTask;
        if (task != null) {
            task.abort();
        }
    }

    /**
     * Aborts the running lookup of the current path: fetchTask offline, uploadTask connected.
     */
    public void cancel() {
        if (!connected) {
            BaseApiRequest task = fetchTask;
            if (task != null) {
                task.abort();
                return;
            }
        } else {
            BaseApiRequest task = uploadTask;
            if (task != null) {
                task.abort();
            }
        }
    }

    public void stop() {
        // Aborts the disk check started by startServerList, if one is running.
        BaseApiRequest task = deviceListTask;
        if (task != null) {
            task.abort();
        }
    }

    public void cancelStatus() {
        // Aborts the request started by startStatus, if one is running.
        BaseApiRequest task = statusTask;
        if (task != null) {
            task.abort();
        }
    }

    public void cancelPendingRequests() {
        AdFetchTask task = serverTask;
        if (task != null) {
            // AdFetchTask is stopped with its own cancelFetch rather than abort.
            task.cancelFetch();
        }
    }

    public void cancelLogin() {
        // Only the connected path of startConnection is covered; an offline
        // RegisterAccessDeviceRequest has no cancel method in this class.
        BaseApiRequest task = getDeviceListTask;
        if (task != null) {
            task.abort();
        }
    }

    public void startDeviceInfoRequest(PageCallback callback, ArrayList<String> ids, String deviceName) {
        // Ignored while a delete is running. The callback is replaced only after this check, so
        // the running delete still reports to its own caller.
        if (pushTask != null) {
            return;
        }
        pairingDeleteCallback = callback;
        (pushTask = new PairingDelete(context, pairingDeleteListener, ids, null))
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }

    public void startSessionCheck(SessionCallback callback) {
        // Ignored while a default setup is running; startSync's task is not checked.
        if (setPushTask != null) {
            return;
        }
        setupCallback = callback;
        // The device id is null and the same ApiConstants.DEFAULT_VALUE is passed for the four
        // remaining string arguments.
        String value;
        (setPushTask = new SetupTask(context, setupListener, null, value = ApiConstants.DEFAULT_VALUE, value, value,
                value, null)).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }

    /**
     * DeleteTitle request; CodeListener returns the tranId as the code on status OK.
     */
    public DeleteTitle startPinRequest(String deviceId16, String diskId, String requestId, KeyCallback callback) {
        DeleteTitle task = new DeleteTitle(context, deviceId16, diskId, requestId, new CodeListener(), callback);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        return task;
    }

    public void checkReachable(ReachCallback callback) {
        // The callback field itself is the guard, so the second caller of overlapping checks is
        // not notified.
        if (networkCheckCallback != null) {
            return;
        }
        networkCheckCallback = callback;
        new NetworkCheckTask(networkCheckListener).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }

    /**
     * Renames a title; CodeVerifyListener returns the tranId as the code on status OK.
     */
    public EditTitleRequest renameTitle(String deviceId16, String diskId, String title, String requestId,
            PinCallback callback) {
        EditTitleRequest task = new EditTitleRequest(context, deviceId16, diskId, title, requestId,
                new CodeVerifyListener(), callback);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        return task;
    }

    /**
     * Type 1 always reports 1. The reply's message and pageToken are passed in the errorCode and
     * errorMessage positions, and total and count come from the reply. Type 3 reports 3 and any
     * other type reports 2 with zero counts.
     */
    public RecordListRequest startProgramSearch(int count, int index, String type, String deviceId16, String sortKey,
            String sortOrder, String title, String chType, String play, String genre, String autoreserve,
            String searchDst, FileCallback callback) {
        RecordListRequest task = new RecordListRequest(context, count, index, type, deviceId16, sortKey, sortOrder,
                title, chType, play, genre, autoreserve, searchDst, new BaseApiRequest.ResponseListener() {
                    @Override
                    public void onResult(int type, int detail, int requestId, BaseApiRequest.ApiResult apiResult,
                            Object state) {
                        FileCallback target = (FileCallback) state;
                        RecordListRequest.RecordListResult result = (RecordListRequest.RecordListResult) apiResult;
                        int resultCode;
                        String resultStatus;
                        String errorCode;
                        String errorMessage;
                        int total;
                        int count;
                        ArrayList<ScheduleEntry> items;
                        if (type == 1) {
                            resultCode = 1;
                            resultStatus = result.status;
                            errorCode = result.message;
                            errorMessage = result.pageToken;
                            total = result.total;
                            count = result.count;
                            items = result.items;
                        } else {
                            resultCode = type == 3 ? 3 : 2;
                            resultStatus = null;
                            errorCode = null;
                            errorMessage = null;
                            total = 0;
                            count = 0;
                            items = null;
                        }
                        target.onResult(resultCode, resultStatus, errorCode, errorMessage, total, count, items);
                    }
                }, callback);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        return task;
    }

    public void startDeviceCodeRequest(String token, String pairDeviceId, DeviceCodeCallback callback) {
        // When offline this method starts nothing and the callback is never called. When
        // connected, the advertising id is fetched first and the login starts from that task's
        // callback.
        if (connected) {
            new AdvertisingIdTask(context, advertisingId -> startWithCallback(token, pairDeviceId, callback,
                    advertisingId))
                    .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
        }
    }

    /**
     * Returns the agreement policy body with 1; type 3 gives 3 and any other type gives 2 with a
     * null body.
     */
    public AgreementPolicyRequest completeCallback(String deviceId16, InfoCallback callback) {
        AgreementPolicyRequest task = new AgreementPolicyRequest(context, deviceId16, new BaseApiRequest.ResponseListener() {
            @Override
            public void onResult(int type, int detail, int requestId, BaseApiRequest.ApiResult apiResult, Object state) {
                InfoCallback target = (InfoCallback) state;
                AgreementPolicyRequest.AgreementPolicyResult result = (AgreementPolicyRequest.AgreementPolicyResult) apiResult;
                if (type == 1) {
                    target.onInfoResult(1, result.body);
                } else if (type == 3) {
                    target.onInfoResult(3, null);
                } else {
                    target.onInfoResult(2, null);
                }
            }
        }, callback);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        return task;
    }

    public RecordingResponseParser.ParseResult fetchStatus() {
        // Runs CapListingClient on the calling thread and returns its result directly; no task or
        // listener is involved.
        return new CapListingClient().fetchCapListing(context);
    }

    public void startAuth(DoneCallback callback) {
        // A second call while a DeviceIdTask runs is dropped, and its callback is never called.
        if (authTask != null) {
            return;
        }
        deviceIdCallback = callback;
        (authTask = new DeviceIdTask(context, deviceIdListener)).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
                new String[0]);
    }

    public void addListener(String deviceId, ProgressCallback callback) {
        // Written before the guard check. A call made during a running lookup makes its caller the
        // receiver of that lookup's result, and its own deviceId is not used.
        resultCallback = callback;
        if (!connected) {
            if (fetchTask != null) {
                return;
            }
            // The offline path reuses the list-based PMC request with a one-entry list holding the
            // given device id.
            ArrayList<DeviceEntry> devices = new ArrayList<>();
            DeviceEntry entry = new DeviceEntry();
            entry.deviceId = deviceId;
            devices.add(0, entry);
            (fetchTask = new PmcInfoPassTask(context, devices, pmcInfoListener, callback))
                    .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        } else {
            if (uploadTask != null) {
                return;
            }
            (uploadTask = new PadInfoPassTask(context, deviceId, padInfoListener, callback))
                    .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        }
    }

    public DimoraPolicyRequest fetchTermsLoggedIn(ConnectCallback callback) {
        // The callback is captured by the lambda and also passed as state; dispatchConnectResult
        // uses the captured one.
        DimoraPolicyRequest task = new DimoraPolicyRequest(context,
                (type, detail, requestId, apiResult, state) -> dispatchConnectResult(callback, type, detail, requestId,
                        apiResult, state), callback);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        return task;
    }

    public void startServerList(EntryCallback callback, String deviceId) {
        // Set before the guard, so during a running check the newest caller receives its result
        // and the new deviceId is ignored.
        diskCheckCallback = callback;
        if (deviceListTask != null) {
            return;
        }
        (deviceListTask = new DiskCheckTask(context, diskCheckListener, deviceId, null))
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }

    public void startStatus(LoginCallback callback) {
        // Ignored while a request runs; the callback is replaced only after this check.
        if (statusTask != null) {
            return;
        }
        destinationCallback = callback;
        (statusTask = new DestinationInfoRequest(context, destinationListener, null))
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }

    public void startHandshake(PairingCallback callback, String adId) {
        // Set before the guard check, as in startServerList. A call made during a running fetch
        // takes over its result, and that call's adId is not used.
        adCallback = callback;
        if (serverTask != null) {
            return;
        }
        (serverTask = new AdFetchTask(context, adListener)).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
                new String[]{adId});
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * When not connected, onComplete runs at once on the calling thread. Otherwise the session is
     * created and prepared only once, and every call installs a fresh listener and connects again.
     * onComplete reads katanaCallback when it fires, so the latest caller is the one notified.
     */
    public void waitForSession(CompleteCallback callback) {
        katanaCallback = callback;
        if (!connected) {
            callback.onComplete();
        } else {
            if (katanaSession == null) {
                (katanaSession = new KatanaSession(context)).initialize();
            }
            KatanaSession.CompletionListener listener = new KatanaSession.CompletionListener() {
                @Override
                public void onComplete() {
                    katanaCallback.onComplete();
                }
            };
            // The listener is set before restoreSession so that a completion during the restore
            // reaches it.
            katanaSession.setListener(listener);
            katanaSession.restoreSession();
        }
    }

    public DeviceLogRequest startWaitPeer(String deviceId16, WaitPeerCallback callback) {
        // Type 1 reports 1 with the reply's status, errors, device id and the devlogEnabled and
        // agreed flags. Type 3 reports 3 and any other type reports 2 with both flags false.
        DeviceLogRequest task = new DeviceLogRequest(context, deviceId16, new BaseApiRequest.ResponseListener() {
            @Override
            public void onResult(int type, int detail, int requestId, BaseApiRequest.ApiResult apiResult, Object state) {
                WaitPeerCallback target = (WaitPeerCallback) state;
                DeviceLogRequest.DeviceLogResult result = (DeviceLogRequest.DeviceLogResult) apiResult;
                int resultCode;
                String status;
                String errorCode;
                String errorMessage;
                String account;
                boolean premium;
                boolean verified;
                if (type == 1) {
                    resultCode = 1;
                    status = result.status;
                    errorCode = result.errorCode;
                    errorMessage = result.errorMsg;
                    account = result.deviceId;
                    premium = result.devlogEnabled;
                    verified = result.agreed;
                } else {
                    resultCode = type == 3 ? 3 : 2;
                    status = null;
                    errorCode = null;
                    errorMessage = null;
                    account = null;
                    premium = false;
                    verified = false;
                }
                target.onWaitPeerResult(resultCode, status, errorCode, errorMessage, account, premium, verified);
            }
        }, callback);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        return task;
    }

    /**
     * Offline, this sends RemoteLoginRequest, which may be followed by a PMC request (see
     * memberInfoListener). Connected, it registers after fetching the advertising id. nickname is
     * used only on the connected path. Neither path has a guard field; the callback travels as
     * state.
     */
    public void startUploadFile(String userId, String password, String nickname, FullCallback callback) {
        if (!connected) {
            // The offline request gets null for its two optional arguments and carries the
            // FullCallback as state into memberInfoListener.
            new RemoteLoginRequest(this.context, userId, password, null, null, memberInfoListener, callback)
                    .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        } else {
            new AdvertisingIdTask(this.context, new AdvertisingIdTask.AdvertisingIdCallback() {
                @Override
                public void onAdIdResult(String advertisingId) {
                    // The advertising id fetched before this point is not among the arguments of
                    // the registration request.
                    new PmcLoginRequest(context, userId, password,
                            memberRegisterListener, callback).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
                }
            }).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
        }
    }

    /**
     * state must be a FullCallback, because pmcListListener casts it to one. Ignored while
     * fetchTask is set, including by an offline addListener.
     */
    public void startPmcInfoRequest(ArrayList<DeviceEntry> devices, Object state) {
        // Returns without calling back, so a caller must not expect a result while fetchTask is
        // set.
        if (fetchTask != null) {
            return;
        }
        (fetchTask = new PmcInfoPassTask(context, devices, pmcListListener, state))
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }

    /**
     * TitleListListener maps the reply, returning grouped schedules and recording items together.
     */
    public MatomeListingRequest2 startPairing(String matomeId, String genre, int count, int index, String deviceId16,
            String sortType, String sortOrder, PairingCallback2 callback) {
        MatomeListingRequest2 task = new MatomeListingRequest2(context, matomeId, genre, count, index, deviceId16,
                sortType, sortOrder, new TitleListListener(), callback);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        return task;
    }

    public void sendResultCode(PinResultCallback callback, String code) {
        // No guard field; overlapping calls each get their own result because the callback travels
        // as state.
        new NatCheckRequest(context, code, tokenListener, callback).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
                new String[0]);
    }

    public void startCheck(ListenerWithFiles callback) {
        new AdvertisingIdTask(this.context, new AdvertisingIdTask.AdvertisingIdCallback() {
            @Override
            public void onAdIdResult(String advertisingId) {
                // Assigned only once the advertising id arrives, just before the guard check. Of
                // overlapping calls, the one whose id arrives last is the caller notified of the
                // running authentication.
                rvAuthCallback = callback;
                if (getEntryHandler != null) {
                    return;
                }
                getEntryHandler = new RvAuthRequest(context, advertisingId, rvAuthListener, null);
                getEntryHandler.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
            }
        }).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
    }

    public void startList(ListCallback callback) {
        // Offline, the list comes from the local registry on the calling thread and always reports
        // 1, even when the registry is null or empty. For example, three registered records give
        // three entries with only their device ids set.
        if (!connected) {
            entryCallback = callback;
            ArrayList<DeviceEntry> devices = new ArrayList<>();
            ArrayList<DeviceRecord> registered = ((MOJApplication) context).getItems();
            if (registered != null && registered.size() != 0) {
                for (int i = 0; i < registered.size(); i++) {
                    DeviceEntry entry = new DeviceEntry();
                    entry.deviceId = registered.get(i).session.getDeviceId();
                    devices.add(entry);
                }
            }
            entryCallback.onResult(1, null, null, devices);
            entryCallback = null;
        } else {
            // Connected calls during a running request are dropped without a callback.
            if (deviceTask != null) {
                return;
            }
            entryCallback = callback;
            (deviceTask = new PairingReferRequest(context, pairingReferListener, null))
                    .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        }
    }

    public BaseApiRequest startAsyncRequest(AsyncCallback callback, String pgmDate, String pgmType,
            boolean showSubChannel) {
        ProgramListing task = new ProgramListing(context, pgmDate, pgmType, showSubChannel, new DeviceStateListener(),
                callback);
        // Thread pool as well, so a programme listing is not queued behind list requests.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        return task;
    }

    public BaseApiRequest startQuery(String date, String type, QueryCallback callback) {
        // Also on the thread pool, so the status listing can run alongside the serial queue and
        // the programme listing.
        ProgramStatusListing task = new ProgramStatusListing(context, date, type, new ReservationListener(), callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        return task;
    }

    /**
     * ReservationListListener passes the reply's title, subtitle and channel in the status,
     * errorCode and errorMessage positions, followed by total, count and items.
     */
    public RecordingListing startCustom(int count, int index, String matomeId, String deviceId16, String diskId,
            String sortType, String sortOrder, String title, String chType, String mylabelId, String play,
            String genre, String autoreserve, String searchDest, ContentListListener callback) {
        RecordingListing task = new RecordingListing(context, count, index, matomeId, deviceId16, diskId, sortType,
                sortOrder, title, chType, mylabelId, play, genre, autoreserve, searchDest,
                new ReservationListListener(), callback);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        return task;
    }

    /**
     * Type 1 always reports 1 with totalSize and itemCount; type 3 reports 3 and any other type
     * reports 2 with zero counts.
     */
    public MatomeListingRequest startSend(int count, int index, String deviceId16, String sortType, String sortOrder,
            ListResultCallback callback) {
        MatomeListingRequest task = new MatomeListingRequest(context, count, index, deviceId16, sortType, sortOrder,
                new BaseApiRequest.ResponseListener() {
                    @Override
                    public void onResult(int type, int detail, int requestId, BaseApiRequest.ApiResult apiResult,
                            Object state) {
                        ListResultCallback target = (ListResultCallback) state;
                        MatomeListingRequest.MatomeListingResponse result =
                                (MatomeListingRequest.MatomeListingResponse) apiResult;
                        int resultCode;
                        String status;
                        String errorCode;
                        String errorMessage;
                        int total;
                        int count;
                        ArrayList<RecordingInfo> items;
                        if (type == 1) {
                            resultCode = 1;
                            status = result.status;
                            errorCode = result.errorCode;
                            errorMessage = result.errorMsg;
                            total = result.totalSize;
                            count = result.itemCount;
                            items = result.items;
                        } else {
                            resultCode = type == 3 ? 3 : 2;
                            status = null;
                            errorCode = null;
                            errorMessage = null;
                            total = 0;
                            count = 0;
                            items = null;
                        }
                        target.onResult(resultCode, status, errorCode, errorMessage, total, count, items);
                    }
                }, callback);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        return task;
    }

    /**
     * Type 1 reports 1 with the reply's records as track sets; type 3 reports 3 and any other type
     * reports 2 with null.
     */
    public SearchConditionRequest fetchTrackSets(TrackSetCallback callback) {
        SearchConditionRequest task = new SearchConditionRequest(context, new BaseApiRequest.ResponseListener() {
            @Override
            public void onResult(int type, int detail, int requestId, BaseApiRequest.ApiResult apiResult, Object state) {
                TrackSetCallback target = (TrackSetCallback) state;
                SearchConditionRequest.SearchConditionResult result = (SearchConditionRequest.SearchConditionResult) apiResult;
                int resultCode;
                String errorCode;
                String errorMessage;
                String status;
                ArrayList<TrackSet> channels;
                if (type == 1) {
                    resultCode = 1;
                    errorCode = result.errorCode;
                    errorMessage = result.errorMessage;
                    status = result.status;
                    channels = result.records;
                } else {
                    resultCode = type == 3 ? 3 : 2;
                    errorCode = null;
                    errorMessage = null;
                    status = null;
                    channels = null;
                }
                target.onResult(resultCode, status, errorCode, errorMessage, channels);
            }
        }, callback);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        return task;
    }

    public StatusRequest startFetchInfo(ValueCallback callback) {
        // Runs on the thread pool. The body is returned with 1, type 3 gives 3 and any other type
        // gives 2.
        StatusRequest task = new StatusRequest(context, new BaseApiRequest.ResponseListener() {
            @Override
            public void onResult(int type, int detail, int requestId, BaseApiRequest.ApiResult apiResult, Object state) {
                ValueCallback target = (ValueCallback) state;
                StatusRequest.StatusResult result = (StatusRequest.StatusResult) apiResult;
                if (type == 1) {
                    target.onResult(1, result.body);
                } else if (type == 3) {
                    target.onResult(3, null);
                } else {
                    target.onResult(2, null);
                }
            }
        }, callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        return task;
    }

    /**
     * Returns what TakeoutListClient fetches, on the calling thread; this method starts no task.
     */
    public TakeoutListClient.TakeoutListResult buildRequestA(String recDevice, String recDeviceName, String ttlId,
            String ttlIdFilter, int startIndex, int count, String serviceIp, String servicePort) {
        return new TakeoutListClient().fetchList(context, recDevice, recDeviceName, ttlId, ttlIdFilter, startIndex,
                count, serviceIp, servicePort);
    }

    /**
     * Like buildRequestA, this runs synchronously on the calling thread, so it is not meant for
     * the main thread.
     */
    public TakeoutListClient.TakeoutListResult buildRequestB(String networkId, String tsId, String serviceId,
            String startTime, String endTime, String serviceIp, String servicePort) {
        return new TakeoutListClient().fetchSingle(context, networkId, tsId, serviceId, startTime, endTime, serviceIp,
                servicePort);
    }

    /**
     * RankingListener maps the reply; types outside 1 to 3 produce no callback.
     */
    public BaseApiRequest startFileRequest(String ttlId, int startIndex, int count, String ipAddress, String port,
            DownloadCallback callback) {
        TakeoutListRequest task = new TakeoutListRequest(context, new RankingListener(), ttlId, startIndex, count,
                ipAddress, port, callback);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        return task;
    }

    public TrialPolicyRequest fetchTerms(PolicyCallback callback) {
        // Trial terms, mapped by dispatchResult so that every reply type reaches the callback.
        TrialPolicyRequest task = new TrialPolicyRequest(context,
                (type, detail, requestId, apiResult, state) -> dispatchResult(callback, type, detail, requestId,
                        apiResult, state), callback);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        return task;
    }

    /**
     * resultCode is 1 with the policy text, or 2 or 3 with null.
     */
    public interface PolicyCallback {
        void onResult(int resultCode, String policy);
    }

    public interface ConnectCallback {
        void onResult(int resultCode, String policy);
    }

    /**
     * On 1 the strings come from the server and may describe an error; on 2 or 3 they are null and
     * count and total are 0.
     */
    public interface InfoCallback2 {
        void onResult(int resultCode, String status, String errorCode, String errorMessage, int count, int total,
                ArrayList<CategoryInfo> items);
    }

    public interface RecordCallback {
        void onResult(int resultCode, String status, String errorCode, String errorMessage, int count,
                ArrayList<SceneInfo> items);
    }

    public interface FileCallback {
        void onResult(int resultCode, String status, String errorCode, String errorMessage, int total, int count,
                ArrayList<ScheduleEntry> items);
    }

    public interface TrackSetCallback {
        void onResult(int resultCode, String status, String errorCode, String errorMessage,
                ArrayList<TrackSet> trackSets);
    }

    /**
     * body is set only with result code 1.
     */
    public interface InfoCallback {
        void onInfoResult(int resultCode, String body);
    }

    public interface SettingCallback {
        void onSettingResult(int resultCode, String status, String errorCode, String errorMessage);
    }

    public interface WaitPeerCallback {
        void onWaitPeerResult(int resultCode, String status, String errorCode, String errorMessage, String deviceId,
                boolean devlogEnabled, boolean agreed);
    }

    /**
     * Shared by both WatchLaterAdd starts. Type 1 reports 1 with the response JSON, type 3 reports
     * 3, and any other type reports 2 with null.
     */
    private class JsonApiListener implements BaseApiRequest.ResponseListener {
        @Override
        public void onResult(int type, int detail, int requestId, BaseApiRequest.ApiResult apiResult, Object state) {
            JsonCallback callback = (JsonCallback) state;
            WatchLaterAdd.Result result = (WatchLaterAdd.Result) apiResult;
            if (type == 1) {
                callback.onResponse(1, result.response);
            } else if (type == 3) {
                callback.onResponse(3, null);
            } else {
                callback.onResponse(2, null);
            }
        }
    }

    public interface JsonCallback {
        void onResponse(int resultCode, JSONObject json);
    }

    /**
     * With status OK it reports 1 with the tranId as code. A non-OK status reports 2 with the
     * status and the server's error strings. Type 3 reports 3 and any other type reports 2 with
     * nulls.
     */
    private class CodeListener implements BaseApiRequest.ResponseListener {
        @Override
        public void onResult(int type, int detail, int requestId, BaseApiRequest.ApiResult apiResult, Object state) {
            KeyCallback callback = (KeyCallback) state;
            DeleteTitle.Result result = (DeleteTitle.Result) apiResult;
            int resultCode;
            String status;
            String errorCode;
            String errorMessage;
            String code;
            if (type == 1) {
                if (result.status.equals("OK")) {
                    resultCode = 1;
                    status = result.status;
                    errorCode = null;
                    errorMessage = null;
                    code = result.tranId;
                } else {
                    errorCode = result.errorCode;
                    errorMessage = result.errorMessage;
                    resultCode = 2;
                    status = result.status;
                    code = null;
                }
            } else {
                resultCode = type == 3 ? 3 : 2;
                status = null;
                errorCode = null;
                errorMessage = null;
                code = null;
            }
            callback.onResult(resultCode, status, errorCode, errorMessage, code);
        }
    }

    public interface KeyCallback {
        void onResult(int resultCode, String status, String errorCode, String errorMessage, String code);
    }

    /**
     * Same mapping as CodeListener, for an EditTitleRequest reply, whose message field is
     * errorMsg.
     */
    private class CodeVerifyListener implements BaseApiRequest.ResponseListener {
        @Override
        public void onResult(int type, int detail, int requestId, BaseApiRequest.ApiResult apiResult, Object state) {
            PinCallback callback = (PinCallback) state;
            EditTitleRequest.EditTitleResponse result = (EditTitleRequest.EditTitleResponse) apiResult;
            int resultCode;
            String status;
            String errorCode;
            String errorMessage;
            String code;
            if (type == 1) {
                if (result.status.equals("OK")) {
                    resultCode = 1;
                    status = result.status;
                    errorCode = null;
                    errorMessage = null;
                    code = result.tranId;
                } else {
                    errorCode = result.errorCode;
                    errorMessage = result.errorMsg;
                    resultCode = 2;
                    status = result.status;
                    code = null;
                }
            } else {
                resultCode = type == 3 ? 3 : 2;
                status = null;
                errorCode = null;
                errorMessage = null;
                code = null;
            }
            callback.onResult(resultCode, status, errorCode, errorMessage, code);
        }
    }

    public interface PinCallback {
        void onResult(int resultCode, String status, String errorCode, String errorMessage, String code);
    }

    /**
     * Type 1 always reports 1, so the caller distinguishes success itself. Type 3 reports 3 and
     * any other type reports 2 with zero counts and null items.
     */
    private class ReservationListListener implements BaseApiRequest.ResponseListener {
        @Override
        public void onResult(int type, int detail, int requestId, BaseApiRequest.ApiResult apiResult, Object state) {
            ContentListListener callback = (ContentListListener) state;
            RecordingListing.Result result = (RecordingListing.Result) apiResult;
            int resultCode;
            String status;
            String errorCode;
            String errorMessage;
            int total;
            int count;
            ArrayList<ScheduleEntry> items;
            if (type == 1) {
                resultCode = 1;
                status = result.title;
                errorCode = result.subtitle;
                errorMessage = result.channel;
                total = result.total;
                count = result.count;
                items = result.items;
            } else {
                resultCode = type == 3 ? 3 : 2;
                status = null;
                errorCode = null;
                errorMessage = null;
                total = 0;
                count = 0;
                items = null;
            }
            callback.onContentListResult(resultCode, status, errorCode, errorMessage, total, count, items);
        }
    }

    public interface ListResultCallback {
        void onResult(int resultCode, String status, String errorCode, String errorMessage, int total, int count,
                ArrayList<RecordingInfo> items);
    }

    /**
     * The callback receives page before total and count, and recordings before schedules, which is
     * not the order in which the values are read; matomeType is what fills page.
     */
    private class TitleListListener implements BaseApiRequest.ResponseListener {
        @Override
        public void onResult(int type, int detail, int requestId, BaseApiRequest.ApiResult apiResult, Object state) {
            PairingCallback2 callback = (PairingCallback2) state;
            MatomeListingRequest2.MatomeListingResult result = (MatomeListingRequest2.MatomeListingResult) apiResult;
            int resultCode;
            String status;
            String errorCode;
            String errorMessage;
            int count;
            int page;
            int total;
            ArrayList<ScheduleEntry> schedules;
            ArrayList<RecordingInfo> recordings;
            if (type == 1) {
                resultCode = 1;
                status = result.status;
                errorCode = result.errorCode;
                errorMessage = result.errorMsg;
                count = result.itemCount;
                page = result.matomeType;
                total = result.totalCount;
                schedules = result.groups;
                recordings = result.items;
            } else {
                resultCode = type == 3 ? 3 : 2;
                status = null;
                errorCode = null;
                errorMessage = null;
                count = 0;
                page = 0;
                total = 0;
                schedules = null;
                recordings = null;
            }
            callback.onResult(resultCode, status, errorCode, errorMessage, page, total, count, recordings, schedules);
        }
    }

    public interface PairingCallback2 {
        void onResult(int resultCode, String status, String errorCode, String errorMessage, int page, int total,
                int count, ArrayList<RecordingInfo> recordings, ArrayList<ScheduleEntry> schedules);
    }

    /**
     * Only a type 1 reply with status OK reports 1. Every other case, type 3 included, reports 2,
     * with the server's error strings only for a non-OK status.
     */
    private class NotificationSettingListener implements BaseApiRequest.ResponseListener {
        @Override
        public void onResult(int type, int detail, int requestId, BaseApiRequest.ApiResult apiResult, Object state) {
            StatusCallback2 callback = (StatusCallback2) state;
            AutoTakeoutRequest.AutoTakeoutResult result = (AutoTakeoutRequest.AutoTakeoutResult) apiResult;
            if (type == 1) {
                if (result.status.equals("OK")) {
                    callback.onResult(1, null, null);
                } else {
                    callback.onResult(2, result.errorCode, result.errorMsg);
                }
            } else {
                callback.onResult(2, null, null);
            }
        }
    }

    public interface StatusCallback2 {
        void onResult(int resultCode, String errorCode, String errorMessage);
    }

    /**
     * Type 1 always reports 1 with the reply's count, total and items. Type 2 gives 2 and type 3
     * gives 3, both with nulls; any other type returns without calling back.
     */
    private class RankingListener implements BaseApiRequest.ResponseListener {
        @Override
        public void onResult(int type, int detail, int requestId, BaseApiRequest.ApiResult apiResult, Object state) {
            DownloadCallback callback = (DownloadCallback) state;
            TakeoutListRequest.TakeoutListResult result = (TakeoutListRequest.TakeoutListResult) apiResult;
            int resultCode;
            String status;
            String errorCode;
            String errorMessage;
            int count;
            int total;
            ArrayList<ContentDetail> items;
            if (type == 1) {
                resultCode = 1;
                status = result.status;
                errorCode = result.errorCode;
                errorMessage = result.errorMessage;
                count = result.count;
                total = result.total;
                items = result.items;
            } else {
                if (type == 2) {
                    resultCode = 2;
                } else {
                    if (type != 3) {
                        return;
                    }
                    resultCode = 3;
                }
                status = null;
                errorCode = null;
                errorMessage = null;
                count = 0;
                total = 0;
                items = null;
            }
            callback.onDownloadResult(resultCode, status, errorCode, errorMessage, count, total, items);
        }
    }

    public interface DownloadCallback {
        void onDownloadResult(int resultCode, String status, String errorCode, String errorMessage, int count,
                int total, ArrayList<ContentDetail> items);
    }

    /**
     * resultCode stays 1 only for an OK type 1 reply. For example, type 3 raises it to 3 and falls
     * through to the final call, while a non-OK reply or type 2 reports 2 and returns early.
     */
    private class PlayHistoryDeleteListener implements BaseApiRequest.ResponseListener {
        @Override
        public void onResult(int type, int detail, int requestId, BaseApiRequest.ApiResult apiResult, Object state) {
            DeleteCallback callback = (DeleteCallback) state;
            PlayHistoryDelete.Result result = (PlayHistoryDelete.Result) apiResult;
            int resultCode = 1;
            if (type == 1) {
                if (!result.status.equals("OK")) {
                    callback.onResult(2, result.errorCode, result.errorMessage);
                    return;
                }
            } else {
                if (type == 2) {
                    callback.onResult(2, null, null);
                    return;
                }
                resultCode = 3;
                if (type != 3) {
                    return;
                }
            }
            callback.onResult(resultCode, null, null);
        }
    }

    public interface DeleteCallback {
        void onResult(int resultCode, String errorCode, String errorMsg);
    }

    /**
     * Same shape as RankingListener, without counts: type 1 passes the reply through with 1, and
     * types outside 1 to 3 report nothing.
     */
    private class PlayHistoryListener implements BaseApiRequest.ResponseListener {
        @Override
        public void onResult(int type, int detail, int requestId, BaseApiRequest.ApiResult apiResult, Object state) {
            RecordCallback2 callback = (RecordCallback2) state;
            PlayHistoryRequest.Result result = (PlayHistoryRequest.Result) apiResult;
            int resultCode;
            String status;
            String errorCode;
            String errorMessage;
            ArrayList<PlayHistoryRecord> items;
            if (type == 1) {
                resultCode = 1;
                status = result.status;
                errorCode = result.errorCode;
                errorMessage = result.errorMessage;
                items = result.items;
            } else {
                if (type == 2) {
                    resultCode = 2;
                } else {
                    if (type != 3) {
                        return;
                    }
                    resultCode = 3;
                }
                status = null;
                errorCode = null;
                errorMessage = null;
                items = null;
            }
            callback.onResult(resultCode, status, errorCode, errorMessage, items);
        }
    }

    /**
     * Same flow as PlayHistoryDeleteListener, for a WatchLaterDelete reply.
     */
    private class WatchLaterDeleteListener implements BaseApiRequest.ResponseListener {
        @Override
        public void onResult(int type, int detail, int requestId, BaseApiRequest.ApiResult apiResult, Object state) {
            WatchLaterRemoveCallback callback = (WatchLaterRemoveCallback) state;
            WatchLaterDelete.Result result = (WatchLaterDelete.Result) apiResult;
            int resultCode = 1;
            if (type == 1) {
                if (!result.status.equals("OK")) {
                    callback.onResult(2, result.errorCode, result.errorMessage);
                    return;
                }
            } else {
                if (type == 2) {
                    callback.onResult(2, null, null);
                    return;
                }
                resultCode = 3;
                if (type != 3) {
                    return;
                }
            }
            callback.onResult(resultCode, null, null);
        }
    }

    public interface WatchLaterRemoveCallback {
        void onResult(int resultCode, String errorCode, String errorMsg);
    }

    /**
     * Type 1 passes the raw JSON with 1, type 2 gives 2 and type 3 gives 3 with null; any other
     * type returns without calling back.
     */
    private class StatusListener implements BaseApiRequest.ResponseListener {
        @Override
        public void onResult(int type, int detail, int requestId, BaseApiRequest.ApiResult apiResult, Object state) {
            SettingsCallback callback = (SettingsCallback) state;
            WatchLaterRequest.WatchLaterResult result = (WatchLaterRequest.WatchLaterResult) apiResult;
            if (type == 1) {
                callback.onResult(1, result.json);
            } else {
                int resultCode = 2;
                if (type != 2) {
                    resultCode = 3;
                    if (type != 3) {
                        return;
                    }
                }
                callback.onResult(resultCode, null);
            }
        }
    }

    public interface CompleteCallback {
        void onComplete();
    }

    public interface EntryCallback {
        void onResult(int resultCode, String errorCode, String errorMessage, ArrayList<DiskInfo> disks);
    }

    /**
     * Receives 1 when the network check returned 1 and 2 for any other result.
     */
    public interface ReachCallback {
        void onReachResult(int resultCode);
    }

    public interface PinResultCallback {
        void onResult(int resultCode, String errorCode, String errorMessage, String token, String tokenExpires);
    }

    public interface PairingCallback {
        void onResult(int resultCode, String adKey, String adValue);
    }

    /**
     * Same type mapping as StatusListener, for a SetCrawlingRequest reply.
     */
    private class ContentInfoListener implements BaseApiRequest.ResponseListener {
        @Override
        public void onResult(int type, int detail, int requestId, BaseApiRequest.ApiResult apiResult, Object state) {
            StatusCallback callback = (StatusCallback) state;
            SetCrawlingRequest.SetCrawlingResponse result = (SetCrawlingRequest.SetCrawlingResponse) apiResult;
            if (type == 1) {
                callback.onResult(1, result.json);
            } else {
                int resultCode = 2;
                if (type != 2) {
                    resultCode = 3;
                    if (type != 3) {
                        return;
                    }
                }
                callback.onResult(resultCode, null);
            }
        }
    }

    /**
     * Same mapping, for a ProgramStatus reply started on the thread pool.
     */
    private class DeviceInfoListener implements BaseApiRequest.ResponseListener {
        @Override
        public void onResult(int type, int detail, int requestId, BaseApiRequest.ApiResult apiResult, Object state) {
            RecordingCallback callback = (RecordingCallback) state;
            ProgramStatus.Result result = (ProgramStatus.Result) apiResult;
            if (type == 1) {
                callback.onResponse(1, result.response);
            } else {
                int resultCode = 2;
                if (type != 2) {
                    resultCode = 3;
                    if (type != 3) {
                        return;
                    }
                }
                callback.onResponse(resultCode, null);
            }
        }
    }

    public interface RecordingCallback {
        void onResponse(int resultCode, JSONObject json);
    }

    /**
     * Same mapping, for a ProgramStatusListing reply.
     */
    private class ReservationListener implements BaseApiRequest.ResponseListener {
        @Override
        public void onResult(int type, int detail, int requestId, BaseApiRequest.ApiResult apiResult, Object state) {
            QueryCallback callback = (QueryCallback) state;
            ProgramStatusListing.Result result = (ProgramStatusListing.Result) apiResult;
            if (type == 1) {
                callback.onResponse(1, result.response);
            } else {
                int resultCode = 2;
                if (type != 2) {
                    resultCode = 3;
                    if (type != 3) {
                        return;
                    }
                }
                callback.onResponse(resultCode, null);
            }
        }
    }

    public interface QueryCallback {
        void onResponse(int resultCode, JSONObject json);
    }

    /**
     * Same mapping, for a ProgramListing reply.
     */
    private class DeviceStateListener implements BaseApiRequest.ResponseListener {
        @Override
        public void onResult(int type, int detail, int requestId, BaseApiRequest.ApiResult apiResult, Object state) {
            AsyncCallback callback = (AsyncCallback) state;
            ProgramListing.Result result = (ProgramListing.Result) apiResult;
            if (type == 1) {
                callback.onResponse(1, result.response);
            } else {
                int resultCode = 2;
                if (type != 2) {
                    resultCode = 3;
                    if (type != 3) {
                        return;
                    }
                }
                callback.onResponse(resultCode, null);
            }
        }
    }

    public interface AsyncCallback {
        void onResponse(int resultCode, JSONObject json);
    }

    private class ReportListener implements BaseApiRequest.ResponseListener {
        @Override
        public void onResult(int type, int detail, int requestId, BaseApiRequest.ApiResult apiResult, Object state) {
            BatchCallback callback = (BatchCallback) state;
            // A null BatchCallback is accepted, and the result is then dropped.
            if (callback != null) {
                ReportTask.Result result = (ReportTask.Result) apiResult;
                if (type == 1) {
                    callback.onResult(1, result.json);
                } else {
                    int resultCode = 2;
                    if (type != 2) {
                        resultCode = 3;
                        if (type != 3) {
                            return;
                        }
                    }
                    callback.onResult(resultCode, null);
                }
            }
        }
    }

    public interface BatchCallback {
        void onResult(int resultCode, JSONObject json);
    }

    /**
     * Used by startDeviceInfoRequest: 1 on success, or 2 with the server's error code and message
     * when the status is not OK.
     */
    public interface PageCallback {
        void onResult(int resultCode, String errorCode, String errorMessage);
    }

    /**
     * Same shape as PageCallback: a result code with the server's error code and message.
     */
    public interface DeviceCallback2 {
        void onResult(int resultCode, String errorCode, String errorMessage);
    }

    /**
     * setupKey is non-null only with result code 1.
     */
    public interface SessionCallback {
        void onResult(int resultCode, String errorCode, String errorMessage, String setupKey);
    }

    public interface ListCallback {
        void onResult(int resultCode, String errorCode, String errorMessage, ArrayList<DeviceEntry> devices);
    }

    /**
     * value is the pairing id only after a successful AccessDeviceInfoRequest; otherwise it is null.
     */
    public interface SimpleCallback {
        void onResult(int resultCode, String value);
    }

    public interface ListenerWithFiles {
        void onResult(int resultCode, String errorCode, String errorMessage, ArrayList<DeviceEntry> devices,
                String authKey);
    }

    /**
     * In this class count and deviceId are null in every call. sessionId is set on offline
     * success, devices and machineIds only after a PMC lookup, and accessKey only on connected
     * success.
     */
    public interface FullCallback {
        void onResult(int resultCode, String errorCode, String errorMessage, String sessionId, Integer count,
                ArrayList<DeviceEntry> devices, String deviceId, ArrayList<String> machineIds, String accessKey);
    }

    /**
     * Within this class the value argument is always null and userStatus is set only on success.
     */
    public interface DeviceCodeCallback {
        void onResult(int resultCode, String errorCode, String errorMessage, String value, String userStatus);
    }

    /**
     * 0 means success, with deviceId and data, or with the machine id in data on the offline path;
     * 1 comes from type 3 and 2 to 7 are failures.
     */
    public interface ProgressCallback {
        void onResult(int resultCode, int requestId, String deviceId, String data);
    }

    public interface LoginCallback {
        void onLoginResult(int resultCode, String first, String second);
    }

    /**
     * 1 success, 2 failure and 3 cancel, as reported by deviceIdListener.
     */
    public interface DoneCallback {
        void onDone(int resultCode);
    }
}
