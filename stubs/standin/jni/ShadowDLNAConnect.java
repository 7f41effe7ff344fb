// Stand-in for the native UPnP/DLNA/DTCP/P2P stack behind DLNAConnect (its libraries can't be had
// here): a Robolectric shadow that answers the natives against the stand-in recorder on loopback.
package standin.jni;

import android.content.res.AssetManager;
import android.util.Base64;

import com.zennolor.avc.diga.main.dlna.common.HttpGetResponse;
import com.zennolor.avc.diga.main.dlna.dmc.DmcMediaInfoRes;
import com.zennolor.avc.diga.main.dlna.dmc.DmcPositionInfoRes;
import com.zennolor.avc.diga.main.dlna.dmp.DmpDebugInfo;
import com.zennolor.avc.diga.main.dlna.nrc.NrcResponse;
import com.zennolor.avc.diga.main.dlna.upnp.SearchDeviceResult;
import com.zennolor.avc.diga.main.jni.DLNAConnect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.http.HttpFetch;
import standin.http.MiniHttpServer;

/**
 * Shadow of {@link DLNAConnect}'s natives. The recorder is the one named by the system property
 * {@value #PROPERTY} ("127.0.0.1:port"); discovery finds exactly that device. Calls that carry a
 * URL (http_get, thumbnails, downloads, resume points, the event monitor) go where the app says.
 * The TV renderer's transport state is kept here in memory, and its changes go to the app as
 * native_notify_callback events of the names the app subscribed under. Callbacks the app waits
 * for are fired from a worker thread, as the native stack does.
 */
@Implements(value = DLNAConnect.class, isInAndroidSdk = false)
public class ShadowDLNAConnect {

    /** The system property naming the stand-in recorder: "127.0.0.1:port". */
    public static final String PROPERTY = "standin.recorder";

    /** native_download_content results, as the download task reads them. */
    static final int DOWNLOAD_CANCELLED = -2146959338;
    static final int DOWNLOAD_DTCP_ERROR = -2146959341;
    static final int DOWNLOAD_NO_SPACE = -2146959345;
    /** UPnP AVTransport error 701 (transition not available), negated as the stack returns it. */
    static final int DMC_TRANSITION_NOT_AVAILABLE = -701;

    private static final ExecutorService CALLBACKS = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "standin-native-callbacks");
        thread.setDaemon(true);
        return thread;
    });
    private static final AtomicInteger HANDLES = new AtomicInteger();

    // DTCP: open handles -> "host:port"
    private static final Map<Integer, String> dtcpHandles = new LinkedHashMap<>();
    // GENA subscriptions: callback name -> event URL
    private static final Map<String, String> subscriptions = new LinkedHashMap<>();

    // DMC: the renderer the stand-in keeps in memory
    private static String renderer;
    private static String transportState = "NO_MEDIA_PRESENT";
    private static String currentUri;
    private static String currentMetaData;
    private static long positionMs;
    private static long playStartedAt;
    private static int volume = 20;
    private static int mute = 0;

    // DMP and P2P players
    private static int dmpPort;
    private static String dmpPlaylist;
    private static PlayerServer dmpServer;
    private static int p2pPort;
    private static String p2pPlaylist;
    private static PlayerServer p2pServer;

    // download and event monitor
    private static volatile boolean downloadCancelled;
    private static volatile int downloadProgressMs;
    private static volatile Thread eventMonitor;

    /**
     * Forgets the renderer state, subscriptions and handles, and stops the player servers and the
     * event monitor (Robolectric calls it between tests; a test may call it too).
     */
    @Resetter
    public static synchronized void reset() {
        dtcpHandles.clear();
        subscriptions.clear();
        renderer = null;
        transportState = "NO_MEDIA_PRESENT";
        currentUri = null;
        currentMetaData = null;
        positionMs = 0;
        volume = 20;
        mute = 0;
        stopPlayer(false);
        stopPlayer(true);
        stop_event_monitor();
        // A download a test left running ends at its next chunk; the next download clears this.
        downloadCancelled = true;
        downloadProgressMs = 0;
    }

    // ---- the recorder ---------------------------------------------------------------------

    /** "http://host:port" of the stand-in recorder, or null when the property is not set. */
    static String recorderBase() {
        String address = System.getProperty(PROPERTY);
        return address == null ? null : "http://" + address;
    }

    /** The recorder's description, fetched now; null if it does not answer. */
    static String description() {
        String base = recorderBase();
        if (base == null) return null;
        HttpFetch fetch = HttpFetch.get(base + "/ddd.xml", 5);
        return fetch.status == 200 ? fetch.text() : null;
    }

    static String element(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).trim() : null;
    }

    /** Whether uuid (without "uuid:") is the device's root, DMS, DMR or NRC UDN. */
    private static boolean isDeviceUuid(String xml, String uuid) {
        if (xml == null || uuid == null) return false;
        for (String name : new String[] {"UDN", "X_DMSUDN", "X_DMRUDN", "X_NRCUDN"}) {
            String udn = element(xml, name);
            if (udn != null && uuid.equals(udn.replace("uuid:", ""))) return true;
        }
        return false;
    }

    /** The recorder's IPv4 address as the stack gives it: low byte first (127.0.0.1 = 0x0100007F). */
    private static int recorderIp() {
        String[] bytes = System.getProperty(PROPERTY).split(":")[0].split("\\.");
        int ip = 0;
        for (int i = 0; i < 4; i++) ip |= Integer.parseInt(bytes[i]) << (8 * i);
        return ip;
    }

    private static SearchDeviceResult result(String uuid) {
        SearchDeviceResult result = new SearchDeviceResult();
        ReflectionHelpers.setField(result, "mUuid", uuid);
        ReflectionHelpers.setField(result, "mIpAddress", recorderIp());
        return result;
    }

    /** Calls one of DLNAConnect's private static callbacks on the callback thread. */
    static void fire(final String callback, final ClassParameter<?>... params) {
        CALLBACKS.execute(new Runnable() {
            @Override
            public void run() {
                ReflectionHelpers.callStaticMethod(DLNAConnect.class, callback, params);
            }
        });
    }

    // ---- stack, discovery, UPnP -------------------------------------------------------------

    @Implementation
    protected static int native_initDlnaStack() {
        return 0;
    }

    @Implementation
    protected static void native_terminateDlnaStack() {
    }

    /** Starts the control point; the recorder, if it answers, announces itself (ssdp alive). */
    @Implementation
    protected static int native_initUpnp(String documentRoot, byte[] access) {
        String xml = description();
        if (xml != null) {
            fire("ssdp_callback", ClassParameter.from(int.class, 1),
                    ClassParameter.from(String.class, element(xml, "UDN").replace("uuid:", "")));
        }
        return 0;
    }

    @Implementation
    protected static void native_terminateUpnp() {
    }

    @Implementation
    protected static SearchDeviceResult[] native_searchDevice(int cycle, int target) {
        String xml = description();
        if (xml == null) return null;
        return new SearchDeviceResult[] {result(element(xml, "UDN").replace("uuid:", ""))};
    }

    @Implementation
    protected static SearchDeviceResult native_searchDeviceWithUuid(String uuid, int cycle, int target) {
        return isDeviceUuid(description(), uuid) ? result(uuid) : null;
    }

    @Implementation
    protected static SearchDeviceResult native_searchNrcDeviceWithUuid(String uuid, int cycle, int target) {
        return native_searchDeviceWithUuid(uuid, cycle, target);
    }

    @Implementation
    protected static void VRGETUUIDDATA(int devicetype, String[] uuids) {
        String xml = description();
        if (xml != null && uuids != null && uuids.length > 0) uuids[0] = element(xml, "UDN").replace("uuid:", "");
    }

    @Implementation
    protected static String VRGETVENDORPROTOCOL(String uuid) {
        String xml = description();
        return isDeviceUuid(xml, uuid) ? xml : null;
    }

    @Implementation
    protected static int VRGETVENDORIPADDR(String uuid) {
        return isDeviceUuid(description(), uuid) ? recorderIp() : 0;
    }

    @Implementation
    protected static String VRGETCONTROLURL(String ddd) {
        return ddd == null ? null : element(ddd, "controlURL");
    }

    /** The eventSubURL of the device's RenderingControl service (volume and mute). */
    @Implementation
    protected static String VRGETEVENTSUBURL(String uuid) {
        return VRGETSERVICELISTEVENTSUBURL(uuid, "urn:schemas-upnp-org:service:RenderingControl:1");
    }

    @Implementation
    protected static String VRGETSERVICELISTEVENTSUBURL(String uuid, String serviceType) {
        String xml = description();
        if (!isDeviceUuid(xml, uuid)) return null;
        Matcher m = Pattern.compile("<service>(.*?)</service>", Pattern.DOTALL).matcher(xml);
        while (m.find()) {
            if (serviceType.equals(element(m.group(1), "serviceType"))) {
                return recorderBase() + element(m.group(1), "eventSubURL");
            }
        }
        return null;
    }

    /** Subscribes; as GENA does, the current state follows at once as the subscription's first event. */
    @Implementation
    protected static synchronized int native_startSubscribe(String url, String name) {
        if (url == null || name == null) return -1;
        subscriptions.put(name, url);
        if (name.equals("dmr_volume")) notifyVolume(); else notifyState();
        return HANDLES.incrementAndGet();
    }

    @Implementation
    protected static synchronized void native_stopSubscribe(String name) {
        subscriptions.remove(name);
    }

    @Implementation
    protected static int VRGETPORT(int from) {
        return MiniHttpServer.freePort(from);
    }

    /** Reversible Base64 of the UTF-8 text; this stand-in does not encrypt. */
    @Implementation
    protected static String VRENCDEC(int mode, String data) {
        if (data == null) return null;
        if (mode == 0) return Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        return new String(Base64.decode(data, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    // ---- DMC: the TV renderer ---------------------------------------------------------------

    @Implementation
    protected static int VRDMCINIT(int port) {
        return 0;
    }

    @Implementation
    protected static int VRDMCTERMINATE() {
        return 0;
    }

    @Implementation
    protected static synchronized int VRDMCSETCONNECTRNDERER(String rendererUdn) {
        String uuid = rendererUdn.replaceFirst("^uuid:", "");
        if (!isDeviceUuid(description(), uuid)) return -1;
        renderer = uuid;
        return 0;
    }

    @Implementation
    protected static int VRDMCSETCONNECTSERVER(String serverUdn) {
        return isDeviceUuid(description(), serverUdn.replaceFirst("^uuid:", "")) ? 0 : -1;
    }

    @Implementation
    protected static synchronized int VRDMCSETAVTRANSPORTURI(int instanceId, int transportId, String uri, String metaData) {
        if (renderer == null || uri == null) return -1;
        currentUri = uri;
        currentMetaData = metaData;
        positionMs = 0;
        transportState = "STOPPED";
        notifyState();
        return 0;
    }

    @Implementation
    protected static synchronized int VRDMCPLAY(int instanceId, int transportId, String speed) {
        if (currentUri == null) return DMC_TRANSITION_NOT_AVAILABLE;
        if (!"PLAYING".equals(transportState)) {
            playStartedAt = System.currentTimeMillis();
            transportState = "PLAYING";
            notifyState();
        }
        return 0;
    }

    @Implementation
    protected static synchronized int VRDMCPAUSE(int instanceId, int transportId) {
        if (!"PLAYING".equals(transportState)) return DMC_TRANSITION_NOT_AVAILABLE;
        positionMs = position();
        transportState = "PAUSED_PLAYBACK";
        notifyState();
        return 0;
    }

    @Implementation
    protected static synchronized int VRDMCSTOP(int instanceId, int transportId) {
        if (currentUri == null) return DMC_TRANSITION_NOT_AVAILABLE;
        positionMs = 0;
        transportState = "STOPPED";
        notifyState();
        return 0;
    }

    @Implementation
    protected static synchronized int VRDMCSEEK(int instanceId, int transportId, String unit, String target) {
        if (currentUri == null || target == null || !target.matches("\\d+:\\d{2}:\\d{2}(\\.\\d+)?")) return -1;
        positionMs = millis(target);
        playStartedAt = System.currentTimeMillis();
        return 0;
    }

    @Implementation
    protected static synchronized int VRDMCGETPOSITIONINFO(int instanceId, long transportId, DmcPositionInfoRes res) {
        String time = timecode(position());
        ReflectionHelpers.setField(res, "Track", currentUri == null ? 0 : 1);
        ReflectionHelpers.setField(res, "TrackDuration", timecode(duration()));
        ReflectionHelpers.setField(res, "TrackMetaData", currentMetaData);
        ReflectionHelpers.setField(res, "TrackURI", currentUri);
        ReflectionHelpers.setField(res, "RelTime", time);
        ReflectionHelpers.setField(res, "AbsTime", time);
        ReflectionHelpers.setField(res, "RelCount", "2147483647");
        ReflectionHelpers.setField(res, "AbsCount", "2147483647");
        return 0;
    }

    @Implementation
    protected static synchronized int VRDMCGETMEDIAINFO(int instanceId, long transportId, DmcMediaInfoRes res) {
        ReflectionHelpers.setField(res, "mCurrentUri", currentUri);
        ReflectionHelpers.setField(res, "mCurrentUriMetaData", currentMetaData);
        ReflectionHelpers.setField(res, "mNextUri", "");
        ReflectionHelpers.setField(res, "mNextUriMetaData", "");
        ReflectionHelpers.setField(res, "mDuration", timecode(duration()));
        ReflectionHelpers.setField(res, "mTrack", currentUri == null ? 0 : 1);
        return 0;
    }

    @Implementation
    protected static synchronized int VRDMCSETVOLUME(int instanceId, String channel, int desiredVolume) {
        if (desiredVolume < 0 || desiredVolume > 100) return -1;
        volume = desiredVolume;
        notifyVolume();
        return 0;
    }

    @Implementation
    protected static synchronized int VRDMCGETVOLUME(int instanceId, String channel) {
        return volume;
    }

    @Implementation
    protected static synchronized int VRDMCSETMUTE(int instanceId, String channel, int desiredMute) {
        mute = desiredMute != 0 ? 1 : 0;
        notifyVolume();
        return 0;
    }

    @Implementation
    protected static synchronized int VRDMCGETMUTE(int instanceId, String channel) {
        return mute;
    }

    private static long position() {
        long now = positionMs + ("PLAYING".equals(transportState) ? System.currentTimeMillis() - playStartedAt : 0);
        long duration = duration();
        return duration > 0 ? Math.min(now, duration) : now;
    }

    /** The track length from the DIDL metadata's res@duration, or 0 if it names none. */
    private static long duration() {
        if (currentMetaData == null) return 0;
        Matcher m = Pattern.compile("duration=(?:\"|&quot;)(\\d+:\\d{2}:\\d{2}(?:\\.\\d+)?)").matcher(currentMetaData);
        return m.find() ? millis(m.group(1)) : 0;
    }

    private static void notifyState() {
        publish("dmr_transport_state", "<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/AVT/\"><InstanceID val=\"0\">"
                + "<TransportState val=\"" + transportState + "\"/><TransportStatus val=\"OK\"/>"
                + "<AVTransportURI val=\"" + (currentUri == null ? "" : currentUri.replace("&", "&amp;")) + "\"/>"
                + "</InstanceID></Event>");
    }

    private static void notifyVolume() {
        publish("dmr_volume", "<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/RCS/\"><InstanceID val=\"0\">"
                + "<Volume channel=\"Master\" val=\"" + volume + "\"/><Mute channel=\"Master\" val=\"" + mute + "\"/>"
                + "</InstanceID></Event>");
    }

    /** Sends a LastChange body (escaped, as the stack hands it on) to a subscription of that name. */
    private static void publish(String name, String lastChange) {
        if (!subscriptions.containsKey(name)) return;
        String escaped = lastChange.replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        fire("native_notify_callback", ClassParameter.from(String.class, name), ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, escaped), ClassParameter.from(int.class, 0));
    }

    // ---- DMP: play on the phone -------------------------------------------------------------

    @Implementation
    protected static int VRDMPINIT(int flags) {
        return 0;
    }

    @Implementation
    protected static int VRDMPEND() {
        stopPlayer(false);
        return 0;
    }

    @Implementation
    protected static int native_dmp_set_player_params(String key, String cert, String dddUrl, int bufferSec,
            int segments, boolean single) {
        return 0;
    }

    @Implementation
    protected static int VRDMPSETDOCUMENTROOT(String root) {
        return root == null ? -1 : 0;
    }

    @Implementation
    protected static synchronized int VRDMPSETPLAYLISTFILENAME(String name) {
        if (name == null) return -1;
        dmpPlaylist = name;
        return 0;
    }

    @Implementation
    protected static synchronized int VRDMPSETPORT(int port) {
        if (port <= 0) return -1;
        dmpPort = port;
        return 0;
    }

    /** Starts serving the playlist on the port set before, with source as its stream. */
    @Implementation
    protected static synchronized int VRDMPSETPLAYCONTENT(String source, String resumePoint) {
        stopPlayer(false);
        if (dmpPlaylist == null || dmpPort <= 0 || source == null) return -1;
        dmpServer = new PlayerServer(dmpPlaylist, source);
        return dmpServer.start(dmpPort) > 0 ? 0 : -1;
    }

    @Implementation
    protected static synchronized int native_dmp_is_prepared() {
        return dmpServer != null && dmpServer.isRunning() ? 1 : 0;
    }

    @Implementation
    protected static int VRDMPSEEK(long position, char type) {
        return 0;
    }

    @Implementation
    protected static int native_dmp_pause() {
        return 0;
    }

    @Implementation
    protected static int native_dmp_unpause() {
        return 0;
    }

    @Implementation
    protected static int VRDMPSTOP() {
        return 0;
    }

    @Implementation
    protected static int VRDMPSTOPTHREADS() {
        stopPlayer(false);
        return 0;
    }

    @Implementation
    protected static int native_dmp_get_debug_info(DmpDebugInfo info) {
        return 0;
    }

    private static synchronized void stopPlayer(boolean p2p) {
        PlayerServer server = p2p ? p2pServer : dmpServer;
        if (server != null) server.stop();
        if (p2p) p2pServer = null; else dmpServer = null;
    }

    /** Stores a resume point through the recorder's control path. */
    @Implementation
    protected static int VRUPDATERESUMEPOINT(String controlUrl, String contentUrl, String point) {
        HttpFetch fetch = HttpFetch.post(controlUrl, "content", contentUrl, "point", point);
        return fetch.status == 200 ? 0 : -1;
    }

    /** Reads a resume point ("HH:MM:SS") through the recorder's control path; null if none. */
    @Implementation
    protected static String VRGETRESUMEPOINT(String controlUrl, String contentUrl) {
        try {
            HttpFetch fetch = HttpFetch.get(controlUrl + "?content=" + URLEncoder.encode(contentUrl, "UTF-8"), 30);
            return fetch.status == 200 ? fetch.text().trim() : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** Polls the recorder's event path; each code it gives is handed to notify_event_callback. */
    @Implementation
    protected static synchronized int start_event_monitor(final String url, final String id) {
        stop_event_monitor();
        Thread monitor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (eventMonitor == Thread.currentThread()) {
                    HttpFetch fetch = HttpFetch.get(url, 5);
                    if (fetch.status == 200 && fetch.text() != null) {
                        for (String line : fetch.text().split("\r\n")) {
                            if (line.trim().isEmpty()) continue;
                            fire("notify_event_callback", ClassParameter.from(String.class, url),
                                    ClassParameter.from(int.class, Integer.parseInt(line.trim())),
                                    ClassParameter.from(String.class, ""), ClassParameter.from(String.class, ""),
                                    ClassParameter.from(String.class, id), ClassParameter.from(String.class, ""));
                        }
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "standin-event-monitor");
        monitor.setDaemon(true);
        eventMonitor = monitor;
        monitor.start();
        return 0;
    }

    @Implementation
    protected static synchronized int stop_event_monitor() {
        Thread monitor = eventMonitor;
        eventMonitor = null;
        if (monitor != null) monitor.interrupt();
        return 0;
    }

    /** A plain GET; fills the response's status, headers, body and content type. */
    @Implementation
    protected static int native_http_get(String url, String proxy, int timeoutSec, HttpGetResponse response) {
        if (url == null) return -1;
        HttpFetch fetch = HttpFetch.get(url, timeoutSec > 0 ? timeoutSec : 30);
        if (fetch.status < 0) return -1;
        String body = fetch.text();
        ReflectionHelpers.setField(response, "status", fetch.status);
        ReflectionHelpers.setField(response, "headerData", fetch.headerText);
        ReflectionHelpers.setField(response, "bodyData", body);
        ReflectionHelpers.setField(response, "contentData", body);
        ReflectionHelpers.setField(response, "contentType", fetch.contentType);
        return 0;
    }

    // ---- DTCP -------------------------------------------------------------------------------

    @Implementation
    protected static int native_DTCP_init(byte[] publicKey, byte[] privateKey, int length) {
        return 0;
    }

    @Implementation
    protected static synchronized int native_DTCP_fin() {
        dtcpHandles.clear();
        return 0;
    }

    /** Opens a connection to the recorder's DTCP port; the handle is ≥0, or -1 if it is not there. */
    @Implementation
    protected static synchronized int native_DTCP_open(String host, int port, byte flag) {
        if (!reachable(host, port)) return -1;
        int handle = HANDLES.incrementAndGet();
        dtcpHandles.put(handle, host + ":" + port);
        return handle;
    }

    @Implementation
    protected static synchronized int native_DTCP_close(int handle) {
        return dtcpHandles.remove(handle) != null ? 0 : -1;
    }

    /**
     * Registers this phone as a remote-access device of the recorder behind handle; the outcome
     * comes later through dtcp_callback (0 = registered).
     */
    @Implementation
    protected static int native_DTCP_setRaDevice(final int handle) {
        final String address;
        synchronized (ShadowDLNAConnect.class) {
            address = dtcpHandles.get(handle);
        }
        if (address == null) return -1;
        CALLBACKS.execute(new Runnable() {
            @Override
            public void run() {
                int result = registerRaDevice(address);
                ReflectionHelpers.callStaticMethod(DLNAConnect.class, "dtcp_callback",
                        ClassParameter.from(int.class, result));
            }
        });
        return 0;
    }

    @Implementation
    protected static int native_DTCP_setRaDeviceSync(int handle) {
        String address;
        synchronized (ShadowDLNAConnect.class) {
            address = dtcpHandles.get(handle);
        }
        return address == null ? -1 : registerRaDevice(address);
    }

    private static int registerRaDevice(String address) {
        HttpFetch fetch = HttpFetch.post("http://" + address + "/dtcp/ra", "client", android.os.Build.DEVICE);
        return fetch.status == 200 ? 0 : -1;
    }

    @Implementation
    protected static int native_DMP_DTCP_open(String host, int port) {
        return reachable(host, port) ? 0 : -1;
    }

    @Implementation
    protected static int native_DMP_DTCP_close() {
        return 0;
    }

    @Implementation
    protected static int native_P2P_DTCP_open(String host, int port) {
        return reachable(host, port) ? 0 : -1;
    }

    @Implementation
    protected static int native_P2P_DTCP_close() {
        return 0;
    }

    private static boolean reachable(String host, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 5000);
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    /** Fetches the thumbnail URL; the JPEG bytes, or null if the recorder has none. */
    @Implementation
    protected static byte[] native_create_thumbnail(int playerNo, String host, int dtcpPort, String url, String clientId) {
        if (url == null) return null;
        HttpFetch fetch = HttpFetch.get(url, 30);
        if (fetch.status != 200 || fetch.contentType == null || !fetch.contentType.startsWith("image/")) return null;
        return fetch.body;
    }

    @Implementation
    protected static int native_cancel_create_thumbnail() {
        return 0;
    }

    /**
     * Downloads srcUrl into destDir/content.ts, blocking until it ends. Progress is the media time
     * received, in ms, from the recorder's availableSeekRange (duration and byte length).
     */
    @Implementation
    protected static int native_download_content(String srcUrl, String destDir, String workDir, int highRes,
            int copyFree, String recorderIp, int dtcpPort, String clientId, String encKey, String packageName) {
        downloadCancelled = false;
        downloadProgressMs = 0;
        HttpURLConnection connection = null;
        File target = new File(destDir, "content.ts");
        try {
            connection = (HttpURLConnection) new URL(srcUrl).openConnection();
            connection.setRequestProperty("getAvailableSeekRange.dlna.org", "1");
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != 200) return DOWNLOAD_DTCP_ERROR;
            long durationMs = 0;
            long length = connection.getContentLengthLong();
            String range = connection.getHeaderField("availableSeekRange.dlna.org");
            if (range != null) {
                Matcher m = Pattern.compile("npt=[^-]+-(\\d+:\\d{2}:\\d{2}(?:\\.\\d+)?)").matcher(range);
                if (m.find()) durationMs = millis(m.group(1));
            }
            new File(destDir).mkdirs();
            long received = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] chunk = new byte[188 * 64];
                int n;
                while ((n = in.read(chunk)) >= 0) {
                    if (downloadCancelled) {
                        out.close();
                        target.delete();
                        return DOWNLOAD_CANCELLED;
                    }
                    try {
                        out.write(chunk, 0, n);
                    } catch (IOException e) {
                        return DOWNLOAD_NO_SPACE;
                    }
                    received += n;
                    if (length > 0 && durationMs > 0) downloadProgressMs = (int) (durationMs * received / length);
                }
            }
            if (durationMs > 0) downloadProgressMs = (int) durationMs;
            return 0;
        } catch (IOException e) {
            return downloadCancelled ? DOWNLOAD_CANCELLED : DOWNLOAD_DTCP_ERROR;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    @Implementation
    protected static int native_cancel_download_content() {
        downloadCancelled = true;
        return 0;
    }

    @Implementation
    protected static int native_get_download_progress() {
        return downloadProgressMs;
    }

    // ---- NRC: the TV's network remote control -------------------------------------------------

    /** Asks the TV to show a PIN: 0 with the TV's reply, or the status it refused with. */
    @Implementation
    protected static int VRDISPLAYPINCODE(String address, String label, NrcResponse response) {
        HttpFetch fetch = HttpFetch.post(recorderBase() + "/nrc/pin", "label", label);
        if (fetch.status != 200) return fetch.status < 0 ? -1 : fetch.status;
        response.response = fetch.text();
        return 0;
    }

    /** Sends the PIN: 0 with X_ApplicationId and X_Keyword, or 600 for a wrong PIN. */
    @Implementation
    protected static int VRREQUESTAUTH(String address, String pin, String param, NrcResponse response) {
        HttpFetch fetch = HttpFetch.post(recorderBase() + "/nrc/auth", "pin", pin, "param", param);
        if (fetch.status != 200) return fetch.status < 0 ? -1 : fetch.status;
        response.response = fetch.text();
        return 0;
    }

    /** Opens an encrypted session with stored keys: 0, or 606 when the TV rejects them. */
    @Implementation
    protected static int VRGETENCRYPTSESSIONID(String address, String applicationId, String keyword) {
        HttpFetch fetch = HttpFetch.post(recorderBase() + "/nrc/session", "appId", applicationId, "keyword", keyword);
        return fetch.status == 200 ? 0 : (fetch.status < 0 ? -1 : fetch.status);
    }

    @Implementation
    protected static void VRRESETENCINFO() {
    }

    @Implementation
    protected static int VRREMOTECONTROLKEY(String address, String key) {
        HttpFetch fetch = HttpFetch.post(recorderBase() + "/nrc/key", "key", key);
        return fetch.status == 200 ? 0 : -1;
    }

    // ---- P2P: the remote-access tunnel --------------------------------------------------------

    @Implementation
    protected static int native_p2p_init(byte[] key, byte[] cert, int certLength, byte[] authKey, byte[] notice,
            byte[] password, boolean logEnable, String nickname, AssetManager assets) {
        fire("p2p_init_cb", ClassParameter.from(int.class, 1), ClassParameter.from(int.class, 1));
        return 0;
    }

    /**
     * Connects the tunnel to the stand-in recorder: the session id is bound to the name, then
     * p2p_connect_cb gives the recorder's address (big-endian here) as the tunnel's far end.
     */
    @Implementation
    protected static int native_p2p_p2p_connect(byte[] name, byte[] password, int myId, int targetId,
            boolean relay, int index) {
        int sid = HANDLES.incrementAndGet();
        String base = recorderBase();
        fire("p2p_set_sid_cb", ClassParameter.from(int.class, sid), ClassParameter.from(String.class, new String(name)));
        if (base == null || description() == null) {
            fire("p2p_connect_cb", ClassParameter.from(int.class, -1), ClassParameter.from(int.class, sid),
                    ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                    ClassParameter.from(short.class, (short) 0), ClassParameter.from(short.class, (short) 0));
            return 0;
        }
        int port = Integer.parseInt(System.getProperty(PROPERTY).split(":")[1]);
        fire("p2p_connect_cb", ClassParameter.from(int.class, 1), ClassParameter.from(int.class, sid),
                ClassParameter.from(int.class, ByteBuffer.wrap(new byte[] {127, 0, 0, 1}).getInt()),
                ClassParameter.from(int.class, Integer.reverseBytes(recorderIp())),
                ClassParameter.from(short.class, (short) 0), ClassParameter.from(short.class, (short) port));
        return 0;
    }

    @Implementation
    protected static int native_p2p_p2p_disconnect(int sid) {
        fire("p2p_disconnect_cb", ClassParameter.from(int.class, 1), ClassParameter.from(int.class, sid));
        return 0;
    }

    @Implementation
    protected static int native_p2p_finish(int sid) {
        return 0;
    }

    @Implementation
    protected static int native_p2p_create_player() {
        return 0;
    }

    @Implementation
    protected static int native_p2p_delete_player() {
        stopPlayer(true);
        return 0;
    }

    @Implementation
    protected static int native_p2p_set_player_params(String uuid, int bufferSec, int segments, boolean secure) {
        return 0;
    }

    @Implementation
    protected static int native_p2p_set_playerDocumentRootParam(String root) {
        return root == null ? -1 : 0;
    }

    @Implementation
    protected static synchronized int native_p2p_set_playlistFileName(String name) {
        if (name == null) return -1;
        p2pPlaylist = name;
        return 0;
    }

    @Implementation
    protected static synchronized int native_p2p_set_playerPortParam(int port) {
        if (port <= 0) return -1;
        p2pPort = port;
        return 0;
    }

    @Implementation
    protected static synchronized int native_p2p_set_play_content(String source) {
        stopPlayer(true);
        if (p2pPlaylist == null || p2pPort <= 0 || source == null) return -1;
        p2pServer = new PlayerServer(p2pPlaylist, source);
        return p2pServer.start(p2pPort) > 0 ? 0 : -1;
    }

    @Implementation
    protected static synchronized int native_p2p_is_prepared() {
        return p2pServer != null && p2pServer.isRunning() ? 1 : 0;
    }

    @Implementation
    protected static int native_p2p_player_seek(long position, char mode) {
        return 0;
    }

    @Implementation
    protected static int native_p2p_player_pause() {
        return 0;
    }

    @Implementation
    protected static int native_p2p_player_unpause() {
        return 0;
    }

    @Implementation
    protected static int native_p2p_player_stop() {
        return 0;
    }

    @Implementation
    protected static int native_p2p_player_stop_threads() {
        stopPlayer(true);
        return 0;
    }

    @Implementation
    protected static int native_p2p_get_debug_info(DmpDebugInfo info) {
        return 0;
    }

    // ---- helpers ------------------------------------------------------------------------------

    static long millis(String timecode) {
        String[] parts = timecode.split(":");
        double seconds = Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60
                + Double.parseDouble(parts[2]);
        return (long) (seconds * 1000);
    }

    static String timecode(long ms) {
        long s = ms / 1000;
        return String.format(Locale.ROOT, "%02d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
    }
}
