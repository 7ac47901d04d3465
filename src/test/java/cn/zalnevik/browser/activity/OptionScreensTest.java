/*
 * Opens the menu, safety and advanced settings screens directly and checks that each control
 * stores its choice in the matching settings singleton. It reuses the pick and value helpers of
 * SettingScreensTest for list rows, and its own toggle helper for switch rows. Each test reads the
 * stored value right after acting on a widget, so the writes happen synchronously in the
 * listeners.
 */
package cn.zalnevik.browser.activity;

import static cn.zalnevik.browser.activity.SettingScreensTest.pick;
import static cn.zalnevik.browser.activity.SettingScreensTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.Singletons;
import cn.zalnevik.backup.QuickMenuManager;
import cn.zalnevik.browser.adapter.ThemeAdapter;
import cn.zalnevik.h.settings.AppSettings;
import cn.zalnevik.h.settings.LayoutSettings;
import cn.zalnevik.h.settings.SitePermissions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The menu, safety and advanced settings screens as the hub opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionScreensTest {

    @Before
    public void setUp() {
        // Clears singleton data, so quick-menu ids, cookie and location flags, and the advanced
        // choices start from their defaults.
        Singletons.resetData();
    }

    /**
     * Switch rows keep their switch under the child id tv_sw_switch, so a row id alone does not
     * reach the widget.
     */
    private static CompoundButton toggle(Activity activity, int row) {
        return activity.findViewById(row).findViewById(R.id.tv_sw_switch);
    }

    @Test
    public void menuGridsReorderResetAndCombineToThreePages() {
        Activity activity = Robolectric.buildActivity(MenuSettingActivity.class).setup().get();
        ThemeAdapter grid = (ThemeAdapter) ((android.widget.GridView) activity.findViewById(R.id.quick_menu_type_one)).getAdapter();
        // A snapshot of the first menu's ids, compared after the move and again after the reset.
        List<Integer> before = QuickMenuManager.getInstance().getTypeOneIds();
        // moveItem(0, 2) takes the first id out and puts it at index 2; saveItems persists that
        // order, so the old first id is read back at index 2.
        grid.moveItem(0, 2);
        grid.saveItems();
        assertEquals(before.get(0), QuickMenuManager.getInstance().getTypeOneIds().get(2));
        // The reset link restores the default order, which equals the snapshot taken when the data
        // was fresh.
        activity.findViewById(R.id.quick_reset_one_tv).performClick();
        assertEquals(before, QuickMenuManager.getInstance().getTypeOneIds());

        // Item 1 of the combine list turns three-page mode on, and the row then shows "是".
        pick(activity, R.id.menu_settings_combine, 1);
        assertTrue(LayoutSettings.getInstance().isThreePage());
        assertEquals("是", value(activity, R.id.menu_settings_combine));
    }

    @Test
    public void geolocationAsksAndUnticksWhenRefusedAndThirdCookiesAreStoredInverted() {
        Activity activity = Robolectric.buildActivity(SafeSettingActivity.class).setup().get();
        CompoundButton location = toggle(activity, R.id.safe_setting_location);
        // Without the location permission, checking the switch requests ACCESS_COARSE_LOCATION,
        // unticks the switch again and leaves geolocation off.
        location.setChecked(true);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(location.isChecked());
        assertFalse(SitePermissions.getInstance().isGeolocation());

        // Once the permission is granted, the same check is stored as on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        location.setChecked(true);
        assertTrue(SitePermissions.getInstance().isGeolocation());

        CompoundButton third = toggle(activity, R.id.safe_setting_third_cookie);
        // The third-party cookie flag is stored inverted: whatever the switch shows, isThirdCookie
        // returns the opposite.
        third.setChecked(!third.isChecked());
        assertEquals(!third.isChecked(), SitePermissions.getInstance().isThirdCookie());
        toggle(activity, R.id.safe_setting_cookie).setChecked(false);
        assertFalse(SitePermissions.getInstance().isAcceptCookie());
    }

    @Test
    public void advancedSwitchesAndPickersAreStored() {
        Activity activity = Robolectric.buildActivity(AdvanceSettingActivity.class).setup().get();
        // In this screen switch_primary drives the voice setting and switch_quaternary drives the
        // sniffer; each is flipped from its current state, so the test holds for either default.
        Switch voice = activity.findViewById(R.id.switch_primary);
        voice.setChecked(!voice.isChecked());
        assertEquals(voice.isChecked(), AppSettings.getInstance().isVoiceTurn());
        Switch sniffer = activity.findViewById(R.id.switch_quaternary);
        sniffer.setChecked(!sniffer.isChecked());
        assertEquals(sniffer.isChecked(), AppSettings.getInstance().isSniffer());

        activity.findViewById(R.id.download_manager).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview)).performItemClick(null, 2, 2);
        assertEquals("idm.internet.download.manager.plus", AppSettings.getInstance().getDm());
        assertEquals("IDM+", ((TextView) activity.findViewById(R.id.download_manager)).getText().toString());

        activity.findViewById(R.id.player).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview)).performItemClick(null, 2, 2);
        assertEquals(activity.getPackageName(), AppSettings.getInstance().getPlayer());
    }
}
