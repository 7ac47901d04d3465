/*
 * Drives the ad-block settings screens. A rule typed into the add dialog turns into one host
 * group; opening that group lists the rule, and tapping its delete control empties the rule table.
 * A source inserted straight into adbsrc shows up on the sources screen. The choose, follow and
 * value helpers are taken from other screen tests.
 */
package cn.zalnevik.browser.activity;

import static cn.zalnevik.activity.WebAppActivityTest.choose;
import static cn.zalnevik.browser.activity.SettingScreensTest.follow;
import static cn.zalnevik.browser.activity.SettingScreensTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.zalnevik.App;
import cn.zalnevik.R;
import cn.zalnevik.Singletons;
import cn.zalnevik.browser.manager.AdFilterManager;
import cn.zalnevik.dao.AdRuleDao;
import cn.zalnevik.dao.AdSourceDao;
import cn.zalnevik.h.settings.AdbSettings;
import cn.zalnevik.view.setting.BarView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The ad-source screens: rules grouped by host, a host's rules, and the rule sources.
 */
@RunWith(RobolectricTestRunner.class)
public class AdbScreensTest {

    @Before
    public void setUp() {
        Singletons.resetData();
        // The ad DAOs, the manager and AdbSettings are reset as well, so no rule or source from
        // another test is shown.
        Singletons.reset(AdRuleDao.class, AdSourceDao.class, AdFilterManager.class, AdbSettings.class);
    }

    @Test
    public void aRuleIsAddedGroupedByHostListedAndDeleted() {
        Activity settings = Robolectric.buildActivity(AdbSettingActivity.class).setup().get();
        // The clear row shows a count of 0 before any rule is added.
        assertEquals("0", value(settings, R.id.clear_item));
        ((BarView) settings.findViewById(R.id.adb_setting_bar)).fourthIcon.performClick();
        // choose(0) takes the first option offered after the fourth bar icon is tapped, and that
        // option opens the input dialog used below.
        choose(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_first_input)).setText("example.com##.ad");
        dialog.findViewById(R.id.edit_confirm_button).performClick();

        // A new screen is built so the groups are read fresh after the rule was added.
        settings = Robolectric.buildActivity(AdbSettingActivity.class).setup().get();
        ListView groups = settings.findViewById(R.id.adb_setting_list);
        assertEquals(1, groups.getAdapter().getCount());
        groups.performItemClick(null, 0, 0);
        // follow takes the activity that the tapped row started, here the host's rule list.
        Activity rules = follow(settings);
        ListView list = rules.findViewById(R.id.adb_list_view);
        assertEquals(1, list.getAdapter().getCount());
        // The delete control in row 0 is the view tagged 0, and tapping it removes the rule from
        // AdRuleDao.
        list.getAdapter().getView(0, null, list).findViewWithTag(0).performClick();
        assertTrue(AdRuleDao.getInstance().getAllRules().isEmpty());
    }

    @Test
    public void theSourceRowListsTheRuleSources() {
        // Inserted with raw SQL and enable = 1, so the sources screen must read it from the table.
        App.getDatabase().execSQL("insert into adbsrc(url, enable) values(?, 1)", new Object[]{"http://lists.example/rules.txt"});
        Activity settings = Robolectric.buildActivity(AdbSettingActivity.class).setup().get();
        settings.findViewById(R.id.src_item).performClick();
        Activity sources = follow(settings);
        ListView list = sources.findViewById(R.id.adb_list_view);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("http://lists.example/rules.txt",
                ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
    }
}
