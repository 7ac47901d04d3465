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
}
