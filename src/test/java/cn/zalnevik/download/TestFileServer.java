/*
 * Serves test bytes over HTTP from a loopback server that starts in the constructor and answers
 * every path from two concurrent maps filled by put, one for bodies and one for content types.
 * Each request is handled on a pool thread, which writes the chosen byte span in 4096-byte chunks
 * and counts ranged requests for tests to read. Tests set hold before a ranged request to freeze
 * it after its first chunk, and call stop when done.
 */
package cn.zalnevik.download;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The tests' HTTP server on 127.0.0.1 (a free port): serves the bytes put under a path with their content type,
 * answers "Range: bytes=a-b" with 206, and 500 for paths it does not hold. While hold is set, each ranged answer
 * stops after its first 4 KB until the test counts it down.
 */
public class TestFileServer {
    private final HttpServer server;
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();
    /**
     * Volatile so a latch set on the test thread is seen by handler threads; once it is counted
     * down, later awaits on it return at once.
     */
    public volatile CountDownLatch hold;
    public final AtomicInteger rangeRequests = new AtomicInteger();

    public TestFileServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 uses the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = bodies.get(path);
            if (body == null) {
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", types.get(path));
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = 0, to = body.length - 1;
            if (range != null && range.startsWith("bytes=")) {
                // Example: a 10000-byte body with "bytes=4096-" splits to ["4096"], since split
                // drops the trailing empty string, so from is 4096, to stays 9999 and
                // Content-Range is "bytes 4096-9999/10000"; an end past the body is clamped to its
                // last byte.
                String[] parts = range.substring(6).split("-");
                from = Integer.parseInt(parts[0]);
                if (parts.length > 1 && !parts[1].isEmpty()) to = Math.min(to, Integer.parseInt(parts[1]));
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
                rangeRequests.incrementAndGet();
            }
            exchange.sendResponseHeaders(range != null ? 206 : 200, to - from + 1);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int at = from; at <= to; at += 4096) {
                    out.write(body, at, Math.min(4096, to - at + 1));
                    out.flush();
                    // Read once into a local so the null check and the await use the same latch.
                    CountDownLatch latch = hold;
                    if (range != null && latch != null) latch.await();
                }
            } catch (IOException | InterruptedException ignored) {
                // the client went away (a paused download)
            }
            exchange.close();
        });
        // A cached pool gives each exchange its own thread, so one parked on the latch does not
        // stop other requests being answered.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    public String put(String path, String type, byte[] body) {
        bodies.put(path, body);
        types.put(path, type);
        return url(path);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }
}
