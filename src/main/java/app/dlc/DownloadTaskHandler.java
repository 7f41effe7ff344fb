/*
 * Queues and runs downloads of recorder content found on the local network, keeps each download as
 * a database row, and reports task state to registered listeners on the main thread.
 * enqueueDownloadInternal checks the database for an existing row, inserts a new one, adds an
 * in-memory DownloadTask in state 1 and posts execDownloads to a single background worker. That
 * worker resolves the device, asks the server for the content entry, checks storage and runs the
 * transfer through dlnaManager. runAutoDownload is started on a new thread by startAutoDownload;
 * it walks each registered device's takeout list and then the watch-later list, and enqueues
 * entries that have no row yet. Task state lives in downloadTasks and each DownloadTask, while row
 * status lives in the database; the cancel, pause and retry methods move both together.
 */
package app.dlc;

import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import app.auth.LoginManager;
import app.device2.AppContext;
import app.device2.DeviceRecord;
import app.dlna.control.DeviceScanner;
import app.dlna.control.DlnaManager;
import app.dlna.control.IntHolder;
import app.dlna.control3.StreamParams;
import app.sylevex.DtcpManager;
import app.epg.model.ContentDetail;
import app.epg.model.OptionList;
import app.epg.model.RecordingParams;
import app.epg.model.WatchLaterItem;
import app.parse.MediaItem;
import app.parse.UrlBuilder;
import app.remote.DigaApiClient;
import app.remote.TakeoutListClient;
import app.remote.WatchLaterSettingsParser;
import app.thumbnail.ThumbnailTaskHandler;
import app.ui.AppUtils;
import app.ui.BackgroundWorker;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.dlna.upnp.SearchDeviceResult;
import com.zennolor.avc.diga.main.download.MOJWorker;
import com.zennolor.avc.diga.main.service.MOJDownloadService;
import com.zennolor.avc.diga.moj.R;

import player.DlnaPlayerController;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Task states as the code uses them: 0 is set only by retryDownload, 1 is queued, 2 is
 * transferring, 3 is finished, 4 is failed, 5 is set when a running transfer is asked to stop, and
 * 6 is canceled, either before the transfer started or from the transfer's cancel result.
 */
public class DownloadTaskHandler implements DlnaManager.DlnaEventListener {

    /**
     * Receives every state change of every task on the main thread, with the task's fields read
     * when the posted runnable runs.
     */
    public interface TaskListener {
        void onTaskUpdated(int recordId, MediaItem content, int state, int progress, String errorMessage);
    }

    /**
     * Receives the same changes keyed by database row id. Only tasks whose row is found by
     * getByIdAndStatus(id, 0) are reported. States 1, 2 and 5 map to onProgress, 3 to onFinished,
     * and 4 and 6 to onError; state 0 produces no callback.
     */
    public interface ProgressListener {
        void onProgress(int recordId, int progress);
        void onFinished(int recordId);
        void onError(int recordId, String errorMessage);
    }

    private MOJApplication application = null;
    private DlnaManager dlnaManager = null;
    private DigaApiClient serverApi = null;
    private DtcpManager dtcpManager = null;
    private AppContext appContext = null;
    private DlnaPlayerController playerState = null;
    private DeviceScanner deviceScanner = null;
    private ThumbnailTaskHandler thumbnailTaskHandler = null;
    private androidx.work.WorkManager workManager = null;

    /**
     * In-memory tasks in enqueue order, where each task id equals its database row id. The list is
     * read and changed from caller threads, the worker, the progress thread and main-thread
     * runnables without a common lock.
     */
    private ArrayList<DownloadTask> downloadTasks = null;
    /**
     * The task whose transfer is currently running, so that onEvent can mark it failed. It is null
     * between transfers.
     */
    private DownloadTask activeTask = null;
    private DlcDatabase database = null;
    /**
     * The external files directory "dlc". Each finished download lives in a subfolder named by its
     * row id in eight hex digits, and "tmp" holds scratch data for the transfer in progress.
     */
    private File downloadDir = null;
    private LinkedList<TaskListener> taskListeners = null;
    private LinkedList<ProgressListener> progressListeners = null;

    private BackgroundWorker workerThread = null;

    /**
     * Set to true when a task is enqueued and to false when execDownloads has drained the queue;
     * isDownloading returns it.
     */
    private boolean downloading = false;
    /**
     * Set by setDmpUrl and cleared by flushDmpConfig, so getContentTotal is called only after
     * countContent has run for the current transfer.
     */
    private boolean dmpConfigChanged = false;

    /**
     * Besides runAutoDownload and its callbacks, setAutoDownloadEnabled writes this flag directly.
     */
    private boolean autoDownloadRunning = false;

    /**
     * Held by the thread that startAutoDownload creates, only for the synchronous part of
     * runAutoDownload. It is released before the server callbacks finish, which is why
     * autoDownloadRunning is also needed.
     */
    private final Object autoDownloadLock = new Object();

    private final int chunkSize;
    /**
     * searchDevice makes maxRetries + 1 lookups, so the value 3 gives four attempts.
     */
    private final int maxRetries;
    private final int pageLimit;

    /**
     * When the app context reports state 2, the last auto-download time is reset to 0, so the next
     * runAutoDownload passes its one-hour gate at once.
     */
    private AppContext.DeviceStateListener storageListener = new AppContext.DeviceStateListener() {
        @Override
        public void onStateChanged(int newState) {
            if (newState == 2) {
                application.setAutoDownloadLastTime(0);
            }
        }
    };

    /**
     * Takes collaborators from the application, registers for storage and DLNA events, clears
     * leftover scratch data and schedules the periodic job. The thresholds are fixed here and
     * never change afterwards.
     */
    public DownloadTaskHandler(MOJApplication app) {
        this.chunkSize = 16;
        this.maxRetries = 3;
        this.pageLimit = 100;

        this.application = app;
        this.appContext = this.application.getAppContext();

        this.database = new DlcDatabase(this.application);

        this.dlnaManager = this.application.getDlnaManager();
        this.serverApi = this.application.getDigaApiClient();
        this.playerState = this.application.getDlnaPlayerController();
        this.thumbnailTaskHandler = this.application.getThumbnailTaskHandler();
        this.deviceScanner = this.application.getDeviceScanner();
        this.workManager = androidx.work.WorkManager.getInstance(this.application);

        this.appContext.addListener(this.storageListener);

        this.downloadTasks = new ArrayList();
        this.taskListeners = new LinkedList();
        this.workerThread = new BackgroundWorker("MOJDownloadTaskHandler");

        this.dlnaManager.addListener(this);
        this.progressListeners = new LinkedList();

        this.downloadDir = this.application.getExternalFilesDir("dlc");

        // Removes any tmp folder left by a transfer that did not finish, before any new transfer
        // can start.
        String tmpDirPath = this.downloadDir.toString() + "/tmp";
        this.deleteRecursively(new File(tmpDirPath));

        scheduleAutoDownload();
    }

    /**
     * Polls dlnaManager.findDevice by UDN and blocks the calling thread while it waits. Trace:
     * attempt 1 fails, so retries becomes 1 and the thread sleeps 100 ms; attempts 2 and 3 go the
     * same way; attempt 4 fails with retries already at 3, so the loop ends and null comes back
     * after about 300 ms of sleeping.
     */
    public SearchDeviceResult searchDevice(String udn) {
        SearchDeviceResult result = null;
        int retries = 0;
        while (true) {
            result = dlnaManager.findDevice(udn);
            if (result != null) {
                break;
            } else {
                if (retries < maxRetries) {
                    retries++;
                } else {
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (Exception e) {}
                if (result != null) {
                    break;
                }
            }
        }
        return result;
    }

    public void removeTaskListener(TaskListener listener) {
        taskListeners.remove(listener);
    }

    /**
     * Null and duplicate listeners are ignored. A new listener is sent the current state of every
     * task from a posted main-thread runnable, so it sees the list as it is when that runnable
     * runs, not as it was at registration.
     */
    public void addTaskListener(TaskListener listener) {
        if (taskListeners == null || listener == null) {
            return;
        }
        if (taskListeners.contains(listener)) {
            return;
        }
        taskListeners.add(listener);
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < downloadTasks.size(); i++) {
                    DownloadTask task = downloadTasks.get(i);
                    listener.onTaskUpdated(
                        task.id, task.content, task.state, task.progress, task.statusMessage
                    );
                }
            }
        });
    }

    /**
     * With initial true, replays the current task states using the same state-to-callback mapping
     * as notifyTaskListeners; null tasks and tasks with no matching row are skipped.
     */
    public void addProgressListener(ProgressListener listener, boolean initial) {
        if (progressListeners == null || listener == null) {
            return;
        }
        if (progressListeners.contains(listener)) {
            return;
        }
        progressListeners.add(listener);
        if (initial) {
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < downloadTasks.size(); i++) {
                        DownloadTask task = downloadTasks.get(i);
                        if (task == null) {
                            continue;
                        }
                        ContentRecord record = database.getByIdAndStatus(task.id, 0);
                        if (record == null) {
                            continue;
                        }
                        int resId = record.id;
                        if (task.state == 3) {
                            listener.onFinished(resId);
                        } else if (task.state == 1) {
                            listener.onProgress(resId, 0);
                        } else if (task.state == 2 || task.state == 5) {
                            listener.onProgress(resId, task.progress);
                        } else if (task.state == 6) {
                            listener.onError(resId, application.getString(R.string.download_canceled));
                        } else if (task.state == 4) {
                            String errMsg = task.getStatusMessage();
                            if (errMsg == null || errMsg.isEmpty()) {
                                errMsg = application.getString(R.string.download_error);
                            }
                            listener.onError(resId, errMsg);
                        }
                    }
                }
            });
        }
    }

    public void removeProgressListener(ProgressListener listener) {
        if (listener != null) {
            progressListeners.remove(listener);
        }
    }

    /**
     * Removes only the database row through deleteFinishedById. Files in the row's folder are not
     * touched here, unlike deleteDeviceDownloads, which deletes both.
     */
    public void deleteRecord(int recordId) {
        database.deleteFinishedById(recordId);
    }

    /**
     * Runs on the worker thread and drains every task in state 1, non-manual first. Any failure
     * sets the task to state 4 with a message and moves on to the next task. The dtcpManager and
     * the download service are held for the whole run and released at the end.
     */
    private void execDownloads() {
        logEvent("3", "8", "9", "execDownload start " + downloadTasks.size());
        // The dtcpManager is obtained and initialized once per run, before any task, and
        // releaseMediaSession gives it up after the loop.
        initMediaSession();
        while (true) {
            // findNextTask is evaluated again on each pass, so tasks enqueued while the run is
            // going are picked up by the same run.
            DownloadTask task = findNextTask();
            if (task == null) {
                break;
            }
            // From Android 12 (API 31), a foreground service generally cannot be started from the
            // background, so on those versions the service is started only while the app is in the
            // foreground. startForegroundDownloadService returns early when the service is already
            // running.
            if (Build.VERSION.SDK_INT < 31 || appContext.isForeground()) {
                startForegroundDownloadService();
            }
            if (task.state != 1) {
                continue;
            }
            MediaItem content = task.content;
            String deviceId = content.deviceId;
            String quality = task.downloadKey;
            int taskId = task.id;
            logEvent("3", "9", "10", "execDownload start " + content.title);

            // Every precondition failure below follows the same pattern. If a cancel call has
            // meanwhile set the task to 5 or 6, nothing more is written. Otherwise the row and the
            // task go to 4 with a message, and listeners are told. An active media player blocks
            // all transfers.
            if (playerState.isActive()) {
                if (task.getState() == 5 || task.getState() == 6) {
                    continue;
                }
                database.updateStatus(taskId, 4);
                task.setState(4, 0, application.getString(R.string.download_error_others));
                notifyTaskListeners(task);
                logEvent("3", "10", "9", "execDownload error1 mMOJMediaPlayerManager is runing");
                continue;
            }

            DeviceRecord device = application.findItemById(deviceId);
            if (device == null) {
                if (task.getState() == 5 || task.getState() == 6) {
                    continue;
                }
                database.updateStatus(taskId, 4);
                task.setState(4, 0, application.getString(R.string.download_error_others));
                notifyTaskListeners(task);
                logEvent("3", "10", "9", "execDownload error1 device is not registered");
                continue;
            }

            // The device must be registered and must answer on the network; searchDevice can block
            // for about 300 ms here.
            SearchDeviceResult found = searchDevice(device.session.getUdn());
            if (found == null) {
                if (task.getState() == 5 || task.getState() == 6) {
                    continue;
                }
                database.updateStatus(taskId, 4);
                task.setState(4, 0, application.getString(R.string.device_is_not_found_in_same_network));
                notifyTaskListeners(task);
                logEvent("3", "10", "9", "execDownload error2 device is not found");
                continue;
            }

            String ipAddress = found.getIpAddress();
            // A negative result from getContentAt(0) fails the task with the generic error
            // message.
            if (dlnaManager.getContentAt(0) < 0) {
                if (task.getState() == 5 || task.getState() == 6) {
                    continue;
                }
                database.updateStatus(taskId, 4);
                task.setState(4, 0, application.getString(R.string.download_error_others));
                notifyTaskListeners(task);
                logEvent("3", "10", "9", "execDownload error3 initDmp is failed");
                continue;
            }

            // The chapter data is fetched before the transfer and written to chap.dat only if the
            // transfer succeeds.
            String deviceParam = device.session.getDtcpPortHome();
            String chapterUrl = UrlBuilder.buildChapterListUrl(ipAddress, device, content);
            String chapterData = dlnaManager.fetchChapterData(chapterUrl);
            // Only the "mounted" state of external storage is accepted; any other state fails the
            // task with the storage message.
            if (!"mounted".equals(Environment.getExternalStorageState())) {
                if (task.getState() == 5 || task.getState() == 6) {
                    continue;
                }
                database.updateStatus(taskId, 4);
                task.setState(4, 0, application.getString(R.string.not_enough_space_on_storage));
                notifyTaskListeners(task);
                logEvent("3", "10", "9", "execDownload error4 media is not mounted");
                continue;
            }

            // The row must still have status 1. When no such row is found, the task fails without
            // any status being written, because there is no row to update.
            ContentRecord record = database.getByIdAndStatus(task.id, 1);
            if (record == null) {
                if (task.getState() == 5 || task.getState() == 6) {
                    continue;
                }
                task.setState(4, 0, application.getString(R.string.download_error_others));
                notifyTaskListeners(task);
                logEvent("3", "10", "9", "execDownload error6 device is not found on DB");
                continue;
            }

            // A record id of 26 gives the folder "0000001a". Both the content folder and tmp are
            // wiped first, so every attempt starts from empty directories, and then tmp is created
            // again.
            String contentDirPath = downloadDir.toString() + "/" + String.format("%08x", Integer.valueOf(record.id));
            File contentDir = new File(contentDirPath);
            deleteRecursively(contentDir);
            String tmpDirPath = downloadDir.toString() + "/tmp";
            File tmpDir = new File(tmpDirPath);
            deleteRecursively(tmpDir);
            tmpDir.mkdir();
            int highResolution = content.highResolution ? 1 : 0;
            String userId = device.session.getRsregPort();

            TakeoutListClient.TakeoutListResult takeout;
            // There are four ways to ask the server for the content entry. Manual tasks use the
            // retrying variants and other tasks make a single call. Channel tasks search a window
            // widened by MediaItem.TIME_MARGIN_MS on both sides. Other tasks search by the eight
            // characters at 32..39 of contentUri from the start time. Each timestamp has every "T"
            // removed and keeps its first 14 characters.
            if (task.manual) {
                if (!task.isChannel) {
                    String fromDate = AppUtils.formatTokyoTimestamp(task.startTime * 1000L).replace("T", "").substring(0, 14);
                    takeout = fetchTakeoutPageRetry(task.origin, task.sourceTag, content.contentUri.substring(32, 40), fromDate, 0, 1, ipAddress, userId);
                } else {
                    String fromDate = AppUtils.formatTokyoTimestamp(task.startTime * 1000L - MediaItem.TIME_MARGIN_MS).replace("T", "").substring(0, 14);
                    String toDate = AppUtils.formatTokyoTimestamp(task.endTime * 1000L + MediaItem.TIME_MARGIN_MS).replace("T", "").substring(0, 14);
                    takeout = fetchChannelTakeoutRetry(task.channelCode, task.channelId, task.serviceId, fromDate, toDate, ipAddress, userId);
                }
            } else if (!task.isChannel) {
                String fromDate = AppUtils.formatTokyoTimestamp(task.startTime * 1000L).replace("T", "").substring(0, 14);
                takeout = fetchTakeoutPage(task.origin, task.sourceTag, content.contentUri.substring(32, 40), fromDate, 0, 1, ipAddress, userId);
            } else {
                String fromDate = AppUtils.formatTokyoTimestamp(task.startTime * 1000L - MediaItem.TIME_MARGIN_MS).replace("T", "").substring(0, 14);
                String toDate = AppUtils.formatTokyoTimestamp(task.endTime * 1000L + MediaItem.TIME_MARGIN_MS).replace("T", "").substring(0, 14);
                takeout = fetchChannelTakeout(task.channelCode, task.channelId, task.serviceId, fromDate, toDate, ipAddress, userId);
            }

            // Uses the server's error message when it is non-empty, and the generic message
            // otherwise.
            if (!takeout.status.equals("OK")) {
                if (task.getState() == 5 || task.getState() == 6) {
                    continue;
                }
                database.updateStatus(record.id, 4);
                String errorMessage = takeout.errorMessage;
                task.setState(4, 0, errorMessage != null && !errorMessage.isEmpty()
                        ? takeout.errorMessage
                        : application.getString(R.string.download_error_others));
                notifyTaskListeners(task);
                logEvent("3", "10", "9", "execDownload error7 get takeoutResult failed " + takeout.errorMessage);
                continue;
            }
            // A successful reply with no entries fails the task with the content-not-found
            // message.
            if (takeout.items.size() == 0) {
                if (task.getState() == 5 || task.getState() == 6) {
                    continue;
                }
                database.updateStatus(record.id, 4);
                task.setState(4, 0, application.getString(R.string.download_error_content_not_found));
                notifyTaskListeners(task);
                logEvent("3", "10", "9", "execDownload error7 get takeoutResult failed content not found.");
                continue;
            }

            // Only the first entry is used; channel replies were already cut down to one entry by
            // keepFirstResult.
            ContentDetail detail = takeout.items.get(0);
            int dubbingCount = Integer.valueOf(detail.dubbingCount);
            // Unless cancelRequested is set (it comes from autoDelete at enqueue), an entry whose
            // dubbingCount is 1 is refused. The shorter copy-once message is used only when the
            // task is neither manual nor silent.
            if (!task.cancelRequested && dubbingCount == 1) {
                if (task.getState() == 5 || task.getState() == 6) {
                    continue;
                }
                database.updateStatus(record.id, 4);
                task.setState(4, 0, !task.manual && !task.silent
                        ? application.getString(R.string.download_error_copyonce_content)
                        : application.getString(R.string.download_error_copyonce_content_incase_autodownload_or_summarydownload));
                notifyTaskListeners(task);
                logEvent("3", "10", "9", "execDownload error8 dubbing count is 1");
                continue;
            }

            // The server's values replace the task's own times. startSec is parsed from the
            // entry's date and time with a "P0900" suffix, and endSec adds the parsed duration, so
            // a start of 1000 with a duration of 1800 gives 2800. content.startTime is then
            // rewritten with "+" replaced by "P" to keep the same suffix form.
            int duration = AppUtils.parseHhmmssToSeconds(detail.duration);
            int startSec = (int) (AppUtils.parseTokyoTime(detail.startDate + "T" + detail.startTimeOfDay + "P0900") / 1000L);
            int endSec = AppUtils.parseHhmmssToSeconds(detail.duration) + startSec;
            // The resume point is read before the transfer, stored by updateDownloadInfo now, and
            // stored again by updateResumePoint on success.
            int resumePoint = fetchResumePoint(ipAddress, device, content);
            content.duration = String.valueOf(duration);
            task.startTime = startSec;
            content.startTime = AppUtils.formatTokyoTimestamp(startSec * 1000L).replace("+", "P");
            task.endTime = endSec;

            String downloadKey;
            String newQuality;
            // Only autoRetry tasks resolve the quality again, from the entry's qualityIdx through
            // the device's option list. The task, the local quality and a freshly built key all
            // switch to that quality, and updateExtraInfo clears the row's extra info. With no
            // qualityIdx, or without autoRetry, a null key and null quality go to
            // updateDownloadInfo.
            if (task.autoRetry) {
                String qualityIdx = detail.qualityIdx;
                if (qualityIdx != null && !qualityIdx.isEmpty()) {
                    newQuality = application.findDevice(deviceId).getValueById(Integer.parseInt(detail.qualityIdx));
                    MediaItem resolvedItem = new MediaItem();
                    resolvedItem.setFromContent(deviceId, detail);
                    downloadKey = buildDownloadKey(resolvedItem, newQuality);
                    task.downloadKey = newQuality;
                    quality = newQuality;
                } else {
                    downloadKey = null;
                    newQuality = null;
                }
                database.updateExtraInfo(record.id, null);
            } else {
                downloadKey = null;
                newQuality = null;
            }

            String contentUrl = UrlBuilder.buildExpandedUrl(ipAddress, device, content, quality);
            database.updateDownloadInfo(record.id, downloadKey, newQuality, startSec, endSec, duration, resumePoint);

            String message;
            // The estimate is compared with free space on primary external storage, and an equal
            // value counts as not enough.
            if (estimateRequiredSpace(quality, Integer.valueOf(content.duration))
                    >= Environment.getExternalStorageDirectory().getFreeSpace()) {
                database.updateStatus(taskId, 4);
                task.setState(4, 0, application.getString(R.string.not_enough_space_on_storage));
                notifyTaskListeners(task);
                message = "execDownload error5 no left space on device";
            } else {
                // A negative dubbingCount sets copyFree to 1; zero or a positive count sets it to
                // 0.
                int copyFree = dubbingCount < 0 ? 1 : 0;
                setDmpUrl(ipAddress, device.session.getEventPath(), device.session.getEventPort());
                // activeTask and state 2 are set before the progress thread starts, because that
                // thread loops only while the state is 2 and onEvent needs activeTask.
                activeTask = task;
                task.state = 2;
                // Reports progress while the transfer is running.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int lastProgress = -1;
                        while (task.state == 2) {
                            // Progress is the received size divided by 10 and then by the duration
                            // in seconds, using integer division. For example, 3,600,000 over 1800
                            // s gives 360000 / 1800 = 200. Listeners are notified only when the
                            // value changes, and the loop ends once any other code moves the task
                            // out of state 2.
                            int progress = dlnaManager.getReceivedSize() / 10
                                    / Integer.valueOf(task.content.duration).intValue();
                            if (lastProgress != progress) {
                                task.progress = progress;
                                notifyTaskListeners(task);
                            }
                            try {
                                Thread.sleep(1000L);
                            } catch (Exception e) {}
                            lastProgress = progress;
                        }
                    }
                }).start();
                logEvent("3", "10", null, "execDownload downloadContent start");
                // Blocks until the transfer ends. The result 0 means success, and negative results
                // are handled below. The row's encKey, which is the key built at enqueue, is
                // passed along with the folders.
                int downloadResult = dlnaManager.downloadContent(contentUrl, contentDirPath, tmpDirPath, highResolution, copyFree, ipAddress, deviceParam, record.encKey);
                logEvent("3", "10", null, "execDownload downloadContent end");
                // Both calls run whatever the result, so the next task starts without the previous
                // transfer's DMP setting or browse state.
                flushDmpConfig();
                dlnaManager.releaseBrowse();
                // After any failure, the code waits 2 s before writing statuses. On the cancel
                // result, a paused task keeps its row with status 3, and any other task's row is
                // deleted. A second code also resets the dtcpManager, and a third chooses the
                // storage message.
                if (downloadResult < 0) {
                    try {
                        Thread.sleep(2000L);
                    } catch (Exception e) {}
                    if (downloadResult == -2146959338) {
                        // transfer was canceled
                        if (task.isPaused()) {
                            database.updateStatus(record.id, 3);
                        } else {
                            database.deleteById(record.id);
                        }
                        task.setState(6, 0, application.getString(R.string.download_canceled));
                        notifyTaskListeners(task);
                    } else if (downloadResult == -2146959341) {
                        database.updateStatus(record.id, 4);
                        task.setState(4, 0, application.getString(R.string.download_error_others));
                        notifyTaskListeners(task);
                        resetMediaSession();
                    } else {
                        database.updateStatus(record.id, 4);
                        int messageId = downloadResult == -2146959345
                                ? R.string.not_enough_space_on_storage
                                : R.string.download_error_others;
                        task.setState(4, 0, application.getString(messageId));
                        notifyTaskListeners(task);
                    }
                }
                logEvent("3", "10", null, "execDownload result " + String.format("%08x", Integer.valueOf(downloadResult)));
                // On success, the files in the content folder are made readable and writable, the
                // chapter data goes to chap.dat, and the resume point and status 2 are stored. The
                // task message carries the count minus one: a dubbingCount of 10 gives "9", while
                // 0 stays "0" and -1 stays "-1".
                if (downloadResult == 0) {
                    try {
                        for (File child : contentDir.listFiles()) {
                            if (child.isFile()) {
                                child.setReadable(true);
                                child.setWritable(true);
                            }
                        }
                    } catch (Exception e) {}
                    writeFile(contentDirPath + "/chap.dat", chapterData);
                    database.updateResumePoint(record.id, resumePoint);
                    database.updateStatus(record.id, 2);
                    task.setState(3, 0, String.valueOf(dubbingCount > 0 ? dubbingCount - 1 : dubbingCount));
                    notifyTaskListeners(task);
                }
                try {
                    Thread.sleep(0L);
                } catch (Exception e) {}
                // The tmp folder is deleted and activeTask is cleared after every attempted
                // transfer, whether or not it succeeded.
                deleteRecursively(tmpDir);
                activeTask = null;
                message = "execDownload done";
            }
            logEvent("3", "10", "9", message);
        }
        // These steps run once, when findNextTask finds no queued task, and then downloading
        // reports false.
        releaseMediaSession();
        stopDownloadService();
        downloading = false;
        logEvent("3", "9", "8", "execDownload all done ");
    }

    // Trace hook; produces no output.
    private void logEvent(String from, String to, String next, String message) {}

    /**
     * Returns the first matching row or null; the row order is whatever the database method gives.
     */
    private ContentRecord findChannelRecord(String deviceId, int networkId, int tsId, int serviceId, String quality, int start, int end, int status, boolean isRec) {
        ArrayList<ContentRecord> list = database.listByQualityInRange(deviceId, networkId, tsId, serviceId, quality, start, end, status, isRec);
        return list != null && list.size() > 0 ? list.get(0) : null;
    }

    private ContentRecord findRecordByName(String deviceId, String diskId, String source, int start, String quality, int status) {
        ArrayList<ContentRecord> list = database.listByContentAndQuality(deviceId, diskId, source, start, quality, status);
        return list != null && list.size() > 0 ? list.get(0) : null;
    }

    /**
     * Same lookups as the two methods above, but returns the row id, with 0 meaning no match.
     */
    private int findChannelRecordId(String deviceId, int networkId, int tsId, int serviceId, String quality, int start, int end, int status, boolean isRec) {
        ArrayList<ContentRecord> list = database.listByQualityInRange(deviceId, networkId, tsId, serviceId, quality, start, end, status, isRec);
        return list != null && list.size() > 0 ? list.get(0).id : 0;
    }

    private int findRecordId(String deviceId, String diskId, String source, int start, String quality, int status) {
        ArrayList<ContentRecord> list = database.listByContentAndQuality(deviceId, diskId, source, start, quality, status);
        return list != null && list.size() > 0 ? list.get(0).id : 0;
    }

    // Estimated bytes needed for a download of the given quality and length in seconds.
    private long estimateRequiredSpace(String quality, int durationSec) {
        // Rates per quality: T720P1500 and TVGA1500 keep 187,500 bytes per second, TVGA650 and
        // TVGA650G use 81,250, and TQVGA150 uses 18,750. Any other quality returns a flat
        // 104,857,600 and ignores the duration. Known qualities add 15 per second plus fixed
        // margins, so TVGA650 for 1800 s gives 81,265 × 1800 + 23,068,672 + 104,857,600 =
        // 274,203,272. A null quality throws NullPointerException from the switch.
        int bytesPerSec = 187500;
        switch (quality) {
            case "T720P1500":
            case "TVGA1500":
                break;
            case "TVGA650":
            case "TVGA650G":
                bytesPerSec = 81250;
                break;
            case "TQVGA150":
                bytesPerSec = 18750;
                break;
            default:
                return 104857600;
        }
        bytesPerSec += 15;
        return (long) bytesPerSec * durationSec + 23068672 + 104857600;
    }

    /**
     * Asks for a resume position only when the device session has the "MC_RP" capability and both
     * a control path and a control port. The reply to the stream request is converted by
     * parseTimecodeToMillis; in every other case the result is 0.
     */
    private int fetchResumePoint(String ipAddress, DeviceRecord device, MediaItem mediaItem) {
        String request = UrlBuilder.buildStreamUrl(ipAddress, device, mediaItem, device.resolveHomeQuality());
        if (device.session.hasDeviceCap("MC_RP")) {
            String path = device.session.getControlPath();
            String port = device.session.getControlPort();
            if (path != null && port != null) {
                String url = "http://" + ipAddress + ":" + port + path;
                return AppUtils.parseTimecodeToMillis(this.application.getDlnaManager().getContentUrl(url, request));
            }
        }
        return 0;
    }

    /**
     * Makes a single request. The retrying variant and runAutoDownload call the same server
     * method, passing null filters when they list the whole takeout list.
     */
    private TakeoutListClient.TakeoutListResult fetchTakeoutPage(String origin, String sourceTag, String diskId, String fromDate, int offset, int limit, String ipAddress, String userId) {
        return serverApi.buildRequestA(origin, sourceTag, diskId, fromDate, offset, limit, ipAddress, userId);
    }

    /**
     * Makes a single channel request and cuts a successful reply down to its first entry.
     */
    private TakeoutListClient.TakeoutListResult fetchChannelTakeout(String networkId, String tsId, String serviceId, String fromDate, String toDate, String ipAddress, String userId) {
        return keepFirstResult(serverApi.buildRequestB(networkId, tsId, serviceId, fromDate, toDate, ipAddress, userId));
    }

    /**
     * Makes at most nine calls: one call, then up to eight retries with a 15 s pause after each
     * failed retry, so a persistent error 16 costs about two minutes. Any other error returns at
     * once.
     */
    private TakeoutListClient.TakeoutListResult fetchTakeoutPageRetry(String origin, String sourceTag, String diskId, String fromDate, int offset, int limit, String ipAddress, String userId) {
        TakeoutListClient.TakeoutListResult result = serverApi.buildRequestA(origin, sourceTag, diskId, fromDate, offset, limit, ipAddress, userId);
        // Error code 16 is retried a few times with a pause in between.
        if (!result.status.equals("OK") && result.errorCode.equals("16")) {
            for (int i = 0; i < 8; i++) {
                result = serverApi.buildRequestA(origin, sourceTag, diskId, fromDate, offset, limit, ipAddress, userId);
                if (result.status.equals("OK")) {
                    return result;
                }
                try {
                    Thread.sleep(15000L);
                } catch (Exception e) {}
            }
        }
        return result;
    }

    /**
     * Uses the same retry scheme as fetchTakeoutPageRetry for the channel request, then cuts the
     * reply down to its first entry. The last result is returned even when it still failed.
     */
    private TakeoutListClient.TakeoutListResult fetchChannelTakeoutRetry(String networkId, String tsId, String serviceId, String fromDate, String toDate, String ipAddress, String userId) {
        TakeoutListClient.TakeoutListResult result = serverApi.buildRequestB(networkId, tsId, serviceId, fromDate, toDate, ipAddress, userId);
        if (!result.status.equals("OK") && result.errorCode.equals("16")) {
            for (int i = 0; i < 8; i++) {
                result = serverApi.buildRequestB(networkId, tsId, serviceId, fromDate, toDate, ipAddress, userId);
                if (result.status.equals("OK")) {
                    break;
                }
                try {
                    Thread.sleep(15000L);
                } catch (Exception e) {}
            }
        }
        return keepFirstResult(result);
    }

    /**
     * Called only after the transfer returns one specific failure code. It does nothing when no
     * dtcpManager is held.
     */
    private void resetMediaSession() {
        DtcpManager dtcpManager = this.dtcpManager;
        if (dtcpManager != null) {
            dtcpManager.reset();
        }
    }

    /**
     * Everything runs in one runnable posted to the main thread, and task fields are read when it
     * runs, so several quick changes can each deliver the latest state instead of the state at the
     * time of the call. The row lookup is repeated for each progress listener.
     */
    private void notifyTaskListeners(DownloadTask task) {
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                for (TaskListener listener : taskListeners) {
                    listener.onTaskUpdated(task.id, task.content, task.state, task.progress, task.statusMessage);
                }
                for (ProgressListener listener : progressListeners) {
                    ContentRecord record = database.getByIdAndStatus(task.id, 0);
                    if (record == null) {
                        continue;
                    }
                    int recordId = record.id;
                    int state = task.state;
                    if (state == 3) {
                        listener.onFinished(recordId);
                    } else if (state == 1) {
                        listener.onProgress(recordId, 0);
                    } else if (state == 2 || state == 5) {
                        listener.onProgress(recordId, task.progress);
                    } else if (state == 6) {
                        listener.onError(recordId, application.getString(R.string.download_canceled));
                    } else if (state == 4) {
                        String errMsg = task.getStatusMessage();
                        if (errMsg == null || errMsg.isEmpty()) {
                            errMsg = application.getString(R.string.download_error);
                        }
                        listener.onError(recordId, errMsg);
                    }
                }
            }
        });
    }

    /**
     * Creates a new Handler on the main looper for each post. Posts made from one thread run in
     * the order they were made.
     */
    private void postToMainThread(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /**
     * Overwrites any existing file. Every exception, including one from null content, is
     * swallowed, so a failed chap.dat write is not reported.
     */
    private void writeFile(String filePath, String content) {
        try {
            File file = new File(filePath);
            try (Writer writer = new FileWriter(file)) {
                writer.write(content);
            }
        } catch (Exception e) {}
    }

    /**
     * Gate checks run in this order and each one returns early: no device list, auto download
     * setting not 1, online flag set, app in foreground, player active, less than 3600 s since
     * getAutoDownloadLastTime, or a run already in progress. Past the gates, autoDownloadRunning stays true
     * until one of the paths below clears it, including asynchronous callbacks.
     */
    public void runAutoDownload() {
        logEvent("2", "4", "5", "autoDownload start");

        ArrayList<DeviceRecord> deviceList = this.application.getItems();
        if (deviceList == null) {
            logEvent("2", "5", "4", "autoDownload prepare end6");
            return;
        }

        if (this.application.getAutoDownloadSetting() != 1) {
            logEvent("2", "5", "4", "autoDownload prepare end1 (auto download settings is off)");
            return;
        }

        if (this.application.isLoginType()) {
            logEvent("2", "5", "4", "autoDownload prepare end1 (no loging mode)");
            return;
        }

        if (this.appContext.isForeground()) {
            logEvent("2", "5", "4", "autoDownload prepare end2 (foreground)");
            return;
        }

        if (this.playerState.isActive()) {
            logEvent("2", "5", "4", "autoDownload prepare end4 (MediaPlayer is running)");
            return;
        }

        // Times are in seconds. With a last time of now − 1200, elapsed is 1200 and the run stops;
        // the reset to 0 by storageListener makes elapsed large enough to pass.
        long now = System.currentTimeMillis() / 1000;
        long elapsed = now - this.application.getAutoDownloadLastTime();
        if (elapsed < 3600) {
            logEvent("2", "5", "4", "autoDownload prepare end5 " + elapsed);
            return;
        }

        if (this.autoDownloadRunning) {
            logEvent("2", "5", "4", "autoDownload prepare end6 " + elapsed);
            return;
        }

        this.autoDownloadRunning = true;

        // The time is stamped before any device work, so a run that later fails still holds off
        // the next run for an hour.
        this.application.setAutoDownloadLastTime(now);
        logEvent("2", "5", null, "autoDownload execute");

        // Each registered device with audio or video capability that answers on the network is
        // handled in turn. Its takeout list is first asked for one entry to learn the total, and
        // then it is read in pages. online becomes true if at least one device answers.
        boolean online = false;
        for (int i = 0; i < deviceList.size(); i++) {
            String deviceId = deviceList.get(i).session.getDeviceId();
            OptionList options = this.application.findDevice(deviceId);
            if (options.getHasAudio() || options.getHasVideo()) {
                DeviceRecord deviceRecord = deviceList.get(i);
                SearchDeviceResult device = dlnaManager.findDevice(deviceRecord.session.getUdn());
                if (device != null) {
                    online = true;
                    String ipAddress = device.getIpAddress();
                    String userId = deviceRecord.session.getRsregPort();

                    TakeoutListClient.TakeoutListResult result = fetchTakeoutPageRetry(null, null, null, null, 0, 1, ipAddress, userId);
                    if (!result.status.equals("OK")) {
                        logEvent("2", "5", null, "autodownload by takeoutList1 skip (getTakeoutList is failed) " + deviceList.get(i).session.getFriendlyName());
                    } else {
                        int total = result.total;
                        if (total > 0) {
                            // Pages are fetched from the end of the list, 16 entries at a time.
                            do {
                                // Example with a total of 40: the pages are offset 24 (16 items),
                                // offset 8 (16 items) and offset 0 (8 items). Items within each
                                // page are walked last to first, so entries are visited from the
                                // end of the list toward its start. A failed page stops paging for
                                // that device.
                                int limit = total <= 16 ? total : 16;
                                total -= limit;
                                TakeoutListClient.TakeoutListResult page = fetchTakeoutPage(null, null, null, null, total, limit, ipAddress, userId);
                                if (!page.status.equals("OK")) {
                                    logEvent("2", "5", null, "autodownload by takeoutList skip (getTakeoutList is failed) " + deviceList.get(i).session.getFriendlyName());
                                    break;
                                }

                                logEvent("2", "5", null, "autodownload by takeoutList num =  " + page.items.size() + " " + deviceList.get(i).session.getFriendlyName());

                                for (int j = page.items.size() - 1; j >= 0; j--) {
                                    ContentDetail detail = page.items.get(j);

                                    // An entry is queued only if its methodType is "1", its
                                    // dubbingCount is not 1, its createStatus is "2" and its
                                    // qualityIdx maps to a quality in the device's options.
                                    if (!detail.methodType.equals("1")) {
                                        logEvent("2", "5", null, "autodownload by takeoutList skip (takeout method is not network) " + detail.title);
                                        continue;
                                    }
                                    if (detail.dubbingCount == 1) {
                                        logEvent("2", "5", null, "autodownload by takeoutList skip (dubbing count is 1) " + detail.title);
                                        continue;
                                    }
                                    if (!detail.createStatus.equals("2")) {
                                        logEvent("2", "5", null, "autodownload by takeoutList skip (create status is not 2)" + detail.title);
                                        continue;
                                    }

                                    String quality = options.getValueById(Integer.parseInt(detail.qualityIdx));
                                    if (quality == null) {
                                        logEvent("2", "5", null, "autodownload by takeoutList skip (quality setting is not found) " + detail.title);
                                        continue;
                                    }

                                    MediaItem mediaItem = new MediaItem();
                                    mediaItem.setFromContent(deviceRecord.session.getDeviceId(), detail);

                                    // Entries that already have a row with the same content, start
                                    // and quality are skipped. Channel entries are matched by
                                    // hex-parsed ids, so "7fe0" becomes 32736, and by the window
                                    // from the start to the start plus the duration.
                                    ContentRecord existing = null;
                                    if (mediaItem.type.equals("channel")) {
                                        int net = Integer.parseInt(mediaItem.networkId, 16);
                                        int ts = Integer.parseInt(mediaItem.tsId, 16);
                                        int svc = Integer.parseInt(mediaItem.serviceId, 16);
                                        int start = (int) (AppUtils.parseTokyoTime(mediaItem.startTime) / 1000);
                                        int end = start + Integer.parseInt(mediaItem.duration);
                                        existing = database.findByQualityInRange(mediaItem.deviceId, net, ts, svc, quality, start, end, 0, false);
                                    } else {
                                        int start = (int) (AppUtils.parseTokyoTime(mediaItem.startTime) / 1000);
                                        existing = database.findByContentAndQuality(mediaItem.deviceId, mediaItem.contentUri.substring(32, 40), mediaItem.source, start, quality, 0);
                                    }
                                    if (existing != null) {
                                        logEvent("2", "5", null, "autodownload by takeoutList skip (dlcData is already exists)  " + detail.title);
                                    } else {
                                        logEvent("2", "6", "5", "autodownload by takeoutList add " + detail.title);
                                        // Queued with manual true and with autoDelete and silent
                                        // false, so execDownloads uses the retrying fetch and
                                        // serves these after any non-manual tasks.
                                        enqueueDownload(detail.origin, detail.sourceTag, mediaItem, quality, false, true, false);
                                    }
                                }
                            } while (total > 0);
                        } else {
                            logEvent("2", "5", null, "autodownload by takeoutList2 skip (getTakeoutList is failed) " + deviceList.get(i).session.getFriendlyName());
                        }
                    }
                } else {
                    logEvent("2", "5", null, "autoDownload by takeoutList skip (device is not found) " + deviceList.get(i).session.getFriendlyName());
                }
            } else {
                logEvent("2", "5", null, "autoDownload by takeoutList skip (no capability) " + deviceList.get(i).session.getFriendlyName());
            }
        }

        // When no device answers, nothing else runs and the flag is cleared here.
        if (!online) {
            logEvent("2", "5", "4", "autodownload is end (Any devices are not found)");
            this.autoDownloadRunning = false;
            return;
        }

        // The current one-time key is filled from getOnetimeKey only when it is not set yet.
        if (this.application.getCurrentOnetimeKey() == null) {
            this.application.setCurrentOnetimeKey(this.application.getOnetimeKey());
        }

        // The value from getOtkExpired is read as an expiry time. A missing value, or one earlier
        // than now, counts as expired.
        boolean sessionExpired = true;
        String sessionKey = this.application.getOtkExpired();
        if (sessionKey != null) {
            Calendar expiry = AppUtils.parseCalendar(sessionKey);
            if (AppUtils.toDateTimeLong(expiry) >= AppUtils.toDateTimeLong(Calendar.getInstance())) {
                sessionExpired = false;
            }
        }
        // While the value has not expired, the watch-later list is checked straight away and the
        // flag is cleared in that check's completion runnable.
        if (!sessionExpired) {
            checkWatchLaterList(new Runnable() {
                @Override
                public void run() {
                    autoDownloadRunning = false;
                }
            });
        } else {
            if (this.application.getLoginManager().hasCredentials()) {
                logEvent("2", "5", null, "autodownload by takeoutList login again");
                // With expired data but stored credentials, the credentials are renewed and a
                // chain follows: onLoginSuccess waits for the session and then requests a device
                // code. Status 1, with a priority other than "-1" and a deviceFlag other than "0",
                // then fetches the pairing list, and only errCode 1 there leads to
                // checkWatchLaterList. Every other outcome clears autoDownloadRunning at the step
                // where it stops.
                this.application.getLoginManager().renewCredentials(new LoginManager.LoginCallback() {
                    private void clearAutoDownloadFlag() {
                        autoDownloadRunning = false;
                    }

                    private void onPairingResult(int status, int errCode, String errMsg, String resultCode, ArrayList pairingList) {
                        logEvent("2", "5", null, "autodownload pairinginfo result = " + status);
                        if (errCode == 1) {
                            checkWatchLaterList(new Runnable() {
                                @Override
                                public void run() {
                                    clearAutoDownloadFlag();
                                }
                            });
                        } else {
                            autoDownloadRunning = false;
                        }
                    }

                    private void onDeviceCodeResult(int status, String deviceId, String deviceName, String deviceFlag, String priority) {
                        if (status == 1 && !"-1".equals(priority) && !"0".equals(deviceFlag)) {
                            serverApi.startList(new DigaApiClient.ListCallback() {
                                @Override
                                public void onResult(int errCode, String errMsg, String resultCode, ArrayList pairingList) {
                                    onPairingResult(status, errCode, errMsg, resultCode, pairingList);
                                }
                            });
                        } else {
                            autoDownloadRunning = false;
                        }
                    }

                    private void requestDeviceCode(String localUuid) {
                        serverApi.startDeviceCodeRequest(localUuid, null, new DigaApiClient.DeviceCodeCallback() {
                            @Override
                            public void onResult(int status, String deviceId, String deviceName, String deviceFlag, String priority) {
                                onDeviceCodeResult(status, deviceId, deviceName, deviceFlag, priority);
                            }
                        });
                    }

                    @Override
                    public void onLoginSuccess(String localUuid, boolean firstTime) {
                        serverApi.waitForSession(new DigaApiClient.CompleteCallback() {
                            @Override
                            public void onComplete() {
                                requestDeviceCode(localUuid);
                            }
                        });
                    }

                    @Override
                    public void onLoginError(LoginManager.ErrorInfo error) {
                        autoDownloadRunning = false;
                    }
                });
            } else {
                logEvent("2", "5", "4", "autodownload not exist valid token");
                this.autoDownloadRunning = false;
            }
        }
    }

    /**
     * Fetches the watch-later settings. When the status is 1 and the parse succeeds, it stores the
     * raw JSON and walks the items last to first. onComplete runs after every outcome, success or
     * failure, on the thread that delivers the callback.
     */
    private void checkWatchLaterList(Runnable onComplete) {
        serverApi.getWatchLaterList(new DigaApiClient.SettingsCallback() {
            @Override
            public void onResult(int status, JSONObject settings) {
                DownloadTaskHandler self = DownloadTaskHandler.this;
                if (status != 1) {
                    self.logEvent("2", "5", "4", "autodownload by watchlaterlist end (getWatchLaterList is failed)");
                } else {
                    WatchLaterSettingsParser parser = new WatchLaterSettingsParser();
                    WatchLaterSettingsParser.WatchLaterSettingsResult result = parser.parseWatchLater(settings);
                    if (!result.status.equals("OK")) {
                        self.logEvent("2", "5", "4", "autodownload by watchlaterlist end (getWatchLaterListResult parse failed)");
                    } else {
                        // The raw settings JSON is stored through setWatchLaterList only after a
                        // successful parse.
                        application.setWatchLaterList(settings.toString());
                        self.logEvent("2", "5", null, "autodownload by watchlaterlist num =" + result.items.size());
                        for (int i = result.items.size() - 1; i >= 0; i--) {
                            WatchLaterItem item = result.items.get(i);
                            // Items with no titleId are skipped before any device lookup.
                            if (item.titleId == null || item.titleId.isEmpty()) {
                                self.logEvent("2", "5", null, "autodownload by watchlaterlist skip (recFlag is invalid)");
                            } else {
                                DeviceRecord deviceRecord = application.findItemById(item.deviceId);
                                if (deviceRecord == null) {
                                    self.logEvent("2", "5", null, "autodownload by watchlaterlist skip (deviceData is not found) " + item.media.title);
                                } else {
                                    OptionList options = application.findDevice(item.deviceId);
                                    // An item is skipped when its device has neither capability,
                                    // when the device lacks audio and the item is "rec", or when
                                    // the device lacks video and the item is "channel".
                                    if (!options.getHasAudio() && !options.getHasVideo()) {
                                        self.logEvent("2", "5", null, "autodownload by watchlaterlist skip (no capability) " + item.media.title);
                                    } else if (!options.getHasAudio() && item.type.equals("rec")) {
                                        self.logEvent("2", "5", null, "autodownload by watchlaterlist skip (no capability MC_EXPORT) " + item.media.title);
                                    } else if (!options.getHasVideo() && item.type.equals("channel")) {
                                        self.logEvent("2", "5", null, "autodownload by watchlaterlist skip (no capability MC_CH_EXPORT) " + item.media.title);
                                    } else {
                                        // One quality index, takeoutQuality from the list result,
                                        // applies to every item.
                                        String quality = options.getValueById(Integer.valueOf(result.takeoutQuality));
                                        if (quality == null) {
                                            self.logEvent("2", "5", null, "autodownload by watchlaterlist skip (quality settings is not found)" + item.media.title);
                                        } else {
                                            MediaItem mediaItem = item.media;
                                            ContentRecord existing = null;
                                            // Channel items are matched by hex-parsed ids and a
                                            // start-to-end window, with isRec taken from the
                                            // media's own type. Other items use item.startTime,
                                            // not the media's startTime.
                                            if (item.type.equals("channel")) {
                                                int net = Integer.parseInt(mediaItem.networkId, 16);
                                                int ts = Integer.parseInt(mediaItem.tsId, 16);
                                                int svc = Integer.parseInt(mediaItem.serviceId, 16);
                                                int start = (int) (AppUtils.parseTokyoTime(mediaItem.startTime) / 1000);
                                                int end = start + Integer.parseInt(mediaItem.duration);
                                                boolean isRec = mediaItem.type.equals("rec");
                                                existing = database.findByQualityInRange(mediaItem.deviceId, net, ts, svc, quality, start, end, 0, isRec);
                                            } else {
                                                int start = (int) (AppUtils.parseTokyoTime(item.startTime) / 1000);
                                                existing = database.findByContentAndQuality(mediaItem.deviceId, mediaItem.contentUri.substring(32, 40), mediaItem.source, start, quality, 0);
                                            }

                                            if (existing != null) {
                                                self.logEvent("2", "5", null, "autodownload by watchlaterlist skip (dlcData is aldready exist) " + existing.status + " " + mediaItem.title);
                                                // Only finished rows get a deadline, and only when
                                                // the item's positionUpdatedAt is at or after the row's
                                                // updateWalResumePoint. positionUpdatedAt needs at least 14 characters: the
                                                // first 8 and the next 6 are joined with "T" and
                                                // then "+0900" is appended.
                                                if (existing.status == 2) {
                                                    Long resumeTime = existing.updateWalResumePoint;
                                                    Long dateTime = AppUtils.parseLong(item.positionUpdatedAt);
                                                    if (dateTime >= resumeTime) {
                                                        int expireSec = (int) (AppUtils.parseTokyoTime(item.positionUpdatedAt.substring(0, 8) + "T" + item.positionUpdatedAt.substring(8, 14) + "+0900") / 1000);
                                                        // item.position is passed as the sequence number and
                                                        // the parsed time as the expiry.
                                                        recordDeadline(existing.id, Integer.valueOf(item.position), expireSec);
                                                    }
                                                }
                                            } else {
                                                self.logEvent("2", "7", "5", "autodownload by watchlaterlist add " + mediaItem.title);
                                                // Items with diskType "1" are queued with origin
                                                // "2"; all others get "0".
                                                String origin = "0";
                                                if (item.diskType != null && item.diskType.equals("1")) {
                                                    origin = "2";
                                                }
                                                // Queued with the item's diskId as the source tag,
                                                // manual true, and autoDelete and silent false.
                                                enqueueDownload(origin, item.diskId, mediaItem, quality, false, true, false);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        self.logEvent("2", "5", "4", "autodownload by watchlaterlist end");
                    }
                }
                onComplete.run();
            }
        });
    }

    // Reduces a successful result to its first entry.
    private TakeoutListClient.TakeoutListResult keepFirstResult(TakeoutListClient.TakeoutListResult result) {
        // A failed or empty result passes through unchanged. Otherwise the list is changed in
        // place, so three items become one and count becomes 1.
        if (result != null && result.status.equals("OK") && result.items.size() > 0) {
            ContentDetail first = result.items.get(0);
            result.items.clear();
            result.items.add(first);
            result.count = 1;
        }
        return result;
    }

    /**
     * The searchMethod "searchByTime" matches channel rows by hex ids and a time window; any other
     * value matches by the characters at 32..39 of contentId, the diskId and the start. Any
     * exception, such as a bad hex id or a short contentId, leaves the result null.
     */
    public ArrayList<ContentRecord> searchRecords(RecordingParams params) {
        ArrayList<ContentRecord> results = null;
        try {
            if (params.searchMethod.equals("searchByTime")) {
                int net = Integer.parseInt(params.networkId, 16);
                int ts = Integer.parseInt(params.tsId, 16);
                int svc = Integer.parseInt(params.serviceId, 16);
                int start = (int) (AppUtils.parseTokyoTime(params.startTime) / 1000);
                int end = (int) (AppUtils.parseTokyoTime(params.endTime) / 1000);
                boolean isRec = params.contentSourceType.equals("rec");
                results = this.database.listInRange(params.deviceId, net, ts, svc, start, end, 0, isRec);
            } else {
                int start = (int) (AppUtils.parseTokyoTime(params.startTime) / 1000);
                results = this.database.listByContentAndStart(params.deviceId, params.contentId.substring(32, 40), params.diskId, start, 0);
            }
        } catch (Exception e) {}
        return results;
    }

    /**
     * Returns at once. The work runs on a new thread under autoDownloadLock, so overlapping calls
     * wait for the synchronous part of the previous run and are then turned away by the
     * autoDownloadRunning gate if its callbacks are still pending.
     */
    public void startAutoDownload() {
        logEvent("1", "2", "3", "startAutoDownload start");
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (autoDownloadLock) {
                    runAutoDownload();
                }
            }
        }).start();
        logEvent("1", "3", "2", "startAutoDownload end");
    }

    /**
     * Acts only on manual tasks. The flag is stored as the task's paused state and decides what
     * happens to a queued task's row: the row is kept with status 3 when the flag is true and
     * deleted when it is false. A transferring task goes to 5 and getTransferState is called; the
     * row is settled by execDownloads when the transfer returns.
     */
    public void pauseDownloads(boolean silent) {
        for (int i = 0; i < downloadTasks.size(); i++) {
            DownloadTask task = downloadTasks.get(i);
            if (task.manual) {
                task.setPaused(silent);
                if (task.state == 1) {
                    task.setState(6, 0, "");
                    if (task.isPaused()) {
                        database.updateStatus(task.id, 3);
                    } else {
                        database.deleteById(task.id);
                    }
                    notifyTaskListeners(task);
                } else if (task.state == 2) {
                    task.setState(5, 0, "");
                    notifyTaskListeners(task);
                    dlnaManager.getTransferState();
                }
            }
        }
    }

    /**
     * The public entry point, which never sets autoRetry. It returns the new row id, the id of an
     * existing row, or 0 when the insert fails.
     */
    public int enqueueDownload(String origin, String sourceTag, MediaItem mediaItem, String quality, boolean autoDelete, boolean manual, boolean silent) {
        return enqueueDownloadInternal(origin, sourceTag, mediaItem, quality, autoDelete, manual, silent, false);
    }

    /**
     * Handles tasks the same way as pauseDownloads, but for every task, manual or not.
     * workerThread.cancelPending is then called for queued jobs.
     */
    public void cancelAllDownloads(boolean silent) {
        for (int i = 0; i < downloadTasks.size(); i++) {
            DownloadTask task = downloadTasks.get(i);
            task.setPaused(silent);
            if (task.state == 1) {
                task.setState(6, 0, "");
                if (task.isPaused()) {
                    database.updateStatus(task.id, 3);
                } else {
                    database.deleteById(task.id);
                }
                notifyTaskListeners(task);
            } else if (task.state == 2) {
                task.setState(5, 0, "");
                notifyTaskListeners(task);
                dlnaManager.getTransferState();
            }
        }
        workerThread.cancelPending();
    }

    /**
     * Synchronized on this handler, as cancelDownload is. Existing rows are looked up first. For
     * channel items the lookup uses hex ids and the window: when silent, rows of any quality with
     * isRec true through listInRange, and otherwise only the given quality. Other items are looked
     * up by content id, sourceTag and start.
     */
    public int enqueueDownloadInternal(String origin, String sourceTag, MediaItem mediaItem, String quality, boolean autoDelete, boolean manual, boolean silent, boolean autoRetry) {
        synchronized (this) {
            ArrayList<ContentRecord> existing = null;
            if (mediaItem.type.equals("channel")) {
                int net = Integer.parseInt(mediaItem.networkId, 16);
                int ts = Integer.parseInt(mediaItem.tsId, 16);
                int svc = Integer.parseInt(mediaItem.serviceId, 16);
                int start = (int) (AppUtils.parseTokyoTime(mediaItem.startTime) / 1000);
                int end = start + Integer.valueOf(mediaItem.duration);
                if (silent) {
                    existing = database.listInRange(mediaItem.deviceId, net, ts, svc, start, end, 0, true);
                } else {
                    existing = database.listByQualityInRange(mediaItem.deviceId, net, ts, svc, quality, start, end, 0, false);
                }
            } else {
                int start = (int) (AppUtils.parseTokyoTime(mediaItem.startTime) / 1000);
                existing = database.listByContentAndStart(mediaItem.deviceId, mediaItem.contentUri.substring(32, 40), sourceTag, start, 0);
            }

            // A finished row (status 2) returns its id without queuing anything, and so does a row
            // whose task is 1, 2 or 5. Otherwise the stale task is dropped, the row is deleted,
            // and its id is reused for the new row. Silent mode checks every match this way; other
            // modes check only the first.
            int recordId = 0;
            if (existing == null || existing.size() <= 0) {
                recordId = 0;
            } else if (silent) {
                for (int i = 0; i < existing.size(); i++) {
                    ContentRecord record = existing.get(i);
                    if (record.status == 2) {
                        return record.id;
                    }
                    recordId = record.id;
                    DownloadTask activeTask = findTaskById(recordId);
                    if (activeTask == null) {
                        if (recordId > 0) {
                            database.deleteById(recordId);
                        }
                    } else if (activeTask.state == 1 || activeTask.state == 2 || activeTask.state == 5) {
                        return recordId;
                    } else {
                        downloadTasks.remove(activeTask);
                        if (recordId > 0) {
                            database.deleteById(recordId);
                        }
                    }
                }
            } else {
                ContentRecord record = existing.get(0);
                if (record.status == 2) {
                    return record.id;
                }
                recordId = record.id;
                DownloadTask activeTask = findTaskById(recordId);
                if (activeTask == null) {
                    if (recordId > 0) {
                        database.deleteById(recordId);
                    }
                } else if (activeTask.state == 1 || activeTask.state == 2 || activeTask.state == 5) {
                    return recordId;
                } else {
                    downloadTasks.remove(activeTask);
                    if (recordId > 0) {
                        database.deleteById(recordId);
                    }
                }
            }

            // The new row starts with status 1 and all play and resume fields at zero. The key
            // comes from buildDownloadKey and may be null.
            ContentRecord newRecord = new ContentRecord();
            newRecord.id = recordId;
            newRecord.status = 1;
            newRecord.encKey = buildDownloadKey(mediaItem, quality);
            newRecord.deviceId = mediaItem.deviceId;
            // An origin that cannot be parsed is stored as disk type -1, and the hex ids below
            // fall back to -1 in the same way.
            try {
                newRecord.diskType = Integer.parseInt(origin);
            } catch (Exception e) {
                newRecord.diskType = -1;
            }
            newRecord.diskId = mediaItem.source;
            // A null or empty contentUri stores a null content id. A non-empty uri shorter than 40
            // characters still throws.
            if (mediaItem.contentUri == null || mediaItem.contentUri.isEmpty()) {
                newRecord.contentId = null;
            } else {
                newRecord.contentId = mediaItem.contentUri.substring(32, 40);
            }
            newRecord.title = mediaItem.title;
            try {
                newRecord.networkId = Integer.valueOf(mediaItem.networkId, 16);
            } catch (Exception e) {
                newRecord.networkId = -1;
            }
            try {
                newRecord.tsId = Integer.valueOf(mediaItem.tsId, 16);
            } catch (Exception e) {
                newRecord.tsId = -1;
            }
            try {
                newRecord.serviceId = Integer.valueOf(mediaItem.serviceId, 16);
            } catch (Exception e) {
                newRecord.serviceId = -1;
            }
            newRecord.startMillis = AppUtils.parseTokyoTime(mediaItem.startTime);
            newRecord.duration = Integer.valueOf(mediaItem.duration);
            // endMillis is in milliseconds while duration is in seconds, so 1800 s adds
            // 1,800,000.
            newRecord.endMillis = newRecord.startMillis + (newRecord.duration * 1000);
            newRecord.serviceName = mediaItem.diskType;
            newRecord.quality = quality;
            newRecord.walResumePoint = 0;
            newRecord.updateWalResumePoint = 0;
            newRecord.resumePoint = 0;
            newRecord.lastPlayTime = 0;

            // If the insert returns null, nothing is queued and 0 is returned. Otherwise the id
            // the database assigned becomes the task id.
            ContentRecord inserted = database.insertEntry(newRecord);
            if (inserted == null) {
                return 0;
            }

            int taskId = inserted.id;
            DownloadTask task = new DownloadTask(taskId, origin, sourceTag, mediaItem, quality, manual, autoRetry, silent);
            downloadTasks.add(task);
            // autoDelete is kept as cancelRequested, which in execDownloads lifts the refusal for
            // a dubbingCount of 1.
            task.setCancelRequested(autoDelete);
            // The task was built in state 1 with progress 0, so this setState call changes
            // nothing, but listeners are still notified of the queued task.
            task.setState(1, 0, "");
            notifyTaskListeners(task);
            // downloading is set before the chain starts. The device scanner must be ready and the
            // thumbnail cache cleared before execDownloads is posted to the worker. Each enqueue
            // posts its own run; a run that finds no queued task still releases the session, stops
            // the service and clears downloading.
            downloading = true;
            deviceScanner.runWhenReady(new Runnable() {
                @Override
                public void run() {
                    thumbnailTaskHandler.clearCacheThen(new Runnable() {
                        @Override
                        public void run() {
                            workerThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    execDownloads();
                                }
                            });
                        }
                    });
                }
            });
            return taskId;
        }
    }

    /**
     * cancelAllDownloads runs first. onComplete is then queued on workerThread and from there
     * handed to the main thread.
     */
    public void cancelAllThen(boolean silent, Runnable onComplete) {
        cancelAllDownloads(silent);
        workerThread.post(new Runnable() {
            @Override
            public void run() {
                postToMainThread(onComplete);
            }
        });
    }

    /**
     * Cancels the unique periodic work by name, which scheduleAutoDownload also does before it
     * enqueues again.
     */
    public void cancelAutoDownloadTask() {
        workManager.cancelUniqueWork("MOJAutoDownloadTask");
    }

    /**
     * Sets the auto-download flag that runAutoDownload checks before starting a run.
     */
    public void setAutoDownloadEnabled(boolean enabled) {
        this.autoDownloadRunning = enabled;
    }

    /**
     * A queued task goes to 6 at once, and its row is kept with status 3 when paused is true and
     * deleted otherwise. A transferring task goes to 5 only when getTransferState returns 0. Any
     * other return, or any other state, leaves the task unchanged and sends no notification.
     */
    public void cancelDownload(int taskId, boolean paused) {
        synchronized (this) {
            DownloadTask task = findTaskById(taskId);
            if (task != null) {
                task.setPaused(paused);
                if (task.state == 1) {
                    task.setState(6, 0, "");
                    if (task.isPaused()) {
                        database.updateStatus(taskId, 3);
                    } else {
                        database.deleteById(taskId);
                    }
                } else {
                    if (task.state != 2 || dlnaManager.getTransferState() != 0) {
                        return;
                    }
                    task.setState(5, 0, "");
                }
                notifyTaskListeners(task);
            }
        }
    }

    /**
     * Drops all tasks, deletes every downloaded file, asks for the directory again
     * (getExternalFilesDir creates it when missing) and rebuilds the database. A transfer that is
     * running is not stopped here.
     */
    public void resetDownloads() {
        downloadTasks.clear();
        deleteRecursively(this.downloadDir);
        this.downloadDir = this.application.getExternalFilesDir("dlc");
        this.database.recreateDatabase();
    }

    /**
     * Deletes the files of a finished row, sets the row to status 3, and puts the task into state
     * 0, creating it with only its id if needed. findNextTask picks only state 1, so this call
     * does not start a transfer by itself.
     */
    public void retryDownload(int taskId) {
        ContentRecord record = database.getByIdAndStatus(taskId, 2);
        if (record != null) {
            String dirPath = this.downloadDir.toString() + "/" + String.format("%08x", record.id);
            deleteRecursively(new File(dirPath));
        }
        database.updateStatus(taskId, 3);
        DownloadTask task = findTaskById(taskId);
        if (task == null) {
            task = new DownloadTask(taskId);
            downloadTasks.add(task);
        }
        task.setState(0, 0, "");
        notifyTaskListeners(task);
    }

    /**
     * Pairs with setDmpUrl: getContentTotal is called only when setDmpUrl ran since the last
     * flush.
     */
    private void flushDmpConfig() {
        if (this.dmpConfigChanged) {
            this.application.getDlnaManager().getContentTotal();
            this.dmpConfigChanged = false;
        }
    }

    /**
     * A null path or port skips the call and leaves the flag clear, so the flush that follows does
     * nothing.
     */
    private void setDmpUrl(String ipAddress, String dmpPath, String dmpPort) {
        if (dmpPath == null || dmpPort == null) {
            return;
        }
        String url = "http://" + ipAddress + ":" + dmpPort + dmpPath;
        this.application.getDlnaManager().countContent(Locale.getDefault().toString(), url);
        this.dmpConfigChanged = true;
    }

    /**
     * Started with startForegroundService, which requires the service to enter the foreground soon
     * after it starts.
     */
    private void startForegroundDownloadService() {
        if (MOJDownloadService.isRunning()) {
            return;
        }
        Intent intent = new Intent(this.application, MOJDownloadService.class);
        this.application.startForegroundService(intent);
    }

    /**
     * Called once at the end of each execDownloads run, whether or not the service was started in
     * that run.
     */
    private void stopDownloadService() {
        Intent intent = new Intent(this.application, MOJDownloadService.class);
        this.application.stopService(intent);
    }

    private void releaseMediaSession() {
        if (this.dtcpManager != null) {
            this.dtcpManager.release(this.application.getApplicationContext());
            this.dtcpManager = null;
        }
    }

    /**
     * Takes the application's dtcpManager only when none is held, so it is initialized once per
     * run.
     */
    private void initMediaSession() {
        if (this.dtcpManager == null) {
            this.dtcpManager = this.application.getDtcpManager();
            this.dtcpManager.initializeAsync(this.application.getApplicationContext(), null, 1);
        }
    }

    /**
     * Deletes depth first, because a folder can be deleted only once it is empty. A missing target
     * is ignored, and failed deletes are not reported.
     */
    private void deleteRecursively(File target) {
        if (!target.exists()) {
            return;
        }
        if (target.isFile()) {
            target.delete();
            return;
        }
        if (target.isDirectory()) {
            File[] children = target.listFiles();
            for (int i = 0; i < children.length; i++) {
                deleteRecursively(children[i]);
            }
            target.delete();
        }
    }

    /**
     * Removes tasks from the end so that remove(i) does not shift entries not yet visited. It then
     * deletes the folder and the row of every status 2 row of the device.
     */
    public void deleteDeviceDownloads(String deviceId) {
        for (int i = downloadTasks.size() - 1; i >= 0; i--) {
            if (downloadTasks.get(i).content.deviceId.equals(deviceId)) {
                downloadTasks.remove(i);
            }
        }
        ArrayList<ContentRecord> records = listRecordsByDevice(deviceId);
        for (int i = 0; i < records.size(); i++) {
            ContentRecord record = records.get(i);
            String dirPath = this.downloadDir.toString() + "/" + String.format("%08x", Integer.valueOf(record.id));
            deleteRecursively(new File(dirPath));
            database.deleteById(record.id);
        }
    }

    public void updateRecordTime(int recordId, long time) {
        this.database.updateLastPlayTime(recordId, time);
    }

    public void setRecordCount(int recordId, int resumeTime) {
        // Stores the given value as the row's resume point, the same field execDownloads writes
        // after a successful transfer.
        this.database.updateResumePoint(recordId, resumeTime);
    }

    /**
     * Returns null for a null item, an unknown device, a device with neither capability, a missing
     * start or duration, or a type other than "rec" and "channel". Channel keys keep the ids as
     * given; for example, start 1000 and duration 1800 end the key in "-1000-2800".
     */
    public String buildDownloadKey(MediaItem mediaItem, String quality) {
        String key = null;
        if (mediaItem == null) {
            return null;
        }
        DeviceRecord deviceRecord = this.application.findItemById(mediaItem.deviceId);
        if (deviceRecord == null) {
            return null;
        }
        OptionList options = this.application.findDevice(mediaItem.deviceId);
        if (!options.getHasAudio() && !options.getHasVideo()) {
            return null;
        }
        if (mediaItem.startTime == null || mediaItem.startTime.isEmpty() || mediaItem.duration == null || mediaItem.duration.isEmpty()) {
            return null;
        }
        // Rec keys join the device id, the quality, the source, the eight characters at 32..39 of
        // contentUri and the start in seconds with "-". A type that is neither "rec" nor "channel"
        // leaves the key null.
        if (mediaItem.type.equals("rec")) {
            int start = (int) (AppUtils.parseTokyoTime(mediaItem.startTime) / 1000);
            key = mediaItem.deviceId + "-" + quality + "-" + mediaItem.source + "-" + mediaItem.contentUri.substring(32, 40) + "-" + start;
        } else if (mediaItem.type.equals("channel")) {
            int start = (int) (AppUtils.parseTokyoTime(mediaItem.startTime) / 1000);
            int end = Integer.parseInt(mediaItem.duration) + start;
            key = mediaItem.deviceId + "-" + quality + "-" + mediaItem.networkId + "-" + mediaItem.tsId + "-" + mediaItem.serviceId + "-" + start + "-" + end;
        }
        return key;
    }

    /**
     * Writes a sequence number and an expiry time into the row's watch-later resume fields;
     * checkWatchLaterList calls it for finished rows.
     */
    public void recordDeadline(int recordId, int sequenceNo, long expireTime) {
        this.database.updateWalResumePoint(recordId, sequenceNo, expireTime);
    }

    public ContentRecord getRecordById(int recordId) {
        // Only rows with status 2 are returned; getRecordByStatus allows any status.
        return this.database.getByIdAndStatus(recordId, 2);
    }

    public ContentRecord getRecordByStatus(int recordId, int status) {
        return this.database.getByIdAndStatus(recordId, status);
    }

    /**
     * Non-channel items are matched by content, source, start and quality. Channel items need a
     * duration and are matched by hex ids and window with isRec false. A null item, or a channel
     * item without a duration, gives null.
     */
    public ContentRecord findRecord(MediaItem mediaItem, String quality, int status) {
        ContentRecord found = null;
        if (mediaItem != null) {
            if (!mediaItem.type.equals("channel")) {
                int start = (int) (AppUtils.parseTokyoTime(mediaItem.startTime) / 1000);
                found = findRecordByName(mediaItem.deviceId, mediaItem.contentUri.substring(32, 40), mediaItem.source, start, quality, status);
            } else if (mediaItem.duration != null && !mediaItem.duration.isEmpty()) {
                int net = Integer.parseInt(mediaItem.networkId, 16);
                int ts = Integer.parseInt(mediaItem.tsId, 16);
                int svc = Integer.parseInt(mediaItem.serviceId, 16);
                int start = (int) (AppUtils.parseTokyoTime(mediaItem.startTime) / 1000);
                int end = start + Integer.parseInt(mediaItem.duration);
                found = findChannelRecord(mediaItem.deviceId, net, ts, svc, quality, start, end, status, false);
            }
        }
        return found;
    }

    public ArrayList<ContentRecord> listRecordsByDevice(String deviceId) {
        return this.database.listByDeviceAndStatus(deviceId, 2);
    }

    /**
     * The recType argument, not the item's own type, chooses the lookup, while isRec still comes
     * from the item's type. A channel lookup without a duration returns null instead of a list.
     */
    public ArrayList<ContentRecord> fetchRecordList(String recType, MediaItem mediaItem) {
        if (recType == null || mediaItem == null) {
            return null;
        }
        if (recType.equals("channel")) {
            if (mediaItem.duration == null || mediaItem.duration.isEmpty()) {
                return null;
            }
            int net = Integer.parseInt(mediaItem.networkId, 16);
            int ts = Integer.parseInt(mediaItem.tsId, 16);
            int svc = Integer.parseInt(mediaItem.serviceId, 16);
            int start = (int) (AppUtils.parseTokyoTime(mediaItem.startTime) / 1000);
            int end = start + Integer.parseInt(mediaItem.duration);
            boolean isRec = mediaItem.type.equals("rec");
            return this.database.listInRange(mediaItem.deviceId, net, ts, svc, start, end, 0, isRec);
        }
        int start = (int) (AppUtils.parseTokyoTime(mediaItem.startTime) / 1000);
        return this.database.listByContentAndStart(mediaItem.deviceId, mediaItem.contentUri.substring(32, 40), mediaItem.source, start, 0);
    }

    public ArrayList<ContentRecord> listRecordsByKey(String deviceId, String key) {
        return this.database.listSorted(deviceId, key);
    }

    /**
     * Uses the same selection as fetchRecordList, with a caller-chosen status, and returns the
     * first row or null.
     */
    public ContentRecord findFirstRecord(String recType, MediaItem mediaItem, int status) {
        ContentRecord found = null;
        if (recType != null && mediaItem != null) {
            ArrayList<ContentRecord> existing;
            if (recType.equals("channel")) {
                if (mediaItem.duration == null || mediaItem.duration.isEmpty()) {
                    existing = null;
                } else {
                    int net = Integer.parseInt(mediaItem.networkId, 16);
                    int ts = Integer.parseInt(mediaItem.tsId, 16);
                    int svc = Integer.parseInt(mediaItem.serviceId, 16);
                    int start = (int) (AppUtils.parseTokyoTime(mediaItem.startTime) / 1000);
                    int end = start + Integer.parseInt(mediaItem.duration);
                    boolean isRec = mediaItem.type.equals("rec");
                    existing = this.database.listInRange(mediaItem.deviceId, net, ts, svc, start, end, status, isRec);
                }
            } else {
                int start = (int) (AppUtils.parseTokyoTime(mediaItem.startTime) / 1000);
                existing = this.database.listByContentAndStart(mediaItem.deviceId, mediaItem.contentUri.substring(32, 40), mediaItem.source, start, status);
            }
            if (existing != null && existing.size() > 0) {
                found = existing.get(0);
            }
        }
        return found;
    }

    public String getDownloadDirPath() {
        return this.downloadDir.toString();
    }

    /**
     * Uses the same matching as findRecord but returns the row id, with 0 when nothing matches or
     * the item is null.
     */
    public int findRecordIdFor(MediaItem mediaItem, String quality, int status) {
        if (mediaItem != null) {
            if (!mediaItem.type.equals("channel")) {
                int start = (int) (AppUtils.parseTokyoTime(mediaItem.startTime) / 1000);
                return findRecordId(mediaItem.deviceId, mediaItem.contentUri.substring(32, 40), mediaItem.source, start, quality, status);
            }
            if (mediaItem.duration != null && !mediaItem.duration.isEmpty()) {
                int net = Integer.parseInt(mediaItem.networkId, 16);
                int ts = Integer.parseInt(mediaItem.tsId, 16);
                int svc = Integer.parseInt(mediaItem.serviceId, 16);
                int start = (int) (AppUtils.parseTokyoTime(mediaItem.startTime) / 1000);
                int end = start + Integer.parseInt(mediaItem.duration);
                return findChannelRecordId(mediaItem.deviceId, net, ts, svc, quality, start, end, status, false);
            }
        }
        return 0;
    }

    /**
     * Uses the same lookups as findFirstRecord but returns the id, with 0 when nothing matches.
     */
    public int findRecordIdByKey(String recType, MediaItem mediaItem, int status) {
        ArrayList<ContentRecord> existing;
        int id = 0;
        if (recType != null && mediaItem != null) {
            if (recType.equals("channel")) {
                if (mediaItem.duration == null || mediaItem.duration.isEmpty()) {
                    existing = null;
                } else {
                    int net = Integer.parseInt(mediaItem.networkId, 16);
                    int ts = Integer.parseInt(mediaItem.tsId, 16);
                    int svc = Integer.parseInt(mediaItem.serviceId, 16);
                    int start = (int) (AppUtils.parseTokyoTime(mediaItem.startTime) / 1000);
                    int end = start + Integer.parseInt(mediaItem.duration);
                    boolean isRec = mediaItem.type.equals("rec");
                    existing = this.database.listInRange(mediaItem.deviceId, net, ts, svc, start, end, status, isRec);
                }
            } else {
                int start = (int) (AppUtils.parseTokyoTime(mediaItem.startTime) / 1000);
                existing = this.database.listByContentAndStart(mediaItem.deviceId, mediaItem.contentUri.substring(32, 40), mediaItem.source, start, status);
            }
            if (existing != null && existing.size() > 0) {
                id = existing.get(0).id;
            }
        }
        return id;
    }

    /**
     * Channel lookups always pass isRec true. Both branches return the database list directly, and
     * a channel item with no duration throws from Integer.valueOf.
     */
    public ArrayList<ContentRecord> listRecordsFor(MediaItem mediaItem, int status) {
        ArrayList<ContentRecord> result = new ArrayList();
        if (mediaItem.type.equals("channel")) {
            int net = Integer.parseInt(mediaItem.networkId, 16);
            int ts = Integer.parseInt(mediaItem.tsId, 16);
            int svc = Integer.parseInt(mediaItem.serviceId, 16);
            int start = (int) (AppUtils.parseTokyoTime(mediaItem.startTime) / 1000);
            int end = start + Integer.valueOf(mediaItem.duration).intValue();
            return this.database.listInRange(mediaItem.deviceId, net, ts, svc, start, end, status, true);
        }
        int start = (int) (AppUtils.parseTokyoTime(mediaItem.startTime) / 1000);
        return this.database.listByContentAndStart(mediaItem.deviceId, mediaItem.contentUri.substring(32, 40), mediaItem.source, start, status);
    }

    public ArrayList<ContentRecord> listRecordsByChannel(String deviceId) {
        // Returns every row of the device, whatever its status.
        return this.database.listByDevice(deviceId);
    }

    /**
     * Linear search over the in-memory tasks; it returns null when the id is not queued in this
     * process.
     */
    public DownloadTask findTaskById(int taskId) {
        for (int i = 0; i < this.downloadTasks.size(); i++) {
            if (this.downloadTasks.get(i).id == taskId) {
                return this.downloadTasks.get(i);
            }
        }
        return null;
    }

    /**
     * Runs the same device and server checks as execDownloads without transferring anything, and
     * blocks for searchDevice and the server call. Status -1 comes with a message when the device
     * is unknown or unreachable, the server fails (its message, or a fallback when that is null)
     * or no entry is found. Otherwise status 0 comes with the first entry's dubbingCount.
     */
    public TakeoutCheckResult checkContentAvailable(String origin, String sourceTag, MediaItem mediaItem) {
        TakeoutCheckResult result = new TakeoutCheckResult();
        DeviceRecord deviceRecord = this.application.findItemById(mediaItem.deviceId);
        if (deviceRecord == null) {
            result.status = -1;
            result.message = this.application.getString(R.string.download_error_others);
            return result;
        }
        SearchDeviceResult device = searchDevice(deviceRecord.session.getUdn());
        if (device == null) {
            result.status = -1;
            result.message = this.application.getString(R.string.device_is_not_found_in_same_network);
            return result;
        }
        String ipAddress = device.getIpAddress();
        String userId = deviceRecord.session.getRsregPort();
        TakeoutListClient.TakeoutListResult takeoutResult = null;
        String fromDate;
        String toDate;
        // Channel items search a window widened by MediaItem.TIME_MARGIN_MS on both sides and are
        // not cut down to one entry here. Other items ask for one entry from the start time.
        if (mediaItem.type.equals("channel")) {
            long startTime = AppUtils.parseTokyoTime(mediaItem.startTime);
            long endTime = startTime + (Long.parseLong(mediaItem.duration) * 1000);
            fromDate = AppUtils.formatTokyoTimestamp(startTime - MediaItem.TIME_MARGIN_MS).replace("T", "").substring(0, 14);
            toDate = AppUtils.formatTokyoTimestamp(endTime + MediaItem.TIME_MARGIN_MS).replace("T", "").substring(0, 14);
            takeoutResult = this.serverApi.buildRequestB(mediaItem.networkId, mediaItem.tsId, mediaItem.serviceId, fromDate, toDate, ipAddress, userId);
        } else {
            long startTime = AppUtils.parseTokyoTime(mediaItem.startTime);
            fromDate = AppUtils.formatTokyoTimestamp(startTime).replace("T", "").substring(0, 14);
            String diskId = mediaItem.contentUri.substring(32, 40);
            takeoutResult = this.serverApi.buildRequestA(origin, sourceTag, diskId, fromDate, 0, 1, ipAddress, userId);
        }
        if (!takeoutResult.status.equals("OK")) {
            String msg = takeoutResult.errorMessage;
            result.status = -1;
            result.message = msg != null ? msg : this.application.getString(R.string.download_error_others);
            return result;
        }
        if (takeoutResult.items.size() > 0) {
            ContentDetail detail = takeoutResult.items.get(0);
            result.status = 0;
            result.dubbingCount = Integer.valueOf(detail.dubbingCount);
            return result;
        }
        int count = takeoutResult.items.size();
        result.status = -1;
        result.message = count == 0 ? this.application.getString(R.string.download_error_content_not_found) : this.application.getString(R.string.download_error_others);
        return result;
    }

    public ArrayList<ContentRecord> listRecordsByStatus() {
        // Passes status 2 to listRecentlyPlayed; row selection and order are set by the database
        // method.
        return this.database.listRecentlyPlayed(2);
    }

    // Queued non-manual tasks are served before manual ones.
    DownloadTask findNextTask() {
        DownloadTask selected = null;
        for (int i = 0; i < this.downloadTasks.size(); i++) {
            if (this.downloadTasks.get(i).getState() == 1 && !this.downloadTasks.get(i).manual) {
                selected = this.downloadTasks.get(i);
                break;
            }
        }
        // The second loop runs only when the first one found nothing. Within each group, the
        // earliest-queued task wins.
        for (int i = 0; selected == null && i < this.downloadTasks.size(); i++) {
            if (this.downloadTasks.get(i).getState() == 1 && this.downloadTasks.get(i).manual) {
                selected = this.downloadTasks.get(i);
                break;
            }
        }
        return selected;
    }

    /**
     * Only StreamParams events with a non-null session message matter. They set the active
     * transfer to 4 with that message, which ends the progress thread's loop. No listeners are
     * notified here.
     */
    @Override
    public void onEvent(int eventType, IntHolder data) {
        if (data instanceof StreamParams) {
            StreamParams event = (StreamParams) data;
            String message = event.getSession();
            if (event.getSession() != null && this.activeTask != null) {
                this.activeTask.setState(4, 0, message);
                logEvent("3", "10", null, "execDownload EventCallbackData " + message);
            }
        }
    }

    public boolean isDownloading() {
        return this.downloading;
    }

    /**
     * Any existing job is cancelled first, so KEEP cannot keep an older request. The new request
     * runs MOJWorker every 900 s, which is WorkManager's 15-minute minimum, and only on an
     * unmetered network with the battery not low.
     */
    public void scheduleAutoDownload() {
        cancelAutoDownloadTask();
        androidx.work.Constraints constraints = new androidx.work.Constraints.Builder().setRequiresBatteryNotLow(true).setRequiredNetworkType(androidx.work.NetworkType.UNMETERED).build();
        androidx.work.PeriodicWorkRequest request = new androidx.work.PeriodicWorkRequest.Builder(MOJWorker.class, 900L, TimeUnit.SECONDS).setConstraints(constraints).addTag("MOJAutoDownloadTask").build();
        workManager.enqueueUniquePeriodicWork("MOJAutoDownloadTask", androidx.work.ExistingPeriodicWorkPolicy.KEEP, request);
    }

    /**
     * Mutable state of one queued download, shared without locking between the worker, the
     * progress thread and main-thread callbacks.
     */
    public class DownloadTask {
        int id;
        String statusMessage;
        String origin;
        String sourceTag;
        int state;
        int progress;
        boolean paused;
        boolean manual;
        boolean cancelRequested;
        boolean autoRetry;
        boolean silent;
        MediaItem content;
        /**
         * Holds the quality string, not the key that buildDownloadKey builds; autoRetry may
         * replace it with a newly resolved quality.
         */
        String downloadKey;
        /**
         * The media's networkId, tsId and serviceId as given, unparsed, passed to the channel
         * server request.
         */
        String channelCode;
        String channelId;
        String serviceId;
        /**
         * Start and end in seconds. execDownloads overwrites both with the server's values before
         * the transfer.
         */
        int startTime;
        int endTime;
        boolean isChannel;

        /**
         * Used by retryDownload for ids with no in-memory task. content and the channel fields
         * stay null.
         */
        public DownloadTask(int id) {
            this.id = id;
            this.content = null;
            this.origin = null;
            this.sourceTag = null;
            this.downloadKey = null;
            this.channelCode = null;
            this.channelId = null;
            this.serviceId = null;
            this.startTime = 0;
            this.endTime = 0;
            this.isChannel = false;
            this.state = 1;
            this.progress = 0;
            this.paused = false;
            this.manual = false;
            this.cancelRequested = false;
            this.autoRetry = false;
            this.silent = false;
            this.statusMessage = "";
        }

        public DownloadTask(int id, String origin, String sourceTag, MediaItem content, String quality, boolean manual, boolean autoRetry, boolean silent) {
            this.id = id;
            this.content = content;
            this.origin = origin;
            this.sourceTag = sourceTag;
            this.downloadKey = quality;
            this.channelCode = content.networkId;
            this.channelId = content.tsId;
            this.serviceId = content.serviceId;
            this.isChannel = false;
            if (content.type != null && !content.type.isEmpty() && content.type.equals("channel")) {
                this.isChannel = true;
            }
            // The start is parsed from the media's startTime to seconds, and the end adds the
            // duration, so a start of 1000 with 1800 gives 2800.
            this.startTime = (int) (AppUtils.parseTokyoTime(content.startTime) / 1000);
            this.endTime = this.startTime + Integer.valueOf(content.duration);
            this.state = 1;
            this.progress = 0;
            this.cancelRequested = false;
            this.paused = false;
            this.manual = manual;
            this.autoRetry = autoRetry;
            this.silent = silent;
            this.statusMessage = "";
        }

        /**
         * A call with the same state and progress is ignored entirely, message included:
         * setState(4, 0, msg) on a task already in state 4 with progress 0 keeps the earlier
         * message.
         */
        public void setState(int state, int progress, String message) {
            if (state == this.state && progress == this.progress) {
                return;
            }
            this.state = state;
            this.progress = progress;
            this.statusMessage = message;
        }

        public MediaItem getContent() {
            return this.content;
        }

        public String getSourceTag() {
            return this.sourceTag;
        }

        public String getOrigin() {
            return this.origin;
        }

        public String getStatusMessage() {
            return this.statusMessage;
        }

        public int getProgress() {
            return this.progress;
        }

        public int getState() {
            return this.state;
        }

        public boolean isPaused() {
            return this.paused;
        }

        public void setCancelRequested(boolean flag) {
            this.cancelRequested = flag;
        }

        public void setPaused(boolean flag) {
            this.paused = flag;
        }
    }

    /**
     * Result of checkContentAvailable: status 0 with dubbingCount set, or -1 with message set.
     */
    public class TakeoutCheckResult {
        public int status;
        public String message;
        public int dubbingCount;
    }
}
