// Stand-in for the native local HTTP server behind HttpdManager (libtvrhttpd can't be had here): a
// Robolectric shadow that serves the app's files on 127.0.0.1 and does its file operations.
package standin.jni;

import com.zennolor.avc.diga.main.jni.HttpdManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import standin.http.MiniHttpServer;
import standin.http.MiniHttpServer.Request;
import standin.http.MiniHttpServer.Response;

/**
 * Shadow of {@link HttpdManager}'s natives. The app names paths from its own root ("/httpd"), which
 * the native server resolved inside the app's files directory; so does this stand-in: every path is
 * taken relative to Context.getFilesDir(). Files are served at http://127.0.0.1:port/&lt;path&gt;.
 */
@Implements(value = HttpdManager.class, isInAndroidSdk = false)
public class ShadowHttpdManager {

    private static final AtomicInteger FDS = new AtomicInteger(2);
    private static final Map<Integer, FileOutputStream> files = new HashMap<>();
    private static MiniHttpServer server;

    /** The file an app path names, inside the app's files directory. */
    static File resolve(String path) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), path.replaceFirst("^/+", ""));
    }

    @Implementation
    protected static int native_get_emptytcpport(int defaultPort) {
        return MiniHttpServer.freePort(defaultPort);
    }

    /** Serves the files under rootDir on port. */
    @Implementation
    protected static synchronized boolean native_start_httpd(String rootDir, int port) {
        native_stop_httpd();
        final File root = resolve(rootDir);
        root.mkdirs();
        MiniHttpServer httpd = new MiniHttpServer(new MiniHttpServer.Handler() {
            @Override
            public Response handle(Request request) throws IOException {
                File file = new File(root, request.path.replaceFirst("^/+", ""));
                if (request.path.contains("..") || !file.isFile()) return Response.text(404, "text/plain", "");
                String name = file.getName().toLowerCase(java.util.Locale.ROOT);
                String type = name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
                        : name.endsWith(".png") ? "image/png" : "application/octet-stream";
                return new Response(200, type, Files.readAllBytes(file.toPath()));
            }
        });
        try {
            httpd.start(port);
        } catch (IOException e) {
            return false;
        }
        server = httpd;
        return true;
    }

    @Implementation
    protected static synchronized void native_stop_httpd() {
        if (server != null) server.stop();
        server = null;
    }

    /** Opens a file for writing ("w+" truncates); the descriptor, or -1. */
    @Implementation
    protected static synchronized int native_httpd_open_file(String filename, String mode) {
        File file = resolve(filename);
        file.getParentFile().mkdirs();
        try {
            int fd = FDS.incrementAndGet();
            files.put(fd, new FileOutputStream(file, mode != null && mode.startsWith("a")));
            return fd;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Writes size bytes of buf; the count written, or -1. */
    @Implementation
    protected static synchronized int native_httpd_write_file(int fd, byte[] buf, int size) {
        FileOutputStream out = files.get(fd);
        if (out == null) return -1;
        try {
            out.write(buf, 0, size);
            return size;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected static synchronized void native_httpd_close_file(int fd) {
        FileOutputStream out = files.remove(fd);
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
            }
        }
    }

    /** Removes a directory and everything in it. */
    @Implementation
    protected static void native_httpd_remove_dir(String path) {
        delete(resolve(path));
    }

    @Implementation
    protected static void native_httpd_remove_file(String path) {
        resolve(path).delete();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        file.delete();
    }
}
