/*
 * Robolectric tests of TaskActivity that seed tasks through TaskDao, books through BookDao and
 * chapters through CatalogDao, and serve their pages from a local TestFileServer. Each test then
 * opens the screen and checks which row type each task gets, which activity each click starts, the
 * toasts and popups shown, and what ends up stored. setUp drops the data singletons before any DAO
 * is touched and starts a fresh server, which tearDown stops. A book's task is saved under its
 * title's hash, so the task and the book share one id. URL probes and caching finish on their own
 * schedule, so tests poll with await instead of asserting at once.
 */
package cn.zalnevik.activity;

import static cn.zalnevik.download.DownloadRowsTest.await;
import static cn.zalnevik.download.DownloadRowsTest.shareFromStoragePaths;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.Singletons;
import cn.zalnevik.SplashActivity;
import cn.zalnevik.activity.reader.AddActivity;
import cn.zalnevik.activity.reader.TxtReadActivity;
import cn.zalnevik.activity.reader.WebReadActivity;
import cn.zalnevik.activity.browser.ShowActivity;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.dao.BookDao;
import cn.zalnevik.dao.CatalogDao;
import cn.zalnevik.dao.TaskDao;
import cn.zalnevik.download.TestFileServer;
import cn.zalnevik.h.settings.FilterSettings;
import cn.zalnevik.h.settings.MetaSettings;
import cn.zalnevik.h.settings.ReadSettings;
import cn.zalnevik.meta.activity.SettingActivity;
import cn.zalnevik.meta.prefs.ReaderPrefs;
import cn.zalnevik.meta.view.CacheItemView;
import cn.zalnevik.meta.view.DownloadItemView;
import cn.zalnevik.meta.view.SpeedItemView;
import cn.zalnevik.meta.view.TxtItemView;
import cn.zalnevik.model.BookInfo;
import cn.zalnevik.model.prefs.AppState;
import cn.zalnevik.reader.bean.ChapterInfo;
import cn.zalnevik.util.AppFlavor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The task screen, home of the non-browser flavours.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskActivityTest {
    /**
     * One server per test, created in setUp after the singleton reset and stopped in tearDown.
     */
    private TestFileServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Singletons.resetData();
        server = new TestFileServer();
        // Both permissions are granted up front so that the screen's permission checks pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Every task lands in StoragePaths.downloadDir, and the caller chooses the id, which for book
     * rows must be the title's hash.
     */
    private static ReaderPrefs saveTask(int id, int type, String url, String name) {
        ReaderPrefs task = new ReaderPrefs();
        task.setId(id);
        task.setType(type);
        task.setUrl(url);
        task.setName(name);
        task.setDir(StoragePaths.downloadDir);
        TaskDao.getInstance().saveTask(task);
        return task;
    }

    /** A book's id is its title's hash (BookDao.insertBook), and its task has the same id. */
    private static void saveBook(String title) {
        BookInfo book = new BookInfo();
        // Url and name are both the title, so the id that BookDao derives matches the task id
        // title.hashCode().
        book.setUrl(title);
        book.setName(title);
        BookDao.getInstance().insertBook(book);
    }

    /** The program's start: SplashActivity opens TaskActivity in every flavour but browser (which reaches it from
     * the catalogue and the downloader's routing with an intent of its own). */
    private TaskActivity start() {
        Intent intent = new Intent(app, TaskActivity.class);
        // The browser flavour opens the screen directly with a plain intent, while every other
        // flavour goes through SplashActivity.
        if (!AppFlavor.isBrowser()) {
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // Advances the main looper clock by 100 ms so that the splash's posted start has run
            // before its intent is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The splash's own intent is reused, so TaskActivity gets the same extras it gets at a
            // real start.
            intent = shadowOf(splash).getNextStartedActivity();
            assertEquals(TaskActivity.class.getName(), intent.getComponent().getClassName());
        }
        return Robolectric.buildActivity(TaskActivity.class, intent).setup().get();
    }

    private static Intent next(Activity activity) {
        // Runs posted work first, because some starts are posted rather than made at once; returns
        // null if nothing was started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Drawer slides advance on the view's animation frames: the looper's clock plus computeScroll. */
    private static void settle(DrawerLayout drawer) {
        // 30 rounds of 50 ms give 1.5 s of looper time, with computeScroll after each round to
        // move the drawer.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
    }

    private void pickOption(int position) {
        // Reads the last popup the application showed and clicks an option by position, passing
        // the position as the id too.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = popup.getContentView().findViewById(R.id.options_listView);
        list.performItemClick(null, position, position);
    }

    @Test
    public void startListsSavedTasksWithTheRowOfTheirType() {
        // put stores 1000 zero bytes and returns their URL on the local server.
        String file = server.put("/a.bin", "application/octet-stream", new byte[1000]);
        saveTask(11, 1, file, "a.bin");
        saveTask(12, 2, server.url("/b.m3u8"), "b.ts");
        // Book tasks use the title's hash as their id so that their row finds the matching book.
        saveTask("web book".hashCode(), 3, server.url("/book/index.html"), "web book");
        saveBook("web book");
        saveTask("local.txt".hashCode(), 4, "file://" + StoragePaths.downloadDir + "/local.txt", "local.txt");
        saveBook("local.txt");

        TaskActivity activity = start();
        LinearLayout list = activity.findViewById(R.id.task_list_layout);
        // 1 file download, 2 m3u8, 3 web book (cache row), 4 local text
        assertTrue(list.findViewWithTag(11) instanceof DownloadItemView);
        assertTrue(list.findViewWithTag(12) instanceof SpeedItemView);
        assertTrue(list.findViewWithTag("web book".hashCode()) instanceof CacheItemView);
        assertTrue(list.findViewWithTag("local.txt".hashCode()) instanceof TxtItemView);
        // All four saved tasks are still stored after the list is built.
        assertEquals(4, TaskDao.getInstance().getAllTasks().size());
        assertEquals(View.GONE, activity.findViewById(R.id.task_empty_view).getVisibility());
    }

    @Test
    public void emptyListTextOpensAddActivity() {
        TaskActivity activity = start();
        View empty = activity.findViewById(R.id.task_empty_view);
        // No task is saved, so the empty text shows, and clicking it leads to AddActivity.
        assertEquals(View.VISIBLE, empty.getVisibility());

        empty.performClick();
        assertEquals(AddActivity.class.getName(), next(activity).getComponent().getClassName());
    }

    @Test
    public void addedHtmlUrlOpensInTheBrowserAndAddButtonFollowsPro() throws Exception {
        String page = server.put("/page.html", "text/html; charset=utf-8", "<html></html>".getBytes());
        // A VIEW intent with a URL as data and a name extra opens the screen with an add dialog
        // prefilled with that URL.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(page)).putExtra("name", "page");
        TaskActivity activity = Robolectric.buildActivity(TaskActivity.class, view).setup().get();
        // The add button is visible only in the pro flavour.
        assertEquals(AppFlavor.isPro() ? View.VISIBLE : View.GONE,
                activity.findViewById(R.id.task_add_url).getVisibility());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(page, ((EditText) dialog.findViewById(R.id.setting_first_input)).getText().toString());
        dialog.findViewById(R.id.setting_confirm_button).performClick();
        // The URL probe does not finish at once, so the test waits until some activity has been
        // started.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // An HTML response opens the page in ShowActivity instead of saving a task under the URL's
        // hash.
        assertEquals(ShowActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(page, opened.getDataString());
        assertNull(TaskDao.getInstance().getTask(page.hashCode()));
    }

    @Test
    public void addedUrlThatCannotBeReachedShowsTheNetworkErrorAndIsNotSaved() throws Exception {
        // Binding port 0 gets a free port, and closing it at once leaves nothing listening there,
        // so the connection is refused.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        closed.close();
        String url = "http://127.0.0.1:" + closed.getLocalPort() + "/a.bin";
        TaskActivity activity = Robolectric.buildActivity(TaskActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.setting_confirm_button).performClick();
        await(() -> ShadowToast.getLatestToast() != null);
        // A refused connection gives the net_error toast and leaves no task or row behind.
        assertEquals(app.getString(R.string.net_error), ShadowToast.getTextOfLatestToast());
        assertNull(TaskDao.getInstance().getTask(url.hashCode()));
        LinearLayout list = activity.findViewById(R.id.task_list_layout);
        assertNull(list.findViewWithTag(url.hashCode()));
        // a host that takes the connection and never answers: the probe gives up, and the link becomes a file row
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0)) {
            // The socket is closed by try-with-resources once the file row has appeared.
            String stalled = "http://127.0.0.1:" + silent.getLocalPort() + "/b.bin";
            // onNewIntent reuses the same activity and list, so the new dialog and the new row
            // both appear on this screen.
            activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(stalled)));
            ShadowDialog.getLatestDialog().findViewById(R.id.setting_confirm_button).performClick();
            await(() -> list.findViewWithTag(stalled.hashCode()) instanceof DownloadItemView);
        }
    }

    @Test
    public void bookRowsOpenTheReaderAndTheirMenusAct() throws Exception {
        String txtUrl = "file://" + StoragePaths.downloadDir + "/local.txt";
        shareFromStoragePaths();
        int txt = "local.txt".hashCode(), web = "web book".hashCode();
        saveTask(txt, 4, txtUrl, "local.txt");
        saveBook("local.txt");
        saveTask(web, 3, server.url("/book/index.html"), "web book");
        saveBook("web book");
        TaskActivity activity = start();
        LinearLayout list = activity.findViewById(R.id.task_list_layout);

        // A local-text row opens TxtReadActivity with the task id in the id extra.
        list.findViewWithTag(txt).performClick();
        Intent reader = next(activity);
        assertEquals(TxtReadActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(txt, reader.getIntExtra("id", 0));
        // A long click on the text row shows its options popup, and the share option starts an
        // intent that wraps ACTION_SEND under EXTRA_INTENT.
        list.findViewWithTag(txt).performLongClick();
        pickOption(3);   // share
        assertEquals(Intent.ACTION_SEND, next(activity).getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getAction());

        list.findViewWithTag(web).performClick();
        assertEquals(WebReadActivity.class.getName(), next(activity).getComponent().getClassName());
        // Web book rows open their menu from the option button, and its positions differ from the
        // text row's menu.
        list.findViewWithTag(web).findViewById(R.id.imageview_download_item_option).performClick();
        pickOption(1);   // finished
        // Marking the book finished sets its refresh flag.
        assertTrue(BookDao.getInstance().getById(web).isRefresh());
        list.findViewWithTag(web).findViewById(R.id.imageview_download_item_option).performClick();
        pickOption(2);   // copy URL
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is the task's URL, not the book's name.
        assertEquals(server.url("/book/index.html"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        list.findViewWithTag(web).findViewById(R.id.imageview_download_item_option).performClick();
        pickOption(5);   // export: members only, so nothing starts
        assertNull(next(activity));
    }

    @Test
    public void webBookRowCachesItsChaptersAndIsRenamedAndDeleted() throws Exception {
        int web = "web book".hashCode();
        saveTask(web, 3, server.url("/book/index.html"), "web book");
        saveBook("web book");
        List<ChapterInfo> chapters = new ArrayList<>();
        for (int i = 1; i <= 2; i++) {
            String page = "<html><body><h1>第" + i + "章</h1><div id=\"content\">第" + i + "章的正文。</div></body></html>";
            ChapterInfo chapter = new ChapterInfo();
            // Each chapter is linked to the book by its id and ordered by positions 1 and 2, and
            // its page range holds the URL of the served page.
            chapter.setIndex(web);
            chapter.setPosition(i);
            chapter.setTitle("第" + i + "章");
            // The bytes are encoded as UTF-8 to match the charset the server sends.
            chapter.setPageRange(server.put("/book/" + i + ".html", "text/html; charset=utf-8", page.getBytes("UTF-8")));
            chapters.add(chapter);
        }
        CatalogDao.getInstance().saveAll(chapters);
        TaskActivity activity = start();
        ReadSettings.getInstance().setJsEnable(false);   // chapters by plain HTTP, not through a WebView
        View row = ((LinearLayout) activity.findViewById(R.id.task_list_layout)).findViewWithTag(web);
        TextView tag = row.findViewById(R.id.textview_download_item_tag);

        row.findViewById(R.id.imageview_download_item_option).performClick();
        pickOption(0);   // start caching (a new install is in its ad-free window)
        // Caching does not finish at once, and the row's tag text turns to meta_finish when it
        // ends.
        await(() -> app.getString(R.string.meta_finish).equals(tag.getText().toString()));
        assertTrue(TaskDao.getInstance().getTask(web).isComplete());
        assertEquals(app.getString(R.string.meta_check_finish), ShadowToast.getTextOfLatestToast());   // every chapter loaded

        row.findViewById(R.id.imageview_download_item_option).performClick();
        pickOption(3);   // rename
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edit_first_input)).setText("新书名");
        // Renaming changes the task's stored name.
        rename.findViewById(R.id.edit_confirm_button).performClick();
        assertEquals("新书名", TaskDao.getInstance().getTask(web).getName());

        row.findViewById(R.id.imageview_download_item_option).performClick();
        pickOption(4);   // delete
        ShadowDialog.getLatestDialog().findViewById(R.id.edit_confirm_button).performClick();
        // Deleting detaches the row from the list and removes its task.
        assertNull(row.getParent());
        assertNull(TaskDao.getInstance().getTask(web));
    }

    @Test
    public void drawerActionsRunWhenItHasClosed() {
        TaskActivity activity = start();
        DrawerLayout drawer = activity.findViewById(R.id.task_drawer_layout);
        View left = activity.findViewById(R.id.task_left_view);
        // The starting mode is recorded so that the toggle check holds whichever mode the test
        // begins in.
        boolean night = AppState.isNightMode();

        activity.findViewById(R.id.open_menu).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(left));
        // The action takes effect only after the drawer has closed, so the checks follow settle.
        left.findViewById(R.id.night).performClick();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(left));
        assertNotEquals(night, AppState.isNightMode());

        activity.findViewById(R.id.open_menu).performClick();
        settle(drawer);
        left.findViewById(R.id.settings).performClick();
        assertNull(shadowOf(activity).peekNextStartedActivity());   // not before the drawer has closed
        settle(drawer);
        assertEquals(SettingActivity.class.getName(), next(activity).getComponent().getClassName());
    }

    @Test
    public void searchBarOpensTheTypedSearchAndPicksEngines() {
        TaskActivity activity = start();
        // Tapping the title switches to search mode, showing the suggestions and the mask over the
        // list.
        activity.findViewById(R.id.tab_title).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.task_suggest_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.task_mask_view).getVisibility());

        activity.findViewById(R.id.open_menu).performClick();    // in search mode: the engine picker
        // Option 5 of the engine picker stores the g_engine_bing drawable as the search engine.
        pickOption(5);
        assertEquals(R.drawable.g_engine_bing, MetaSettings.getInstance().getSearchEngine());

        EditText input = activity.findViewById(R.id.tab_search);
        input.setText("http://127.0.0.1/novel");
        // Enter opens the typed address in ShowActivity as its data and hides the mask again.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Intent opened = next(activity);
        assertEquals(ShowActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://127.0.0.1/novel", opened.getDataString());
        assertEquals(View.GONE, activity.findViewById(R.id.task_mask_view).getVisibility());

        activity.findViewById(R.id.search).performClick();       // title mode: the options menu
        // Option 1 of the options menu opens AddActivity.
        pickOption(1);
        assertEquals(AddActivity.class.getName(), next(activity).getComponent().getClassName());
    }

    @Test
    public void metaSettingsStoreTheirRowsAndKeepBackupForMembers() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        android.widget.CompoundButton js = activity.findViewById(R.id.toggle_js).findViewById(R.id.tv_sw_switch);
        // The shown state is read first so that the check holds for either stored default.
        boolean shown = js.isChecked();
        js.performClick();
        assertEquals(!shown, ReadSettings.getInstance().isJsEnable());

        // The row with id item_font_size sets the thread count, which is read back from
        // FilterSettings.
        activity.findViewById(R.id.item_font_size).findViewById(R.id.tv_tv_value).performClick();
        View bar = ShadowDialog.getLatestDialog().findViewById(R.id.seekbar);
        for (int i = 0; i < 5; i++) {      // the user's drag, as key steps, up to the maximum
            bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        assertEquals(5, FilterSettings.getInstance().getThreadNum());

        // a new install is in its ad-free window, so the backup menu opens; its first entry writes the backup
        activity.findViewById(R.id.item_backup).performClick();
        // The backup menu has three entries, and the first one writes all.json into
        // StoragePaths.backupDir.
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        assertEquals(3, menu.getAdapter().getCount());
        menu.performItemClick(null, 0, 0);
        assertTrue(new File(StoragePaths.backupDir, "all.json").exists());

        activity.findViewById(R.id.item_theme).findViewById(R.id.tv_tv_value).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview)).performItemClick(null, 2, 2);
        // The item_theme row picks the search engine: position 2 stores g_engine_sogou and the row
        // shows 搜狗.
        assertEquals(R.drawable.g_engine_sogou, MetaSettings.getInstance().getSearchEngine());
        assertEquals("搜狗", ((TextView) activity.findViewById(R.id.item_theme).findViewById(R.id.tv_tv_value)).getText().toString());
    }

    @Test
    public void backTwiceExitsAndARecreatedScreenRestartsSplash() {
        TaskActivity activity = start();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The first back shows the press-again toast in every flavour, but it finishes the screen
        // only in the plugin flavour.
        assertEquals(AppFlavor.isPlugin(), activity.isFinishing());
        assertEquals(app.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // A second back finishes the screen in every flavour.
        assertTrue(activity.isFinishing());

        // Created with a non-null saved state, as when the system rebuilds the screen, the
        // activity starts SplashActivity and finishes itself.
        ActivityController<TaskActivity> again = Robolectric.buildActivity(TaskActivity.class).create(new Bundle());
        assertEquals(SplashActivity.class.getName(), next(again.get()).getComponent().getClassName());
        assertTrue(again.get().isFinishing());
    }
}
