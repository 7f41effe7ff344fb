/*
 * Tracks pending transaction ids and polls the server through DigaApiClient.startFetchInfo on a
 * BackgroundWorker until each id appears in a reply. The poll loop escalates through phases: CHECK
 * makes six polls 10 s apart, RETRY twenty polls 30 s apart, FORCE ten polls 60 s apart, and then
 * it goes idle. Matched records leave the pending list and go to listeners, and the first non-OK
 * result in a reply is kept as lastResult. suspendMonitor and resumeMonitor save and restore the
 * phase counters, and resume drops entries older than 24 hours. The pending list, lastResult and
 * the listener list are each locked on the object itself.
 */
package app.remote;

import android.util.Log;

import com.zennolor.avc.diga.main.MOJApplication;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import app.ui.BackgroundWorker;

public class StatusMonitor {

    public interface TransactionListener {
        void onTransactionsUpdated(ArrayList<TransactionRecord> updatedRecords);

        void onTransactionDone(String transactionId);

        void onRefresh();

    }

    /**
     * One awaited id with the time it was added, used by resumeMonitor for age pruning.
     */
    public class PendingEntry {
        public String transactionId;
        public long timestamp;

        public PendingEntry(String id, long time) {
            this.transactionId = id;
            this.timestamp = time;
        }
    }

    public class TransactionRecord {
        public String id;
        public String job;
        public String result;
        public String title;
        public boolean oldFlag;


        public TransactionRecord(String id, String job, String result, String title, boolean oldFlag) {
            this.id = id;
            this.job = job;
            this.result = result;
            this.title = title;
            this.oldFlag = oldFlag;
        }
    }

    public class LastResult {
        public String transactionId;
        public String result;

        public LastResult(String id, String result) {
            this.transactionId = id;
            this.result = result;
        }
    }

    private MOJApplication app = null;
    private DigaApiClient client = null;

    private BackgroundWorker worker = null;

    private BaseApiRequest currentRequest = null;

    /**
     * Instance constants for the phase field. Each non-idle phase has its own delay and retry
     * limit, set in scheduleNextRetry.
     */
    public final int PHASE_IDLE = 0;
    public final int PHASE_CHECK = 1;
    public final int PHASE_RETRY = 2;
    public final int PHASE_FORCE = 3;

    private int phase = PHASE_IDLE;

    private int retryCount = 0;
    private int delayMs = 10 * 1000;
    private int maxRetry = 6;

    /**
     * Snapshot written by suspendMonitor and read back by resumeMonitor.
     */
    private int savedPhase = PHASE_IDLE;

    private int savedRetryCount = 0;
    private int savedDelayMs = 10 * 1000;
    private int savedMaxRetry = 6;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    private final long MAX_AGE_MS = 24 * 60 * 60 * 1000;

    private LastResult lastResult = new LastResult("", "");
    private ArrayList<PendingEntry> pending = new ArrayList<PendingEntry>();

    private ArrayList<TransactionListener> listeners = new ArrayList<TransactionListener>();


    /**
     * Issues one fetch. The callback decides whether to reschedule through scheduleNextRetry or
     * stop through finishTransactionPhase.
     */
    private void pollTransactions() {
        Log.d("TRAN", "PHASE=" + phase + " Retry=" + retryCount);
        currentRequest = client.startFetchInfo(new RemoteApi.ValueCallback() {
            @Override
            public void onResult(int statusCode, String resBody) {
                if (statusCode == 1) {
                    try {
                        JSONObject json = new JSONObject(resBody);
                        String status = json.getString("status");
                        // An "OK" reply without a record array counts as not found yet and is
                        // retried.
                        if (status.equals("OK") && json.has("record")) {
                            JSONArray recordArray = json.getJSONArray("record");
                            ArrayList<TransactionRecord> updated = new ArrayList<TransactionRecord>();
                            boolean foundError = false;
                            for (int i = 0; i < recordArray.length(); i++) {
                                JSONObject record = recordArray.getJSONObject(i);
                                String trId = record.getString("tranId");
                                String job = record.getString("job");
                                String result = record.getString("result");
                                String title = null;
                                // Only job "031" carries a title, empty when absent. Records for
                                // other jobs get a null title.
                                if (job.equals("031")) {
                                    title = (record.has("title")) ? record.getString("title") : "";
                                }
                                int oldflgInt = record.getInt("oldflg");
                                boolean oldflg = (oldflgInt == 1);
                                synchronized (pending) {
                                    boolean contains = false;
                                    int j;
                                    for (j = 0; j < pending.size(); j++) {
                                        if (pending.get(j).transactionId.equals(trId)) {
                                            contains = true;
                                            break;
                                        }
                                    }
                                    // Records whose id is not pending are ignored, so listeners
                                    // only see transactions added here.
                                    if (contains == true) {
                                        updated.add(new TransactionRecord(trId, job, result, title, oldflg));
                                        // Only the first non-OK record of a reply is stored. A
                                        // later reply can overwrite it.
                                        if (foundError == false && !result.equals("OK")) {
                                            foundError = true;
                                            synchronized (lastResult) {
                                                lastResult.transactionId = trId;
                                                lastResult.result = result;
                                            }
                                        }
                                        // Removing at j is safe because the search loop broke
                                        // right after finding it.
                                        pending.remove(j);
                                    }
                                }
                            }
                            // Checked before and after the listener calls. stopMonitor or
                            // suspendMonitor may have run meanwhile, including from inside a
                            // listener, and the loop must not be rescheduled then.
                            if (phase == PHASE_IDLE) {
                                return;
                            }
                            if (updated.size() > 0) {
                                synchronized (listeners) {
                                    for (int i = 0; i < listeners.size(); i++) {
                                        listeners.get(i).onTransactionsUpdated(updated);
                                    }
                                }
                            }
                            if (phase == PHASE_IDLE) {
                                return;
                            }
                            synchronized (pending) {
                                if (pending.size() > 0) {
                                    scheduleNextRetry();
                                } else {
                                    finishTransactionPhase();
                                }
                            }
                        } else {
                            scheduleNextRetry();
                        }
                        return;
                    } catch (Exception e) {
                    }
                } else if (statusCode != 3) {
                    if (phase != PHASE_IDLE) {
                        scheduleNextRetry();
                    }
                    return;
                }
                // Reached for code 3, or when the JSON handling threw and the empty catch fell
                // through. Either way, polling stops.
                finishTransactionPhase();
            }
        });
    }

    /**
     * Resets the phase and counters to the CHECK defaults but leaves the worker and the pending
     * list untouched.
     */
    private void finishTransactionPhase() {
        Log.d("TRAN", "finishTransactionPhase");
        phase = PHASE_IDLE;
        delayMs = 10 * 1000;
        maxRetry = 6;
        retryCount = 0;
    }

    /**
     * Counts the poll just made and escalates the phase when the limit is reached. For example, in
     * CHECK the sixth call brings retryCount to 6 and switches to RETRY with a 30 s delay and a
     * limit of 20.
     */
    private void scheduleNextRetry() {
        retryCount++;
        if (retryCount >= maxRetry) {
            retryCount = 0;
            if (phase == PHASE_CHECK) {        // 1 : CHECK
                phase = PHASE_RETRY;
                delayMs = 30 * 1000;
                maxRetry = 20;
            } else if (phase == PHASE_RETRY) {    // 2
                phase = PHASE_FORCE;
                delayMs = 60 * 1000;
                maxRetry = 10;
            } else {
                // After FORCE is exhausted, no poll is scheduled. Pending entries remain, so
                // addTransaction or resumeMonitor can start again.
                phase = PHASE_IDLE;
                delayMs = 10 * 1000;
                maxRetry = 6;
                return;
            }
        }
        // Relies on the worker created by startMonitor or resumeMonitor.
        worker.postDelayed(new Runnable() {
            @Override
            public void run() {
                pollTransactions();
            }
        }, delayMs);
    }

    public StatusMonitor(MOJApplication app) {
        this.app = app;
        this.client = app.getDigaApiClient();
    }

    /**
     * Duplicate ids are ignored. The stored time drives the 24-hour pruning in resumeMonitor.
     * While a loop is running, a new id simply joins the list and is picked up by the next poll.
     */
    public void addTransaction(String transactionId) {
        synchronized (pending) {
            long time = (new Date()).getTime();
            boolean contains = false;
            for (int i = 0; i < pending.size(); i++) {
                if (pending.get(i).transactionId.equals(transactionId)) {
                    contains = true;
                    break;
                }
            }
            if (!contains) {
                pending.add(new PendingEntry(transactionId, time));
            }
            if (phase == PHASE_IDLE) {
                startMonitor();
            }
        }
    }

    /**
     * Returns the shared object itself, so its fields can change later through polling or
     * notifyTransactionDone.
     */
    public LastResult getLastResult() {
        synchronized (lastResult) {
            return lastResult;
        }
    }

    /**
     * Does nothing unless something is pending and the monitor is idle. A new worker is created
     * for each run, and the first poll comes 10 s later.
     */
    public void startMonitor() {
        if (pending.size() > 0 && phase == PHASE_IDLE) {
            Log.d("TRAN", "startTransactionMonitor");
            retryCount = 0;
            phase = PHASE_CHECK;
            delayMs = 10 * 1000;
            maxRetry = 6;
            worker = new BackgroundWorker(StatusMonitor.class.getSimpleName());
            worker.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pollTransactions();
                }
            }, delayMs);
        }
    }

    /**
     * The snapshot is taken even when idle, so resumeMonitor then restores the idle state.
     */
    public void suspendMonitor() {
        savedPhase = phase;
        savedRetryCount = retryCount;
        savedDelayMs = delayMs;
        savedMaxRetry = maxRetry;
        if (phase != PHASE_IDLE) {
            Log.d("TRAN", "suspendTransactionMonitor");
            if (currentRequest != null) {
                currentRequest.stopRequest();
            }
            if (worker != null) {
                worker.cancelPending();
                worker = null;
            }
            phase = PHASE_IDLE;
            retryCount = 0;
            delayMs = 10 * 1000;
            maxRetry = 6;
        }
    }

    /**
     * stopMonitor first discards any running loop, so only the restored state drives polling.
     */
    public void resumeMonitor() {
        stopMonitor();
        phase = savedPhase;
        retryCount = savedRetryCount;
        delayMs = savedDelayMs;
        maxRetry = savedMaxRetry;
        Log.d("TRAN", "resumeTransactionMonitor");
        synchronized (pending) {
            long time = (new Date()).getTime();
            // Walks from the end so that removing an entry does not shift indices not yet visited.
            for (int i = pending.size(); i > 0; i--) {
                if ((time - pending.get(i - 1).timestamp) > MAX_AGE_MS) {
                    Log.d("TRAN", "removeTransactionMonitor");
                    pending.remove(i - 1);
                }
            }
        }
        if (pending.size() > 0) {
            // With no saved loop, a single forced poll runs: retryCount 10 equals maxRetry 10, so
            // the scheduleNextRetry after that poll goes straight to idle. The poll comes 1 s
            // after resume.
            if (phase == PHASE_IDLE) {
                Log.d("TRAN", "Force Request");
                phase = PHASE_FORCE;
                retryCount = 10;
                delayMs = 1 * 1000;
                maxRetry = 10;
            }
            worker = new BackgroundWorker(StatusMonitor.class.getSimpleName());
            worker.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pollTransactions();
                }
            }, delayMs);
            return;
        }
        // Nothing left to wait for, so the restored snapshot is dropped.
        finishTransactionPhase();
    }

    public void clearAll() {
        stopMonitor();
        synchronized (pending) {
            pending.clear();
        }
    }

    /**
     * No-op when already idle. Otherwise it cancels the in-flight request and delayed polls and
     * resets the counters.
     */
    public void stopMonitor() {
        if (phase != PHASE_IDLE) {
            Log.d("TRAN", "stopTransactionMonitor");
            if (currentRequest != null) {
                currentRequest.stopRequest();
            }
            if (worker != null) {
                worker.cancelPending();
                worker = null;
            }
            phase = PHASE_IDLE;
            retryCount = 0;
            delayMs = 10 * 1000;
            maxRetry = 6;
        }
    }

    /**
     * Clears lastResult only when it belongs to this id. Listeners are told in every case.
     */
    public void notifyTransactionDone(String transactionId) {
        synchronized (lastResult) {
            if (lastResult.transactionId.equals(transactionId)) {
                lastResult.transactionId = "";
                lastResult.result = "";
            }
        }
        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onTransactionDone(transactionId);
            }
        }
    }

    public void notifyRefresh() {
        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onRefresh();
            }
        }
    }


    /**
     * Listeners already present, by equals, are not added twice.
     */
    public void addListener(TransactionListener listener) {
        synchronized (listeners) {
            if (listeners.contains(listener)) {
                return;
            }
            listeners.add(listener);
        }
    }

    public void removeListener(TransactionListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                return;
            }
            listeners.remove(listener);
        }
    }
}
