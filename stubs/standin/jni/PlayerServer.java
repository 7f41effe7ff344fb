// Stand-in for the native DMP/P2P player's local HTTP server (the native player can't be had here):
// it serves the playlist the app's player asks for, with the source stream as its one segment.
package standin.jni;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import standin.http.MiniHttpServer;
import standin.http.MiniHttpServer.Request;
import standin.http.MiniHttpServer.Response;

/**
 * Serves http://localhost:port/playlistName. A .m3u8 name gives a one-segment HLS playlist whose
 * segment is the source; a .ts name gives the source itself. The source is a URL (the recorder's
 * stream, relayed as it arrives) or a download folder (its .ts file).
 */
class PlayerServer {
    private final String playlistName;
    private final String source;
    private final MiniHttpServer server;

    PlayerServer(String playlistName, String source) {
        this.playlistName = playlistName;
        this.source = source;
        this.server = new MiniHttpServer(new MiniHttpServer.Handler() {
            @Override
            public Response handle(Request request) throws IOException {
                return PlayerServer.this.handle(request);
            }
        });
    }

    /**
     * @return the port, or -1 if it could not be bound
     */
    int start(int port) {
        try {
            return server.start(port);
        } catch (IOException e) {
            return -1;
        }
    }

    void stop() {
        server.stop();
    }

    boolean isRunning() {
        return server.getPort() > 0;
    }

    private Response handle(Request request) {
        String name = request.path.substring(1);
        String segment = "seg-" + playlistName.replace(".m3u8", ".ts");
        if (name.equals(playlistName) && playlistName.endsWith(".m3u8")) {
            return Response.text(200, "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-VERSION:3\n"
                    + "#EXT-X-TARGETDURATION:30\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:30.0,\n" + segment
                    + "\n#EXT-X-ENDLIST\n");
        } else if (name.equals(playlistName) || name.equals(segment)) {
            Response response = new Response(200, "video/mp2t", null);
            response.stream = new MiniHttpServer.Body() {
                @Override
                public void writeTo(OutputStream out) throws IOException {
                    InputStream in = openSource();
                    if (in == null) return;
                    try {
                        byte[] chunk = new byte[188 * 64];
                        int n;
                        while ((n = in.read(chunk)) >= 0) out.write(chunk, 0, n);
                    } finally {
                        in.close();
                    }
                }
            };
            return response;
        }
        return Response.text(404, "text/plain", "");
    }

    private InputStream openSource() throws IOException {
        if (source == null) return null;
        if (source.startsWith("http://") || source.startsWith("https://")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
            return connection.getResponseCode() == 200 ? connection.getInputStream() : null;
        }
        File file = new File(source);
        if (file.isDirectory()) {
            File[] streams = file.listFiles((dir, n) -> n.endsWith(".ts"));
            if (streams == null || streams.length == 0) return null;
            Arrays.sort(streams);
            file = streams[0];
        }
        return file.isFile() ? new FileInputStream(file) : null;
    }
}
