package com.zennolor.avc.diga.main;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import app.device2.DeviceRecord;
import app.dlc.ContentRecord;
import app.dlc.DlcDatabase;
import app.parse.ConnectionState;
import app.parse.MediaItem;
import app.prefs.DeviceIdStore;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import player.DlnaPlayerController;

import standin.cloud.CloudServer;

/**
 * A phone at home with the stand-in recorder on its Wi-Fi: starts the stand-ins, tells the app
 * the network changed (as the platform broadcasts it), and stores the recorder as paired, the way
 * a finished pairing does (the app's own DeviceRecord, selected, address known).
 */
public final class HomeRecorder {

    private HomeRecorder() {
    }

    /** Starts the stand-ins and delivers the Wi-Fi connectivity broadcast; returns the app. */
    public static MOJApplication atHome() throws Exception {
        StandIns.startAll();
        MOJApplication app = (MOJApplication) RuntimeEnvironment.getApplication();
        // What the launcher screen settles at every start (playback method, buffer settings).
        app.refreshDeviceState();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        return app;
    }

    /**
     * As {@link #atHome()} (the cloud on its HTTPS port as well, its certificate trusted, the app's
     * Katana address pointing at it), with the device id an earlier start of the app fetched.
     */
    public static MOJApplication atHomeWithSecureCloud() throws Exception {
        MOJApplication app = atHome();
        DeviceIdStore.setDip3DeviceId(app, CloudServer.encryptDeviceId(String.format("%0281d", 7)));
        return app;
    }

    /** As {@link #atHome()}, with the recorder registered and selected as after a pairing. */
    public static MOJApplication paired() throws Exception {
        MOJApplication app = atHome();
        DeviceRecord record = new DeviceRecord();
        record.session.parseDescription(StandIns.recorder.description());
        record.setEncQualityHome(record.session.getHomeEncQuality());
        record.setEncQualityInet(record.session.getInetEncQuality());
        record.setDtcpExpireDate("20991231");
        app.setSelectedItem(record);
        app.setIpAddress("127.0.0.1");
        // The device screens' search, which has run before the browser screen opens.
        app.getDlnaManager().getDevices();
        return app;
    }

    /**
     * Queues one of the recorder's titles on the app's player and starts it, as the player screen
     * does for a recording the page asks to play; the player's events go to events by name
     * ("onError message" for errors).
     */
    public static DlnaPlayerController play(MOJApplication app, String itemId, List<String> events) {
        MediaItem item = new MediaItem();
        item.parse("{\"type\":\"rec\",\"sourceType\":\"rec\",\"flags\":\"2\",\"deviceId16\":\""
                + StandIns.recorder.getDeviceId16() + "\",\"folderId\":\"0\",\"itemId\":\"" + itemId
                + "\",\"title\":\"Stand-in recording\",\"duration\":\"30\"}");
        ConnectionState request = new ConnectionState("{\"deviceId16\":\"" + StandIns.recorder.getDeviceId16() + "\"}");
        DlnaPlayerController player = app.getDlnaPlayerController();
        listen(player, events);
        player.playItem(item, request, 0);
        player.startPlayer();
        return player;
    }

    /**
     * A recording downloaded earlier: its finished row in the app's download table and its file,
     * fetched from the recorder as the download does.
     */
    public static ContentRecord downloaded(MOJApplication app, String title) throws Exception {
        ContentRecord record = new ContentRecord();
        record.status = 2;
        record.encKey = "standin-" + title;
        record.deviceId = StandIns.recorder.getDeviceId16();
        record.title = title;
        record.contentId = "00000001";
        record.startMillis = 1764590400000L;
        record.endMillis = record.startMillis + 30000L;
        record.duration = 30;
        record.quality = "TVGA650";
        record = new DlcDatabase(app).insertEntry(record);
        File dir = new File(app.getDownloadTaskHandler().getDownloadDirPath(), String.format("%08x", record.id));
        dir.mkdirs();
        try (InputStream in = new URL("http://" + StandIns.recorder.getAddress() + "/VIDEOEXP-TVGA650-0-00000001").openStream()) {
            Files.copy(in, new File(dir, "content.ts").toPath());
        }
        return record;
    }

    /** Records the player's events by name into events ("onError message" for errors). */
    public static void listen(DlnaPlayerController player, List<String> events) {
        player.setPlayerListener((DlnaPlayerController.PlayerListener) Proxy.newProxyInstance(
                HomeRecorder.class.getClassLoader(), new Class<?>[] {DlnaPlayerController.PlayerListener.class},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) return method.invoke(events, args);
                    events.add(method.getName().equals("onError") ? "onError " + args[0] : method.getName());
                    return null;
                }));
    }

    /** Idles the main looper until the condition holds, for at most 30 s. */
    public static void waitFor(BooleanSupplier condition) {
        waitFor(condition, "");
    }

    /** As {@link #waitFor(BooleanSupplier)}; a timeout names what was seen (its toString). */
    public static void waitFor(BooleanSupplier condition, Object seen) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out " + seen, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the requests queued on the serial executor finish and their results reach the screen. */
    public static void awaitSerialTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();
    }
}
