// Stand-in for the cloud service, which can't be reached from here: tests and the start run it on this machine.
// Answers each API path the app calls from its own state (see CloudData, EpgTable) on 127.0.0.1.
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import standin.signin.StandInCertificate;

/**
 * The cloud API as the app calls it: sign-in keys, the recorder list, record lists, search, title
 * edit and delete with their transactions, watch later, play history, the programme guide,
 * settings, terms, ads and the portal page. Start it with {@link #start(int)} (HTTP) or
 * {@link #start(int, int)} (HTTP and HTTPS, for Katana and ads) and point the app at
 * {@link #getBaseUrl()} through the system property app.config.baseUrl.
 */
public final class CloudServer {

    /** deviceid16 of the registered recorder. */
    public static final String RECORDER_DEVICE_ID16 = CloudData.RECORDER_DEVICE_ID16;
    /** UDN of the registered recorder. */
    public static final String RECORDER_UDN = CloudData.RECORDER_UDN;

    /** Missing, unknown one-time key or bearer token: the app clears its session and signs in again. */
    public static final String ERR_ONETIMEKEY = "F3020008";
    /** Expired one-time key or missing device authorization: handled like ERR_ONETIMEKEY by the app. */
    public static final String ERR_EXPIRED = "F3020009";
    /** Wrong login id or password (legacy logins). */
    public static final String ERR_LOGIN = "F3020001";
    /** A parameter is missing or has a wrong value. */
    public static final String ERR_PARAM = "F3040001";
    /** An id in the request names nothing the service holds. */
    public static final String ERR_NOT_FOUND = "F3040002";

    private static final String DEVICE_TYPE = "remoview2014";
    private static final byte[] PNG_1X1 = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");
    /** The ad's picture: a banner of the size the guide's ad view expects (728 x 90), one solid blue. */
    private static final byte[] PNG_BANNER = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAtgAAABaCAIAAAANVraoAAABWklEQVR42u3WQQkAAAgEwSthRHsazRgiDEyCfW2qBwDgRCQAAIwI"
            + "AGBEAACMCABgRAAAjAgAYEQAAIwIAGBEAACMCABgRAAAjAgAYEQAAIwIAGBEAACMCABgRAAAIwIAYEQAACMCAGBEAAAjAgBgRAAA"
            + "IwIAYEQAACMCAGBEAAAjAgBgRAAAIwIAYEQAACMCAGBEAAAjAgAYEQAAIwIAGBEAACMCABgRAAAjAgAYEQAAIwIAGBEAACMCABgR"
            + "AAAjAgAYEQAAIwIAGBEAwIgAABgRAMCIAAAYEQDAiAAAGBEAwIgAABgRAMCIAAAYEQDAiAAAGBEAwIgAABgRAMCIAAAYEQDAiAAA"
            + "RgQAwIgAAEYEAMCIAABGBADAiAAARgQAwIgAAEYEAMCIAABGBADAiAAARgQAwIgAAEYEADAiAABGBAAwIgAARgQAMCIAAEYEADAi"
            + "AABGBAD4bQHLmP64Wr/L8gAAAABJRU5ErkJggg==");

    /** A request as received; params joins the query, the form and the top-level JSON fields. */
    public static final class Request {
        public final String method;
        /** Path without the leading slash, e.g. "dc/api/2017-05-11/reclisting.do". */
        public final String path;
        public final String query;
        public final String body;
        /** Header names in lower case. */
        public final Map<String, String> headers = new LinkedHashMap<String, String>();
        public final Map<String, String> params = new LinkedHashMap<String, String>();
        /** The JSON body, or null when the body is not JSON. */
        public Map<String, Object> json;

        Request(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        /** A parameter, or null. */
        public String param(String name) {
            return params.get(name);
        }

        /** A header (any case), or null. */
        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.US));
        }
    }

    /** A reply to send. */
    private static final class Reply {
        int status = 200;
        String contentType;
        byte[] body;
        String location;

        Reply(String contentType, String text) {
            this.contentType = contentType;
            this.body = text.getBytes(StandardCharsets.UTF_8);
        }
    }

    private interface Handler {
        Reply handle(Request r) throws Exception;
    }

    /** The member. */
    public final CloudData.Account account = new CloudData.Account();
    /** Registered recorders. */
    public final List<CloudData.Machine> machines = new CopyOnWriteArrayList<CloudData.Machine>();
    /** Titles on the recorders. */
    public final List<CloudData.Recording> recordings = new CopyOnWriteArrayList<CloudData.Recording>();
    /** The watch later list, newest first. */
    public final List<CloudData.WatchLaterItem> watchLater = new CopyOnWriteArrayList<CloudData.WatchLaterItem>();
    /** The play history, newest first. */
    public final List<CloudData.PlayHistoryItem> playHistory = new CopyOnWriteArrayList<CloudData.PlayHistoryItem>();
    /** Transactions (tranId) in the order they were made. */
    public final List<CloudData.Transaction> transactions = new CopyOnWriteArrayList<CloudData.Transaction>();
    /** Reserved programmes as "gcn:eventid" (reported by pgmstatuslisting and pgmsearch). */
    public final Set<String> reservations = ConcurrentHashMap.newKeySet();
    /** The programme guide. */
    public final EpgTable epg = new EpgTable();
    /** Every request received, in order. */
    public final List<Request> requests = new CopyOnWriteArrayList<Request>();
    /** API path to the error code it answers NG with instead (e.g. "FFFF9997", maintenance), in its own reply format. */
    public final Map<String, String> errorCodes = new ConcurrentHashMap<String, String>();

    private final Map<String, Request> lastRequests = new ConcurrentHashMap<String, Request>();
    private final Map<String, Handler> routes = new LinkedHashMap<String, Handler>();
    private final AtomicInteger counter = new AtomicInteger(1000);
    private HttpServer http;
    private HttpsServer https;

    private CloudServer() {
        CloudData.seed(machines, recordings, epg);
        route();
    }

    /** Starts the HTTP port (0 picks a free one) with the seed data. */
    public static CloudServer start(int httpPort) throws IOException {
        CloudServer server = new CloudServer();
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        server.http.createContext("/", server::dispatch);
        server.http.start();
        return server;
    }

    /**
     * Starts the HTTP port and an HTTPS port (0 picks a free one) that presents the stand-ins'
     * shared self-signed certificate; StandInCertificate.get().trustInThisJvm() makes the app
     * trust it.
     */
    public static CloudServer start(int httpPort, int httpsPort) throws Exception {
        CloudServer server = start(httpPort);
        server.https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
        server.https.setHttpsConfigurator(new HttpsConfigurator(StandInCertificate.get().serverContext()));
        server.https.createContext("/", server::dispatch);
        server.https.start();
        return server;
    }

    /** Runs the stand-in until killed: args [httpPort [httpsPort]], default 18080 and 18443. */
    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        int httpsPort = args.length > 1 ? Integer.parseInt(args[1]) : 18443;
        CloudServer server = start(httpPort, httpsPort);
        System.out.println("cloud stand-in: " + server.getBaseUrl() + " and " + server.getSecureBaseUrl());
        System.out.println("certificate: " + StandInCertificate.get().getKeyStoreFile() + " (password "
                + StandInCertificate.PASSWORD + ")");
    }

    /** "http://127.0.0.1:port/" */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** "https://127.0.0.1:port/", or null when no HTTPS port was started. */
    public String getSecureBaseUrl() {
        return https == null ? null : "https://127.0.0.1:" + https.getAddress().getPort() + "/";
    }

    /** The Katana base for the ktn_serverURL_preference preference, or null without HTTPS. */
    public String getKatanaUrl() {
        return https == null ? null : getSecureBaseUrl() + "katana/";
    }

    /** Stops both ports. */
    public void stop() {
        if (http != null) {
            http.stop(0);
        }
        if (https != null) {
            https.stop(0);
        }
    }

    /** The last request to a path (with or without its leading slash), or null. */
    public Request lastRequest(String path) {
        return lastRequests.get(path.startsWith("/") ? path.substring(1) : path);
    }

    /** Issues a one-time key as maauth does, for tests that skip sign-in. */
    public String issueOnetimeKey() {
        String key = "otk" + counter.incrementAndGet() + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        account.onetimeKeys.put(key, System.currentTimeMillis() + account.onetimeKeyLifetimeMs);
        return key;
    }

    /**
     * The stored form of a device id as the app keeps it (Base64 of AES/CBC/NoPadding with the
     * app's all-zero placeholder key and IV 0x55), padded to whole blocks.
     */
    public static String encryptDeviceId(String plainId) throws Exception {
        byte[] plain = plainId.getBytes(StandardCharsets.US_ASCII);
        byte[] padded = new byte[(plain.length + 15) / 16 * 16];
        java.util.Arrays.fill(padded, (byte) ' ');
        System.arraycopy(plain, 0, padded, 0, plain.length);
        byte[] iv = new byte[16];
        java.util.Arrays.fill(iv, (byte) 85);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[32], "AES"), new IvParameterSpec(iv));
        return Base64.getEncoder().encodeToString(cipher.doFinal(padded));
    }

    // ---------------------------------------------------------------- dispatch

    private void route() {
        routes.put("", r -> portal(r));
        routes.put("portal/", r -> portal(r));
        routes.put("katana/getid", this::katanaGetId);
        routes.put("katana/getseed", this::katanaGetSeed);
        routes.put("dc/api/2024-01-22/maauth", this::maauth);
        routes.put("dc/api/2024-01-22/deviceid", this::deviceId);
        // The terms themselves, as HTML the app shows.
        routes.put("dc/api/2024-01-22/dimoraagreementpolicy", r -> html("Terms", "<p>Terms of use of the service (stand-in).</p>"));
        routes.put("dc/api/2024-01-22/trialagreementpolicy", r -> html("Trial terms", "<p>Terms of the trial (stand-in).</p>"));
        routes.put("dc/api/2014-09-30/pairingrefer.do", this::pairingRefer);
        routes.put("dc/api/2014-09-30/pairingdelete.do", this::pairingDelete);
        routes.put("dc/api/2014-09-30/pad/rvauth.do", this::rvAuth);
        routes.put("dc/api/2014-09-30/pad/infopass.do", this::padInfoPass);
        routes.put("dc/api/2014-09-30/pushsetting.do", this::pushSetting);
        routes.put("dc/api/2014-06-09/pad/infodest.do", this::infoDest);
        routes.put("dc/api/2014-06-09/pad/rvlogin.do", this::rvLogin);
        routes.put("pmc/login", this::pmcLogin);
        routes.put("pmc/infopass", this::pmcInfoPass);
        routes.put("api/2014-09-30/aplsetting.do", this::aplSetting);
        routes.put("dc/api/2017-05-11/caplisting.do", this::capListing);
        routes.put("dc/api/2017-05-11/allreclisting.do", r -> recList(r, false));
        routes.put("dc/api/2017-05-11/reclisting.do", r -> recList(r, true));
        routes.put("dc/api/2017-05-11/recmatomelisting.do", this::recMatomeListing);
        routes.put("dc/api/2017-05-11/matomelisting.do", this::matomeListing);
        routes.put("dc/api/2017-05-11/pgmsearch.do", this::pgmSearch);
        routes.put("dc/api/2017-05-11/scenesearch.do", this::sceneSearch);
        routes.put("dc/api/2017-05-11/searchcondition.do", this::searchCondition);
        routes.put("dc/api/2017-05-11/deletetitle.do", this::deleteTitle);
        routes.put("dc/api/2017-05-11/edittitle.do", this::editTitle);
        routes.put("dc/api/2017-05-11/getstatus.do", this::getStatus);
        routes.put("dc/api/2017-05-11/logcap.do", this::logCap);
        routes.put("dc/api/2017-05-11/devlogagreementpolicy.do", this::devlogPolicy);
        routes.put("dc/api/2017-05-11/setdevlogstatus.do", this::setDevlogStatus);
        routes.put("dc/api/2017-05-11/hddcapacity.do", this::hddCapacity);
        routes.put("dc/api/2015-09-30/setcrawling.do", this::setCrawling);
        routes.put("dc/api/2015-09-30/pgmstatus.do", this::pgmStatus);
        routes.put("dc/api/2015-09-30/pgmlisting.do", this::pgmListing);
        routes.put("dc/api/2015-09-30/pgmstatuslisting.do", this::pgmStatusListing);
        routes.put("dc/api/2015-09-30/natcheckmessage.do", this::natCheck);
        routes.put("os/api/2015-10-29/natcheckmessage.do", this::natCheck);
        routes.put("dc/api/2016-10-05/watchlaterlisting.do", this::watchLaterListing);
        routes.put("dc/api/2016-10-05/watchlateradd.do", this::watchLaterAdd);
        routes.put("dc/api/2016-10-05/watchlaterdelete.do", this::watchLaterDelete);
        routes.put("dc/api/2016-10-05/playhistorylisting.do", this::playHistoryListing);
        routes.put("dc/api/2016-10-05/playhistorydelete.do", this::playHistoryDelete);
        routes.put("dc/api/2016-10-05/playlog.do", this::playLog);
        routes.put("nad/ad6s", this::ads);
        routes.put("ads/top.png", r -> png(PNG_1X1));
        routes.put("ads/banner.png", r -> png(PNG_BANNER));
        routes.put("ads/open.html", r -> html("Ad", "<p>Advertisement of the stand-in.</p>"));
        routes.put("terms/dimora.html", r -> html("Terms", "<p>Terms of use of the service (stand-in).</p>"));
        routes.put("terms/trial.html", r -> html("Trial terms", "<p>Terms of the trial (stand-in).</p>"));
        routes.put("epg/detail.html", r -> html("Programme", "<p>" + esc(r.param("gcn")) + " " + esc(r.param("eventid")) + "</p>"));
        routes.put("rec/detail.html", r -> html("Title", "<p>" + esc(r.param("requestid")) + "</p>"));
        routes.put("common/content_token", this::contentToken);
        routes.put("common/univ/ssoHelper.html", r -> html("Sign-in", "<p>Single sign-on helper (stand-in).</p>"));
        routes.put("common/contents", r -> html("Contents", "<p>Common contents (stand-in).</p>"));
    }

    /** First path segments of the app's web pages (AppConfig's help, support, ... URLs). */
    private static final String[] PAGES = {"help/", "support/", "service/", "info/", "member/", "demo/", "tutorial/", "store/"};

    private void dispatch(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Request r = read(ex);
            requests.add(r);
            lastRequests.put(r.path, r);
            Handler h = routes.get(r.path);
            if (h == null && r.path.startsWith("portal/")) {
                h = routes.get("portal/");
            }
            for (String page : PAGES) {
                if (h == null && r.path.startsWith(page)) {
                    h = req -> html(page.substring(0, page.length() - 1), "<p>Page " + esc(req.path) + " of the stand-in.</p>");
                }
            }
            if (h == null) {
                reply = new Reply("text/plain; charset=UTF-8", "not found: " + r.path);
                reply.status = 404;
            } else {
                synchronized (this) {
                    reply = h.handle(r);
                }
                String code = errorCodes.get(r.path);
                if (code != null) {
                    reply = reply.contentType.startsWith("text/xml") ? xmlNg(code, "error") : ng(code, "error");
                }
            }
        } catch (Exception e) {
            reply = new Reply("text/plain; charset=UTF-8", "stand-in error: " + e);
            reply.status = 500;
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        if (reply.location != null) {
            ex.getResponseHeaders().set("Location", reply.location);
        }
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    @SuppressWarnings("unchecked")
    private static Request read(HttpExchange ex) throws IOException {
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String path = ex.getRequestURI().getPath();
        path = path.startsWith("/") ? path.substring(1) : path;
        Request r = new Request(ex.getRequestMethod(), path, ex.getRequestURI().getRawQuery(), body);
        for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
            r.headers.put(e.getKey().toLowerCase(Locale.US), e.getValue().get(0));
        }
        parseForm(r.query, r.params);
        String trimmed = body.trim();
        if (trimmed.startsWith("{")) {
            try {
                r.json = (Map<String, Object>) Json.parse(trimmed);
                for (Map.Entry<String, Object> e : r.json.entrySet()) {
                    if (e.getValue() != null && !(e.getValue() instanceof Map) && !(e.getValue() instanceof List)) {
                        r.params.put(e.getKey(), String.valueOf(e.getValue()));
                    }
                }
            } catch (IllegalArgumentException e) {
                r.json = null;
            }
        } else if (!trimmed.isEmpty()) {
            parseForm(trimmed, r.params);
        }
        return r;
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- reply helpers

    private static Reply json(Object value) {
        return new Reply("application/json; charset=UTF-8", Json.write(value));
    }

    private static Reply ng(String code, String message) {
        return json(Json.obj("status", "NG", "error_code", code, "error_msg", message));
    }

    private static Reply xml(String inner) {
        return new Reply("text/xml; charset=UTF-8",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + inner + "</response>");
    }

    private static Reply xmlNg(String code, String message) {
        return xml("<status>NG</status><error_code>" + code + "</error_code><error_msg>" + esc(message) + "</error_msg>");
    }

    private static Reply text(String body) {
        return new Reply("text/plain; charset=UTF-8", body);
    }

    private static Reply html(String title, String bodyHtml) {
        return new Reply("text/html; charset=UTF-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + bodyHtml + "</body></html>");
    }

    private static Reply png(byte[] body) {
        Reply reply = new Reply("image/png", "");
        reply.body = body;
        return reply;
    }

    private static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static int intParam(Request r, String name, int def) {
        try {
            return Integer.parseInt(r.param(name));
        } catch (Exception e) {
            return def;
        }
    }

    private String newTranId() {
        return "T" + counter.incrementAndGet();
    }

    private static String hash(String text, int hexChars) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02X", b));
            }
            return sb.substring(0, hexChars);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- checks

    /** The decoded Basic credential (the app's device id), or null when absent. */
    private static String deviceAuth(Request r) {
        String auth = r.header("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            return null;
        }
        try {
            String id = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            return id.isEmpty() || id.equals("null") ? null : id;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Null when the device fields are right, else the error code. */
    private static String checkDevice(Request r) {
        if (!DEVICE_TYPE.equals(r.param("devicetype")) || empty(r.param("devicepass"))) {
            return ERR_PARAM;
        }
        return deviceAuth(r) == null ? ERR_EXPIRED : null;
    }

    /** Null when the device fields and the one-time key are right, else the error code. */
    private String checkKey(Request r) {
        String device = checkDevice(r);
        if (device != null) {
            return device;
        }
        String key = r.param("onetimekey");
        Long expires = key == null ? null : account.onetimeKeys.get(key);
        if (expires == null) {
            return ERR_ONETIMEKEY;
        }
        return expires < System.currentTimeMillis() ? ERR_EXPIRED : null;
    }

    private static String message(String code) {
        switch (code) {
            case ERR_ONETIMEKEY: return "onetimekey is invalid";
            case ERR_EXPIRED: return "authorization expired or missing";
            case ERR_PARAM: return "parameter error";
            default: return "error";
        }
    }

    private CloudData.Machine machine(String deviceId16) {
        for (CloudData.Machine m : machines) {
            if (m.deviceId16.equals(deviceId16)) {
                return m;
            }
        }
        return null;
    }

    /** A row's pairlimitflg: "1" when its recorder's pairing limit is before today (Tokyo), else "0". */
    private String pairLimitFlag(String deviceId16) {
        CloudData.Machine m = machine(deviceId16);
        return m != null && m.pairingLimit.compareTo(CloudData.now().substring(0, 8)) < 0 ? "1" : "0";
    }

    private CloudData.Recording recording(String deviceId16, String requestId) {
        for (CloudData.Recording rec : recordings) {
            if (rec.requestId.equals(requestId) && (empty(deviceId16) || rec.deviceId16.equals(deviceId16))) {
                return rec;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- portal and Katana

    private Reply portal(Request r) {
        String key = r.param("onetimekey");
        boolean signedIn = "app".equals(r.param("from")) || key != null && account.onetimeKeys.containsKey(key);
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Portal</title><script>\n"
                + "function call(method, params, outputFunc) {\n"
                + "  var req = params || {}; req._className = 'mojIf'; req._methodName = method;\n"
                + "  if (outputFunc) { req._outputFunc = outputFunc; }\n"
                + "  window.location.href = 'mojif:' + encodeURIComponent(JSON.stringify(req));\n"
                + "}\n"
                + "function onAppInit(r) { document.getElementById('app').textContent = 'app ' + r.appVersion + ' ' + r.result; }\n"
                + "function onStatus(r) { document.getElementById('status').textContent = JSON.stringify(r); }\n"
                + "window.onload = function () { call('appInit', {}, 'onAppInit'); };\n"
                + "</script></head><body><h1>Portal</h1>\n"
                + "<p>" + (signedIn ? "Signed in" : "Not signed in") + ", " + machines.size() + " recorder(s), "
                + recordings.size() + " title(s)</p><p id=\"app\"></p><p id=\"status\"></p>\n"
                + "<p><a href=\"javascript:call('getStatus', {}, 'onStatus')\">Status</a></p>\n"
                + "<p><a href=\"javascript:call('showRecList', {})\">Recordings</a></p>\n"
                + "<p><a href=\"javascript:call('showWatchLaterList', {})\">Watch later</a></p>\n"
                + "<p><a href=\"javascript:call('showEpg', {})\">Programme guide</a></p>\n"
                + "</body></html>";
        return new Reply("text/html; charset=UTF-8", page);
    }

    /**
     * The content token of the common content server; its base is the common_content_uri the
     * sign-in server puts in the access token (point it at getBaseUrl() + "common").
     */
    private Reply contentToken(Request r) {
        String auth = r.header("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
            return json(Json.obj("code", "Unauthorized"));
        }
        return json(Json.obj("code", "Successful", "contentToken", "CT" + hash(auth + counter.incrementAndGet(), 24)));
    }

    private Reply katanaGetId(Request r) {
        String userId = UUID.randomUUID().toString();
        account.katanaUserIds.add(userId);
        return json(Json.obj("userId", userId));
    }

    private Reply katanaGetSeed(Request r) {
        String userId = r.header("X-KTN-USER-ID");
        if (userId == null || !account.katanaUserIds.contains(userId)) {
            Reply reply = ng(ERR_PARAM, "unknown user id");
            reply.status = 403;
            return reply;
        }
        return json(Json.obj("seed", hash(userId + counter.incrementAndGet(), 32),
                "vcode", String.valueOf(100000 + Math.abs(userId.hashCode() % 900000)),
                "expires", CloudData.addSeconds(CloudData.now(), 7L * 24 * 3600)));
    }

    // ---------------------------------------------------------------- sign-in, device, recorders

    private Reply maauth(Request r) {
        String auth = r.header("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
        if (empty(token) || token.equals("null") || (account.accessToken != null && !account.accessToken.equals(token))) {
            return ng(ERR_ONETIMEKEY, "access token is invalid");
        }
        if (!DEVICE_TYPE.equals(r.param("devicetype")) || empty(r.param("devicepass"))) {
            return ng(ERR_PARAM, message(ERR_PARAM));
        }
        String key = issueOnetimeKey();
        return json(Json.obj("status", "OK", "onetimekey", key,
                "otkexpires", CloudData.format(new java.util.Date(account.onetimeKeys.get(key))),
                "user_status", account.userStatus, "trial_flg", account.trialFlag, "trial_date", account.trialDate,
                "trial_day", account.trialDay, "mem_kbn", account.memKbn, "user_agree", account.userAgree,
                "url", getBaseUrl() + "portal/?from=app"));
    }

    private Reply deviceId(Request r) throws Exception {
        if (!DEVICE_TYPE.equals(r.param("devicetype")) || empty(r.param("devicepass"))) {
            return ng(ERR_PARAM, message(ERR_PARAM));
        }
        StringBuilder id = new StringBuilder("DEV");
        while (id.length() < 281) {
            id.append(hash(id.toString() + counter.incrementAndGet(), 32));
        }
        String plain = id.substring(0, 281);
        account.deviceIds.add(plain);
        return json(Json.obj("status", "OK", "deviceid", encryptDeviceId(plain), "dispdeviceid", hash(plain, 16)));
    }

    private String machinesXml() {
        StringBuilder sb = new StringBuilder();
        for (CloudData.Machine m : machines) {
            sb.append("<machine><cname>").append(esc(m.name)).append("</cname><machine_id>").append(m.deviceId16)
                    .append("</machine_id><pairing_limit>").append(m.pairingLimit).append("</pairing_limit></machine>");
        }
        return sb.toString();
    }

    private Reply pairingRefer(Request r) {
        String err = checkKey(r);
        if (err != null) {
            return xmlNg(err, message(err));
        }
        return xml("<status>OK</status>" + machinesXml());
    }

    private Reply pairingDelete(Request r) {
        String err = checkDevice(r);
        if (err != null) {
            return xmlNg(err, message(err));
        }
        String setting = r.param("setting");
        if (empty(setting) || setting.equals("null")) {
            return xmlNg(ERR_PARAM, "setting is missing");
        }
        List<CloudData.Machine> found = new ArrayList<CloudData.Machine>();
        Matcher m = Pattern.compile("<machine_id>(.*?)</machine_id>").matcher(setting);
        while (m.find()) {
            CloudData.Machine machine = machine(m.group(1).trim());
            if (machine == null) {
                return xmlNg(ERR_NOT_FOUND, "unknown machine_id " + m.group(1));
            }
            found.add(machine);
        }
        machines.removeAll(found);
        return xml("<status>OK</status>");
    }

    private Reply rvAuth(Request r) {
        String err = checkDevice(r);
        if (err != null) {
            return xmlNg(err, message(err));
        }
        String sessionKey = "SK" + counter.incrementAndGet();
        account.sessionKeys.add(sessionKey);
        return xml("<status>OK</status><user_status>" + account.userStatus + "</user_status><sessionkey>" + sessionKey
                + "</sessionkey><url>" + esc(getBaseUrl() + "portal/?from=rv") + "</url>" + machinesXml());
    }

    private Reply infoDest(Request r) {
        String err = checkDevice(r);
        if (err != null) {
            return xmlNg(err, message(err));
        }
        String device = deviceAuth(r);
        return xml("<status>OK</status><key>" + hash("key" + device, 32) + "</key><idu>" + hash("idu" + device, 16) + "</idu>");
    }

    /** Why a legacy login is refused: a login id the service doesn't hold, or the account's with the wrong password. */
    public String loginError(String username) {
        return account.loginId.equals(username) ? "The password for " + username + " is incorrect."
                : "The login id " + username + " is not registered.";
    }

    private Reply rvLogin(Request r) {
        if (!DEVICE_TYPE.equals(r.param("devicetype"))) {
            return xmlNg(ERR_PARAM, message(ERR_PARAM));
        }
        if (!account.loginId.equals(r.param("username")) || !account.password.equals(r.param("password"))) {
            return xmlNg(ERR_LOGIN, loginError(r.param("username")));
        }
        String key = issueOnetimeKey();
        return xml("<status>OK</status><user_status>" + account.userStatus + "</user_status><onetimekey>" + key
                + "</onetimekey><otkexpires>" + CloudData.format(new java.util.Date(account.onetimeKeys.get(key)))
                + "</otkexpires><url>" + esc(getBaseUrl() + "portal/?from=app") + "</url><cpcode>0</cpcode>" + machinesXml());
    }

    private Reply pmcLogin(Request r) {
        if (!account.loginId.equals(r.param("username")) || !account.password.equals(r.param("password"))) {
            return json(Json.obj("status", "NG", "error_code", ERR_LOGIN, "error_msg", loginError(r.param("username")),
                    "token", "", "url", "", "agree", ""));
        }
        return json(Json.obj("status", "OK", "error_code", "", "token", "pmc" + hash(r.param("username") + counter.incrementAndGet(), 24),
                "url", getBaseUrl() + "portal/?from=pmc", "agree", account.userAgree));
    }

    @SuppressWarnings("unchecked")
    private Reply pmcInfoPass(Request r) {
        if (deviceAuth(r) == null || r.json == null || !(r.json.get("deviceids") instanceof List)) {
            return json(Json.obj("error", 1));
        }
        List<Object> ids = new ArrayList<Object>();
        for (Object id : (List<Object>) r.json.get("deviceids")) {
            if (id != null && machine(id.toString()) != null) {
                ids.add(id.toString());
            }
        }
        return json(Json.obj("error", 0, "machine_ids", ids));
    }

    private Reply padInfoPass(Request r) {
        String err = checkKey(r);
        if (err != null) {
            return ng(err, message(err));
        }
        String id = r.param("machine_id");
        if (machine(id) == null) {
            return ng(ERR_NOT_FOUND, "unknown machine_id");
        }
        return json(Json.obj("status", "OK", "machine_id", id, "data", hash("p2p" + id + deviceAuth(r), 16)));
    }

    private Reply pushSetting(Request r) {
        String err = checkKey(r);
        if (err != null) {
            return ng(err, message(err));
        }
        for (String name : new String[]{"token", "push_hdd", "push_pairing", "push_record", "regid"}) {
            account.pushSetting.put(name, r.param(name) == null ? "" : r.param(name));
        }
        String regId = empty(r.param("regid")) ? "REG" + counter.incrementAndGet() : r.param("regid");
        return json(Json.obj("status", "OK", "regid", regId));
    }

    private Reply capListing(Request r) {
        String err = checkDevice(r);
        if (err != null) {
            return ng(err, message(err));
        }
        List<Object> records = new ArrayList<Object>();
        for (CloudData.Machine m : machines) {
            List<Object> qualities = new ArrayList<Object>();
            // Ids and values as the app's quality dialog names them (1 TVGA1500, 4 TVGA650).
            qualities.add(Json.obj("takeoutquality", 1, "quality_tag", "HD", "quality_param", "TVGA1500", "default", 1));
            qualities.add(Json.obj("takeoutquality", 4, "quality_tag", "SD", "quality_param", "TVGA650", "default", 0));
            records.add(Json.obj("deviceid16", m.deviceId16,
                    "takeout_func", Json.obj("takeout", 1, "ch_takeout", 1, "takeout_info", qualities),
                    "rec_func", Json.obj("ch_rec", 1, "mylabel", 1, "summaryid", 1), "ipsec", 0));
        }
        return json(Json.obj("status", "OK", "record", records));
    }

    private Reply aplSetting(Request r) {
        String err = checkKey(r);
        if (err != null) {
            return xmlNg(err, message(err));
        }
        String value = r.param("autotakeout");
        if (!"0".equals(value) && !"1".equals(value)) {
            return xmlNg(ERR_PARAM, "autotakeout must be 0 or 1");
        }
        account.autoTakeout = value;
        return xml("<status>OK</status>");
    }

    // ---------------------------------------------------------------- record lists

    private Map<String, Object> recordJson(CloudData.Recording rec) {
        CloudData.Machine m = machine(rec.deviceId16);
        // The service's content id: 32 characters naming recorder and disk, then the title's id.
        String contentUri = String.format("%-32s", "rec/" + rec.deviceId16 + "/" + rec.diskId + "/").replace(' ', '0')
                + rec.contentId;
        Map<String, Object> o = Json.obj("deviceid16", rec.deviceId16, "devicename", m == null ? "" : m.name,
                "diskid", rec.diskId, "disktype", rec.diskType, "pairlimitflg", pairLimitFlag(rec.deviceId16), "contentid", contentUri,
                "requestid", rec.requestId, "eventid", rec.eventId, "networkid", rec.networkId, "tsid", rec.tsId,
                "serviceid", rec.serviceId, "title", rec.title, "servicename", rec.serviceName,
                "starttime", rec.startTime, "endtime", rec.endTime(), "duration", rec.duration,
                "resumepoint", rec.resumePoint, "detailurl", getBaseUrl() + "rec/detail.html?requestid=" + rec.requestId,
                "recview", "1", "playflag", rec.playFlag, "edit_status", rec.editStatus, "encription", "off",
                "genre", rec.genre);
        if (!empty(rec.tranId)) {
            o.put("tranId", rec.tranId);
        }
        // The playable media of the title, as the app's MediaItem reads it: start time in the
        // yyyyMMddTHHmmss form, the content id at characters 32-40 of contentUri, source the disk.
        o.put("inputObject", Json.write(Json.obj("type", "rec", "recType", "rec", "flags", "2", "folderId", "0",
                "itemId", rec.contentId, "deviceId16", rec.deviceId16,
                "requestId", rec.requestId, "contentId", rec.contentId, "diskId", rec.diskId, "source", rec.diskId,
                "contentUri", contentUri,
                "title", rec.title, "startTime", rec.startTime.substring(0, 8) + "T" + rec.startTime.substring(8),
                "duration", String.valueOf(rec.duration), "position", rec.resumePoint,
                "rendererInfo", Json.obj("ctrlType", "1", "iconUrl", getBaseUrl() + "ads/top.png"))));
        return o;
    }

    /** The titles that pass the list filters of the request, sorted as asked. */
    private List<CloudData.Recording> filter(Request r, boolean withDiskAndLabel) {
        List<CloudData.Recording> out = new ArrayList<CloudData.Recording>();
        String device = r.param("deviceid16");
        String title = r.param("title");
        String chType = r.param("chtype");
        String play = r.param("play");
        String genre = r.param("genre");
        String disk = r.param("diskid");
        String matome = r.param("matomeid");
        String label = r.param("mylabelid");
        for (CloudData.Recording rec : recordings) {
            if (!empty(device) && !rec.deviceId16.equals(device)) {
                continue;
            }
            if (!empty(title) && !rec.title.toLowerCase(Locale.ROOT).contains(title.toLowerCase(Locale.ROOT))) {
                continue;
            }
            if (!empty(chType) && !chType.equals(rec.chType)) {
                continue;
            }
            if (!empty(play) && !play.equals(rec.playFlag)) {
                continue;
            }
            if (!empty(genre) && !genre.equalsIgnoreCase(rec.genre)) {
                continue;
            }
            if (withDiskAndLabel && !empty(disk) && !disk.equals(rec.diskId)) {
                continue;
            }
            if (withDiskAndLabel && !empty(matome) && !matome.equals(rec.matomeId)) {
                continue;
            }
            if (withDiskAndLabel && !empty(label) && !label.equals(rec.myLabelId)) {
                continue;
            }
            out.add(rec);
        }
        Comparator<CloudData.Recording> order = "title".equals(r.param("sorttype"))
                ? Comparator.comparing((CloudData.Recording rec) -> rec.title)
                : Comparator.comparing((CloudData.Recording rec) -> rec.startTime);
        // The newest first unless "asc" is asked.
        if (!"asc".equals(r.param("sortorder"))) {
            order = order.reversed();
        }
        out.sort(order);
        return out;
    }

    /** The page [index, index+count) of a list; an empty or bad count means all. */
    private static <T> List<T> page(Request r, List<T> all) {
        int index = Math.max(0, intParam(r, "index", 0));
        int count = intParam(r, "count", all.size());
        if (count <= 0) {
            count = all.size();
        }
        if (index >= all.size()) {
            return new ArrayList<T>();
        }
        return new ArrayList<T>(all.subList(index, Math.min(all.size(), index + count)));
    }

    private Reply recList(Request r, boolean withDiskAndLabel) {
        String err = checkKey(r);
        if (err != null) {
            return ng(err, message(err));
        }
        String device = r.param("deviceid16");
        if (!empty(device) && machine(device) == null) {
            return ng(ERR_NOT_FOUND, "unknown deviceid16");
        }
        String matome = r.param("matomeid");
        if (withDiskAndLabel && !empty(matome) && summaries(null).get(matome) == null) {
            return ng(ERR_NOT_FOUND, "unknown matomeid");
        }
        List<CloudData.Recording> all = filter(r, withDiskAndLabel);
        List<Object> records = new ArrayList<Object>();
        for (CloudData.Recording rec : page(r, all)) {
            records.add(recordJson(rec));
        }
        return json(Json.obj("status", "OK", "recsize", all.size(), "record", records));
    }

    /** The titles grouped by summary id, each group newest first; genre filters when given. */
    private Map<String, List<CloudData.Recording>> summaries(Request r) {
        Map<String, List<CloudData.Recording>> groups = new LinkedHashMap<String, List<CloudData.Recording>>();
        String device = r == null ? null : r.param("deviceid16");
        String genre = r == null ? null : r.param("genre");
        for (CloudData.Recording rec : recordings) {
            if (rec.matomeId == null || (!empty(device) && !rec.deviceId16.equals(device))
                    || (!empty(genre) && !genre.equalsIgnoreCase(rec.genre))) {
                continue;
            }
            groups.computeIfAbsent(rec.matomeId, k -> new ArrayList<CloudData.Recording>()).add(rec);
        }
        for (List<CloudData.Recording> g : groups.values()) {
            g.sort(Comparator.comparing((CloudData.Recording rec) -> rec.startTime).reversed());
        }
        return groups;
    }

    private Map<String, Object> summaryJson(String id, List<CloudData.Recording> group) {
        CloudData.Recording latest = group.get(0);
        int total = 0;
        int unviewed = 0;
        for (CloudData.Recording rec : group) {
            total += rec.duration;
            if ("0".equals(rec.playFlag)) {
                unviewed = 1;
            }
        }
        return Json.obj("title", latest.seriesTitle == null ? latest.title : latest.seriesTitle, "id", id,
                "count", group.size(), "servicename", latest.serviceName, "servicetype", latest.chType,
                "servicenumber", latest.channelNumber == null ? "" : latest.channelNumber,
                "starttime", group.get(group.size() - 1).startTime, "duration", total, "recview", unviewed,
                "deviceid16", latest.deviceId16, "diskid", latest.diskId, "disktype", latest.diskType,
                "sum_starttime", latest.startTime, "sum_duration", latest.duration, "sum_networkid", latest.networkId,
                "sum_tsid", latest.tsId, "sum_serviceid", latest.serviceId, "sum_actors", latest.actors,
                "sum_genre", latest.genre, "sum_contentid", latest.contentId, "sum_encription", "off",
                "sum_physicalch", latest.channelNumber == null ? "" : latest.channelNumber, "sum_title", latest.title);
    }

    private Reply summaryReply(Request r) {
        Map<String, List<CloudData.Recording>> groups = summaries(r);
        List<Map.Entry<String, List<CloudData.Recording>>> entries =
                new ArrayList<Map.Entry<String, List<CloudData.Recording>>>(groups.entrySet());
        Comparator<Map.Entry<String, List<CloudData.Recording>>> order = "title".equals(r.param("sorttype"))
                ? Comparator.comparing(e -> String.valueOf(e.getValue().get(0).seriesTitle))
                : Comparator.comparing(e -> e.getValue().get(0).startTime);
        if (!"asc".equals(r.param("sortorder"))) {
            order = order.reversed();
        }
        entries.sort(order);
        List<Object> summary = new ArrayList<Object>();
        for (Map.Entry<String, List<CloudData.Recording>> e : page(r, entries)) {
            summary.add(summaryJson(e.getKey(), e.getValue()));
        }
        return json(Json.obj("status", "OK", "matomesize", entries.size(), "summary", summary));
    }

    private Reply recMatomeListing(Request r) {
        String err = checkKey(r);
        if (err != null) {
            return ng(err, message(err));
        }
        String device = r.param("deviceid16");
        if (!empty(device) && machine(device) == null) {
            return ng(ERR_NOT_FOUND, "unknown deviceid16");
        }
        return summaryReply(r);
    }

    private Reply matomeListing(Request r) {
        if (r.param("matomeid") == null) {
            return recMatomeListing(r);
        }
        String err = checkKey(r);
        if (err != null) {
            return ng(err, message(err));
        }
        List<CloudData.Recording> group = summaries(r).get(r.param("matomeid"));
        if (group == null) {
            return ng(ERR_NOT_FOUND, "unknown matomeid");
        }
        List<CloudData.Recording> all = filter(r, true);
        List<Object> records = new ArrayList<Object>();
        for (CloudData.Recording rec : page(r, all)) {
            records.add(recordJson(rec));
        }
        return json(Json.obj("status", "OK", "recsize", all.size(), "record", records));
    }

    // ---------------------------------------------------------------- search

    private Reply pgmSearch(Request r) {
        String err = checkKey(r);
        if (err != null) {
            return ng(err, message(err));
        }
        String title = r.param("title");
        String chType = r.param("chtype");
        String genre = r.param("genre");
        String now = CloudData.now();
        List<EpgTable.Program> hits = new ArrayList<EpgTable.Program>();
        for (String day : EpgTable.daysFromToday(7)) {
            for (EpgTable.Channel c : epg.channels) {
                if (!empty(chType) && !chType.equals(c.type)) {
                    continue;
                }
                for (EpgTable.Program p : epg.programs(c, day)) {
                    if (CloudData.addSeconds(p.startTime, p.duration).compareTo(now) <= 0) {
                        continue;
                    }
                    if (!empty(title) && !p.title.toLowerCase(Locale.ROOT).contains(title.toLowerCase(Locale.ROOT))) {
                        continue;
                    }
                    if (!empty(genre) && !genre.equalsIgnoreCase(p.genre)) {
                        continue;
                    }
                    hits.add(p);
                }
            }
        }
        hits.sort(Comparator.comparing((EpgTable.Program p) -> p.startTime));
        List<Object> records = new ArrayList<Object>();
        for (EpgTable.Program p : page(r, hits)) {
            records.add(Json.obj("servicename", p.channel.name, "networkid", p.channel.networkId,
                    "tsid", p.channel.tsId, "serviceid", p.channel.serviceId, "starttime", p.startTime,
                    "title", p.title, "eventid", p.eventId,
                    "reserveflag", reservations.contains(p.channel.gcn + ":" + p.eventId) ? "RR00" : "NN00",
                    "duration", p.duration, "detailurl", detailUrl(p)));
        }
        return json(Json.obj("status", "OK", "pgmsize", hits.size(), "record", records));
    }

    private String detailUrl(EpgTable.Program p) {
        return getBaseUrl() + "epg/detail.html?gcn=" + p.channel.gcn + "&eventid=" + p.eventId;
    }

    private Reply sceneSearch(Request r) {
        String err = checkKey(r);
        if (err != null) {
            return ng(err, message(err));
        }
        String device = r.param("deviceid16");
        if (!empty(device) && machine(device) == null) {
            return ng(ERR_NOT_FOUND, "unknown deviceid16");
        }
        String title = r.param("title");
        String sceneType = r.param("scenetype");
        String genre = r.param("genre");
        int count = intParam(r, "count", Integer.MAX_VALUE);
        List<Object> records = new ArrayList<Object>();
        for (CloudData.Recording rec : recordings) {
            if (!empty(device) && !rec.deviceId16.equals(device)) {
                continue;
            }
            for (CloudData.Scene sc : rec.scenes) {
                if (!empty(title) && !(sc.sceneName + " " + rec.title).toLowerCase(Locale.ROOT)
                        .contains(title.toLowerCase(Locale.ROOT))) {
                    continue;
                }
                if (!empty(sceneType) && !sceneType.equals(sc.sceneType)) {
                    continue;
                }
                if (!empty(genre) && !genre.equalsIgnoreCase(rec.genre)) {
                    continue;
                }
                if (records.size() >= count) {
                    break;
                }
                String start = CloudData.addSeconds(rec.startTime, sc.offset);
                records.add(Json.obj("sceneid", sc.sceneId, "scenename", sc.sceneName, "scenestarttime", start,
                        "sceneendtime", CloudData.addSeconds(start, sc.duration), "duration", sc.duration,
                        "scenetype", sc.sceneType, "title", rec.title, "servicename", rec.serviceName,
                        "deviceid16", rec.deviceId16, "pairlimitflg", pairLimitFlag(rec.deviceId16)));
            }
        }
        return json(Json.obj("status", "OK", "count", records.size(), "record", records));
    }

    private Reply searchCondition(Request r) {
        String err = checkKey(r);
        if (err != null) {
            return ng(err, message(err));
        }
        List<Object> records = new ArrayList<Object>();
        for (CloudData.Machine m : machines) {
            records.add(Json.obj("deviceid16", m.deviceId16, "devicename", m.name,
                    "mylabellist", Collections.singletonList(Json.obj("mylabelid", "1", "mylabelname", "Favorites")),
                    "hddlist", Collections.singletonList(Json.obj("diskid", m.diskId, "diskname", m.diskName,
                            "recordflg", 1, "devicetype", 1))));
        }
        return json(Json.obj("status", "OK", "record", records));
    }

    // ---------------------------------------------------------------- titles and transactions

    private CloudData.Transaction addTransaction(String job, String deviceId16, String title) {
        CloudData.Transaction t = new CloudData.Transaction();
        t.tranId = newTranId();
        t.job = job;
        t.deviceId16 = deviceId16;
        t.title = title;
        transactions.add(t);
        return t;
    }

    private Reply deleteTitle(Request r) {
        String err = checkKey(r);
        if (err != null) {
            return ng(err, message(err));
        }
        CloudData.Recording rec = recording(r.param("deviceid16"), r.param("requestid"));
        if (rec == null || !rec.diskId.equals(r.param("diskid"))) {
            return ng(ERR_NOT_FOUND, "unknown title");
        }
        recordings.remove(rec);
        return json(Json.obj("status", "OK", "tranId", addTransaction("030", rec.deviceId16, null).tranId));
    }

    private Reply editTitle(Request r) {
        String err = checkKey(r);
        if (err != null) {
            return ng(err, message(err));
        }
        CloudData.Recording rec = recording(r.param("deviceid16"), r.param("requestid"));
        if (rec == null || !rec.diskId.equals(r.param("diskid"))) {
            return ng(ERR_NOT_FOUND, "unknown title");
        }
        if (empty(r.param("title"))) {
            return ng(ERR_PARAM, "title is missing");
        }
        rec.title = r.param("title");
        CloudData.Transaction t = addTransaction("031", rec.deviceId16, rec.title);
        rec.tranId = t.tranId;
        return json(Json.obj("status", "OK", "tranId", t.tranId));
    }

    private Reply getStatus(Request r) {
        String err = checkKey(r);
        if (err != null) {
            return ng(err, message(err));
        }
        List<Object> records = new ArrayList<Object>();
        for (CloudData.Transaction t : transactions) {
            Map<String, Object> o = Json.obj("tranId", t.tranId, "job", t.job, "result", t.result, "oldflg", 0);
            if (t.title != null) {
                o.put("title", t.title);
            }
            records.add(o);
        }
        return json(Json.obj("status", "OK", "record", records));
    }

    private Reply pgmStatus(Request r) {
        String err = checkKey(r);
        if (err != null) {
            return ng(err, message(err));
        }
        List<Object> records = new ArrayList<Object>();
        for (CloudData.Transaction t : transactions) {
            records.add(Json.obj("tranId", t.tranId, "job", t.job, "result", t.result, "progress", t.progress));
        }
        return json(Json.obj("status", "OK", "record", records));
    }

    private Reply setCrawling(Request r) {
        String err = checkKey(r);
        if (err != null) {
            return ng(err, message(err));
        }
        String device = r.param("deviceId");
        if (machine(device) == null) {
            return ng(ERR_NOT_FOUND, "unknown deviceId");
        }
        return json(Json.obj("status", "OK", "tranId", addTransaction("090", device, null).tranId));
    }

    // ---------------------------------------------------------------- watch later and play history

    private Reply watchLaterListing(Request r) {
        String err = checkKey(r);
        if (err != null) {
            return ng(err, message(err));
        }
        List<Object> records = new ArrayList<Object>();
        for (CloudData.WatchLaterItem w : watchLater) {
            Map<String, Object> o = Json.obj("watchlaterid", w.watchLaterId, "update_resumepoint", w.updateResumePoint,
                    "deviceid16", w.deviceId16, "pairlimitflg", pairLimitFlag(w.deviceId16), "encription", "off", "tsid", w.tsId,
                    "serviceid", w.serviceId, "networkid", w.networkId, "starttime", w.startTime, "title", w.title,
                    "duration", w.duration, "resumepoint", w.resumePoint, "type", "1".equals(w.type) ? "channel" : "rec");
            if (w.requestId != null) {
                o.put("requestid", w.requestId);
                o.put("disktype", "1");
                o.put("diskid", w.diskId);
                o.put("contentid", w.contentId);
                // A recorded title's recflag: "TR" recorded, "00" no job pending on it.
                o.put("recflag", "TR00");
                o.put("detailurl", getBaseUrl() + "rec/detail.html?requestid=" + w.requestId);
                // The playable media of a recorded title, as the app's MediaItem reads it (start time,
                // content id and source as in the record lists' inputObject).
                Map<String, Object> media = Json.obj("type", "rec", "sourceType", "rec", "flags", "2",
                        "folderId", "0", "itemId", w.contentId, "deviceId16", w.deviceId16,
                        "requestId", w.requestId, "contentId", w.contentId, "diskId", w.diskId, "source", w.diskId,
                        "contentUri", String.format("%-32s", "rec/" + w.deviceId16 + "/" + w.diskId + "/").replace(' ', '0')
                                + w.contentId, "title", w.title,
                        "startTime", w.startTime.substring(0, 8) + "T" + w.startTime.substring(8),
                        "duration", w.duration, "position", w.resumePoint,
                        "rendererInfo", Json.obj("ctrlType", "1", "iconUrl", getBaseUrl() + "ads/top.png"));
                // A channel item's media also names its channel, which the app's channel lookups read.
                if ("1".equals(w.type)) {
                    media.put("networkId", w.networkId);
                    media.put("tsId", w.tsId);
                    media.put("serviceId", w.serviceId);
                }
                o.put("inputObject", Json.write(media));
            } else {
                o.put("eventid", w.eventId);
                // A programme's reserveflag: "RR00" reserved, "NN00" not reserved and still to come, none once past.
                for (EpgTable.Channel c : epg.channels) {
                    if (c.serviceId.equals(w.serviceId) && reservations.contains(c.gcn + ":" + w.eventId)) {
                        o.put("reserveflag", "RR00");
                    }
                }
                if (!o.containsKey("reserveflag") && w.startTime.compareTo(CloudData.now()) > 0) {
                    o.put("reserveflag", "NN00");
                }
                o.put("detailurl", getBaseUrl() + "epg/detail.html?eventid=" + w.eventId);
            }
            records.add(o);
        }
        return json(Json.obj("status", "OK", "watchlater_settings", Json.obj("takeoutquality", account.takeoutQuality),
                "record", records));
    }

    private Reply watchLaterAdd(Request r) {
        String err = checkKey(r);
        if (err != null) {
            return ng(err, message(err));
        }
        String device = r.param("deviceid16");
        if (machine(device) == null) {
            return ng(ERR_NOT_FOUND, "unknown deviceid16");
        }
        CloudData.WatchLaterItem w = new CloudData.WatchLaterItem();
        w.type = empty(r.param("type")) ? "1" : r.param("type");
        w.deviceId16 = device;
        if (r.param("eventId") != null) {
            if (empty(r.param("starttime")) || empty(r.param("endtime")) || empty(r.param("serviceId"))) {
                return ng(ERR_PARAM, "programme fields are missing");
            }
            w.eventId = r.param("eventId");
            w.title = r.param("title");
            w.startTime = r.param("starttime");
            w.duration = String.valueOf((CloudData.parse(r.param("endtime")).getTime()
                    - CloudData.parse(w.startTime).getTime()) / 1000);
            w.networkId = r.param("networkId");
            w.tsId = r.param("tsId");
            w.serviceId = r.param("serviceId");
        } else {
            CloudData.Recording rec = recording(device, r.param("requestid"));
            if (rec == null) {
                return ng(ERR_NOT_FOUND, "unknown requestid");
            }
            w.requestId = rec.requestId;
            w.diskId = rec.diskId;
            w.contentId = rec.contentId;
            w.title = empty(r.param("title")) ? rec.title : r.param("title");
            w.startTime = rec.startTime;
            w.duration = String.valueOf(rec.duration);
            w.networkId = rec.networkId;
            w.tsId = rec.tsId;
            w.serviceId = rec.serviceId;
            w.resumePoint = empty(r.param("resumepoint")) ? "0" : r.param("resumepoint");
        }
        // Adding an item already on the list moves it to the top with the new resume point.
        for (CloudData.WatchLaterItem old : watchLater) {
            boolean same = w.requestId != null ? w.requestId.equals(old.requestId)
                    : w.eventId.equals(old.eventId) && w.serviceId.equals(old.serviceId);
            if (same && w.deviceId16.equals(old.deviceId16)) {
                watchLater.remove(old);
                w.watchLaterId = old.watchLaterId;
            }
        }
        if (w.watchLaterId == null) {
            w.watchLaterId = "W" + counter.incrementAndGet();
        }
        w.updateResumePoint = CloudData.now();
        watchLater.add(0, w);
        return json(Json.obj("status", "OK", "watchlaterid", w.watchLaterId));
    }

    private Reply watchLaterDelete(Request r) {
        return deleteByIds(r, "watchlaterid", watchLater, w -> w.watchLaterId);
    }

    /**
     * Removes the items the comma-separated ids in the request's parameter name: all of them, or
     * none when an id is unknown.
     */
    private <T> Reply deleteByIds(Request r, String param, List<T> items, Function<T, String> idOf) {
        String err = checkKey(r);
        if (err != null) {
            return ng(err, message(err));
        }
        String ids = r.param(param);
        if (empty(ids)) {
            return ng(ERR_PARAM, param + " is missing");
        }
        List<T> found = new ArrayList<T>();
        for (String id : ids.split(",")) {
            T hit = null;
            for (T item : items) {
                if (idOf.apply(item).equals(id.trim())) {
                    hit = item;
                }
            }
            if (hit == null) {
                return ng(ERR_NOT_FOUND, "unknown " + param + " " + id);
            }
            found.add(hit);
        }
        items.removeAll(found);
        return json(Json.obj("status", "OK"));
    }

    private Reply playHistoryListing(Request r) {
        String err = checkKey(r);
        if (err != null) {
            return ng(err, message(err));
        }
        List<Object> records = new ArrayList<Object>();
        for (CloudData.PlayHistoryItem h : playHistory) {
            Map<String, Object> o = Json.obj("playhistoryid", h.playHistoryId, "deviceid16", h.deviceId16, "pairlimitflg", pairLimitFlag(h.deviceId16),
                    "requestid", h.requestId, "starttime", h.startTime, "title", h.title, "duration", h.duration,
                    "resumepoint", h.resumePoint, "detailurl", getBaseUrl() + "rec/detail.html?requestid=" + h.requestId,
                    "playdate", h.playDate);
            // The played title's media, as the record lists and the watch later list give it.
            CloudData.Recording rec = recording(h.deviceId16, h.requestId);
            if (rec != null) {
                o.put("inputObject", recordJson(rec).get("inputObject"));
            }
            records.add(o);
        }
        return json(Json.obj("status", "OK", "record", records));
    }

    private Reply playHistoryDelete(Request r) {
        return deleteByIds(r, "playhistoryid", playHistory, h -> h.playHistoryId);
    }

    /** A play log or resume point: marks the title played and puts it at the top of the history. */
    private Reply playLog(Request r) {
        String err = checkKey(r);
        if (err != null) {
            return ng(err, message(err));
        }
        CloudData.Recording rec = recording(r.param("deviceid16"), r.param("requestid"));
        for (CloudData.Recording other : recordings) {
            if (rec == null && other.contentId.equals(r.param("contentid"))) {
                rec = other;
            }
        }
        if (rec == null) {
            return ng(ERR_NOT_FOUND, "unknown title");
        }
        if (!empty(r.param("resumepoint"))) {
            rec.resumePoint = r.param("resumepoint");
        }
        rec.playFlag = "1";
        CloudData.PlayHistoryItem h = null;
        for (CloudData.PlayHistoryItem old : playHistory) {
            if (old.requestId.equals(rec.requestId) && old.deviceId16.equals(rec.deviceId16)) {
                h = old;
            }
        }
        if (h != null) {
            playHistory.remove(h);
        } else {
            h = new CloudData.PlayHistoryItem();
            h.playHistoryId = "H" + counter.incrementAndGet();
            h.deviceId16 = rec.deviceId16;
            h.requestId = rec.requestId;
        }
        h.title = rec.title;
        h.startTime = rec.startTime;
        h.duration = String.valueOf(rec.duration);
        h.resumePoint = rec.resumePoint;
        h.playDate = CloudData.now();
        playHistory.add(0, h);
        return json(Json.obj("status", "OK"));
    }

    // ---------------------------------------------------------------- programme guide

    /** The requested date (first 8 digits of "date"), or today. */
    private static String day(Request r) {
        String date = r.param("date");
        if (date != null && date.length() >= 8 && date.substring(0, 8).matches("\\d{8}")) {
            return date.substring(0, 8);
        }
        return CloudData.now().substring(0, 8);
    }

    private Reply pgmListing(Request r) {
        String err = checkKey(r);
        if (err != null) {
            return ng(err, message(err));
        }
        String day = day(r);
        List<Object> bcs = new ArrayList<Object>();
        for (EpgTable.Channel c : epg.channelsOf(r.param("type"))) {
            List<Object> programs = new ArrayList<Object>();
            for (EpgTable.Program p : epg.programs(c, day)) {
                programs.add(Json.obj("title", p.title, "starttime", p.startTime, "duration", String.valueOf(p.duration),
                        "detailurl", detailUrl(p), "eventid", p.eventId, "genre", p.genre));
            }
            bcs.add(Json.obj("gcn", c.gcn, "channel", c.number, "name", c.name,
                    "imageurl", getBaseUrl() + "ads/top.png?gcn=" + c.gcn, "program", programs));
        }
        String listing = Json.write(Json.obj("datetime", CloudData.now(), "area code", "23", "bcs", bcs));
        return json(Json.obj("status", "OK", "listing", listing));
    }

    private Reply pgmStatusListing(Request r) {
        String err = checkKey(r);
        if (err != null) {
            return ng(err, message(err));
        }
        String day = day(r);
        List<Object> bcs = new ArrayList<Object>();
        for (EpgTable.Channel c : epg.channelsOf(r.param("type"))) {
            List<Object> programs = new ArrayList<Object>();
            for (EpgTable.Program p : epg.programs(c, day)) {
                // Only programmes with a status are listed; "RR00" is a set reservation.
                Map<String, Object> o = Json.obj("eventid", p.eventId);
                if (reservations.contains(c.gcn + ":" + p.eventId)) {
                    o.put("reserveflag", "RR00");
                }
                for (CloudData.Recording rec : recordings) {
                    if (p.eventId.equals(rec.eventId) && c.serviceId.equals(rec.serviceId)
                            && p.startTime.equals(rec.startTime)) {
                        o.put("recflag", "TR00");
                        o.put("title", rec.title);
                        if (!empty(rec.tranId)) {
                            o.put("tranId", rec.tranId);
                        }
                    }
                }
                if (o.size() > 1) {
                    programs.add(o);
                }
            }
            bcs.add(Json.obj("gcn", c.gcn, "program", programs));
        }
        String listing = Json.write(Json.obj("datetime", CloudData.now(), "bcs", bcs));
        return json(Json.obj("status", "OK", "listing", listing));
    }

    // ---------------------------------------------------------------- settings, ads

    private Reply logCap(Request r) {
        String err = checkDevice(r);
        if (err != null) {
            return ng(err, message(err));
        }
        String device = r.param("deviceid16");
        if (machine(device) == null) {
            return ng(ERR_NOT_FOUND, "unknown deviceid16");
        }
        int agreed = "1".equals(account.devlogAgreement.get(device)) ? 1 : 0;
        return json(Json.obj("status", "OK", "deviceid16", device, "devlog_func", Json.obj("devlog", 1, "agreement", agreed)));
    }

    private Reply devlogPolicy(Request r) {
        if (machine(r.param("deviceid16")) == null) {
            return html("Device log", "<p>Unknown recorder.</p>");
        }
        return html("Device log", "<p>The recorder " + esc(r.param("deviceid16"))
                + " sends its operation log to the service when you agree.</p>");
    }

    private Reply setDevlogStatus(Request r) {
        String err = checkDevice(r);
        if (err != null) {
            return ng(err, message(err));
        }
        String device = r.param("deviceid16");
        if (machine(device) == null) {
            return ng(ERR_NOT_FOUND, "unknown deviceid16");
        }
        String agreement = r.param("agreement");
        if (!"0".equals(agreement) && !"1".equals(agreement)) {
            return ng(ERR_PARAM, "agreement must be 0 or 1");
        }
        account.devlogAgreement.put(device, agreement);
        return json(Json.obj("status", "OK"));
    }

    private Reply hddCapacity(Request r) {
        String err = checkKey(r);
        if (err != null) {
            return ng(err, message(err));
        }
        CloudData.Machine m = machine(r.param("deviceid16"));
        if (m == null) {
            return ng(ERR_NOT_FOUND, "unknown deviceid16");
        }
        return json(Json.obj("status", "OK", "hdd", Collections.singletonList(Json.obj("type", "0", "name", m.diskName,
                "remain_hour", m.remainHour, "update_date", CloudData.now()))));
    }

    /**
     * NAT check message: acceptor_nattype holds the type each check found, a digit each; types 1 to
     * 3 (cone, AS or PS NAT) can be reached from outside, and all 0 means no check found a type.
     */
    private Reply natCheck(Request r) {
        if (deviceAuth(r) == null) {
            return xmlNg(ERR_EXPIRED, message(ERR_EXPIRED));
        }
        String type = r.param("acceptor_nattype");
        if (empty(type)) {
            return xmlNg(ERR_PARAM, "acceptor_nattype is missing");
        }
        boolean reachable = type.matches("[1-3]+");
        return xml("<status>OK</status><natcheck_msg>" + (reachable
                ? "Remote connection is available (NAT type " + esc(type) + ")."
                : "Remote connection may not be available (NAT type " + esc(type) + ").")
                + "</natcheck_msg><natcheck_result>" + (reachable ? "OK" : type.matches("0+") ? "Unknown" : "NG")
                + "</natcheck_result>");
    }

    private Reply ads(Request r) {
        String area = r.param("area") == null ? "" : r.param("area");
        return json(Json.obj("ad6s", Json.obj("top", Json.obj("url", getBaseUrl() + "ads/banner.png?area=" + area),
                "open", getBaseUrl() + "ads/open.html?area=" + area)));
    }
}
