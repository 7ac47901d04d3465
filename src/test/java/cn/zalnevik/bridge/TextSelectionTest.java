/*
 * Drives the browser's text-selection action mode from start to end. select() starts a floating
 * action mode on the page, taps a menu item by position, answers the page's selection query with
 * the given text, then idles. The test takes items 0 to 3 in order (copy, search, open as URL,
 * delete from typed history), and item 3 depends on item 2 having put the text into typed history.
 * The transWord setting is switched on before the browser starts and off again at the end.
 */
package cn.zalnevik.bridge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import cn.zalnevik.R;
import cn.zalnevik.Singletons;
import cn.zalnevik.activity.browser.BrowseActivity;
import cn.zalnevik.activity.browser.ShadowHostWebView;
import cn.zalnevik.activity.browser.WebHost;
import cn.zalnevik.h.settings.AppSettings;
import cn.zalnevik.util.ReportUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Text selection action mode (menu R.menu.arg): copy, search, open as URL, delete from history. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHostWebView.class)
public class TextSelectionTest {
    private BrowseActivity browser;

    /** Selects text on the page, as the WebView starts its action mode, and taps menu item `index`. */
    private void select(String text, int index) {
        NestedWebView page = WebHost.page(browser);
        // The callback adds no items; the items tapped below are the ones the page's own handling
        // of the action mode puts into its menu.
        ActionMode mode = page.startActionMode(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode m, Menu menu) { return true; }
            public boolean onPrepareActionMode(ActionMode m, Menu menu) { return false; }
            public boolean onActionItemClicked(ActionMode m, MenuItem item) { return false; }
            public void onDestroyActionMode(ActionMode m) { }
        }, ActionMode.TYPE_FLOATING);
        // Items are tapped by position, so the index follows the menu's order: 0 copy, 1 search, 2
        // open, 3 delete.
        mode.getMenu().performIdentifierAction(mode.getMenu().getItem(index).getItemId(), 0);
        // Tapping an item first asks the page for its selection with this script, and the test
        // checks that before it answers.
        assertEquals("window.getSelection().toString()", shadowOf(page).getLastEvaluatedJavascript());
        // evaluateJavascript hands back a JSON string literal, so the text is wrapped in quotes as
        // the page would return it.
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + text + "\"");
        // Runs the work posted once the selection arrives, so its effect is visible to the next
        // assertion.
        WebHost.idle(0);
    }

    @Test
    public void copySearchOpenAndDeleteFromHistory() {
        Singletons.resetData();
        // Switched on before the browser is built and switched off at the end, so other tests do
        // not see it.
        AppSettings.getInstance().setTransWord(true);
        browser = WebHost.browser("http://example.com/a");
        WebHost.loaded(WebHost.page(browser), "A");

        select("hello world", 0);                                  // copy
        assertEquals("hello world", ((ClipboardManager) browser.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        select("hello world", 1);                                  // search: handed to a search app
        // Search hands the text on through a chooser; the inner intent in EXTRA_INTENT carries it
        // as EXTRA_TEXT.
        Intent chooser = shadowOf(browser).getNextStartedActivity();
        assertEquals("hello world", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        select("example.org/b", 2);                                // open as URL, in a new window
        assertEquals("http://example.org/b", WebHost.page(browser).getUrl());
        // Opening also records the typed text in typed history, which item 3 then removes.
        assertEquals("example.org/b", ReportUtils.searchTyped("").get(0).getChapterName());
        select("example.org/b", 3);                                // delete from the typed history
        // Delete asks for confirmation first, and only the confirm button empties the typed
        // history.
        ShadowDialog.getLatestDialog().findViewById(R.id.edit_confirm_button).performClick();
        assertTrue(ReportUtils.searchTyped("").isEmpty());
        AppSettings.getInstance().setTransWord(false);
    }
}
