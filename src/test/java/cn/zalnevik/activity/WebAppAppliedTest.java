/*
 * Checks that the browser applies an enabled web app end to end. Its html rule supplies the page
 * for a matching URL, its script resource is served through the page's WebViewClient and evaluated
 * once the title arrives, and after the app is disabled the script is no longer served. resource()
 * stores a resource entry for app 60 and writes its text to the cache file for that URL. served()
 * calls the client's request interception directly and reads back the body.
 */
package cn.zalnevik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.webkit.WebResourceResponse;

import cn.zalnevik.Singletons;
import cn.zalnevik.activity.browser.BrowseActivity;
import cn.zalnevik.activity.browser.WebHost;
import cn.zalnevik.bridge.NestedWebView;
import cn.zalnevik.dao.HtmlRuleDao;
import cn.zalnevik.dao.ResourceDao;
import cn.zalnevik.dao.ScriptDao;
import cn.zalnevik.dao.WebAppDao;
import cn.zalnevik.util.CachePaths;
import cn.zalnevik.util.StreamUtils;
import cn.zalnevik.webapp.model.ResourceEntry;
import cn.zalnevik.webapp.model.UrlRule;
import cn.zalnevik.webapp.model.WebAppEntry;
import cn.zalnevik.webapp.model.WebAppInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The browser applies an enabled web app: its html rule serves a matching page, its script runs
 * there, and its resources are served at their urls.
 */
@RunWith(RobolectricTestRunner.class)
public class WebAppAppliedTest {

    @Before
    public void setUp() {
        Singletons.resetData();
        // Granted before the browser is built, so storage checks on the way to the cached resource
        // files find it already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static void resource(String url, String mime, String text) throws Exception {
        // The entry is tied to app id 60, the id of the app the test saves.
        ResourceEntry res = new ResourceEntry(60);
        res.url = url;
        res.name = "";
        res.mimeType = mime;
        res.encoding = "utf-8";
        ResourceDao.getInstance().saveResource(res);
        // The text is written where CachePaths maps the URL, which is where the stored resource is
        // served from; parent folders are created first.
        File file = new File(CachePaths.cachePathFor(url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String served(NestedWebView page, String url) {
        // Intercepts the request directly. A null response or null body gives null, and otherwise
        // the body is decoded as text.
        WebResourceResponse response = page.getWebViewClient().shouldInterceptRequest(page, url);
        return response == null || response.getData() == null ? null : StreamUtils.readStreamText(response.getData());
    }

    @Test
    public void anEnabledAppServesItsPageScriptAndResources() throws Exception {
        // the stores load their caches in the background when first used, as at the program's start
        HtmlRuleDao.getInstance();
        ResourceDao.getInstance();
        ScriptDao.getInstance();
        // Waits for all three loaders to finish before any rule is saved, so the saves are made
        // after the background loads rather than while they run.
        Singletons.awaitLoaders(ResourceDao.class, ScriptDao.class, HtmlRuleDao.class);
        // Id 60 and enabled true; the later disable step flips the same object and writes it back.
        WebAppInfo app = new WebAppInfo(60, 3, 1, true, "apps.example", "App60", "", "", "me", "", true, true, false);
        WebAppDao.getInstance().saveWebApp(app);
        resource("file:///meta_res/60.html", "text/html", "<h1>应用页面</h1>");
        resource("file:///meta_res/60.js", "text/javascript", "window.applied=1;");
        WebAppEntry page = new WebAppEntry(60);
        page.pattern = "http://apps.example/*";
        page.name = "apps.example";
        page.script = "file:///meta_res/60.html";
        page.description = page.remark = "";
        HtmlRuleDao.getInstance().saveRule(page);
        UrlRule script = new UrlRule(60);
        script.name = "apps.example";
        script.pattern = "*";
        script.url = "file:///meta_res/60.js";
        script.type = 1;
        script.description = script.remark = "";
        ScriptDao.getInstance().saveRule(script);

        // The start URL falls under the html rule's pattern, so the page must be loaded from the
        // rule's html via loadDataWithBaseURL rather than from the network.
        BrowseActivity browser = WebHost.browser("http://apps.example/start");
        NestedWebView view = WebHost.page(browser);
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("应用页面"));
        assertEquals("window.applied=1;", served(view, "file:///meta_res/60.js"));
        // the page's title arrives: the scripts of matching rules run with the title script
        view.getWebChromeClient().onReceivedTitle(view, "App60");
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("window.applied=1;"));

        // After the disable is stored the loaders are awaited again. The check is only that the
        // script text is no longer returned, so a null response also passes.
        app.enabled = false;
        WebAppDao.getInstance().updateWebApp(app);
        Singletons.awaitLoaders(ResourceDao.class, ScriptDao.class, HtmlRuleDao.class);
        assertNotEquals("window.applied=1;", served(view, "file:///meta_res/60.js"));
    }
}
