// Stand-in for a network recorder (a real device can't be had here): a small HTTP server on
// 127.0.0.1 that answers what the app and the stand-in native stack ask a recorder for.
package standin.recorder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.imageio.ImageIO;

import standin.cloud.CloudData;
import standin.cloud.CloudServer;
import standin.http.MiniHttpServer;
import standin.http.MiniHttpServer.Request;
import standin.http.MiniHttpServer.Response;

/**
 * One recorder on one port: every port element of its description names that port. It serves the
 * description (/ddd.xml), the three CGIs, chapter lists, thumbnails, TS streams, the resume-point
 * control path, the event path, and the NRC and DTCP-registration steps the stand-in native stack
 * performs. Its answers come from the request and its own state (titles, pairing, resume points);
 * a pairing the app asks for with a member's one-time key is recorded with the cloud it is given.
 */
public class RecorderServer {

    /** The path of the device description. */
    public static final String DDD_PATH = "/ddd.xml";
    /** X_MOJ_CONTROL_PATH: resume points (GET ?content=url, POST content=url&point=hh:mm:ss). */
    public static final String CONTROL_PATH = "/control/resume";
    /** X_MOJ_EVENT_PATH: GET drains the queued event codes, one per line. */
    public static final String EVENT_PATH = "/event";
    /** NRC: POST label shows a PIN; POST pin gives the keys; POST appId+keyword opens a session. */
    public static final String NRC_PIN_PATH = "/nrc/pin";
    public static final String NRC_AUTH_PATH = "/nrc/auth";
    public static final String NRC_SESSION_PATH = "/nrc/session";
    public static final String NRC_KEY_PATH = "/nrc/key";
    /** DTCP remote-access registration of a client (POST client=id). */
    public static final String DTCP_RA_PATH = "/dtcp/ra";
    public static final String AVT_SERVICE = "urn:schemas-upnp-org:service:AVTransport:1";
    public static final String RC_SERVICE = "urn:schemas-upnp-org:service:RenderingControl:1";

    /** The service (channel) id every title was recorded from. */
    public static final String SERVICE_ID = "101";
    /** TS packets per second of media time: PAT, PMT and 48 payload packets. */
    private static final int PACKETS_PER_SECOND = 50;

    /**
     * A recording the recorder holds.
     */
    public static class Title {
        public final String folderId;
        public final String itemId;
        public final String name;
        public final int durationSec;
        /** Start of the recording, yyyyMMddHHmmss. */
        public final String startTime;
        /** Copies the recorder still allows (1 is copy-once). */
        public int dubbingCount = 10;
        /** The channel it was recorded from, hex ids. */
        public String networkId = "7fe0";
        public String tsId = "7fe0";
        public String serviceId = SERVICE_ID;

        public Title(String folderId, String itemId, String name, int durationSec) {
            this(folderId, itemId, name, durationSec, "20261201200000");
        }

        public Title(String folderId, String itemId, String name, int durationSec, String startTime) {
            this.folderId = folderId;
            this.itemId = itemId;
            this.name = name;
            this.durationSec = durationSec;
            this.startTime = startTime;
        }
    }

    /** The same recorder the cloud stand-in lists as registered to the account. */
    private final String udn = standin.cloud.CloudData.RECORDER_UDN.substring("uuid:".length());
    private final String dmsUdn = UUID.randomUUID().toString();
    private final String dmrUdn = UUID.randomUUID().toString();
    private final String nrcUdn = UUID.randomUUID().toString();
    private final String deviceId16 = standin.cloud.CloudData.RECORDER_DEVICE_ID16;
    private final String friendlyName = "Stand-in Recorder";
    private final Random random = new Random();

    private final MiniHttpServer server = new MiniHttpServer(new MiniHttpServer.Handler() {
        @Override
        public Response handle(Request request) throws IOException {
            return RecorderServer.this.handle(request);
        }
    });

    private final List<Title> titles = new ArrayList<>();
    private final Map<String, String> pairedDevices = new LinkedHashMap<>();
    private final Map<String, String> accessDevices = new LinkedHashMap<>();
    private final Map<String, String> resumePoints = new LinkedHashMap<>();
    private final ConcurrentLinkedQueue<Integer> events = new ConcurrentLinkedQueue<>();
    private volatile boolean pairingAccepted = true;
    /** The cloud the recorder reports its pairings to, or null. */
    public volatile CloudServer cloud;
    private volatile int chunkDelayMs = 0;
    private String displayedPin;
    private String nrcApplicationId;
    private String nrcKeyword;
    private final List<String> nrcKeys = new ArrayList<>();

    public RecorderServer() {
        titles.add(new Title("0", "00000001", "Stand-in recording", 30));
    }

    /**
     * Starts serving on 127.0.0.1:port (0 = any free port).
     * @return the port
     */
    public int start(int port) throws IOException {
        return server.start(port);
    }

    public void stop() {
        server.stop();
    }

    public int getPort() {
        return server.getPort();
    }

    /** "127.0.0.1:port", the value of the system property standin.recorder. */
    public String getAddress() {
        return "127.0.0.1:" + getPort();
    }

    public String getUdn() { return udn; }
    public String getDmsUdn() { return dmsUdn; }
    public String getDmrUdn() { return dmrUdn; }
    public String getNrcUdn() { return nrcUdn; }
    public String getDeviceId16() { return deviceId16; }
    public String getFriendlyName() { return friendlyName; }

    /** Whether the recorder accepts pairing and registration (its "pairing mode"). */
    public void setPairingAccepted(boolean accepted) { pairingAccepted = accepted; }
    /** cDEVID -> pairing limit (yyyyMMdd) of every paired device. */
    public synchronized Map<String, String> getPairedDevices() { return new LinkedHashMap<>(pairedDevices); }
    /** cONETIMEKEY -> cHASH of every registered access device. */
    public synchronized Map<String, String> getAccessDevices() { return new LinkedHashMap<>(accessDevices); }
    public synchronized void addTitle(Title title) { titles.add(title); }
    public synchronized List<Title> getTitles() { return new ArrayList<>(titles); }
    /** content URL -> "HH:MM:SS" resume points stored through the control path. */
    public synchronized Map<String, String> getResumePoints() { return new LinkedHashMap<>(resumePoints); }
    /** The PIN the "screen" shows after an NRC PIN request, or null. */
    public synchronized String getDisplayedPin() { return displayedPin; }
    /** The remote-control keys received over NRC. */
    public synchronized List<String> getNrcKeys() { return new ArrayList<>(nrcKeys); }
    /** Queues an event code for the event path (a message the recorder pushes to the phone). */
    public void pushEvent(int code) { events.add(code); }
    /** Pause after each second of streamed media, so a transfer takes time (and can be cancelled). */
    public void setChunkDelayMs(int delayMs) { chunkDelayMs = delayMs; }

    /**
     * The device description: the UPnP root device with the X_MOJ_* elements the app's parser reads.
     */
    public String description() {
        int port = getPort();
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
                + "<specVersion><major>1</major><minor>0</minor></specVersion>\n"
                + "<device>\n"
                + "<deviceType>urn:schemas-upnp-org:device:MediaServer:1</deviceType>\n"
                + "<friendlyName>" + friendlyName + "</friendlyName>\n"
                + "<UDN>uuid:" + udn + "</UDN>\n"
                + "<X_MOJ_VERSION>MOJ-3.0</X_MOJ_VERSION>\n"
                + "<X_MOJ_DEVICE_TYPE>REC-JP-X-0A</X_MOJ_DEVICE_TYPE>\n"
                + "<X_MHC_DEVICE_ID>" + deviceId16 + "</X_MHC_DEVICE_ID>\n"
                + "<X_MOJ_ENC_QUALITY_HOME>TVGA650:VGA (650 kbps):0,T720P1500:720p (1.5 Mbps):1</X_MOJ_ENC_QUALITY_HOME>\n"
                + "<X_MOJ_ENC_QUALITY_INET>TVGA650:VGA (650 kbps):1,T720P1500:720p (1.5 Mbps):0</X_MOJ_ENC_QUALITY_INET>\n"
                + "<X_MOJ_ENC_QUALITY_EXPORT>TVGA650:1:1,T720P1500:2:0</X_MOJ_ENC_QUALITY_EXPORT>\n"
                + "<X_MOJ_DMS_PORT>" + port + "</X_MOJ_DMS_PORT>\n"
                + "<X_MOJ_DTCP_PORT_HOME>" + port + "</X_MOJ_DTCP_PORT_HOME>\n"
                + "<X_MOJ_DTCP_PORT_INET>" + port + "</X_MOJ_DTCP_PORT_INET>\n"
                + "<X_MOJ_RSREG_PORT>" + port + "</X_MOJ_RSREG_PORT>\n"
                + "<X_DRC_PORT>" + port + "</X_DRC_PORT>\n"
                + "<X_MOJ_DEVICE_CAP>MC_RP,MC_DMRS,MC_DMRRESUME,MC_DMRUPRESUME,MC_DMRSBC</X_MOJ_DEVICE_CAP>\n"
                + "<X_MOJ_CONTROL_PATH>" + CONTROL_PATH + "</X_MOJ_CONTROL_PATH>\n"
                + "<X_MOJ_CONTROL_PORT>" + port + "</X_MOJ_CONTROL_PORT>\n"
                + "<X_MOJ_JP_THUMBNAIL_PORT>" + port + "</X_MOJ_JP_THUMBNAIL_PORT>\n"
                + "<X_MOJ_EVENT_PATH>" + EVENT_PATH + "</X_MOJ_EVENT_PATH>\n"
                + "<X_MOJ_EVENT_PORT>" + port + "</X_MOJ_EVENT_PORT>\n"
                + "<X_DMSUDN>uuid:" + dmsUdn + "</X_DMSUDN>\n"
                + "<X_DMRUDN>uuid:" + dmrUdn + "</X_DMRUDN>\n"
                + "<X_NRCUDN>uuid:" + nrcUdn + "</X_NRCUDN>\n"
                + "<X_MOJ_CHAPLIST_PORT>" + port + "</X_MOJ_CHAPLIST_PORT>\n"
                + "<serviceList>\n"
                + service(AVT_SERVICE, "AVTransport")
                + service(RC_SERVICE, "RenderingControl")
                + "</serviceList>\n"
                + "</device>\n"
                + "</root>\n";
    }

    private static String service(String type, String name) {
        return "<service><serviceType>" + type + "</serviceType>"
                + "<controlURL>/upnp/control/" + name + "</controlURL>"
                + "<eventSubURL>/upnp/event/" + name + "</eventSubURL></service>\n";
    }

    private Response handle(Request request) throws IOException {
        String path = request.path;
        Map<String, String> params = request.params();
        if (path.equals(DDD_PATH)) {
            return Response.text(200, "text/xml; charset=\"utf-8\"", description());
        } else if (path.equals("/cgi-bin/regist_pairing_info.cgi")) {
            return registPairingInfo(params);
        } else if (path.equals("/cgi-bin/regist_access_device_info.cgi")) {
            return registAccessDeviceInfo(params);
        } else if (path.equals("/cgi-bin/ttl_takeout_list.cgi")) {
            return takeoutList(params);
        } else if (path.equals(CONTROL_PATH)) {
            return resumePoint(request.method, params);
        } else if (path.equals(EVENT_PATH)) {
            StringBuilder lines = new StringBuilder();
            Integer code;
            while ((code = events.poll()) != null) lines.append(code).append("\r\n");
            return Response.text(200, "text/plain", lines.toString());
        } else if (path.startsWith("/nrc/")) {
            return nrc(path, params);
        } else if (path.equals(DTCP_RA_PATH)) {
            return Response.text(pairingAccepted ? 200 : 403, "text/plain", pairingAccepted ? "OK" : "NG");
        } else if (path.contains("CHAPLIST")) {
            return chapterList(path);
        } else if (path.contains("THM-")) {
            return thumbnail(path);
        } else if (path.startsWith("/VIDEO") || path.startsWith("/CHANNEL") || path.startsWith("/TUNER")) {
            return stream(request, path);
        }
        return Response.text(404, "text/plain", "not found: " + path);
    }

    /** Reply of the recorder CGIs: X-MEI-RESULT carries OK or NG, the body the values or the error. */
    private static Response cgi(boolean ok, String body) {
        return Response.text(200, "text/plain", body).header("X-MEI-RESULT", ok ? "OK" : "NG");
    }

    private synchronized Response registPairingInfo(Map<String, String> params) {
        if (!"100".equals(params.get("SID"))) return cgi(false, "1,\"invalid SID\"");
        if (!pairingAccepted) return cgi(false, "2,\"pairing is not accepted\"");
        String device = params.get("cDEVID");
        if (device == null || device.isEmpty()) return cgi(false, "3,\"cDEVID missing\"");
        // The recorder keeps a pairing for a year from today (Tokyo); the app stores that date.
        String limit = CloudData.addSeconds(CloudData.now(), 365L * 24 * 3600).substring(0, 8);
        pairedDevices.put(device, limit);
        registerWithCloud(params.get("cONETIMEKEY"), limit);
        // code,sid,pairing limit (yyyyMMdd),extra
        return cgi(true, "OK," + params.get("SID") + "," + limit + "," + deviceId16);
    }

    /**
     * Records the pairing with the cloud for the member whose one-time key the app sent, as a
     * recorder reports it to the service: the cloud then lists this recorder (pairingrefer) with
     * the pairing limit. Without a cloud or a key the cloud knows, nothing is recorded.
     */
    private void registerWithCloud(String onetimeKey, String limit) {
        CloudServer cloud = this.cloud;
        if (cloud == null || onetimeKey == null || !cloud.account.onetimeKeys.containsKey(onetimeKey)) return;
        for (CloudData.Machine machine : cloud.machines) {
            if (machine.deviceId16.equals(deviceId16)) {
                machine.pairingLimit = limit;
                return;
            }
        }
        CloudData.Machine machine = new CloudData.Machine();
        machine.deviceId16 = deviceId16;
        machine.udn = "uuid:" + udn;
        machine.name = friendlyName;
        machine.diskId = CloudData.RECORDER_DISK_ID;
        machine.diskName = "HDD";
        machine.pairingLimit = limit;
        cloud.machines.add(machine);
    }

    private synchronized Response registAccessDeviceInfo(Map<String, String> params) {
        if (!"100".equals(params.get("SID"))) return cgi(false, "1,\"invalid SID\"");
        if (!pairingAccepted) return cgi(false, "2,\"registration is not accepted\"");
        String onetimeKey = params.get("cONETIMEKEY");
        if (onetimeKey == null) return cgi(false, "3,\"cONETIMEKEY missing\"");
        accessDevices.put(onetimeKey, params.get("cHASH"));
        return cgi(true, "OK," + accessDevices.size());
    }

    /**
     * The takeout list: "count,total" then one row per title. Row fields (comma-separated, a comma
     * inside a value is escaped with a backslash), as the app's ContentDetail.nameColumns reads them:
     * 0 item id, 1 and 2 the content id (32 characters, then the 8-character title id that cTTLID
     * names), 3 unused, 4 title, 5 channel name, 6 folder id, 7 start date yyyyMMdd, 8 start time
     * HHmmss, 9 duration HHmmss, 10 disk id, 11 disk type, 12 network id, 13 ts id, 14 service id,
     * 15 quality index, 16 takeout method, 17 dubbing count, 18 create status, 19 unused, 20 resume
     * point in seconds, and 21 the record type for a single search (cCHREC=1): 2, a recorded title
     * that keeps its content id.
     */
    private synchronized Response takeoutList(Map<String, String> params) {
        if (!"100".equals(params.get("SID"))) return cgi(false, "1,\"invalid SID\"");
        int start;
        int count;
        try {
            start = Integer.parseInt(params.get("cSTARTINDEX"));
            count = Integer.parseInt(params.get("cCOUNT"));
        } catch (NumberFormatException e) {
            return cgi(false, "4,\"invalid index\"");
        }
        boolean single = "1".equals(params.get("cCHREC"));
        String ttlId = params.get("cTTLID");
        List<Title> matching = new ArrayList<>();
        for (Title title : titles) {
            if (ttlId != null && !ttlId.equals(title.itemId)) continue;
            // A single search names the channel and a window the recording starts in.
            if (single && !(title.networkId.equalsIgnoreCase(params.get("cNETWORKID"))
                    && title.tsId.equalsIgnoreCase(params.get("cTSID"))
                    && title.serviceId.equalsIgnoreCase(params.get("cSERVICEID"))
                    && title.startTime.compareTo(params.get("cSTARTTIME")) >= 0
                    && title.startTime.compareTo(params.get("cENDTIME")) <= 0)) continue;
            matching.add(title);
        }
        StringBuilder rows = new StringBuilder();
        int sent = 0;
        for (int i = start; i < matching.size() && sent < count; i++, sent++) {
            Title title = matching.get(i);
            String resume = resumePoints.get(title.folderId + "-" + title.itemId);
            rows.append("\r\n").append(String.join(",",
                    title.itemId, (deviceId16 + "0000000000000000").substring(0, 32), title.itemId, "",
                    escape(title.name), "Stand-in channel", title.folderId, title.startTime.substring(0, 8), title.startTime.substring(8),
                    hhmmss(title.durationSec).replace(":", ""), standin.cloud.CloudData.RECORDER_DISK_ID, "0",
                    title.networkId, title.tsId, title.serviceId, "1", "1", String.valueOf(title.dubbingCount), "2", "",
                    String.valueOf(resume == null ? 0 : seconds(resume)), single ? "2" : "0"));
        }
        return cgi(true, sent + "," + matching.size() + rows);
    }

    private synchronized Response resumePoint(String method, Map<String, String> params) {
        String content = params.get("content");
        if (content == null) return Response.text(400, "text/plain", "content missing");
        String key = titleKey(content);
        if ("POST".equals(method)) {
            String point = params.get("point");
            if (point == null || !point.matches("\\d+:\\d{2}:\\d{2}(\\.\\d+)?")) {
                return Response.text(400, "text/plain", "bad point");
            }
            resumePoints.put(key, point);
            return Response.text(200, "text/plain", point);
        }
        String point = resumePoints.get(key);
        // A title never played resumes at its start; only an unknown content has no point.
        if (point == null && findTitle(content) != null) point = "00:00:00";
        return point == null ? Response.text(404, "text/plain", "") : Response.text(200, "text/plain", point);
    }

    private synchronized Response nrc(String path, Map<String, String> params) {
        if (path.equals(NRC_PIN_PATH)) {
            displayedPin = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
            return Response.text(200, "text/xml",
                    "<X_DisplayPinCodeResponse><X_ChallengeKey>" + sha1Hex(displayedPin).substring(0, 16)
                            + "</X_ChallengeKey></X_DisplayPinCodeResponse>");
        } else if (path.equals(NRC_AUTH_PATH)) {
            if (displayedPin == null || !displayedPin.equals(params.get("pin"))) {
                return Response.text(600, "text/plain", "wrong PIN");
            }
            displayedPin = null;
            nrcApplicationId = sha1Hex("app" + random.nextLong()).substring(0, 16);
            nrcKeyword = sha1Hex("key" + random.nextLong()).substring(0, 32);
            return Response.text(200, "text/xml", "<X_RequestAuthResponse><X_ApplicationId>" + nrcApplicationId
                    + "</X_ApplicationId><X_Keyword>" + nrcKeyword + "</X_Keyword></X_RequestAuthResponse>");
        } else if (path.equals(NRC_SESSION_PATH)) {
            boolean known = nrcApplicationId != null && nrcApplicationId.equals(params.get("appId"))
                    && nrcKeyword.equals(params.get("keyword"));
            return Response.text(known ? 200 : 606, "text/plain", known ? "OK" : "keys rejected");
        } else if (path.equals(NRC_KEY_PATH)) {
            nrcKeys.add(params.get("key"));
            return Response.text(200, "text/plain", "OK");
        }
        return Response.text(404, "text/plain", "");
    }

    private Response chapterList(String path) {
        Title title = findTitle(path);
        if (title == null) return Response.text(404, "text/plain", "");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><result><state>0</state><chapterList>");
        for (int sec = 0; sec < title.durationSec; sec += 10) {
            xml.append("<item><timeCode>").append(hhmmss(sec)).append(".000</timeCode></item>");
        }
        return Response.text(200, "text/xml", xml.append("</chapterList></result>").toString());
    }

    private Response thumbnail(String path) throws IOException {
        Title title = findTitle(path);
        if (path.startsWith("/VIDEOTHM") && title == null) return Response.text(404, "text/plain", "");
        BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(path.hashCode() & 0xFFFFFF));
        g.fillRect(0, 0, 160, 90);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return new Response(200, "image/jpeg", jpeg.toByteArray());
    }

    private Response stream(Request request, String path) {
        Title title = findTitle(path);
        if (path.startsWith("/VIDEO") && title == null) return Response.text(404, "text/plain", "");
        final int seconds = title == null ? 10 : title.durationSec;
        Response response = new Response(200, "video/mpeg", null);
        long length = (long) seconds * PACKETS_PER_SECOND * 188;
        response.header("Content-Length", String.valueOf(length));
        if ("1".equals(request.header("getAvailableSeekRange.dlna.org"))) {
            response.header("availableSeekRange.dlna.org",
                    "1 npt=0:00:00.000-" + hhmmss(seconds) + ".000 bytes=0-" + (length - 1));
        }
        response.stream = new MiniHttpServer.Body() {
            @Override
            public void writeTo(OutputStream out) throws IOException {
                int[] counters = new int[3];
                for (int sec = 0; sec < seconds; sec++) {
                    out.write(tsSecond(sec, counters));
                    if (chunkDelayMs > 0) {
                        out.flush();
                        try {
                            Thread.sleep(chunkDelayMs);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }
        };
        return response;
    }

    /** The title named by the last two dash-separated parts of a path (folder, item), or null. */
    private synchronized Title findTitle(String path) {
        String[] parts = path.split("-");
        if (parts.length < 3) return null;
        String folder = parts[parts.length - 2];
        String item = parts[parts.length - 1];
        for (Title title : titles) {
            if (title.folderId.equals(folder) && title.itemId.equals(item)) return title;
        }
        return null;
    }

    /** Resume points are kept per title (folder-item) when the URL names one, else per URL. */
    private String titleKey(String contentUrl) {
        Title title = findTitle(contentUrl);
        return title == null ? contentUrl : title.folderId + "-" + title.itemId;
    }

    /** Video frames per second of media time; each takes one TS packet, the rest of its share is null packets. */
    private static final int FRAMES_PER_SECOND = 8;
    /** The picture size in macroblocks (16x16 luma samples); the bottom rows are cropped to 64x36. */
    private static final int WIDTH_MBS = 4;
    private static final int HEIGHT_MBS = 3;
    private static final int CROP_BOTTOM_PIXELS = 12;

    /**
     * One second of a valid MPEG-TS as a recording has it: PAT, PMT (program 1, H.264 video,
     * stream type 0x1B, on PID 0x100) and 48 packets in which each of the second's frames is one
     * PES (an access unit: AUD, for the first frame SPS, PPS and an IDR picture, else a P picture
     * of skipped macroblocks) in one packet, padded by null packets to the constant rate.
     * counters holds the continuity counters of the three PIDs.
     */
    static byte[] tsSecond(int second, int[] counters) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(PACKETS_PER_SECOND * 188);
        // PAT: program 1 -> PMT PID 0x1000
        out.write(psiPacket(0x0000, counters[0]++ & 0x0F, new byte[] {
                0x00, (byte) 0xB0, 0x0D, 0x00, 0x01, (byte) 0xC1, 0x00, 0x00,
                0x00, 0x01, (byte) 0xF0, 0x00}), 0, 188);
        // PMT: PCR PID 0x100, stream type 0x1B (H.264) on PID 0x100
        out.write(psiPacket(0x1000, counters[1]++ & 0x0F, new byte[] {
                0x02, (byte) 0xB0, 0x12, 0x00, 0x01, (byte) 0xC1, 0x00, 0x00,
                (byte) 0xE1, 0x00, (byte) 0xF0, 0x00, 0x1B, (byte) 0xE1, 0x00, (byte) 0xF0, 0x00}), 0, 188);
        int packetsPerFrame = (PACKETS_PER_SECOND - 2) / FRAMES_PER_SECOND;
        for (int frame = 0; frame < FRAMES_PER_SECOND; frame++) {
            long pts = second * 90000L + frame * 90000L / FRAMES_PER_SECOND;
            out.write(pesPacket(0x100, counters[2]++ & 0x0F, pts, accessUnit(second, frame)), 0, 188);
            for (int i = 1; i < packetsPerFrame; i++) {
                byte[] nullPacket = new byte[188];
                java.util.Arrays.fill(nullPacket, (byte) 0xFF);
                nullPacket[0] = 0x47;
                nullPacket[1] = 0x1F;
                nullPacket[3] = 0x10;
                out.write(nullPacket, 0, 188);
            }
        }
        return out.toByteArray();
    }

    /**
     * A TS packet carrying one whole video PES (stream 0xE0, with its PTS) whose payload is es;
     * an adaptation field of stuffing fills the packet.
     */
    private static byte[] pesPacket(int pid, int counter, long pts, byte[] es) {
        byte[] header = {0x00, 0x00, 0x01, (byte) 0xE0, (byte) ((es.length + 8) >> 8), (byte) (es.length + 8),
                (byte) 0x80, (byte) 0x80, 0x05,
                (byte) (0x21 | ((pts >> 29) & 0x0E)), (byte) (pts >> 22), (byte) (((pts >> 14) & 0xFE) | 1),
                (byte) (pts >> 7), (byte) (((pts << 1) & 0xFE) | 1)};
        int stuffing = 184 - header.length - es.length;
        byte[] packet = new byte[188];
        java.util.Arrays.fill(packet, (byte) 0xFF);
        packet[0] = 0x47;
        packet[1] = (byte) (0x40 | (pid >> 8));
        packet[2] = (byte) pid;
        packet[3] = (byte) (0x30 | counter);
        // adaptation field: its length, then no flags and 0xFF stuffing
        packet[4] = (byte) (stuffing - 1);
        if (stuffing > 1) packet[5] = 0x00;
        System.arraycopy(header, 0, packet, 4 + stuffing, header.length);
        System.arraycopy(es, 0, packet, 4 + stuffing + header.length, es.length);
        return packet;
    }

    /**
     * One H.264 access unit in Annex B form (Constrained Baseline, 64x36, CAVLC, frame_num cycling
     * per second): frame 0 of a second is AUD, SPS, PPS and an IDR slice whose macroblocks are
     * I_16x16 with DC prediction and no residual (a flat grey picture); later frames are AUD and a
     * P slice in which every macroblock is skipped (a copy of the previous picture).
     */
    static byte[] accessUnit(int second, int frame) {
        ByteArrayOutputStream au = new ByteArrayOutputStream();
        boolean idr = frame == 0;
        // AUD: primary_pic_type 0 (I) or 1 (I, P)
        BitWriter aud = new BitWriter();
        aud.bits(idr ? 0 : 1, 3);
        nal(au, 0x09, aud);
        if (idr) {
            BitWriter sps = new BitWriter();
            sps.bits(66, 8);            // profile_idc: Baseline
            sps.bits(0xC0, 8);          // constraint_set0 and set1 (Constrained Baseline)
            sps.bits(10, 8);            // level_idc 1.0
            sps.ue(0);                  // seq_parameter_set_id
            sps.ue(0);                  // log2_max_frame_num_minus4: frame_num has 4 bits
            sps.ue(2);                  // pic_order_cnt_type 2: order follows frame_num
            sps.ue(1);                  // max_num_ref_frames
            sps.bits(0, 1);             // gaps_in_frame_num_value_allowed_flag
            sps.ue(WIDTH_MBS - 1);      // pic_width_in_mbs_minus1
            sps.ue(HEIGHT_MBS - 1);     // pic_height_in_map_units_minus1
            sps.bits(1, 1);             // frame_mbs_only_flag
            sps.bits(1, 1);             // direct_8x8_inference_flag
            sps.bits(1, 1);             // frame_cropping_flag: left, right, top, bottom in 2-sample units
            sps.ue(0);
            sps.ue(0);
            sps.ue(0);
            sps.ue(CROP_BOTTOM_PIXELS / 2);
            sps.bits(0, 1);             // vui_parameters_present_flag
            nal(au, 0x67, sps);
            BitWriter pps = new BitWriter();
            pps.ue(0);                  // pic_parameter_set_id
            pps.ue(0);                  // seq_parameter_set_id
            pps.bits(0, 1);             // entropy_coding_mode_flag: CAVLC
            pps.bits(0, 1);             // bottom_field_pic_order_in_frame_present_flag
            pps.ue(0);                  // num_slice_groups_minus1
            pps.ue(0);                  // num_ref_idx_l0_default_active_minus1
            pps.ue(0);                  // num_ref_idx_l1_default_active_minus1
            pps.bits(0, 1);             // weighted_pred_flag
            pps.bits(0, 2);             // weighted_bipred_idc
            pps.se(0);                  // pic_init_qp_minus26
            pps.se(0);                  // pic_init_qs_minus26
            pps.se(0);                  // chroma_qp_index_offset
            pps.bits(0, 1);             // deblocking_filter_control_present_flag
            pps.bits(0, 1);             // constrained_intra_pred_flag
            pps.bits(0, 1);             // redundant_pic_cnt_present_flag
            nal(au, 0x68, pps);
        }
        BitWriter slice = new BitWriter();
        slice.ue(0);                    // first_mb_in_slice
        slice.ue(idr ? 7 : 5);          // slice_type: I or P, the same for the whole picture
        slice.ue(0);                    // pic_parameter_set_id
        slice.bits(frame, 4);           // frame_num
        if (idr) {
            slice.ue(second & 0xFFFF);  // idr_pic_id: differs between neighbouring IDR pictures
        } else {
            slice.bits(0, 1);           // num_ref_idx_active_override_flag
            slice.bits(0, 1);           // ref_pic_list_modification_flag_l0
        }
        // dec_ref_pic_marking: IDR no_output_of_prior_pics and long_term_reference, or sliding window
        slice.bits(0, idr ? 2 : 1);
        slice.se(0);                    // slice_qp_delta
        int macroblocks = WIDTH_MBS * HEIGHT_MBS;
        if (idr) {
            for (int mb = 0; mb < macroblocks; mb++) {
                slice.ue(3);            // mb_type I_16x16_2_0_0: DC prediction, no coded blocks
                slice.ue(0);            // intra_chroma_pred_mode: DC
                slice.se(0);            // mb_qp_delta
                slice.bits(1, 1);       // Intra16x16DCLevel coeff_token: no coefficients (nC 0)
            }
        } else {
            slice.ue(macroblocks);      // mb_skip_run: every macroblock
        }
        nal(au, idr ? 0x65 : 0x41, slice);
        return au.toByteArray();
    }

    /** Appends a start code, the NAL header byte and the RBSP (with its trailing bits) with emulation prevention. */
    private static void nal(ByteArrayOutputStream out, int header, BitWriter rbsp) {
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(1);
        out.write(header);
        int zeros = 0;
        for (byte b : rbsp.trailingBits()) {
            if (zeros >= 2 && (b & 0xFF) <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(b);
            zeros = b == 0 ? zeros + 1 : 0;
        }
    }

    /** Writes the bit fields of an H.264 RBSP: fixed-length, Exp-Golomb ue(v) and se(v). */
    private static final class BitWriter {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private int current;
        private int count;

        /** Writes the low n bits of value, most significant first. */
        void bits(int value, int n) {
            for (int i = n - 1; i >= 0; i--) {
                current = (current << 1) | ((value >> i) & 1);
                if (++count == 8) {
                    bytes.write(current);
                    current = 0;
                    count = 0;
                }
            }
        }

        /** ue(v): value + 1 in binary, preceded by as many zeros as it has bits after the first. */
        void ue(int value) {
            int codeNum = value + 1;
            int length = 32 - Integer.numberOfLeadingZeros(codeNum);
            bits(0, length - 1);
            bits(codeNum, length);
        }

        /** se(v): positive k as ue(2k - 1), zero and negative k as ue(-2k). */
        void se(int value) {
            ue(value > 0 ? 2 * value - 1 : -2 * value);
        }

        /** The bytes written, ended by rbsp_trailing_bits (a one, then zeros to the byte boundary). */
        byte[] trailingBits() {
            bits(1, 1);
            while (count != 0) bits(0, 1);
            return bytes.toByteArray();
        }
    }

    /** A TS packet carrying one PSI section (pointer field 0) followed by its CRC-32 and stuffing. */
    private static byte[] psiPacket(int pid, int counter, byte[] section) {
        byte[] packet = new byte[188];
        java.util.Arrays.fill(packet, (byte) 0xFF);
        packet[0] = 0x47;
        packet[1] = (byte) (0x40 | (pid >> 8));
        packet[2] = (byte) pid;
        packet[3] = (byte) (0x10 | counter);
        packet[4] = 0x00;
        System.arraycopy(section, 0, packet, 5, section.length);
        int crc = crc32Mpeg(section);
        int at = 5 + section.length;
        packet[at] = (byte) (crc >>> 24);
        packet[at + 1] = (byte) (crc >>> 16);
        packet[at + 2] = (byte) (crc >>> 8);
        packet[at + 3] = (byte) crc;
        return packet;
    }

    private static int crc32Mpeg(byte[] data) {
        int crc = 0xFFFFFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 24;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
            }
        }
        return crc;
    }

    static String hhmmss(int seconds) {
        return String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    private static int seconds(String hhmmss) {
        String[] parts = hhmmss.split("\\.")[0].split(":");
        return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Integer.parseInt(parts[2]);
    }

    private static String escape(String value) {
        return value.replace(",", "\\,");
    }

    private static String sha1Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
