/*
 * Runs UpdateChecker against a local SyncServer reached through HttpProxy and checks the dialog,
 * the stored version, the VIP state and the update's DownloadManager request. AsyncTask work runs
 * inline, so each check finishes inside the call and only main-looper messages remain to be
 * flushed.
 */
package cn.zalnevik.helper;

import cn.zalnevik.HttpProxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import cn.zalnevik.App;
import cn.zalnevik.R;
import cn.zalnevik.Singletons;
import cn.zalnevik.h.settings.AppConfig;
import cn.zalnevik.model.prefs.AppState;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.SyncServer;

/**
 * The update check against the stand-in server: the VIP deadline (always none), then update.xml.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    private SyncServer server;

    @Before
    public void setUp() throws Exception {
        Singletons.resetData();
        server = new SyncServer();
        HttpProxy.use(server.port());
        // Runs AsyncTask bodies on the calling thread; reset in tearDown so later tests get the
        // normal executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        HttpProxy.clear();
        server.stop();
        ShadowPausedAsyncTask.reset();
    }

    private Dialog check(int serverVersion) {
        server.setUpdateVersion(serverVersion);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A future deadline is set before the check, so the false VIP state asserted later is not
        // left over from a past deadline.
        AppConfig.getInstance().setDeadline(System.currentTimeMillis() + 100000);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UpdateChecker checker = new UpdateChecker(activity);
        // Gives the checker what it needs to start the update's download when the dialog is
        // confirmed.
        checker.setDownloadHandler(new PermissionHelper(activity));
        checker.checkUpdate(true);
        // Flushes posted main-thread work so any dialog is shown before it is read;
        // getLatestDialog returns null when none was.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aNewerVersionOffersTheUpdateAndTheDeadlineSaysNoVip() {
        Dialog dialog = check(91);
        assertTrue(dialog.isShowing());
        assertEquals("browser 91", ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
        assertFalse(AppState.isVipActive());
        // The offered version is recorded as the last one seen.
        assertEquals(91, AppConfig.getInstance().getLastVersion());

        // the update's download goes to the system download manager
        dialog.findViewById(R.id.edit_confirm_button).performClick();
        DownloadManager manager = (DownloadManager) App.getAppContext().getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(0));
        // The APK URL is built from the offered version: 91 gives browser-91.apk.
        assertEquals("http://browser.example/browser/browser-91.apk", request.getUri().toString());
    }

    @Test
    public void theSameVersionOffersNothing() {
        // 90 shows no dialog while 91 shows one.
        assertNull(check(90));
    }
}
