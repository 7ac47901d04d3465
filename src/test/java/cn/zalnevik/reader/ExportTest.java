/*
 * Drives the web reader's export from its top-bar more menu against a local three-chapter site.
 * Setup opens the book through the catalogue and lets the reader's hidden parse WebView load its
 * chain of pages. Each test then picks the export item and confirms the dialog. The tests check
 * either the merged TXT under downloadDir and the local book and task records it creates, or that
 * no export happens without the storage permission or when a second export follows at once.
 */
package cn.zalnevik.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;

import cn.zalnevik.R;
import cn.zalnevik.activity.reader.WebReadActivity;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.dao.BookDao;
import cn.zalnevik.dao.TaskDao;
import cn.zalnevik.h.settings.AppConfig;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Export to TXT from the web reader's more menu. The cached chapters are merged into one
 * file under downloadDir and added as a local book; the export is refused without the storage
 * permission and, as ExportGuard says, when it comes too soon after the last one.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    /**
     * The local novel site, stopped after each test.
     */
    private HttpServer server;
    /**
     * The web reader opened from the catalogue's read button.
     */
    private WebReadActivity reader;

    @Before
    public void openReader() throws Exception {
        // Clears the statics kept from earlier tests before the package info is touched.
        ReaderTestSupport.resetSingletons();
        // A fresh install: ExportGuard counts days from the install time.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(org.robolectric.RuntimeEnvironment.getApplication().getPackageName())
                .firstInstallTime = System.currentTimeMillis();
        // Reset again so that the AppConfig it rebuilds is created after firstInstallTime has been
        // set.
        ReaderTestSupport.resetSingletons();
        // One catalogue page with three chapter links; each chapter page has 30 lines.
        server = ReaderTestSupport.serve(ReaderTestSupport.novelSite(3, 20));
        reader = ReaderTestSupport.openWebBook(ReaderTestSupport.url(server, "/book/index.html"));
        // Plays each page parseWebView is sent to until it asks for no new one, at most 10, so the
        // chapters are in hand before the export.
        ReaderTestSupport.deliverChain(ReaderTestSupport.field(reader, "parseWebView"), 10);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** downloadDir/<the book's name>.txt */
    private File exported() {
        // The web book's id is the hashCode of its catalogue URL, and the exported file is named
        // after that book.
        int id = ReaderTestSupport.url(server, "/book/index.html").hashCode();
        return new File(StoragePaths.downloadDir, BookDao.getInstance().getById(id).getName() + ".txt");
    }

    private void export() {
        // Item 3 of the more menu's popup is the export entry.
        reader.findViewById(R.id.reader_top_more).performClick();
        ReaderTestSupport.choosePopupItem(3);
    }

    @Test
    public void paidExportMergesTheCachedChapters() throws Exception {
        // The test's own call sets the paid (VIP) state.
        AppConfig.getInstance().setDeadline(System.currentTimeMillis() + 86400000L);
        shadowOf(reader.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        export();
        // Export waits for its confirmation dialog; idle() then lets the merge finish.
        ShadowDialog.getLatestDialog().findViewById(R.id.edit_confirm_button).performClick();
        ReaderTestSupport.idle();
        File txt = exported();
        String text = new String(Files.readAllBytes(txt.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.startsWith(ReaderTestSupport.webTitle(1)));
        // Chapter 2's last line comes before chapter 3's title, so chapters are joined in order.
        assertTrue(text.indexOf(ReaderTestSupport.webLine(2, 30)) < text.indexOf(ReaderTestSupport.webTitle(3)));
        assertTrue(text.contains(ReaderTestSupport.webLine(3, 30)));
        int id = ("file://" + txt.getPath()).hashCode();
        assertEquals(4, TaskDao.getInstance().getTask(id).getType());
        assertEquals(4, BookDao.getInstance().getById(id).getType());
    }

    @Test
    public void exportIsRefusedWithoutPermissionAndTooSoonAfterTheLast() throws Exception {
        // No deadline is set in this test. Permission is denied first, so nothing may be shown or
        // written.
        shadowOf(reader.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Dialog before = ShadowDialog.getLatestDialog();
        export();
        // Either no new dialog appeared, or the one that did is not showing.
        assertTrue(before == ShadowDialog.getLatestDialog() || !ShadowDialog.getLatestDialog().isShowing());
        File txt = exported();
        assertFalse(txt.exists());

        // With permission granted the same export goes through and the file appears.
        shadowOf(reader.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        export();
        Dialog first = ShadowDialog.getLatestDialog();
        first.findViewById(R.id.edit_confirm_button).performClick();
        ReaderTestSupport.idle();
        assertTrue(txt.exists());
        // A second export right away waits for ExportGuard's gap.
        export();
        // The refusal comes as a toast starting with "导出频繁" and not as a new dialog.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("导出频繁"));
        assertFalse(ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing());
    }
}
