// Stand-in: a minimal HTTP/1.1 server on loopback for the stand-in recorder and the stand-in native
// stack (a real recorder and the native libraries can't be had here). Header names go out as given.
package standin.http;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Serves one request per connection (Connection: close) on 127.0.0.1, each on its own daemon
 * thread. Unlike the JDK's HttpServer it keeps the case of response header names, which the app
 * compares case-sensitively (X-MEI-RESULT).
 */
public class MiniHttpServer {

    /**
     * Answers one request.
     */
    public interface Handler {
        Response handle(Request request) throws IOException;
    }

    /**
     * Writes a response body whose length is not known in advance.
     */
    public interface Body {
        void writeTo(OutputStream out) throws IOException;
    }

    /**
     * A parsed request: header names are kept in lower case.
     */
    public static class Request {
        public String method;
        public String path;
        public String query;
        public final Map<String, String> headers = new HashMap<>();
        public byte[] body = new byte[0];

        /**
         * A request header, looked up case-insensitively; null if absent.
         */
        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        /**
         * The query parameters and, for a form POST, the form fields, URL-decoded.
         */
        public Map<String, String> params() {
            Map<String, String> params = new HashMap<>();
            parseForm(query, params);
            parseForm(new String(body, StandardCharsets.UTF_8), params);
            return params;
        }

        private static void parseForm(String text, Map<String, String> into) {
            if (text == null || text.isEmpty()) return;
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                try {
                    into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
                } catch (IOException | IllegalArgumentException e) {
                    into.put(key, value);
                }
            }
        }
    }

    /**
     * A response: either body bytes or a streamed body.
     */
    public static class Response {
        public int status;
        public final LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        public byte[] body;
        public Body stream;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.body = body;
            if (contentType != null) headers.put("Content-Type", contentType);
        }

        /**
         * A plain-text or XML response in UTF-8.
         */
        public static Response text(int status, String contentType, String text) {
            return new Response(status, contentType, text.getBytes(StandardCharsets.UTF_8));
        }

        public Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private final Handler handler;
    private ServerSocket serverSocket;

    public MiniHttpServer(Handler handler) {
        this.handler = handler;
    }

    /**
     * Binds 127.0.0.1:port (0 = any free port) and starts accepting.
     * @return the bound port
     */
    public synchronized int start(int port) throws IOException {
        final ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        serverSocket = socket;
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!socket.isClosed()) {
                    try {
                        final Socket client = socket.accept();
                        Thread worker = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(client);
                            }
                        }, "standin-http-" + socket.getLocalPort());
                        worker.setDaemon(true);
                        worker.start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }, "standin-http-accept-" + socket.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
        return socket.getLocalPort();
    }

    /**
     * The bound port, or -1 when not started.
     */
    public synchronized int getPort() {
        return serverSocket == null ? -1 : serverSocket.getLocalPort();
    }

    public synchronized void stop() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
            }
            serverSocket = null;
        }
    }

    /**
     * The first port from "from" upwards that is free on 127.0.0.1, or any free port if none of the
     * next 200 is.
     */
    public static int freePort(int from) {
        for (int port = from; port > 0 && port < from + 200 && port < 65536; port++) {
            try (ServerSocket probe = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
                return port;
            } catch (IOException e) {
                // taken
            }
        }
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return probe.getLocalPort();
        } catch (IOException e) {
            return -1;
        }
    }

    private void serve(Socket client) {
        try {
            InputStream in = new BufferedInputStream(client.getInputStream());
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) return;
            String[] parts = requestLine.split(" ");
            Request request = new Request();
            request.method = parts[0];
            String target = parts.length > 1 ? parts[1] : "/";
            int q = target.indexOf('?');
            request.path = q < 0 ? target : target.substring(0, q);
            request.query = q < 0 ? null : target.substring(q + 1);
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    request.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                            line.substring(colon + 1).trim());
                }
            }
            String length = request.header("Content-Length");
            if (length != null) {
                byte[] body = new byte[Integer.parseInt(length)];
                int read = 0;
                while (read < body.length) {
                    int n = in.read(body, read, body.length - read);
                    if (n < 0) break;
                    read += n;
                }
                request.body = body;
            }
            Response response;
            try {
                response = handler.handle(request);
            } catch (RuntimeException e) {
                response = Response.text(500, "text/plain", String.valueOf(e));
            }
            OutputStream out = client.getOutputStream();
            StringBuilder head = new StringBuilder();
            head.append("HTTP/1.1 ").append(response.status).append(' ').append(reason(response.status)).append("\r\n");
            for (Map.Entry<String, String> header : response.headers.entrySet()) {
                head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
            if (response.body != null) head.append("Content-Length: ").append(response.body.length).append("\r\n");
            head.append("Connection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            if (!"HEAD".equals(request.method)) {
                if (response.body != null) {
                    out.write(response.body);
                } else if (response.stream != null) {
                    response.stream.writeTo(out);
                }
            }
            out.flush();
        } catch (IOException e) {
            // the client went away
        } finally {
            try {
                client.close();
            } catch (IOException e) {
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') break;
            if (c != '\r') line.write(c);
        }
        if (c < 0 && line.size() == 0) return null;
        return line.toString("ISO-8859-1");
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 412: return "Precondition Failed";
            case 500: return "Internal Server Error";
            default: return "Status";
        }
    }
}
