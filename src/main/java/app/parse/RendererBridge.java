/*
 * Translates calls from a page into work on the app's renderer layer and builds the reply maps the
 * page expects. A call arrives as a ConnectionState; dispatchMethod picks a handler by its
 * _methodName. Each handler either works locally, forwards to the Controller supplied by the host,
 * or goes through the DmrController held by the MOJApplication. Replies carry _outputFunc, result
 * and reason keys. They are either returned from the handler or sent later through
 * Controller.replyCallback, in which case the handler returns null. The appExit, watchStatus and
 * reloadWithNewOnetimekey calls store their callback names in fields so that a later call can
 * answer them, until reset clears those fields.
 */
package app.parse;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zennolor.avc.diga.main.MOJApplication;

import dmr.control.DmrController;
import app.device2.DeviceRecord;
import app.ui.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Holds no renderer state of its own beyond the pending callback names and one info listener.
 * Every DmrController call is made on the instance fetched from the application context at the
 * time of the call.
 */
public class RendererBridge {
    /**
     * Used to reach the MOJApplication, and with it the DmrController, renderer lookups and
     * package info.
     */
    private Context context;
    private Activity activity;
    /**
     * Receives forwarded calls and every asynchronous reply. Most handlers dereference it without
     * a check, so it must be non-null.
     */
    private Controller controller;
    /**
     * The _outputFunc of the last appExit call that was not a logout. It lets getAppExitSuccess
     * and getAppExitResult answer later. It is null when no exit is pending.
     */
    private String appExitFunc = null;
    /**
     * The callback, the status seen at registration and the device id stored by watchStatus.
     * buildWatchStatusResult reads all three, then clears them after it answers.
     */
    private String statusFunc = null;
    private String statusValue = null;
    private String deviceId = null;
    /**
     * Set by reloadWithNewOnetimekey and read by getReloadResult. Only reset clears it, so
     * repeated getReloadResult calls keep producing the same reply.
     */
    private String reloadFunc = null;
    /**
     * The last url seen by openWebBrowserApp, exposed through getUrl. It is overwritten on each
     * such call, including with null.
     */
    private String openUrl = null;
    /**
     * The single info-change listener currently registered with the DmrController. It is kept so
     * that it can be removed before it is replaced, and again on unset.
     */
    private DmrController.IdListener infoListener = null;

    /**
     * Host-side work the bridge cannot do itself: screens, players, takeout and transaction
     * handling, plus the outlet for asynchronous replies. Methods that return a map produce the
     * synchronous reply for the matching bridge call.
     */
    public static interface Controller {
        void clearTransactionError(ConnectionState request);
        void reloadKey();

        /**
         * The item is null when the request did not parse as a MediaItem. The returned map is
         * handed back unchanged as the bridge reply.
         */
        HashMap<String, Object> getThumbnailUrl(MediaItem item, ConnectionState request);
        /**
         * requests holds every element of the content list in order, while items holds only the
         * ones that parsed. The two lists can therefore differ in length, and startIndex is passed
         * through without being checked against either.
         */
        HashMap<String, Object> startTunerPlayer(ArrayList<MediaItem> items, ArrayList<ConnectionState> requests, int startIndex);

        void prepareRenderer();
        void setTakeoutListener(ConnectionState request);
        void setTransactionEventListener(ConnectionState request);
        void showMenu(ConnectionState request);
        void showEpg(ConnectionState request);
        void setKeyEvent(int keyType);
        boolean isKeyEventAllowed(int keyType, ConnectionState request);
        HashMap<String, Object> watchStatus(ConnectionState request);
        void showRecList(ConnectionState request);
        /**
         * Called with the parsed inner request, not the outer call. takeoutId is 0 when missing or
         * unparsable.
         */
        HashMap<String, Object> startPlayer(MediaItem item, ConnectionState request, int takeoutId);
        void showExportContentList(ConnectionState request);
        void showWatchLaterList(ConnectionState request);
        void updateWatchLaterList();
        void monitorTransaction(ConnectionState request);
        void setRendererScreen(int screenState, ConnectionState request);
        void showCrossSearch(ConnectionState request);
        void requestTakeout(ConnectionState request);
        void showAllExportContentList(ConnectionState request);
        void setMenuEventListener(ConnectionState request);
        HashMap<String, Object> searchTakeoutDB(ConnectionState request);
        void showMusicControl(ConnectionState request);
        void showDramaSeries(ConnectionState request);
        HashMap<String, Object> startDrag(MediaItem mediaItem, ConnectionState request);
        void showScreen(ConnectionState request);
        void getTakeoutInfo(ConnectionState request);

        /**
         * Called with a null callback for replies that name their target through _outputFunc. It
         * is called with a callback name for renderer info-change events, whose maps carry no
         * _outputFunc.
         */
        void replyCallback(String callback, HashMap<String, Object> result);

        HashMap<String, Object> getStatus(ConnectionState request);
    }

    /**
     * Turns a finished DmrController operation into a plain result and reason reply through
     * buildResultMap. The result object is ignored.
     */
    private class ReplyListener implements DmrController.Listener {
        @Override
        public void onFinished(ConnectionState request, int resultCode, Object result) {
            HashMap<String, Object> resultMap = buildResultMap(request, resultCode);
            controller.replyCallback(null, resultMap);

        }
    }

    /**
     * Adds playback state to the reply. The result object must be a DmrController.Result or null,
     * because the cast would fail on any other type.
     */
    private class StatusListener implements DmrController.Listener {

        @Override
        public void onFinished(ConnectionState request, int resultCode, Object result) {
            // A null result passes the cast, and buildStatusResult then returns only the result
            // and reason keys.
            DmrController.Result r = (DmrController.Result) result;
            HashMap<String, Object> resultMap = buildStatusResult(request, resultCode, r);
            controller.replyCallback(null, resultMap);
        }
    }

    /**
     * Used by startRenderer. On top of the mapped result and reason, the reply carries the
     * renderer's returned request as outputObject when there is one, and the capability value in
     * every case.
     */
    private class CapabilityListener implements DmrController.ResultListener {

        @Override
        public void onComplete(ConnectionState request, ConnectionState result, int resultCode,
                               int capability) {
            HashMap<String, Object> resultMap = buildResultMap(request, resultCode);
            if (result != null) {
                resultMap.put("outputObject", result.toJson());
            }
            resultMap.put("capability", capability);
            controller.replyCallback(null, resultMap);
        }
    }

    /**
     * The application context must be a MOJApplication, or the cast throws. The activity is handed
     * to the DmrController at once, so constructing a second bridge rebinds the controller to the
     * newer activity.
     */
    public RendererBridge(Context context, Activity activity, Controller controller) {

        this.context = context;
        this.activity = activity;
        this.controller = controller;
        MOJApplication app = (MOJApplication) context.getApplicationContext();
        app.getDmrController().setActivity(activity);
    }

    /**
     * Extends the result and reason reply with player fields when a Result is present. For
     * example, status 2, resultCode 120, arg1 30 and arg2 1 give state paused, currentPoint 120,
     * volume 30 and mute on.
     */
    public HashMap<String, Object> buildStatusResult(ConnectionState request, int resultCode, DmrController.Result result) {
        HashMap<String, Object> response = buildResultMap(request, resultCode);

        if (result != null) {
            String state = null;
            // Only 1 and 2 are told apart. Any other status, including 0 or a negative value, is
            // reported as stopped.
            if (result.status == 1)
                state = "playing";
            else if (result.status == 2)
                state = "paused";
            else
                state = "stopped";

            // The position comes from the Result object's own resultCode field, not from the
            // method's resultCode parameter. The volume is taken from arg1. Both are narrowed to
            // int.
            int pos = (int) result.resultCode;
            int volume = (int) result.arg1;
            String mute = null;
            // mute is set only for arg2 equal to 1 or 0. Any other value leaves the key out of the
            // reply entirely, while volume is always written.
            if (result.arg2 == 1)
                mute = "on";
            else if (result.arg2 == 0)
                mute = "off";
            response.put("state", state);
            response.put("currentPoint", pos);
            if (mute != null)
                response.put("mute", mute);
            response.put("volume", volume);
            // currentObjectId is copied from the Result's playState field as is.
            response.put("currentObjectId", result.playState);
        }
        return response;
    }

    /**
     * status is included only when result is exactly "success", and result must be non-null. A
     * non-null deviceId argument takes precedence over the request's deviceId16.
     */
    public HashMap<String, Object> buildStatusMap(String result, String status, String reason,
                                                  ConnectionState request, String deviceId) {
        // Builds a fresh map on each call, so callers can add keys without affecting other
        // replies.
        HashMap<String, Object> data = new HashMap<String, Object>();

        data.put("_outputFunc", request.getString("_outputFunc"));
        if (result.equals("success")) {
            data.put("status", status);
        }
        data.put("result", result);
        data.put("reason", reason);
        // An explicit device id wins. Otherwise the request's own deviceId16 is echoed, which may
        // itself be null.
        if (deviceId != null)
            data.put("deviceId16", deviceId);
        else
            data.put("deviceId16", request.getString("deviceId16"));
        return data;
    }

    // Maps a renderer result code to the bridge's result and reason strings.
    public HashMap<String, Object> buildResultMap(ConnectionState request, int result) {
        // These defaults cover every code without a case. For example, 10, 12 or -1 all yield
        // error with reason 3000000002.
        String resultStr = "error";
        String reason = "3000000002";

        // Only code 0 yields success, with reason 0000000000. Every listed nonzero code keeps the
        // result error and changes only the reason string; for example, 3 gives error with reason
        // 1000000002.
        switch (result) {
            case 0:
                resultStr = "success";
                reason = "0000000000";
                break;
            case 1:
                reason = "3000000006";
                break;
            case 2:
                reason = "3000000007";
                break;
            case 3:
                reason = "1000000002";
                break;
            case 4:
                reason = "3000000010";
                break;
            case 5:
                reason = "3000000008";
                break;
            case 6:
                reason = "3000000009";
                break;
            case 7:
                reason = "3000000011";
                break;
            case 8:
                reason = "3000000012";
                break;
            case 9:
                reason = "3500000001";
                break;
            case 11:
                reason = "3000000013";
                break;
        }

        // The reply has exactly three keys. Callers such as CapabilityListener and
        // buildStatusResult add their own fields to it afterwards.
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("_outputFunc", request.getString("_outputFunc"));
        map.put("result", resultStr);
        map.put("reason", reason);
        return map;
    }

    /**
     * Accepts exactly four status strings, and disconnect is one of them. A null status, or any
     * other value, makes watchStatus answer at once with an error instead of registering the
     * watch.
     */
    private static boolean isConnected(String status) {
        if (status == null) return false;
        if (status.equals("connected_home") || status.equals("connecting_p2p")
                || status.equals("connected_inet") || status.equals("disconnect"))
            return true;
        return false;
    }

    /**
     * Returns whatever openWebBrowserApp stored last. It is null before any such call, or when
     * that call had no url.
     */
    public String getUrl() {
        return openUrl;
    }

    public boolean isLogout(ConnectionState request) {
        // Only the exact string 1 counts. A missing logout key or any other value means no logout.
        if ("1".equals(request.getString("logout")))
            return true;
        return false;
    }

    public boolean isAppExit(ConnectionState request) {
        // The constant is compared first, so a request without _methodName yields false rather
        // than an exception.
        if ("appExit".equals(request.getString("_methodName")))
            return true;
        return false;
    }

    public boolean isOpenWebBrowser(ConnectionState request) {
        if ("openWebBrowserApp".equals(request.getString("_methodName")))
            return true;
        return false;
    }

    /**
     * Forwards the host's pause to the DmrController. resumeApp mirrors it with onResume.
     */
    public void pauseApp() {
        MOJApplication app = (MOJApplication) context.getApplicationContext();
        app.getDmrController().onPause();
    }

    public void resumeApp() {
        MOJApplication app = (MOJApplication) context.getApplicationContext();
        app.getDmrController().onResume();
    }

    /**
     * The error reply for a rejected key type, echoing keyType back. Its reason matches the one
     * buildResultMap gives for code 1.
     */
    public HashMap<String, Object> buildKeyTypeError(int keyType, ConnectionState request) {
        HashMap<String, Object> data = new HashMap<String, Object>();

        data.put("_outputFunc", request.getString("_outputFunc"));
        data.put("result", "error");
        data.put("reason", "3000000006");
        data.put("keyType", keyType);
        return data;
    }

    public HashMap<String, Object> buildKeyTypeSuccess(int keyType, ConnectionState request) {
        HashMap<String, Object> data = new HashMap<String, Object>();

        data.put("_outputFunc", request.getString("_outputFunc"));
        data.put("result", "success");
        data.put("reason", "0000000000");
        data.put("keyType", keyType);
        return data;
    }

    /**
     * Makes a control reply with no _outputFunc or reason. The request's JSON travels back as
     * outputObject instead.
     */
    public HashMap<String, Object> buildCtrlResult(ConnectionState request,
                                                   int responseCode, int ctrlType) {
        HashMap<String, Object> data = new HashMap<String, Object>();

        String result = (responseCode == 0) ? "success" : "error";
        data.put("result", result);
        // ctrlType is echoed only when it is 1 or 2. Any other value leaves the key out of the
        // reply.
        if (ctrlType == 1) {
            data.put("ctrlType", 1);
        } else if (ctrlType == 2) {
            data.put("ctrlType", 2);
        }
        data.put("outputObject", request.toJson());
        return data;
    }

    /**
     * Success adds playPoint as a string, for example 95 becomes "95". A null request is allowed
     * and simply drops outputObject.
     */
    public HashMap<String, Object> buildPlayResult(ConnectionState request,
                                                   boolean response, int playTime) {
        HashMap<String, Object> data = new HashMap<String, Object>();

        if (response) {
            data.put("result", "success");
            data.put("playPoint", String.valueOf(playTime));
        } else {
            data.put("result", "error");
        }
        if (request != null) {
            data.put("outputObject", request.toJson());
        }
        return data;
    }

    /**
     * Adds the current position on top of buildCtrlResult. The position is a string even on error,
     * for example playPoint "0" with result error.
     */
    public HashMap<String, Object> buildSeekResult(ConnectionState request,
                                                   int responseCode, int currPosition, int ctrlType) {
        HashMap<String, Object> data = buildCtrlResult(request, responseCode, ctrlType);

        data.put("playPoint", String.valueOf(currPosition));
        return data;
    }

    /**
     * Starts playback from the JSON held in inputObject. The call returns null when there is no
     * request or no inputObject, and it returns null after forwarding too, so any reply must come
     * from the controller.
     */
    public HashMap<String, Object> startPlayer(ConnectionState request) {
        if (request == null) return null;
        String mediaStr = request.getString("inputObject");
        if (mediaStr == null) return null;
        String takeoutIdStr = request.getString("takeoutId");
        int takeoutId = 0;
        // takeoutId parsing never throws. "12" gives 12, while a missing value, "" or "abc" all
        // give 0.
        if (takeoutIdStr == null || takeoutIdStr.isEmpty()) takeoutId = 0;
        else {
            try {
                takeoutId = Integer.parseInt(takeoutIdStr);
            } catch (Exception e) {
                takeoutId = 0;
            }
        }
        // The inputObject string is wrapped in its own ConnectionState, and that inner request is
        // what the controller receives.
        ConnectionState req = new ConnectionState(mediaStr);
        MediaItem item = new MediaItem();
        // A MediaItem that fails to parse the inner request's text is replaced by null. The
        // controller still receives the call with the inner request, so it must handle a null
        // item.
        if (!item.parse(req.toString()))
            item = null;
        controller.startPlayer(item, req, takeoutId);
        return null;
    }


    /**
     * Builds the startPlayer callback reply. _outputFunc is fixed to mojIf.startPlayer.onCallback
     * whatever the request carries, and a null request yields null.
     */
    public HashMap<String, Object> buildStartPlayerResult(boolean response, String reason, int currPosition, ConnectionState request) {
        if (request == null) return null;
        String outputFunc = request.getString("_outputFunc");
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("_outputFunc", "mojIf.startPlayer.onCallback");

        if (response) {
            data.put("result", "success");
            data.put("reason", "0000000000");
        } else {
            data.put("_outputFunc", "mojIf.startPlayer.onCallback");
            data.put("result", "error");
            data.put("reason", reason);
        }
        // Only requests that carry an advertisement key get resumePoint. Its playPoint is the
        // position as a string inside a JSON object, for example {"playPoint":"42"}.
        String advertisement = request.getString("advertisement");
        if (advertisement != null) {
            HashMap<String, String> playPoint = new HashMap<String, String>();
            playPoint.put("playPoint", String.valueOf(currPosition));
            data.put("resumePoint", AppUtils.toJsonObject(playPoint));
        }
        data.put("outputObject", request.toJson());
        return data;
    }


    /**
     * Answers a pending watchStatus once the status changes. With no pending watch it returns
     * null. On success with the same status that was registered, it also returns null and keeps
     * the watch, so a later call can still fire.
     */
    public HashMap<String, Object> buildWatchStatusResult(String result, String status, String reason) {
        if (statusValue == null || statusFunc == null) return null;
        HashMap<String, Object> map = new HashMap<String, Object>();

        map.put("_outputFunc", statusFunc);
        // For example, registering connected_home and then reporting connected_inet produces a
        // status reply. Reporting connected_home again yields null. Any non-success result replies
        // at once, without a status.
        if (result.equals("success")) {
            if (statusValue.equals(status)) return null;
            map.put("result", result);
            map.put("reason", reason);
            map.put("status", status);
        } else {
            map.put("result", result);
            map.put("reason", reason);
        }
        map.put("deviceId16", deviceId);

        // Clearing all three fields after a reply makes each watch answer at most once. A new
        // watchStatus call is needed before the next reply.
        statusValue = null;
        statusFunc = null;
        deviceId = null;
        return map;
    }


    /**
     * The reply comes wholly from the controller, so its shape and its _outputFunc are set there.
     */
    public HashMap<String, Object> getStatus(ConnectionState request) {
        HashMap<String, Object> data = new HashMap<String, Object>();

        data.put("_outputFunc", request.getString("_outputFunc"));
        return controller.getStatus(request);
    }


    /**
     * Gives a pending appExit an error reply with reason 3000000002. It returns null when no exit
     * is pending. appExitFunc is not cleared here, so a later success reply is still possible.
     */
    public HashMap<String, Object> getAppExitResult() {
        if (appExitFunc == null) return null;
        HashMap<String, Object> data = new HashMap<String, Object>();

        data.put("_outputFunc", appExitFunc);
        data.put("result", "error");
        data.put("reason", "3000000002");
        return data;
    }

    /**
     * Parses the whole request as a MediaItem, passing null when that fails, and hands both to the
     * controller, whose map is returned.
     */
    public HashMap<String, Object> getThumbnailUrl(ConnectionState request) {
        MediaItem item = new MediaItem();
        if (!item.parse(request.toString()))
            item = null;
        return controller.getThumbnailUrl(item, request);
    }

    /**
     * A null url marks failure and uses the reason supplied by the caller. Otherwise the reason is
     * 0000000000. The request's JSON is echoed as outputObject either way.
     */
    public HashMap<String, Object> buildUrlResult(String url, String reason, ConnectionState request) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("_outputFunc", request.getString("_outputFunc"));
        if (url == null) {
            map.put("result", "error");
            map.put("reason", reason);
        } else {
            map.put("result", "success");
            map.put("reason", "0000000000");
            map.put("url", url);
        }
        map.put("outputObject", request.toJson());
        return map;
    }

    /**
     * This matches buildStartPlayerResult except that outputObject holds the ConnectionState itself
     * rather than its toJson() form.
     */
    public HashMap<String, Object> buildStartPlayerResultRaw(boolean response, String reason, int currPosition, ConnectionState request) {
        if (request == null) return null;
        String outputFunc = request.getString("_outputFunc");
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("_outputFunc", "mojIf.startPlayer.onCallback");

        if (response) {
            data.put("result", "success");
            data.put("reason", "0000000000");
        } else {
            data.put("result", "error");
            data.put("reason", reason);
        }
        String advertisement = request.getString("advertisement");
        if (advertisement != null) {
            HashMap<String, String> playPoint = new HashMap<String, String>();
            playPoint.put("playPoint", String.valueOf(currPosition));
            data.put("resumePoint", AppUtils.toJsonObject(playPoint));
        }
        data.put("outputObject", request);
        return data;
    }

    /**
     * Returns null; any reply for this call comes from the controller.
     */
    public HashMap<String, Object> monitorTransaction(ConnectionState request) {
        controller.monitorTransaction(request);
        return null;
    }

    /**
     * startIndex is parsed before the try block. A missing or non-numeric value therefore throws
     * from here and reaches neither the list parsing nor the controller.
     */
    public HashMap<String, Object> startTunerPlayer(ConnectionState request) {
        if (request == null) return null;
        String idx = request.getString("startIndex");
        int index = Integer.parseInt(idx);
        ArrayList<MediaItem> mediaItems = new ArrayList<MediaItem>();
        ArrayList<ConnectionState> requests = new ArrayList<ConnectionState>();

        // A malformed contentObjectList is caught, logged and ignored. The controller is still
        // called with whatever elements were added before the failure, which may be none.
        try {
            String mediaListStr = request.getString("contentObjectList");
            JSONArray array = new JSONArray(mediaListStr);
            for (int i = 0; i < array.length(); ++i) {
                // Each array element must be a string holding a request's JSON. For example, with
                // three elements where only the second fails to parse as a MediaItem, requests has
                // 3 entries and mediaItems has 2.
                ConnectionState req = new ConnectionState(array.getString(i));
                requests.add(req);
                MediaItem item = new MediaItem();
                if (item.parse(req.toString()))
                    mediaItems.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        controller.startTunerPlayer(mediaItems, requests, index);
        return null;
    }

    /**
     * Answers success as soon as the controller has been called, whatever the drag does. A request
     * that does not parse as a MediaItem reaches the controller as a null item.
     */
    public HashMap<String, Object> startDrag(ConnectionState request) {
        MediaItem item = new MediaItem();
        if (!item.parse(request.toString()))
            item = null;
        controller.startDrag(item, request);
        HashMap<String, Object> data = new HashMap<String, Object>();

        data.put("_outputFunc", request.getString("_outputFunc"));
        data.put("result", "success");
        data.put("reason", "0000000000");
        return data;
    }

    /**
     * The protocol version is the constant 3. appVersion is the installed package's versionName. A
     * failed package lookup gives an error with reason 3000000002 and no appVersion.
     */
    public HashMap<String, Object> appInit(ConnectionState request) {
        HashMap<String, Object> data = new HashMap<String, Object>();

        data.put("_outputFunc", request.getString("_outputFunc"));
        data.put("version", 3);
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (packageInfo != null) {
                data.put("appVersion", packageInfo.versionName);
                data.put("result", "success");
                data.put("reason", "0000000000");
            } else {
                data.put("result", "error");
                data.put("reason", "3000000002");

            }
        } catch (PackageManager.NameNotFoundException e) {
            data.put("result", "error");
            data.put("reason", "3000000002");
            e.printStackTrace();
        }
        return data;
    }

    /**
     * A logout exit returns null and stores nothing, so neither getAppExitSuccess nor
     * getAppExitResult will answer it. Any other exit stores its callback for them and answers
     * success right away.
     */
    public HashMap<String, Object> appExit(ConnectionState request) {
        if (isLogout(request)) return null;
        HashMap<String, Object> data = new HashMap<String, Object>();

        appExitFunc = request.getString("_outputFunc");
        data.put("_outputFunc", request.getString("_outputFunc"));
        data.put("result", "success");
        return data;
    }

    /**
     * Stores the callback before asking the controller to reload, so getReloadResult can answer it
     * later. Nothing is returned now.
     */
    public HashMap<String, Object> reloadWithNewOnetimekey(ConnectionState request) {
        reloadFunc = request.getString("_outputFunc");
        controller.reloadKey();
        return null;
    }

    /**
     * Answers a pending reload with an error and reason 3000000002. It returns null when no reload
     * was requested since the last reset.
     */
    public HashMap<String, Object> getReloadResult() {
        if (reloadFunc == null) return null;
        HashMap<String, Object> data = new HashMap<String, Object>();

        data.put("_outputFunc", reloadFunc);
        data.put("result", "error");
        data.put("reason", "3000000002");
        return data;
    }

    /**
     * Forgets the page callbacks stored for later replies (appExit, watchStatus and
     * reloadWithNewOnetimekey), so nothing is answered to a page that is gone.
     */
    public void reset() {
        appExitFunc = null;
        statusFunc = null;
        statusValue = null;
        deviceId = null;
        reloadFunc = null;
    }

    /**
     * Answers the pending appExit with success. It shares appExitFunc with getAppExitResult and
     * clears nothing, so only reset ends the pending exit.
     */
    public HashMap<String, Object> getAppExitSuccess() {
        if (appExitFunc == null) return null;
        HashMap<String, Object> data = new HashMap<String, Object>();

        data.put("_outputFunc", appExitFunc);
        data.put("result", "success");
        return data;
    }

    /**
     * The requested status is stored even when it is then rejected. A rejected watch keeps no
     * statusFunc, though, so buildWatchStatusResult still returns null for it.
     */
    public HashMap<String, Object> watchStatus(ConnectionState request) {
        HashMap<String, Object> map = new HashMap<String, Object>();

        statusValue = request.getString("status");
        // For example, a status of "idle" or null replies at once with error and reason
        // 1000000002, and the controller is not called.
        if (!isConnected(statusValue)) {
            map.put("_outputFunc", request.getString("_outputFunc"));
            map.put("result", "error");
            map.put("reason", "1000000002");
            map.put("deviceId16", request.getString("deviceId16"));
            return map;
        }

        // Stores the callback and device first, so buildWatchStatusResult can answer even if the
        // controller's own reply comes later. The controller's map is returned as the immediate
        // reply.
        statusFunc = request.getString("_outputFunc");
        deviceId = request.getString("deviceId16");
        return controller.watchStatus(request);
    }

    /**
     * Answers success through replyCallback right after handing the call to the controller,
     * without waiting for the screen. Because that reply is already sent, it returns null. The
     * other show handlers follow the same pattern.
     */
    public HashMap<String, Object> showEpg(ConnectionState request) {
        controller.showEpg(request);
        replyWithResult(request, "success", "0000000000");
        return null;
    }

    /**
     * Unlike the other show handlers, this one sends no reply of its own.
     */
    public HashMap<String, Object> showScreen(ConnectionState request) {
        controller.showScreen(request);
        return null;
    }

    public HashMap<String, Object> showWatchLaterList(ConnectionState request) {
        controller.showWatchLaterList(request);
        replyWithResult(request, "success", "0000000000");
        return null;
    }

    /**
     * The success reply carries no _outputFunc, because this call takes no request.
     */
    public HashMap<String, Object> updateWatchLaterList() {
        HashMap<String, Object> data = new HashMap<String, Object>();
        controller.updateWatchLaterList();
        data.put("result", "success");
        data.put("reason", "0000000000");
        controller.replyCallback(null, data);
        return null;
    }

    public HashMap<String, Object> showRecList(ConnectionState request) {
        controller.showRecList(request);
        replyWithResult(request, "success", "0000000000");
        return null;
    }

    public HashMap<String, Object> showCrossSearch(ConnectionState request) {
        controller.showCrossSearch(request);
        replyWithResult(request, "success", "0000000000");
        return null;
    }

    public HashMap<String, Object> showDramaSeries(ConnectionState request) {
        controller.showDramaSeries(request);
        replyWithResult(request, "success", "0000000000");
        return null;
    }

    public HashMap<String, Object> showExportContentList(ConnectionState request) {
        controller.showExportContentList(request);
        replyWithResult(request, "success", "0000000000");
        return null;
    }

    public HashMap<String, Object> showAllExportContentList(ConnectionState request) {
        controller.showAllExportContentList(request);
        replyWithResult(request, "success", "0000000000");
        return null;
    }

    public HashMap<String, Object> showMusicControl(ConnectionState request) {
        controller.showMusicControl(request);
        replyWithResult(request, "success", "0000000000");
        return null;
    }

    /**
     * Cancelling only asks the controller to prepare the renderer, then answers success at once.
     */
    public HashMap<String, Object> cancelGetThumbnailUrl(ConnectionState request) {
        HashMap<String, Object> data = new HashMap<String, Object>();

        controller.prepareRenderer();
        data.put("_outputFunc", request.getString("_outputFunc"));
        data.put("result", "success");
        data.put("reason", "0000000000");
        return data;
    }

    /**
     * Reports deviceId16 "0" when no renderer is selected. The result is success either way.
     */
    public HashMap<String, Object> getRendererDevice(ConnectionState request) {
        HashMap<String, Object> data = new HashMap<String, Object>();

        DeviceRecord item = ((MOJApplication) context.getApplicationContext()).findRendererItem();
        String deviceId = "0";
        if (item != null)
            deviceId = item.session.getDeviceId();
        data.put("deviceId16", deviceId);
        data.put("_outputFunc", request.getString("_outputFunc"));
        data.put("result", "success");
        data.put("reason", "0000000000");
        return data;
    }

    /**
     * forward maps to 0 and backward to 1. Any other value, including a missing one, returns an
     * error with reason 1000000002 before the renderer is touched.
     */
    public HashMap<String, Object> skipRenderer(ConnectionState request) {
        String type = request.getString("direction");
        int direction = 0;
        if ("forward".equals(type)) direction = 0;
        else if ("backward".equals(type)) direction = 1;
        else {
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("_outputFunc", request.getString("_outputFunc"));
            data.put("result", "error");
            data.put("reason", "1000000002");
            return data;
        }
        MOJApplication app = (MOJApplication) context.getApplicationContext();
        // The DmrController calls back with result, reason and the request as its first three
        // arguments. The reply's _outputFunc is read from that returned request.
        app.getDmrController().skipRenderer(direction, request, new DmrController.Callback() {

            @Override
            public void onResult(Object... arguments) {
                String result = (String) arguments[0];
                String reason = (String) arguments[1];
                ConnectionState serviceRequest = (ConnectionState) arguments[2];
                HashMap<String, Object> resultMap = new HashMap<String, Object>();
                resultMap.put("_outputFunc", serviceRequest.getString("_outputFunc"));
                resultMap.put("result", result);
                resultMap.put("reason", reason);
                controller.replyCallback(null, resultMap);
            }
        });
        return null;
    }

    /**
     * The volume string is passed on unchecked, even when missing. Validation and the reply are
     * left to the DmrController and its callback.
     */
    public HashMap<String, Object> setRendererVolume(ConnectionState request) {
        String volume = request.getString("volume");
        MOJApplication app = (MOJApplication) context.getApplicationContext();
        app.getDmrController().setRendererVolume(volume, request, new DmrController.Callback() {

            @Override
            public void onResult(Object... arguments) {
                String result = (String) arguments[0];
                String reason = (String) arguments[1];
                ConnectionState serviceRequest = (ConnectionState) arguments[2];
                HashMap<String, Object> resultMap = new HashMap<String, Object>();
                resultMap.put("_outputFunc", serviceRequest.getString("_outputFunc"));
                resultMap.put("result", result);
                resultMap.put("reason", reason);
                controller.replyCallback(null, resultMap);

            }

        });
        return null;
    }

    /**
     * on maps to 1 and off to 0. Any other value gets an immediate error with reason 1000000002.
     */
    public HashMap<String, Object> setRendererMute(ConnectionState request) {
        String muteStr = request.getString("mute");
        int mute = 0;
        if ("on".equals(muteStr)) mute = 1;
        else if ("off".equals(muteStr)) mute = 0;
        else {
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("_outputFunc", request.getString("_outputFunc"));
            data.put("result", "error");
            data.put("reason", "1000000002");
            return data;
        }
        MOJApplication app = (MOJApplication) context.getApplicationContext();
        app.getDmrController().setRendererMute(mute, request, new DmrController.Callback() {

            @Override
            public void onResult(Object... arguments) {
                String result = (String) arguments[0];
                String reason = (String) arguments[1];
                ConnectionState serviceRequest = (ConnectionState) arguments[2];
                HashMap<String, Object> resultMap = new HashMap<String, Object>();
                resultMap.put("_outputFunc", serviceRequest.getString("_outputFunc"));
                resultMap.put("result", result);
                resultMap.put("reason", reason);
                controller.replyCallback(null, resultMap);
            }

        });
        return null;
    }

    /**
     * The mapping is the reverse of mute: on maps to 0 and off to 1. Unknown values get an
     * immediate error with reason 1000000002.
     */
    public HashMap<String, Object> setRendererScreen(ConnectionState request) {
        String screenStateStr = request.getString("screenState");
        int screenState = 0;
        if ("on".equals(screenStateStr)) screenState = 0;
        else if ("off".equals(screenStateStr)) screenState = 1;
        else {
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("_outputFunc", request.getString("_outputFunc"));
            data.put("result", "error");
            data.put("reason", "1000000002");
            return data;
        }
        MOJApplication app = (MOJApplication) context.getApplicationContext();
        DeviceRecord currentItem = app.findRendererItem();
        // The call reaches the controller only while a renderer item exists. Without one, the
        // error reply is the same as for a bad screenState.
        if (currentItem != null) {
            controller.setRendererScreen(screenState, request);
        } else {
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("_outputFunc", request.getString("_outputFunc"));
            data.put("result", "error");
            data.put("reason", "1000000002");
            return data;
        }
        return null;
    }

    /**
     * Only keyType 1 can be watched. If the controller allows it, null is returned and the reply
     * is left to the controller. If it refuses, the reply is an error with reason 1000000001.
     * Anything else gets reason 1000000002.
     */
    public HashMap<String, Object> watchKeyEvent(ConnectionState request) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        try {
            String keyTypeStr = request.getString("keyType");
            int keyType = Integer.parseInt(keyTypeStr);
            if (keyType == 1) {
                if (!controller.isKeyEventAllowed(keyType, request)) {
                    map.put("_outputFunc", request.getString("_outputFunc"));
                    map.put("result", "error");
                    map.put("reason", "1000000001");
                    return map;
                }
                return null;
            }
        } catch (Exception e) {
        }
        map.put("_outputFunc", request.getString("_outputFunc"));
        map.put("result", "error");
        map.put("reason", "1000000002");
        return map;
    }

    /**
     * Only keyType 1 is accepted. It is passed to controller.setKeyEvent and answered with
     * success. Other or unparsable types get an error with reason 1000000002.
     */
    public HashMap<String, Object> cancelWatchKeyEvent(ConnectionState request) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        try {
            String keyTypeStr = request.getString("keyType");
            int keyType = Integer.parseInt(keyTypeStr);
            if (keyType == 1) {
                controller.setKeyEvent(keyType);
                map.put("_outputFunc", request.getString("_outputFunc"));
                map.put("result", "success");
                map.put("reason", "0000000000");
                return map;
            }
        } catch (Exception e) {
        }
        map.put("_outputFunc", request.getString("_outputFunc"));
        map.put("result", "error");
        map.put("reason", "1000000002");
        return map;
    }

    /**
     * Looks up the device by deviceId16 and reads the session value named by infoKey. An unknown
     * device and an absent value give the same error, reason 1000000002.
     */
    public HashMap<String, Object> getDeviceInfo(ConnectionState request) {
        String deviceId = request.getString("deviceId16");
        String infoKey = request.getString("infoKey");
        String infoValue = null;
        MOJApplication app = (MOJApplication) context.getApplicationContext();
        DeviceRecord item = app.findItemById(deviceId);
        if (item != null) {
            infoValue = item.session.getElementValue(infoKey);
        }
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("_outputFunc", request.getString("_outputFunc"));
        if (infoValue != null) {
            map.put("result", "success");
            map.put("reason", "0000000000");
            map.put("infoValue", infoValue);
        } else {
            map.put("result", "error");
            map.put("reason", "1000000002");
        }
        return map;
    }

    /**
     * The reply comes only through the callback. Its result and reason strings are decided by the
     * DmrController, not mapped here.
     */
    public HashMap<String, Object> stopRenderer(ConnectionState request) {
        MOJApplication app = (MOJApplication) context.getApplicationContext();
        app.getDmrController().stopRenderer(request, new DmrController.Callback() {

            @Override
            public void onResult(Object... arguments) {
                String result = (String) arguments[0];
                String reason = (String) arguments[1];
                ConnectionState serviceRequest = (ConnectionState) arguments[2];
                HashMap<String, Object> resultMap = new HashMap<String, Object>();
                resultMap.put("_outputFunc", serviceRequest.getString("_outputFunc"));
                resultMap.put("result", result);
                resultMap.put("reason", reason);
                controller.replyCallback(null, resultMap);

            }

        });
        return null;
    }

    /**
     * Unlike stop, play and pause, finishing uses ReplyListener, so the reply comes from an
     * integer code mapped by buildResultMap.
     */
    public HashMap<String, Object> finishRenderer(ConnectionState request) {
        MOJApplication app = (MOJApplication) context.getApplicationContext();
        ReplyListener listener = new ReplyListener();
        app.getDmrController().finishRenderer(request, listener);
        return null;
    }

    /**
     * The reply's result and reason strings come straight from the DmrController's callback.
     */
    public HashMap<String, Object> playRenderer(ConnectionState request) {
        MOJApplication app = (MOJApplication) context.getApplicationContext();
        app.getDmrController().playRenderer(request, new DmrController.Callback() {

            @Override
            public void onResult(Object... arguments) {
                String result = (String) arguments[0];
                String reason = (String) arguments[1];
                ConnectionState serviceRequest = (ConnectionState) arguments[2];
                HashMap<String, Object> resultMap = new HashMap<String, Object>();
                resultMap.put("_outputFunc", serviceRequest.getString("_outputFunc"));
                resultMap.put("result", result);
                resultMap.put("reason", reason);
                controller.replyCallback(null, resultMap);
            }

        });
        return null;
    }

    /**
     * Same reply path as playRenderer: the three callback arguments become the reply.
     */
    public HashMap<String, Object> pauseRenderer(ConnectionState request) {
        MOJApplication app = (MOJApplication) context.getApplicationContext();
        app.getDmrController().pauseRenderer(request, new DmrController.Callback() {

            @Override
            public void onResult(Object... arguments) {
                String result = (String) arguments[0];
                String reason = (String) arguments[1];
                ConnectionState serviceRequest = (ConnectionState) arguments[2];
                HashMap<String, Object> resultMap = new HashMap<String, Object>();
                resultMap.put("_outputFunc", serviceRequest.getString("_outputFunc"));
                resultMap.put("result", result);
                resultMap.put("reason", reason);
                controller.replyCallback(null, resultMap);
            }

        });
        return null;
    }

    /**
     * A missing callbackFunction gets an error and skips the controller. Either way the reply goes
     * through replyCallback without an _outputFunc key.
     */
    public HashMap<String, Object> setMenuEventListener(ConnectionState request) {
        HashMap<String, Object> resultMap = new HashMap<String, Object>();
        String callback = request.getString("callbackFunction");
        String result = null;
        if (callback == null) {
            result = "1000000002";
            resultMap.put("result", "error");
        } else {
            controller.setMenuEventListener(request);
            result = "0000000000";
            resultMap.put("result", "success");
        }
        resultMap.put("reason", result);
        controller.replyCallback(null, resultMap);
        return null;
    }

    /**
     * Pass-through; the controller decides whether and how to reply.
     */
    public HashMap<String, Object> setTakeoutListener(ConnectionState request) {
        controller.setTakeoutListener(request);
        return null;
    }

    /**
     * The only takeout call whose controller map is returned as the immediate reply.
     */
    public HashMap<String, Object> searchTakeoutDB(ConnectionState request) {
        return controller.searchTakeoutDB(request);
    }

    public HashMap<String, Object> getTakeoutInfo(ConnectionState request) {
        controller.getTakeoutInfo(request);
        return null;
    }

    public HashMap<String, Object> requestTakeout(ConnectionState request) {
        controller.requestTakeout(request);
        return null;
    }

    public HashMap<String, Object> setTransactionEventListener(ConnectionState request) {
        controller.setTransactionEventListener(request);
        return null;
    }

    public HashMap<String, Object> clearTransactionError(ConnectionState request) {
        controller.clearTransactionError(request);
        return null;
    }

    /**
     * The reply is built by StatusListener, which adds state, position, volume, mute and current
     * object id to the mapped result.
     */
    public HashMap<String, Object> getRendererInfo(ConnectionState request) {
        MOJApplication app = (MOJApplication) context.getApplicationContext();
        StatusListener listener = new StatusListener();
        app.getDmrController().getRendererInfo(request, listener);
        return null;
    }

    public HashMap<String, Object> getRendererCurrentObject(ConnectionState request) {
        MOJApplication app = (MOJApplication) context.getApplicationContext();
        // This callback passes four arguments: result, reason, the original request and the
        // renderer's own request. The _outputFunc comes from the third, and outputObject from the
        // fourth when it is non-null.
        app.getDmrController().getRendererCurrentObject(request, new DmrController.Callback() {

            @Override
            public void onResult(Object... arguments) {
                String result = (String) arguments[0];
                String reason = (String) arguments[1];
                ConnectionState request = (ConnectionState) arguments[2];
                ConnectionState serviceRequest = (ConnectionState) arguments[3];
                HashMap<String, Object> resultMap = new HashMap<String, Object>();
                resultMap.put("_outputFunc", request.getString("_outputFunc"));
                resultMap.put("result", result);
                resultMap.put("reason", reason);
                if (serviceRequest != null) {
                    resultMap.put("outputObject", serviceRequest.toJson());
                }
                controller.replyCallback(null, resultMap);
            }

        });
        return null;
    }

    /**
     * Keeps at most one listener registered. A missing callbackFunction fails with reason
     * 1000000002 and leaves any existing listener in place. Otherwise the old listener is removed
     * first, so events are not delivered twice.
     */
    public HashMap<String, Object> setRendererInfoChangeListener(ConnectionState request) {
        HashMap<String, Object> resultMap = new HashMap<String, Object>();
        final String callback = request.getString("callbackFunction");
        String result = null;
        if (callback == null) {
            result = "1000000002";
            resultMap.put("_outputFunc", request.getString("_outputFunc"));
            resultMap.put("result", "error");
            resultMap.put("reason", result);
            controller.replyCallback(null, resultMap);
            return null;
        }
        if (infoListener != null)
            ((MOJApplication) context.getApplicationContext()).getDmrController().removeInfoChangeListener(infoListener);
        // Each id change is sent to the named callback as currentObjectId in string form, for
        // example 17 becomes "17". No result or reason keys are included.
        infoListener = new DmrController.IdListener() {

            @Override
            public void onIdChanged(int id) {
                String objectId = String.valueOf(id);
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("currentObjectId", objectId);
                controller.replyCallback(callback, map);
            }
        };
        MOJApplication app = (MOJApplication) context.getApplicationContext();
        app.getDmrController().addInfoChangeListener(infoListener);
        resultMap.put("_outputFunc", request.getString("_outputFunc"));
        resultMap.put("result", "success");
        resultMap.put("reason", "0000000000");
        controller.replyCallback(null, resultMap);
        return null;
    }

    /**
     * Removes the current listener, which may be null when none is set, and always answers
     * success.
     */
    public HashMap<String, Object> unsetRendererInfoChangeListener(ConnectionState request) {
        MOJApplication app = (MOJApplication) context.getApplicationContext();
        app.getDmrController().removeInfoChangeListener(infoListener);
        infoListener = null;
        HashMap<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("_outputFunc", request.getString("_outputFunc"));
        resultMap.put("result", "success");
        resultMap.put("reason", "0000000000");
        controller.replyCallback(null, resultMap);
        return null;
    }

    public HashMap<String, Object> seekRenderer(ConnectionState request) {
        // The seek point string is passed on unchecked. The DmrController's callback supplies the
        // result and reason.
        String seekPoint = request.getString("seekPoint");
        MOJApplication app = (MOJApplication) context.getApplicationContext();
        app.getDmrController().seekRenderer(seekPoint, request, new DmrController.Callback() {

            @Override
            public void onResult(Object... arguments) {
                String result = (String) arguments[0];
                String reason = (String) arguments[1];
                ConnectionState serviceRequest = (ConnectionState) arguments[2];
                HashMap<String, Object> resultMap = new HashMap<String, Object>();
                resultMap.put("_outputFunc", serviceRequest.getString("_outputFunc"));
                resultMap.put("result", result);
                resultMap.put("reason", reason);
                controller.replyCallback(null, resultMap);
            }

        });
        return null;
    }

    /**
     * Shared reply path for the show handlers: it sends the three keys through replyCallback with
     * no named callback.
     */
    public void replyWithResult(ConnectionState request, String result, String reason) {
        HashMap<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("_outputFunc", request.getString("_outputFunc"));
        resultMap.put("result", result);
        resultMap.put("reason", reason);
        controller.replyCallback(null, resultMap);
    }

    // Routes a bridge call to its handler by the request's _methodName.
    public HashMap<String, Object> dispatchMethod(ConnectionState request) {
        // The request must carry _methodName. Names with no branch fall through to null, as do
        // handlers whose replies go through replyCallback, so a null return does not by itself
        // mean the name was unknown.
        String methodName = request.getString("_methodName").toString();
        if ("appInit".equals(methodName))
            return appInit(request);
        else if ("appExit".equals(methodName))
            return appExit(request);
        else if ("reloadWithNewOnetimekey".equals(methodName))
            return reloadWithNewOnetimekey(request);
        else if ("getStatus".equals(methodName))
            return getStatus(request);
        else if ("watchStatus".equals(methodName))
            return watchStatus(request);
        else if ("startPlayer".equals(methodName))
            return startPlayer(request);
        else if ("startTunerPlayer".equals(methodName))
            return startTunerPlayer(request);
        else if ("startDrag".equals(methodName))
            return startDrag(request);
        else if ("openWebBrowserApp".equals(methodName))
            return openWebBrowserApp(request);
        else if ("getThumbnailUrl".equals(methodName))
            return getThumbnailUrl(request);
        else if ("cancelGetThumbnailUrl".equals(methodName))
            return cancelGetThumbnailUrl(request);
        else if ("showScreen".equals(methodName))
            return showScreen(request);
        else if ("showEpg".equals(methodName))
            return showEpg(request);
        else if ("watchKeyEvent".equals(methodName))
            return watchKeyEvent(request);
        else if ("cancelWatchKeyEvent".equals(methodName))
            return cancelWatchKeyEvent(request);
        else if ("getRendererDevice".equals(methodName))
            return getRendererDevice(request);
        else if ("startRenderer".equals(methodName))
            return startRenderer(request);
        else if ("playRenderer".equals(methodName))
            return playRenderer(request);
        else if ("pauseRenderer".equals(methodName))
            return pauseRenderer(request);
        else if ("stopRenderer".equals(methodName))
            return stopRenderer(request);
        else if ("seekRenderer".equals(methodName))
            return seekRenderer(request);
        else if ("setRendererVolume".equals(methodName))
            return setRendererVolume(request);
        else if ("setRendererMute".equals(methodName))
            return setRendererMute(request);
        else if ("setRendererScreen".equals(methodName))
            return setRendererScreen(request);
        else if ("getRendererInfo".equals(methodName))
            return getRendererInfo(request);
        else if ("getRendererCurrentObject".equals(methodName))
            return getRendererCurrentObject(request);
        else if ("setRendererInfoChangeListener".equals(methodName))
            return setRendererInfoChangeListener(request);
        else if ("unsetRendererInfoChangeListener".equals(methodName))
            return unsetRendererInfoChangeListener(request);
        else if ("skipRenderer".equals(methodName))
            return skipRenderer(request);
        else if ("finishRenderer".equals(methodName))
            return finishRenderer(request);
        else if ("getDeviceInfo".equals(methodName))
            return getDeviceInfo(request);
        else if ("showMenu".equals(methodName))
            return showMenu(request);
        else if ("setMenuEventListener".equals(methodName))
            return setMenuEventListener(request);
        else if ("showWatchLaterList".equals(methodName))
            return showWatchLaterList(request);
        else if ("updateWatchLaterList".equals(methodName))
            return updateWatchLaterList();
        else if ("showExportContentList".equals(methodName))
            return showExportContentList(request);
        else if ("showAllExportContentList".equals(methodName))
            return showAllExportContentList(request);
        else if ("showMusicControl".equals(methodName))
            return showMusicControl(request);
        else if ("searchTakeoutDB".equals(methodName))
            return searchTakeoutDB(request);
        else if ("getTakeoutInfo".equals(methodName))
            return getTakeoutInfo(request);
        else if ("requestTakeout".equals(methodName))
            return requestTakeout(request);
        else if ("setTakeoutListener".equals(methodName))
            return setTakeoutListener(request);
        else if ("showRecList".equals(methodName))
            return showRecList(request);
        else if ("showCrossSearch".equals(methodName))
            return showCrossSearch(request);
        else if ("showDramaSeries".equals(methodName))
            return showDramaSeries(request);
        else if ("monitorTransaction".equals(methodName))
            return monitorTransaction(request);
        else if ("setTransactionEventListener".equals(methodName))
            return setTransactionEventListener(request);
        else if ("clearTransactionError".equals(methodName))
            return clearTransactionError(request);
        return null;
    }

    /**
     * Answers success immediately after handing the menu to the controller.
     */
    public HashMap<String, Object> showMenu(ConnectionState request) {
        controller.showMenu(request);
        replyWithResult(request, "success", "0000000000");
        return null;
    }

    /**
     * Stores the url before checking it, so a call without a url also clears what getUrl returns.
     * That case gets an error with reason 1000000002.
     */
    public HashMap<String, Object> openWebBrowserApp(ConnectionState request) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        String url = request.getString("url");
        openUrl = url;
        map.put("_outputFunc", request.getString("_outputFunc"));
        if (url == null) {
            map.put("result", "error");
            map.put("reason", "1000000002");
        } else {
            map.put("result", "success");
            map.put("reason", "0000000000");
        }
        return map;
    }

    /**
     * Prepares the renderer through the controller before starting it. A request that does not
     * parse as a MediaItem is sent as a null item, and the reply, with capability, comes from
     * CapabilityListener.
     */
    public HashMap<String, Object> startRenderer(ConnectionState request) {
        MediaItem item = new MediaItem();
        if (!item.parse(request.toString()))
            item = null;
        controller.prepareRenderer();
        CapabilityListener listener = new CapabilityListener();
        MOJApplication app = (MOJApplication) context.getApplicationContext();
        app.getDmrController().startRenderer(item, request, listener);
        return null;
    }
}
