/*
 * Exercises the data rows of BaseSettingActivity. The file row's dialog backs up to all.json,
 * restores the last backup, or restores a file picked through a chooser. The clear row removes the
 * checked kinds of data and stores which kinds were checked. AsyncTasks run inline and main-looper
 * idles flush posted results, so each check runs only after the work it checks has finished. setUp
 * builds one activity that every tap in a test goes through.
 */
package cn.zalnevik.browser.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import cn.zalnevik.App;
import cn.zalnevik.R;
import cn.zalnevik.Singletons;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.dao.HistoryDao;
import cn.zalnevik.h.settings.BrowserSettings;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The browser settings screen's data rows: backup, restore of the last backup or of a picked file,
 * and clearing data.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsDataTest {
    /**
     * Built in setUp after the data reset and the permission grant, so it starts with default
     * settings.
     */
    private BaseSettingActivity activity;

    @Before
    public void setUp() {
        Singletons.resetData();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The app context is cast to Application because the permission grant is made on its
        // shadow.
        shadowOf((Application) App.getAppContext()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(BaseSettingActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
    }

    private Dialog tapRow(int rowId) {
        activity.findViewById(rowId).performClick();
        // Each data row opens a dialog on click, and that dialog is returned as the latest one.
        return ShadowDialog.getLatestDialog();
    }

    private static void tapItem(Dialog dialog, int position) {
        ListView list = dialog.findViewById(R.id.listview);
        // An actual item view from the adapter is passed, so a listener that reads the clicked
        // view, such as a checkbox row, has one.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Flushes the main looper, so results that the inline background work posted are applied
        // before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backupThenRestoreTheLastBackupOrAPickedFile() {
        HistoryDao.getInstance().addRecordAt(3, "http://news.example/", "新闻", "", 1000L);
        // Item 0 of the file dialog writes the backup to all.json in StoragePaths.backupDir.
        tapItem(tapRow(R.id.layout_file), 0);
        File all = new File(StoragePaths.backupDir, "all.json");
        assertTrue(all.exists());
        // the result dialog shares the dated backup through the file provider
        ShadowDialog.getLatestDialog().findViewById(R.id.neutral_button).performClick();
        // The share starts from the application, not the activity, so its intent is read from the
        // application's shadow; the stream sits inside the chooser's EXTRA_INTENT.
        Intent share = shadowOf(activity.getApplication()).getNextStartedActivity();
        Uri stream = share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());

        App.getDatabase().execSQL("delete from record");
        // Item 1 restores the last backup, which brings the deleted record back.
        tapItem(tapRow(R.id.layout_file), 1);
        assertNotNull(HistoryDao.getInstance().find(3, "http://news.example/"));

        App.getDatabase().execSQL("delete from record");
        tapItem(tapRow(R.id.layout_file), 2);
        // Item 2 opens a chooser for a result; returning all.json as a file uri and idling
        // restores the record from that file.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(all)));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(HistoryDao.getInstance().find(3, "http://news.example/"));
    }

    @Test
    public void clearDataRemovesTheCheckedKinds() throws Exception {
        // A file in the cache dir and two records of kinds 2 and 3 let the check tell a cleared
        // kind from a kept one.
        File cached = new File(activity.getCacheDir(), "page.cache");
        assertTrue(cached.createNewFile());
        HistoryDao.getInstance().addRecordAt(2, "http://search.example/?q=a", "a", "", 1000L);
        HistoryDao.getInstance().addRecordAt(3, "http://news.example/", "新闻", "", 1000L);

        Dialog dialog = tapRow(R.id.layout_clear_data);
        // Items 0 and 3 are checked before confirming; the stored array "[true, false, false,
        // true]" records exactly those two positions.
        tapItem(dialog, 0);
        tapItem(dialog, 3);
        dialog.findViewById(R.id.tv_confirm_btn).performClick();

        assertFalse(cached.exists());
        // The kind-2 record is removed while the kind-3 record stays, so clearing does not touch
        // every kind of record.
        assertNull(HistoryDao.getInstance().find(2, "http://search.example/?q=a"));
        assertNotNull(HistoryDao.getInstance().find(3, "http://news.example/"));
        assertEquals("[true, false, false, true]", BrowserSettings.getInstance().getClearArray());
    }
}
