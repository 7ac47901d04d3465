/*
 * Drives the sync switch of BaseSettingActivity under Robolectric against a local SyncServer, then
 * checks what the server received and what the local record table and layout settings hold. setUp
 * clears singleton data, starts the server, hands its port to HttpProxy and makes paused
 * AsyncTasks run inline on the calling thread. tearDown undoes those three steps. Both tests log
 * in through the shared login helper first, because every later upload and download in them needs
 * the user name and sync flag that the login stores.
 */
package cn.zalnevik.browser.activity;

import cn.zalnevik.HttpProxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;

import cn.zalnevik.App;
import cn.zalnevik.R;
import cn.zalnevik.Singletons;
import cn.zalnevik.backup.BookRecordBackup;
import cn.zalnevik.browser.manager.BookmarkManager;
import cn.zalnevik.dao.HistoryDao;
import cn.zalnevik.h.settings.AppConfig;
import cn.zalnevik.h.settings.LayoutSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.SyncServer;

/**
 * The sync switch of the browser settings: login, upload of the full backup, restore of the server's
 * copy and upload of cleared bookmarks, against the stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    /**
     * A new server for each test; its lastLogin field and backupOf method expose what the app sent
     * to it.
     */
    private SyncServer server;

    @Before
    public void setUp() throws Exception {
        // Clears singleton data left by an earlier test, so settings, records and flags start from
        // their defaults.
        Singletons.resetData();
        server = new SyncServer();
        // Hands HttpProxy the server's port; the server-side assertions below depend on the app's
        // requests reaching this server.
        HttpProxy.use(server.port());
        // With Runnable::run as the executor, AsyncTask background work finishes inside the call
        // that starts it; only the results posted to the main looper still need an idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Undoes setUp in reverse order; resetting the AsyncTask shadow restores the default
        // executor so later test classes are not run inline.
        HttpProxy.clear();
        server.stop();
        ShadowPausedAsyncTask.reset();
    }

    /** Turns sync on with a login, which restores the server's copy and uploads the full backup. */
    private static CompoundButton login(BaseSettingActivity activity) {
        // The switch widget sits inside the row with id layout_sync, not on the row itself.
        CompoundButton sync = activity.findViewById(R.id.layout_sync).findViewById(R.id.tv_sw_switch);
        // Checking the switch opens the login dialog, which the next line takes as the latest
        // dialog.
        sync.setChecked(true);
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.edit_first_input)).setText("123456");
        ((EditText) login.findViewById(R.id.edit_second_input)).setText("secret7");
        // Confirming sends the login; idling the main looper then runs the posted results of the
        // restore and the full upload before the switch is returned.
        login.findViewById(R.id.edit_confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return sync;
    }

    @Test
    public void loginUploadsTheBackupAndTheServersCopyComesBack() {
        // Seeds one record of kind 3 with time 1000, so the full upload has a title ("新闻") that
        // can be found in its text.
        HistoryDao.getInstance().addRecordAt(3, "http://news.example/", "新闻", "", 1000L);
        BaseSettingActivity activity = Robolectric.buildActivity(BaseSettingActivity.class).setup().get();
        CompoundButton sync = login(activity);

        // The server saw the user name typed into the first field, and AppConfig stored the same
        // name with sync turned on.
        assertEquals("123456", server.lastLogin);
        assertTrue(AppConfig.getInstance().isSyncEnabled());
        assertEquals("123456", AppConfig.getInstance().getUsername());
        String uploaded = server.backupOf("123456", "browser");
        // The uploaded text must carry both the "type":"all" marker of a full backup and the
        // seeded title.
        assertTrue(uploaded.contains("\"type\":\"all\"") && uploaded.contains("新闻"));

        // on a device without the bookmark, the server's copy brings it back
        App.getDatabase().execSQL("delete from record");
        // downloadBackup is called directly, and the inline executor lets the find on the next
        // line see the restored record.
        BookRecordBackup.getInstance().downloadBackup();
        assertNotNull(HistoryDao.getInstance().find(3, "http://news.example/"));

        // clearing the bookmarks sends them to the server as disabled, which takes them out of its copy
        BookmarkManager.getInstance().clearAllEntries();
        assertNull(HistoryDao.getInstance().find(3, "http://news.example/"));
        assertFalse(server.backupOf("123456", "browser").contains("news.example"));

        // Unchecking needs no dialog and turns the stored sync flag off at once.
        sync.setChecked(false);
        assertFalse(AppConfig.getInstance().isSyncEnabled());
    }

    @Test
    public void cloudCopyKeepsSettingsAndRemainingBookmarksAcrossLaterUploads() throws Exception {
        // Two records: the first should survive on the server, the second is removed later and
        // must not come back.
        HistoryDao.getInstance().addRecordAt(3, "http://news.example/", "新闻", "", 1000L);
        HistoryDao.getInstance().addRecordAt(3, "http://old.example/", "旧站", "", 2000L);
        ActivityController<BaseSettingActivity> screen = Robolectric.buildActivity(BaseSettingActivity.class).setup();
        login(screen.get());                                                   // the full upload

        // Tapping the zoom row's value opens a dialog with a seek bar; the listener is called with
        // progress 120 as a user change.
        screen.get().findViewById(R.id.layout_zoom).findViewById(R.id.tv_tv_value).performClick();
        SeekBar bar = ShadowDialog.getLatestDialog().findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 120, true);
        screen.pause().stop().destroy();                                       // the settings alone
        // Waits for BookRecordBackup's background work started by leaving the screen, so the
        // settings upload finishes before the removal below starts another upload.
        Singletons.awaitLoaders(BookRecordBackup.class);
        BookmarkManager.getInstance().removeEntry(3, "http://old.example/");   // a record, disabled

        // another device: no bookmarks, default settings, then the server's copy
        App.getDatabase().execSQL("delete from record");
        LayoutSettings.getInstance().setTextZoom(100);
        BookRecordBackup.getInstance().downloadBackup();
        // Drops the cached LayoutSettings, so the next getInstance returns a fresh instance and
        // the check reads 120 from what the download stored.
        Singletons.reset(LayoutSettings.class);
        assertEquals(120, LayoutSettings.getInstance().getTextZoom());
        assertNotNull(HistoryDao.getInstance().find(3, "http://news.example/"));
        // The removed bookmark stays gone, because the server's copy holds it as disabled.
        assertNull(HistoryDao.getInstance().find(3, "http://old.example/"));
    }
}
