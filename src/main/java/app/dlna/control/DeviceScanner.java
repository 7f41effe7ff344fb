/*
 * Walks a queue of device entries one per handler message, renewing a device's DTCP expiry date
 * when the stored one is missing or past. Each poll looks up the device's record, searches for the
 * device again on a worker thread, then starts a connection through the API client and registers a
 * transfer option with the DLNA manager. Two results finish a poll: the API callback sets
 * executionStatus and a DTCP session event sets completionStatus; once neither is pending,
 * onPollComplete saves the new date on full success and resetPolling queues the next entry a
 * second later.
 */
package app.dlna.control;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.cylalia.DtcpSession;
import app.remote.DigaApiClient;
import app.ui.AppUtils;
import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.dlna.upnp.SearchDeviceResult;
import app.device2.DeviceEntry;
import app.device2.DeviceRecord;

import java.util.ArrayList;
import java.util.Date;

public class DeviceScanner implements DlnaManager.DlnaEventListener {

    /**
     * DeviceScanner内部の状態
     * @see #executionStatus
     * @see #completionStatus
     */
    private enum ScanStatus {
        NOT_EXECUTED,   // 未実行
        NOT_COMPLETED,  // 未完了
        OK,             // 正常終了
        ERROR           // エラー
    }

    /**
     * Static, so shared by every instance; it guards the check-and-set of searchRequested,
     * pendingTask and the statuses between the handler and runWhenReady.
     */
    private static final Object lock = new Object();

    private MOJApplication application = null;
    /**
     * Stored by reference and consumed from the front, so the list passed to setDeviceList shrinks
     * as polls run; once it is empty, the handler returns without scheduling another message.
     */
    private ArrayList<DeviceEntry> devices;
    private DlnaManager dlnaManager = null;
    private DigaApiClient apiClient = null;
    private Context context;
    /**
     * Index returned by setTransferOption; later used for the transfer mode check and for
     * getTransferRecord.
     */
    private int deviceIndex = 0;
    private boolean paused = false;
    private boolean searchRequested = false;
    private String currentDeviceId = null;
    /**
     * executionStatus tracks the API connection and completionStatus the DTCP transfer side; both
     * NOT_EXECUTED means no poll is running.
     */
    private volatile ScanStatus executionStatus;
    private volatile ScanStatus completionStatus = executionStatus = ScanStatus.NOT_EXECUTED;
    private String currentValue = null;
    private SearchDeviceResult searchResult = null;
    private DeviceRecord currentRecord = null;
    private Runnable pendingTask = null;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Returning here without rescheduling is what stops polling while paused.
            if(paused) {
                return;
            }
            if(devices == null || devices.size() == 0) {
                return;
            }
            // While playback, thumbnail work or a download is busy, the same entry is retried
            // after 5 seconds without being removed.
            if(application.getDlnaPlayerController().isActive() 
                || application.getThumbnailTaskHandler().isPending() 
                || application.getDownloadTaskHandler().isDownloading()) {
                handler.sendEmptyMessageDelayed(1, 5000);
                return;
            }
            synchronized (lock) {
                // A request from runWhenReady takes precedence: its stored block runs on the main
                // thread and the poll is pushed back 5 seconds, leaving the queue untouched.
                if(searchRequested) {
                    if(pendingTask != null) {
                        runOnMainThread(pendingTask);
                        pendingTask = null;
                    }
                    handler.sendEmptyMessageDelayed(1, 5000);
                    searchRequested = false;
                    return;
                }
                // Set inside the lock so runWhenReady cannot see an idle state after this point
                // and run its block at once.
                executionStatus = ScanStatus.NOT_COMPLETED;
                completionStatus = ScanStatus.NOT_COMPLETED;
            }
            DeviceEntry entry = devices.get(0);
            devices.remove(0);
            // 有効期限が不正なエントリ
            if(!isEntryValid(entry)) {
                // Entries with a rejected expiry value are dropped, and the next one is tried a
                // second later.
                resetPolling();
                return;
            }
            currentDeviceId = entry.deviceId;
            currentRecord = ((MOJApplication)context).findItemById(currentDeviceId);
            if(currentRecord == null || currentRecord.session == null) {
                // 一覧にないデバイス
                resetPolling();
                return;
            }
            // Device search runs off the handler's thread; every exit path either calls
            // resetPolling or starts a connection whose results end in onPollComplete.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    searchResult = dlnaManager.getDevice(currentRecord.session.getUdn());
                    if(searchResult == null) {
                        resetPolling();
                        return;
                    }
                    // The fresh description replaces the record's session and is saved before the
                    // date check, so it is kept even when no renewal follows.
                    currentRecord.session = searchResult.ddd;
                    MOJApplication app = (MOJApplication)context;
                    app.addItem(currentRecord);
                    String expire = currentRecord.getDtcpExpireDate();
                    // A null, unparseable or past date counts as expired and leads to a new
                    // connection; today's date counts as current.
                    if(!isDateExpired(expire)) {
                        // 最新の場合、取得不要
                        resetPolling();
                        return;
                    }
                    // The DRC port goes to the API client and the home DTCP port to the transfer
                    // option.
                    startConnection(false, searchResult.getIpAddress(), 
                        currentRecord.session.getDrcPort(), 
                        currentRecord.session.getDtcpPortHome(), null);
                }
            }).start();
        }
    };
    /**
     * コントローラーからの結果受け取り。
     */
    private DigaApiClient.SimpleCallback controllerCallback = new DigaApiClient.SimpleCallback() {
        @Override
        public void onResult(int type, String value) {
            // Type 1 carries the new expiry value; types 2 and 3 are errors; any other type leaves
            // the status pending, so onPollComplete returns early.
            if(type == 1) {
                currentValue = value;
                executionStatus = ScanStatus.OK;
            } else if(type == 2 
                || type == 3) {
                executionStatus = ScanStatus.ERROR;
            }
            onPollComplete();
        }
    };

    public DeviceScanner(Context context) {
        this.context = context;
        application = (MOJApplication)context;
        apiClient = application.getDigaApiClient();
        dlnaManager = ((MOJApplication)this.context).getDlnaManager();
        dlnaManager.addListener(this);
    }

    private boolean isEntryValid(DeviceEntry entry) {
        return isValidDate(entry.expireDate);
    }
    
    protected void startConnection(boolean passportFirst, String ipaddr, String port_, String port, String openCallback) {
        apiClient.startConnection(controllerCallback, passportFirst, ipaddr, port_, openCallback);
        // A negative index or transfer mode marks the transfer side failed at once, so the poll
        // can finish as soon as the API result arrives.
        deviceIndex = dlnaManager.setTransferOption(ipaddr, port);
        if(deviceIndex >= 0) {
            if(dlnaManager.getTransferMode(deviceIndex) < 0) {
                completionStatus = ScanStatus.ERROR;
            }
        } else {
            completionStatus = ScanStatus.ERROR;
        }
    }
    
    public void setDeviceList(ArrayList<DeviceEntry> list) {
        devices = list;
    }

    public void resume() {
        // The first poll after resume comes 10 seconds later. A poll still in flight schedules
        // the next one itself when it finishes.
        handler.removeMessages(1);
        if(executionStatus == ScanStatus.NOT_EXECUTED && completionStatus == ScanStatus.NOT_EXECUTED) {
            handler.sendEmptyMessageDelayed(1, 10000);
        }
        paused = false;
        searchRequested = false;
    }

    public void pause() {
        paused = true;
        // Cancels only a connection that is in progress; the paused flag then keeps the next
        // message from polling.
        if(executionStatus == ScanStatus.NOT_COMPLETED) {
            apiClient.cancelLogin();
        }
    }

    /**
     * 実行中でなければブロックをmain threadで即時実行し、実行中であれば次回のポーリング時に実行する。
     * @param r 　実行するブロック
     */
    public void runWhenReady(Runnable r) {
        // Set before taking the lock; if a poll is running, the flag makes the next handler
        // message run the stored block instead of polling.
        searchRequested = true;
        synchronized (lock) {
            if(executionStatus == ScanStatus.NOT_EXECUTED &&
                completionStatus == ScanStatus.NOT_EXECUTED) {
                searchRequested = false;
                runOnMainThread(r);
                return;
            } else {
                // Only one block is kept; a later call replaces an earlier one still waiting.
                pendingTask = r;
            }
        }
        if(executionStatus == ScanStatus.NOT_COMPLETED) {
            apiClient.cancelLogin();
        }
    }

    private void onPollComplete() {
        // Waits until both sides have reported; whichever result arrives first returns here.
        if(completionStatus == ScanStatus.NOT_COMPLETED || executionStatus == ScanStatus.NOT_COMPLETED) {
            return;
        }
        // Called for every finished poll, successful or not, with the index from startConnection.
        dlnaManager.getTransferRecord(deviceIndex);
        if(completionStatus == ScanStatus.OK && executionStatus == ScanStatus.OK) {
            // 両方正常終了した場合は記録を更新する
            MOJApplication app = (MOJApplication)context;
            DeviceRecord item = app.findItemById(currentDeviceId);
            // The record is looked up again by id so the latest saved copy gets the new expiry
            // value and today's pairing date.
            item.setDtcpExpireDate(currentValue);
            item.setLastPairingDate(AppUtils.getTodayDateString());
            app.addItem(item);
        }
        resetPolling();
    }
    
    private void resetPolling() {
        // Both statuses return to idle before the next message is queued, so runWhenReady can run
        // blocks immediately in between.
        completionStatus = executionStatus = ScanStatus.NOT_EXECUTED;
        handler.sendEmptyMessageDelayed(1, 1000);
    }

    private boolean isValidDate(String expire) {
        // The values "0", "1" and "2" are rejected outright; anything else must parse as yyyyMMdd.
        if(expire.equals("0")) return false;
        if(expire.equals("1")) return false;
        if(expire.equals("2")) return false;
        return AppUtils.parseDate(expire, "yyyyMMdd") != null;
    }

    private boolean isDateExpired(String expire) {
	    if(expire == null) {
	        return true;
	    }
	    Date expireDate = AppUtils.parseDate(expire, "yyyyMMdd");
	    if(expireDate == null) {
	        return true;
	    }
	    // Today is parsed through the same format so both sides are compared the same way; an
	    // expiry equal to today is not before it and so is not expired.
	    Date today = AppUtils.parseDate(AppUtils.getTodayDateString(), "yyyyMMdd");
	    if(expireDate.before(today)) {
	        return true;
	    }
	    return false;
	}
    
    private void runOnMainThread(Runnable r) {
        // A handler on the main looper makes the block run on the main thread whichever thread
        // calls this.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(r);
    }

    @Override
    public void onEvent(int result, IntHolder holder) {
        // DTCPセッションのイベントのみ処理する
        if(holder instanceof DtcpSession == false)  return;
        // Events arriving while no poll runs are dropped; otherwise result 0 counts as success.
        if(completionStatus != ScanStatus.NOT_EXECUTED) {
            completionStatus = result == 0 ? ScanStatus.OK : ScanStatus.ERROR;
            onPollComplete();
        }
    }

}
