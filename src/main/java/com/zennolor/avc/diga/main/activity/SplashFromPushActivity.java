/*
 * Shows a splash screen after a push notification tap, then sends the user on. onCreate clears the
 * notification, loads info for devices past the first 15 in sorted order, makes sure an install
 * UUID exists, refreshes device state and stops any active DLNA player. A one-second daemon timer
 * then posts the routing step to the UI thread through the handler. Routing reads the "url" and
 * "device" extras and acts only when the url's scheme and host match the base URL. It picks the
 * top, EULA, browser or login-select screen, and each of those clears the task and finishes this
 * activity.
 */
package com.zennolor.avc.diga.main.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.moj.R;

import app.device2.DeviceRecord;
import app.ui.DeviceOrderComparator;
import app.config.AppConfig;
import player.DlnaPlayerController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class SplashFromPushActivity extends PairingActivity {
    private Timer timer = null;
    /**
     * Built while the activity is being constructed, so it is bound to the main looper; the timer
     * thread uses it to get back onto the UI thread.
     */
    private Handler handler = new Handler();
    private int delayMillis = 1000;  // Displaying duration
    private boolean hasHistory = false;
    private String pushUrl, pushDevice;
    /**
     * Holds the devices beyond the first 15 after sorting; onCreate's local of the same name hides
     * it, hence this.items there.
     */
    private ArrayList<DeviceRecord> items;
    private boolean appVersionUp = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the notification posted with id 1.
        notificationManager.cancel(1);

        // Load info for the devices beyond the first 15 after sorting
        hasHistory = ((MOJApplication) getApplication()).hasUserId();
        if (hasHistory) {
            final int MAX = 15;
            final ArrayList<DeviceRecord> items = ((MOJApplication) getApplication()).getItems();
            // With 20 devices the list is sorted and indices 15 to 19 give 5 records, whose device
            // ids go to loadDeviceInfo; with 15 or fewer nothing is loaded and items stays null.
            if (items.size() > MAX) {
                // Sorts in place the list object returned by getItems.
                Collections.sort(items, new DeviceOrderComparator());

                this.items = new ArrayList<DeviceRecord>();
                ArrayList<String> devices = new ArrayList<>();
                for (int index = MAX; index < items.size(); index++) {
                    this.items.add(items.get(index));
                    devices.add(items.get(index).session.getDeviceId());
                }
                loadDeviceInfo(devices, null);
            }
        }

        // Makes an install UUID only once, when none is stored yet.
        if (((MOJApplication) getApplication()).getInstallUuid() == null) {
            String remoteName = UUID.randomUUID().toString();
            ((MOJApplication) getApplication()).setInstallUuid(remoteName);
        }
        ((MOJApplication) getApplication()).refreshDeviceState();
        // The true argument makes the timer thread a daemon.
        timer = new Timer (true);
        DlnaPlayerController dlnaPlayerController = ((MOJApplication) getApplication()).getDlnaPlayerController();
        if (dlnaPlayerController.isActive()) {
            dlnaPlayerController.finishPlayer();
        }
        timer.schedule(new TimerTask() {
            public void run() {
                // One-shot: cancelling ends the timer thread after this run.
                timer.cancel();
                handler.post(new Runnable() {
                    public void run() {
                        Intent intent = getIntent();
                        Bundle bundle = intent.getExtras();
                        // When the extras are empty no screen is started and the splash stays up.
                        if (!bundle.isEmpty()) {
                            pushUrl = bundle.getString("url");
                            pushDevice = bundle.getString("device");

                            if (!((MOJApplication) SplashFromPushActivity.this.getApplication()).isLoginType()) {
                                // An id with no match leaves the current selection as it was.
                                DeviceRecord record = ((MOJApplication) SplashFromPushActivity.this.getApplication()).findItemById(pushDevice);
                                if (record != null) {
                                    ((MOJApplication) SplashFromPushActivity.this.getApplication()).setSelectedItem(record);
                                }
                            }

                            if(pushUrl != null) {
                                String[]parts = pushUrl.split("/");
                                if(( parts[0]+"//"+parts[1]+parts[2]+"/").equals(AppConfig.getBaseUrl()) ) {
                                    // First boot goes to the top screen. After that, a required
                                    // EULA update wins, then web login goes to the browser, and
                                    // otherwise login select.
                                    if (((MOJApplication) getApplication()).isFirstBoot()) {
                                        startTop();
                                    } else {
                                        appVersionUp = ((MOJApplication) getApplication()).isEulaUpdateRequired();
                                        if(appVersionUp) {
                                            startEula();
                                        } else if (((MOJApplication) getApplication()).isLoginWeb()) {
                                            startBrowser();
                                        } else {
                                            startLoginSelect();
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }, delayMillis);
    }

    /**
     * Each start method clears the task, so this splash is gone and back cannot return to it.
     */
    private void startLoginSelect() {
        Intent intent = new Intent(SplashFromPushActivity.this, LoginSelectActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void startBrowser() {
        Intent intent = new Intent(SplashFromPushActivity.this, MOJBrowserActivity.class);
        // The browser receives the push url so it can open that page.
        if(pushUrl != null) {
            intent.putExtra("PUSH_URL", pushUrl);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void startTop() {
        Intent intent = new Intent(SplashFromPushActivity.this, MOJTopActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void startEula() {
        Intent intent = new Intent(SplashFromPushActivity.this, EULAActivity.class);
        // The EULA screen gets the update flag and the push url to carry the url forward.
        intent.putExtra("APPVERSION_UP", true);
        intent.putExtra("PUSH_URL", pushUrl);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
