package cn.zalnevik.activity.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import cn.zalnevik.R;
import cn.zalnevik.Singletons;
import cn.zalnevik.backup.AdFilter;
import cn.zalnevik.bridge.HtmlBridge;
import cn.zalnevik.bridge.JsBridge;
import cn.zalnevik.bridge.NestedWebView;
import cn.zalnevik.browser.Views;
import cn.zalnevik.browser.view.BookmarkDialog;
import cn.zalnevik.browser.view.HomeGridView;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.dao.TaskDao;
import cn.zalnevik.view.dialog.EditDialog;
import cn.zalnevik.view.dialog.ListDialog;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Issue 6 job 7: the page bridge. Robolectric's WebView runs no JavaScript, so each test calls the "meta"
 * JsBridge of the tab page as the page's script would, and checks the app's data, files, dialogs and page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHostWebView.class)
public class PageBridgeTest {
    private HttpServer server;
    private final Map<String, String> bodies = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {      // EasyList's https fetch is refused at once
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(socket.getLocalPort()));
        }
        Singletons.resetData();
        // a page's server: /echo answers the X-Token header it got, other paths what the test put there
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = path.equals("/echo") ? "token=" + exchange.getRequestHeaders().getFirst("X-Token") : bodies.get(path);
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static BrowseActivity browserOn(String url) throws Exception {
        BrowseActivity browser = WebHost.browser(url);
        Singletons.awaitLoaders(AdFilter.class);
        return browser;
    }

    private static JsBridge meta(BrowseActivity browser) {
        return (JsBridge) shadowOf(WebHost.page(browser)).getJavascriptInterface("meta");
    }

    @Test
    public void scratchRace() throws Exception {
        BrowseActivity browser = browserOn("http://www.news.example/index.html");
        int miss = 0;
        for (int k = 0; k < 30; k++) {
            meta(browser).addHome("https://b" + k + ".example/", "B" + k, "#00A2E8", true);
            WebHost.idle(0);
            java.util.List<cn.zalnevik.model.Bookmark> l = (java.util.List<cn.zalnevik.model.Bookmark>) org.robolectric.util.ReflectionHelpers.getStaticField(cn.zalnevik.browser.adapter.ShortcutAdapter.class, "shortcuts");
            boolean f = false;
            for (cn.zalnevik.model.Bookmark b : l) f |= ("B" + k).equals(b.getBookTitle());
            if (!f) miss++;
        }
        System.out.println("RACE MISSES " + miss);
    }

    @Test
    public void homeShortcutsRecordsAndBookmarks() throws Exception {
        BrowseActivity browser = browserOn("http://www.news.example/index.html");
        JsBridge meta = meta(browser);
        // a record of type 4 is a home shortcut
        meta.putRecord("https://a.example/", "A站", 4, "");
        assertTrue(meta.queryRecord(4, "https://a.example/"));
        meta.editHome("https://a.example/");
        WebHost.idle(0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof BookmarkDialog);
        ShadowDialog.getLatestDialog().dismiss();
        meta.removeRecord(4, "https://a.example/");
        assertFalse(meta.queryRecord(4, "https://a.example/"));
        // "add to home" saves the shortcut and shows the home page with it
        meta.addHome("https://b.example/", "B站", "#00A2E8", true);
        WebHost.idle(0);
        NestedWebView home = WebHost.page(browser);
        assertEquals("meta:home", home.getUrl());
        Views.layout(browser);
        HomeGridView grid = Views.find(home, HomeGridView.class);
        boolean shown = false;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            shown |= "B站".equals(((cn.zalnevik.model.Bookmark) grid.getAdapter().getItem(i)).getBookTitle());
        }
        assertTrue(shown);
        // bookmarks are cleared, home shortcuts stay
        meta.putMarkOrDir("https://c.example/", "C", "", 1L);
        meta.clearMarkAndDir();
        assertEquals("[]", meta.getMarkAndDirArray("meta:bookmark"));
        assertTrue(meta.queryRecord(4, "https://b.example/"));
    }
}
