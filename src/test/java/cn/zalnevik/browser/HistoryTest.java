/*
 * Checks browsing history with a single browser. A loaded page is recorded; meta:history renders
 * the records as HTML with the recent-pages title; the history page's address-bar menu clears the
 * records after confirmation and tells the page to empty its list. With noRecord set, a loaded
 * page leaves history empty.
 */
package cn.zalnevik.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import cn.zalnevik.R;
import cn.zalnevik.Singletons;
import cn.zalnevik.activity.browser.BrowseActivity;
import cn.zalnevik.activity.browser.ShadowHostWebView;
import cn.zalnevik.activity.browser.WebHost;
import cn.zalnevik.browser.view.AddressBar2;
import cn.zalnevik.h.settings.BrowserSettings;
import cn.zalnevik.util.ReportUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** History: visited pages are recorded and listed on meta:history; clear; "no history" records nothing. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHostWebView.class)
public class HistoryTest {

    @Test
    public void recordListClearAndNoHistoryMode() {
        Singletons.resetData();
        BrowseActivity browser = WebHost.browser("http://example.com/a");
        WebHost.loaded(WebHost.page(browser), "Page A");
        // The record is written once the page reports loaded with its title, and its chapter-name
        // field holds the page URL.
        assertEquals("http://example.com/a", ReportUtils.loadHistory().get(0).getChapterName());

        // In these tests showToast with an address is what opens it in the page.
        browser.showToast("meta:history");
        String html = shadowOf(WebHost.page(browser)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<title>" + browser.getString(R.string.text_recent) + "</title>"));
        assertTrue(html.contains("href=\"http://example.com/a\""));

        // the history page's menu: clear, confirmed; the page empties its list
        WebHost.loaded(WebHost.page(browser), "history");
        Views.find(browser, AddressBar2.class).findViewById(R.id.iv_action_icon_address).performClick();
        // Item 0 of the menu is clear, which asks for confirmation before anything is removed.
        WebHost.pickPopup(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.edit_confirm_button).performClick();
        assertTrue(ReportUtils.loadHistory().isEmpty());
        // After clearing, the page itself is told to empty its list by running clearUrl().
        assertEquals("clearUrl();", shadowOf(WebHost.page(browser)).getLastEvaluatedJavascript());

        // Switched off again at the end so the setting does not affect other tests.
        BrowserSettings.getInstance().setNoRecord(true);
        browser.showToast("http://example.com/b");
        WebHost.loaded(WebHost.page(browser), "Page B");
        assertTrue(ReportUtils.loadHistory().isEmpty());
        BrowserSettings.getInstance().setNoRecord(false);
    }
}
