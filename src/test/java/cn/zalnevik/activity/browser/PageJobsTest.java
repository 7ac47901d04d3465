package cn.zalnevik.activity.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.Singletons;
import cn.zalnevik.backup.AdFilter;
import cn.zalnevik.bridge.NestedWebView;
import cn.zalnevik.h.settings.FilterSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;

/**
 * Issue 6: what the browser does with the pages it loads. The WebView's part (requests, callbacks, the
 * page's calls to the "meta" bridge) is played by the test, as a device WebView and page would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHostWebView.class)
public class PageJobsTest {

    @Before
    public void setUp() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {      // EasyList's https fetch is refused at once
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(socket.getLocalPort()));
        }
        Singletons.resetData();
    }

    @After
    public void tearDown() {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    private static BrowseActivity browserOn(String url) throws Exception {
        BrowseActivity browser = WebHost.browser(url);
        Singletons.awaitLoaders(AdFilter.class);
        return browser;
    }

    @Test
    public void adRequestsAreBlockedCountedAndHidden() throws Exception {
        FilterSettings.getInstance().setFilterOpen(true);
        BrowseActivity browser = browserOn("https://m.baidu.com/s?word=x");
        NestedWebView page = WebHost.page(browser);
        WebViewClient client = page.getWebViewClient();
        client.onPageStarted(page, page.getUrl(), null);
        WebResourceResponse blocked = client.shouldInterceptRequest(page, "https://stats.doubleclick.net/ad.js");
        assertNotNull(blocked);
        assertNull(blocked.getData());
        assertNull(client.shouldInterceptRequest(page, "https://m.baidu.com/static/app.js"));
        client.onPageFinished(page, page.getUrl());
        TextView hint = browser.topBar.findViewById(R.id.tv_hint_address);
        assertEquals("已拦截 1 个广告", hint.getText().toString());
        // the page's element-hiding selectors go in with the title script
        page.getWebChromeClient().onReceivedTitle(page, "Results");
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains(".ec_ad_results"));
    }

    private static final String CHAPTER = "<html><head><title>第一章</title></head><body><h1>第一章</h1>"
            + "<div id='content'>第一段文字。<br>第二段文字。<br>第三段文字，足够长的正文内容在这里。</div>"
            + "<a href='/book/2.html'>下一页</a></body></html>";

    private static String loadedHtml(NestedWebView page) {
        return shadowOf(page).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void readerModeExtractsThePageFollowsItsNextLinkAndRestyles() throws Exception {
        BrowseActivity browser = browserOn("https://novel.example/book/1.html");
        NestedWebView page = WebHost.page(browser);
        WebHost.loaded(page, "第一章");
        new cn.zalnevik.browser.widget.MenuItemView(browser, 22, browser).performClick();   // reader mode
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("meta.transHtml"));
        // the page answers the extraction script through its "meta" bridge
        cn.zalnevik.bridge.JsBridge bridge = (cn.zalnevik.bridge.JsBridge) shadowOf(page).getJavascriptInterface("meta");
        bridge.transHtml(page.getUrl(), "第一章", CHAPTER);
        WebHost.idle(0);
        // a page with a next link is rendered in the hidden reader WebView, whose script posts it back
        hiddenPageFinished(browser, CHAPTER);
        WebHost.await(() -> WebHost.page(browser) != page);
        NestedWebView read = WebHost.page(browser);
        assertTrue(loadedHtml(read).contains("第二段文字"));
        assertTrue(loadedHtml(read).contains("read:https://novel.example/book/2.html"));
        WebHost.loaded(read, "阅读：第一章");
        // the next link: the hidden WebView fetches it and the reading page is updated in place
        read.getWebViewClient().shouldOverrideUrlLoading(read, "read:https://novel.example/book/2.html");
        assertEquals("https://novel.example/book/2.html", shadowOf(browser.hiddenWebView).getLastLoadedUrl());
        hiddenPageFinished(browser, CHAPTER.replace("第一", "第二"));
        WebHost.await(() -> String.valueOf(shadowOf(read).getLastEvaluatedJavascript()).contains("第二段文字"));
        // the reader settings panel restyles the page
        browser.quitBrowser();
        browser.menuPanel.findViewById(R.id.larger_font_button).performClick();
        assertTrue(shadowOf(read).getLastEvaluatedJavascript().contains(
                String.valueOf(cn.zalnevik.h.settings.ReadSettings.getInstance().getFontSize())));
        browser.menuPanel.findViewById(R.id.lineheight_button_3).performClick();
        assertEquals(2.0f, cn.zalnevik.h.settings.ReadSettings.getInstance().getLineHeight(), 0.01f);
        browser.menuPanel.findViewById(R.id.theme_button_2).performClick();
        assertEquals(cn.zalnevik.h.settings.ReadSettings.colorDefaults[2], cn.zalnevik.h.settings.ReadSettings.getInstance().getBackgroundColor());
    }

    /** The hidden WebView finishes its page and runs its title script, which posts the page to its bridge. */
    private static void hiddenPageFinished(BrowseActivity browser, String html) {
        android.webkit.WebView hidden = browser.hiddenWebView;
        hidden.getWebViewClient().onPageFinished(hidden, hidden.getUrl());
        WebHost.idle(600);
        assertTrue(shadowOf(hidden).getLastEvaluatedJavascript().contains("meta.transHtml"));
        ((cn.zalnevik.bridge.HtmlBridge) shadowOf(hidden).getJavascriptInterface("meta")).transHtml(hidden.getUrl(), "章节", html);
    }

    @Test
    public void picturesAndCatalogueComeOutOfThePage() throws Exception {
        BrowseActivity browser = browserOn("https://pics.example/set/1.html");
        NestedWebView page = WebHost.page(browser);
        WebHost.loaded(page, "图片集");
        cn.zalnevik.bridge.JsBridge bridge = (cn.zalnevik.bridge.JsBridge) shadowOf(page).getJavascriptInterface("meta");
        new cn.zalnevik.browser.widget.MenuItemView(browser, 17, browser).performClick();   // pictures
        bridge.transHtml(page.getUrl(), "图片集", "<html><body><img src='/img/a.jpg'><img src='/img/b.jpg'></body></html>");
        WebHost.await(() -> WebHost.page(browser) != page);
        assertTrue(loadedHtml(WebHost.page(browser)).contains("https://pics.example/img/b.jpg"));
        browser.showToast("https://pics.example/book/index.html");
        NestedWebView index = WebHost.page(browser);
        WebHost.loaded(index, "目录");
        new cn.zalnevik.browser.widget.MenuItemView(browser, 8, browser).performClick();    // catalogue: the book's catalogue screen
        bridge = (cn.zalnevik.bridge.JsBridge) shadowOf(index).getJavascriptInterface("meta");
        bridge.transHtml(index.getUrl(), "目录", "<html><body><a href='/book/1.html'>第1章</a></body></html>");
        WebHost.idle(0);
        android.content.Intent catalogue = shadowOf(browser).getNextStartedActivity();
        assertEquals(cn.zalnevik.activity.reader.CatalogActivity.class.getName(), catalogue.getComponent().getClassName());
        assertEquals("https://pics.example/book/index.html",
                ((cn.zalnevik.model.BookInfo) catalogue.getSerializableExtra("key")).getTitle());
    }

    @Test
    public void videoLinksAreSniffedListedWithTheirLengthPlayedAndCopied() throws Exception {
        cn.zalnevik.download.TestFileServer server = new cn.zalnevik.download.TestFileServer();
        try {
            String video = server.put("/v/clip.mp4", "video/mp4", new byte[12345]);
            cn.zalnevik.h.settings.AppSettings.getInstance().setSniffer(true);
            cn.zalnevik.model.prefs.AppState.setPendingUrl(null);
            BrowseActivity browser = browserOn(server.url("/watch.html"));
            NestedWebView page = WebHost.page(browser);
            WebHost.loaded(page, "Watch");
            page.getWebViewClient().shouldInterceptRequest(page, video);            // the page's player asks for the stream
            WebHost.idle(0);
            ((android.view.ViewGroup) browser.toolBar.findViewById(R.id.nav_button_container)).getChildAt(1).performClick();
            android.content.Intent play = shadowOf(browser).getNextStartedActivity();  // the bar's video button plays it
            assertEquals(cn.zalnevik.activity.VideoActivity.class.getName(), play.getComponent().getClassName());
            assertEquals(video, play.getDataString());
            // the page's media script hands its links to the bridge: the link list shows them with their length
            ((cn.zalnevik.bridge.JsBridge) shadowOf(page).getJavascriptInterface("meta")).transMedia(page.getUrl(), "Watch", "", "");
            WebHost.idle(0);
            assertTrue(browser.downloadPanel.isShowing());
            android.widget.ListView list = browser.downloadPanel.findViewById(R.id.link_list_view);
            WebHost.await(() -> ((cn.zalnevik.model.ReadProgress) list.getAdapter().getItem(0)).getPosition() == 12345);
            android.view.View row = list.getAdapter().getView(0, null, list);
            assertEquals("12.1K", ((TextView) row.findViewById(R.id.tv_time)).getText().toString());
            row.findViewById(R.id.iv).performClick();                              // copy
            assertEquals(video, ((android.content.ClipboardManager) browser.getSystemService(android.content.Context.CLIPBOARD_SERVICE))
                    .getPrimaryClip().getItemAt(0).getText().toString());
            row.findViewById(R.id.iv_open).performClick();                         // play
            assertEquals(video, shadowOf(browser).getNextStartedActivity().getDataString());
            assertTrue(!browser.downloadPanel.isShowing() || !browser.shadowView.isVisibleState());
        } finally {
            server.stop();
        }
    }

    @Test
    public void pageDownloadsGoThroughTheDialogToTheDownloadManagerAndOpenTheApk() throws Exception {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        BrowseActivity browser = browserOn("https://apps.example/list.html");
        browser.downloadListener.onDownloadStart("https://apps.example/files/tool.apk", "UA",
                "attachment; filename=tool.apk", "application/vnd.android.package-archive", 2048);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.setting_confirm_button).performClick();
        android.app.DownloadManager manager = (android.app.DownloadManager) browser.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        long id = shadowOf(manager).getRequest(0) != null ? 0 : 1;
        assertEquals("tool.apk", shadowOf(shadowOf(manager).getRequest(id)).getTitle().toString());
        browser.sendBroadcast(new android.content.Intent("android.intent.action.DOWNLOAD_COMPLETE")
                .putExtra("extra_download_id", id).setPackage(browser.getPackageName()));
        WebHost.idle(0);
        assertEquals(browser.getString(2131755747), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        android.content.Intent install = shadowOf(browser).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_VIEW, install.getAction());
        assertTrue(install.getDataString().endsWith("tool.apk"));
    }

    @Test
    public void userScriptsRunOnTheirPagesAndPageRulesServePages() throws Exception {
        cn.zalnevik.webapp.model.ResourceEntry code = new cn.zalnevik.webapp.model.ResourceEntry(7);
        code.url = "https://scripts.example/user.js";
        code.name = "user.js";
        code.mimeType = "text/javascript";
        code.encoding = "UTF-8";
        code.enabled = true;
        cn.zalnevik.dao.ResourceDao.getInstance().saveResource(code);
        java.io.File file = new java.io.File(cn.zalnevik.util.CachePaths.cachePathFor(code.url));
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), "window.userScriptRan=1;".getBytes("UTF-8"));
        cn.zalnevik.webapp.model.UrlRule rule = new cn.zalnevik.webapp.model.UrlRule(7);
        rule.name = "news.example";
        rule.pattern = "https://news.example/*";
        rule.url = code.url;
        rule.description = "user script";
        rule.remark = "";
        rule.type = 1;
        cn.zalnevik.dao.ScriptDao.getInstance().saveRule(rule);

        BrowseActivity browser = browserOn("https://news.example/today");
        NestedWebView page = WebHost.page(browser);
        page.getWebChromeClient().onReceivedTitle(page, "Today");
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("window.userScriptRan=1;"));
        // the scripts a page asks to track are preloaded one after the other
        ((cn.zalnevik.bridge.JsBridge) shadowOf(page).getJavascriptInterface("meta")).trackScript(page.getUrl(),
                "{\"source\":[\"https://cdn.example/lib.js\"],\"script\":[\"https://cdn.example/a.js\",\"https://cdn.example/b.js\"]}");
        WebHost.idle(0);
        android.webkit.WebView preload = browser.preloadWebView;
        assertEquals("https://cdn.example/a.js", shadowOf(preload).getLastLoadedUrl());
        preload.getWebViewClient().onPageFinished(preload, "https://cdn.example/a.js");
        assertEquals("https://cdn.example/b.js", shadowOf(preload).getLastLoadedUrl());
        preload.getWebViewClient().onPageFinished(preload, "https://cdn.example/b.js");
        assertTrue(browser.scriptsLoaded);
        // a built-in page rule (assets/html.json) serves meta:bookmark
        Singletons.awaitLoaders(cn.zalnevik.dao.HtmlRuleDao.class);
        browser.showToast("meta:bookmark");
        assertEquals("meta:bookmark", browser.currentUrl());
        assertTrue(loadedHtml(WebHost.page(browser)).contains("getMarkAndDirArray"));
    }

    /** The system's part: hands the started service its commands. */
    private static void pump(org.robolectric.android.controller.ServiceController<cn.zalnevik.tts.SpeechService> service) {
        android.content.Intent started;
        while ((started = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            service.get().onStartCommand(started, 0, 1);
        }
        WebHost.idle(0);
    }

    @Test
    public void speechReadsThePageStopsAndResumes() throws Exception {
        org.robolectric.shadows.ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.CHINA);
        org.robolectric.android.controller.ServiceController<cn.zalnevik.tts.SpeechService> service =
                org.robolectric.Robolectric.buildService(cn.zalnevik.tts.SpeechService.class).create();
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(org.robolectric.RuntimeEnvironment.getApplication(), cn.zalnevik.tts.SpeechService.class),
                service.get().onBind(null));
        try {
            BrowseActivity browser = browserOn("https://novel.example/book/1.html");
            NestedWebView page = WebHost.page(browser);
            new cn.zalnevik.browser.widget.MenuItemView(browser, 25, browser).performClick();     // speak
            assertEquals(cn.zalnevik.h.script.SpeechScripts.getInstance().startSpeechScript(), shadowOf(page).getLastEvaluatedJavascript());
            cn.zalnevik.bridge.JsBridge bridge = (cn.zalnevik.bridge.JsBridge) shadowOf(page).getJavascriptInterface("meta");
            bridge.startSpeech("第一句话。第二句话。");                                             // the page hands over its text
            pump(service);
            org.robolectric.shadows.ShadowTextToSpeech tts = shadowOf(org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance());
            tts.getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
            WebHost.idle(0);
            assertTrue(tts.getSpokenTextList().get(0).startsWith("第一句话"));
            cn.zalnevik.tts.SpeechService.pauseSpeech(browser);                                   // paused (e.g. from the notification)
            pump(service);
            assertEquals(2, browser.speechMode);
            bridge.startSpeech("第一句话。第二句话。");                                             // speaking again resumes
            pump(service);
            assertEquals(1, browser.speechMode);
            ((android.view.ViewGroup) browser.toolBar.findViewById(R.id.nav_button_container)).getChildAt(1).performClick();   // stop
            pump(service);
            assertTrue(tts.isStopped());
            assertTrue(!cn.zalnevik.model.prefs.AppState.isVolumeKeyPaging());
        } finally {
            service.destroy();
        }
    }

    @Test
    public void thePageBridgeDoesWhatItsMethodsName() throws Exception {
        cn.zalnevik.download.TestFileServer server = new cn.zalnevik.download.TestFileServer();
        try {
            String api = server.put("/api/list.json", "application/json", "{\"items\":[1,2]}".getBytes("UTF-8"));
            BrowseActivity browser = browserOn("http://www.news.example/index.html");
            cn.zalnevik.bridge.JsBridge meta = (cn.zalnevik.bridge.JsBridge) shadowOf(WebHost.page(browser)).getJavascriptInterface("meta");
            // bookmarks: a folder, a mark in it, rename the folder, remove the mark
            meta.putMarkOrDir("meta:bookmark/news", "news", "", 1L);
            meta.putMarkOrDir("https://n.example/a", "A", "news", 2L);
            assertEquals("https://n.example/a", new org.json.JSONArray(meta.getMarkAndDirArray("meta:bookmark/news")).getJSONObject(0).getString("url"));
            meta.renameDir("meta:bookmark/news", "daily");
            assertTrue(meta.getDirArray().contains("daily"));
            assertEquals("https://n.example/a", new org.json.JSONArray(meta.getMarkAndDirArray("meta:bookmark/daily")).getJSONObject(0).getString("url"));
            meta.removeMarkOrDir("https://n.example/a");
            assertEquals("[]", meta.getMarkAndDirArray("meta:bookmark/daily"));
            // site storage
            meta.putStorage("www.news.example", "font", "large");
            assertEquals("large", meta.getStorage("www.news.example", "font"));
            meta.removeStorage("www.news.example", "font");
            assertNull(meta.getStorage("www.news.example", "font"));
            // files in the app's external files folder, and nowhere else
            meta.putText("today.txt", "hello", false);
            meta.putText("today.txt", " world", true);
            assertEquals("hello world", meta.getText("today.txt").trim());
            meta.putText("../escape.txt", "no", false);
            assertNull(meta.getText("../escape.txt"));
            // HTTP fetch
            assertEquals("{\"items\":[1,2]}", meta.requestText(api, "{}").trim());
            // ad rules a page adds
            meta.putBlock("http://www.news.example/index.html", "img.cdn.example", 3);
            assertEquals(3, meta.getFilterType("www.news.example", "http://img.cdn.example/banner"));
            meta.removeBlock("http://www.news.example/index.html", "img.cdn.example", 3);
            assertEquals(0, meta.getFilterType("www.news.example", "http://img.cdn.example/banner"));
        } finally {
            server.stop();
        }
    }
}
