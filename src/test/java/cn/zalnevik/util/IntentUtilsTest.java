/*
 * Checks the IntentUtils helpers that start other screens: a web page opens in ShowActivity with
 * the URL as intent data, and a local file is offered to other apps through the app's file
 * provider. A link no provider path covers ends in a toast, and the file chooser is started for a
 * result with the requested MIME type.
 */
package cn.zalnevik.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import cn.zalnevik.R;
import cn.zalnevik.activity.browser.ShowActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class IntentUtilsTest {

    @Test
    public void opensPagesInTheAppFilesWithOtherAppsAndPicksFiles() throws Exception {
        // A plain Activity is enough as the context, and its shadow records each intent it starts.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        IntentUtils.openShowActivity(activity, "http://browser.example/browser/vip.html");
        Intent show = shadow.getNextStartedActivity();
        assertEquals(ShowActivity.class.getName(), show.getComponent().getClassName());
        assertEquals("http://browser.example/browser/vip.html", show.getDataString());

        // The file sits under the app's external files directory, a place the file provider
        // covers.
        File file = new File(activity.getExternalFilesDir(null), "clip.mp4");
        assertTrue(file.createNewFile());
        IntentUtils.openWithHandler(activity, null, "file://" + file.getAbsolutePath());
        Intent view = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals(activity.getPackageName() + ".fileprovider", view.getData().getAuthority());
        // The MIME type follows the .mp4 extension of the file.
        assertEquals("video/mp4", view.getType());
        // The receiving app is granted read access to the content URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // a link no file provider path covers (an ftp link) is refused with a toast
        IntentUtils.openWithHandler(activity, null, "ftp://files.example/a.txt");
        assertEquals(activity.getString(R.string.no_app_to_open), ShadowToast.getTextOfLatestToast());

        IntentUtils.openFileChooser(activity, "text/*");
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        // The chooser is started for a result with request code 10001.
        assertEquals(10001, chooser.requestCode);
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("text/*", pick.getType());
    }
}
