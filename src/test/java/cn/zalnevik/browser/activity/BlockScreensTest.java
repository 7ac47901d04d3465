/*
 * Exercises BlockSettingActivity and BlockListActivity over rules kept by AdFilter and BlockDao.
 * The first test checks that the switch writes FilterSettings, that the add button adds a host
 * row, and that tapping a host starts the list screen with the host under "key". The second edits
 * one rule and deletes another from the list screen. Once the list screen is destroyed, it
 * restarts the filter screen with SINGLE_TOP, and delivering that intent to the existing screen
 * reloads it with no hosts left.
 */
package cn.zalnevik.browser.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import cn.zalnevik.R;
import cn.zalnevik.Singletons;
import cn.zalnevik.backup.AdFilter;
import cn.zalnevik.dao.BlockDao;
import cn.zalnevik.h.settings.FilterSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The ad-filter screen as the hub's block row opens it, and a host's rule list.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockScreensTest {

    @Before
    public void setUp() {
        Singletons.resetData();
    }

    @Test
    public void switchesAreStoredAndAHostIsAddedAndOpened() {
        // One host holds a rule, so the site list starts with one row.
        AdFilter.getInstance().addRule("news.example", "##.banner", 7);
        BlockSettingActivity activity = Robolectric.buildActivity(BlockSettingActivity.class).setup().get();
        Switch open = activity.findViewById(R.id.switch_image);
        // The switch is flipped from whatever state it starts in, and the stored setting must
        // follow it.
        open.setChecked(!open.isChecked());
        assertEquals(open.isChecked(), FilterSettings.getInstance().isFilterOpen());
        ListView sites = activity.findViewById(R.id.list_site);
        assertEquals(1, sites.getAdapter().getCount());

        activity.findViewById(R.id.button_add).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_first_input)).setText("ads.example");
        dialog.findViewById(R.id.edit_confirm_button).performClick();
        assertEquals(2, sites.getAdapter().getCount());
        // The added host is stored under an empty host key with its name in the url field, so it
        // is found by querying "".
        assertEquals("ads.example", BlockDao.getInstance().queryByHost("").get(0).getUrl());

        // The test does not rely on row order: it picks whichever row is named news.example.
        int row = "news.example".equals(((cn.zalnevik.model.BookRecord) sites.getAdapter().getItem(0)).getName()) ? 0 : 1;
        sites.performItemClick(null, row, row);
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(BlockListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("news.example", list.getStringExtra("key"));
    }

    @Test
    public void aHostsRulesAreEditedAndDeletedAndTheFilterScreenRefreshes() {
        AdFilter.getInstance().addRule("news.example", "##.banner", 7);
        AdFilter.getInstance().addRule("news.example", "##.popup", 7);
        ActivityController<BlockSettingActivity> filterScreen = Robolectric.buildActivity(BlockSettingActivity.class).setup();
        BlockSettingActivity filter = filterScreen.get();
        Intent open = new Intent(filter, BlockListActivity.class).putExtra("key", "news.example");
        ActivityController<BlockListActivity> controller = Robolectric.buildActivity(BlockListActivity.class, open).setup();
        Activity activity = controller.get();
        ListView rules = activity.findViewById(R.id.download_list);
        assertEquals(2, rules.getAdapter().getCount());

        // Row 0 opens an edit dialog; the rule is changed through its first input and confirm.
        rules.performItemClick(null, 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_first_input)).setText("##.ad");
        dialog.findViewById(R.id.edit_confirm_button).performClick();
        assertTrue(BlockDao.getInstance().queryByHost("news.example").stream().anyMatch(c -> "##.ad".equals(c.getUrl())));

        rules.getAdapter().getView(1, null, rules).findViewById(R.id.tv_action).performClick();
        // Two rules, one edited and then row 1 deleted, leave one, so the edit changed an existing
        // rule rather than adding a new one.
        assertEquals(1, BlockDao.getInstance().queryByHost("news.example").size());

        // The host's last rule is removed directly, so the refreshed filter screen should list no
        // hosts.
        BlockDao.getInstance().deleteByHost("news.example");
        // Destroying the list screen is what starts the filter screen again.
        controller.pause().stop().destroy();
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(BlockSettingActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        // newIntent delivers the SINGLE_TOP intent to the filter screen that already exists, which
        // reloads its site list and now counts 0.
        filterScreen.newIntent(back);
        assertEquals(0, ((ListView) filter.findViewById(R.id.list_site)).getAdapter().getCount());
    }
}
