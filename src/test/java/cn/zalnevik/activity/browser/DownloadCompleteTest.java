package cn.zalnevik.activity.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import cn.zalnevik.R;
import cn.zalnevik.Singletons;
import cn.zalnevik.backup.AdFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


/**
 * A page's download, from the tab's DownloadListener to the opened .apk. It runs in a sandbox of its
 * own (the extra instrumented package only sets it apart): the app's storage paths and FileProvider's roots are kept
 * in statics, which must come from the same test for the .apk's content URI to resolve.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHostWebView.class, instrumentedPackages = "cn.zalnevik.activity.browser.downloads")
public class DownloadCompleteTest {

    @Before
    public void setUp() throws Exception {
        Singletons.resetData();
    }


    @Test
    public void pageDownloadsGoThroughTheDialogToTheDownloadManagerAndOpenTheApk() throws Exception {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        BrowseActivity browser = WebHost.browser("https://apps.example/list.html");
        Singletons.awaitLoaders(AdFilter.class);
        browser.downloadListener.onDownloadStart("https://apps.example/files/tool.apk", "UA",
                "attachment; filename=tool.apk", "application/vnd.android.package-archive", 2048);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.setting_confirm_button).performClick();
        android.app.DownloadManager manager = (android.app.DownloadManager) browser.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        long id = shadowOf(manager).getRequest(0) != null ? 0 : 1;
        assertEquals("tool.apk", shadowOf(shadowOf(manager).getRequest(id)).getTitle().toString());
        browser.sendBroadcast(new android.content.Intent("android.intent.action.DOWNLOAD_COMPLETE")
                .putExtra("extra_download_id", id).setPackage(browser.getPackageName()));
        WebHost.idle(0);
        assertEquals(browser.getString(2131755747), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        android.content.Intent install = shadowOf(browser).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_VIEW, install.getAction());
        assertTrue(install.getDataString().endsWith("tool.apk"));
    }

}
