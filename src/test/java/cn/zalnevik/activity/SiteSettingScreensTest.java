/*
 * Robolectric tests that open each site setting screen with key and value extras, act on its rows,
 * and then check what the DAOs and settings stores hold and which screen each click starts. Each
 * test begins from dropped singletons, so the DAOs work on that test's fresh database.
 */
package cn.zalnevik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import cn.zalnevik.R;
import cn.zalnevik.Singletons;
import cn.zalnevik.backup.AdFilter;
import cn.zalnevik.browser.activity.BlockListActivity;
import cn.zalnevik.dao.StorageDao;
import cn.zalnevik.dao.UserAgentDao;
import cn.zalnevik.h.settings.BrowserSettings;
import cn.zalnevik.model.HistoryItem;
import cn.zalnevik.view.setting.BarView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static cn.zalnevik.browser.activity.SettingScreensTest.pick;
import static cn.zalnevik.browser.activity.SettingScreensTest.value;

/**
 * The per-site screen (address bar, key = host), the stored-values screens and the user-agent list.
 */
@RunWith(RobolectricTestRunner.class)
public class SiteSettingScreensTest {

    @Before
    public void setUp() {
        Singletons.resetData();
    }

    /**
     * Adds value only when it is non-null, and runs the activity through setup so that it is
     * created, started and resumed before the test reads its views.
     */
    private static <T extends Activity> T open(Class<T> screen, String key, String value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("key", key);
        if (value != null) intent.putExtra("value", value);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void aHostGetsItsOwnUserAgentForbidSwitchAndRules() {
        UserAgentDao.getInstance().addCustom("Mozilla/5.0 Site", "站点UA");
        AdFilter.getInstance().addRule("news.example", "##.banner", 7);
        // One rule was added for this host, so the block row shows a count of one.
        HostSettingActivity activity = open(HostSettingActivity.class, "news.example", null);
        assertEquals("1 条", value(activity, R.id.view_block));

        // Picks the last agent in the list, where the test expects the custom one just added; the
        // host then maps to its agent string, and the row shows its name.
        pick(activity, R.id.view_agent, UserAgentDao.getInstance().getAgents(true).size() - 1);
        assertEquals("Mozilla/5.0 Site", BrowserSettings.getInstance().getUserAgent("news.example"));
        assertEquals("站点UA", value(activity, R.id.view_agent));

        // The switch sits inside the row's own view, and checking it stores forbid_app for the
        // host.
        CompoundButton forbid = activity.findViewById(R.id.view_app_switch).findViewById(R.id.tv_sw_switch);
        forbid.setChecked(true);
        assertTrue(StorageDao.getInstance().hasValue("news.example", "forbid_app"));

        // The rules row passes the host as key, while the stored-values row passes it as value.
        activity.findViewById(R.id.view_block).performClick();
        Intent rules = shadowOf(activity).getNextStartedActivity();
        assertEquals(BlockListActivity.class.getName(), rules.getComponent().getClassName());
        assertEquals("news.example", rules.getStringExtra("key"));
        activity.findViewById(R.id.view_value_storage).performClick();
        Intent values = shadowOf(activity).getNextStartedActivity();
        assertEquals(StorageListActivity.class.getName(), values.getComponent().getClassName());
        assertEquals("news.example", values.getStringExtra("value"));
    }

    @Test
    public void storedValuesGroupByKeywordOrHostOpenAndDelete() {
        // Three values over two hosts: a.example has two and b.example has one.
        StorageDao.getInstance().replaceValue("a.example", "forbid_app", "true");
        StorageDao.getInstance().replaceValue("b.example", "forbid_app", "true");
        StorageDao.getInstance().replaceValue("a.example", "user_agent", "12");
        StorageSettingActivity summary = open(StorageSettingActivity.class, "keyword", null);
        ListView groups = summary.findViewById(R.id.list_block);
        // Opened with key keyword, the list shows one group per host.
        assertEquals(2, groups.getAdapter().getCount());

        ((BarView) summary.findViewById(R.id.bar_storage_setting)).fourthIcon.performClick();
        // The test uses whichever group comes first, so it does not depend on the order of the
        // hosts.
        HistoryItem first = (HistoryItem) groups.getAdapter().getItem(0);
        assertEquals(2, groups.getAdapter().getCount());
        // After the fourth bar icon, a click on a group opens its values with key host and the
        // group's name.
        groups.performItemClick(null, 0, 0);
        Intent list = shadowOf(summary).getNextStartedActivity();
        assertEquals("host", list.getStringExtra("key"));
        assertEquals(first.name, list.getStringExtra("value"));

        StorageListActivity values = Robolectric.buildActivity(StorageListActivity.class, list).setup().get();
        ListView rows = values.findViewById(R.id.list_storage);
        assertEquals(first.count, rows.getAdapter().getCount());
        // Each row's delete control is found by tag 0, and deleting one row leaves the host with
        // one value fewer.
        rows.getAdapter().getView(0, null, rows).findViewWithTag(0).performClick();
        assertEquals(first.count - 1, StorageDao.getInstance().findExcludingVisited("host", first.name).size());

        // The group's own delete control removes all of its host's values, leaving one group.
        groups.getAdapter().getView(0, null, groups).findViewWithTag(0).performClick();
        assertTrue(StorageDao.getInstance().findExcludingVisited("host", first.name).isEmpty());
        assertEquals(1, groups.getAdapter().getCount());
    }

    @Test
    public void customUserAgentsAreAddedAndDeleted() {
        // The fourth bar icon opens a two-field dialog that takes the name first and the agent
        // string second.
        Activity activity = Robolectric.buildActivity(UaSettingActivity.class).setup().get();
        ((BarView) activity.findViewById(R.id.ua_toolbar)).fourthIcon.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_first_input)).setText("平板");
        ((EditText) dialog.findViewById(R.id.edit_second_input)).setText("Mozilla/5.0 Tablet");
        dialog.findViewById(R.id.edit_confirm_button).performClick();
        ListView list = activity.findViewById(R.id.ua_list_view);
        assertEquals(1, list.getAdapter().getCount());
        // The entry's url field holds the name typed into the first field, not the agent string.
        assertEquals("平板", UserAgentDao.getInstance().getAgents(false).get(0).url);

        list.getAdapter().getView(0, null, list).findViewWithTag(0).performClick();
        // The list is empty after the delete, so it held only the entry just added.
        assertFalse(UserAgentDao.getInstance().getAgents(false).iterator().hasNext());
        assertEquals(0, list.getAdapter().getCount());
    }
}
