/*
 * Checks every row of the address bar's popup menu on an ordinary web page, and two rows on the
 * document list at meta:document, by asserting the effect of each: a home-page entry, a pinned
 * launcher shortcut, host flags in AdFilter, started activities and scripts evaluated on the page.
 * Rows are picked by index, and the same index leads to different actions on the two pages. Rows
 * whose work runs in the background are followed by a wait on SiteSaver's loaders or by a polling
 * loop.
 */
package cn.zalnevik.browser.view;

import cn.zalnevik.HttpProxy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.widget.ListView;

import cn.zalnevik.R;
import cn.zalnevik.Singletons;
import cn.zalnevik.activity.HostSettingActivity;
import cn.zalnevik.activity.browser.BrowseActivity;
import cn.zalnevik.activity.browser.ShadowHostWebView;
import cn.zalnevik.activity.browser.WebHost;
import cn.zalnevik.activity.reader.AddActivity;
import cn.zalnevik.backup.AdFilter;
import cn.zalnevik.browser.Views;
import cn.zalnevik.browser.controller.SiteSaver;
import cn.zalnevik.browser.manager.BookmarkManager;
import cn.zalnevik.dao.ResourceDao;
import cn.zalnevik.dao.ScriptDao;
import cn.zalnevik.util.CachePaths;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.webapp.model.ResourceEntry;
import cn.zalnevik.webapp.model.UrlRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The address bar's menus on a web page and on the document list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHostWebView.class)
public class PageMenusTest {
    private BrowseActivity browser;

    @Before
    public void setUp() {
        // Resets stored data so the home-page entries and host flags checked below start empty.
        Singletons.resetData();
        HttpProxy.use(1); // no icon server: the shortcut gets a letter tile
        browser = WebHost.browser("http://example.com/a");
        WebHost.loaded(WebHost.page(browser), "Page A");
    }

    @After
    public void tearDown() {
        // Undoes the HttpProxy.use(1) from setUp after each test.
        HttpProxy.clear();
    }

    private void menu(int item) {
        Views.find(browser, AddressBar2.class).findViewById(R.id.iv_action_icon_address).performClick();
        WebHost.pickPopup(item);
    }

    private String lastScript() {
        return shadowOf(WebHost.page(browser)).getLastEvaluatedJavascript();
    }


    @Test
    public void webPageMenu() throws Exception {
        menu(0);                                                         // save to the home page
        // Saving goes through SiteSaver's loaders; the entry is only readable after they finish.
        Singletons.awaitLoaders(SiteSaver.class);
        assertEquals("Page A", BookmarkManager.getInstance().getColoredEntry("http://example.com/a").getBookTitle());
        menu(1);                                                         // desktop shortcut: first a guide to the permission
        // The first shortcut attempt opens a guide dialog; confirming it starts the app-details
        // screen of system settings.
        ShadowDialog.getLatestDialog().findViewById(R.id.edit_confirm_button).performClick();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(browser).getNextStartedActivity().getAction());
        // The second attempt goes on to pin the shortcut.
        menu(1);
        ShortcutManager shortcuts = browser.getSystemService(ShortcutManager.class);
        // Polls up to 2400 times at 25 ms, about a minute, running the main looper between checks,
        // until a pinned shortcut appears.
        for (int i = 0; i < 2400 && shortcuts.getPinnedShortcuts().isEmpty(); i++) {
            Thread.sleep(25); // the icon is looked for in the background first
            WebHost.idle(0);
        }
        ShortcutInfo pinned = shortcuts.getPinnedShortcuts().get(0);
        assertEquals("Page A", pinned.getShortLabel());
        // The shortcut's intent reopens the page's URL in BrowseActivity.
        assertEquals("http://example.com/a", pinned.getIntent().getDataString());
        assertEquals(BrowseActivity.class.getName(), pinned.getIntent().getComponent().getClassName());

        menu(2);                                                         // trust the host
        // Both host flags are keyed by the bare host example.com, not by the page URL.
        assertTrue(AdFilter.getInstance().isTrustedHost("example.com"));
        menu(3);                                                         // force-block the host
        assertTrue(AdFilter.getInstance().isForceBlocked("example.com"));
        menu(4);                                                         // host settings
        Intent host = shadowOf(browser).getNextStartedActivity();
        assertEquals(HostSettingActivity.class.getName(), host.getComponent().getClassName());
        // The host is passed to the settings screen in the extra "key".
        assertEquals("example.com", host.getStringExtra("key"));
        menu(5);                                                         // the page's resources
        // Rows 5 and 6 act by evaluating scripts on the page: one hands its resources to
        // metaShowResources, the other reads the page's outerHTML for metaCode.
        assertTrue(lastScript().contains("metaShowResources(["));
        menu(6);                                                         // source
        assertTrue(lastScript().contains("metaCode") && lastScript().contains("outerHTML"));

        // A user-script rule for example.com, its resource record and its body are stored
        // directly, so the script list opened by row 7 has an entry to pick.
        UrlRule rule = new UrlRule(7, 0, "example.com", "*", "http://webapp.example/hi.js", "Say hi", "", 2, true);
        ScriptDao.getInstance().saveRule(rule);
        ResourceEntry js = new ResourceEntry(0);
        js.url = rule.url;
        js.name = "hi.js";
        js.mimeType = "application/javascript";
        js.encoding = "utf-8";
        js.enabled = true;
        ResourceDao.getInstance().saveResource(js);
        // The body is written at the cache path derived from the rule's URL; the assertion below
        // expects exactly this text to be evaluated.
        FileUtils.writeTextSafe(CachePaths.cachePathFor(rule.url), "document.title='hi';");
        menu(7);                                                         // user scripts: pick one, it runs
        ListView scripts = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        // Tapping the first row runs the script on the page; the whole last script is compared, so
        // nothing may be wrapped around it.
        scripts.performItemClick(null, 0, 0);
        assertEquals("document.title='hi';", lastScript());
    }

    @Test
    public void documentListMenu() throws Exception {
        // Opens the document list the way the other tests open pages, then reports it loaded with
        // the title 文档.
        browser.showToast("meta:document");
        WebHost.loaded(WebHost.page(browser), "文档");
        // On this page row 1 starts AddActivity, where on a web page it starts the shortcut step.
        menu(1);                                                         // add a book
        assertEquals(AddActivity.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
        menu(0);                                                         // save the list to the home page
        Singletons.awaitLoaders(SiteSaver.class);
        // The list page is saved under its meta:document address with the loaded title.
        assertEquals("文档", BookmarkManager.getInstance().getColoredEntry("meta:document").getBookTitle());
    }
}
