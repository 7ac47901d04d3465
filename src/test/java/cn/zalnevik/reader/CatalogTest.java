/*
 * Tests the web-book catalogue screen against a local site built by ReaderTestSupport. Setup adds
 * two pages for the full-catalogue case, starts the server, opens the catalogue on the book index
 * and hands the page to the screen's private WebView through deliverPage. Every later load follows
 * the same order: an action sets the WebView's last loaded URL, the test checks it, then delivers
 * the page. Each test gets a fresh server and screen, and the server is stopped afterwards.
 */
package cn.zalnevik.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.activity.TaskActivity;
import cn.zalnevik.activity.browser.ShowActivity;
import cn.zalnevik.activity.reader.CatalogActivity;
import cn.zalnevik.activity.reader.WebReadActivity;
import cn.zalnevik.bridge.NoImageWebView;
import cn.zalnevik.dao.CatalogDao;
import cn.zalnevik.dao.TaskDao;
import cn.zalnevik.reader.bean.ChapterInfo;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The catalogue of a web book, served by the test on 127.0.0.1. Its pages are parsed
 * across the "下一页" link; menus, selection, download as a task and reading a chapter.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    private HttpServer server;
    private CatalogActivity catalog;
    /**
     * The chapter list, whose last row is the footer that loads the next page.
     */
    private ListView list;

    @Before
    public void openCatalogue() throws Exception {
        ReaderTestSupport.resetSingletons();
        // By the counts asserted below, the site has 40 chapters, served 20 per catalogue page.
        Map<String, String> site = ReaderTestSupport.novelSite(40, 20);
        // A book page that lists its latest chapters and links to the full catalogue.
        StringBuilder latest = new StringBuilder("<html><body><div id='latest'><ul>");
        StringBuilder full = new StringBuilder("<html><body><div id='all'><ul>");
        for (int c = 1; c <= 40; c++) {
            String link = "<li><a href='/book/" + c + ".html'>" + ReaderTestSupport.webTitle(c) + "</a></li>";
            full.append(link);
            // Only chapters 29 to 40 go on the latest list, 12 rows, which is the 12 + 1 the
            // full-catalogue test expects.
            if (c > 28) {
                latest.append(link);
            }
        }
        // This link is what the screen offers to follow; the full-catalogue test checks it loads
        // /full/all.html.
        site.put("/full/index.html", latest.append("</ul></div><a href='/full/all.html'>查看完整目录</a></body></html>").toString());
        site.put("/full/all.html", full.append("</ul></div></body></html>").toString());
        server = ReaderTestSupport.serve(site);
        // Opened on the book index, the same URL bookId hashes.
        catalog = ReaderTestSupport.openCatalog(ReaderTestSupport.url(server, "/book/index.html"));
        ReaderTestSupport.deliverPage(webView(), "测试小说");
        list = catalog.findViewById(R.id.catalog_list_chapter);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private NoImageWebView webView() {
        // Read by reflection from the screen's private field.
        return ReaderTestSupport.field(catalog, "webView");
    }

    private int bookId() {
        // The hash of the book URL is the id under which the task and its chapters are stored.
        return ReaderTestSupport.url(server, "/book/index.html").hashCode();
    }

    private ChapterInfo row(int i) {
        return (ChapterInfo) list.getAdapter().getItem(i);
    }

    private void choose(int item) {
        ReaderTestSupport.choosePopupItem(item);
    }

    private void longPress(int position) {
        // Scrolls the row into view and lets layout run so getChildAt finds it; the child index is
        // the position minus the first visible one, e.g. position 10 with row 3 on top is child 7.
        list.setSelection(position);
        ReaderTestSupport.idle();
        android.view.View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // Calls the listener directly with the laid-out row, as a real long press would.
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
    }

    private String clipboard() {
        ClipboardManager cm = (ClipboardManager) catalog.getSystemService(Context.CLIPBOARD_SERVICE);
        // The first item of the primary clip holds the copied text.
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void parsesTheCatalogueAcrossTwoPages() throws Exception {
        assertEquals(20 + 1, list.getCount()); // 20 chapters and the footer
        // The footer loads the next page after the one-time auto-load question.
        list.performItemClick(null, 20, 20);
        // Confirms the auto-load question; the next page's URL should then be the one loaded.
        ShadowDialog.getLatestDialog().findViewById(R.id.edit_confirm_button).performClick();
        assertEquals(ReaderTestSupport.url(server, "/book/index_2.html"), shadowOf(webView()).getLastLoadedUrl());
        ReaderTestSupport.deliverPage(webView(), "测试小说");
        assertEquals(40 + 1, list.getCount());
        for (int i = 0; i < 40; i++) {
            assertEquals(ReaderTestSupport.webTitle(i + 1), row(i).getTitle());
            // Positions run from 0 across both pages, so chapter 21 sits at 20.
            assertEquals(i, row(i).getPosition());
        }
        // Every chapter is stored with its own URL (the url column is the chapter's pageRange).
        List<ChapterInfo> stored = CatalogDao.getInstance().getChaptersByBook(bookId());
        Set<String> urls = new HashSet<>();
        for (ChapterInfo chapter : stored) {
            urls.add(chapter.getPageRange());
        }
        // 40 distinct pageRange values, one per chapter across both pages.
        assertEquals(40, urls.size());
        assertTrue(urls.contains(ReaderTestSupport.url(server, "/book/40.html")));
        TextView footer = catalog.findViewById(R.id.footer_text);
        // With no further page the footer reports everything loaded.
        assertEquals(catalog.getString(R.string.desc_all_loaded), footer.getText().toString());
    }

    @Test
    public void menusSelectionAndDownload() throws Exception {
        String bookUrl = ReaderTestSupport.url(server, "/book/index.html");
        // More menu: reverse order, back, multi-select, open, copy.
        catalog.findViewById(R.id.catalog_button_more).performClick();
        // Item 0 toggles the order: chapter 20 first, then chapter 1 again on the second use.
        choose(0);
        assertEquals(ReaderTestSupport.webTitle(20), row(0).getTitle());
        catalog.findViewById(R.id.catalog_button_more).performClick();
        choose(0);
        assertEquals(ReaderTestSupport.webTitle(1), row(0).getTitle());
        catalog.findViewById(R.id.catalog_button_more).performClick();
        // Item 3 opens the book URL in ShowActivity.
        choose(3);
        Intent show = shadowOf(catalog).getNextStartedActivity();
        assertEquals(ShowActivity.class.getName(), show.getComponent().getClassName());
        assertEquals(bookUrl, show.getDataString());
        catalog.findViewById(R.id.catalog_button_more).performClick();
        // Item 4 copies the book URL.
        choose(4);
        assertEquals(bookUrl, clipboard());

        // A chapter's long-press menu: copy its URL, rename it, select from it to the end.
        longPress(4);
        // Position 4 is chapter 5; item 2 copies its URL.
        choose(2);
        assertEquals(ReaderTestSupport.url(server, "/book/5.html"), clipboard());
        longPress(4);
        // Item 1 renames the chapter; the new title shows at the same row.
        choose(1);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_first_input)).setText("楔子");
        ShadowDialog.getLatestDialog().findViewById(R.id.edit_confirm_button).performClick();
        assertEquals("楔子", row(4).getTitle());
        longPress(10);
        // Item 0 selects from position 10 to the end: chapters 11 to 20, 10 in all.
        choose(0);

        // Download the selected chapters (11..20) as a task.
        catalog.findViewById(R.id.catalog_button_middle).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.setting_confirm_button).performClick();
        // Lets the save and the hand-over to the task screen finish before checking.
        ReaderTestSupport.idle();
        // The saved task has type 3, and only the 10 selected chapters stay stored for the book.
        assertEquals(3, TaskDao.getInstance().getTask(bookId()).getType());
        assertEquals(10, CatalogDao.getInstance().getChaptersByBook(bookId()).size());
        Intent task = shadowOf(catalog).getNextStartedActivity();
        assertEquals(TaskActivity.class.getName(), task.getComponent().getClassName());
        // The screen closes after starting the task screen.
        assertTrue(catalog.isFinishing());
    }

    @Test
    public void refreshSelectAllNoneAndInvertThenRead() throws Exception {
        String bookUrl = ReaderTestSupport.url(server, "/book/index.html");
        // Refresh loads the catalogue again.
        catalog.findViewById(R.id.catalog_button_refresh).performClick();
        // Refresh reloads the book index itself, not a later page.
        assertEquals(bookUrl, shadowOf(webView()).getLastLoadedUrl());
        ReaderTestSupport.deliverPage(webView(), "测试小说");
        assertEquals(catalog.getString(R.string.msg_reload_finished), ShadowToast.getTextOfLatestToast());
        // After the reload chapter 1 is still first.
        assertEquals(ReaderTestSupport.webTitle(1), row(0).getTitle());

        TextView left = catalog.findViewById(R.id.catalog_button_left);
        left.performClick(); // multi-select
        // Each press moves the selection to its next state, and the label changes with it as
        // asserted after each press.
        assertEquals(catalog.getString(R.string.desc_invert_selection), left.getText().toString());
        left.performClick(); // every chapter checked
        assertEquals(catalog.getString(R.string.desc_select_all), left.getText().toString());
        left.performClick(); // none, out of multi-select
        assertEquals(catalog.getString(R.string.desc_deselect_all), left.getText().toString());

        // Download with nothing selected, then cancel: the shown chapters stay for reading.
        catalog.findViewById(R.id.catalog_button_middle).performClick();
        // Cancelling leaves the shown chapters in place, so reading below starts at chapter 1.
        ShadowDialog.getLatestDialog().findViewById(R.id.setting_cancel_button).performClick();

        // Read: with JavaScript on (the default) the first chapter loads in the hidden cache
        // WebView, its page text is cached and the web reader opens.
        catalog.findViewById(R.id.catalog_button_right).performClick();
        // The first chapter is delivered to the hidden cache WebView, read by reflection, with
        // chapter 1's title.
        ReaderTestSupport.deliverPage(ReaderTestSupport.field(catalog, "cacheWebView"), ReaderTestSupport.webTitle(1));
        Intent read = shadowOf(catalog).getNextStartedActivity();
        assertNotNull(read);
        assertEquals(WebReadActivity.class.getName(), read.getComponent().getClassName());
        // The reader gets the book id, the hash of the index URL.
        assertEquals(bookId(), read.getIntExtra("id", 0));
        String first = ReaderTestSupport.url(server, "/book/1.html");
        // The cached page lives at bookDir/<book id>/<hash of the chapter URL> and must not be
        // empty.
        assertTrue(new File(cn.zalnevik.config.StoragePaths.bookDir + "/" + bookId() + "/" + first.hashCode()).length() > 0);
    }

    @Test
    public void offersTheFullCatalogue() throws Exception {
        // Replaces the setup's screen with one on the latest-chapters page; list is reassigned
        // below to match.
        catalog = ReaderTestSupport.openCatalog(ReaderTestSupport.url(server, "/full/index.html"));
        ReaderTestSupport.deliverPage(webView(), "测试小说");
        list = catalog.findViewById(R.id.catalog_list_chapter);
        // 12 latest chapters (29 to 40) plus the footer.
        assertEquals(12 + 1, list.getCount());
        // Fewer than 50 chapters and a catalogue link: the screen offers the full catalogue.
        ShadowDialog.getLatestDialog().findViewById(R.id.edit_confirm_button).performClick();
        String all = ReaderTestSupport.url(server, "/full/all.html");
        // Confirming the offer loads the linked full catalogue page.
        assertEquals(all, shadowOf(webView()).getLastLoadedUrl());
        ReaderTestSupport.deliverPage(webView(), "测试小说");
        assertEquals(40 + 1, list.getCount());
        // The 40 chapters are stored under the hash of the full catalogue URL, the page parsed
        // last, not the index page's.
        assertEquals(40, CatalogDao.getInstance().getChaptersByBook(all.hashCode()).size());
    }
}
