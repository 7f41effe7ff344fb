// A stand-in for the sign-in service that can't be had here (the Auth0 tenant the app signs in to):
// a plain HTTPS server on 127.0.0.1 that issues tokens to the real Auth0 SDK, computed from each request.
package standin.signin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stand-in for the sign-in service that can't be had here (the Auth0 tenant the app signs in to
 * through the real Auth0 SDK). It is a plain HTTPS server on 127.0.0.1 with the stand-in
 * certificate (StandInCertificate) that answers the endpoints the SDK calls:
 * /authorize (302 to the app's redirect_uri with a code and the state, remembering the nonce and
 * PKCE challenge for the code), /oauth/token (authorization_code with code_verifier, or
 * refresh_token: an access token JWT carrying the claims the app reads, an RS256 id token signed
 * with a key pair made at start, a refresh token), /.well-known/jwks.json (that key),
 * /oauth/revoke and /v2/logout (302 to returnTo). Every token is computed from the request and the
 * public fields below, which tests set.
 */
public final class SignInServer {
    /** The port of com_auth0_domain (127.0.0.1:8443). */
    public static final int DEFAULT_PORT = 8443;
    /** Lifetime of the access and id tokens, in seconds. */
    public static final long TOKEN_LIFETIME_SECONDS = 86400;

    /** iat (seconds since the epoch) of the access tokens issued from now on; 0 means the time of issue. */
    public volatile long nextIssuedAt;
    /** member_user_id claim of the access tokens issued from now on (also the subject of both tokens). */
    public volatile String nextMemberUserId = "member-0001";
    /** sso_expire claim of the access tokens issued from now on ("normal", "expiring" or "shorter"). */
    public volatile String nextSsoExpire = "normal";
    /** common_content_uri claim; null means https://<the request's host>/common. */
    public volatile String commonContentUri;
    /**
     * The key the app reads its claims under: AccessTokenUtil's namespaced ".../userinfo/app_metadata"
     * key, read from its compiled class so that the key is written in the app only.
     */
    public volatile String claimNamespace = readClaimNamespace();

    private final Map<String, Request> lastRequests = new ConcurrentHashMap<>();
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private KeyPair signingKey;
    private String keyId;
    private HttpsServer server;
    private ExecutorService executor;

    /**
     * One request as the server received it; params holds the query parameters and the body's
     * fields (JSON object or form).
     */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final String body;
        public final Map<String, String> params;
        private final Headers headers;

        Request(String method, String path, String query, String body, Map<String, String> params, Headers headers) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.params = Collections.unmodifiableMap(params);
            this.headers = headers;
        }

        public String param(String name) {
            return params.get(name);
        }

        public String header(String name) {
            return headers.getFirst(name);
        }
    }

    /** What an authorization code or refresh token was issued for. */
    private static final class Grant {
        String clientId;
        String redirectUri;
        String nonce;
        String codeChallenge;
        String codeChallengeMethod;
        String scope;
        String audience;
    }

    /**
     * Starts on 127.0.0.1:DEFAULT_PORT.
     */
    public void start() throws IOException, GeneralSecurityException {
        start(DEFAULT_PORT);
    }

    /**
     * Starts on 127.0.0.1 at the port (0 picks a free one) with a new signing key pair.
     */
    public void start(int port) throws IOException, GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        signingKey = generator.generateKeyPair();
        keyId = new BigInteger(64, random).toString(16);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(StandInCertificate.get().serverContext()));
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "signin-standin");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The last request received on the path (e.g. "/oauth/token"), or null.
     */
    public Request lastRequest(String path) {
        return lastRequests.get(path);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Request request = read(exchange);
            lastRequests.put(request.path, request);
            switch (request.path) {
                case "/authorize":
                    authorize(exchange, request);
                    break;
                case "/oauth/token":
                    token(exchange, request);
                    break;
                case "/.well-known/jwks.json":
                    send(exchange, 200, jwks().toString());
                    break;
                case "/oauth/revoke":
                    String token = request.param("token");
                    if (token != null) {
                        refreshTokens.remove(token);
                    }
                    send(exchange, 200, "");
                    break;
                case "/v2/logout":
                    String returnTo = request.param("returnTo");
                    if (returnTo != null) {
                        redirect(exchange, returnTo);
                    } else {
                        send(exchange, 200, "");
                    }
                    break;
                default:
                    send(exchange, 404, error("not_found", "No such endpoint: " + request.path));
            }
        } catch (JSONException | GeneralSecurityException | RuntimeException e) {
            send(exchange, 500, error("server_error", String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    /**
     * Remembers the request's nonce, PKCE challenge, scope and audience under a new code and sends
     * the browser back to redirect_uri with the code and the state.
     */
    private void authorize(HttpExchange exchange, Request request) throws IOException, JSONException {
        String redirectUri = request.param("redirect_uri");
        if (redirectUri == null || !"code".equals(request.param("response_type"))) {
            send(exchange, 400, error("invalid_request", "redirect_uri and response_type=code are required"));
            return;
        }
        Grant grant = new Grant();
        grant.clientId = request.param("client_id");
        grant.redirectUri = redirectUri;
        grant.nonce = request.param("nonce");
        grant.codeChallenge = request.param("code_challenge");
        grant.codeChallengeMethod = request.param("code_challenge_method");
        grant.scope = request.param("scope");
        grant.audience = request.param("audience");
        String code = newToken();
        codes.put(code, grant);
        StringBuilder location = new StringBuilder(redirectUri).append(redirectUri.contains("?") ? '&' : '?');
        location.append("code=").append(encode(code));
        if (request.param("state") != null) {
            location.append("&state=").append(encode(request.param("state")));
        }
        redirect(exchange, location.toString());
    }

    /**
     * Exchanges a code (checked against its PKCE challenge) or a refresh token for new tokens.
     */
    private void token(HttpExchange exchange, Request request) throws IOException, JSONException, GeneralSecurityException {
        String grantType = request.param("grant_type");
        Grant grant;
        String refreshToken = null;
        if ("authorization_code".equals(grantType)) {
            grant = request.param("code") != null ? codes.remove(request.param("code")) : null;
            if (grant == null) {
                send(exchange, 403, error("invalid_grant", "Invalid authorization code"));
                return;
            }
            if (grant.codeChallenge != null && !grant.codeChallenge.equals(challengeOf(request.param("code_verifier"), grant.codeChallengeMethod))) {
                send(exchange, 403, error("invalid_grant", "Failed to verify code verifier"));
                return;
            }
            if (grant.scope != null && grant.scope.contains("offline_access")) {
                refreshToken = newToken();
                refreshTokens.put(refreshToken, grant);
            }
        } else if ("refresh_token".equals(grantType)) {
            grant = request.param("refresh_token") != null ? refreshTokens.get(request.param("refresh_token")) : null;
            if (grant == null) {
                send(exchange, 403, error("invalid_grant", "Unknown or invalid refresh token."));
                return;
            }
        } else {
            send(exchange, 403, error("unsupported_grant_type", "Unsupported grant type: " + grantType));
            return;
        }
        String clientId = request.param("client_id") != null ? request.param("client_id") : grant.clientId;
        String scope = request.param("scope") != null ? request.param("scope") : grant.scope;
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "127.0.0.1:" + getPort();
        }
        long now = System.currentTimeMillis() / 1000;
        long issuedAt = nextIssuedAt != 0 ? nextIssuedAt : now;
        String memberUserId = nextMemberUserId;
        String subject = "auth0|" + memberUserId;

        JSONObject appMetadata = new JSONObject();
        appMetadata.put("member_user_id", memberUserId);
        appMetadata.put("sso_expire", nextSsoExpire);
        appMetadata.put("common_content_uri", commonContentUri != null ? commonContentUri : "https://" + host + "/common");
        JSONObject access = new JSONObject();
        access.put("iss", "https://" + host + "/");
        access.put("sub", subject);
        access.put("aud", new JSONArray().put(grant.audience != null ? grant.audience : clientId).put("https://" + host + "/userinfo"));
        access.put("iat", issuedAt);
        access.put("exp", issuedAt + TOKEN_LIFETIME_SECONDS);
        access.put("azp", clientId);
        access.put("scope", scope);
        if (claimNamespace != null) {
            access.put(claimNamespace, appMetadata);
        }

        JSONObject id = new JSONObject();
        id.put("iss", "https://" + host + "/");
        id.put("sub", subject);
        id.put("aud", clientId);
        id.put("iat", now);
        id.put("exp", now + TOKEN_LIFETIME_SECONDS);
        if ("authorization_code".equals(grantType) && grant.nonce != null) {
            id.put("nonce", grant.nonce);
        }

        JSONObject reply = new JSONObject();
        reply.put("access_token", jwt(base64DefaultSafe(access.toString())));
        reply.put("id_token", jwt(base64Url(id.toString().getBytes(StandardCharsets.UTF_8))));
        if (refreshToken != null) {
            reply.put("refresh_token", refreshToken);
        }
        reply.put("token_type", "Bearer");
        reply.put("expires_in", issuedAt + TOKEN_LIFETIME_SECONDS - now);
        if (scope != null) {
            reply.put("scope", scope);
        }
        send(exchange, 200, reply.toString());
    }

    /**
     * The signing key as a JSON Web Key Set.
     */
    private JSONObject jwks() throws JSONException {
        RSAPublicKey key = (RSAPublicKey) signingKey.getPublic();
        JSONObject jwk = new JSONObject();
        jwk.put("kty", "RSA");
        jwk.put("use", "sig");
        jwk.put("alg", "RS256");
        jwk.put("kid", keyId);
        jwk.put("n", base64Url(unsigned(key.getModulus())));
        jwk.put("e", base64Url(unsigned(key.getPublicExponent())));
        return new JSONObject().put("keys", new JSONArray().put(jwk));
    }

    /**
     * header.payload.signature with an RS256 signature by the signing key.
     */
    private String jwt(String payloadSegment) throws JSONException, GeneralSecurityException {
        JSONObject header = new JSONObject();
        header.put("alg", "RS256");
        header.put("typ", "JWT");
        header.put("kid", keyId);
        String signingInput = base64Url(header.toString().getBytes(StandardCharsets.UTF_8)) + "." + payloadSegment;
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(signingKey.getPrivate());
        signature.update(signingInput.getBytes(StandardCharsets.US_ASCII));
        return signingInput + "." + base64Url(signature.sign());
    }

    /**
     * Base64url of the JSON that decodes with android.util.Base64.DEFAULT too, as AccessTokenUtil
     * decodes it: it must hold no '-' or '_'. Of ASCII text only a '>', '?', '~' or DEL as the
     * third byte of a three-byte group gives one of those, so these characters and all non-ASCII
     * ones (which JSON allows only inside strings) are written as JSON unicode escapes: the
     * same JSON value, and an encoding without '-' and '_'.
     */
    static String base64DefaultSafe(String json) {
        StringBuilder text = new StringBuilder(json.length());
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '>' || c == '?' || c == '~' || c >= 0x7f) {
                text.append(String.format("\\u%04x", (int) c));
            } else {
                text.append(c);
            }
        }
        return base64Url(text.toString().getBytes(StandardCharsets.US_ASCII));
    }

    private static String challengeOf(String verifier, String method) throws GeneralSecurityException {
        if (verifier == null) {
            return null;
        }
        if ("plain".equals(method)) {
            return verifier;
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
        return base64Url(digest);
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return base64Url(bytes);
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        if (bytes.length > 1 && bytes[0] == 0) {
            byte[] trimmed = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, trimmed, 0, trimmed.length);
            return trimmed;
        }
        return bytes;
    }

    private static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String error(String code, String description) {
        try {
            return new JSONObject().put("error", code).put("error_description", description).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Reads the request: the query parameters and the body's fields (a JSON object, as the SDK
     * sends them, or a form) go into params.
     */
    private static Request read(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(query, params);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (body.trim().startsWith("{")) {
            try {
                JSONObject json = new JSONObject(body);
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    params.put(key, json.optString(key));
                }
            } catch (JSONException e) {
                // Not a JSON object: only the query parameters count.
            }
        } else if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            parseForm(body, params);
        }
        return new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), query, body, params, exchange.getRequestHeaders());
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /**
     * Finds the "https://.../userinfo/app_metadata" key in the compiled AccessTokenUtil, or null
     * when that class is not on the class path.
     */
    private static String readClaimNamespace() {
        try (InputStream in = SignInServer.class.getClassLoader().getResourceAsStream("app/auth/AccessTokenUtil$TokenParser.class")) {
            if (in == null) {
                return null;
            }
            Matcher matcher = Pattern.compile("https://[!-~]*?/userinfo/app_metadata").matcher(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
            return matcher.find() ? matcher.group() : null;
        } catch (IOException e) {
            return null;
        }
    }
}
