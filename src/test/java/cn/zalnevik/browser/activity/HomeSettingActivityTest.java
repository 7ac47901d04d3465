/*
 * Opens HomeSettingActivity with the home address as its data, the way the settings hub starts it.
 * The test reveals the background panel and follows the image-pick result into a crop request. It
 * then writes a dark PNG where the activity expects the cropped output and checks that
 * LayoutSettings records that path and marks the background dark. Leaving the screen must raise
 * the home-changed flag in OneShotFlags.
 */
package cn.zalnevik.browser.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import cn.zalnevik.R;
import cn.zalnevik.Singletons;
import cn.zalnevik.browser.manager.OneShotFlags;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.h.settings.LayoutSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;

/**
 * The home-page settings as the hub's home row opens them (data = the home address).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeSettingActivityTest {

    @Before
    public void setUp() {
        // Resets singleton data and grants external storage writes, which the background file
        // under StoragePaths.metaDir needs.
        Singletons.resetData();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void thePanelOpensAndAPickedImageIsCroppedIntoTheBackground() throws Exception {
        // The intent carries the stored home address as its data uri, matching what the hub's home
        // row sends.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), HomeSettingActivity.class)
                .setData(Uri.parse(LayoutSettings.getInstance().getHome()));
        ActivityController<HomeSettingActivity> controller = Robolectric.buildActivity(HomeSettingActivity.class, open).setup();
        HomeSettingActivity activity = controller.get();
        // pageUp brings the data panel into view; the check is on the panel's parent, because that
        // is the view that becomes visible.
        activity.pageUp();
        View panel = activity.findViewById(R.id.setting_item_download_data);
        assertEquals(View.VISIBLE, ((View) panel.getParent()).getVisibility());

        panel.findViewById(R.id.tv_sw_switch).performClick();
        // The switch starts the image picker for a result with request code 10001.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10001, pick.requestCode);
        // An OK result with a media content uri makes the activity start the camera CROP action
        // with request code 10004.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/1")));
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(10004, crop.requestCode);

        // Robolectric runs no crop app, so the test writes the cropped file itself: an 8x8 bitmap
        // filled with 0xff101010, which is nearly black, so the brightness check should find it
        // dark.
        String background = StoragePaths.metaDir + "/background.png";
        Bitmap dark = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        dark.eraseColor(0xff101010);
        try (FileOutputStream out = new FileOutputStream(background)) {
            dark.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The crop result carries an empty intent; the activity reads the file at the fixed path
        // instead of any returned data.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        assertEquals(background, LayoutSettings.getInstance().getImage());
        assertTrue(LayoutSettings.getInstance().isDark());

        // The home-changed flag is checked only after destroy, when the activity reports the
        // change.
        controller.pause().stop().destroy();
        assertTrue(OneShotFlags.getInstance().hasHomeChanged());
    }
}
