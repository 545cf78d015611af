/*
 * Runs an in-JVM HTTP server on an ephemeral loopback port that serves files from stubs/origin. It
 * also installs a process-wide https handler that sends connections for MainActivity.HOST to that
 * server over plain http. The static volatile fields are written by tests and read on the server's
 * and the app's threads; they switch on an outage, an error status, a replacement version body or
 * a paused model transfer. start clears them every time it is called.
 */
package ir.dralefen.app;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

/**
 * Serves stubs/origin on a loopback port and routes the app's https requests for its host there,
 * as the README's python server would serve it to a device.
 */
final class Origin {
    /**
     * When true, every https connection to the host fails with ConnectException before any request
     * is made.
     */
    static volatile boolean down;
    /**
     * Applied only to files that exist; any code other than 200 is sent without a body.
     */
    static volatile int status = 200;
    /** Replaces app-version.json's body when set. */
    static volatile String versionJson;
    /** When set, the model is sent in two halves with this latch awaited between them. */
    static volatile CountDownLatch hold;
    private static int port;

    private Origin() { }

    static void reset() { down = false; status = 200; versionJson = null; hold = null; }

    static synchronized void start() throws IOException {
        reset();
        // A non-zero port means the server and handler factory already exist.
        // URL.setURLStreamHandlerFactory may be set only once per JVM, so they are reused across
        // tests.
        if (port != 0) return;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body = "/app-version.json".equals(path) && versionJson != null
                    ? versionJson.getBytes("UTF-8") : null;
            File f = new File("stubs/origin", path);
            if (body == null && f.isFile()) body = Files.readAllBytes(f.toPath());
            // A missing file is always 404, whatever status is set to.
            int code = body == null ? 404 : status;
            // A length of -1 tells HttpServer that no body follows.
            ex.sendResponseHeaders(code, code == 200 ? body.length : -1);
            if (code != 200) { ex.close(); return; }
            try (OutputStream out = ex.getResponseBody()) {
                CountDownLatch wait = hold;
                if (wait != null && path.startsWith("/asr/")) {
                    // An 11-byte body is sent as 5 bytes, then the wait, then the remaining 6. The
                    // flush makes the first half reach the client before blocking.
                    out.write(body, 0, body.length / 2);
                    out.flush();
                    wait.await();
                    out.write(body, body.length / 2, body.length - body.length / 2);
                } else out.write(body);
            } catch (InterruptedException e) { throw new IOException(e); }
        });
        server.start();
        port = server.getAddress().getPort();
        // Returning null for other protocols leaves their default handlers in place.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL u) throws IOException {
                if (down || !MainActivity.HOST.equals(u.getHost())) throw new ConnectException("no route");
                // Keeps the path and query from getFile and swaps in http, the loopback address
                // and the server's port.
                return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), port, u.getFile())
                        .openConnection();
            }
        });
    }
}
