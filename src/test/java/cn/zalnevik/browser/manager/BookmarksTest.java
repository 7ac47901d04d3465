package cn.zalnevik.browser.manager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import cn.zalnevik.R;
import cn.zalnevik.Singletons;
import cn.zalnevik.activity.browser.BrowseActivity;
import cn.zalnevik.activity.browser.ShadowHostWebView;
import cn.zalnevik.activity.browser.WebHost;
import cn.zalnevik.bridge.JsBridge;
import cn.zalnevik.bridge.NestedWebView;
import cn.zalnevik.browser.Views;
import cn.zalnevik.browser.view.AddressBar2;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.model.Bookmark;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

/** Bookmarks: add the current page, the bookmarks page and its menus, folders, move, rename, sort, delete, clear. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHostWebView.class)
public class BookmarksTest {
    private BrowseActivity browser;

    @Before
    public void setUp() {
        // Clears stored data so each test begins with no bookmarks; the first assertion reads
        // entry 0 of the root folder and depends on this.
        Singletons.resetData();
        browser = WebHost.browser("http://example.com/a");
        WebHost.loaded(WebHost.page(browser), "Page A");
    }

    /**
     * Joins the titles of one folder's entries in stored order; an entry whose chapter index is 5
     * gets a trailing slash, and in the assertions these are the folders, e.g. folder 新闻 with
     * pages Page A and Page B gives "新闻/ Page A Page B".
     */
    private String titles(String folder) {
        StringBuilder sb = new StringBuilder();
        for (Bookmark b : BookmarkManager.getInstance().listEntries(folder)) {
            sb.append(b.getBookTitle()).append(b.getChapterIndex() == 5 ? "/" : "").append(' ');
        }
        return sb.toString().trim();
    }

    /**
     * Hands the URL to browser.showToast, then reports the page loaded with the given title, which
     * is how these tests move to another page.
     */
    private void open(String url, String title) {
        browser.showToast(url);
        WebHost.loaded(WebHost.page(browser), title);
    }

    private void menu(int item) {
        Views.find(browser, AddressBar2.class).findViewById(R.id.iv_action_icon_address).performClick();
        WebHost.pickPopup(item);
    }

    /**
     * Menu rows aimed at the page's own code are checked through this, the last script the page
     * was told to evaluate.
     */
    private String lastScript() {
        return shadowOf(WebHost.page(browser)).getLastEvaluatedJavascript();
    }

    @Test
    public void addPageFoldersSortDeleteClear() throws Exception {
        browser.showFindBar(); // menu grid "add bookmark" (Robolectric's WebView keeps no title: the URL stands for it)
        // Adding runs on BookmarkManager's loaders; waiting for them before listing avoids reading
        // an empty root.
        Singletons.awaitLoaders(BookmarkManager.class);
        // The root folder is named by the empty string, and the page URL is stored as the entry's
        // chapter name.
        assertEquals("http://example.com/a", BookmarkManager.getInstance().listEntries("").get(0).getChapterName());

        open("meta:bookmark", "书签");
        NestedWebView page = WebHost.page(browser);
        // The bookmarks page is HTML loaded with a base URL; its script asks the bridge for the
        // list with the page's own address.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("meta.getMarkAndDirArray(page)"));
        JsBridge meta = (JsBridge) shadowOf(page).getJavascriptInterface("meta");
        // Called the way the page calls it, the bridge answers a JSON array whose first object is
        // the bookmark just added.
        assertEquals("http://example.com/a", new JSONArray(meta.getMarkAndDirArray("meta:bookmark")).getJSONObject(0).getString("url"));

        // edit: the page's editmark action stores the new title under the entry's time
        long time = BookmarkManager.getInstance().listEntries("").get(0).getCreateTime();
        meta.putMarkOrDir("http://example.com/a", "Page A", "", time);
        // the page menu's "new folder" runs the page's action; the page then calls the bridge
        menu(3);
        // The menu row does not touch storage itself: it only evaluates this call in the page, so
        // the test then makes the bridge call the page would make.
        assertTrue(lastScript().contains("metax.URL=\"bookmark:adddir\";bookmarkAction(metax.URL);"));
        // A folder is stored as an entry whose URL is meta:bookmark/ followed by the encoded name;
        // Page B gets time 1, yet the expected order is folder, Page A, Page B.
        meta.putMarkOrDir("meta:bookmark/" + Uri.encode("新闻"), "新闻", "", System.currentTimeMillis());
        meta.putMarkOrDir("http://example.com/b", "Page B", "", 1);
        assertEquals("新闻/ Page A Page B", titles(""));
        // move, sort (the page passes the list last-first), rename the folder, delete
        meta.putMarkOrDir("http://example.com/a", "Page A", "新闻", 2);
        assertEquals("Page A", titles("meta:bookmark/" + Uri.encode("新闻")));
        // Given the array [新闻, Page B], the stored order becomes Page B then 新闻/, the reverse of
        // the array.
        meta.updateMarkAndDirArray("[{\"url\":\"meta:bookmark/" + Uri.encode("新闻") + "\"},{\"url\":\"http://example.com/b\"}]");
        assertEquals("Page B 新闻/", titles(""));
        meta.renameDir("meta:bookmark/" + Uri.encode("新闻"), "Read");
        // After the rename the folder is listed by its bare new name, where at the earlier check
        // it was listed by its meta:bookmark/ URL, and Page A moves with it.
        assertEquals("Page A", titles("Read"));
        meta.removeMarkOrDir("http://example.com/b");
        assertEquals("Read/", titles(""));

        // inside a folder the favourites menu adds a bookmark there
        open("meta:bookmark/Read", "Read");
        // On a folder page, row 0 opens the add dialog, and the new entry goes into the folder
        // being shown.
        menu(0);
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.edit_first_input)).setText("Page C");
        ((EditText) add.findViewById(R.id.edit_second_input)).setText("example.com/c");
        add.findViewById(R.id.edit_confirm_button).performClick();
        Singletons.awaitLoaders(BookmarkManager.class);
        // The new entry comes first, ahead of Page A, which was moved in earlier.
        assertEquals("Page C Page A", titles("Read"));
        assertTrue(lastScript().startsWith("addMark('http://example.com/c','Page C')"));

        // clear, from the bookmarks page menu
        open("meta:bookmark", "书签");
        // Row 5 on the bookmarks page asks for confirmation; nothing is removed until the confirm
        // button is pressed and the loaders finish.
        menu(5);
        ShadowDialog.getLatestDialog().findViewById(R.id.edit_confirm_button).performClick();
        Singletons.awaitLoaders(BookmarkManager.class);
        // An empty folder yields an empty listing, which trims to the empty string.
        assertEquals("", titles(""));
    }

    @Test
    public void exportThenImportNetscapeHtml() throws Exception {
        // A root page, a folder Work and a page inside Work are added straight through
        // BookmarkManager, with times 1, 2 and 3.
        BookmarkManager.getInstance().addEntryByType("http://example.com/top", "Top", "", 1);
        BookmarkManager.getInstance().addBookmarkAt("Work", 2);
        BookmarkManager.getInstance().addEntryByType("http://example.com/w", "In work", "Work", 3);
        open("meta:bookmark", "书签");
        // Exactly one .html file is expected in the backup folder right after the tap, with no
        // wait.
        menu(1); // export
        File[] files = new File(StoragePaths.backupDir).listFiles((d, n) -> n.endsWith(".html"));
        assertEquals(1, files.length);

        // Clearing first means the two root entries checked later can only come from the import.
        BookmarkManager.getInstance().clearAllEntries();
        menu(0); // import: the picker, then its result comes back to the browser
        // The import row starts a chooser for a result; the test answers it with the exported
        // file's URI, as a file picker would.
        Intent chooser = shadowOf(browser).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(browser).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(files[0])));
        // Polls up to 1200 times at 50 ms, about a minute, until the root holds two entries;
        // WebHost.idle(0) lets main-thread work run between checks.
        for (int i = 0; i < 1200 && BookmarkManager.getInstance().listEntries("").size() < 2; i++) {
            Thread.sleep(50); // the import runs in an AsyncTask
            WebHost.idle(0);
        }
        // The structure survives the round trip: Work is listed before Top, and its page is back
        // inside it.
        assertEquals("Work/ Top", titles(""));
        assertEquals("In work", titles("Work"));
    }
}
