/*
 * Checks that the settings hub opened by the browser starts the right screen for each row, and
 * that rows of BaseSettingActivity store their choices and update their labels. follow builds the
 * activity that another one just started, and nextScreen only reads its class name. pick and value
 * reach into TvTvView rows and their list dialogs. OptionScreensTest also uses pick and value.
 * Every check reads the singleton right after the tap, and some taps also raise a OneShotFlags
 * flag that the browser reads later.
 */
package cn.zalnevik.browser.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.Singletons;
import cn.zalnevik.activity.StorageSettingActivity;
import cn.zalnevik.activity.UaSettingActivity;
import cn.zalnevik.activity.WebAppActivity;
import cn.zalnevik.activity.browser.BrowseActivity;
import cn.zalnevik.activity.browser.WebHost;
import cn.zalnevik.backup.SearchUrlBuilder;
import cn.zalnevik.browser.manager.OneShotFlags;
import cn.zalnevik.dao.UserAgentDao;
import cn.zalnevik.h.settings.AppSettings;
import cn.zalnevik.h.settings.BrowserSettings;
import cn.zalnevik.h.settings.LayoutSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings hub as the browser opens it, and the base settings screen it leads to.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {

    @Before
    public void setUp() {
        // Grants storage and phone-state permissions up front, so no screen stops at a permission
        // request.
        Singletons.resetData();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
    }

    /** Opens the screen the activity just started, as the system would. */
    public static Activity follow(Activity from) {
        // getNextStartedActivity removes the intent from the shadow's queue and returns null when
        // nothing was started, which makes the next line throw.
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            // The screen is built from the same intent, so its data and extras reach it as the
            // system would deliver them.
            return Robolectric.buildActivity(screen, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static String nextScreen(Activity from) {
        // Consumes the next started intent and returns only its class name, without building the
        // screen.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    /** Taps the value of a TvTvView row and picks an item of the ListDialog it opens. */
    public static void pick(Activity activity, int row, int position) {
        // The tap goes to the row's tv_tv_value child; the list dialog it opens is then the latest
        // dialog.
        activity.findViewById(row).findViewById(R.id.tv_tv_value).performClick();
        ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        // The position is passed as the item id as well, so a listener reading either one sees the
        // same number; no item view is passed.
        items.performItemClick(null, position, position);
    }

    public static String value(Activity activity, int row) {
        return ((TextView) activity.findViewById(row).findViewById(R.id.tv_tv_value)).getText().toString();
    }

    @Test
    public void theBrowserOpensTheHubAndEachRowItsScreen() {
        BrowseActivity browser = WebHost.browser(null);
        browser.openSettings();
        // openSettings only starts the hub, so follow has to build it before its rows can be
        // tapped.
        Activity hub = follow(browser);
        assertTrue(hub instanceof SettingActivity);

        int[] rows = {R.id.base_settings, R.id.menu_settings, R.id.safe_settings, R.id.advance_settings,
                R.id.block_settings, R.id.web_app_item};
        Class<?>[] screens = {BaseSettingActivity.class, MenuSettingActivity.class, SafeSettingActivity.class,
                AdvanceSettingActivity.class, BlockSettingActivity.class, WebAppActivity.class};
        // The rows and screens arrays pair up by index; each click consumes its own started
        // intent, so iteration i reads only the screen that row i started.
        for (int i = 0; i < rows.length; i++) {
            hub.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), nextScreen(hub));
        }
        hub.findViewById(R.id.home_settings).performClick();
        Intent home = shadowOf(hub).getNextStartedActivity();
        assertEquals(HomeSettingActivity.class.getName(), home.getComponent().getClassName());
        // The home row passes the stored home address as data, the same form
        // HomeSettingActivityTest opens with.
        assertEquals(LayoutSettings.getInstance().getHome(), home.getDataString());
        hub.findViewById(R.id.storage_settings).performClick();
        Intent storage = shadowOf(hub).getNextStartedActivity();
        assertEquals(StorageSettingActivity.class.getName(), storage.getComponent().getClassName());
        // The storage screen is opened with the extra "key" set to "keyword".
        assertEquals("keyword", storage.getStringExtra("key"));
        hub.findViewById(R.id.feedback_setting).performClick();
        assertTrue(shadowOf(hub).getNextStartedActivity().getDataString().endsWith("about.html"));
    }

    @Test
    public void userAgentRowStoresTheChoiceAndLeadsToItsManager() {
        // The custom agent is added before the screen opens, so the list is built with it as its
        // last agent entry.
        UserAgentDao.getInstance().addCustom("Mozilla/5.0 Custom", "我的UA");
        Activity activity = Robolectric.buildActivity(BaseSettingActivity.class).setup().get();
        int agents = UserAgentDao.getInstance().getAgents(true).size();
        // Positions follow getAgents(true): with, say, 5 agents, position 4 picks the custom one
        // and position 5, one past the agents, opens UaSettingActivity. In this screen the row
        // with id layout_default_search_engine is the one listing agents.
        pick(activity, R.id.layout_default_search_engine, agents - 1);
        // The chosen agent is returned for any url, and the row shows the custom entry's label.
        assertEquals("Mozilla/5.0 Custom", BrowserSettings.getInstance().getUserAgent("http://any.example/"));
        assertEquals("我的UA", value(activity, R.id.layout_default_search_engine));

        pick(activity, R.id.layout_default_search_engine, agents);
        assertEquals(UaSettingActivity.class.getName(), nextScreen(activity));
    }

    @Test
    public void searchEngineAndCustomUrlDecideTheSearch() {
        Activity activity = Robolectric.buildActivity(BaseSettingActivity.class).setup().get();
        // In this screen the row with id layout_text_size lists search engines; position 2 stores
        // the Google drawable id, and a search for "cat" then starts with Google's query url.
        pick(activity, R.id.layout_text_size, 2);
        assertEquals(R.drawable.g_engine_google, BrowserSettings.getInstance().getSearchEngine());
        assertEquals("谷歌", value(activity, R.id.layout_text_size));
        assertTrue(SearchUrlBuilder.getInstance().resolveInput(true, "cat").startsWith("https://www.google.com/search?q=cat"));

        pick(activity, R.id.layout_text_size, 7);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_first_input)).setText("https://s.example/find?q=%s");
        dialog.findViewById(R.id.edit_confirm_button).performClick();
        assertEquals("自定义", value(activity, R.id.layout_text_size));
        assertEquals("https://s.example/find?q=cat", SearchUrlBuilder.getInstance().resolveInput(true, "cat"));
    }

    @Test
    public void loadModeZoomAndSlideAreStored() {
        Activity activity = Robolectric.buildActivity(BaseSettingActivity.class).setup().get();
        // Load mode 2 hides both the top and bottom bars, shows the full-mode label and raises the
        // layout-changed flag.
        pick(activity, R.id.layout_load_mode, 2);
        assertTrue(LayoutSettings.getInstance().isHideTop() && LayoutSettings.getInstance().isHideBottom());
        assertEquals(activity.getString(R.string.load_mode_full), value(activity, R.id.layout_load_mode));
        assertTrue(OneShotFlags.getInstance().hasLayoutChanged());

        activity.findViewById(R.id.layout_zoom).findViewById(R.id.tv_tv_value).performClick();
        SeekBar bar = ShadowDialog.getLatestDialog().findViewById(R.id.seekbar);
        // The seek bar's listener is called directly with progress 120, which is stored as zoom
        // 120 and shown as "120%".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 120, true);
        assertEquals(120, LayoutSettings.getInstance().getTextZoom());
        assertEquals("120%", value(activity, R.id.layout_zoom));

        // The slide value is read first and then flipped by a click, so the check holds for either
        // default; the change also raises the script-changed flag.
        boolean slide = AppSettings.getInstance().isSlide();
        View toggle = activity.findViewById(R.id.layout_toggle).findViewById(R.id.tv_sw_switch);
        toggle.performClick();
        assertEquals(!slide, AppSettings.getInstance().isSlide());
        assertTrue(OneShotFlags.getInstance().hasScriptChanged());
    }
}
