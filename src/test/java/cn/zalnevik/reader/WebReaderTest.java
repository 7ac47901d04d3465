package cn.zalnevik.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;

import cn.zalnevik.R;
import cn.zalnevik.activity.browser.ShowActivity;
import cn.zalnevik.activity.reader.CatalogActivity;
import cn.zalnevik.activity.reader.WebReadActivity;
import cn.zalnevik.bridge.NoImageWebView;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.dao.BookDao;
import cn.zalnevik.dao.CatalogDao;
import cn.zalnevik.dao.TaskDao;
import cn.zalnevik.reader.page.PageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * Reading a web book online. A chapter is fetched, cached and shown; its neighbours are
 * preloaded; the drawer pages the catalogue past its end; reload, the cache and more menus; the
 * add-to-shelf question on exit.
 */
@RunWith(RobolectricTestRunner.class)
public class WebReaderTest {
    private HttpServer server;
    private WebReadActivity reader;
    private int bookId;

    @Before
    public void openReader() throws Exception {
        ReaderTestSupport.resetSingletons();
        server = ReaderTestSupport.serve(ReaderTestSupport.novelSite(40, 20));
        reader = ReaderTestSupport.openWebBook(ReaderTestSupport.url(server, "/book/index.html"));
        bookId = ReaderTestSupport.url(server, "/book/index.html").hashCode();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private File cache(int chapter) {
        return new File(StoragePaths.bookDir + "/" + bookId + "/" + ReaderTestSupport.url(server, "/book/" + chapter + ".html").hashCode());
    }

    private static boolean openInThisProcess(File file) throws java.io.IOException {
        java.nio.file.Path path = file.getCanonicalFile().toPath();
        try (java.util.stream.Stream<java.nio.file.Path> fds = java.nio.file.Files.list(java.nio.file.Paths.get("/proc/self/fd"))) {
            return fds.anyMatch(fd -> {
                try {
                    return java.nio.file.Files.readSymbolicLink(fd).equals(path);
                } catch (java.io.IOException e) {
                    return false;
                }
            });
        }
    }

    private void choose(int item) {
        ReaderTestSupport.choosePopupItem(item);
    }

    /** The hidden WebView that loads chapters while JavaScript is on (the default). */
    private void deliverChapters() throws Exception {
        ReaderTestSupport.deliverChain(ReaderTestSupport.field(reader, "parseWebView"), 60);
    }

    @Test
    public void readsPreloadsTurnsReloadsAndCaches() throws Exception {
        deliverChapters();
        PageView page = ReaderTestSupport.pageView(reader);
        assertNotNull(page);
        assertTrue(page.getHeadLine().startsWith(ReaderTestSupport.webTitle(1)));
        assertTrue(page.getHeadLine().contains(ReaderTestSupport.webLine(1, 1)));
        // The next two chapters are preloaded into the cache.
        assertTrue(cache(2).length() > 0);
        assertTrue(cache(3).length() > 0);
        assertFalse(cache(4).exists());

        // Next chapter from the bottom bar.
        ReaderTestSupport.tapPage(page, 0.5f, 0.5f);
        reader.findViewById(R.id.id_next_chapter).performClick();
        ReaderTestSupport.idle();
        assertTrue(ReaderTestSupport.pageView(reader).getHeadLine().startsWith(ReaderTestSupport.webTitle(2)));
        // Indexing the chapter's lines leaves its cache file closed.
        assertFalse(openInThisProcess(cache(2)));

        // Reload deletes the chapter's cache and fetches it again.
        java.nio.file.Files.write(cache(2).toPath(), "旧".getBytes("UTF-8"));
        reader.findViewById(R.id.reader_top_reload).performClick();
        deliverChapters();
        String cached = new String(java.nio.file.Files.readAllBytes(cache(2).toPath()), "UTF-8");
        assertTrue(cached.startsWith(ReaderTestSupport.webTitle(2)));
        assertTrue(ReaderTestSupport.pageView(reader).getHeadLine().startsWith(ReaderTestSupport.webTitle(2)));

        // The cache menu: the next 10 chapters.
        reader.findViewById(R.id.reader_top_cache).performClick();
        ListView sizes = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        sizes.performItemClick(null, 0, 0);
        deliverChapters();
        for (int c = 2; c <= 12; c++) {
            assertTrue("chapter " + c, cache(c).length() > 0);
        }

        // More: open and copy the book URL, clear the cache.
        reader.findViewById(R.id.reader_top_more).performClick();
        choose(0);
        Intent show = shadowOf(reader).getNextStartedActivity();
        assertEquals(ShowActivity.class.getName(), show.getComponent().getClassName());
        reader.findViewById(R.id.reader_top_more).performClick();
        choose(2);
        ShadowDialog.getLatestDialog().findViewById(R.id.edit_confirm_button).performClick();
        assertFalse(cache(2).exists());
    }

    @Test
    public void drawerPagesTheCatalogueAndJumps() throws Exception {
        ListView chapters = reader.findViewById(R.id.id_list_chapters);
        assertEquals(20 + 1, chapters.getCount());
        // A tap past the end loads the next catalogue page in the hidden WebView.
        chapters.performItemClick(null, 20, 20);
        ShadowDialog.getLatestDialog().findViewById(R.id.negative_button).performClick();
        NoImageWebView webView = ReaderTestSupport.field(reader, "webView");
        assertEquals(ReaderTestSupport.url(server, "/book/index_2.html"), shadowOf(webView).getLastLoadedUrl());
        ReaderTestSupport.deliverPage(webView, "测试小说");
        assertEquals(40 + 1, chapters.getCount());
        assertEquals(40, CatalogDao.getInstance().getChaptersByBook(bookId).size());

        // Jump to chapter 30 from the drawer: it is fetched, shown and its neighbours preloaded.
        reader.findViewById(R.id.id_reader_catalog).performClick();
        ReaderTestSupport.settleDrawer(reader);
        chapters.performItemClick(null, 29, 29);
        ReaderTestSupport.settleDrawer(reader);
        deliverChapters();
        assertTrue(ReaderTestSupport.pageView(reader).getHeadLine().startsWith(ReaderTestSupport.webTitle(30)));
        assertTrue(cache(31).length() > 0);
        assertEquals(29, BookDao.getInstance().getById(bookId).getChapterCount());
    }

    @Test
    public void exitAsksToKeepTheBook() throws Exception {
        // No: the book, its chapters and its cache are deleted.
        reader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowDialog.getLatestDialog().findViewById(R.id.negative_button).performClick();
        assertTrue(reader.isFinishing());
        assertNull(BookDao.getInstance().getById(bookId));
        assertEquals(0, CatalogDao.getInstance().getChaptersByBook(bookId).size());
        assertFalse(cache(1).exists());

        // Yes: a type-3 task keeps it on the shelf.
        WebReadActivity again = ReaderTestSupport.openWebBook(ReaderTestSupport.url(server, "/book/index.html"));
        again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowDialog.getLatestDialog().findViewById(R.id.edit_confirm_button).performClick();
        ReaderTestSupport.idle();
        assertEquals(3, TaskDao.getInstance().getTask(bookId).getType());
        assertTrue(again.isFinishing());
    }
}
