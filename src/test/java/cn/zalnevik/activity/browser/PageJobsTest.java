/*
 * Drives the browser screen's page features under Robolectric, with the test making the WebView
 * client, chrome client and "meta" bridge calls that a device WebView and page script would. Each
 * test starts from reset singleton data and opens BrowseActivity through WebHost by way of
 * browserOn. It then replays page events in WebView order and checks the results in views, started
 * intents, evaluated JavaScript and settings singletons. Work that finishes off the main thread is
 * waited for with WebHost.await, which keeps running the main looper. WebHost.idle only advances
 * the looper clock, so it runs posted work that is due by then.
 */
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


/**
 * What the browser does with the pages it loads. The WebView's part (requests, callbacks, the
 * page's calls to the "meta" bridge) is played by the test, as a device WebView and page would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHostWebView.class)
public class PageJobsTest {

    @Before
    public void setUp() throws Exception {
        // The tests change global switches such as the ad filter, the sniffer and cookie
        // acceptance, so shared data is cleared first and every test starts from the same state.
        Singletons.resetData();
    }


    /**
     * Waits for the AdFilter loader after the activity is up, so the filter has its rules before
     * the first request is intercepted.
     */
    private static BrowseActivity browserOn(String url) throws Exception {
        BrowseActivity browser = WebHost.browser(url);
        Singletons.awaitLoaders(AdFilter.class);
        return browser;
    }

    @Test
    public void adRequestsAreBlockedCountedAndHidden() throws Exception {
        // The filter is switched on before the activity is built, so the page's client already has
        // it on when it is created.
        FilterSettings.getInstance().setFilterOpen(true);
        BrowseActivity browser = browserOn("https://m.baidu.com/s?word=x");
        NestedWebView page = WebHost.page(browser);
        WebViewClient client = page.getWebViewClient();
        // The page start comes first, as on a device, so the blocked requests below are counted
        // for this page load.
        client.onPageStarted(page, page.getUrl(), null);
        // A blocked request gets a non-null response with no data, so the WebView loads nothing
        // for it. A same-host script gets null, which lets the WebView fetch it normally.
        WebResourceResponse blocked = client.shouldInterceptRequest(page, "https://stats.doubleclick.net/ad.js");
        assertNotNull(blocked);
        assertNull(blocked.getData());
        assertNull(client.shouldInterceptRequest(page, "https://m.baidu.com/static/app.js"));
        // the hidden reader WebView's client and the reader screens' client block the same requests
        cn.zalnevik.bridge.ReaderWebViewClient reader = new cn.zalnevik.bridge.ReaderWebViewClient(browser, browser);
        reader.prepareLoad("https://m.baidu.com/s?word=x", 2);
        // The reader client and the cache client also return empty responses for the ad request.
        // The hint at the end still shows 1, so only the one request blocked by the page's own
        // client is counted.
        assertNull(reader.shouldInterceptRequest(page, "https://stats.doubleclick.net/ad.js").getData());
        cn.zalnevik.bridge.CacheWebViewClient cache = new cn.zalnevik.bridge.CacheWebViewClient(browser);
        cache.recordUrl("https://m.baidu.com/s?word=x");
        assertNull(cache.shouldInterceptRequest(page, "https://stats.doubleclick.net/ad.js").getData());
        // The blocked count is shown in the address hint when the page finishes. Here three
        // requests were blocked across three clients, and the hint text carries 1.
        client.onPageFinished(page, page.getUrl());
        TextView hint = browser.topBar.findViewById(R.id.tv_hint_address);
        assertEquals("已拦截 1 个广告", hint.getText().toString());
        // the page's element-hiding selectors go in with the title script
        page.getWebChromeClient().onReceivedTitle(page, "Results");
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains(".ec_ad_results"));
    }

    /**
     * A chapter page with a title, a heading, a content div of three paragraphs split by br, and a
     * relative next link. That link resolves against the page URL to /book/2.html on the same
     * host.
     */
    private static final String CHAPTER = "<html><head><title>第一章</title></head><body><h1>第一章</h1>"
            + "<div id='content'>第一段文字。<br>第二段文字。<br>第三段文字，足够长的正文内容在这里。</div>"
            + "<a href='/book/2.html'>下一页</a></body></html>";

    /**
     * Reader and picture pages are rendered from generated HTML through loadDataWithBaseURL, not
     * from a URL, so their content is read from the shadow's last call.
     */
    private static String loadedHtml(NestedWebView page) {
        return shadowOf(page).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void readerModeExtractsThePageFollowsItsNextLinkAndRestyles() throws Exception {
        BrowseActivity browser = browserOn("https://novel.example/book/1.html");
        NestedWebView page = WebHost.page(browser);
        WebHost.loaded(page, "第一章");
        new cn.zalnevik.browser.widget.MenuItemView(browser, 22, browser).performClick();   // reader mode
        // Reader mode begins by asking the page for its HTML. The evaluated script calls back into
        // meta.transHtml.
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("meta.transHtml"));
        // the page answers the extraction script through its "meta" bridge
        cn.zalnevik.bridge.JsBridge bridge = (cn.zalnevik.bridge.JsBridge) shadowOf(page).getJavascriptInterface("meta");
        // Calling the bridge object directly takes the place of the extraction script's callback.
        // idle(0) then runs the main-thread work it posted.
        bridge.transHtml(page.getUrl(), "第一章", CHAPTER);
        WebHost.idle(0);
        // a page with a next link is rendered in the hidden reader WebView, whose script posts it back
        hiddenPageFinished(browser, CHAPTER);
        // The reading page arrives through posted work, so this polls until the browser's current
        // page is a different WebView from the original.
        WebHost.await(() -> WebHost.page(browser) != page);
        NestedWebView read = WebHost.page(browser);
        assertTrue(loadedHtml(read).contains("第二段文字"));
        // The next link is rewritten with a read: prefix, so a tap on it is caught by
        // shouldOverrideUrlLoading instead of navigating the reading page.
        assertTrue(loadedHtml(read).contains("read:https://novel.example/book/2.html"));
        WebHost.loaded(read, "阅读：第一章");
        // the next link: the hidden WebView fetches it and the reading page is updated in place
        read.getWebViewClient().shouldOverrideUrlLoading(read, "read:https://novel.example/book/2.html");
        // The read: prefix is dropped and the bare URL is loaded in the hidden WebView, not in the
        // reading page.
        assertEquals("https://novel.example/book/2.html", shadowOf(browser.hiddenWebView).getLastLoadedUrl());
        hiddenPageFinished(browser, CHAPTER.replace("第一", "第二"));
        // String.valueOf covers the case where nothing has been evaluated yet. The new chapter is
        // put into the existing reading page by script, so the check looks at evaluated JavaScript
        // rather than loaded HTML.
        WebHost.await(() -> String.valueOf(shadowOf(read).getLastEvaluatedJavascript()).contains("第二段文字"));
        // the reader settings panel restyles the page
        browser.quitBrowser();
        browser.menuPanel.findViewById(R.id.larger_font_button).performClick();
        // A font click both stores the size in ReadSettings and restyles the page: the evaluated
        // script contains the stored size.
        assertTrue(shadowOf(read).getLastEvaluatedJavascript().contains(
                String.valueOf(cn.zalnevik.h.settings.ReadSettings.getInstance().getFontSize())));
        browser.menuPanel.findViewById(R.id.lineheight_button_3).performClick();
        // The third line-height button stores 2.0. The 0.01 delta allows for float rounding.
        assertEquals(2.0f, cn.zalnevik.h.settings.ReadSettings.getInstance().getLineHeight(), 0.01f);
        browser.menuPanel.findViewById(R.id.theme_button_2).performClick();
        // Theme button 2 takes its background from ReadSettings.colorDefaults at index 2.
        assertEquals(cn.zalnevik.h.settings.ReadSettings.colorDefaults[2], cn.zalnevik.h.settings.ReadSettings.getInstance().getBackgroundColor());
    }

    /** The hidden WebView finishes its page and runs its title script, which posts the page to its bridge. */
    private static void hiddenPageFinished(BrowseActivity browser, String html) {
        android.webkit.WebView hidden = browser.hiddenWebView;
        hidden.getWebViewClient().onPageFinished(hidden, hidden.getUrl());
        // The title script runs after a delay. Advancing the clock 600 ms reaches it, where
        // idle(0) would not.
        WebHost.idle(600);
        // The hidden WebView registers an HtmlBridge under "meta", a different type from the
        // visible page's JsBridge.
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
        // Given a URL, showToast makes the browser load it into a new current page, which the next
        // line picks up.
        browser.showToast("https://pics.example/book/index.html");
        NestedWebView index = WebHost.page(browser);
        WebHost.loaded(index, "目录");
        new cn.zalnevik.browser.widget.MenuItemView(browser, 8, browser).performClick();    // catalogue: the book's catalogue screen
        // Each page carries its own "meta" interface object, so the bridge is fetched again from
        // the new page.
        bridge = (cn.zalnevik.bridge.JsBridge) shadowOf(index).getJavascriptInterface("meta");
        bridge.transHtml(index.getUrl(), "目录", "<html><body><a href='/book/1.html'>第1章</a></body></html>");
        WebHost.idle(0);
        // The catalogue action starts CatalogActivity with a BookInfo under the "key" extra. It
        // carries the URL of the page the links came from.
        android.content.Intent catalogue = shadowOf(browser).getNextStartedActivity();
        assertEquals(cn.zalnevik.activity.reader.CatalogActivity.class.getName(), catalogue.getComponent().getClassName());
        assertEquals("https://pics.example/book/index.html",
                ((cn.zalnevik.model.BookInfo) catalogue.getSerializableExtra("key")).getUrl());
    }

    @Test
    public void videoLinksAreSniffedListedWithTheirLengthPlayedAndCopied() throws Exception {
        cn.zalnevik.download.TestFileServer server = new cn.zalnevik.download.TestFileServer();
        try {
            // The server serves 12345 zero bytes as video/mp4. That size is the length the link
            // list must report.
            String video = server.put("/v/clip.mp4", "video/mp4", new byte[12345]);
            cn.zalnevik.h.settings.AppSettings.getInstance().setSniffer(true);
            cn.zalnevik.model.prefs.AppState.setPendingUrl(null);
            BrowseActivity browser = browserOn(server.url("/watch.html"));
            NestedWebView page = WebHost.page(browser);
            WebHost.loaded(page, "Watch");
            // Sniffing sees media through intercepted requests; the returned response is not used
            // here.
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
            // The length is filled in asynchronously, from the server's answer, into the link's
            // ReadProgress position. This waits until it reads 12345.
            WebHost.await(() -> ((cn.zalnevik.model.ReadProgress) list.getAdapter().getItem(0)).getPosition() == 12345);
            android.view.View row = list.getAdapter().getView(0, null, list);
            // 12345 bytes divided by 1024 is about 12.06 KB, shown with one decimal as 12.1K.
            assertEquals("12.1K", ((TextView) row.findViewById(R.id.tv_time)).getText().toString());
            row.findViewById(R.id.iv).performClick();                              // copy
            assertEquals(video, ((android.content.ClipboardManager) browser.getSystemService(android.content.Context.CLIPBOARD_SERVICE))
                    .getPrimaryClip().getItemAt(0).getText().toString());
            row.findViewById(R.id.iv_open).performClick();                         // play
            assertEquals(video, shadowOf(browser).getNextStartedActivity().getDataString());
            android.content.pm.PackageInfo player = new android.content.pm.PackageInfo();
            player.packageName = "com.example.player";
            // The player package is installed first, so the player setting names an app the
            // package manager knows. The play intent is then addressed to that package.
            shadowOf(browser.getPackageManager()).installPackage(player);
            cn.zalnevik.h.settings.AppSettings.getInstance().setPlayer("com.example.player");   // the external player from settings
            row.findViewById(R.id.iv_open).performClick();
            assertEquals("com.example.player", shadowOf(browser).getNextStartedActivity().getPackage());
            // After playing, either the link panel has closed or its shadow overlay is no longer
            // visible.
            assertTrue(!browser.downloadPanel.isShowing() || !browser.shadowView.isVisibleState());
        } finally {
            server.stop();
        }
    }

    @Test
    public void sniffingALinkWhoseServerNeverAnswersEndsWithTheNoMediaHint() throws Exception {
        // Port 0 picks a free port. The socket accepts connections into its backlog but never
        // reads or replies, so a request to it stalls.
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0)) {     // takes connections, never answers
            String stalled = "http://127.0.0.1:" + silent.getLocalPort() + "/stream";
            BrowseActivity browser = browserOn("http://www.news.example/watch.html");
            NestedWebView page = WebHost.page(browser);
            page.getWebViewClient().onPageStarted(page, page.getUrl(), null);
            WebHost.loaded(page, "Watch");
            // The stalled URL is sniffed and the page reports no media of its own. The browser
            // gives up within await's 60 s and shows the no-media toast.
            page.getWebViewClient().shouldInterceptRequest(page, stalled);
            ((cn.zalnevik.bridge.JsBridge) shadowOf(page).getJavascriptInterface("meta"))
                    .transMedia(page.getUrl(), "Watch", "<html><body></body></html>", "");
            WebHost.await(() -> org.robolectric.shadows.ShadowToast.getLatestToast() != null);
            assertEquals(browser.getString(R.string.no_media_found), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void userScriptsRunOnTheirPagesAndPageRulesServePages() throws Exception {
        // getInstance starts each DAO's loader, and awaitLoaders blocks until both have finished
        // before rows are saved.
        cn.zalnevik.dao.ScriptDao.getInstance();
        cn.zalnevik.dao.ResourceDao.getInstance();
        Singletons.awaitLoaders(cn.zalnevik.dao.ScriptDao.class, cn.zalnevik.dao.ResourceDao.class);
        cn.zalnevik.webapp.model.ResourceEntry code = new cn.zalnevik.webapp.model.ResourceEntry(7);
        code.url = "https://scripts.example/user.js";
        code.name = "user.js";
        code.mimeType = "text/javascript";
        code.encoding = "UTF-8";
        code.enabled = true;
        cn.zalnevik.dao.ResourceDao.getInstance().saveResource(code);
        // The script body is written at the cache path for its URL, so it is read from disk and
        // not fetched.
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
        // The title callback evaluates the user script's body on the matching page.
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
        // scriptsLoaded is set once the last listed script has finished.
        assertTrue(browser.scriptsLoaded);
        // a built-in page rule (assets/html.json) serves meta:bookmark
        Singletons.awaitLoaders(cn.zalnevik.dao.HtmlRuleDao.class);
        browser.showToast("meta:bookmark");
        assertEquals("meta:bookmark", browser.currentUrl());
        // The built-in rule's generated HTML for meta:bookmark contains the getMarkAndDirArray
        // function.
        assertTrue(loadedHtml(WebHost.page(browser)).contains("getMarkAndDirArray"));
    }

    /** The system's part: hands the started service its commands. */
    private static void pump(org.robolectric.android.controller.ServiceController<cn.zalnevik.tts.SpeechService> service) {
        android.content.Intent started;
        // Robolectric records startService intents without delivering them, so the loop drains the
        // queue and hands each one to the built service.
        while ((started = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            service.get().onStartCommand(started, 0, 1);
        }
        WebHost.idle(0);
    }

    @Test
    public void speechReadsThePageStopsAndResumes() throws Exception {
        // Marks the Chinese locale as available, so the speech service's language check succeeds.
        org.robolectric.shadows.ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.CHINA);
        org.robolectric.android.controller.ServiceController<cn.zalnevik.tts.SpeechService> service =
                org.robolectric.Robolectric.buildService(cn.zalnevik.tts.SpeechService.class).create();
        // Binding to SpeechService returns the binder of this built instance, so the activity and
        // pump talk to the same service.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(org.robolectric.RuntimeEnvironment.getApplication(), cn.zalnevik.tts.SpeechService.class),
                service.get().onBind(null));
        try {
            BrowseActivity browser = browserOn("https://novel.example/book/1.html");
            NestedWebView page = WebHost.page(browser);
            new cn.zalnevik.browser.widget.MenuItemView(browser, 25, browser).performClick();     // speak
            // Starting speech evaluates exactly the shared start script in the page.
            assertEquals(cn.zalnevik.h.script.SpeechScripts.getInstance().startSpeechScript(), shadowOf(page).getLastEvaluatedJavascript());
            cn.zalnevik.bridge.JsBridge bridge = (cn.zalnevik.bridge.JsBridge) shadowOf(page).getJavascriptInterface("meta");
            bridge.startSpeech("第一句话。第二句话。");                                             // the page hands over its text
            pump(service);
            org.robolectric.shadows.ShadowTextToSpeech tts = shadowOf(org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance());
            // The shadow engine never initialises on its own, so success is reported by hand
            // before anything is spoken.
            tts.getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
            WebHost.idle(0);
            assertTrue(tts.getSpokenTextList().get(0).startsWith("第一句话"));
            cn.zalnevik.tts.SpeechService.pauseSpeech(browser);                                   // paused (e.g. from the notification)
            pump(service);
            // After a pause speechMode is 2; a new startSpeech call resumes it and sets speechMode
            // to 1.
            assertEquals(2, browser.speechMode);
            bridge.startSpeech("第一句话。第二句话。");                                             // speaking again resumes
            pump(service);
            assertEquals(1, browser.speechMode);
            ((android.view.ViewGroup) browser.toolBar.findViewById(R.id.nav_button_container)).getChildAt(1).performClick();   // stop
            pump(service);
            assertTrue(tts.isStopped());
            // Stopping speech also turns volume-key paging off.
            assertTrue(!cn.zalnevik.model.prefs.AppState.isVolumeKeyPaging());
        } finally {
            service.destroy();
        }
    }

    @Test
    public void perSiteSettingsReachThePage() throws Exception {
        java.util.List<cn.zalnevik.model.CacheKey> agents = cn.zalnevik.dao.UserAgentDao.getInstance().getAgents(true);
        // The last agent in the list is stored by its hash, under host ua.example and key
        // user_agent.
        cn.zalnevik.model.CacheKey agent = agents.get(agents.size() - 1);
        cn.zalnevik.dao.StorageDao.getInstance().saveInt("ua.example", "user_agent", agent.hash);   // host settings: its UA
        cn.zalnevik.h.settings.BrowserSettings.getInstance().setNoImage(true);
        android.net.ConnectivityManager net = (android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The active network is made a connected mobile one, so the no-image setting applies to
        // the page.
        shadowOf(net).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_MOBILE, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        BrowseActivity browser = browserOn("https://ua.example/page");
        NestedWebView page = WebHost.page(browser);
        // The page's user agent string is the one looked up from the stored hash, with an empty
        // default.
        assertEquals(cn.zalnevik.dao.UserAgentDao.getInstance().getAgentOrDefault(agent.hash, ""), page.getSettings().getUserAgentString());
        assertTrue(!page.getSettings().getLoadsImagesAutomatically());              // no images on mobile data
        // The cookie switch changes after the page was set up. It takes effect only when the next
        // URL loads.
        cn.zalnevik.h.settings.SitePermissions.getInstance().setAcceptCookie(false);   // cookies off: the next page takes it
        browser.showToast("https://ua.example/next");
        assertTrue(!android.webkit.CookieManager.getInstance().acceptCookie());
        page = WebHost.page(browser);
        // A Home key press turns JavaScript off in the current page, and onResume turns it back
        // on.
        browser.onKeyDown(android.view.KeyEvent.KEYCODE_HOME, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_HOME));
        assertTrue(!page.getSettings().getJavaScriptEnabled());                     // JavaScript stops while the app leaves
        browser.onResume();
        assertTrue(page.getSettings().getJavaScriptEnabled());
        // the geolocation prompt
        final boolean[] allowed = {false};
        page.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://ua.example/",
                (origin, allow, retain) -> allowed[0] = allow);
        android.app.AlertDialog prompt = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(browser.getString(R.string.geolocation_prompt), shadowOf(prompt).getMessage().toString());
        // The positive button passes allow=true to the geolocation callback once idle runs the
        // dialog's work.
        prompt.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        WebHost.idle(0);
        assertTrue(allowed[0]);
        // an SSL error asks before going on when the site setting says so
        cn.zalnevik.h.settings.SitePermissions.getInstance().setSslDialog(true);
        final String[] decision = {null};
        // The guards keep only the first decision, so a later call cannot overwrite it. A null
        // SslError is passed as the error.
        page.getWebViewClient().onReceivedSslError(page, new android.webkit.SslErrorHandler() {
            @Override public void proceed() { if (decision[0] == null) decision[0] = "proceed"; }
            @Override public void cancel() { if (decision[0] == null) decision[0] = "cancel"; }
        }, null);
        // With the SSL dialog setting on, the confirm button in the dialog makes the client call
        // proceed.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.edit_confirm_button).performClick();
        assertEquals("proceed", decision[0]);
    }
}
