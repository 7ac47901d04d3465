package cn.zalnevik.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ResourceStreamsTest {

    @Test
    public void opensAssetsAndFetchesWithThePagesHeaders() throws Exception {
        // file:///meta_asset/X is assets/X (the built-in rules and bind.wa are read this way)
        assertTrue(StreamUtils.readStreamText(ResourceStreams.openStream("file:///meta_asset/html.json")).trim().startsWith("["));

        // Port 0 lets the system pick a free port, which is read back through getAddress, so the
        // test needs no fixed port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String referer = exchange.getRequestHeaders().getFirst("Referer");
            byte[] body = ("referer=" + referer).getBytes(StandardCharsets.UTF_8);
            // Every path answers 200 with the echoed Referer, except /gone, which answers 404; the
            // body is written in both cases.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/gone") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // the decoded ?base64= part of an intercepted request carries the headers as JSON
            String text = StreamUtils.readStreamText(ResourceStreams.open(base + "/a.js",
                    "[{\"key\":\"Referer\",\"value\":\"http://page.example/\"}]"));
            assertEquals("referer=http://page.example/", text.trim());
            // openUrl yields null for the 404 answer rather than the error body.
            assertNull(ResourceStreams.openUrl(base + "/gone"));
        } finally {
            // stop(0) shuts down without waiting for open exchanges, and the finally block runs
            // even when an assertion fails.
            server.stop(0);
        }
    }
}
