package com.zennolor.avc.diga.main.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import com.zennolor.avc.diga.main.HomeRecorder;
import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.StandIns;

import app.dlc.ContentRecord;
import app.dlc.DownloadTaskHandler;
import app.remote.DigaApiClientTest;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.cloud.CloudData;

/** Automatic download (MOJWorker): scheduled at start, handed on to an unmetered request, run only with the setting on, a later run over a watch-later title already downloaded. */
@RunWith(RobolectricTestRunner.class)
public class MOJWorkerTest {
    private MOJApplication app;

    @Before
    public void setUp() throws Exception {
        StandIns.startAll();
        app = (MOJApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        StandIns.stopAll();
    }

    /** The worker as WorkManager builds it for a request with the tag. */
    private MOJWorker worker(String tag) {
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.singletonList(tag),
                new WorkerParameters.RuntimeExtras(), 0, 0, Executors.newSingleThreadExecutor(), null,
                WorkerFactory.getDefaultWorkerFactory(), null, null);
        return new MOJWorker(app, params);
    }

    private WorkInfo uniqueWork(String name) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get(10, TimeUnit.SECONDS);
        assertEquals(1, infos.size());
        return infos.get(0);
    }

    @Test
    public void periodicTaskHandsDownloadToUnmeteredRequest() throws Exception {
        WorkInfo periodic = uniqueWork("MOJAutoDownloadTask");
        assertTrue(periodic.getTags().contains("MOJAutoDownloadTask"));
        assertEquals(NetworkType.UNMETERED, periodic.getConstraints().getRequiredNetworkType());

        assertEquals(ListenableWorker.Result.success(), worker("MOJAutoDownloadTask").doWork());
        WorkInfo execute = uniqueWork("MOJAutoDownloadExecuteTask");
        assertTrue(execute.getTags().contains("MOJAutoDownloadExecuteTask"));
        assertEquals(NetworkType.UNMETERED, execute.getConstraints().getRequiredNetworkType());
        // The download itself waited: nothing ran yet.
        assertEquals(0, app.getAutoDownloadLastTime());
    }

    @Test
    public void executeTaskDownloadsOnlyWithSettingOn() throws Exception {
        HomeRecorder.paired();
        assertEquals(ListenableWorker.Result.success(), worker("MOJAutoDownloadExecuteTask").doWork());
        assertEquals(0, app.getAutoDownloadLastTime());

        // On, as the download settings page stores it: the run starts and records its time.
        app.setAutoDownloadSetting(1);
        long before = System.currentTimeMillis() / 1000;
        assertEquals(ListenableWorker.Result.success(), worker("MOJAutoDownloadExecuteTask").doWork());
        assertTrue(app.getAutoDownloadLastTime() >= before);
    }

    @Test
    public void laterRunStoresTheResumePointOfADownloadedWatchLaterTitle() throws Exception {
        HomeRecorder.paired();
        DigaApiClientTest.signIn(app.getDigaApiClient());
        app.getDigaApiClient().fetchStatus(); // the recorder's takeout qualities, as once signed in
        CloudData.Recording rec = StandIns.cloud.recordings.get(0);
        AtomicReference<Integer> added = new AtomicReference<>();
        app.getDigaApiClient().addWatchLater("0", rec.requestId, rec.title, 90000, rec.deviceId16, (code, json) -> added.set(code));
        assertEquals(1, (int) DigaApiClientTest.await(added));
        app.setAutoDownloadSetting(1);
        DownloadTaskHandler downloads = app.getDownloadTaskHandler();
        AtomicReference<Integer> done = new AtomicReference<>();
        downloads.addTaskListener((id, item, state, progress, message) -> {
            if (state == 3 && rec.title.equals(item.title)) done.set(id);
        });

        assertEquals(ListenableWorker.Result.success(), worker("MOJAutoDownloadExecuteTask").doWork());
        HomeRecorder.waitFor(() -> done.get() != null);
        // An hour later, the next run.
        app.setAutoDownloadLastTime(app.getAutoDownloadLastTime() - 3600);
        int before = StandIns.cloud.requests.size();
        assertEquals(ListenableWorker.Result.success(), worker("MOJAutoDownloadExecuteTask").doWork());
        HomeRecorder.waitFor(() -> StandIns.cloud.requests.stream().skip(before)
                .anyMatch(r -> r.path.endsWith("watchlaterlisting.do")));
        HomeRecorder.waitFor(() -> downloads.getRecordById(done.get()).walResumePoint == 90000);
    }
}
