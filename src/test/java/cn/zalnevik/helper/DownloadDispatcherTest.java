/*
 * Drives a page download through DownloadStarter against a local TestFileServer and checks the
 * naming dialog, the routing and the final file or request. The download helper builds a bare
 * activity, starts the listener with a callback that records the queued id and target path, and
 * waits for the dialog. The first test branches on the app flavor: its own three-range task shown
 * in the task screen, or a system DownloadManager request. The other tests hand the URL to a
 * chosen download-manager package, and announce and open an update APK after its system download
 * completes.
 */
package cn.zalnevik.helper;

import cn.zalnevik.HttpProxy;

import static cn.zalnevik.download.DownloadRowsTest.await;
import static cn.zalnevik.download.DownloadRowsTest.shareFromStoragePaths;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.Singletons;
import cn.zalnevik.activity.TaskActivity;
import cn.zalnevik.browser.listener.DownloadStarter;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.dao.TaskDao;
import cn.zalnevik.download.DownloadRowsTest;
import cn.zalnevik.download.TestFileServer;
import cn.zalnevik.h.settings.AppConfig;
import cn.zalnevik.h.settings.AppSettings;
import cn.zalnevik.util.AppFlavor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.SyncServer;

/**
 * A page's download goes through the tab's DownloadListener to DownloadDispatcher, which probes
 * the URL, asks for the name in SettingDialog and routes the download.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadDispatcherTest {
    /**
     * Created for each test and stopped in tearDown, so every test gets its own port and an empty
     * path table.
     */
    private TestFileServer server;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Paths reported by the start callback; queued keeps the last id it gave and stays -1 if it
     * was never called.
     */
    private final List<String> started = new ArrayList<>();
    private long queued = -1;

    @Before
    public void setUp() throws Exception {
        Singletons.resetData();
        server = new TestFileServer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The tab's DownloadListener (BrowseActivity hands it the activity, its PermissionHelper and its listener). */
    private Activity download(String url, String disposition, String mime) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The callback receives the queued id and the target path; only the DownloadManager branch
        // reads them back.
        DownloadStarter starter = new DownloadStarter(activity, new PermissionHelper(activity), (id, path) -> {
            queued = id;
            started.add(path);
        });
        // A content length of -1 gives no size, so the size the dialog shows must come from
        // probing the URL.
        starter.onDownloadStart(url, "test-agent", disposition, mime, -1);
        // The dialog appears only after the probe answers, so this polls instead of asserting at
        // once.
        await(() -> ShadowDialog.getLatestDialog() != null);
        return activity;
    }

    @Test
    public void probedDownloadIsNamedSizedAndRouted() throws Exception {
        byte[] body = DownloadRowsTest.bytes(3072, 9);
        String url = server.put("/files/report.zip", "application/zip", body);
        Activity activity = download(url, "attachment; filename=\"report.zip\"", "application/zip");

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("report.zip", ((EditText) dialog.findViewById(R.id.setting_second_input)).getText().toString());
        // The body is 3072 bytes; the check only looks for a "3" somewhere in the title text.
        assertTrue(((TextView) dialog.findViewById(R.id.setting_title)).getText().toString().contains("3"));
        // Three threads are chosen so the downloader branch can expect exactly three ranged
        // requests.
        DownloadRowsTest.chooseThreads(dialog, 3);
        dialog.findViewById(R.id.setting_confirm_button).performClick();

        if (AppFlavor.isDownloader()) {
            // the downloader keeps its own task and opens the task screen on it, which downloads it in 3 ranges
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(TaskActivity.class.getName(), next.getComponent().getClassName());
            // The task id travels as the "id" extra, and the stored task must point at the probed
            // URL.
            assertEquals(url, TaskDao.getInstance().getTask(next.getIntExtra("id", 0)).getUrl());
            TaskActivity tasks = Robolectric.buildActivity(TaskActivity.class, next).setup().get();
            // Task rows are tagged with their task id, which finds this download's row in the
            // list.
            TextView tag = ((View) tasks.findViewById(R.id.task_list_layout)).findViewWithTag(next.getIntExtra("id", 0))
                    .findViewById(R.id.textview_download_item_tag);
            await(() -> app.getString(R.string.meta_finish).equals(tag.getText().toString()));
            // One ranged request per chosen thread.
            assertEquals(3, server.rangeRequests.get());
            // The three ranges together must rebuild the body byte for byte in the download
            // folder.
            assertArrayEquals(body, Files.readAllBytes(new File(StoragePaths.downloadDir, "report.zip").toPath()));
        } else {
            // the system DownloadManager, into the download folder
            DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
            // queued was set by the start callback, so this is the request that was enqueued for
            // this download.
            ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(queued));
            assertEquals(url, request.getUri().toString());
            assertEquals("report.zip", request.getTitle().toString());
            assertEquals(1, started.size());
            assertTrue(started.get(0).endsWith("/download/report.zip"));
            assertEquals(app.getString(R.string.download_add_queue), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aChosenDownloadManagerAppTakesTheUrl() throws Exception {
        // Registers an installed package and picks it as the download manager, so the URL is
        // handed to that package.
        PackageInfo dm = new PackageInfo();
        dm.packageName = "com.example.dm";
        shadowOf(app.getPackageManager()).installPackage(dm);
        AppSettings.getInstance().setDm("com.example.dm");
        String url = server.put("/files/song.mp3", "audio/mpeg", new byte[10]);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new DownloadStarter(activity, new PermissionHelper(activity), (id, path) -> started.add(path))
                .onDownloadStart(url, "test-agent", null, "audio/mpeg", 10);
        Intent handed = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.dm", handed.getPackage());
        assertEquals(url, handed.getDataString());
    }

    @Test
    public void finishedUpdateApkIsAnnouncedAndOpenedByTheTaskScreen() throws Exception {
        SyncServer update = new SyncServer();
        // Routes the app's HTTP through the local sync server; the finally block undoes it even
        // when an assertion fails.
        HttpProxy.use(update.port());
        try {
            // A high version number so an update is offered.
            update.setUpdateVersion(99999);
            // Lets the install intent be started once the APK download completes.
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            shareFromStoragePaths();
            TaskActivity activity = Robolectric.buildActivity(TaskActivity.class).setup().get();
            // Polls until the update dialog is both created and showing.
            await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.getLatestDialog().findViewById(R.id.edit_confirm_button).performClick();   // update
            DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
            assertEquals(1, shadowOf(dm).getRequestCount());
            long id = 0;
            while (shadowOf(dm).getRequest(id) == null) id++;
            assertTrue(shadowOf(shadowOf(dm).getRequest(id)).getUri().toString().endsWith(".apk"));

            // Sends the completion broadcast the system would send for that id.
            activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            // Runs the main looper so the receiver handles the broadcast before the toast and the
            // install intent are checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(app.getString(R.string.download_complete), ShadowToast.getTextOfLatestToast());
            Intent install = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
        } finally {
            HttpProxy.clear();
            update.stop();
        }
    }
}
