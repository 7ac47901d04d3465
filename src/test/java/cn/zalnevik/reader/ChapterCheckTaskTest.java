/*
 * Checks a book's chapter list against its on-disk cache through ChapterCheckTask, with a local
 * HTTP server standing in for the novel site. Chapter 1 is written to the cache beforehand.
 * Chapter 2 is served and must be fetched. Chapter 3 points at a page the server answers with 404.
 * Each per-chapter callback and the final callback are collected into local holders and asserted
 * once the main looper has run.
 */
package cn.zalnevik.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.reader.bean.ChapterInfo;
import cn.zalnevik.task.ChapterCheckTask;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The shelf row's check (CacheItemView runs ChapterCheckTask on the thread pool with the
 * book's chapters): a cached chapter is found, a missing one is fetched into the cache, one that
 * cannot be had is reported as not cached.
 */
@RunWith(RobolectricTestRunner.class)
public class ChapterCheckTaskTest {

    @Test
    public void findsFetchesAndReportsChapters() throws Exception {
        ReaderTestSupport.resetSingletons();
        // The background work runs at once on the executor, while the listener callbacks posted to
        // the main thread wait for idle() further down.
        ReaderTestSupport.inlineAsyncTasks();
        // Two chapters, 20 per catalogue page: one index page plus /book/1.html and /book/2.html.
        HttpServer server = ReaderTestSupport.serve(ReaderTestSupport.novelSite(2, 20));
        try {
            int bookId = 4242;
            List<ChapterInfo> chapters = new ArrayList<>();
            for (int c = 1; c <= 3; c++) {
                ChapterInfo chapter = new ChapterInfo();
                chapter.setTitle(ReaderTestSupport.webTitle(c));
                // Chapter 3 points at /book/99.html, which the server does not hold, so it answers
                // 404 with "not found". Positions are zero-based, so chapter c sits at c - 1.
                chapter.setPageRange(ReaderTestSupport.url(server, "/book/" + (c == 3 ? 99 : c) + ".html"));
                chapter.setPosition(c - 1);
                chapters.add(chapter);
            }
            File dir = new File(StoragePaths.bookDir + "/" + bookId);
            dir.mkdirs();
            // The cache file name is the decimal hashCode of the chapter's page URL under
            // bookDir/bookId, the same naming the check at the end uses for chapter 2.
            try (FileOutputStream out = new FileOutputStream(new File(dir, "" + chapters.get(0).getPageRange().hashCode()))) {
                out.write("第1章 已缓存\n正文".getBytes("UTF-8"));
            }
            final List<ChapterInfo> checked = new ArrayList<>();
            // An array gives the anonymous listener a holder it can write to: [0] records that
            // onFinished ran and [1] records its result.
            final boolean[] finished = new boolean[2];
            ChapterCheckTask task = new ChapterCheckTask();
            task.setCacheId(bookId);
            task.checkItems(chapters);
            task.setListener(new ChapterCheckTask.Listener() {
                @Override
                public void onItemChecked(ChapterInfo info) {
                    checked.add(info);
                }

                @Override
                public void onFinished(boolean result) {
                    finished[0] = true;
                    finished[1] = result;
                }
            });
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, chapters);
            // Runs the main-looper work the task posted, which delivers the listener calls.
            ReaderTestSupport.idle();

            // One callback per chapter, read back by index in list order.
            assertEquals(3, checked.size());
            assertTrue(checked.get(0).isLoaded());
            assertTrue(checked.get(1).isLoaded());
            assertFalse(checked.get(2).isLoaded());
            assertTrue(new File(dir, "" + chapters.get(1).getPageRange().hashCode()).length() > 0);
            assertTrue(finished[0]);
            // The overall result is true even though chapter 3 stayed unloaded.
            assertTrue(finished[1]);
        } finally {
            server.stop(0);
        }
    }
}
