package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.StandIns;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.epg.model.CategoryInfo;
import app.epg.model.RecordingInfo;
import app.epg.model.SceneInfo;
import app.epg.model.ScheduleEntry;
import app.device2.DeviceEntry;
import app.prefs.UserSessionStore;
import standin.cloud.CloudData;
import standin.cloud.CloudServer;

/** The cloud jobs through MOJApplication's DigaApiClient against the cloud stand-in: sign-in, lists, search, watch later, titles, settings, NG replies. */
@RunWith(RobolectricTestRunner.class)
public class DigaApiClientTest {
    private static final String DEV = CloudData.RECORDER_DEVICE_ID16;
    private MOJApplication app;
    private DigaApiClient client;

    @Before
    public void setUp() throws Exception {
        StandIns.startAll();
        app = (MOJApplication) RuntimeEnvironment.getApplication();
        client = app.getDigaApiClient();
    }

    @After
    public void tearDown() {
        StandIns.stopAll();
    }

    /** Polls the main looper until the reference is set, at most 30 s. */
    public static <T> T await(AtomicReference<T> ref) throws InterruptedException {
        for (int i = 0; i < 600 && ref.get() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        assertNotNull("no reply within 30 s", ref.get());
        return ref.get();
    }

    /** Gets a device id and a one-time key as the sign-in screens do; returns the maauth reply code. */
    public static int signIn(DigaApiClient client) throws InterruptedException {
        AtomicReference<Integer> id = new AtomicReference<>();
        client.startAuth(id::set);
        assertEquals(1, (int) await(id));
        AtomicReference<Integer> key = new AtomicReference<>();
        client.startDeviceCodeRequest("token-1", null, (code, err, msg, value, userStatus) -> key.set(code));
        return await(key);
    }

    @Test
    public void signInStoresDeviceIdAndOneTimeKey() throws Exception {
        assertEquals(1, signIn(client));
        CloudServer.Request maauth = StandIns.cloud.lastRequest("dc/api/2024-01-22/maauth");
        assertEquals("Bearer token-1", maauth.header("Authorization"));
        assertEquals("remoview2014", maauth.param("devicetype"));
        assertTrue(StandIns.cloud.account.onetimeKeys.containsKey(app.getCurrentOnetimeKey()));
        assertEquals(app.getCurrentOnetimeKey(), app.getOnetimeKey());
        // The stored device id decrypts to the id the stand-in issued; the member is not premium.
        assertEquals(StandIns.cloud.account.deviceIds.get(0), app.decryptDeviceId(app.getEncDeviceId()));
        assertFalse(UserSessionStore.isPremiumUser(app));
    }

    @Test
    public void sessionCompletesWhenTheSeedIsRefused() throws Exception {
        // The Katana id kept from an earlier start is one the service no longer knows: it refuses the seed.
        app.setKtnUserId("katana-id-from-an-earlier-start");
        AtomicReference<Boolean> done = new AtomicReference<>();
        client.waitForSession(() -> done.set(true));
        assertTrue(await(done));
        assertEquals("katana-id-from-an-earlier-start", StandIns.cloud.lastRequest("katana/getseed").header("X-KTN-USER-ID"));
    }

    @Test
    public void deviceListAndRecordLists() throws Exception {
        signIn(client);
        AtomicReference<ArrayList<DeviceEntry>> devices = new AtomicReference<>();
        client.startList((code, err, msg, list) -> devices.set(list));
        assertEquals(DEV, await(devices).get(0).deviceId);
        assertEquals(app.getCurrentOnetimeKey(), StandIns.cloud.lastRequest("dc/api/2014-09-30/pairingrefer.do").param("onetimekey"));

        AtomicReference<ArrayList<ScheduleEntry>> titles = new AtomicReference<>();
        client.startCustom(2, 0, null, DEV, null, "date", "desc", null, null, null, null, null, null, null,
                (code, status, err, msg, total, count, items) -> titles.set(items));
        assertEquals(2, await(titles).size());
        assertEquals("2", StandIns.cloud.lastRequest("dc/api/2017-05-11/reclisting.do").param("count"));
        // The record's title lands in startTimeText, its requestid in extra (the parser's field use).
        for (ScheduleEntry e : titles.get()) {
            CloudData.Recording rec = StandIns.cloud.recordings.stream().filter(r -> r.requestId.equals(e.extra)).findFirst().get();
            assertEquals(rec.title, e.startTimeText);
        }

        AtomicReference<ArrayList<RecordingInfo>> series = new AtomicReference<>();
        client.startSend(10, 0, DEV, "date", "desc", (code, status, err, msg, total, count, items) -> series.set(items));
        assertEquals(3, await(series).size());
    }

    @Test
    public void programAndSceneSearch() throws Exception {
        signIn(client);
        AtomicReference<ArrayList<CategoryInfo>> programs = new AtomicReference<>();
        client.startDeviceRequest(20, 0, "News", null, null,
                (code, status, err, msg, count, total, items) -> programs.set(items));
        assertFalse(await(programs).isEmpty());
        assertEquals("News", StandIns.cloud.lastRequest("dc/api/2017-05-11/pgmsearch.do").param("title"));
        for (CategoryInfo p : programs.get()) {
            assertTrue(p.title, p.title.contains("News"));
        }

        AtomicReference<ArrayList<SceneInfo>> scenes = new AtomicReference<>();
        client.startUpdateRequest(20, DEV, "Drama", null, null, null, null, null,
                (code, status, err, msg, count, items) -> scenes.set(items));
        assertEquals(6, await(scenes).size());
        assertEquals(DEV, scenes.get().get(0).deviceId);
        assertEquals("Drama", StandIns.cloud.lastRequest("dc/api/2017-05-11/scenesearch.do").param("title"));
    }

    @Test
    public void watchLaterAddListDelete() throws Exception {
        signIn(client);
        CloudData.Recording rec = StandIns.cloud.recordings.get(0);
        AtomicReference<JSONObject> added = new AtomicReference<>();
        client.addWatchLater("1", rec.requestId, rec.title, 30, DEV, (code, json) -> added.set(json));
        String id = await(added).getString("watchlaterid");
        assertEquals("30", StandIns.cloud.lastRequest("dc/api/2016-10-05/watchlateradd.do").param("resumepoint"));

        AtomicReference<JSONObject> list = new AtomicReference<>();
        client.getWatchLaterList((code, json) -> list.set(json));
        JSONArray records = await(list).getJSONArray("record");
        assertEquals(rec.requestId, records.getJSONObject(0).getString("requestid"));

        AtomicReference<Integer> deleted = new AtomicReference<>();
        client.startSimpleRequest(id, (code, err, msg) -> deleted.set(code));
        assertEquals(1, (int) await(deleted));
        assertTrue(StandIns.cloud.watchLater.isEmpty());
    }

    @Test
    public void titleEditDeleteAndTransactions() throws Exception {
        signIn(client);
        CloudData.Recording rec = StandIns.cloud.recordings.get(0);
        AtomicReference<String> renamed = new AtomicReference<>();
        client.renameTitle(DEV, rec.diskId, "New name", rec.requestId, (code, status, err, msg, tranId) -> renamed.set(code + " " + tranId));
        String reply = await(renamed);
        assertEquals("1 " + StandIns.cloud.transactions.get(0).tranId, reply);
        assertEquals("New name", rec.title);

        AtomicReference<String> status = new AtomicReference<>();
        client.startFetchInfo((code, body) -> status.set(body));
        assertTrue(await(status).contains(StandIns.cloud.transactions.get(0).tranId));

        AtomicReference<Integer> deleted = new AtomicReference<>();
        client.startPinRequest(DEV, rec.diskId, rec.requestId, (code, st, err, msg, tranId) -> deleted.set(code));
        assertEquals(1, (int) await(deleted));
        assertFalse(StandIns.cloud.recordings.contains(rec));
        assertEquals("030", StandIns.cloud.transactions.get(1).job);
    }

    @Test
    public void settingsReachTheService() throws Exception {
        signIn(client);
        AtomicReference<Integer> takeout = new AtomicReference<>();
        client.startStatusRequest(true, (code, err, msg) -> takeout.set(code));
        assertEquals(1, (int) await(takeout));
        assertEquals("1", StandIns.cloud.account.autoTakeout);

        AtomicReference<Integer> devlog = new AtomicReference<>();
        client.startSettingRequest(DEV, true, (code, st, err, msg) -> devlog.set(code));
        assertEquals(1, (int) await(devlog));
        AtomicReference<Boolean> agreed = new AtomicReference<>();
        client.startWaitPeer(DEV, (code, st, err, msg, id, enabled, ok) -> agreed.set(ok));
        assertTrue(await(agreed));
    }

    @Test
    public void ngReplyReachesTheCallerAsAnError() throws Exception {
        signIn(client);
        AtomicReference<String> result = new AtomicReference<>();
        client.startSimpleRequest("W-unknown", (code, err, msg) -> result.set(code + " " + err + " " + msg));
        assertEquals("2 " + CloudServer.ERR_NOT_FOUND + " unknown watchlaterid W-unknown", await(result));
    }
}
