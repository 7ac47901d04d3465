/*
 * Robolectric tests of BrowseActivity, the browser's main screen, driven through the WebHost
 * helpers with ShadowHostWebView in place of the page view. They cover restoring the last page,
 * the address bar, the five bottom buttons, the menu grid's numbered actions, the window list, the
 * find bar, the back key order, volume-key paging, ShowActivity, pager swipes, auto-rotate and the
 * context button. navButton, grid, back and lastScript wrap repeated steps: bottom buttons are
 * found by index in nav_button_container, and grid actions by number on a MenuItemView. Each test
 * resets shared data first, and the browser's own state carries over from one step to the next
 * within a test.
 */
package cn.zalnevik.activity.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import cn.zalnevik.R;
import cn.zalnevik.Singletons;
import cn.zalnevik.backup.AdFilter;
import cn.zalnevik.h.settings.AppSettings;
import cn.zalnevik.h.settings.BrowserSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The browser's main screen, reached from the start (SplashActivity -> BrowseActivity).
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = ShadowHostWebView.class)
public class BrowseActivityTest {

    @Before
    public void setUp() {
        // Resets shared data first, so settings such as recover or search engine never leak from
        // one test into the next.
        Singletons.resetData();
    }

    @Test
    public void recoverOpensTheLastPage() {
        // With recover on and a stored last URL, opening the browser with no URL must reopen that
        // stored page.
        AppSettings.getInstance().setRecover(true);
        BrowserSettings.getInstance().setLastUrl("https://last.example/page");
        assertEquals("https://last.example/page", WebHost.browser(null).currentUrl());
    }

    @Test
    public void addressBarOpensUrlsSearchesAndPageMenus() {
        BrowseActivity browser = WebHost.browser("https://a.example/start");
        WebHost.loaded(WebHost.page(browser), "Start");
        // tap the title: editing; a URL opens it
        browser.topBar.findViewById(R.id.tv_title_address).performClick();
        EditText input = browser.topBar.findViewById(R.id.atv_host_address);
        input.setText("https://b.example/next");
        browser.topBar.findViewById(R.id.iv_action_icon_address).performClick();
        assertEquals("https://b.example/next", browser.currentUrl());
        // the engine menu picks Google; words open its results
        browser.topBar.findViewById(R.id.tv_title_address).performClick();
        // The left icon opens the engine popup; item 2 stores g_engine_google as the engine, and
        // plain words then become that engine's search URL with q=cats.
        browser.topBar.findViewById(R.id.iv_left_icon_address).performClick();
        WebHost.pickPopup(2);
        assertEquals(R.drawable.g_engine_google, BrowserSettings.getInstance().getSearchEngine());
        input.setText("cats");
        browser.topBar.findViewById(R.id.iv_action_icon_address).performClick();
        assertEquals("https://www.google.com/search?q=cats", browser.currentUrl());
        // the page menu's "trust host" reaches the trusted-host toggle
        WebHost.loaded(WebHost.page(browser), "Cats");
        // Outside editing, with a page loaded, the action icon opens the page menu; item 2 marks
        // the current page's host as trusted.
        browser.topBar.findViewById(R.id.iv_action_icon_address).performClick();
        WebHost.pickPopup(2);
        assertTrue(AdFilter.getInstance().isTrustedHost("www.google.com"));
    }

    private static android.view.View navButton(BrowseActivity browser, int index) {
        // The bottom buttons used here are, by index: 0 back, 1 context, 2 menu grid, 3 windows, 4
        // home.
        return ((android.view.ViewGroup) browser.toolBar.findViewById(R.id.nav_button_container)).getChildAt(index);
    }

    private static void open(BrowseActivity browser, String url) {
        // Hands the URL to showToast and then reports it loaded with the URL as title; the tests
        // then read that URL back as the current page.
        browser.showToast(url);
        WebHost.loaded(WebHost.page(browser), url);
    }

    @Test
    public void bottomBarGoesBackForwardHomeAndOpensPanels() {
        BrowseActivity browser = WebHost.browser("https://a.example/1");
        WebHost.loaded(WebHost.page(browser), "One");
        open(browser, "https://a.example/2");
        navButton(browser, 0).performClick();                       // back
        assertEquals("https://a.example/1", browser.currentUrl());
        // The grid's forward action is built as a MenuItemView for action 2 and clicked, without
        // opening the grid.
        new cn.zalnevik.browser.widget.MenuItemView(browser, 2, browser).performClick();   // grid: forward
        assertEquals("https://a.example/2", browser.currentUrl());
        // A long press on back must also return to page 1 from page 2.
        navButton(browser, 0).performLongClick();                   // back skipping history
        assertEquals("https://a.example/1", browser.currentUrl());
        navButton(browser, 4).performLongClick();                   // home, long: edit the address
        assertTrue(browser.topBar.isEditing());
        // reloadWithoutCache is called between steps that leave an editor or panel open, before
        // the next button is pressed.
        browser.reloadWithoutCache();
        navButton(browser, 4).performClick();                       // home
        assertEquals("meta:home", browser.currentUrl());
        navButton(browser, 2).performClick();                       // menu: the grid
        assertTrue(browser.secondaryPanel.isShowing());
        browser.reloadWithoutCache();
        navButton(browser, 3).performClick();                       // windows: the window list
        assertTrue(browser.tabBar.isPanelVisible());
        browser.reloadWithoutCache();
        // A long press on windows opens a second window on the home page.
        navButton(browser, 3).performLongClick();                   // windows, long: a new window
        assertEquals(2, browser.tabs.size());
        assertEquals("meta:home", browser.currentUrl());
    }

    @Test
    public void windowListSwitchesClosesAndOpensWindows() {
        BrowseActivity browser = WebHost.browser("https://a.example/1");
        // Opening a bookmark folder URL creates a second window, which becomes the current one.
        browser.openBookmarkFolder("https://b.example/");             // a second window
        android.widget.ListView list = browser.tabBar.findViewById(R.id.tab_list_view);
        list.performItemClick(null, 0, 0);                          // tap: switch
        assertEquals("https://a.example/1", browser.currentUrl());
        // Closes window 1 the way a swipe-to-remove does, with a null view, leaving only the
        // first.
        browser.tabBar.onSlideRemove(null, 1);                      // swipe: close
        assertEquals(1, browser.tabs.size());
        // tab_list_close adds a new window on the home page rather than closing one.
        browser.tabBar.findViewById(R.id.tab_list_close).performClick();   // new window on the home page
        assertEquals(2, browser.tabs.size());
        assertEquals("meta:home", browser.currentUrl());
        // The row for window 1 is built from the adapter; its delete icon closes that window, and
        // the first window becomes current again.
        android.view.View row = list.getAdapter().getView(1, null, list);
        row.findViewById(R.id.iv_delete).performClick();            // x: close
        assertEquals(1, browser.tabs.size());
        assertEquals("https://a.example/1", browser.currentUrl());
    }

    private static void grid(BrowseActivity browser, int action) {
        // Builds a menu item for the numbered action, clicks it and then runs WebHost.idle(0)
        // before the caller checks anything.
        new cn.zalnevik.browser.widget.MenuItemView(browser, action, browser).performClick();
        WebHost.idle(0);
    }

    private static String lastScript(BrowseActivity browser) {
        // Returns the last JavaScript that the current page's shadow evaluated; the reader,
        // resources and volume checks read it.
        return org.robolectric.Shadows.shadowOf(WebHost.page(browser)).getLastEvaluatedJavascript();
    }

    @Test
    public void menuGridActionsReachWhatTheyName() {
        org.robolectric.Shadows.shadowOf(browserApp()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BrowseActivity browser = WebHost.browser(null);
        // Parallel arrays: action pageActions[i] must open pageUrls[i]. For example, action 3
        // opens meta:history and 27 opens meta:audio.
        int[] pageActions = {3, 4, 19, 20, 23, 26, 27};
        String[] pageUrls = {"meta:history", "meta:bookmark", "meta:page", "meta:picture", "meta:video", "meta:document", "meta:audio"};
        for (int i = 0; i < pageActions.length; i++) {
            // Each round starts again from meta:home, so every action runs from the same page.
            browser.showToast("meta:home");
            grid(browser, pageActions[i]);
            assertEquals(pageUrls[i], browser.currentUrl());
        }
        // Each toggle is read before its action and expected negated after it, so the checks hold
        // whatever the stored defaults are; night mode must also reach the browser's own nightMode
        // field.
        boolean night = cn.zalnevik.model.prefs.AppState.isNightMode();
        grid(browser, 6);
        assertEquals(!night, cn.zalnevik.model.prefs.AppState.isNightMode());
        assertEquals(!night, browser.nightMode);                            // the night refresh ran
        boolean noImage = BrowserSettings.getInstance().isNoImage();
        grid(browser, 11);
        assertEquals(!noImage, BrowserSettings.getInstance().isNoImage());
        boolean noRecord = BrowserSettings.getInstance().isNoRecord();
        grid(browser, 12);
        assertEquals(!noRecord, BrowserSettings.getInstance().isNoRecord());
        boolean fullscreen = BrowserSettings.getInstance().isFullscreen();
        grid(browser, 13);
        assertEquals(!fullscreen, BrowserSettings.getInstance().isFullscreen());
        boolean rotate = BrowserSettings.getInstance().isRotate();
        grid(browser, 21);
        assertEquals(!rotate, BrowserSettings.getInstance().isRotate());

        // The page-dependent actions below need a real page, not the home page.
        open(browser, "https://a.example/page");
        boolean desktop = BrowserSettings.getInstance().isDesktop();
        grid(browser, 7);                                                    // desktop: reloaded with the new UA
        assertEquals(!desktop, BrowserSettings.getInstance().isDesktop());
        // After the desktop toggle the page's user agent must equal what the settings give for
        // this URL.
        assertEquals(BrowserSettings.getInstance().getUserAgent("https://a.example/page"),
                WebHost.page(browser).getSettings().getUserAgentString());
        grid(browser, 5);                                                    // find in page
        assertTrue(browser.findPanel.isBarVisible());
        // Flips desktop mode back before the reader and extraction actions.
        browser.toggleDesktopMode();
        grid(browser, 22);                                                   // reader mode: the extraction script runs
        assertTrue(lastScript(browser).contains("meta.transHtml"));
        // searchType records which extraction ran: 2 after reader mode, 1 after the catalogue and
        // 3 after pictures.
        assertEquals(2, browser.searchType);
        grid(browser, 8);                                                    // catalogue
        assertEquals(1, browser.searchType);
        grid(browser, 17);                                                   // pictures
        assertEquals(3, browser.searchType);
        grid(browser, 18);                                                   // page resources
        assertTrue(lastScript(browser).length() > 0);
        grid(browser, 16);                                                   // add bookmark
        // The bookmark is saved in the background, so awaitBookmark polls through WebHost.await
        // until the manager reports the entry.
        awaitBookmark("https://a.example/page");
        grid(browser, 14);                                                   // share the address
        assertEquals(android.content.Intent.ACTION_CHOOSER, org.robolectric.Shadows.shadowOf(browser).getNextStartedActivity().getAction());
        grid(browser, 15);                                                   // download manager (tasks)
        // Either result is accepted: the download manager opening as the meta:download page or as
        // a started activity.
        assertTrue(browser.currentUrl().equals("meta:download") || org.robolectric.Shadows.shadowOf(browser).getNextStartedActivity() != null);
        grid(browser, 1);                                                    // settings
        assertEquals(cn.zalnevik.browser.activity.SettingActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
        // Action 28 must finish the activity.
        grid(browser, 28);                                                   // exit
        assertTrue(browser.isFinishing());
    }

    private static android.app.Application browserApp() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    private static void awaitBookmark(String url) {
        WebHost.await(() -> cn.zalnevik.browser.manager.BookmarkManager.getInstance().hasEntry(3, url));
    }

    @Test
    public void findBarFindsStepsAndCloses() {
        BrowseActivity browser = WebHost.browser("https://a.example/1");
        grid(browser, 5);
        // The shadow is extracted as ShadowHostWebView to read its found text and nextFound
        // counter.
        ShadowHostWebView web = org.robolectric.shadow.api.Shadow.extract(WebHost.page(browser));
        ((EditText) browser.findPanel.findViewById(R.id.url_search_input)).setText("needle");
        // Typing into the find field starts the search straight away, with no button press.
        assertEquals("needle", web.found);
        browser.findPanel.findViewById(R.id.url_menu_button).performClick();     // next
        browser.findPanel.findViewById(R.id.url_menu_button).performClick();
        browser.findPanel.findViewById(R.id.url_back_button).performClick();     // previous
        // Two nexts and one previous leave the counter at 1 + 1 - 1 = 1.
        assertEquals(1, web.nextFound);
        browser.findPanel.findViewById(R.id.url_close_button).performClick();
        assertEquals(android.view.View.GONE, browser.findPanel.getVisibility());
    }

    @Test
    public void backKeyLeavesPanelsThenPagesThenWindowsThenAsksToExit() {
        BrowseActivity browser = WebHost.browser("https://a.example/1");
        open(browser, "https://a.example/2");
        browser.openBookmarkFolder("https://b.example/");                        // second window
        navButton(browser, 2).performClick();                                   // grid open
        // Back closes things in a fixed order: the grid panel, then the find bar, then the extra
        // window, then one page of history, then an exit prompt, and only the following press
        // finishes.
        back(browser);
        assertTrue(!browser.shadowView.isVisibleState());
        grid(browser, 5);                                                       // find bar open
        back(browser);
        assertEquals(android.view.View.GONE, browser.findPanel.getVisibility());
        back(browser);                                                          // closes the second window
        assertEquals(1, browser.tabs.size());
        back(browser);                                                          // a page back
        assertEquals("https://a.example/1", browser.currentUrl());
        // At the first page of the only window, the first back press only asks, so the activity is
        // not finishing until the second press.
        back(browser);                                                          // asks to press again
        assertTrue(!browser.isFinishing());
        back(browser);
        assertTrue(browser.isFinishing());
    }

    @Test
    public void volumeKeysTurnPagesWhenTheSettingIsOn() {
        BrowseActivity browser = WebHost.browser("https://a.example/1");
        // With the setting off, onKeyDown returns false, so the volume key is not consumed; with
        // it on, the key is consumed and the page-down script is evaluated.
        assertTrue(!browser.onKeyDown(android.view.KeyEvent.KEYCODE_VOLUME_DOWN, null));
        AppSettings.getInstance().setVoiceTurn(true);
        assertTrue(browser.onKeyDown(android.view.KeyEvent.KEYCODE_VOLUME_DOWN, null));
        assertEquals(cn.zalnevik.h.script.PageScripts.getInstance().pageDownScript(), lastScript(browser));
    }

    private static void back(BrowseActivity browser) {
        // Sends a real ACTION_DOWN (action 0) back-key event, then idles, so each step's result is
        // settled before the next check.
        browser.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        WebHost.idle(0);
    }

    @Test
    public void showActivityIsThePlainViewerOtherScreensOpen() {
        BrowseActivity browser = WebHost.browser(null);
        cn.zalnevik.util.IntentUtils.openShowActivity(browser, "show:https://v.example/doc".substring(5));
        android.content.Intent intent = org.robolectric.Shadows.shadowOf(browser).getNextStartedActivity();
        org.robolectric.android.controller.ActivityController<ShowActivity> shown =
                org.robolectric.Robolectric.buildActivity(ShowActivity.class, intent).setup();
        ShowActivity viewer = shown.get();
        assertEquals("https://v.example/doc", viewer.currentUrl());
        assertTrue(!viewer.dualPane);
        assertEquals(android.view.View.GONE, viewer.toolBar.getVisibility());    // no bottom bar in the viewer
        // After the viewer is torn down the one-shot toolbar flag must read not-hidden again.
        shown.pause().stop().destroy();
        assertTrue(!cn.zalnevik.browser.manager.OneShotFlags.getInstance().isToolbarHidden());
    }

    @Test
    public void swipesAndAddressBarIconsReachTheirBodies() {
        BrowseActivity browser = WebHost.browser("https://a.example/1");
        open(browser, "https://a.example/2");
        // a swipe back in the window's pager (DirectionViewPager -> closeTab) steps the window back
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) browser.tabs.get(0).getWebView();
        cn.zalnevik.browser.viewpager.DirectionViewPager.setTouch(true);
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(android.support.v4.view.ViewPager.class, pager, "setCurrentItemInternal",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, 0),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, false),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, true));
        cn.zalnevik.browser.viewpager.DirectionViewPager.setTouch(false);
        assertEquals("https://a.example/1", browser.currentUrl());
        // the page menu's "force block" reaches the force-blocked host toggle
        WebHost.loaded(WebHost.page(browser), "One");
        browser.topBar.findViewById(R.id.iv_action_icon_address).performClick();
        // Page menu item 3 marks the current page's host, a.example, as force-blocked.
        WebHost.pickPopup(3);
        assertTrue(AdFilter.getInstance().isForceBlocked("a.example"));
        // the clear icon stops a page that is loading
        WebHost.page(browser).getWebViewClient().onPageStarted(WebHost.page(browser), "https://a.example/1", null);
        browser.progressBar.setProgress(30);
        browser.topBar.findViewById(R.id.iv_clear_icon_address).performClick();
        assertEquals(100, browser.progressBar.getProgress());
        // On a loaded page the same icon reloads instead, for exactly one reload.
        browser.topBar.findViewById(R.id.iv_clear_icon_address).performClick();   // a loaded page: reload
        assertEquals(1, org.robolectric.Shadows.shadowOf(WebHost.page(browser)).getReloadInvocations());
        // On the home page the icon opens the QR scanner, checked by the dialog showing the
        // qrcode_difficult_hint text.
        browser.showToast("meta:home");                                              // the home page: the QR scanner
        WebHost.loaded(WebHost.page(browser), "主页");
        browser.topBar.findViewById(R.id.iv_clear_icon_address).performClick();
        assertEquals(browser.getString(R.string.qrcode_difficult_hint), ((android.widget.TextView)
                org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).getText().toString());
    }

    @Test
    public void autoRotateTurnsTheScreenWithTheDeviceBothWays() {
        BrowseActivity browser = WebHost.browser("https://a.example/1");
        // Action 21 flips auto-rotate, so it is clicked only when the setting is off; clicking it
        // unconditionally could turn rotation off.
        if (!BrowserSettings.getInstance().isRotate()) {
            grid(browser, 21);                                                  // auto-rotate on
        }
        // Device angles map to requests: 180 gives reverse portrait, 0 gives portrait and 270
        // gives landscape.
        browser.shakeListener.onOrientationChanged(180);
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, browser.getRequestedOrientation());
        browser.shakeListener.onOrientationChanged(0);
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, browser.getRequestedOrientation());
        browser.shakeListener.onOrientationChanged(270);
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, browser.getRequestedOrientation());
    }

    @Test
    public void contextButtonFollowsThePageKind() {
        BrowseActivity browser = WebHost.browser("https://a.example/story");
        WebHost.loaded(WebHost.page(browser), "Story");
        // Parallel arrays: page kind kinds[i] must make the context button run extraction[i], so
        // kind 2 gives 2, 3 gives 3 and 4 gives 1.
        int[] kinds = {2, 3, 4};                       // article, picture page, catalogue (as PageClassifier reports them)
        int[] extraction = {2, 3, 1};                  // reader, pictures, catalogue
        for (int i = 0; i < kinds.length; i++) {
            // setProgressText is how the test tells the browser the page kind for the current URL
            // before the context button is pressed.
            browser.setProgressText(browser.currentUrl(), kinds[i]);
            navButton(browser, 1).performClick();
            assertEquals(extraction[i], browser.searchType);
        }
        WebHost.loaded(WebHost.page(browser), "Story");     // a page load resets the button
        navButton(browser, 1).performClick();          // nothing special: reload
        assertEquals(1, org.robolectric.Shadows.shadowOf(WebHost.page(browser)).getReloadInvocations());
    }
}
