/*
 * Checks the browser's long-press menus for each page kind and each hit-test type by tapping one
 * item and checking its effect: a started intent, the clipboard, the last evaluated JavaScript,
 * stored bookmarks, history, or a file on disk. ShadowPressWebView takes the page title, link and
 * link text from static fields, so setUp clears the title and each press sets the link and text.
 * open switches the page kind by setting the title and reporting a load. press gives the WebView a
 * hit-test result, fires its long-click listener, waits for the popup and picks an item.
 */
package cn.zalnevik.browser.listener;

import static android.webkit.WebView.HitTestResult.IMAGE_TYPE;
import static android.webkit.WebView.HitTestResult.SRC_ANCHOR_TYPE;
import static android.webkit.WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE;
import static android.webkit.WebView.HitTestResult.UNKNOWN_TYPE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import cn.zalnevik.R;
import cn.zalnevik.Singletons;
import cn.zalnevik.activity.browser.BrowseActivity;
import cn.zalnevik.activity.browser.WebHost;
import cn.zalnevik.bridge.NestedWebView;
import cn.zalnevik.browser.ShadowPressWebView;
import cn.zalnevik.browser.manager.BookmarkManager;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.util.ReportUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

/** Long-press menus on each kind of page and node: each item does what its label says. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPressWebView.class)
public class LongPressMenusTest {
    /**
     * The browser activity built in setUp; WebHost.page(browser) returns its current page.
     */
    private BrowseActivity browser;

    @Before
    public void setUp() {
        Singletons.resetData();
        // The title is a static field on the shadow and would otherwise carry over from the
        // previous test.
        ShadowPressWebView.title = null;
        browser = WebHost.browser("http://example.com/a");
        WebHost.loaded(WebHost.page(browser), "A");
    }

    private void open(String url, String title) {
        browser.showToast(url);
        // The title is set before the load is reported, so the menus are chosen for that page kind
        // (history, bookmarks, resources, video, documents).
        ShadowPressWebView.title = title;
        WebHost.loaded(WebHost.page(browser), title);
    }

    /** Long press on a node of this type, then tap the menu item `item`. */
    private void press(int type, String link, int item) {
        NestedWebView page = WebHost.page(browser);
        // The hit-test type and link decide which menu the long press opens; href and text are the
        // node details the shadow reports.
        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(type, link));
        ShadowPressWebView.href = link;
        ShadowPressWebView.text = "Link text\nsecond line";
        shadowOf(page).getOnLongClickListener().onLongClick(page);
        // Waits 500 ms of WebHost time so the popup is showing before item is picked.
        WebHost.idle(500);
        WebHost.pickPopup(item);
    }

    private static boolean history(String url) {
        // Matches on getChapterName, which holds the url in the records ReportUtils.loadHistory
        // returns.
        for (cn.zalnevik.model.Bookmark b : ReportUtils.loadHistory()) {
            if (url.equals(b.getChapterName())) {
                return true;
            }
        }
        return false;
    }

    private String lastScript() {
        return shadowOf(WebHost.page(browser)).getLastEvaluatedJavascript();
    }

    private String clip() {
        // Reads the first item of the primary clip, which fails if nothing has been copied.
        return ((ClipboardManager) browser.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void pageLinkImageAndImageLinkMenus() {
        press(UNKNOWN_TYPE, null, 1);                                  // page: share the address
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(browser).getNextStartedActivity().getAction());
        press(UNKNOWN_TYPE, null, 2);                                  // page: hide the element
        assertTrue(lastScript().contains("meta.addHide(location.hostname,s)"));
        press(SRC_ANCHOR_TYPE, "http://example.com/l", 2);            // link: copy
        assertEquals("http://example.com/l", clip());
        press(SRC_ANCHOR_TYPE, "http://example.com/l", 4);            // link: hide the element
        // The hide-element script for a link ends by calling its function with the link itself.
        assertTrue(lastScript().contains("})('http://example.com/l');"));
        press(IMAGE_TYPE, "http://example.com/i.png", 2);             // image: copy its address
        assertEquals("http://example.com/i.png", clip());
        press(SRC_IMAGE_ANCHOR_TYPE, "http://example.com/i.png", 3);  // image link: extract the image under a tap
        assertTrue(lastScript().contains("meta_tap_style"));
        press(SRC_IMAGE_ANCHOR_TYPE, "http://example.com/i.png", 0);  // image link: open the link in a new window
        // Opening in a new window makes the new page current, so its url is the pressed link.
        assertEquals("http://example.com/i.png", WebHost.page(browser).getUrl());
    }

    @Test
    public void historyBookmarkAndFolderMenus() throws Exception {
        open("meta:history", "最近访问");
        press(SRC_ANCHOR_TYPE, "http://example.com/a", 3);            // history: add a bookmark
        // Waits for BookmarkManager's background write; the title is only the first line of the
        // two-line link text.
        Singletons.awaitLoaders(BookmarkManager.class);
        assertEquals("Link text", BookmarkManager.getInstance().listEntries("").get(0).getBookTitle());
        press(SRC_ANCHOR_TYPE, "http://example.com/a", 5);            // history: delete the record
        assertFalse(history("http://example.com/a"));
        assertEquals("deleteUrl('http://example.com/a');", lastScript());

        open("meta:bookmark", "书签");
        press(SRC_ANCHOR_TYPE, "http://example.com/a", 6);            // bookmark: delete (the page asks and deletes)
        // The url inside the script is JSON-escaped, so its slashes appear as \/.
        assertTrue(lastScript().contains("metax.URL=\"bookmark:remove?url=http:\\/\\/example.com\\/a\";bookmarkAction(metax.URL);"));
        press(SRC_ANCHOR_TYPE, "meta:bookmark/Read", 4);              // folder: rename
        assertTrue(lastScript().contains("metax.URL=\"bookmark:renamedir?url=meta:bookmark\\/Read\""));
        press(SRC_ANCHOR_TYPE, "meta:bookmark/Read", 2);              // folder: save to the home page
        // Saving to the home page runs on SiteSaver's loader, which must finish before the colored
        // entry is read.
        Singletons.awaitLoaders(cn.zalnevik.browser.controller.SiteSaver.class);
        assertEquals("Link text", BookmarkManager.getInstance().getColoredEntry("meta:bookmark/Read").getBookTitle());
    }

    @Test
    public void fileResourceDownloadAndDocumentMenus() throws Exception {
        open("http://example.com/r", "资源：all");
        press(SRC_ANCHOR_TYPE, "http://cdn.example/x.js", 4);        // resource: block the host
        assertEquals("filteHost('http://cdn.example/x.js');", lastScript());
        press(SRC_ANCHOR_TYPE, "http://cdn.example/x.js", 3);        // resource: cache the file
        assertEquals("cacheUrl('http://cdn.example/x.js');", lastScript());

        // A real file in the download dir, so the delete item can be checked on disk.
        File file = new File(StoragePaths.downloadDir, "clip.mp4");
        file.getParentFile().mkdirs();
        file.createNewFile();
        open("meta:video", "视频");
        press(SRC_ANCHOR_TYPE, "file://" + file.getPath(), 4);        // download: rename
        // Rename opens a dialog whose title is the catalog_file_rename string.
        assertEquals(browser.getString(R.string.catalog_file_rename),
                ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.edit_title)).getText().toString());
        press(SRC_ANCHOR_TYPE, "file://" + file.getPath(), 5);        // download: delete the file
        assertFalse(file.exists());

        open("meta:document", "文档");
        press(SRC_ANCHOR_TYPE, "file:///sdcard/download/b.txt", 5);  // document: delete (the page asks, then meta.deleteTask)
        assertEquals("deleteTask('file:///sdcard/download/b.txt');", lastScript());
    }
}
