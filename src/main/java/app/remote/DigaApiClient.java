package app.remote;

import android.content.Context;
import android.os.AsyncTask;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.p2pchk.msg.DeviceInfo;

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
import app.model.DeviceEntry;
import app.model.DiskInfo;
import app.model.RegisteredDevice;
import app.report.ReportHeader;
import app.report.ReportOption;
import app.setup.SetupTask;
import app.ui.AppUtils;

public class DigaApiClient {
    private KatanaSession katanaSession;
    Context context = null;
    /**
     * Each task field holds the single running task of its kind. Its start method does nothing
     * while the field is non-null, and the task's listener sets it back to null once the result is
     * delivered.
     */
    private DeviceIdTask authTask = null;
    private DestinationInfoRequest statusTask = null;
    private PadInfoPassTask uploadTask = null;
    private PmcInfoPassTask fetchTask = null;
    private PairingRequest getDeviceListTask = null;
    private RegisterAccessDeviceRequest connectTask = null;
    private PairingReferRequest deviceTask = null;
    private RvAuthRequest getEntryHandler = null;
    private SetupTask getSessionId = null;
    private SetupTask setPushTask = null;
    private PairingDelete pushTask = null;
    private AdFetchTask serverTask = null;
    private DiskCheckTask deviceListTask = null;
    /**
     * Chooses between two request paths in several start methods. It starts true and only
     * setConnected changes it. While it is false, login does nothing and startDeviceListRequest
     * answers from the local registry without a request.
     */
    private boolean connected = true;
    private final String apiVersion = "1";
    /**
     * Each callback field pairs with a task field: a start method sets it, the shared listener
     * reads it, and it is reset to null after the result. A start call made while a task is
     * running can overwrite it, as noted at those start methods.
     */
    DeviceIdCallback deviceIdCallback = null;
    DestinationCallback destinationCallback = null;
    ProgressCallback resultCallback = null;
    private String sessionId = null;
    /**
     * sessionId and deviceList hold values only between memberInfoListener and pmcListListener.
     */
    private ArrayList<DeviceEntry> deviceList = null;
    RvAuthCallback rvAuthCallback = null;
    SimpleCallback simpleCallback = null;
    EntryCallback entryCallback = null;
    SetupCallback setupCallback = null;
    PairingDeleteCallback pairingDeleteCallback = null;
    RegisterCallback registerCallback = null;
    AdCallback adCallback = null;
    NetworkCheckCallback networkCheckCallback = null;
    DiskCheckCallback diskCheckCallback = null;
    KatanaCallback katanaCallback = null;

    private DeviceIdTask.Listener deviceIdListener = new DeviceIdTask.Listener() {
        // Stores the id and token on the application before reporting 1, so the callback can read
        // them back. authTask is cleared before each callback runs, and deviceIdCallback after it.
        @Override
        public void onSuccess(String deviceId, String deviceToken) {
            ((MOJApplication) context).setDeviceId(deviceId);
            ((MOJApplication) context).setDeviceToken(deviceToken);
            authTask = null;
            deviceIdCallback.onResult(1);
            deviceIdCallback = null;
        }

        @Override
        public void onFailure() {
            authTask = null;
            deviceIdCallback.onResult(2);
            deviceIdCallback = null;
        }

        @Override
        public void onCancelled() {
            authTask = null;
            deviceIdCallback.onResult(3);
            deviceIdCallback = null;
        }
    };

    private ApiRequestTask.ApiCallback destinationListener = new ApiRequestTask.ApiCallback() {
        @Override
        public void onResult(int type, int detail, int requestId, ApiRequestTask.ApiResult apiResult, Object state) {
            // Reports 1 after storing the destination URL and key. It reports 2 on a non-OK status
            // or type 2, and 3 on type 3. On a non-OK status the message goes first and the code
            // second.
            DestinationInfoRequest.Result result = (DestinationInfoRequest.Result) apiResult;
            int resultCode = 1;
            if (type == 1) {
                if (!result.status.equals("OK")) {
                    String errorMessage = result.errorMessage;
                    String errorCode = result.errorCode;
                    destinationCallback.onResult(2, errorMessage, errorCode);
                } else {
                    ((MOJApplication) context).setDestinationUrl(result.destinationUrl);
                    ((MOJApplication) context).setDestinationKey(result.destinationKey);
                    destinationCallback.onResult(resultCode, null, null);
                }
            } else if (type == 2) {
                destinationCallback.onResult(2, null, null);
            } else {
                resultCode = 3;
                if (type == 3) {
                    destinationCallback.onResult(resultCode, null, null);
                }
            }
            // Cleared only after the callback returns. A startDestinationInfo call made inside the
            // callback still sees statusTask set and is ignored.
            destinationCallback = null;
            statusTask = null;
        }
    };

    private ApiRequestTask.ApiCallback padInfoListener = new ApiRequestTask.ApiCallback() {
        @Override
        public void onResult(int type, int detail, int requestId, ApiRequestTask.ApiResult apiResult, Object state) {
            PadInfoPassTask.PadInfoResult pad = (PadInfoPassTask.PadInfoResult) apiResult;
            // resultCallback can be null here after an earlier run cleared it. The callback
            // carried as the task's state is used instead; startDeviceIdLookup sets both to the
            // same object.
            if (resultCallback == null)
                resultCallback = (ProgressCallback) state;
            // ProgressCallback codes: 0 for an OK reply, 5 for a reply with any other status, and
            // 1 for type 3. For type 2 the detail maps 1 to 2, 2 to 3, 3 to 4, 4 to 6 and anything
            // else to 7; for example, type 2 with detail 4 reports 6.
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
            resultCallback = null;
            uploadTask = null;
        }
    };

    private ApiRequestTask.ApiCallback pmcInfoListener = new ApiRequestTask.ApiCallback() {
        @Override
        public void onResult(int type, int detail, int requestId, ApiRequestTask.ApiResult apiResult, Object state) {
            // Uses the same code table as padInfoListener, with error 0 taking the place of the OK
            // status. There is no fallback to state, so resultCallback must still hold the caller
            // set by startDeviceIdLookup.
            PmcInfoPassTask.PmcInfoResult pmc = (PmcInfoPassTask.PmcInfoResult) apiResult;
            if (type == 1) {
                if (pmc.error.intValue() == 0) {
                    // Expects at least one machine id when error is 0. Only the first is passed
                    // on, in the data slot, with deviceId null.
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
            resultCallback = null;
            fetchTask = null;
        }
    };

    private ApiRequestTask.ApiCallback startSimpleRequest =
            (type, detail, requestId, apiResult, state) -> handleLoginResult(type, detail, requestId, apiResult, state);

    private ApiRequestTask.ApiCallback memberRegisterListener = new ApiRequestTask.ApiCallback() {
        @Override
        public void onResult(int type, int detail, int requestId, ApiRequestTask.ApiResult apiResult, Object state) {
            MemberCallback callback = (MemberCallback) state;
            MemberRegisterRequest.Result result = (MemberRegisterRequest.Result) apiResult;
            String accessKey;
            int resultCode;
            String errorCode;
            String errorMessage;
            if (type == 1) {
                if (result.status.equals("OK")) {
                    accessKey = result.accessKey;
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
            callback.onResult(resultCode, errorCode, errorMessage, null, null, null, null, null, accessKey);
        }
    };

    private ApiRequestTask.ApiCallback memberInfoListener = new ApiRequestTask.ApiCallback() {
        @Override
        public void onResult(int type, int detail, int requestId, ApiRequestTask.ApiResult apiResult, Object state) {
            MemberCallback callback = (MemberCallback) state;
            MemberInfoRequest.Result result = (MemberInfoRequest.Result) apiResult;
            String errorCode;
            if (type == 1) {
                if (result.status.equals("OK")) {
                    ((MOJApplication) context).setFirmwareVersion(result.firmwareVersion);
                    ((MOJApplication) context).setCurrentUser(result.userId);
                    String newSessionId = result.sessionId;
                    // The list is rebuilt on every OK reply. Entries keep registry order, so index
                    // i matches devices.get(i).
                    deviceList = new ArrayList<>();
                    ArrayList<RegisteredDevice> devices = ((MOJApplication) context).getRegisteredDevices();
                    if (devices != null) {
                        if (devices.size() != 0) {
                            for (int i = 0; i < devices.size(); i++) {
                                DeviceEntry entry = new DeviceEntry();
                                entry.deviceId = devices.get(i).info.getDeviceId();
                                deviceList.add(i, entry);
                            }
                            // When at least one device is registered, the session id and device
                            // list are kept in fields. The same MemberCallback is passed on as
                            // state, so pmcListListener can finish the call with the machine ids.
                            // In that case this listener does not call back itself.
                            sessionId = newSessionId;
                            // If fetchTask is already set, startPmcInfoRequest returns without
                            // starting anything, and this callback gets no result.
                            startPmcInfoRequest(deviceList, callback);
                            return;
                        }
                        // A registry that is present but empty ends here the same way a null one
                        // does: success with only the session id.
                        callback.onResult(1, null, null, newSessionId, null, null, null, null, null);
                        return;
                    }
                    callback.onResult(1, null, null, newSessionId, null, null, null, null, null);
                    return;
                }
                errorCode = result.errorCode;
            } else {
                if (type != 2 && type != 3) {
                    return;
                }
                errorCode = null;
            }
            callback.onResult(2, errorCode, null, null, null, null, null, null, null);
        }
    };

    private ApiRequestTask.ApiCallback pmcListListener = new ApiRequestTask.ApiCallback() {
        @Override
        public void onResult(int type, int detail, int requestId, ApiRequestTask.ApiResult apiResult, Object state) {
            // Second half of the offline member flow. It reads sessionId and deviceList left by
            // memberInfoListener, then clears them with fetchTask, so they hold data only between
            // the two requests. resultCallback is cleared too because fetchTask is shared with
            // startDeviceIdLookup's offline path.
            MemberCallback callback = (MemberCallback) state;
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

    private ApiRequestTask.ApiCallback rvAuthListener = new ApiRequestTask.ApiCallback() {
        @Override
        public void onResult(int type, int detail, int requestId, ApiRequestTask.ApiResult apiResult, Object state) {
            // Stores the firmware version and the service token on the application, the token
            // through both setServiceToken and saveServiceToken, before reporting 1 with the
            // devices and auth key. Types 2 and 3 both report 2.
            RvAuthRequest.Result result = (RvAuthRequest.Result) apiResult;
            if (type == 1) {
                if (result.status.equals("OK")) {
                    new ArrayList<>();
                    String firmwareVersion = result.firmwareVersion;
                    String serviceToken = result.serviceToken;
                    ArrayList<DeviceEntry> devices = result.devices;
                    String authKey = result.authKey;
                    ((MOJApplication) context).setFirmwareVersion(firmwareVersion);
                    ((MOJApplication) context).setServiceToken(serviceToken);
                    ((MOJApplication) context).saveServiceToken(result.serviceToken);
                    rvAuthCallback.onResult(1, null, null, devices, authKey);
                } else {
                    String errorCode = result.errorCode;
                    String errorMessage = result.errorMessage;
                    rvAuthCallback.onResult(2, errorCode, errorMessage, null, null);
                }
            } else if (type == 2 || type == 3) {
                rvAuthCallback.onResult(2, null, null, null, null);
            }
            getEntryHandler = null;
            rvAuthCallback = null;
        }
    };

    private ApiRequestTask.ApiCallback startJsonRequest = new ApiRequestTask.ApiCallback() {
        @Override
        public void onResult(int type, int detail, int requestId, ApiRequestTask.ApiResult apiResult, Object state) {
            // Reports 1 with pairingId on OK, 2 on any other status or type 2, and 3 on type 3.
            // Other types report nothing but still free getDeviceListTask.
            PairingRequest.Result result = (PairingRequest.Result) apiResult;
            if (type == 1) {
                if (result.status.equals("OK")) {
                    String pairingId = result.pairingId;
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

    private ApiRequestTask.ApiCallback startBatchRequest = new ApiRequestTask.ApiCallback() {
        @Override
        public void onResult(int type, int detail, int requestId, ApiRequestTask.ApiResult apiResult, Object state) {
            // Same mapping as the pairing reply, except that no value is passed on success.
            RegisterAccessDeviceRequest.Result result = (RegisterAccessDeviceRequest.Result) apiResult;
            int resultCode = 1;
            if (type == 1) {
                if (result.status.equals("OK")) {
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

    private ApiRequestTask.ApiCallback pairingReferListener = new ApiRequestTask.ApiCallback() {
        @Override
        public void onResult(int type, int detail, int requestId, ApiRequestTask.ApiResult apiResult, Object state) {
            PairingReferRequest.PairingReferResult result = (PairingReferRequest.PairingReferResult) apiResult;
            // Failures pass an empty list, not null, so callers can iterate without a check. Only
            // the list from an OK reply is stored on the application.
            ArrayList<DeviceEntry> emptyList = new ArrayList<>();
            if (type == 1) {
                if (result.status.equals("OK")) {
                    ArrayList<DeviceEntry> devices = result.devices;
                    ((MOJApplication) context.getApplicationContext()).setDeviceList(devices);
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

    private ApiRequestTask.ApiCallback setupListener = new ApiRequestTask.ApiCallback() {
        @Override
        public void onResult(int type, int detail, int requestId, ApiRequestTask.ApiResult apiResult, Object state) {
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
            // startSetup and startDefaultSetup share this listener and setupCallback, so either
            // result clears both guards and the callback. While one is running, starting the other
            // replaces setupCallback.
            getSessionId = null;
            setupCallback = null;
            setPushTask = null;
        }
    };

    private ApiRequestTask.ApiCallback pairingDeleteListener = new ApiRequestTask.ApiCallback() {
        @Override
        public void onResult(int type, int detail, int requestId, ApiRequestTask.ApiResult apiResult, Object state) {
            // Reports 1 on OK, and 2 with the server's code and message otherwise. Types 2 and 3
            // both report 2 with nulls.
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

    private ApiRequestTask.ApiCallback unpairListener = new ApiRequestTask.ApiCallback() {
        @Override
        public void onResult(int type, int detail, int requestId, ApiRequestTask.ApiResult apiResult, Object state) {
            // A resultCode of 0 means success. Any other number is passed in the errorCode slot as
            // its decimal string; for example, 3 becomes "3". This shares pairingDeleteCallback
            // with pairingDeleteListener but leaves pushTask alone.
            UnpairRequest.Result result = (UnpairRequest.Result) apiResult;
            if (type == 1) {
                int code = result.resultCode;
                if (code == 0) {
                    pairingDeleteCallback.onResult(1, null, null);
                } else {
                    pairingDeleteCallback.onResult(2, String.valueOf(code), null);
                }
            } else if (type == 2 || type == 3) {
                pairingDeleteCallback.onResult(2, null, null);
            }
            pairingDeleteCallback = null;
        }
    };

    private ApiRequestTask.ApiCallback registerListener = new ApiRequestTask.ApiCallback() {
        @Override
        public void onResult(int type, int detail, int requestId, ApiRequestTask.ApiResult apiResult, Object state) {
            RegisterRequest.Result result = (RegisterRequest.Result) apiResult;
            if (type == 1) {
                // This reply signals success with status "0", not "OK".
                if (result.status.equals("0")) {
                    registerCallback.onResult(1, null, null);
                } else {
                    registerCallback.onResult(2, null, null);
                }
            } else if (type == 2 || type == 3) {
                registerCallback.onResult(2, null, null);
            }
            registerCallback = null;
        }
    };

    private AdFetchTask.Listener adListener = new AdFetchTask.Listener() {
        @Override
        public void onResult(int type, String adKey, String adValue) {
            // Key and value reach the callback only for type 1. Types 2 and 3 report with nulls,
            // and other types report nothing but still free serverTask.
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

    private ApiRequestTask.ApiCallback tokenListener = new ApiRequestTask.ApiCallback() {
        @Override
        public void onResult(int type, int detail, int requestId, ApiRequestTask.ApiResult apiResult, Object state) {
            TokenRequest.Result result = (TokenRequest.Result) apiResult;
            TokenCallback callback = (TokenCallback) state;
            String token;
            String tokenExpires;
            int resultCode;
            String errorCode;
            String errorMessage;
            if (type == 1) {
                if (result.status.equals("OK")) {
                    token = result.token;
                    tokenExpires = result.tokenExpires;
                    resultCode = 1;
                    errorCode = null;
                    errorMessage = null;
                } else {
                    errorCode = result.errorCode;
                    errorMessage = result.errorMessage;
                    resultCode = 2;
                    token = null;
                    tokenExpires = null;
                }
            } else {
                // Only type 2 becomes a failure here. Type 3 and any other type return without
                // calling back, unlike the listeners that report 3.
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
            // Only a result of 1 counts as success; every other value reports 2. The field is
            // copied to a local and cleared after the call, and the null check makes a second
            // result do nothing.
            NetworkCheckCallback callback = networkCheckCallback;
            if (callback != null) {
                callback.onResult(result != 1 ? 2 : 1);
                networkCheckCallback = null;
            }
        }
    };

    private ApiRequestTask.ApiCallback diskCheckListener = new ApiRequestTask.ApiCallback() {
        @Override
        public void onResult(int type, int detail, int requestId, ApiRequestTask.ApiResult apiResult, Object state) {
            DiskCheckTask.Result result = (DiskCheckTask.Result) apiResult;
            if (type == 1) {
                if (result.status.equals("OK")) {
                    new ArrayList<>();
                    ArrayList<DiskInfo> disks = result.disks;
                    // errorCode and errorMessage stay null in every branch, even on a non-OK
                    // status.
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
     * Most listeners cast context straight to MOJApplication, so it must be that application
     * object itself. Any other Context makes those casts throw ClassCastException. Only
     * pairingReferListener goes through getApplicationContext.
     */
    public DigaApiClient(Context context) {
        this.context = context;
    }

    /**
     * Policy results are 1 with the policy for type 1, 3 for type 3, and 2 for every other type.
     * The method is static, so it touches no client state, and each request has its own callback.
     */
    private static void dispatchConnectResult(ConnectCallback callback, int type, int detail, int requestId,
            ApiRequestTask.ApiResult apiResult, Object state) {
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
     * Same mapping as dispatchConnectResult, for the trial policy reply.
     */
    private static void dispatchResult(PolicyCallback callback, int type, int detail, int requestId,
            ApiRequestTask.ApiResult apiResult, Object state) {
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
     * Turns a MaAuthRequest reply into one ResultCallback call. On an OK status it clears the
     * title manager first and then stores the new session values on the application, so the
     * callback runs only after they are in place. Reply types other than 1, 2 and 3 return without
     * calling back.
     */
    private void handleLoginResult(int type, int detail, int requestId, ApiRequestTask.ApiResult apiResult, Object state) {
        ResultCallback callback = (ResultCallback) state;
        MaAuthRequest.AuthResult auth = (MaAuthRequest.AuthResult) apiResult;
        String errorCode;
        String errorMsg;
        String deviceKey;
        int resultCode;
        if (type == 1) {
            if (auth.getStatus().equals("OK")) {
                ((MOJApplication) context).getTitleManager().clear();
                String url = auth.getUrl();
                ((MOJApplication) context).setFirmwareVersion(url);
                ((MOJApplication) context).setCurrentUser(auth.getOnetimeKey());
                ((MOJApplication) context).setCredentials(auth.getOnetimeKey(), auth.getOtkExpires());
                // The stored value comes from the device clock at the moment the reply is handled,
                // not from the reply.
                String today = AppUtils.formatDateTimeDigits(Calendar.getInstance());
                ((MOJApplication) context).setCountry(today);
                deviceKey = auth.getUserStatus();
                // Only the exact string "1" turns the flag on; null or any other value turns it
                // off. The raw string is still handed to the callback as its last argument.
                boolean enabled = "1".equals(deviceKey);
                ((MOJApplication) context).setEnabledFlag(enabled);
                ((MOJApplication) context).setDeviceKey(auth.getMemKbn());
                resultCode = 1;
                errorMsg = null;
                errorCode = null;
            } else {
                // The local names are crossed: errorMsg takes the error code and errorCode takes
                // the message. Because the final call passes them in that crossed order, the
                // callback still gets the code as its second argument and the message as its
                // third. Renaming one side without swapping the call would swap what callers see.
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
        callback.onResult(resultCode, errorMsg, errorCode, null, deviceKey);
    }

    /**
     * The caller's ResultCallback travels as the task's state and handleLoginResult reads it back
     * from there. Overlapping logins therefore each reach their own caller, with no guard field.
     */
    private void startWithCallback(String id, String password, ResultCallback callback, String advertisingId) {
        new MaAuthRequest(context, id, password, advertisingId, startSimpleRequest, callback)
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }

    public ApiRequestTask startPlayHistoryDelete(String idList, DeleteCallback callback) {
        PlayHistoryDelete task = new PlayHistoryDelete(context, idList, new PlayHistoryDeleteListener(), callback);
        // Methods that return their task keep no guard field. Calls queue on the process-wide
        // serial executor and run one at a time, each reporting to the callback it carries as
        // state.
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        return task;
    }

    public ApiRequestTask startWatchLaterDelete(String idList, WatchLaterRemoveCallback callback) {
        WatchLaterDelete task = new WatchLaterDelete(context, idList, new WatchLaterDeleteListener(), callback);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        return task;
    }

    public ApiRequestTask startPlayHistoryRequest(EntryCallback2 callback) {
        PlayHistoryRequest task = new PlayHistoryRequest(context, new PlayHistoryListener(), callback);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        return task;
    }

    public ProgramSearchRequest startDeviceRequest(int mode, int offset, String query, String fromDate, String toDate,
            RecordCallback callback) {
        ProgramSearchRequest task = new ProgramSearchRequest(context, mode, offset, query, fromDate, toDate,
                new ApiRequestTask.ApiCallback() {
                    @Override
                    public void onResult(int type, int detail, int requestId, ApiRequestTask.ApiResult apiResult,
                            Object state) {
                        RecordCallback target = (RecordCallback) state;
                        ProgramSearchRequest.Result result = (ProgramSearchRequest.Result) apiResult;
                        int resultCode;
                        String status;
                        String errorCode;
                        String errorMessage;
                        int count;
                        int total;
                        ArrayList<ContentDetail> items;
                        // Type 1 always reports 1, whatever the reply's status, so callers must
                        // check status and errorCode themselves. For other types it reports 3 on
                        // type 3 and 2 otherwise, with zero counts and null items.
                        if (type == 1) {
                            resultCode = 1;
                            status = result.status;
                            errorCode = result.errorCode;
                            errorMessage = result.errorMessage;
                            count = result.count;
                            total = result.total;
                            items = result.items;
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

    public ApiRequestTask startDeviceInfoRequest(RecordingCallback callback) {
        DeviceInfoRequest task = new DeviceInfoRequest(context, new DeviceInfoListener(), callback);
        // Runs on the thread pool instead of the serial queue, so it does not wait behind other
        // requests and may overlap them.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        return task;
    }

    /**
     * While connected, this starts a PairingRequest guarded by getDeviceListTask; otherwise it
     * starts a RegisterAccessDeviceRequest guarded by connectTask. Both report through
     * simpleCallback, which is replaced only after the guard check passes. dimoraVolume is used
     * only on the connected path.
     */
    public void startConnection(final SimpleCallback simpleCallback, boolean dimoraVolume,
                                String contentUrl, String streamUrl, String isLive) {
        if (!connected) {
            if (connectTask != null)
                return;
            this.simpleCallback = simpleCallback;
            connectTask = new RegisterAccessDeviceRequest(context, startBatchRequest, contentUrl, streamUrl, isLive,
                    null);
            connectTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        } else {
            if (getDeviceListTask != null)
                return;
            this.simpleCallback = simpleCallback;
            getDeviceListTask = new PairingRequest(context, startJsonRequest, dimoraVolume, contentUrl, streamUrl, null);
            getDeviceListTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        }
    }

    public ApiRequestTask startStatusRequest(StatusCallback callback) {
        StatusRequest task = new StatusRequest(context, new StatusListener(), callback);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        return task;
    }

    public KeywordSearchRequest startKeywordSearch(int mode, String keyword, String genre, String channel,
            String fromDate, String toDate, String sort, String filter, KeywordSearchCallback callback) {
        KeywordSearchRequest task = new KeywordSearchRequest(context, mode, keyword, genre, channel, fromDate, toDate,
                sort, filter, new ApiRequestTask.ApiCallback() {
                    @Override
                    public void onResult(int type, int detail, int requestId, ApiRequestTask.ApiResult apiResult,
                            Object state) {
                        KeywordSearchCallback target = (KeywordSearchCallback) state;
                        KeywordSearchRequest.Result result = (KeywordSearchRequest.Result) apiResult;
                        int resultCode;
                        String status;
                        String errorCode;
                        String errorMessage;
                        int count;
                        ArrayList<SceneInfo> items;
                        // Same rules as the program search listener: type 1 reports 1 regardless
                        // of status.
                        if (type == 1) {
                            resultCode = 1;
                            status = result.status;
                            errorCode = result.errorCode;
                            errorMessage = result.errorMessage;
                            count = result.count;
                            items = result.items;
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

    public ApiRequestTask startContentInfoRequest(String contentId, ContentInfoCallback callback) {
        ContentInfoRequest task = new ContentInfoRequest(context, contentId, new ContentInfoListener(), callback);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        return task;
    }

    public void updateNotificationSetting(boolean enabled, NotificationSettingCallback callback) {
        new NotificationSettingRequest(context, new NotificationSettingListener(), enabled, callback)
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }

    public void sendReport(ArrayList<ReportItem> items, ReportHeader header, ReportOption option,
            ReportCallback callback) {
        new ReportTask(context, new ReportListener(), null, items, header, option, callback)
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }

    public SettingRequest startSettingRequest(String key, boolean enabled, SettingCallback callback) {
        SettingRequest task = new SettingRequest(context, key, enabled, new ApiRequestTask.ApiCallback() {
            @Override
            public void onResult(int type, int detail, int requestId, ApiRequestTask.ApiResult apiResult, Object state) {
                SettingCallback target = (SettingCallback) state;
                SettingRequest.Result result = (SettingRequest.Result) apiResult;
                if (type == 1) {
                    target.onResult(1, result.status, result.errorCode, result.errorMessage);
                } else if (type == 3) {
                    target.onResult(3, null, null, null);
                } else {
                    target.onResult(2, null, null, null);
                }
            }
        }, callback);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        return task;
    }

    /**
     * Takes no callback; nothing reports back through this client.
     */
    public void sendDeviceMessage(DeviceInfo info, byte[] data, int port) {
        new DeviceMessageTask(data, info, port).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }

    /**
     * Affects only calls started afterwards. Running tasks keep the path they were started on.
     */
    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public JsonApiRequest startRangeRequest(String path, String query, long from, long to, int offset, int limit,
            int sort, String filter, JsonApiCallback callback) {
        JsonApiRequest task = new JsonApiRequest(context, path, query, from, to, offset, limit, sort, filter,
                new JsonApiListener(), callback);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        return task;
    }

    public void startSetup(String deviceId, String deviceName, String model, String version, String option,
            SetupCallback callback) {
        // Ignored while a setup started here is running; startDefaultSetup's task is not checked.
        if (getSessionId != null) {
            return;
        }
        setupCallback = callback;
        (getSessionId = new SetupTask(context, setupListener, deviceId, deviceName, model, version, option, null))
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }

    public JsonApiRequest startJsonApiRequest(String path, String query, String body, int method, String filter,
            JsonApiCallback callback) {
        JsonApiRequest task = new JsonApiRequest(context, path, query, body, method, filter, new JsonApiListener(),
                callback);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        return task;
    }

    /**
     * Passes neither a listener nor a callback, so nothing reports back through this client.
     */
    public void sendReportMessage(String message, ReportHeader header, ReportOption option) {
        new ReportTask(context, null, message, null, header, option, null)
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }

    /**
     * abort only asks the task to stop. The field is cleared later by the listener, for example
     * onCancelled reporting 3.
     */
    public void cancelDeviceIdTask() {
        DeviceIdTask task = authTask;
        if (task != null) {
            task.abort();
        }
    }

    /**
     * Both branches abort whatever fetchTask holds, whichever start method set it.
     */
    public void cancelPmcInfoTask() {
        if (!connected) {
            ApiRequestTask task = fetchTask;
            if (task != null) {
                task.abort();
                return;
            }
        } else {
            ApiRequestTask task = fetchTask;
            if (task != null) {
                task.abort();
            }
        }
    }

    public void cancelDiskCheck() {
        ApiRequestTask task = deviceListTask;
        if (task != null) {
            task.abort();
        }
    }

    public void cancelDestinationInfo() {
        ApiRequestTask task = statusTask;
        if (task != null) {
            task.abort();
        }
    }

    public void cancelAdFetch() {
        AdFetchTask task = serverTask;
        if (task != null) {
            task.abort();
        }
    }

    /**
     * Cancels only the connected-path pairing task; connectTask is not touched.
     */
    public void cancelPairing() {
        ApiRequestTask task = getDeviceListTask;
        if (task != null) {
            task.abort();
        }
    }

    public void startPairingDelete(PairingDeleteCallback callback, ArrayList<String> ids, String deviceName) {
        if (pushTask != null) {
            return;
        }
        pairingDeleteCallback = callback;
        (pushTask = new PairingDelete(context, pairingDeleteListener, ids, null))
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }

    public void startDefaultSetup(SetupCallback callback) {
        // Ignored while a default setup is running; startSetup's task is not checked.
        if (setPushTask != null) {
            return;
        }
        setupCallback = callback;
        // deviceId is sent as null, and the chained assignment gives deviceName, model, version
        // and option the same ApiConstants.DEFAULT_VALUE.
        String value;
        (setPushTask = new SetupTask(context, setupListener, null, value = ApiConstants.DEFAULT_VALUE, value, value,
                value, null)).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }

    public CodeRequest startCodeRequest(String id, String mail, String type, CodeCallback callback) {
        CodeRequest task = new CodeRequest(context, id, mail, type, new CodeListener(), callback);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        return task;
    }

    public void checkNetwork(NetworkCheckCallback callback) {
        // The guard here is the callback field itself, which networkCheckListener clears when the
        // result arrives.
        if (networkCheckCallback != null) {
            return;
        }
        networkCheckCallback = callback;
        new NetworkCheckTask(networkCheckListener).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }

    public CodeVerifyRequest startCodeVerify(String id, String mail, String code, String type,
            CodeVerifyCallback callback) {
        CodeVerifyRequest task = new CodeVerifyRequest(context, id, mail, code, type, new CodeVerifyListener(),
                callback);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        return task;
    }

    public RecordedListRequest startRecordedListRequest(int offset, int limit, String deviceId, String sort,
            String genre, String keyword, String fromDate, String toDate, String channel, String status,
            String folder, String option, RecordedListCallback callback) {
        RecordedListRequest task = new RecordedListRequest(context, offset, limit, deviceId, sort, genre, keyword,
                fromDate, toDate, channel, status, folder, option, new ApiRequestTask.ApiCallback() {
                    @Override
                    public void onResult(int type, int detail, int requestId, ApiRequestTask.ApiResult apiResult,
                            Object state) {
                        RecordedListCallback target = (RecordedListCallback) state;
                        RecordedListRequest.Result result = (RecordedListRequest.Result) apiResult;
                        int resultCode;
                        String resultStatus;
                        String errorCode;
                        String errorMessage;
                        int total;
                        int count;
                        ArrayList<RecordingInfo> items;
                        // Same rules as the program search listener: type 1 reports 1 regardless
                        // of status.
                        if (type == 1) {
                            resultCode = 1;
                            resultStatus = result.status;
                            errorCode = result.errorCode;
                            errorMessage = result.errorMessage;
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

    /**
     * Acts only while connected; otherwise it returns and the callback is never called. The
     * advertising id is fetched first, and the auth request starts from that task's callback.
     */
    public void login(String id, String password, ResultCallback callback) {
        if (connected) {
            new AdvertisingIdTask(context, advertisingId -> startWithCallback(id, password, callback, advertisingId))
                    .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
        }
    }

    public UserStatusRequest startUserStatusRequest(String userId, UserStatusCallback callback) {
        UserStatusRequest task = new UserStatusRequest(context, userId, new ApiRequestTask.ApiCallback() {
            @Override
            public void onResult(int type, int detail, int requestId, ApiRequestTask.ApiResult apiResult, Object state) {
                UserStatusCallback target = (UserStatusCallback) state;
                UserStatusRequest.Result result = (UserStatusRequest.Result) apiResult;
                if (type == 1) {
                    target.onResult(1, result.userStatus);
                } else if (type == 3) {
                    target.onResult(3, null);
                } else {
                    target.onResult(2, null);
                }
            }
        }, callback);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        return task;
    }

    /**
     * Builds a new loader on each call and calls it directly, not through an AsyncTask.
     */
    public ServerSetting.Entry loadServerSetting() {
        return new ServerSettingLoader().load(context);
    }

    public void startDeviceIdTask(DeviceIdCallback callback) {
        if (authTask != null) {
            return;
        }
        deviceIdCallback = callback;
        (authTask = new DeviceIdTask(context, deviceIdListener)).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
                new String[0]);
    }

    public void startDeviceIdLookup(String deviceId, ProgressCallback callback) {
        // resultCallback is set before the guard check. A call made while a lookup runs does not
        // send its own request, but it becomes the caller that receives the running lookup's
        // result.
        resultCallback = callback;
        // The offline path wraps the single id in a one-entry list for PmcInfoPassTask and shares
        // fetchTask with startPmcInfoRequest. The connected path uses PadInfoPassTask and
        // uploadTask.
        if (!connected) {
            if (fetchTask != null) {
                return;
            }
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

    public DimoraPolicyRequest startDimoraPolicyRequest(ConnectCallback callback) {
        DimoraPolicyRequest task = new DimoraPolicyRequest(context,
                (type, detail, requestId, apiResult, state) -> dispatchConnectResult(callback, type, detail, requestId,
                        apiResult, state), callback);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        return task;
    }

    public void startDiskCheck(DiskCheckCallback callback, String deviceId) {
        // Set before the guard check. A call made during a running check sends nothing, but that
        // check then reports to this callback.
        diskCheckCallback = callback;
        if (deviceListTask != null) {
            return;
        }
        (deviceListTask = new DiskCheckTask(context, diskCheckListener, deviceId, null))
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }

    public void startDestinationInfo(DestinationCallback callback) {
        if (statusTask != null) {
            return;
        }
        destinationCallback = callback;
        (statusTask = new DestinationInfoRequest(context, destinationListener, null))
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }

    public void startAdFetch(AdCallback callback, String adId) {
        // Set before the guard check, as in startDiskCheck. A call made during a running fetch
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
     * onReady reads katanaCallback when it fires, so the latest caller is the one notified.
     */
    public void prepareKatana(KatanaCallback callback) {
        katanaCallback = callback;
        if (!connected) {
            callback.onComplete();
        } else {
            if (katanaSession == null) {
                (katanaSession = new KatanaSession(context)).prepare();
            }
            KatanaSession.Listener listener = new KatanaSession.Listener() {
                @Override
                public void onReady() {
                    katanaCallback.onComplete();
                }
            };
            katanaSession.setListener(listener);
            katanaSession.connect();
        }
    }

    public AccountInfoRequest startAccountInfoRequest(String accountId, AccountInfoCallback callback) {
        AccountInfoRequest task = new AccountInfoRequest(context, accountId, new ApiRequestTask.ApiCallback() {
            @Override
            public void onResult(int type, int detail, int requestId, ApiRequestTask.ApiResult apiResult, Object state) {
                AccountInfoCallback target = (AccountInfoCallback) state;
                AccountInfoRequest.Result result = (AccountInfoRequest.Result) apiResult;
                int resultCode;
                String status;
                String errorCode;
                String errorMessage;
                String account;
                boolean premium;
                boolean verified;
                // Type 1 reports 1 regardless of status. On failure both flags are false, which
                // cannot be told apart from a real false without checking resultCode.
                if (type == 1) {
                    resultCode = 1;
                    status = result.status;
                    errorCode = result.errorCode;
                    errorMessage = result.errorMessage;
                    account = result.accountId;
                    premium = result.premium;
                    verified = result.verified;
                } else {
                    resultCode = type == 3 ? 3 : 2;
                    status = null;
                    errorCode = null;
                    errorMessage = null;
                    account = null;
                    premium = false;
                    verified = false;
                }
                target.onResult(resultCode, status, errorCode, errorMessage, account, premium, verified);
            }
        }, callback);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        return task;
    }

    /**
     * Offline, this sends MemberInfoRequest, which may be followed by a PMC request (see
     * memberInfoListener). Connected, it registers after fetching the advertising id. nickname is
     * used only on the connected path. Neither path has a guard field; the callback travels as
     * state.
     */
    public void startMemberRequest(String userId, String password, String nickname, MemberCallback callback) {
        if (!connected) {
            new MemberInfoRequest(this.context, userId, password, memberInfoListener, callback)
                    .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        } else {
            new AdvertisingIdTask(this.context, new AdvertisingIdTask.AdvertisingIdCallback() {
                @Override
                public void onResult(String advertisingId) {
                    new MemberRegisterRequest(context, userId, password, nickname, advertisingId,
                            memberRegisterListener, callback).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
                }
            }).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
        }
    }

    /**
     * state must be a MemberCallback, because pmcListListener casts it to one. Ignored while
     * fetchTask is set, including by an offline startDeviceIdLookup.
     */
    public void startPmcInfoRequest(ArrayList<DeviceEntry> devices, Object state) {
        if (fetchTask != null) {
            return;
        }
        (fetchTask = new PmcInfoPassTask(context, devices, pmcListListener, state))
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }

    public TitleListRequest startTitleListRequest(String deviceId, String folder, int offset, int limit, String sort,
            String fromDate, String toDate, TitleListCallback callback) {
        TitleListRequest task = new TitleListRequest(context, deviceId, folder, offset, limit, sort, fromDate, toDate,
                new TitleListListener(), callback);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        return task;
    }

    public void startTokenRequest(TokenCallback callback, String code) {
        new TokenRequest(context, code, tokenListener, callback).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
                new String[0]);
    }

    public void startRvAuth(RvAuthCallback callback) {
        new AdvertisingIdTask(this.context, new AdvertisingIdTask.AdvertisingIdCallback() {
            @Override
            public void onResult(String advertisingId) {
                // The callback is stored only once the advertising id arrives, and before the
                // guard check. If an RvAuthRequest is already running, the newer callback takes
                // over its result and no second request starts.
                rvAuthCallback = callback;
                if (getEntryHandler != null) {
                    return;
                }
                getEntryHandler = new RvAuthRequest(context, advertisingId, rvAuthListener, null);
                getEntryHandler.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
            }
        }).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
    }

    public void startDeviceListRequest(EntryCallback callback) {
        // Offline, this answers synchronously from the registered devices: code 1, with an empty
        // list when none are registered. No request is made and deviceTask is not checked.
        if (!connected) {
            entryCallback = callback;
            ArrayList<DeviceEntry> devices = new ArrayList<>();
            ArrayList<RegisteredDevice> registered = ((MOJApplication) context).getRegisteredDevices();
            if (registered != null && registered.size() != 0) {
                for (int i = 0; i < registered.size(); i++) {
                    DeviceEntry entry = new DeviceEntry();
                    entry.deviceId = registered.get(i).info.getDeviceId();
                    devices.add(entry);
                }
            }
            entryCallback.onResult(1, null, null, devices);
            entryCallback = null;
        } else {
            if (deviceTask != null) {
                return;
            }
            entryCallback = callback;
            (deviceTask = new PairingReferRequest(context, pairingReferListener, null))
                    .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        }
    }

    public ApiRequestTask startDeviceStateRequest(DeviceStateCallback callback, String deviceId, String state,
            boolean forced) {
        DeviceStateRequest task = new DeviceStateRequest(context, deviceId, state, forced, new DeviceStateListener(),
                callback);
        // Thread pool as well, so a device-state change is not queued behind list requests.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        return task;
    }

    public ApiRequestTask startReservationRequest(String deviceId, String body, ReservationCallback callback) {
        ReservationRequest task = new ReservationRequest(context, deviceId, body, new ReservationListener(), callback);
        // Thread pool as well; it may overlap the other requests.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        return task;
    }

    public ReservationListRequest startReservationListRequest(int offset, int limit, String deviceId, String sort,
            String genre, String keyword, String fromDate, String toDate, String channel, String status,
            String folder, String option, String quality, String destination, ReservationListCallback callback) {
        ReservationListRequest task = new ReservationListRequest(context, offset, limit, deviceId, sort, genre,
                keyword, fromDate, toDate, channel, status, folder, option, quality, destination,
                new ReservationListListener(), callback);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        return task;
    }

    public ProgramListRequest startProgramListRequest(int offset, int limit, String channel, String fromDate,
            String toDate, ProgramListCallback callback) {
        ProgramListRequest task = new ProgramListRequest(context, offset, limit, channel, fromDate, toDate,
                new ApiRequestTask.ApiCallback() {
                    @Override
                    public void onResult(int type, int detail, int requestId, ApiRequestTask.ApiResult apiResult,
                            Object state) {
                        ProgramListCallback target = (ProgramListCallback) state;
                        ProgramListRequest.Result result = (ProgramListRequest.Result) apiResult;
                        int resultCode;
                        String status;
                        String errorCode;
                        String errorMessage;
                        int total;
                        int count;
                        ArrayList<ScheduleEntry> items;
                        // Same rules as the program search listener: type 1 reports 1 regardless
                        // of status.
                        if (type == 1) {
                            resultCode = 1;
                            status = result.status;
                            errorCode = result.errorCode;
                            errorMessage = result.errorMessage;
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
                        target.onResult(resultCode, status, errorCode, errorMessage, total, count, items);
                    }
                }, callback);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        return task;
    }

    public ChannelListRequest startChannelListRequest(ChannelListCallback callback) {
        ChannelListRequest task = new ChannelListRequest(context, new ApiRequestTask.ApiCallback() {
            @Override
            public void onResult(int type, int detail, int requestId, ApiRequestTask.ApiResult apiResult, Object state) {
                ChannelListCallback target = (ChannelListCallback) state;
                ChannelListRequest.Result result = (ChannelListRequest.Result) apiResult;
                int resultCode;
                String errorCode;
                String errorMessage;
                String version;
                ArrayList<CategoryInfo> channels;
                // Type 1 reports 1 regardless of any error fields in the reply; any type other
                // than 3 reports 2.
                if (type == 1) {
                    resultCode = 1;
                    errorCode = result.errorCode;
                    errorMessage = result.errorMessage;
                    version = result.version;
                    channels = result.channels;
                } else {
                    resultCode = type == 3 ? 3 : 2;
                    errorCode = null;
                    errorMessage = null;
                    version = null;
                    channels = null;
                }
                target.onResult(resultCode, errorCode, errorMessage, version, channels);
            }
        }, callback);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        return task;
    }

    public TermsRequest startTermsRequest(TermsCallback callback) {
        TermsRequest task = new TermsRequest(context, new ApiRequestTask.ApiCallback() {
            @Override
            public void onResult(int type, int detail, int requestId, ApiRequestTask.ApiResult apiResult, Object state) {
                TermsCallback target = (TermsCallback) state;
                TermsRequest.Result result = (TermsRequest.Result) apiResult;
                if (type == 1) {
                    target.onResult(1, result.text);
                } else if (type == 3) {
                    target.onResult(3, null);
                } else {
                    target.onResult(2, null);
                }
            }
        }, callback);
        // Thread pool as well; it may overlap the other requests.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        return task;
    }

    /**
     * Returns what RequestFactory builds; this method starts no task.
     */
    public RequestFactory.Request createRequest(String path, String deviceId, String channel, String keyword,
            int offset, int limit, String fromDate, String toDate) {
        return new RequestFactory().createRequest(context, path, deviceId, channel, keyword, offset, limit, fromDate,
                toDate);
    }

    public RequestFactory.Request createRequestWithKeys(String path, String deviceId, String channel, String keyword,
            String fromDate, String toDate, String option) {
        return new RequestFactory().createRequestWithKeys(context, path, deviceId, channel, keyword, fromDate, toDate,
                option);
    }

    public ApiRequestTask startRankingRequest(String genre, int offset, int limit, String fromDate, String toDate,
            RankingCallback callback) {
        RankingRequest task = new RankingRequest(context, new RankingListener(), genre, offset, limit, fromDate, toDate,
                callback);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        return task;
    }

    public TrialPolicyRequest startTrialPolicyRequest(PolicyCallback callback) {
        TrialPolicyRequest task = new TrialPolicyRequest(context,
                (type, detail, requestId, apiResult, state) -> dispatchResult(callback, type, detail, requestId,
                        apiResult, state), callback);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        return task;
    }

    public interface PolicyCallback {
        void onResult(int resultCode, String policy);
    }

    public interface ConnectCallback {
        void onResult(int resultCode, String policy);
    }

    public interface TermsCallback {
        void onResult(int resultCode, String text);
    }

    public interface RecordCallback {
        void onResult(int resultCode, String status, String errorCode, String errorMessage, int count, int total,
                ArrayList<ContentDetail> items);
    }

    public interface KeywordSearchCallback {
        void onResult(int resultCode, String status, String errorCode, String errorMessage, int count,
                ArrayList<SceneInfo> items);
    }

    public interface RecordedListCallback {
        void onResult(int resultCode, String status, String errorCode, String errorMessage, int total, int count,
                ArrayList<RecordingInfo> items);
    }

    public interface ChannelListCallback {
        void onResult(int resultCode, String errorCode, String errorMessage, String version,
                ArrayList<CategoryInfo> channels);
    }

    public interface UserStatusCallback {
        void onResult(int resultCode, String userStatus);
    }

    public interface SettingCallback {
        void onResult(int resultCode, String status, String errorCode, String errorMessage);
    }

    public interface AccountInfoCallback {
        void onResult(int resultCode, String status, String errorCode, String errorMessage, String accountId,
                boolean premium, boolean verified);
    }

    private class JsonApiListener implements ApiRequestTask.ApiCallback {
        @Override
        public void onResult(int type, int detail, int requestId, ApiRequestTask.ApiResult apiResult, Object state) {
            JsonApiCallback callback = (JsonApiCallback) state;
            JsonApiRequest.Result result = (JsonApiRequest.Result) apiResult;
            if (type == 1) {
                callback.onResult(1, result.json);
            } else if (type == 3) {
                callback.onResult(3, null);
            } else {
                callback.onResult(2, null);
            }
        }
    }

    public interface JsonApiCallback {
        void onResult(int resultCode, JSONObject json);
    }

    private class CodeListener implements ApiRequestTask.ApiCallback {
        @Override
        public void onResult(int type, int detail, int requestId, ApiRequestTask.ApiResult apiResult, Object state) {
            CodeCallback callback = (CodeCallback) state;
            CodeRequest.Result result = (CodeRequest.Result) apiResult;
            int resultCode;
            String status;
            String errorCode;
            String errorMessage;
            String code;
            if (type == 1) {
                // Unlike the list listeners, a non-OK status reports 2 here, but status is passed
                // on in both cases.
                if (result.status.equals("OK")) {
                    resultCode = 1;
                    status = result.status;
                    errorCode = null;
                    errorMessage = null;
                    code = result.code;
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

    public interface CodeCallback {
        void onResult(int resultCode, String status, String errorCode, String errorMessage, String code);
    }

    private class CodeVerifyListener implements ApiRequestTask.ApiCallback {
        @Override
        public void onResult(int type, int detail, int requestId, ApiRequestTask.ApiResult apiResult, Object state) {
            CodeVerifyCallback callback = (CodeVerifyCallback) state;
            CodeVerifyRequest.Result result = (CodeVerifyRequest.Result) apiResult;
            int resultCode;
            String status;
            String errorCode;
            String errorMessage;
            String code;
            if (type == 1) {
                // Same rules as CodeListener.
                if (result.status.equals("OK")) {
                    resultCode = 1;
                    status = result.status;
                    errorCode = null;
                    errorMessage = null;
                    code = result.code;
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

    public interface CodeVerifyCallback {
        void onResult(int resultCode, String status, String errorCode, String errorMessage, String code);
    }

    private class ReservationListListener implements ApiRequestTask.ApiCallback {
        @Override
        public void onResult(int type, int detail, int requestId, ApiRequestTask.ApiResult apiResult, Object state) {
            ReservationListCallback callback = (ReservationListCallback) state;
            ReservationListRequest.Result result = (ReservationListRequest.Result) apiResult;
            int resultCode;
            String status;
            String errorCode;
            String errorMessage;
            int total;
            int count;
            ArrayList<RecordingInfo> items;
            // Type 1 reports 1 regardless of status; other types report 3 or 2 with zero counts.
            if (type == 1) {
                resultCode = 1;
                status = result.status;
                errorCode = result.errorCode;
                errorMessage = result.errorMessage;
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
            callback.onResult(resultCode, status, errorCode, errorMessage, total, count, items);
        }
    }

    public interface ReservationListCallback {
        void onResult(int resultCode, String status, String errorCode, String errorMessage, int total, int count,
                ArrayList<RecordingInfo> items);
    }

    public interface ProgramListCallback {
        void onResult(int resultCode, String status, String errorCode, String errorMessage, int total, int count,
                ArrayList<ScheduleEntry> items);
    }

    private class TitleListListener implements ApiRequestTask.ApiCallback {
        @Override
        public void onResult(int type, int detail, int requestId, ApiRequestTask.ApiResult apiResult, Object state) {
            TitleListCallback callback = (TitleListCallback) state;
            TitleListRequest.Result result = (TitleListRequest.Result) apiResult;
            int resultCode;
            String status;
            String errorCode;
            String errorMessage;
            int count;
            int page;
            int total;
            ArrayList<ScheduleEntry> schedules;
            ArrayList<RecordingInfo> recordings;
            // Type 1 reports 1 regardless of status. Failures zero count, page and total and null
            // both lists.
            if (type == 1) {
                resultCode = 1;
                status = result.status;
                errorCode = result.errorCode;
                errorMessage = result.errorMessage;
                count = result.count;
                page = result.page;
                total = result.total;
                schedules = result.schedules;
                recordings = result.recordings;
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
            callback.onResult(resultCode, status, errorCode, errorMessage, count, page, total, schedules, recordings);
        }
    }

    public interface TitleListCallback {
        void onResult(int resultCode, String status, String errorCode, String errorMessage, int count, int page,
                int total, ArrayList<ScheduleEntry> schedules, ArrayList<RecordingInfo> recordings);
    }

    private class NotificationSettingListener implements ApiRequestTask.ApiCallback {
        @Override
        public void onResult(int type, int detail, int requestId, ApiRequestTask.ApiResult apiResult, Object state) {
            NotificationSettingCallback callback = (NotificationSettingCallback) state;
            NotificationSettingRequest.Result result = (NotificationSettingRequest.Result) apiResult;
            if (type == 1) {
                if (result.status.equals("OK")) {
                    callback.onResult(1, null, null);
                } else {
                    callback.onResult(2, result.errorCode, result.errorMessage);
                }
            } else {
                // Every type other than 1, type 3 included, reports 2.
                callback.onResult(2, null, null);
            }
        }
    }

    public interface NotificationSettingCallback {
        void onResult(int resultCode, String errorCode, String errorMessage);
    }

    private class RankingListener implements ApiRequestTask.ApiCallback {
        @Override
        public void onResult(int type, int detail, int requestId, ApiRequestTask.ApiResult apiResult, Object state) {
            RankingCallback callback = (RankingCallback) state;
            RankingRequest.Result result = (RankingRequest.Result) apiResult;
            int resultCode;
            String status;
            String errorCode;
            String errorMessage;
            int count;
            int total;
            ArrayList<TrackSet> items;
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
                    // Types beyond 3 return without a callback.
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
            callback.onResult(resultCode, status, errorCode, errorMessage, count, total, items);
        }
    }

    public interface RankingCallback {
        void onResult(int resultCode, String status, String errorCode, String errorMessage, int count, int total,
                ArrayList<TrackSet> items);
    }

    private class PlayHistoryDeleteListener implements ApiRequestTask.ApiCallback {
        @Override
        public void onResult(int type, int detail, int requestId, ApiRequestTask.ApiResult apiResult, Object state) {
            DeleteCallback callback = (DeleteCallback) state;
            PlayHistoryDelete.Result result = (PlayHistoryDelete.Result) apiResult;
            // resultCode stays 1 for an OK reply and becomes 3 for type 3; both reach the single
            // call at the end. Types beyond 3 report nothing.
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

    private class PlayHistoryListener implements ApiRequestTask.ApiCallback {
        @Override
        public void onResult(int type, int detail, int requestId, ApiRequestTask.ApiResult apiResult, Object state) {
            EntryCallback2 callback = (EntryCallback2) state;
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
                    // Types beyond 3 return without a callback.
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

    public interface EntryCallback2 {
        void onResult(int resultCode, String status, String errorCode, String errorMessage,
                ArrayList<PlayHistoryRecord> items);
    }

    private class WatchLaterDeleteListener implements ApiRequestTask.ApiCallback {
        @Override
        public void onResult(int type, int detail, int requestId, ApiRequestTask.ApiResult apiResult, Object state) {
            WatchLaterRemoveCallback callback = (WatchLaterRemoveCallback) state;
            WatchLaterDelete.Result result = (WatchLaterDelete.Result) apiResult;
            // Same flow as PlayHistoryDeleteListener.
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

    private class StatusListener implements ApiRequestTask.ApiCallback {
        @Override
        public void onResult(int type, int detail, int requestId, ApiRequestTask.ApiResult apiResult, Object state) {
            StatusCallback callback = (StatusCallback) state;
            StatusRequest.Result result = (StatusRequest.Result) apiResult;
            if (type == 1) {
                callback.onResult(1, result.json);
            } else {
                // Starts at 2 for type 2 and becomes 3 for type 3; any other type returns before
                // the call. The content, device, reservation and device-state listeners below
                // follow the same pattern.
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

    public interface StatusCallback {
        void onResult(int resultCode, JSONObject json);
    }

    public interface KatanaCallback {
        void onComplete();
    }

    public interface DiskCheckCallback {
        void onResult(int resultCode, String errorCode, String errorMessage, ArrayList<DiskInfo> disks);
    }

    /**
     * Only 1 or 2 is ever passed.
     */
    public interface NetworkCheckCallback {
        void onResult(int resultCode);
    }

    public interface TokenCallback {
        void onResult(int resultCode, String errorCode, String errorMessage, String token, String tokenExpires);
    }

    public interface AdCallback {
        void onResult(int resultCode, String adKey, String adValue);
    }

    private class ContentInfoListener implements ApiRequestTask.ApiCallback {
        @Override
        public void onResult(int type, int detail, int requestId, ApiRequestTask.ApiResult apiResult, Object state) {
            ContentInfoCallback callback = (ContentInfoCallback) state;
            ContentInfoRequest.Result result = (ContentInfoRequest.Result) apiResult;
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

    public interface ContentInfoCallback {
        void onResult(int resultCode, JSONObject json);
    }

    private class DeviceInfoListener implements ApiRequestTask.ApiCallback {
        @Override
        public void onResult(int type, int detail, int requestId, ApiRequestTask.ApiResult apiResult, Object state) {
            RecordingCallback callback = (RecordingCallback) state;
            DeviceInfoRequest.Result result = (DeviceInfoRequest.Result) apiResult;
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

    public interface RecordingCallback {
        void onResult(int resultCode, JSONObject json);
    }

    private class ReservationListener implements ApiRequestTask.ApiCallback {
        @Override
        public void onResult(int type, int detail, int requestId, ApiRequestTask.ApiResult apiResult, Object state) {
            ReservationCallback callback = (ReservationCallback) state;
            ReservationRequest.Result result = (ReservationRequest.Result) apiResult;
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

    public interface ReservationCallback {
        void onResult(int resultCode, JSONObject json);
    }

    private class DeviceStateListener implements ApiRequestTask.ApiCallback {
        @Override
        public void onResult(int type, int detail, int requestId, ApiRequestTask.ApiResult apiResult, Object state) {
            DeviceStateCallback callback = (DeviceStateCallback) state;
            DeviceStateRequest.Result result = (DeviceStateRequest.Result) apiResult;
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

    public interface DeviceStateCallback {
        void onResult(int resultCode, JSONObject json);
    }

    public interface RegisterCallback {
        void onResult(int resultCode, String errorCode, String errorMessage);
    }

    private class ReportListener implements ApiRequestTask.ApiCallback {
        @Override
        public void onResult(int type, int detail, int requestId, ApiRequestTask.ApiResult apiResult, Object state) {
            ReportCallback callback = (ReportCallback) state;
            // A null ReportCallback is accepted, and the result is then dropped.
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

    public interface ReportCallback {
        void onResult(int resultCode, JSONObject json);
    }

    public interface PairingDeleteCallback {
        void onResult(int resultCode, String errorCode, String errorMessage);
    }

    /**
     * setupKey is set only on success; errors carry the server's code and message.
     */
    public interface SetupCallback {
        void onResult(int resultCode, String errorCode, String errorMessage, String setupKey);
    }

    /**
     * On failure, devices is an empty list rather than null.
     */
    public interface EntryCallback {
        void onResult(int resultCode, String errorCode, String errorMessage, ArrayList<DeviceEntry> devices);
    }

    /**
     * value is the pairing id only after a successful PairingRequest; otherwise it is null.
     */
    public interface SimpleCallback {
        void onResult(int resultCode, String value);
    }

    public interface RvAuthCallback {
        void onResult(int resultCode, String errorCode, String errorMessage, ArrayList<DeviceEntry> devices,
                String authKey);
    }

    /**
     * sessionId, devices and machineIds are filled only on the offline path with registered
     * devices, and accessKey only by a successful registration. count and deviceId are null in
     * every call made by this class.
     */
    public interface MemberCallback {
        void onResult(int resultCode, String errorCode, String errorMessage, String sessionId, Integer count,
                ArrayList<DeviceEntry> devices, String deviceId, ArrayList<String> machineIds, String accessKey);
    }

    /**
     * On success, userStatus carries the raw user status and both error fields are null. value is
     * always null from this class.
     */
    public interface ResultCallback {
        void onResult(int resultCode, String errorCode, String errorMessage, String value, String userStatus);
    }

    /**
     * Success is 0 here, unlike the other callbacks, where 1 is success. See padInfoListener for
     * the full code table.
     */
    public interface ProgressCallback {
        void onResult(int resultCode, int requestId, String deviceId, String data);
    }

    /**
     * On a server error, first is the message and second the code.
     */
    public interface DestinationCallback {
        void onResult(int resultCode, String first, String second);
    }

    /**
     * 1 success, 2 failure, 3 cancelled.
     */
    public interface DeviceIdCallback {
        void onResult(int resultCode);
    }
}
