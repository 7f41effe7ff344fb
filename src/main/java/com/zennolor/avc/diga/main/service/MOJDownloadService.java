/*
 * Foreground service that keeps the CPU awake and Wi-Fi held while the app's DownloadTaskHandler
 * runs downloads, and shows their state in notification id 4. onCreate clears any old
 * notification, takes both locks, starts the foreground notification and then registers for task
 * and device-state callbacks; onDestroy removes the listeners, frees the locks and clears the
 * notification. Task status codes drive the notification: 1, 2 and 5 refresh its text, 0, 3 and 6
 * end foreground, and 4 ends foreground and posts an error notification. The notification's quit
 * button sends a stop action back to this service, which cancels every download.
 */
package com.zennolor.avc.diga.main.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.activity.SplashActivity;
import com.zennolor.avc.diga.moj.R;

import app.parse.MediaItem;

import app.device2.AppContext;

import app.dlc.DownloadTaskHandler;

public class MOJDownloadService extends Service {
    private static final String TAG = MOJDownloadService.class.getSimpleName();
    /**
     * Static so other code can ask through isRunning() without a reference; set in onCreate and
     * cleared in onDestroy.
     */
    private static boolean sRunning = false;
    private final String channelId = "MOJ_DOWNLOAD_CHANNEL";
    private Context context = this;
    /**
     * Device-state type 1 removes notification id 4 but leaves the service and its locks in place.
     */
    private AppContext.DeviceStateListener downloadListener = new AppContext.DeviceStateListener() {
        @Override
        public void onStateChanged(int type) {
            if (type == 1) {
                MOJDownloadService.this.cancelNotification();
            }
        }
    };
    /**
     * Counts error notifications posted by showDownloadError.
     */
    private int errorCount = 0;
    private MOJApplication app = null;
    private DownloadTaskHandler.TaskListener controllerListener = new DownloadTaskHandler.TaskListener() {
        @Override
        public void onTaskUpdated(int taskId, MediaItem item, int status, int progress, String resultKey) {
            // Statuses 1, 2 and 5 take the else branch and refresh the notification; the rest go
            // through the nested checks, and any code not listed here is ignored.
            if (status != 1 && status != 2 && status != 5) {
                if (!(status == 3 || status == 6)) {
                    if (status != 4) {
                        // Status 0 only drops foreground and skips onProgressUpdate.
                        if (status == 0) {
                            MOJDownloadService.this.endForeground();
                            return;
                        }
                        return;
                    }
                    // Foreground must end first: stopForeground(true) removes notification id 4,
                    // so calling it afterwards would also remove the error notification just
                    // posted under that id.
                    MOJDownloadService.this.endForeground();
                    MOJDownloadService.this.showDownloadError(item, status);
                } else {
                    MOJDownloadService.this.endForeground();
                }
                MOJDownloadService.this.onProgressUpdate(item, status);
            } else {
                MOJDownloadService.this.updateNotification(item, status, progress, resultKey);
                MOJDownloadService.this.updateNotification(item, status, progress, resultKey);
                MOJDownloadService.this.updateNotification(item, status, progress, resultKey);
            }
        }
    };
    private DownloadTaskHandler downloadTaskHandler = null;
    private AppContext appContext = null;
    private boolean isForeground = false;
    private Notification notification = null;
    private RemoteViews notificationViews = null;
    private PowerManager powerManager = null;
    private PowerManager.WakeLock wakeLock = null;
    private WifiManager.WifiLock wifiLock = null;

    /**
     * Order matters: old id-4 notifications are cleared first, and the listeners are registered
     * last, once notification and notificationViews exist, because updateNotification writes to
     * them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        sRunning = true;
        this.app = (MOJApplication) getApplication();
        this.downloadTaskHandler = this.app.getDownloadTaskHandler();
        this.appContext = this.app.getAppContext();
        // "power" is the PowerManager service name; this manager is kept for acquireWakeLock.
        this.powerManager = (PowerManager) this.app.getSystemService("power");
        endForeground();
        cancelNotification();
        acquireWakeLock();
        acquireWifiLock();
        this.isForeground = false;
        showForegroundNotification();
        this.downloadTaskHandler.addTaskListener(this.controllerListener);
        this.appContext.addListener(this.downloadListener);
    }

    @Override
    public void onDestroy() {
        // Listeners are removed so the handler and AppContext no longer call back into a destroyed
        // service; the null checks cover fields that onCreate might not have set.
        super.onDestroy();
        DownloadTaskHandler downloadTaskHandler = this.downloadTaskHandler;
        if (downloadTaskHandler != null) {
            downloadTaskHandler.removeTaskListener(this.controllerListener);
        }
        AppContext appContext = this.appContext;
        if (appContext != null) {
            appContext.removeListener(this.downloadListener);
        }
        releaseWakeLock();
        releaseWifiLock();
        endForeground();
        cancelNotification();
        sRunning = false;
    }

    private void acquireWakeLock() {
        // The null check stops a second lock from being taken, and release resets the field so a
        // later acquire makes a new one.
        if (this.wakeLock == null) {
            // Level 1 is PARTIAL_WAKE_LOCK, which keeps the CPU running while the screen may turn
            // off.
            PowerManager.WakeLock newWakeLock = this.powerManager.newWakeLock(1, TAG);
            this.wakeLock = newWakeLock;
            newWakeLock.acquire();
        }
    }

    private void releaseWakeLock() {
        if (this.wakeLock != null) {
            this.wakeLock.release();
            this.wakeLock = null;
        }
    }

    private void acquireWifiLock() {
        if (this.wifiLock == null) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService("wifi");
            // Mode 1 is WIFI_MODE_FULL, which keeps the Wi-Fi radio active for the download.
            WifiManager.WifiLock createWifiLock = wifiManager.createWifiLock(1, TAG);
            this.wifiLock = createWifiLock;
            createWifiLock.acquire();
        }
    }

    private void releaseWifiLock() {
        WifiManager.WifiLock lock = this.wifiLock;
        if (lock != null) {
            lock.release();
            this.wifiLock = null;
        }
    }

    private void showForegroundNotification() {
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.download_notification);
        // The quit button's intent is sent back to this service with the stop action handled in
        // onStartCommand, and the button id serves as the request code.
        Intent serviceIntent = new Intent("com.zennolor.avc.diga.main.service.ACTION_DOWNLOAD_STOP").setClass(this, MOJDownloadService.class);
        // FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE
        int flag = 201326592;
        views.setOnClickPendingIntent(R.id.download_notification_quit_button, PendingIntent.getService(getApplicationContext(), R.id.download_notification_quit_button, serviceIntent, flag));
        // Visibility 0 is View.VISIBLE; the error layout sets 8, View.GONE, to hide the button.
        views.setViewVisibility(R.id.download_notification_quit_button, 0);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, SplashActivity.class), flag);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "MOJ_DOWNLOAD_CHANNEL");
        builder.setContentIntent(contentIntent);
        // From API 31 the custom views sit inside the system-decorated template and are used for
        // both collapsed and expanded states; older versions take the RemoteViews directly.
        if (Build.VERSION.SDK_INT >= 31) {
            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            builder.setCustomContentView(views);
            builder.setCustomBigContentView(views);
        } else {
            builder.setContent(views);
        }
        builder.setSmallIcon(R.drawable.ic_notification_icon);
        builder.setColor(0);
        Notification newNotification = builder.build();
        this.notification = newNotification;
        // Both are kept so updateNotification can edit the same RemoteViews and re-post the same
        // Notification.
        this.notificationViews = views;
        if (Build.VERSION.SDK_INT >= 29) {
            // Id 4 is shared with cancelNotification and showDownloadError; on API 29+ foreground
            // type 1 is FOREGROUND_SERVICE_TYPE_DATA_SYNC.
            startForeground(4, newNotification, 1);
        } else {
            startForeground(4, newNotification);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered, so clients can only start the service.
        return null;
    }

    /**
     * Only statuses 2, 1 and 5 change the status text, and any other value leaves the previous
     * text; e.g. progress 42 appends " (42%) ". Calling startForeground again re-posts the
     * notification so the edits show. item must be non-null because its title is read.
     */
    private void updateNotification(MediaItem item, int status, int progress, String resultKey) {
        String statusText;
        if (status == 2) {
            statusText = getResources().getString(R.string.downloading) + String.format(" (%d%%) ", Integer.valueOf(progress));
            this.notificationViews.setTextViewText(R.id.download_notification_status, statusText);
        } else if (status == 1) {
            statusText = getResources().getString(R.string.prepare_for_download);
            this.notificationViews.setTextViewText(R.id.download_notification_status, statusText);
        } else if (status == 5) {
            statusText = getResources().getString(R.string.download_canceling);
            this.notificationViews.setTextViewText(R.id.download_notification_status, statusText);
        }
        this.notificationViews.setViewVisibility(R.id.download_notification_program_info, 0);
        this.notificationViews.setTextViewText(R.id.download_notification_title, item.title);
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(4, this.notification, 1);
        } else {
            startForeground(4, this.notification);
        }
        this.isForeground = true;
    }

    private void onProgressUpdate(MediaItem item, int status) {
    }

    public static boolean isRunning() {
        return sRunning;
    }

    /**
     * stopForeground(true) also removes the foreground notification, which is why callers post an
     * error notification only after this.
     */
    private void endForeground() {
        this.isForeground = false;
        stopForeground(true);
    }

    /**
     * Cancels id 4 whether it was posted by startForeground or by showDownloadError.
     */
    private void cancelNotification() {
        ((NotificationManager) getSystemService("notification")).cancel(4);
    }

    /**
     * Only status 4 posts anything. It builds fresh views with the quit button and label hidden,
     * and posts through NotificationManager rather than startForeground, so the error stays after
     * foreground has ended.
     */
    private void showDownloadError(MediaItem item, int status) {
        RemoteViews rv = new RemoteViews(getPackageName(), R.layout.download_notification);
        if (status == 4) {
            rv.setTextViewText(R.id.download_notification_status, getResources().getString(R.string.download_error));
            rv.setTextViewText(R.id.download_notification_title, item.title);
            rv.setViewVisibility(R.id.download_notification_program_info, 0);
            rv.setViewVisibility(R.id.download_notification_quit_button, 8);
            rv.setViewVisibility(R.id.download_notification_quit_label, 8);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "MOJ_DOWNLOAD_CHANNEL");
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, SplashActivity.class), 201326592);
            builder.setContentIntent(contentIntent);
            if (Build.VERSION.SDK_INT >= 31) {
                builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
                builder.setCustomContentView(rv);
                builder.setCustomBigContentView(rv);
            } else {
                builder.setContent(rv);
            }
            builder.setSmallIcon(R.drawable.ic_notification_icon);
            builder.setColor(0);
            ((NotificationManager) getSystemService("notification")).notify(4, builder.build());
            this.errorCount++;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The quit button's PendingIntent arrives here; every download is cancelled, but the
        // service itself is not stopped here.
        if ("com.zennolor.avc.diga.main.service.ACTION_DOWNLOAD_STOP".equals(intent.getAction())) {
            this.downloadTaskHandler.cancelAllDownloads(true);
        }
        // 2 is START_NOT_STICKY: if the process is killed, the system does not recreate the
        // service to redeliver a command.
        return 2;
    }
}
