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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * The page bridge. Robolectric's WebView runs no JavaScript, so each test calls the "meta"
 * JsBridge of the tab page as the page's script would, and checks the app's data, files, dialogs and page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHostWebView.class)
public class PageBridgeTest {
    private HttpServer server;
    private final Map<String, String> bodies = new HashMap<>();

    @Before
    public void setUp() throws Exception {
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

    private static final String MANIFEST = "{\"id\":%d,\"type\":3,\"version\":2,\"enable\":true,\"host\":\"w.example\","
            + "\"name\":\"%s\",\"home\":\"http://w.example/\",\"author\":\"me\",\"icon\":\"\",\"brief\":\"b\"}";

    private static String read(java.io.InputStream in) throws Exception {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void webAppsResourcesAndCustomLists() throws Exception {
        BrowseActivity browser = browserOn("http://www.news.example/index.html");
        JsBridge meta = meta(browser);
        NestedWebView page = WebHost.page(browser);
        page.getWebViewClient().shouldInterceptRequest(page, page.getUrl());     // the page's own request
        Singletons.awaitLoaders(cn.zalnevik.dao.ResourceDao.class);
        // a web app's manifest
        assertTrue(meta.putManifest(String.format(MANIFEST, 7, "W")));
        assertEquals("W", new JSONObject(meta.getManifest(7)).getString("name"));
        assertEquals(7, new JSONArray(meta.getManifestArray()).getJSONObject(0).getInt("id"));
        // its resource: the page stores the file, and the tab's requests for that URL get it
        bodies.put("/lib.js", "var lib=1;");
        String lib = "http://cdn.example/lib.js";
        assertTrue(meta.putRes("{\"id\":11,\"appid\":7,\"enable\":true,\"url\":\"" + lib
                + "\",\"name\":\"lib.js\",\"mime\":\"text/javascript\",\"encoding\":\"utf-8\"}"));
        assertTrue(meta.downloadFile(url("/lib.js"), "res/" + cn.zalnevik.backup.DigestHelper.getInstance().md5(lib), null));
        android.webkit.WebResourceResponse served = page.getWebViewClient().shouldInterceptRequest(page, lib);
        assertEquals("text/javascript", served.getMimeType());
        assertEquals("var lib=1;", read(served.getData()));
        assertEquals("lib.js", new JSONArray(meta.getResArray(7)).getJSONObject(0).getString("name"));
        meta.removeRes(11);
        Singletons.awaitLoaders(cn.zalnevik.dao.ResourceDao.class);
        assertNull(page.getWebViewClient().shouldInterceptRequest(page, lib));
        assertEquals("[]", meta.getResArray(7));
        meta.removeWebApp(7);
        assertNull(meta.getManifest(7));
        // a packed web app installed from its URL
        bodies.put("/app.wa", "{\"type\":\"webapp\",\"array\":[{\"manifest\":" + String.format(MANIFEST, 8, "W8")
                + ",\"html\":[],\"js\":[],\"res\":[]}]}");
        assertTrue(meta.putWebApp(url("/app.wa")));
        assertEquals("W8", new JSONObject(meta.getManifest(8)).getString("name"));
        // the page's custom lists (type 1: user agents)
        meta.putCustom("{\"type\":1,\"value\":\"Agent/1.0\",\"title\":\"Mine\"}");
        JSONObject agent = new JSONArray(meta.getCustomList(1)).getJSONObject(0);
        assertEquals("Agent/1.0", agent.getString("value"));
        meta.removeCustom(agent.getInt("id"));
        assertEquals("[]", meta.getCustomList(1));
    }

    @Test
    public void adRulesAndRequestLogOfThePage() throws Exception {
        cn.zalnevik.h.settings.FilterSettings.getInstance().setFilterOpen(true);
        BrowseActivity browser = browserOn("http://www.news.example/index.html");
        JsBridge meta = meta(browser);
        NestedWebView page = WebHost.page(browser);
        android.webkit.WebViewClient client = page.getWebViewClient();
        client.onPageStarted(page, page.getUrl(), null);
        String banner = "http://img.cdn.example/banner.png";
        assertNull(client.shouldInterceptRequest(page, banner));
        // the resource list the page shows (pre_inject_script) has the request, let through
        JSONObject logged = new JSONArray(meta.getRequestArray(page.getUrl())).getJSONObject(0);
        assertEquals(banner, logged.getString("url"));
        assertEquals(0, logged.getInt("type"));
        // the user blocks it from that list: later requests for it are blocked
        meta.filterUrl(page.getUrl(), banner + "?v=2");
        assertTrue(new JSONArray(meta.getRequestArray(page.getUrl())).getJSONObject(0).getInt("type") > 0);
        assertNull(client.shouldInterceptRequest(page, banner).getData());
        // an element the user hides goes in with the page's title script
        meta.addHide("www.news.example", ".ad-box");
        page.getWebChromeClient().onReceivedTitle(page, "News");
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains(".ad-box"));
    }

    @Test
    public void filesInTheAppFolderSavedTextAndTasks() throws Exception {
        BrowseActivity browser = browserOn("http://www.news.example/index.html");
        JsBridge meta = meta(browser);
        // files under the app's external files folder, and nowhere else
        bodies.put("/a.txt", "downloaded");
        assertTrue(meta.downloadFile(url("/a.txt"), "cache/a.txt", "[]"));
        assertEquals("downloaded", meta.getText("cache/a.txt"));
        assertFalse(meta.downloadFile(url("/a.txt"), "../a.txt", null));
        assertTrue(meta.renameFile("cache/a.txt", "cache/b.txt"));
        assertNull(meta.getText("cache/a.txt"));
        assertEquals("downloaded", meta.getText("cache/b.txt"));
        assertFalse(meta.renameFile("cache/b.txt", "../../b.txt"));
        meta.deleteFile("cache/b.txt");
        assertNull(meta.getText("cache/b.txt"));
        // a file:// path (the app's own file lists) is renamed and deleted where it is
        File x = new File(StoragePaths.downloadDir, "x.txt");
        x.getParentFile().mkdirs();
        Files.write(x.toPath(), "x".getBytes(StandardCharsets.UTF_8));
        File y = new File(StoragePaths.downloadDir, "y.txt");
        assertTrue(meta.renameFile("file://" + x.getPath(), "file://" + y.getPath()));
        assertTrue(y.exists() && !x.exists());
        meta.deleteFile("file://" + y.getPath());
        assertFalse(y.exists());
        // a book's cache folder goes by its URL
        File book = new File(StoragePaths.bookDir + "/" + "http://n.example/b".hashCode(), "1.txt");
        book.getParentFile().mkdirs();
        Files.write(book.toPath(), "c".getBytes(StandardCharsets.UTF_8));
        meta.deleteFile("http://n.example/b");
        assertFalse(book.getParentFile().exists());
        // the page's text is saved as a .txt in the download folder, listed as a task
        meta.saveTxt("第一章[阅读]", "<h3>第一章</h3><p>第一段</p><p>第二段</p>");
        WebHost.idle(0);
        File txt = new File(StoragePaths.downloadDir, "第一章.txt");
        assertEquals("第一章\n第一段\n第二段", new String(Files.readAllBytes(txt.toPath()), StandardCharsets.UTF_8).replace(" ", "").trim());
        int id = ("file://" + txt.getPath()).hashCode();
        meta.openBook("file://" + txt.getPath());                   // opened in the txt reader
        WebHost.idle(0);
        Intent read = shadowOf(browser).getNextStartedActivity();
        assertEquals(cn.zalnevik.activity.reader.TxtReadActivity.class.getName(), read.getComponent().getClassName());
        assertEquals(id, read.getIntExtra("id", 0));
        meta.renameTask(id, "新名");
        assertEquals("新名", TaskDao.getInstance().getTask(id).getName());
        meta.deleteTask(id);
        assertFalse(TaskDao.getInstance().hasTask(id));
    }

    @Test
    public void httpFetchWithHeadersAndAsyncCallbacks() throws Exception {
        BrowseActivity browser = browserOn("http://www.news.example/index.html");
        JsBridge meta = meta(browser);
        assertEquals("token=abc", meta.requestText(url("/echo"), "[{\"key\":\"X-Token\",\"value\":\"abc\"}]"));
        bodies.put("/a", "第一行\n第二行");
        bodies.put("/b", "second");
        assertEquals("second", meta.getResponse(url("/b")));
        assertNull(meta.requestText(url("/missing"), null));
        // each URL's text goes to the page's callback, Base64-encoded for atob, in the list's order
        NestedWebView page = WebHost.page(browser);
        meta.requestTextAsync("[{\"url\":\"" + url("/b") + "\"},{\"url\":\"" + url("/a") + "\"}]", "{\"X-Token\":\"t\"}", "onText");
        String last = "onText('" + url("/a") + "',decodeURIComponent(escape(atob('"
                + android.util.Base64.encodeToString("第一行\n第二行".getBytes(StandardCharsets.UTF_8), android.util.Base64.NO_WRAP) + "'))))";
        WebHost.await(() -> last.equals(shadowOf(page).getLastEvaluatedJavascript()));
    }

    @Test
    public void dialogsSharingAppsAndUserInfo() throws Exception {
        BrowseActivity browser = browserOn("http://www.news.example/index.html");
        JsBridge meta = meta(browser);
        NestedWebView page = WebHost.page(browser);
        // a list of choices: the chosen one's callback runs on the page
        meta.select("选择", "[{\"text\":\"一\",\"callback\":\"pick(1)\"},{\"text\":\"二\",\"callback\":\"pick(2)\"}]");
        WebHost.idle(0);
        ListDialog list = (ListDialog) ShadowDialog.getLatestDialog();
        ((ListView) list.findViewById(R.id.listview)).performItemClick(null, 1, 1);
        assertEquals("pick(2)", shadowOf(page).getLastEvaluatedJavascript());
        // a two-field dialog with the page's hints and texts; confirm runs its script
        meta.edit("改名", "{\"hint\":\"名称\",\"text\":\"旧名\"}", "{\"hint\":\"网址\",\"text\":\"http://x.example/\"}", "done()");
        WebHost.idle(0);
        EditDialog edit = (EditDialog) ShadowDialog.getLatestDialog();
        assertEquals("旧名", edit.getFirstText());
        assertEquals("http://x.example/", edit.getSecondText());
        edit.findViewById(R.id.edit_confirm_button).performClick();
        assertEquals("done()", shadowOf(page).getLastEvaluatedJavascript());
        // share, clipboard, an app screen, uninstalling an app, the QR scanner
        meta.shareText("分享这段话");
        WebHost.idle(0);
        Intent shared = shadowOf(browser).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("分享这段话", shared.getStringExtra(Intent.EXTRA_TEXT));
        meta.setClipboard("剪贴的字");
        ClipboardManager clipboard = (ClipboardManager) browser.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("剪贴的字", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        meta.openActivity("SettingActivity");
        WebHost.idle(0);
        assertEquals(cn.zalnevik.browser.activity.SettingActivity.class.getName(),
                shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
        meta.uninstallApp("com.example.app");
        WebHost.idle(0);
        Intent uninstall = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.app", uninstall.getDataString());
        meta.openQrcode();
        WebHost.idle(0);
        assertNotNull(ShadowDialog.getLatestDialog());
        // a book the page names goes to the reader's catalogue
        meta.openCatalog("http://n.example/book/", "书名", null, null);
        WebHost.idle(0);
        assertEquals(cn.zalnevik.activity.reader.CatalogActivity.class.getName(),
                shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
        // a Q&A message page
        meta.showSource("meta:message", "问题的内容", "作者甲");
        WebHost.idle(0);
        String html = shadowOf(WebHost.page(browser)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("问题的内容") && html.contains("作者甲"));
        // speech: the page's end of text stops the reading; nothing to read gives a hint
        cn.zalnevik.model.prefs.AppState.setVolumeKeyPaging(true);                  // reading
        meta.stopSpeech();
        WebHost.idle(0);
        assertFalse(cn.zalnevik.model.prefs.AppState.isVolumeKeyPaging());
        assertEquals(cn.zalnevik.h.script.SpeechScripts.getInstance().stopSpeechScript(), shadowOf(WebHost.page(browser)).getLastEvaluatedJavascript());
        meta.clickSpeech();
        WebHost.idle(0);
        assertEquals(browser.getString(R.string.read_error_hint), ShadowToast.getTextOfLatestToast());
        // the user's sign-in
        meta.login("reader1", "secret");
        assertEquals("reader1", new JSONObject(meta.getInfo()).getString("userName"));
    }

    @Test
    public void pageControlsReachTheTabAndTheBars() throws Exception {
        cn.zalnevik.h.settings.AppSettings.getInstance().setTrans(true);
        BrowseActivity browser = browserOn("http://www.news.example/index.html");
        JsBridge meta = meta(browser);
        NestedWebView page = WebHost.page(browser);
        // the page reports its kind (query_script's metaTransType): a catalogue link puts the catalogue action on the bar
        meta.transType(page.getUrl(), "小说", "<html><body><a href='/list.html'>查看目录</a></body></html>");
        WebHost.idle(0);
        ((android.view.ViewGroup) browser.toolBar.findViewById(R.id.nav_button_container)).getChildAt(1).performClick();
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("meta.transHtml"));
        // scroll bar, nested scrolling, swipe gestures, long press
        meta.setScrollBar(page.getUrl(), false);
        WebHost.idle(0);
        assertFalse(page.isVerticalScrollBarEnabled());
        meta.setNestedScroll(false);
        WebHost.idle(0);
        assertFalse(page.isNestedScrollingEnabled());
        meta.setSlide(true);
        meta.setInject(true);                        // the page handles touches: a touch turns the swipe off
        page.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertFalse(browser.swipeEnabled);
        meta.setSlide(true);                         // ... until the page says this touch may swipe
        assertTrue(browser.swipeEnabled);
        meta.setLongClick(false);
        assertFalse(shadowOf(page).getOnLongClickListener().onLongClick(page));
        meta.setLongClick(true);
        // DOM ready (PageScripts' loading hook): the page shows, the progress stops; the pager comes back
        meta.stopLoading();
        WebHost.idle(0);
        assertTrue(((BrowseActivity.BrowserChromeClient) page.getWebChromeClient()).progressPaused);
        browser.viewPager.setVisibility(android.view.View.GONE);
        meta.showView();
        WebHost.idle(0);
        assertEquals(android.view.View.VISIBLE, browser.viewPager.getVisibility());
        // the address bar for input
        meta.showInput();
        WebHost.idle(0);
        assertTrue(browser.topBar.isEditing());
        // a media link the page found, a download it asks for, an ad slot it fills
        meta.putMedia(page.getUrl(), "http://v.example/a.mp4");
        assertEquals("http://v.example/a.mp4", cn.zalnevik.browser.view.LinkListView.getLinks(page.getUrl()).get(0).getChapterName());
        shadowOf(browser.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(browser.getPackageManager()).setCanRequestPackageInstalls(true);
        meta.download("http://dl.example/a.zip", "a.zip");
        WebHost.idle(0);
        android.app.DownloadManager downloads = (android.app.DownloadManager) browser.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        meta.pushAd(1, "http://ad.example/", "ad.png", "推荐");
        assertEquals("推荐", cn.zalnevik.util.TabCache.getFirstSlot().getBookTitle());
        assertEquals(browser.getString(R.string.app_name), meta.getResString("app_name"));
        // pages the page opens: with request headers, from its own HTML, and the URL it shows
        meta.loadUrl("http://www.news.example/next.html", "[{\"key\":\"Referer\",\"value\":\"http://www.news.example/\"}]");
        WebHost.idle(0);
        assertEquals("http://www.news.example/next.html", shadowOf(WebHost.page(browser)).getLastLoadedUrl());
        assertEquals("http://www.news.example/", shadowOf(WebHost.page(browser)).getLastAdditionalHttpHeaders().get("Referer"));
        meta.loadData("<p>生成的页</p>", "http://www.news.example/gen.html");
        WebHost.idle(0);
        assertEquals("<p>生成的页</p>", shadowOf(WebHost.page(browser)).getLastLoadDataWithBaseURL().data);
        meta.setUrl("http://www.news.example/shown.html");
        WebHost.idle(0);
        assertEquals("http://www.news.example/shown.html", WebHost.page(browser).getUrl());
    }
}
