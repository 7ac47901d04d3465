/*
 * Runs real downloads from TaskActivity's rows against a local TestFileServer and checks their
 * status text, the files written under StoragePaths.downloadDir and the TaskDao records left
 * behind. Rows are found in task_list_layout by a tag equal to the task URL's hashCode, which is
 * also the task id, and the await helper keeps the main looper turning while download threads
 * work. Tests cover a single file and its redownload, pause and resume across three byte ranges, a
 * server error, the thread count from the add dialog, deleting task and file, merging an m3u8
 * playlist, and two playlists started at once.
 */
package cn.zalnevik.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.support.v4.content.FileProvider;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.Singletons;
import cn.zalnevik.activity.TaskActivity;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.dao.TaskDao;
import cn.zalnevik.meta.prefs.ReaderPrefs;
import cn.zalnevik.meta.view.DownloadItemView;
import cn.zalnevik.meta.view.MetaItemView;
import cn.zalnevik.meta.view.SpeedItemView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * The task screen's download rows run real downloads against the test's server.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadRowsTest {
    private TestFileServer server;

    @Before
    public void setUp() throws Exception {
        // Stored tasks are reset so each test's rows come only from the tasks it saves.
        Singletons.resetData();
        server = new TestFileServer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // Stops the server after each test; JUnit runs @After methods after failed tests too.
        server.stop();
    }

    /** Runs the main looper (its clock too) while the program's threads work, until the condition holds. */
    public static void await(BooleanSupplier condition) {
        // A 60 s wall-clock deadline; each pass advances the main looper's clock by 100 ms, then
        // sleeps 10 ms of real time so the download threads can progress.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Checked once more after the loop, so a condition that turned true on the last pass still
        // passes and only a real timeout fails with "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * StoragePaths keeps the external storage folder of the first test in this JVM, and FileProvider the roots of
     * the first test that shared a file: both are pointed at StoragePaths' folder, as on a device.
     */
    public static void shareFromStoragePaths() throws Exception {
        // Points Robolectric's external storage at the parent of downloadDir, so paths built from
        // either agree.
        ShadowEnvironment.setExternalStorageDirectory(new File(StoragePaths.downloadDir).getParentFile().toPath());
        // FileProvider caches its path roots in the static map sCache; clearing it by reflection
        // makes the next share build roots from the storage folder set above.
        java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    public static byte[] bytes(int length, long seed) {
        byte[] body = new byte[length];
        // A seeded Random makes the body repeatable: the same length and seed always give the same
        // bytes, and each test uses its own seed so bodies differ.
        new Random(seed).nextBytes(body);
        return body;
    }

    /** A task row (1 file, 2 m3u8) of 3 threads in the download folder, not yet saved. */
    private static ReaderPrefs task(String url, String name, int type) {
        ReaderPrefs task = new ReaderPrefs();
        // The URL's hashCode is also what openTask passes as extra "id" and what the rows are
        // tagged with, so a row can be found from its URL.
        task.setId(url.hashCode());
        task.setUrl(url);
        task.setName(name);
        task.setType(type);
        task.setThreadCount(3);
        task.setDir(StoragePaths.downloadDir);
        return task;
    }

    /** The "3 线程" a user sets on the slider of the new-download dialog. */
    public static void chooseThreads(Dialog dialog, int count) {
        // The count button opens a second dialog holding the slider, which is why the latest
        // dialog is looked up again.
        dialog.findViewById(R.id.setting_count).performClick();
        SeekBar bar = ShadowDialog.getLatestDialog().findViewById(R.id.seekbar);
        // The slider's listener is called directly with fromUser true and the wanted count as
        // progress.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, count, true);
    }

    /** A saved task opened the way DownloadDispatcher.openTaskPage opens it: TaskActivity with extra "id". */
    @SuppressWarnings("unchecked")
    private <V extends MetaItemView> V openTask(String url, String name, int type) {
        // The task is saved first; the intent carries only its id.
        TaskDao.getInstance().saveTask(task(url, name, type));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskActivity.class).putExtra("id", url.hashCode());
        TaskActivity activity = Robolectric.buildActivity(TaskActivity.class, intent).setup().get();
        LinearLayout list = activity.findViewById(R.id.task_list_layout);
        // The cast is unchecked: asking for the wrong row class fails only where the caller
        // assigns the result.
        return (V) list.findViewWithTag(url.hashCode());
    }

    /** The row's long-press menu: delete, then the dialog's confirm (the task and its file). */
    private static void deleteTaskAndFile(MetaItemView row) {
        row.performLongClick();
        ListView menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.options_listView);
        // Item 1 of the long-press popup is delete; the confirm dialog after it removes both the
        // task and its file.
        menu.performItemClick(null, 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.edit_confirm_button).performClick();
    }

    private static String tag(MetaItemView row) {
        return ((TextView) row.findViewById(R.id.textview_download_item_tag)).getText().toString();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void fileDownloadCompletesInTheTaskFolderAndDownloadsAgain() throws Exception {
        byte[] body = bytes(300_000, 1);
        String url = server.put("/files/book.bin", "application/octet-stream", body);
        DownloadItemView row = openTask(url, "book.bin", 1);

        // The tag is compared with the string resource, so the check holds in any locale.
        await(() -> text(R.string.meta_finish).equals(tag(row)));
        assertArrayEquals(body, Files.readAllBytes(new File(StoragePaths.downloadDir, "book.bin").toPath()));
        assertTrue(TaskDao.getInstance().getTask(url.hashCode()).isComplete());

        // The file is removed first, so the wait below can tell a fresh write from the old file.
        new File(StoragePaths.downloadDir, "book.bin").delete();
        row.findViewById(R.id.imageview_download_item_option).performClick();   // a finished row's menu
        ListView menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.options_listView);
        // Item 2 of a finished row's menu downloads again.
        menu.performItemClick(null, 2, 2);                                      // download again
        // The tag already read finished before the redownload, so the wait also requires the file
        // to be back at full length.
        await(() -> new File(StoragePaths.downloadDir, "book.bin").length() == body.length
                && text(R.string.meta_finish).equals(tag(row)));
        assertArrayEquals(body, Files.readAllBytes(new File(StoragePaths.downloadDir, "book.bin").toPath()));
    }

    @Test
    public void pausedAndResumedDownloadEndsWithTheSameBytes() throws Exception {
        byte[] body = bytes(600_000, 2);
        // A latch is handed to the server before the file is put, and it is released only after
        // the pause tap below.
        server.hold = new CountDownLatch(1);
        String url = server.put("/files/movie.bin", "application/octet-stream", body);
        DownloadItemView row = openTask(url, "movie.bin", 1);
        // Three range requests, one per thread of the task helper, must reach the server before
        // the pause.
        await(() -> server.rangeRequests.get() == 3);   // the three ranges are under way

        row.findViewById(R.id.imageview_download_item_option).performClick();   // pause
        server.hold.countDown();
        // each stopped range keeps where it got to
        await(() -> AppEventHub.getInstance().getProgress(url, 0, -1) >= 0
                && AppEventHub.getInstance().getProgress(url, 1, -1) >= 0
                && AppEventHub.getInstance().getProgress(url, 2, -1) >= 0);
        // The wait above passes -1 as the third argument, so each check holds once a range reports
        // a value of at least zero; by then the row must read aborted.
        assertEquals(text(R.string.meta_abort), tag(row));
        boolean unfinished = false;
        for (int i = 0; i < 3; i++) {
            // 600_000 bytes over three threads gives ranges of 200_000: range i starts at
            // i*200_000, passed as the third argument, and ends at (i+1)*200_000, so range 2 runs
            // from 400_000 to 600_000; one range short of its end proves the pause came early.
            unfinished |= AppEventHub.getInstance().getProgress(url, i, i * 200_000L) < (i + 1) * 200_000L;
        }
        assertTrue("paused before the end", unfinished);

        // The same option button resumes, and the finished file must match the whole body byte for
        // byte.
        row.findViewById(R.id.imageview_download_item_option).performClick();   // resume
        await(() -> text(R.string.meta_finish).equals(tag(row)));
        assertArrayEquals(body, Files.readAllBytes(new File(StoragePaths.downloadDir, "movie.bin").toPath()));
    }

    @Test
    public void serverErrorShowsTheErrorStateAndTheRowIsDeleted() throws Exception {
        // No body was put at this path, and the row is expected to end in the error state.
        DownloadItemView row = openTask(server.url("/files/missing.bin"), "missing.bin", 1);

        await(() -> text(R.string.meta_error).equals(tag(row)));
        // A failed task stays saved but is not complete.
        assertTrue(!TaskDao.getInstance().getTask(server.url("/files/missing.bin").hashCode()).isComplete());

        deleteTaskAndFile(row);
        // Deleting detaches the row from the list and removes the record.
        assertNull(row.getParent());
        assertNull(TaskDao.getInstance().getTask(server.url("/files/missing.bin").hashCode()));
    }

    @Test
    public void threadCountChosenInTheAddDialogDownloadsInThatManyRanges() throws Exception {
        byte[] body = bytes(300_000, 6);
        String url = server.put("/files/three.bin", "application/octet-stream", body);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        TaskActivity activity = Robolectric.buildActivity(TaskActivity.class, view).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        chooseThreads(dialog, 3);
        dialog.findViewById(R.id.setting_confirm_button).performClick();
        LinearLayout list = activity.findViewById(R.id.task_list_layout);
        await(() -> list.findViewWithTag(url.hashCode()) != null);

        await(() -> text(R.string.meta_finish).equals(tag((MetaItemView) list.findViewWithTag(url.hashCode()))));
        assertEquals(3, server.rangeRequests.get());
        assertArrayEquals(body, Files.readAllBytes(new File(StoragePaths.downloadDir, "three.bin").toPath()));
    }

    @Test
    public void deleteTaskAndFileRemovesTheDownloadedFileOfAFileRowAndAFailedM3u8Row() throws Exception {
        File done = new File(StoragePaths.downloadDir, "done.bin");
        File clip = new File(StoragePaths.downloadDir, "gone.ts");
        // Nothing has downloaded yet, so the download folder may not exist before these files are
        // written by hand.
        done.getParentFile().mkdirs();
        Files.write(done.toPath(), bytes(100, 7));
        Files.write(clip.toPath(), bytes(100, 8));
        ReaderPrefs finished = task(server.url("/files/done.bin"), "done.bin", 1);
        // Saved as complete, so the activity shows it as a finished file row beside the m3u8 row.
        finished.setComplete(true);
        TaskDao.getInstance().saveTask(finished);
        SpeedItemView m3u8 = openTask(server.url("/hls/gone.m3u8"), "gone.ts", 2);
        // The finished row is taken from the same list as the m3u8 row, since the activity also
        // lists the task saved above.
        MetaItemView file = (MetaItemView) ((View) m3u8.getParent()).findViewWithTag(finished.getId());

        // gone.m3u8 was never put on the server; the row is deleted only after it reaches the
        // error state.
        await(() -> text(R.string.meta_error).equals(tag(m3u8)));
        deleteTaskAndFile(m3u8);                      // a failed m3u8 row answers the long press
        deleteTaskAndFile(file);
        assertNull(m3u8.getParent());
        assertNull(file.getParent());
        assertNull(TaskDao.getInstance().getTask(server.url("/hls/gone.m3u8").hashCode()));
        assertNull(TaskDao.getInstance().getTask(finished.getId()));
        // Deleting removes gone.ts, the m3u8 task's named output, as well as done.bin.
        assertFalse(clip.exists());
        assertFalse(done.exists());
    }

    @Test
    public void m3u8OfThreeSegmentsIsMergedInPlaylistOrder() throws Exception {
        // The segment sizes differ, 5000, 7000 and 3000 bytes, so a wrong order or a missing
        // segment changes the merged bytes.
        byte[] b = bytes(5000, 3), a = bytes(7000, 4), c = bytes(3000, 5);
        server.put("/hls/b.ts", "video/mp2t", b);
        server.put("/hls/a.ts", "video/mp2t", a);
        server.put("/hls/c.ts", "video/mp2t", c);
        String playlist = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:9.0,\nb.ts\n#EXTINF:9.0,\n/hls/a.ts\n"
                + "#EXTINF:4.5,\n" + server.url("/hls/c.ts") + "\n#EXT-X-ENDLIST\n";
        String url = server.put("/hls/index.m3u8", "application/vnd.apple.mpegurl", playlist.getBytes("UTF-8"));

        // an external VIEW intent, as another app would send it: the add dialog, then the probe
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).putExtra("title", "clip");
        // The title extra names the output, so the merged file is clip.ts.
        TaskActivity activity = Robolectric.buildActivity(TaskActivity.class, view).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Confirming the dialog probes the URL; the row appears only after that, hence the wait
        // for its tag.
        dialog.findViewById(R.id.setting_confirm_button).performClick();
        LinearLayout list = activity.findViewById(R.id.task_list_layout);
        await(() -> list.findViewWithTag(url.hashCode()) != null);
        SpeedItemView row = (SpeedItemView) list.findViewWithTag(url.hashCode());
        TextView tag = row.findViewById(R.id.textview_download_item_tag);

        await(() -> text(R.string.meta_finish).equals(tag.getText().toString()));
        // The expected file is b, then a, then c, the playlist order; any other order or a gap
        // fails the byte comparison.
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(b);
        expected.write(a);
        expected.write(c);
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(new File(StoragePaths.downloadDir, "clip.ts").toPath()));
        // The probe stored the task as type 2, the m3u8 type of the task helper.
        assertEquals(2, TaskDao.getInstance().getTask(url.hashCode()).getType());
    }

    @Test
    public void twoM3u8RowsStartedTogetherBothFinish() throws Exception {
        // One playlist with a single 4000-byte segment is served under two URLs, so the two tasks
        // differ only by id and output name.
        String playlist = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:9.0,\ns.ts\n#EXT-X-ENDLIST\n";
        server.put("/hls/s.ts", "video/mp2t", bytes(4000, 6));
        String first = server.put("/hls/one.m3u8", "application/vnd.apple.mpegurl", playlist.getBytes("UTF-8"));
        String second = server.put("/hls/two.m3u8", "application/vnd.apple.mpegurl", playlist.getBytes("UTF-8"));
        TaskDao.getInstance().saveTask(task(first, "one.ts", 2));
        TaskDao.getInstance().saveTask(task(second, "two.ts", 2));
        // Built without an intent, the activity lists both saved tasks as rows.
        LinearLayout list = Robolectric.buildActivity(TaskActivity.class).setup().get().findViewById(R.id.task_list_layout);
        SpeedItemView one = (SpeedItemView) list.findViewWithTag(first.hashCode());
        SpeedItemView two = (SpeedItemView) list.findViewWithTag(second.hashCode());
        // both start buttons are tapped before either playlist's answer reaches the main thread
        one.findViewById(R.id.imageview_download_item_option).performClick();
        two.findViewById(R.id.imageview_download_item_option).performClick();
        // Both rows must finish, and each output must hold the segment's full 4000 bytes.
        await(() -> text(R.string.meta_finish).equals(tag(one)) && text(R.string.meta_finish).equals(tag(two)));
        assertTrue(new File(StoragePaths.downloadDir, "one.ts").length() == 4000 && new File(StoragePaths.downloadDir, "two.ts").length() == 4000);
    }
}
