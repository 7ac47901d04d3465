/*
 * Round-trips the app's stored data through BackupManager under Robolectric. The first test fills
 * every module (int, float and string settings, history records, download tasks, books, chapters,
 * per-host storage, block rules and menus), backs them all up, wipes the tables and settings,
 * restores, and reads each value back through fresh singletons. The second test restores the
 * bundled web-app asset, then a JSON file written to the cache dir as if the user had picked it.
 * AsyncTasks run inline on the calling thread, so background work is done before the main looper
 * is idled and the results are checked.
 */
package cn.zalnevik.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import cn.zalnevik.App;
import cn.zalnevik.R;
import cn.zalnevik.Singletons;
import cn.zalnevik.dao.BlockDao;
import cn.zalnevik.dao.BookDao;
import cn.zalnevik.dao.CatalogDao;
import cn.zalnevik.dao.HistoryDao;
import cn.zalnevik.dao.MenuDao;
import cn.zalnevik.dao.ResourceDao;
import cn.zalnevik.dao.StorageDao;
import cn.zalnevik.dao.TaskDao;
import cn.zalnevik.dao.WebAppDao;
import cn.zalnevik.h.settings.BrowserSettings;
import cn.zalnevik.h.settings.ReadSettings;
import cn.zalnevik.meta.prefs.ReaderPrefs;
import cn.zalnevik.model.BookInfo;
import cn.zalnevik.model.Paddings;
import cn.zalnevik.reader.bean.ChapterInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class BackupManagerTest {

    @Before
    public void setUp() {
        // Each test starts from fresh data singletons, so values cached by an earlier test cannot
        // leak into this one.
        Singletons.resetData();
        // Runnable::run makes every AsyncTask execute synchronously on the caller, so the backup
        // and restore work is finished when their calls return; tearDown undoes this.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Puts back the default AsyncTask executor so later test classes do not keep running tasks
        // inline.
        ShadowPausedAsyncTask.reset();
    }

    /**
     * Builds one menu row: Paddings carries the menu type in left and the item id in top, which
     * saveMenu stores and getItemIds(type) reads back.
     */
    private static Paddings menu(int type, int item) {
        Paddings p = new Paddings();
        p.setLeft(type);
        p.setTop(item);
        return p;
    }

    @Test
    public void aFullBackupComesBackWholeModuleByModule() {
        // setting (int, float, string), record, task, book, catalog, storage, block and menu
        BrowserSettings.getInstance().setSearchEngine(R.drawable.g_engine_bing);
        ReadSettings.getInstance().setLineHeight(1.75f);
        ReadSettings.getInstance().setNextPage("a.next");
        // The record is stored under type 3, and find(3, url) looks it up by that same type after
        // the restore.
        HistoryDao.getInstance().addRecordAt(3, "http://news.example/", "新闻", "", 1000L);
        ReaderPrefs task = new ReaderPrefs();
        task.setId(42);
        task.setUrl("http://dl.example/a.zip");
        task.setName("a.zip");
        task.setType(1);
        task.setDir("/sdcard/download");
        TaskDao.getInstance().saveTask(task);
        BookInfo book = new BookInfo();
        book.setUrl("http://novel.example/book/1/");
        book.setName("书名");
        BookDao.getInstance().insertBook(book);
        ChapterInfo chapter = new ChapterInfo();
        chapter.setPageRange("http://novel.example/book/1/1.html");
        chapter.setTitle("第一章");
        // Chapters are keyed by the book URL's hashCode, the same key getById and
        // getChaptersByBook use after the restore.
        CatalogDao.getInstance().replaceChapters(book.getUrl().hashCode(), new ArrayList<>(Arrays.asList(chapter)));
        StorageDao.getInstance().saveString("novel.example", "read_selector", "#content");
        BlockDao.getInstance().insertBlock("news.example", ".ad", 7);
        // Two rows of type 2 and one of type 1: the restore has to keep both the grouping and the
        // order, checked at the end as [9, 4].
        MenuDao.getInstance().saveMenu(Arrays.asList(menu(2, 9), menu(2, 4), menu(1, 3)));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The backup needs a real activity because it shows a dialog, and the assertion below
        // checks that the dialog is up.
        BackupManager.getInstance().backupAll(activity);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        SQLiteDatabase db = App.getDatabase();
        // Rows are deleted with raw SQL rather than through the DAOs, so every value read later
        // must come from the restore.
        for (String table : new String[]{"record", "task", "book", "catalog", "storage", "block", "menu"}) {
            db.execSQL("delete from " + table);
        }
        // Each settings key is overwritten with a different kind of empty value (int 0, float 0,
        // string null), so the restore has to bring back all three types.
        App.getDataStore().putInt("BROWSER_SEARCH", 0);
        App.getDataStore().putFloat("READ_LINE_HEIGHT", 0f);
        App.getDataStore().putString("READ_NEXT_PAGE", null);

        BackupManager.getInstance().restoreAll();
        // Runs the work that the restore posted to the main looper before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();

        // Fresh singletons again, so the getters below read what was restored rather than values
        // cached before the wipe.
        Singletons.resetData();
        assertEquals(R.drawable.g_engine_bing, BrowserSettings.getInstance().getSearchEngine());
        assertEquals(1.75f, ReadSettings.getInstance().getLineHeight(), 0.001f);
        assertEquals("a.next", ReadSettings.getInstance().getNextPage());
        assertEquals("新闻", HistoryDao.getInstance().find(3, "http://news.example/").getBookTitle());
        assertEquals("http://dl.example/a.zip", TaskDao.getInstance().getTask(42).getUrl());
        assertEquals("书名", BookDao.getInstance().getById(book.getUrl().hashCode()).getName());
        assertEquals("第一章", CatalogDao.getInstance().getChaptersByBook(book.getUrl().hashCode()).get(0).getTitle());
        assertEquals("#content", StorageDao.getInstance().getString("novel.example", "read_selector"));
        assertEquals(1, BlockDao.getInstance().queryByHost("news.example").size());
        // getItemIds(2) gives only type-2 items, in saved order: 9 then 4; item 3 belongs to type
        // 1 and is left out.
        assertEquals(Arrays.asList(9, 4), MenuDao.getInstance().getItemIds(2));
    }

    @Test
    public void theBundledWebAppsAndAPickedFileAreRestored() throws Exception {
        // ResourceDao is created and its loaders awaited first, so the asset restore writes into a
        // DAO that has finished loading.
        ResourceDao.getInstance();
        Singletons.awaitLoaders(ResourceDao.class);
        // restoreFromSource reports success as true for the bundled asset URI.
        assertTrue(BackupManager.getInstance().restoreFromSource("file:///meta_asset/bind.wa"));

        File file = new File(App.getAppContext().getCacheDir(), "picked.json");
        // One web app with manifest id 7 and a single res entry; the last assertion expects
        // ResourceDao.readText to return that entry's data, looked up by its url.
        String json = "{\"type\":\"webapp\",\"array\":[{\"manifest\":{\"id\":7,\"type\":2,\"name\":\"页面\","
                + "\"home\":\"http://site.example/\",\"version\":3,\"host\":\"site.example\",\"author\":\"a\","
                + "\"icon\":\"\",\"brief\":\"b\"},\"html\":[],\"js\":[],\"res\":[{\"id\":1,\"appid\":7,\"name\":\"p\","
                + "\"url\":\"http://site.example/p.html\",\"mime\":\"text/html\",\"encoding\":\"utf-8\",\"enable\":true,"
                + "\"data\":\"PHA+aGk8L3A+\"}]}]}";
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        // The file is read through a file Uri, the same way a picked document would arrive.
        BackupManager.getInstance().restoreFromUri(Uri.fromFile(file), false);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("页面", WebAppDao.getInstance().findById(7).name);
        assertEquals("<p>hi</p>", ResourceDao.getInstance().readText("http://site.example/p.html").trim());
    }
}
