/*
 * Hosts a multi-window WebView browser: each window is a TabGroup holding a stack of NestedWebView
 * pages shown by its own DirectionViewPager, and the outer TabViewPager flips between windows.
 * Navigation requests enter through dispatchUrl, which routes by URL form to loading a page,
 * evaluating script, opening a file or starting content extraction; loadInTab builds and wires a
 * WebView, pushes it onto a window's stack, then refreshes the bars and JavaScript state.
 * Extraction runs in a hidden RuleWebView whose HTML returns through onHtmlFetched, which picks an
 * AsyncTask by the shared searchType; the task renders its result into the current window. State
 * shared across these paths includes tabs, currentTab, each TabGroup's position, searchType and
 * the AppState and OneShotFlags singletons, which onResume reads back. After any change of the
 * visible page, syncJavaScript must run so that only that page keeps JavaScript enabled.
 */
package cn.zalnevik.activity.browser;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.zalnevik.SplashActivity;
import cn.zalnevik.activity.VideoActivity;
import cn.zalnevik.bridge.BrowserWebViewClient;
import cn.zalnevik.bridge.CachedResource;
import cn.zalnevik.bridge.HtmlBridge;
import cn.zalnevik.bridge.JsBridge;
import cn.zalnevik.bridge.NestedWebView;
import cn.zalnevik.bridge.ProgressChromeClient;
import cn.zalnevik.bridge.ReaderWebViewClient;
import cn.zalnevik.bridge.RuleWebView;
import cn.zalnevik.bridge.SimpleWebView;
import cn.zalnevik.browser.adapter.ShortcutAdapter;
import cn.zalnevik.browser.adapter.SimplePagerAdapter;
import cn.zalnevik.browser.adapter.WindowPagerAdapter;
import cn.zalnevik.browser.controller.BrowserController;
import cn.zalnevik.browser.controller.SoftKeyboardDetector;
import cn.zalnevik.browser.controller.UrlActionDialog;
import cn.zalnevik.browser.listener.BrowserHost;
import cn.zalnevik.browser.listener.DownloadStarter;
import cn.zalnevik.browser.listener.LongClickHandler;
import cn.zalnevik.browser.listener.ScreenOrientationListener;
import cn.zalnevik.browser.model.TabGroup;
import cn.zalnevik.browser.manager.BookmarkManager;
import cn.zalnevik.browser.manager.OneShotFlags;
import cn.zalnevik.browser.view.AddressBar;
import cn.zalnevik.browser.view.AddressBar2;
import cn.zalnevik.browser.view.ContainerLayout;
import cn.zalnevik.browser.view.HomeView;
import cn.zalnevik.browser.view.LinkListView;
import cn.zalnevik.browser.view.NavigationBar;
import cn.zalnevik.browser.view.PagedGridPanel;
import cn.zalnevik.browser.view.ReaderSettingsView;
import cn.zalnevik.browser.view.ShadowView;
import cn.zalnevik.browser.view.TabListPanel;
import cn.zalnevik.browser.viewpager.DirectionViewPager;
import cn.zalnevik.browser.viewpager.TabViewPager;
import cn.zalnevik.browser.widget.AnimProgressBar;
import cn.zalnevik.catalog.CatalogParser;
import cn.zalnevik.catalog.ImagePageParser;
import cn.zalnevik.catalog.PageClassifier;
import cn.zalnevik.catalog.ChapterFetcher;
import cn.zalnevik.catalog.VideoSniffer;
import cn.zalnevik.helper.ActionDialogs;
import cn.zalnevik.helper.DownloadDispatcher;
import cn.zalnevik.helper.PermissionHelper;
import cn.zalnevik.helper.ShareHelper;
import cn.zalnevik.helper.WebDialogHelper;
import cn.zalnevik.backup.AdFilter;
import cn.zalnevik.backup.BackupManager;
import cn.zalnevik.manager.PlaybackPolicy;
import cn.zalnevik.backup.BookPathBuilder;
import cn.zalnevik.backup.SearchUrlBuilder;
import cn.zalnevik.dao.HtmlRuleDao;
import cn.zalnevik.dao.ResourceDao;
import cn.zalnevik.dao.StorageDao;
import cn.zalnevik.h.script.BookmarkScripts;
import cn.zalnevik.h.script.PageScripts;
import cn.zalnevik.h.script.FilterScripts;
import cn.zalnevik.h.script.ScriptHelper;
import cn.zalnevik.h.script.SpeechScripts;
import cn.zalnevik.h.settings.AppConfig;
import cn.zalnevik.h.settings.AppSettings;
import cn.zalnevik.h.settings.BrowserSettings;
import cn.zalnevik.h.settings.LayoutSettings;
import cn.zalnevik.h.settings.ReadSettings;
import cn.zalnevik.manager.settings.SessionSettings;
import cn.zalnevik.model.prefs.AppState;
import cn.zalnevik.model.prefs.ScreenSize;
import cn.zalnevik.tts.SpeechService;
import cn.zalnevik.util.AppFlavor;
import cn.zalnevik.util.FileTypeUtils;
import cn.zalnevik.util.HtmlBuilder;
import cn.zalnevik.util.IntentUtils;
import cn.zalnevik.util.ResourceStreams;
import cn.zalnevik.util.ScreenUtils;
import cn.zalnevik.util.StatusBarUtils;
import cn.zalnevik.util.StreamUtils;
import cn.zalnevik.util.ReportUtils;
import cn.zalnevik.util.ToastUtils;
import cn.zalnevik.util.UrlUtils;
import cn.zalnevik.util.UrlUtils2;
import cn.zalnevik.view.SuggestView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BrowseActivity extends AppCompatActivity implements BrowserHost {

    /**
     * Width and height of -1 are MATCH_PARENT; this one instance is reused whenever a fullscreen
     * custom view and its holder are attached to the decor view.
     */
    protected static final FrameLayout.LayoutParams MATCH_PARENT_LP = new FrameLayout.LayoutParams(-1, -1);
    protected WindowPagerAdapter pagerAdapter;
    /**
     * The same list instance is handed to pagerAdapter and tabBar in initTabs, so after any add or
     * remove the code calls notifyDataSetChanged on the adapter and refresh on the tab bar.
     */
    protected List<TabGroup> tabs;
    /**
     * Index into tabs of the visible window; currentWebView checks it against tabs.size() before
     * using it, because it can briefly point past the end while windows are being closed.
     */
    protected int currentTab;
    /**
     * Off-screen view used only for extraction; prepareHiddenWebView creates it on first use, and
     * releaseHiddenWebView or onDestroy destroys it.
     */
    protected RuleWebView hiddenWebView;
    /**
     * Selects what onHtmlFetched does with fetched HTML: 1 catalog, 2 reader, 3 image, 5 video
     * sniffing; any other value, including the 0 set by releaseHiddenWebView and VideoSniffTask,
     * does nothing.
     */
    protected int searchType;
    /**
     * Set together with customViewContainer and customViewCallback in onShowCustomView and cleared
     * in onHideCustomView; while it is non-null, onKeyDown leaves the back key unhandled.
     */
    protected View customView;
    protected FrameLayout customViewContainer;
    protected WebChromeClient.CustomViewCallback customViewCallback;
    protected Intent speechIntent;
    protected ServiceConnection speechConnection;
    /**
     * Holds the return value of bindService so unbindService runs only for a binding that actually
     * succeeded; both the service's onFinish callback and onDestroy clear it after unbinding.
     */
    protected boolean speechBound;
    /**
     * Last state reported by SpeechService; showUrlBar resumes speech for 2 and starts new speech
     * otherwise, and forces it to 0 when the service is not running.
     */
    protected int speechMode;
    protected ScreenOrientationListener shakeListener;
    /**
     * Off-screen view that fetches the script URLs in jsUrls one at a time; loadNextScript creates
     * it lazily.
     */
    protected SimpleWebView preloadWebView;
    protected String jsSource;
    protected List<String> jsUrls;
    protected boolean nightMode;
    /**
     * Read from AppFlavor in readDualPaneFlag before the views are built; it switches on the
     * double-press exit, the System.exit in onDestroy and the single-window flag passed to the
     * navigation bar.
     */
    protected boolean dualPane;
    protected SoftKeyboardDetector startupGuard;
    protected float touchDeltaX;
    protected float touchDeltaY;
    protected float touchAbsDeltaX;
    /**
     * Time of the last finger lift; shouldOverrideUrlLoading treats a navigation within 300 ms of
     * it as user-initiated, and loadInTab sets it to 0 so a fresh page's own redirects are not
     * mistaken for taps.
     */
    protected long lastTouchUpTime;
    private BroadcastReceiver downloadReceiver;
    /**
     * Only downloads whose ids were recorded here produce a completion toast; ids reported by the
     * system for other downloads are looked up and ignored.
     */
    private HashMap<Long, String> downloadNames;
    private ValueCallback<Uri[]> fileChooserCallback;
    private ReaderWebViewClient hiddenClient;
    protected RelativeLayout backgroundLayout;
    protected ContainerLayout rootContainer;
    protected AddressBar2 topBar;
    protected RelativeLayout contentLayout;
    protected AnimProgressBar progressBar;
    protected TabViewPager viewPager;
    protected ShadowView shadowView;
    protected SuggestView suggestView;
    protected ImageView leftArrow;
    protected ImageView rightArrow;
    protected PagedGridPanel secondaryPanel;
    protected ReaderSettingsView menuPanel;
    protected AddressBar findPanel;
    protected LinkListView downloadPanel;
    protected TabListPanel tabBar;
    protected NavigationBar toolBar;
    protected boolean exitRequested = false;
    protected long lastBackPressTime = 0L;
    protected boolean pageFinished = false;
    /**
     * On the first started download it creates the id map and registers one receiver for the
     * system DOWNLOAD_COMPLETE broadcast; later downloads only add ids, so the single receiver
     * serves them all until onDestroy unregisters it.
     */
    private DownloadDispatcher.DownloadListener2 downloadCallback = new DownloadDispatcher.DownloadListener2() {
        @Override
        public void onDownloadStarted(long id, String name) {
            if (downloadNames == null) {
                downloadNames = new HashMap<>();
            }
            downloadNames.put(id, name);
            if (downloadReceiver == null) {
                downloadReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // A broadcast without the id extra yields -1, which onDownloadComplete
                        // looks up like any other id.
                        long downloadId = intent.getLongExtra("extra_download_id", -1L);
                        onDownloadComplete(downloadId);
                    }
                };
                IntentFilter filter = new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE");
                registerReceiver(downloadReceiver, filter);
            }
        }
    };
    /**
     * Field initializers run in textual order, so permissionHelper must stay above controller and
     * downloadListener, and controller above jsInterface, or they would receive null.
     */
    protected PermissionHelper permissionHelper = new PermissionHelper(this);
    protected BrowserController controller = new BrowserController(this, permissionHelper, this);
    protected JsBridge jsInterface = new JsBridge(controller);
    protected DownloadStarter downloadListener = new DownloadStarter(this, permissionHelper, downloadCallback);
    protected int jsIndex = 0;
    /**
     * Becomes true in bindWebView once every URL in jsUrls has been handed to the preload view;
     * setPageTitle resets it for a new script list.
     */
    protected boolean scriptsLoaded = false;
    /**
     * Pool of home views; obtainPanelView reuses any detached one, and entries are only ever
     * added, so theme and layout updates loop over every view the pool has handed out.
     */
    private List<HomeView> panels = new ArrayList<>();

    /**
     * Connects the suggestion list: picking a suggestion closes the overlays, resolves the text
     * into a URL and dispatches it into the current window.
     */
    private SuggestView.SuggestListener suggestListener = new SuggestView.SuggestListener() {
        @Override
        public void onSelected(String str) {
            reloadWithoutCache();
            // resolveInput receives true unless the current page is a meta document, and the
            // resulting URL goes to showToast, which forwards it to dispatchUrl.
            boolean notDocument = !UrlUtils2.isMetaDocument(currentUrl());
            showToast(SearchUrlBuilder.getInstance().resolveInput(notDocument, str));
        }

        @Override
        public void onSubmitted(String input) {
            topBar.setInput(input);
        }

    };
    private AddressBar2.AddressBarListener topBarListener = new AddressBar2.AddressBarListener() {
        @Override
        public void onRefresh() {
            // Re-reads the reader keep-screen-on setting when the top bar asks for a refresh.
            controller.setKeepScreenOn(ReadSettings.getInstance().isScreenOn());
        }

        @Override
        public void onTextChanged2(String text) {
            suggestView.search(text);
        }
    };
    /**
     * Content inset used for both bars: 46 dp rounded to pixels plus one; at a density of 3.0 that
     * is 138 + 1 = 139 px.
     */
    private int navBarHeight = ScreenUtils.dpToPxRounded(46.0F) + 1;
    /**
     * Attached to contentLayout only while fullscreen scrolling is active, letting the content
     * move with the collapsing top bar; updateContentMargins and setToolbarVisible otherwise set
     * the behavior to null.
     */
    private CoordinatorLayout.Behavior scrollBehavior = new AppBarLayout.ScrollingViewBehavior();
    /**
     * URL of the last tap-driven navigation dispatched by shouldOverrideUrlLoading; if the same
     * URL comes back through there next, it is swallowed without dispatching a second page.
     * onPageFinished clears it.
     */
    private String pendingRedirectUrl = null;
    protected boolean swipeEnabled = false;
    protected boolean swipeStarted = false;
    /**
     * A swipe acts on release only when its horizontal distance is at least swipeThreshold +
     * swipeMaxDistance, i.e. 60 + 100 = 160 dp; between 60 and 160 dp the arrow just follows the
     * finger.
     */
    protected float swipeMaxDistance = ScreenUtils.dpToPx(100.0F);
    protected float swipeThreshold = ScreenUtils.dpToPx(60.0F);
    /**
     * Set together by setToolbarVisibility: the swipe flags let a horizontal drag show an arrow
     * and navigate back or forward, while the page flags hand the drag to the window's pager
     * instead.
     */
    protected boolean canSwipeRight = false;
    protected boolean canSwipeLeft = false;
    protected boolean canPageRight = false;
    protected boolean canPageLeft = false;
    protected boolean touchDown = false;

    /**
     * Only a RESULT_OK with a data URI yields a one-element array; anything else passes null,
     * which a WebView file chooser callback reads as a cancelled selection. The callback is
     * cleared afterwards so a later result is not delivered to it again.
     */
    private void onFileChooserResult(int resultCode, Intent data) {
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            String dataString = data.getDataString();
            if (dataString != null) {
                results = new Uri[]{Uri.parse(dataString)};
            }
        }
        fileChooserCallback.onReceiveValue(results);
        fileChooserCallback = null;
    }

    /**
     * With an image background the bars get alpha 0 so the image shows through, otherwise they are
     * opaque over a solid color. The bars switch to light mode in night mode or on a dark image;
     * mutate() keeps the alpha change from reaching other users of the same drawable.
     */
    private void applyBarStyle(int color, boolean imageable) {
        boolean lightMode = false;
        int alpha = imageable ? 0 : 255;
        if (imageable) {
            backgroundLayout.setBackground(new BitmapDrawable(null, LayoutSettings.getInstance().getImage()));
        } else {
            backgroundLayout.setBackgroundColor(color);
        }
        topBar.setBackgroundColor(color);
        topBar.setAlpha(alpha);
        toolBar.setBackgroundColor(color);
        toolBar.getBackground().mutate().setAlpha(alpha);
        if (AppState.isNightMode() || imageable && LayoutSettings.getInstance().isDark())
            lightMode = true;
        this.setLightMode(lightMode);
        this.applyLightMode(lightMode);
    }

    /**
     * Shows a toast for a recorded download, and if its name is an APK also hands it to
     * openWithHandler.
     */
    private void onDownloadComplete(long id) {
        if (downloadNames != null) {
            String str = downloadNames.get(id);
            if (str != null) {
                ToastUtils.showShort(2131755747);
                if (FileTypeUtils.isApk(str)) {
                    IntentUtils.openWithHandler(this, permissionHelper, str);
                }
            }
        }
    }

    /**
     * The navigation bar gets the single-window flag only when exactly one window exists in
     * dual-pane mode; the progress bar is forced to 100 because this runs when a page counts as
     * shown.
     */
    private void showPage(TabGroup tab, WebView webView) {
        boolean flag = tabs != null && tabs.size() == 1 && dualPane;
        toolBar.updateNavigation(tab, webView, flag);
        topBar.resetLoading();
        progressBar.setProgress(100);
    }

    /**
     * Called through clearBrowsingState before every navigation. In volume-key speech paging it
     * tells the service it is done, resets speechMode, clears the paging flag and runs the stop
     * script on the page; with a null view the paging flag stays set. Otherwise, if the page has
     * recorded media links, it only runs the pause-media script.
     */
    private void playSpeech(NestedWebView webView) {
        if (AppState.isVolumeKeyPaging()) {
            SpeechService.sendDone(this);
            speechMode = 0;
            if (webView != null) {
                showPage(tabs.get(currentTab), webView);
                AppState.setVolumeKeyPaging(false);
                controller.evaluateScript(webView, SpeechScripts.getInstance().stopSpeechScript());
            }
        } else if (webView != null && LinkListView.getLinks(webView.getUrl()) != null) {
            controller.evaluateScript(webView, PageScripts.getInstance().pauseMediaScript());
        }
    }

    /**
     * A new window starts with an empty page list and position -1, so currentWebView yields null
     * for it until addPageToTab sets the position to 0 on the first page. currentTab is updated
     * before loading, which makes loadInTab see the new index as current and drive the bars; when
     * switchTo is false the page loads as a non-UI page.
     */
    private void openTab(String url, String html, boolean switchTo) {
        setImageLoading(false);
        TabGroup tabGroup = new TabGroup();
        List<View> pages = new ArrayList<>();
        SimplePagerAdapter adapter = new SimplePagerAdapter(pages);
        DirectionViewPager pager = new DirectionViewPager(this, this);
        pager.setAdapter(adapter);
        tabGroup.setPosition(-1);
        tabGroup.setPages(pages);
        tabGroup.setPageManager(adapter);
        tabGroup.setWebView(pager);
        tabs.add(tabGroup);
        if (switchTo) {
            currentTab = tabs.size() - 1;
        }
        if (html == null) {
            // dispatchUrl receives the new window's index, tabs.size() - 1, which is the last slot
            // because the window was just appended.
            dispatchUrl(url, tabs.size() - 1);
        } else {
            loadHtmlInTab(url, html, tabs.size() - 1);
        }
        pagerAdapter.notifyDataSetChanged();
        if (switchTo) {
            viewPager.setCurrentItem(currentTab);
            tabBar.setSelected(currentTab);
        }
        tabBar.refresh();
        toolBar.setWindow(tabs.size());
    }

    /**
     * Besides destroying the view, resets searchType to 0; callers that still need the type, such
     * as fetchContent, call onHtmlFetched before this.
     */
    private void releaseHiddenWebView() {
        if (hiddenWebView != null) {
            hiddenWebView.destroy();
            hiddenWebView = null;
            hiddenClient = null;
            searchType = 0;
        }
    }

    /**
     * Loads the next URL from jsUrls into the preload view and advances jsIndex; bindWebView calls
     * this again for each following step until jsIndex reaches the list size. An empty or
     * exhausted list loads nothing.
     */
    private void loadNextScript() {
        if (preloadWebView == null) {
            preloadWebView = new SimpleWebView(this);
            preloadWebView.setWebViewClient(new BrowserWebViewClient(this, this));
        }
        if (jsIndex < jsUrls.size()) {
            preloadWebView.loadUrl(jsUrls.get(jsIndex));
            jsIndex++;
        }
    }

    private void openFileChooser() {
        IntentUtils.openFileChooser(this, "*/*");
    }

    /**
     * Runs the speech next-page script on the current page; startSpeech and the service's
     * onComplete use it to move on when there is nothing left to read.
     */
    private void loadHome() {
        evaluateScript(SpeechScripts.getInstance().nextPageScript());
    }

    /**
     * Feeds the top bar's CoordinatorLayout behavior a pre-scroll of dy = -height, so the bar's
     * offset changes by its full height through the same path a real nested scroll uses; the
     * bottom toolbar is put back to translation 0 to match.
     */
    private void hideTopBar() {
        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) topBar.getLayoutParams()).getBehavior();
        if (behavior != null) {
            behavior.onNestedPreScroll(rootContainer, topBar, contentLayout, 0, 0 - topBar.getHeight(), new int[]{0, 0}, 0);
        }
        toolBar.setTranslationY(0.0F);
    }

    /**
     * Clears the pager hand-off flag, parks and hides both arrows and ends the gesture;
     * dispatchTouchEvent calls it on every finger lift, whether or not the swipe navigated.
     */
    private void resetSwipe() {
        DirectionViewPager.setTouch(false);
        leftArrow.setTranslationX(0.0F);
        rightArrow.setTranslationX(0.0F);
        leftArrow.setVisibility(View.GONE);
        rightArrow.setVisibility(View.GONE);
        swipeEnabled = false;
        swipeStarted = false;
    }

    /**
     * Runs on resume when OneShotFlags reports a toolbar change: the secondary panel is removed
     * and rebuilt from scratch so it picks up the new settings.
     */
    private void onSearchDismissed() {
        toolBar.refreshButtons();
        if (secondaryPanel != null) {
            rootContainer.removeView(secondaryPanel);
        }
        secondaryPanel = null;
        ensureSecondaryPanel();
    }

    private void bindListeners() {
        topBar.setListener(topBarListener);
        suggestView.setListener(suggestListener);
        shadowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the dimmed shadow closes whatever overlay is open, through
                // reloadWithoutCache and setImageLoading(true).
                reloadWithoutCache();
            }
        });
    }

    /**
     * tabs is created before the adapter and tab bar are given it; the speech connection and
     * intent are only prepared here, and the service starts later in startSpeech.
     */
    private void initTabs() {
        shakeListener = new ScreenOrientationListener(this);
        updateOrientationListener();
        tabs = new ArrayList<>();
        pagerAdapter = new WindowPagerAdapter(tabs);
        viewPager.setOffscreenPageLimit(0);
        viewPager.setAdapter(pagerAdapter);
        tabBar.setItems(tabs);
        currentTab = 0;
        createSpeechConnection();
        speechIntent = new Intent(this, SpeechService.class);
        speechIntent.setAction("startService");
    }

    /**
     * Reuses the first pooled home view that has no parent, meaning no page currently holds it;
     * only when all are attached is a new one created and added to the pool.
     */
    private HomeView obtainPanelView() {
        for (HomeView page : panels) {
            if (page != null && page.getParent() == null) {
                return page;
            }
        }
        HomeView item = new HomeView(this, this);
        panels.add(item);
        return item;
    }

    private void showCurrentPage(WebView view) {
        showPage(tabs.get(currentTab), view);
    }

    /**
     * Linear search by page membership; returns null for a view that no longer belongs to any
     * window, and onProgressChanged handles that null.
     */
    private TabGroup findTabGroup(View view) {
        for (TabGroup tabGroup : tabs) {
            if (tabGroup.getPages().contains(view)) {
                return tabGroup;
            }
        }
        return null;
    }

    /**
     * Does nothing for an empty URL or when PlaybackPolicy refuses. Redirect-style URLs are
     * resolved first: searchType 5 is set before the hidden view loads them, so the fetched HTML
     * goes to VideoSniffTask. Otherwise the configured external player is tried, and VideoActivity
     * is the fallback when none is set or it cannot be launched; withKey passes the page title as
     * the key extra.
     */
    private void playVideo(String url, boolean withKey) {
        if (!TextUtils.isEmpty(url) && PlaybackPolicy.getInstance().allow(this)) {
            ReportUtils.logReadEvent(url, UrlUtils2.getFileName(url));
            if (UrlUtils2.isRedirectUrl(url)) {
                searchType = 5;
                prepareHiddenWebView(url, searchType);
                hiddenWebView.loadUrl(url);
            } else {
                String player = AppSettings.getInstance().getPlayer();
                String key;
                if (withKey) {
                    key = currentTitle();
                } else {
                    key = null;
                }
                if (player == null || !IntentUtils.openWithPlayer(this, permissionHelper, url, player, key)) {
                    Intent intent = new Intent(this, VideoActivity.class);
                    intent.putExtra("key", key);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.fade_in, 0);
                }
            }
        }
    }

    private void openNewWindow(String url, boolean switchTo) {
        openTab(url, null, switchTo);
    }

    /**
     * A null intent opens the configured home page in a new window, and a "recover" extra restarts
     * through the splash screen. A "query" extra takes priority over the data URI and is turned
     * into a search URL; the home URL opens a window only when none exist yet, so a repeated home
     * intent does not add a duplicate.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            openBookmarkFolder(LayoutSettings.getInstance().getHome());
        } else if (intent.getBooleanExtra("recover", false)) {
            restartFromSplash();
        } else {
            String dataString = intent.getDataString();
            String query = intent.getStringExtra("query");
            if (!TextUtils.isEmpty(dataString) || !TextUtils.isEmpty(query)) {
                if (!TextUtils.isEmpty(query)) {
                    dataString = SearchUrlBuilder.getInstance().resolveInput(true, query);
                }
                if (tabs.size() == 0 || !UrlUtils2.isMetaHome(dataString)) {
                    openBookmarkFolder(dataString);
                }
            }
        }
    }

    /**
     * Meta URLs count as full-screen pages: the top bar is moved, toolbar scrolling is turned off
     * and the bottom bar is kept. setBottomBarHidden must run before updateContentMargins, which
     * reads that flag to size the bottom margin.
     */
    private void updateAddressBarAndPage(String url, String title) {
        boolean fullScreen = UrlUtils.isMetaUrl(url);
        boolean bookmark = UrlUtils2.isSpecialUrl(url, title);
        boolean hideBars = BrowserSettings.getInstance().isFullscreen();
        int notHidden = !OneShotFlags.getInstance().isToolbarHidden() ? 1 : 0;
        if (fullScreen) {
            hideTopBar();
        }
        applyPageTheme(url, title);
        applyToolbarScroll(!fullScreen && AppState.isFullScreen() && notHidden != 0);
        AppState.setBottomBarHidden(!fullScreen && (bookmark || hideBars || LayoutSettings.getInstance().isHideBottom()));
        updateContentMargins(!fullScreen);
    }

    /**
     * Status bar height is measured lazily, with -1 meaning not yet known. The page color from
     * getPageColor is then pushed to every bar and to each lazily created panel that exists;
     * setNavigationBarColor needs API 21, hence the version check.
     */
    private void applyPageTheme(String url, String title) {
        if (StatusBarUtils.getStatusBarHeight() == -1) {
            StatusBarUtils.initStatusBarHeight(this);
        }
        StatusBarUtils.applyTheme(this);
        // The screen stays on only for pages whose title carries the reader prefix, and only if
        // the reader setting asks for it.
        controller.setKeepScreenOn(UrlUtils2.startsWithFirstPrefix(title) && ReadSettings.getInstance().isScreenOn());
        int color = getPageColor(url, title);
        applyBarStyle(color, LayoutSettings.getInstance().isImageBackground(url));
        boolean home = UrlUtils2.isMetaHome(url);
        updateTitleVisibility(home);
        topBar.setSeparatorVisible(!home);
        toolBar.setProgressVisible(!home);
        tabBar.setBackgroundColor(color);
        suggestView.setContentBackground(color);
        if (downloadPanel != null) {
            downloadPanel.setBackgroundColor(color);
        }
        if (findPanel != null) {
            findPanel.setBackgroundColor(color);
        }
        if (secondaryPanel != null) {
            secondaryPanel.setBackgroundColor(color);
        }
        if (menuPanel != null) {
            menuPanel.setBackgroundColor(color);
        }
        if (Build.VERSION.SDK_INT >= 21 && StatusBarUtils.isNavBarTinted()) {
            getWindow().setNavigationBarColor(color);
        }
    }

    // Prepends the page URL as metax.URL to the body of a javascript: URL
    private String wrapScript(String url, String script) {
        // Callers check isJavascriptUrl first, so the substring strips exactly the scheme.
        // JSONObject.quote turns the URL into an escaped JavaScript string literal; for example
        // url a"b with script javascript:go() yields if(!metax) var
        // metax={};metax.URL="a\"b";go().
        String body = script.substring("javascript:".length());
        return String.format("if(!metax) var metax={};metax.URL=%s;", JSONObject.quote(url)) + body;
    }

    /**
     * Top margin is 0 only in fullscreen scrolling with the toolbar shown, otherwise navBarHeight;
     * bottom margin is navBarHeight unless the bottom bar or toolbar is hidden. The suggestion
     * list's bottom margin is 2 * navBarHeight - top - bottom: with 139 px bars, 0 when both
     * margins are set and 139 when only the bottom one is.
     */
    private void updateContentMargins(boolean scroll) {
        boolean hidden = OneShotFlags.getInstance().isToolbarHidden();
        int top;
        if (AppState.isFullScreen() && scroll && !hidden) {
            top = 0;
        } else {
            top = this.navBarHeight;
        }
        int bottom;
        if (!AppState.isBottomBarHidden() && !hidden) {
            bottom = this.navBarHeight;
        } else {
            bottom = 0;
        }
        // The new params are copied from the current ones so size and rules survive; only margins
        // and behavior change.
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(this.contentLayout.getLayoutParams());
        params.setMargins(0, top, 0, bottom);
        params.setBehavior(AppState.isFullScreen() && scroll && !hidden ? scrollBehavior : null);
        this.contentLayout.setLayoutParams(params);
        FrameLayout.LayoutParams suggestParams = new FrameLayout.LayoutParams(suggestView.getLayoutParams());
        suggestParams.setMargins(0, 0, 0, this.navBarHeight * 2 - top - bottom);
        suggestView.setLayoutParams(suggestParams);
        // With the bottom bar hidden, the toolbar slides in proportion to how far the top bar has
        // moved: a top bar at y = -70 with height 140 gives 0.5, so the toolbar moves down half
        // its own height.
        if (AppState.isBottomBarHidden()) {
            float ratio = Math.abs(topBar.getY()) / topBar.getHeight();
            this.toolBar.setTranslationY(ratio * this.toolBar.getHeight());
        } else {
            this.toolBar.setTranslationY(0.0F);
        }
        if (hidden) {
            this.toolBar.setVisibility(View.GONE);
        }
    }

    /**
     * The top bar's toolbar hides only on the home page, and only when the show-input setting is
     * off.
     */
    private void updateTitleVisibility(boolean home) {
        boolean visible = LayoutSettings.getInstance().isShowInput();
        topBar.setToolbarVisible(!home || visible);
    }

    private void applyLightMode(boolean light) {
        if (secondaryPanel != null) {
            secondaryPanel.setLight(light);
        }
        if (findPanel != null) {
            findPanel.setLight(light);
        }
    }

    private void setLightMode(boolean light) {
        topBar.setLight(light);
        this.toolBar.setLight(light);
        StatusBarUtils.setLightStatusBar(this, light);
    }

    /**
     * Called with true when overlays close and with false when the suggestion overlay opens. On
     * the home page, false forces the separator, progress line and solid color, and true brings
     * back the image background if one is configured.
     */
    private void restoreHomeStyle(boolean restore) {
        String url = currentUrl();
        updateTitleVisibility(restore && UrlUtils2.isMetaHome(url));
        if (UrlUtils2.isMetaHome(url)) {
            topBar.setSeparatorVisible(!restore);
            this.toolBar.setProgressVisible(!restore);
            applyBarStyle(getPageColor(currentUrl(), currentTitle()),
                    restore && LayoutSettings.getInstance().isImageBackground(url));
        }
    }

    /**
     * A normalized title of "@" or " @" counts as no readable content, and the reader moves on
     * through loadHome instead of speaking. Otherwise the service is started and then bound; flag
     * 1 is BIND_AUTO_CREATE.
     */
    private void startSpeech(String content) {
        String text = PageClassifier.normalizeTitle(content);
        if (!text.equals("@") && !text.equals(" @")) {
            speechIntent.putExtra("speechButton", true);
            speechIntent.putExtra("content", text);
            startService(speechIntent);
            speechBound = bindService(speechIntent, speechConnection, 1);
        } else {
            loadHome();
        }
    }

    @Override
    public void openHome() {
        // Moves the top bar into place before entering edit mode.
        hideTopBar();
        topBar.enterEdit();
    }

    @Override
    public void openSettings() {
        controller.openSettings();
    }

    @Override
    public void openDownloads() {
        // Marks the current page as shown and pauses its progress updates; the cast relies on
        // setupWebView having installed a BrowserChromeClient on every tab page.
        NestedWebView webView = currentWebView();
        showCurrentPage(webView);
        ((BrowserChromeClient) webView.getWebChromeClient()).progressPaused = true;
    }

    /**
     * Configuration orientation 1 is portrait, so the request flips between
     * SCREEN_ORIENTATION_LANDSCAPE (0) and SCREEN_ORIENTATION_PORTRAIT (1); both custom-view
     * callbacks call it.
     */
    protected void toggleOrientation() {
        if (getResources().getConfiguration().orientation == 1) {
            setRequestedOrientation(0);
        } else {
            setRequestedOrientation(1);
        }
    }

    /**
     * The service callback is installed only after the bind completes. onFinish unbinds once,
     * guarded by speechBound; onComplete posts loadHome to the UI thread because it runs a script
     * in a WebView, which must be touched from that thread.
     */
    protected void createSpeechConnection() {
        speechConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                SpeechService.SpeechCallback callback;
                SpeechService speechService = ((SpeechService.LocalBinder) service).getService();
                callback = new SpeechService.SpeechCallback() {
                    @Override
                    public void onFinish() {
                        if (speechBound) {
                            unbindService(speechConnection);
                            speechBound = false;
                        }
                    }

                    @Override
                    public void onStateChanged(int state) {
                        speechMode = state;
                    }

                    @Override
                    public void onInitFailed() {
                        // A failed engine initialisation shows the clear-data dialog anchored on
                        // the root container.
                        new ActionDialogs(BrowseActivity.this).showClearDataDialog(controller, rootContainer);
                    }

                    @Override
                    public void onMinutesChanged(int minutes) {
                    }

                    @Override
                    public void onEngineUnavailable() {
                        if (!AppConfig.getInstance().isPlayEdition()) {
                            new ActionDialogs(BrowseActivity.this).showSearchEngineDialogAsync(controller, rootContainer);
                        }
                    }

                    @Override
                    public void onComplete() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadHome();
                            }
                        });
                    }
                };
                speechService.setCallback(callback);
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
            }
        };
    }

    /**
     * The home page has no real content to reload, so its shortcuts are re-read and the panels
     * re-themed; other pages get an ordinary WebView reload.
     */
    @Override
    public void reloadPage() {
        NestedWebView webView = currentWebView();
        if (webView != null) {
            if (UrlUtils2.isMetaHome(webView.getUrl())) {
                ShortcutAdapter.reloadShortcuts();
                resetHomePanels();
            } else {
                webView.reload();
            }
        }
    }

    /**
     * Offline URLs only get a toast; online ones get the cache-listing script built for the
     * current URL.
     */
    public void showResources() {
        if (!UrlUtils2.isOnlineUrl(currentUrl())) {
            ToastUtils.showShort(getString(2131755759));
        } else {
            evaluateScript(FilterScripts.getInstance().buildCacheScript(currentUrl()));
        }
    }

    @Override
    public void openHistory() {
        controller.saveArchiveFile(currentWebView());
    }

    @Override
    public void showHomePage() {
        controller.savePageWithScript(currentWebView());
    }

    @Override
    public void translatePage() {
        controller.toggleFavorite(currentWebView());
    }

    /**
     * Steps back one page within the current window's stack without using WebView history, after
     * stopping loads and speech. The position is decremented before updateAddressBarAndPage so
     * that currentUrl already reads the previous page.
     */
    @Override
    public void closeTab() {
        clearCurrentUrl();
        clearBrowsingState();
        AppState.clearCurrentUrl();
        if (tabs != null && tabs.size() != 0) {
            TabGroup tabGroup = tabs.get(currentTab);
            int position = tabGroup.getPosition();
            if (position > 0) {
                tabGroup.setPosition(position - 1);
                WebView webView = (WebView) tabGroup.getPages().get(position - 1);
                updateAddressBarAndPage(currentUrl(), currentTitle());
                topBar.setTitleAndUrl(webView.getTitle(), webView.getUrl());
                showPage(tabGroup, webView);
            }
        }
        syncJavaScript();
        tabBar.refresh();
    }

    /**
     * A page already stacked ahead in the window wins over WebView history. Unlike goBack, this
     * does not clear AppState's pending URL, so a URL stored there is loaded 200 ms later as a
     * background page after the current one, and the toolbar gets forward state 10.
     */
    @Override
    public void goForward() {
        if (canNavigate()) {
            clearCurrentUrl();
            clearBrowsingState();
            WebView webView = currentWebView();
            if (tabs != null && tabs.size() != 0 && webView != null) {
                TabGroup tabGroup = tabs.get(currentTab);
                int position = tabGroup.getPosition();
                DirectionViewPager pager = (DirectionViewPager) tabGroup.getWebView();
                if (position < tabGroup.getPages().size() - 1) {
                    pager.setCurrentItem(position + 1);
                    tabGroup.setPosition(position + 1);
                    WebView webView2 = (WebView) tabGroup.getPages().get(position + 1);
                    topBar.setTitleAndUrl(webView2.getTitle(), webView2.getUrl());
                    showPage(tabGroup, webView2);
                } else if (webView.canGoForward()) {
                    webView.goForward();
                    topBar.setTitleAndUrl(currentTitle(), currentUrl());
                    showPage(tabGroup, webView);
                }
                // Runs after the position change so currentUrl and currentTitle describe the page
                // that is now shown.
                updateAddressBarAndPage(currentUrl(), currentTitle());
            }
            syncJavaScript();
            tabBar.refresh();
            if (AppState.getCurrentUrl() != null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openNewTabWith(AppState.getCurrentUrl());
                        toolBar.setForward(10);
                    }
                }, 200L);
            }
        }
    }

    /**
     * Forward counterpart of closeTab: advances the window position by one if a later page exists,
     * without consulting WebView history.
     */
    @Override
    public void showMenu() {
        clearCurrentUrl();
        clearBrowsingState();
        if (tabs != null && tabs.size() != 0) {
            TabGroup tabGroup = tabs.get(currentTab);
            int position = tabGroup.getPosition();
            if (position < tabGroup.getPages().size() - 1) {
                tabGroup.setPosition(position + 1);
                WebView webView = (WebView) tabGroup.getPages().get(position + 1);
                updateAddressBarAndPage(currentUrl(), currentTitle());
                topBar.setTitleAndUrl(webView.getTitle(), webView.getUrl());
                showPage(tabGroup, webView);
            }
        }
        syncJavaScript();
        tabBar.refresh();
    }

    @Override
    public void toggleNightMode() {
        // Navigates to the configured home URL unless an overlay had to be closed first or the
        // home page is already shown.
        if (canNavigate() && !LayoutSettings.getInstance().getHome().equals(currentUrl())) {
            showToast(LayoutSettings.getInstance().getHome());
            hideTopBar();
        }
    }

    /**
     * Opens the window list over a dimmed shadow; canNavigate first closes any overlay that is
     * already open.
     */
    @Override
    public void openOfflinePages() {
        if (canNavigate()) {
            toolBar.setLight(AppState.isNightMode());
            toolBar.setProgressVisible(true);
            shadowView.showAnimated(true);
            topBar.setTransparent(true);
            tabBar.show(true);
        }
    }

    @Override
    public void pageUp() {
        if (canNavigate()) {
            toolBar.setLight(AppState.isNightMode());
            toolBar.setProgressVisible(true);
            topBar.setTransparent(true);
            shadowView.showAnimated(true);
            // The secondary panel is created on demand, and may have been rebuilt by
            // onSearchDismissed.
            ensureSecondaryPanel();
            if (secondaryPanel != null) {
                secondaryPanel.show();
            }
        }
    }

    @Override
    public void quitBrowser() {
        if (canNavigate()) {
            topBar.setTransparent(true);
            shadowView.showAnimated(true);
            ensureMenuPanel();
            if (menuPanel != null) {
                menuPanel.show();
            }
        }
    }

    /**
     * Returns true only when nothing had to be dismissed: a visible shadow overlay is closed, or
     * shortcut edit mode is left, and the triggering action is consumed by returning false.
     */
    public boolean canNavigate() {
        boolean result = false;
        if (shadowView.isVisibleState()) {
            reloadWithoutCache();
        } else if (ShortcutAdapter.isEditMode()) {
            exitEditMode();
        } else {
            result = true;
        }
        return result;
    }

    @Override
    public void sharePage() {
        applyPageTheme(currentUrl(), currentTitle());
    }

    /**
     * Hides the find bar if it is showing and clears the highlighted matches in the current page.
     */
    @Override
    public void toggleDesktopMode() {
        if (findPanel != null && findPanel.isBarVisible()) {
            findPanel.hide();
        }
        currentWebView().clearMatches();
    }

    @Override
    public void clearCache() {
        if (downloadPanel != null && downloadPanel.isShowing()) {
            downloadPanel.hide();
        }
    }

    /**
     * Special pages are bookmarked by a script injected into the page; other pages are stored
     * directly with their URL and title.
     */
    @Override
    public void showFindBar() {
        String url = currentUrl();
        String title = currentTitle();
        if (UrlUtils2.isSpecialUrl(url, title)) {
            evaluateScript(BookmarkScripts.getInstance().addBookmarkScript());
        } else {
            BookmarkManager.getInstance().addBookmark(url, title);
        }
        ToastUtils.showShort(2131755733);
    }

    @Override
    public void zoomIn() {
        controller.openPackage(currentUrl());
    }

    /**
     * Stores the mode so onResume can detect a later change. Night mode dims the whole window to
     * 80% alpha, then every page is recolored and the theme script goes to all windows.
     */
    @Override
    public void onNightModeChanged() {
        nightMode = AppState.isNightMode();
        ScreenUtils.setWindowAlpha(this, nightMode ? 0.8F : 1.0F);
        applyPageTheme(currentUrl(), currentTitle());
        refreshPageBackgrounds();
        controller.runScriptOnAll(tabs, currentTab, PageScripts.getInstance().themeScript());
        refreshHomePanels(false);
        tabBar.refresh();
    }

    /**
     * The home page stays transparent in day mode so the home view's own background shows; every
     * other page gets getPageColor. The cast assumes every stacked page is a WebView.
     */
    protected void refreshPageBackgrounds() {
        for (int i = 0; i < tabs.size(); i++) {
            List<View> pages = tabs.get(i).getPages();
            for (int j = 0; j < pages.size(); j++) {
                WebView view = (WebView) pages.get(j);
                String url = view.getUrl();
                String title = view.getTitle();
                view.setBackgroundColor(!AppState.isNightMode() && UrlUtils2.isMetaHome(url) ? 0 : getPageColor(url, title));
            }
        }
    }

    @Override
    public void openBookmarks() {
        controller.openQrScanner();
    }

    /**
     * The reader background color applies only in day mode, and only for reader URLs or titles
     * with the reader prefix; in night mode every page uses AppState's background color.
     */
    public int getPageColor(String url, String title) {
        return !AppState.isNightMode() && (UrlUtils2.isReadUrl(url) || UrlUtils2.startsWithFirstPrefix(title))
                ? Color.parseColor(ReadSettings.getInstance().getBackgroundColor())
                : AppState.getBackgroundColor();
    }

    public void stopLoading(WebView view) {
        // Undoes the INVISIBLE that onPageStarted sets on the pager in night mode, and also stops
        // any extraction in the hidden view.
        viewPager.setVisibility(View.VISIBLE);
        if (hiddenWebView != null) {
            hiddenWebView.stopLoading();
        }
        if (view != null) {
            view.stopLoading();
        }
        progressBar.setProgress(100);
    }

    /**
     * Before appending, pages ahead of the current position are destroyed and removed: position 1
     * with 4 pages drops indices 3 and 2, and the new page lands at index 2. A foreground add then
     * moves the position to it; a background add keeps the position, so the new page becomes the
     * next forward page.
     */
    protected void addPageToTab(WebView view, int index, boolean background, boolean updateUi) {
        TabGroup tabGroup = tabs.get(index);
        int position = tabGroup.getPosition();
        int size = tabGroup.getPages().size();
        if (position < size - 1 && size > 0) {
            size--;
            for (; size > position && size > 0; size--) {
                ((NestedWebView) tabGroup.getPages().get(size)).destroy();
                tabGroup.getPages().remove(size);
            }
        }
        if (!background) {
            tabGroup.setPosition(position + 1);
        }
        tabGroup.getPages().add(view);
        DirectionViewPager pager = (DirectionViewPager) tabGroup.getWebView();
        SimplePagerAdapter adapter = tabs.get(index).getPageManager();
        // Child views are removed before notifyDataSetChanged so the pager rebuilds its pages from
        // the updated list.
        pager.removeAllViews();
        adapter.notifyDataSetChanged();
        if (!background) {
            pager.setCurrentItem(tabGroup.getPages().size() - 1, false);
        }
    }

    @Override
    public void bindWebView(WebView view, String url) {
        // Each finished preload step calls this; it starts the next script URL, or marks loading
        // complete once all have been requested.
        if (jsIndex < jsUrls.size()) {
            loadNextScript();
        } else {
            scriptsLoaded = true;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void setJavaScriptEnabled(WebView view, boolean enabled) {
        if (view != null) {
            view.getSettings().setJavaScriptEnabled(enabled);
        }
    }

    /**
     * Each page gets its own clients bound to its first URL and updateUi flag, and the bridge is
     * exposed to page JavaScript as "meta". The home page gets no long-click handler and no nested
     * scrolling. A null url leaves the page empty.
     */
    protected void setupWebView(NestedWebView webView, String url, String html, boolean updateUi, String mimeType,
            String encoding, Map<String, String> headers) {
        webView.setInfo(url);
        webView.setBrowserBack(this);
        webView.addJavascriptInterface(jsInterface, "meta");
        webView.setDownloadListener(downloadListener);
        webView.setWebViewClient(new TabWebViewClient(url, updateUi));
        webView.setWebChromeClient(new BrowserChromeClient(url, updateUi));
        if (UrlUtils2.isMetaHome(url)) {
            webView.setNestedScrollingEnabled(false);
        } else {
            webView.setOnLongClickListener(new LongClickHandler(this, this, webView));
        }
        if (url != null) {
            if (html == null) {
                // With no caller headers, the Referer is the page currently shown; the new view is
                // not yet in any window at this point, so currentUrl still describes the page the
                // user came from.
                if (headers == null) {
                    headers = new HashMap<>();
                    String referer = currentUrl();
                    if (UrlUtils2.isHttpUrl(referer)) {
                        headers.put("Referer", referer);
                    }
                } else if (headers.containsKey("User-Agent")) {
                    // A caller-supplied User-Agent header is applied to the view's settings as
                    // well as being sent with this request.
                    webView.getSettings().setUserAgentString(headers.get("User-Agent"));
                }
                webView.loadUrl(url, headers);
            } else {
                webView.loadData(url, html, mimeType, encoding);
            }
        }
    }

    @Override
    public void setLoading(String url) {
        topBar.setLoading(url);
        toolBar.setLoading(url);
    }

    /**
     * Central router: an empty URL creates a blank page, "show:" URLs are shown with every "show:"
     * removed, and stored rules win next. A rule whose text is a javascript: URL is run on the
     * current page with metax.URL set; other rule text loads as a page with the rule's MIME type
     * and encoding.
     */
    protected void dispatchUrl(String url, int index) {
        if (TextUtils.isEmpty(url)) {
            loadInTab(null, null, index, false, null, null, null);
        } else if (url.startsWith("show:")) {
            IntentUtils.showContent(this, url.replace("show:", ""));
        } else {
            CachedResource resource = HtmlRuleDao.getInstance().findRule(url);
            String html;
            if (resource == null) {
                html = null;
            } else {
                html = StreamUtils.readStreamText(resource.stream);
            }
            // html is null both when no rule matches and when the rule stream yields no text;
            // either way routing falls through to the URL itself.
            if (html != null) {
                if (UrlUtils.isJavascriptUrl(html)) {
                    evaluateScript(wrapScript(url, html));
                } else {
                    loadInTab(url, html, index, false, resource.mimeType, resource.encoding, null);
                }
            } else {
                // Videos play directly only in the visible window once it holds a page; in a new
                // window (position -1) a video URL falls through and loads as an ordinary page.
                if (FileTypeUtils.isVideo(url) && index == currentTab && tabs.get(index).getPosition() != -1) {
                    playVideo(url, false);
                } else if (UrlUtils2.isHttpUrl(url)) {
                    loadHtmlInTab(url, null, index);
                } else if (UrlUtils.isFileUrl(url)) {
                    if (FileTypeUtils.isOpenableFile(url)) {
                        openLinkInTab(url);
                    } else {
                        loadHtmlInTab(url, null, index);
                    }
                } else if (UrlUtils.isJavascriptUrl(url)) {
                    evaluateScript(url);
                } else if (url.startsWith("input:")) {
                    // Input text resolves through the search builder, and the result is loaded
                    // only if it is an http URL; otherwise nothing happens.
                    String target = SearchUrlBuilder.getInstance().resolveInput(true, url);
                    if (UrlUtils2.isHttpUrl(target)) {
                        loadHtmlInTab(target, null, index);
                    }
                } else if (url.startsWith("document:")) {
                    controller.deleteDownloadRecord(url);
                } else if (url.startsWith("catalog:")) {
                    controller.shareContent(url, null, null, null, null);
                } else if (url.startsWith("read:")) {
                    // Reader and image URLs do not load directly; fetchContent fetches them for
                    // extraction with types 2 and 3.
                    fetchContent(url, "", null, 2);
                } else if (url.startsWith("image:")) {
                    fetchContent(url, "", null, 3);
                } else if (url.startsWith("picture:")) {
                    loadHtmlInTab(url, HtmlBuilder.buildImageGallery(url), index);
                } else if (UrlUtils2.isMetaHome(url)) {
                    // When home is already shown, its panels are refreshed in place instead of
                    // stacking a second home page.
                    if (UrlUtils2.isMetaHome(currentUrl())) {
                        resetHomePanels();
                    } else {
                        loadInTab(url, HtmlBuilder.getPageTemplate(), index, false, null, null, null);
                    }
                } else if (url.equals("meta:history")) {
                    loadHtmlInTab(url, HtmlBuilder.buildRecentPage(), index);
                } else if (url.equals("meta:picture")) {
                    loadHtmlInTab(url, HtmlBuilder.buildLatestPage(), index);
                } else if (url.equals("meta:page")) {
                    loadHtmlInTab(url, HtmlBuilder.buildTopPage(), index);
                } else if (url.equals("meta:video")) {
                    loadHtmlInTab(url, HtmlBuilder.buildArchivePage(), index);
                } else if (url.equals("meta:download")) {
                    loadHtmlInTab(url, HtmlBuilder.buildFavoritePage(), index);
                } else if (url.equals("meta:audio")) {
                    loadHtmlInTab(url, HtmlBuilder.buildCommonPage(), index);
                } else if (url.equals("meta:document")) {
                    loadHtmlInTab(url, HtmlBuilder.buildHistoryPage(), index);
                } else if (url.equals("meta:resource")) {
                    showResources();
                } else if (url.equals("meta:develop")) {
                    controller.showPageCount(tabs);
                } else {
                    loadHtmlInTab(url, null, index);
                }
                // After any non-rule route, the current window's page is marked finished, even
                // when index named another window.
                NestedWebView webView = currentWebView();
                if (webView != null) {
                    webView.setFinish(true);
                }
            }
        }
    }

    protected void loadHtmlInTab(String url, String html, int index) {
        loadInTab(url, html, index, false, null, null, null);
    }

    /**
     * updateUi is true only for a foreground load into the visible window, and it decides whether
     * the new page's clients drive the bars. Existing loads and speech are stopped first; the
     * timestamp tag is copied to the home view so the two share one tag.
     */
    protected void loadInTab(String url, String html, int index, boolean background, String mimeType, String encoding,
            Map<String, String> headers) {
        boolean updateUi;
        if (index == currentTab && !background) {
            updateUi = true;
        } else {
            updateUi = false;
        }
        lastTouchUpTime = 0L;
        AppState.clearCurrentUrl();
        clearCurrentUrl();
        clearBrowsingState();
        NestedWebView webView = new NestedWebView(this);
        webView.setTag(Long.valueOf(System.currentTimeMillis()));
        if (UrlUtils2.isMetaHome(url)) {
            HomeView homeView = obtainPanelView();
            homeView.setTag(webView.getTag());
            webView.addView(homeView);
            // Cache mode 1 is LOAD_CACHE_ELSE_NETWORK for the home page.
            webView.getSettings().setCacheMode(1);
            webView.setBackgroundColor(0);
        }
        setupWebView(webView, url, html, updateUi, mimeType, encoding, headers);
        if (!updateUi) {
            webView.setInject(true);
        }
        // Set after setupWebView because the home branch above already chose transparency; this
        // applies the final day or night color for every page type.
        webView.setBackgroundColor(!AppState.isNightMode() && UrlUtils2.isMetaHome(url) ? 0 : getPageColor(url, (String) null));
        addPageToTab(webView, index, background, updateUi);
        updateAddressBarAndPage(url, "");
        if (updateUi) {
            // Only a visible load re-runs the JavaScript sync, so a background page stays under
            // whatever state it got at setup.
            syncJavaScript();
            tabBar.refresh();
        }
    }

    @Override
    public void addBookmark(String url, String title, String html) {
        // Catalog results (type 1) are shared straight away and end the extraction; other types go
        // through fetchContent with the HTML already in hand.
        if (searchType == 1) {
            controller.shareContent(url, title, null, null, html);
            releaseHiddenWebView();
        } else {
            fetchContent(url, title, html, searchType);
        }
    }

    /**
     * No HTML means the hidden view must fetch the stripped URL; HTML with a next-page link is
     * loaded into the hidden view; otherwise the HTML is processed directly. onHtmlFetched must
     * run before releaseHiddenWebView, which resets searchType to 0 and would leave the switch
     * nothing to pick.
     */
    protected void fetchContent(String url, String title, String html, int type) {
        searchType = type;
        String target = UrlUtils2.stripPrefixes(url);
        if (html == null) {
            prepareHiddenWebView(target, type);
            hiddenWebView.loadUrl(target);
        } else if (PageClassifier.hasNextLink(target, html)) {
            prepareHiddenWebView(target, type);
            hiddenWebView.loadHtml(target, html);
        } else {
            onHtmlFetched(target, title, html);
            releaseHiddenWebView();
        }
    }

    @Override
    public void saveDownload(String url, String title, String html, String links) {
        // With no links passed and none recorded for the URL, the page is sniffed in the
        // background; otherwise the link list is shown over the shadow.
        if (TextUtils.isEmpty(links) && LinkListView.getLinks(url) == null) {
            new VideoSniffTask().execute(new String[]{url, title, html});
        } else {
            ensureDownloadPanel();
            downloadPanel.loadLinks(url, links);
            if (!downloadPanel.isShowing()) {
                shadowView.showAnimated(false);
                downloadPanel.show();
            }
        }
    }

    @Override
    public void loadUrlWithHeaders(String url, Map<String, String> headers) {
        loadInTab(url, null, currentTab, false, null, null, headers);
    }

    @Override
    public void setOptionFlag(String url, boolean enabled) {
        // Ignored if the user has already moved to another URL.
        if (currentUrl().equals(url)) {
            currentWebView().setVerticalScrollBarEnabled(enabled);
        }
    }

    /**
     * Acts only while the shadow overlay is visible: home styling returns, the top bar leaves edit
     * mode and every open panel, the shadow and the suggestion list are hidden. animate is passed
     * to the tab list and secondary panel hides.
     */
    @Override
    public void setImageLoading(boolean animate) {
        if (shadowView.isVisibleState()) {
            restoreHomeStyle(true);
            topBar.exitEdit();
            topBar.setTransparent(false);
            if (viewPager.getVisibility() != View.VISIBLE) {
                viewPager.setVisibility(View.VISIBLE);
            }
            if (tabBar != null && tabBar.isPanelVisible()) {
                tabBar.hide(animate);
            }
            if (menuPanel != null && menuPanel.isPanelVisible()) {
                menuPanel.hide();
            }
            if (secondaryPanel != null && secondaryPanel.isShowing()) {
                secondaryPanel.hide(animate);
            }
            if (downloadPanel != null && downloadPanel.isShowing()) {
                downloadPanel.hide();
            }
            shadowView.hide();
            suggestView.hide();
        }
    }

    @Override
    public void setToolbarVisibility(boolean canSwipeRight, boolean canSwipeLeft, boolean canPageRight, boolean canPageLeft) {
        this.canSwipeRight = canSwipeRight;
        this.canSwipeLeft = canSwipeLeft;
        this.canPageRight = canPageRight;
        this.canPageLeft = canPageLeft;
    }

    @Override
    public void exitApp() {
        exit(true);
    }

    @Override
    @Deprecated
    public void capturePage() {
        controller.reloadWithUserAgent((WebView) currentWebView());
    }

    @Override
    public void openSearch() {
        ensureFindPanel();
        if (findPanel != null) {
            findPanel.show();
        }
    }

    /**
     * Shows or hides the status bar from the fullscreen setting, then recomputes margins assuming
     * scrolling is allowed.
     */
    @Override
    public void onFullscreenChanged() {
        StatusBarUtils.setStatusBarVisible(this, !BrowserSettings.getInstance().isFullscreen());
        updateContentMargins(true);
    }

    @Override
    @Deprecated
    public void refreshPageInfo() {
        currentWebView().setInfo(currentUrl());
    }

    @Override
    public void exportPage() {
        controller.addOrRemoveFavorite((WebView) currentWebView());
    }

    @Override
    public void scrollToTop() {
        // Catalog extraction (type 1) starts only on http pages.
        if (UrlUtils2.isHttpUrl(currentUrl())) {
            startExtraction(1);
        }
    }

    @Override
    public void openTabList() {
        // Reader extraction (type 2) is skipped when the title already carries the reader prefix.
        if (UrlUtils2.isHttpUrl(currentUrl()) && !UrlUtils2.startsWithFirstPrefix(currentTitle())) {
            startExtraction(2);
        }
    }

    @Override
    public void scrollToBottom() {
        // The image parser's seen-URL set is cleared before each image extraction (type 3).
        ImagePageParser.clearSeenUrls();
        if (UrlUtils2.isHttpUrl(currentUrl()) && !UrlUtils2.startsWithSecondPrefix(currentTitle())) {
            startExtraction(3);
        }
    }

    @Override
    public void zoomOut() {
        // Acts as a toggle: while volume-key paging is on, clearBrowsingState ends it through
        // playSpeech; otherwise the flag is set and the start-speech script runs on the page.
        if (AppState.isVolumeKeyPaging()) {
            clearBrowsingState();
        } else {
            AppState.setVolumeKeyPaging(true);
            toolBar.showRefresh();
            evaluateScript(SpeechScripts.getInstance().startSpeechScript());
        }
    }

    @Override
    public void saveSession() {
        viewPager.setVisibility(View.VISIBLE);
    }

    @Override
    public void showTaskList() {
        new ShareHelper(this).shareTextWithChooser(currentUrl());
    }

    @Override
    public void hideToolbar() {
        controller.showUaChooser();
    }

    @Override
    public void refreshHistory() {
        ShortcutAdapter.clearIconCache();
        HomeView.resetDrawable();
        String url = currentUrl();
        applyPageTheme(url, currentTitle());
        if (UrlUtils2.isMetaHome(url)) {
            refreshHomePanels(true);
        }
    }

    public void confirmExit() {
        // In dual-pane mode a second back press within 2000 ms exits: presses at t and t + 1500
        // exit, while t + 2500 only shows the toast again and restarts the window. Without dual
        // pane the first press exits.
        if (dualPane && System.currentTimeMillis() - lastBackPressTime > 2000L) {
            ToastUtils.showShort(getString(2131755083));
            lastBackPressTime = System.currentTimeMillis();
        } else {
            exit(true);
        }
    }

    @Override
    public void showMainMenu() {
        new ActionDialogs(this).showDonateDialog(this, rootContainer);
    }

    @Override
    public void showClearDialog() {
        new ActionDialogs(this).showCoolapkDialog(rootContainer);
    }

    @Override
    public void showToolsDialog() {
        new ActionDialogs(this).showShareAppDialog(rootContainer);
    }

    /**
     * Created on first use and inserted at childCount - 2, so it sits beneath the last two
     * children; right after findViews those are the tab list and the navigation bar.
     */
    protected void ensureDownloadPanel() {
        if (downloadPanel == null) {
            downloadPanel = new LinkListView(this, this);
            downloadPanel.setBackgroundColor(getPageColor(currentUrl(), currentTitle()));
            rootContainer.addView(downloadPanel, rootContainer.getChildCount() - 2);
        }
    }

    protected void ensureSecondaryPanel() {
        if (secondaryPanel == null) {
            secondaryPanel = new PagedGridPanel(this, this);
            secondaryPanel.setBackgroundColor(getPageColor(currentUrl(), currentTitle()));
            rootContainer.addView(secondaryPanel, rootContainer.getChildCount() - 2);
        }
    }

    protected void ensureMenuPanel() {
        if (menuPanel == null) {
            menuPanel = new ReaderSettingsView(this, this);
            menuPanel.setBackgroundColor(getPageColor(currentUrl(), currentTitle()));
            rootContainer.addView(menuPanel, rootContainer.getChildCount() - 2);
        }
    }

    /**
     * Unlike the other lazy panels, the find bar is appended on top of all existing children.
     */
    protected void ensureFindPanel() {
        if (findPanel == null) {
            findPanel = new AddressBar(this, this);
            findPanel.setBackgroundColor(getPageColor(currentUrl(), currentTitle()));
            rootContainer.addView(findPanel);
        }
    }

    @Override
    public void runScript(String url) {
        // Despite its name, starts a download of the URL, named after the current title, and
        // reuses downloadCallback so completion produces the same toast.
        if (!TextUtils.isEmpty(url)) {
            DownloadDispatcher dispatcher = new DownloadDispatcher(this);
            dispatcher.setListener(downloadCallback);
            dispatcher.setGate(permissionHelper);
            dispatcher.addByName(url, currentTitle());
        }
    }

    /**
     * The reader client is created once and re-prepared with the URL and type on every call. The
     * view is built once with an HtmlBridge under "meta" that feeds onHtmlFetched and a chrome
     * client that mirrors progress to the shared bar; on reuse JavaScript is turned back on
     * because the extraction tasks switch it off when they finish.
     */
    @SuppressLint("SetJavaScriptEnabled")
    protected void prepareHiddenWebView(String url, int type) {
        if (hiddenClient == null) {
            hiddenClient = new ReaderWebViewClient(this, this);
        }
        hiddenClient.prepareLoad(url, type);
        if (hiddenWebView == null) {
            hiddenWebView = new RuleWebView(this);
            hiddenWebView.setWebViewClient(hiddenClient);
            HtmlBridge bridge = new HtmlBridge();
            bridge.setTransListener(new HtmlBridge.TransListener() {
                @Override
                public void onTransHtml(String pageUrl, String title, String html) {
                    onHtmlFetched(pageUrl, title, html);
                }
            });
            hiddenWebView.addJavascriptInterface(bridge, "meta");
            ProgressChromeClient.ProgressListener listener = new ProgressChromeClient.ProgressListener() {
                @Override
                public void onProgress(int progress) {
                    progressBar.setProgress(progress);
                }
            };
            ProgressChromeClient chromeClient = new ProgressChromeClient();
            chromeClient.setProgressListener(listener);
            hiddenWebView.setWebChromeClient(chromeClient);
        } else {
            hiddenWebView.setJsEnable(true);
        }
        hiddenWebView.setInfo(url);
    }

    public void checkPageType(String url, String title) {
        // A non-zero source type reaches the toolbar only when loading is complete and the user is
        // still on the same URL.
        int forward = PageClassifier.detectSourceType(url, title);
        if (forward != 0 && progressBar.getProgress() == 100 && currentUrl().equals(url)) {
            toolBar.setForward(forward);
        }
    }

    /**
     * Each case runs its parser on an AsyncTask worker and renders on the UI thread; any type
     * without a case is ignored.
     */
    public void onHtmlFetched(String url, String title, String html) {
        switch (searchType) {
            case 1:
                new CatalogTask().execute(new String[]{url, title, html});
                break;
            case 2:
                new ReadTask().execute(new String[]{url, title, html});
                break;
            case 3:
                new ImageTask().execute(new String[]{url, title, html});
                break;
            case 5:
                new VideoSniffTask().execute(new String[]{url, title, html});
                break;
            default:
                break;
        }
    }

    public void setCurrentJavaScriptEnabled(boolean enabled) {
        setJavaScriptEnabled(currentWebView(), enabled);
    }

    /**
     * searchType is set before the title script runs so that whichever later path calls
     * addBookmark or onHtmlFetched sees the requested extraction type.
     */
    protected void startExtraction(int type) {
        searchType = type;
        evaluateScript(ScriptHelper.getInstance().getTitle());
    }

    @Override
    public void openExternalIntent(Intent intent) {
        String url = currentUrl();
        String title = currentTitle();
        // The intent is dropped silently when the page's host is blocked, its host is stored with
        // the "forbid_app" flag, or no activity can handle it.
        if (!AppState.isBlockedHost(url) && !StorageDao.getInstance().hasValue(UrlUtils2.extractHost(url), "forbid_app")
                && getPackageManager().resolveActivity(intent, 0) != null) {
            // Ignorable pages launch the intent at once; others ask first through a dialog.
            if (UrlUtils2.isIgnorableUrl(url, title)) {
                startActivity(intent);
            } else {
                new ActionDialogs(this).showOpenLinkDialog(intent, url, rootContainer);
            }
        }
    }

    @Override
    public void playVideo(String url) {
        playVideo(url, true);
    }

    @Override
    public void setProgressText(String url, int forward) {
        if (currentUrl().equals(url)) {
            toolBar.setForward(forward);
            // Forward state 10 also loads AppState's pending URL as a background page after the
            // current one.
            if (forward == 10) {
                openNewTabWith(AppState.getCurrentUrl());
            }
        }
    }

    @Override
    public void loadHtml(String url, String html) {
        loadHtmlInTab(url, html, currentTab);
    }

    @Override
    public void setDesktopFlag(boolean open) {
        resetHomePanels();
        if (open) {
            // When open is true the home page is dispatched into the current window after the
            // panels refresh.
            showToast("meta:home");
        }
    }

    @Override
    public void setForward(int forward) {
        toolBar.setForward(forward);
    }

    @Override
    public void showToast(String url) {
        // Despite the name, dispatches the URL into the current window through dispatchUrl.
        dispatchUrl(url, currentTab);
    }

    @Override
    public void setPageTitle(String url, String json) {
        try {
            JSONObject object = new JSONObject(json);
            JSONArray sources = object.getJSONArray("source");
            JSONArray scripts = object.getJSONArray("script");
            jsSource = controller.joinUniqueStrings(UrlUtils2.extractHost(url), sources);
            jsUrls = controller.parseUniqueStrings(scripts);
            jsIndex = 0;
            scriptsLoaded = false;
            if (jsSource != null && jsUrls.size() != 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadNextScript();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Light mode follows the same rule as applyBarStyle, evaluated for the home URL; reload also
     * re-reads shortcuts and re-lays out every pooled panel.
     */
    public void refreshHomePanels(boolean reload) {
        if (reload) {
            ShortcutAdapter.reloadShortcuts();
        }
        boolean image = LayoutSettings.getInstance().isImageBackground("meta:home");
        boolean light = AppState.isNightMode() || image && LayoutSettings.getInstance().isDark();
        for (HomeView panel : panels) {
            if (panel != null) {
                panel.setLight(light);
                if (reload) {
                    panel.applyLayout();
                }
            }
        }
    }

    /**
     * The down position is stored in ScreenSize and every move is measured from it. Every event
     * still reaches the normal dispatch at the end, except the move that hands the gesture to the
     * pager.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int actionMasked = event.getActionMasked();
        if (actionMasked == MotionEvent.ACTION_DOWN) {
            touchDown = true;
            ScreenSize.setWidth(event.getX());
            ScreenSize.setHeight(event.getY());
        } else if (actionMasked != MotionEvent.ACTION_POINTER_DOWN) {
            if (actionMasked == MotionEvent.ACTION_MOVE) {
                if (AppSettings.getInstance().isSlide() && swipeEnabled) {
                    touchDeltaX = event.getX() - ScreenSize.getWidth();
                    touchDeltaY = event.getY() - ScreenSize.getHeight();
                    touchAbsDeltaX = Math.abs(touchDeltaX);
                    // A mostly horizontal drag past the threshold starts a swipe gesture
                    if (!swipeStarted && touchAbsDeltaX > swipeThreshold && touchAbsDeltaX > Math.abs(touchDeltaY) * 2.0F) {
                        swipeStarted = true;
                        if (canSwipeRight && touchDeltaX > 0.0F) {
                            leftArrow.setVisibility(View.VISIBLE);
                        } else if (canSwipeLeft && touchDeltaX < 0.0F) {
                            rightArrow.setVisibility(View.VISIBLE);
                        } else if (canPageRight && touchDeltaX > 0.0F || canPageLeft && touchDeltaX < 0.0F) {
                            // Replay the gesture from its start so the pager can take it over
                            DirectionViewPager.setTouch(true);
                            // Actions 0 and 2 are ACTION_DOWN and ACTION_MOVE; the pager receives
                            // a synthetic down at the gesture start and a move at the current
                            // point so it starts dragging from there.
                            super.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, 0, ScreenSize.getWidth(),
                                    ScreenSize.getHeight(), 0));
                            return super.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, 2, event.getX(), event.getY(), 0));
                        }
                    }
                    // Arrows follow the finger at half the distance past the threshold and stop
                    // updating once that distance exceeds swipeMaxDistance.
                    if (swipeStarted && touchAbsDeltaX - swipeThreshold <= swipeMaxDistance) {
                        if (canSwipeRight && touchDeltaX > 0.0F) {
                            leftArrow.setTranslationX((touchDeltaX - swipeThreshold) * 0.5F);
                        } else if (canSwipeLeft && touchDeltaX < 0.0F) {
                            rightArrow.setTranslationX((touchDeltaX + swipeThreshold) * 0.5F);
                        }
                    }
                }
            } else if (actionMasked == MotionEvent.ACTION_UP) {
                lastTouchUpTime = System.currentTimeMillis();
                // Navigation needs the release point at least threshold + max from the start: at
                // density 2 that is 120 + 200 = 320 px.
                if (AppSettings.getInstance().isSlide() && swipeEnabled && swipeStarted
                        && Math.abs(touchDeltaX) - swipeThreshold >= swipeMaxDistance) {
                    if (canSwipeRight && touchDeltaX > 0.0F) {
                        goBack(false);
                    } else if (canSwipeLeft && touchDeltaX < 0.0F) {
                        goForward();
                    }
                }
                resetSwipe();
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Closing the only window first opens a home window and switches to it, so the list is never
     * left empty: with one window, index 0 ends up below currentTab 1 and the home window becomes
     * index 0. Pages are destroyed before their window leaves the list.
     */
    @Override
    public void closeWindow(int index) {
        if (tabs != null) {
            if (tabs.size() == 1) {
                openNewWindow(LayoutSettings.getInstance().getHome(), true);
            }
            clearBrowsingState();
            AppState.clearCurrentUrl();
            for (View view : tabs.get(index).getPages()) {
                ((NestedWebView) view).destroy();
            }
            if (index > currentTab) {
                tabs.remove(index);
                pagerAdapter.notifyDataSetChanged();
                tabBar.setSelected(currentTab);
                tabBar.refresh();
            } else if (index < currentTab) {
                tabs.remove(index);
                currentTab--;
                pagerAdapter.notifyDataSetChanged();
                tabBar.setSelected(currentTab);
                tabBar.refresh();
            } else if (index == currentTab) {
                // When the current window is removed, the previous one becomes current if it was
                // last; otherwise the next window slides into the same index.
                if (index == tabs.size() - 1) {
                    tabs.remove(currentTab);
                    pagerAdapter.notifyDataSetChanged();
                    switchWindow(currentTab - 1);
                } else {
                    tabs.remove(currentTab);
                    pagerAdapter.notifyDataSetChanged();
                    switchWindow(currentTab);
                }
            }
            toolBar.setWindow(tabs.size());
        }
    }

    @Override
    public void openLinkInTab(String path) {
        IntentUtils.openWithHandler(this, permissionHelper, path);
    }

    @Override
    public void setScrollEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    /**
     * currentTab changes before the bars read currentUrl and currentTitle, and syncJavaScript runs
     * last so only the newly visible page keeps JavaScript.
     */
    @Override
    public void switchWindow(int index) {
        setImageLoading(false);
        clearBrowsingState();
        AppState.clearCurrentUrl();
        currentTab = index;
        viewPager.setCurrentItem(index);
        TabGroup tabGroup = tabs.get(index);
        tabBar.setSelected(currentTab);
        tabBar.refresh();
        topBar.setTitleAndUrl(currentTitle(), currentUrl());
        showPage(tabGroup, currentWebView());
        updateAddressBarAndPage(currentUrl(), currentTitle());
        syncJavaScript();
    }

    protected void openNewTabWith(String url) {
        // Loads into the current window as a background page, so the new page sits one step ahead
        // and the user stays where they are.
        loadInTab(url, null, currentTab, true, null, null, null);
    }

    @Override
    public void setCookieEnabled(boolean inject) {
        currentWebView().setInject(inject);
    }

    @Override
    public void showUrlBar(String content) {
        // A stopped service invalidates any stored state, so the text is spoken anew.
        if (!SpeechService.serviceRunning) {
            speechMode = 0;
        }
        switch (speechMode) {
            case 1:
                startSpeech(content);
                break;
            case 2:
                SpeechService.resumeSpeech(this);
                break;
            default:
                startSpeech(content);
                break;
        }
    }

    /**
     * WebView history is used first unless skipHistory is set, then the previous stacked page. On
     * the first page the window closes if others exist; a single window exits the app only outside
     * dual-pane mode, and in dual-pane mode nothing happens.
     */
    @Override
    public void goBack(boolean skipHistory) {
        if (canNavigate()) {
            clearCurrentUrl();
            clearBrowsingState();
            AppState.clearCurrentUrl();
            WebView webView = currentWebView();
            if (tabs != null && tabs.size() != 0 && webView != null) {
                TabGroup tabGroup = tabs.get(currentTab);
                int position = tabGroup.getPosition();
                DirectionViewPager pager = (DirectionViewPager) tabGroup.getWebView();
                if (!skipHistory && webView.canGoBack()) {
                    webView.goBack();
                    topBar.setTitleAndUrl(currentTitle(), currentUrl());
                    showPage(tabGroup, webView);
                } else if (position > 0) {
                    pager.setCurrentItem(position - 1);
                    tabGroup.setPosition(position - 1);
                    WebView previous = (WebView) tabGroup.getPages().get(position - 1);
                    topBar.setTitleAndUrl(previous.getTitle(), previous.getUrl());
                    showPage(tabGroup, previous);
                } else if (position == 0) {
                    if (tabs.size() > 1) {
                        closeWindow(currentTab);
                    } else if (!dualPane) {
                        exitApp();
                    }
                }
                updateAddressBarAndPage(currentUrl(), currentTitle());
            }
            syncJavaScript();
            tabBar.refresh();
        }
    }

    @Override
    public void setUserAgent(String url) {
        // Runs on the UI thread since the WebViews and views are touched: progress is paused, the
        // link recorded against the page and played, and the extraction view released.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                openDownloads();
                LinkListView.addLink(currentUrl(), url);
                playVideo(url);
                releaseHiddenWebView();
            }
        });
    }

    @Override
    public void setPopupBlock(boolean forward) {
        currentWebView().findNext(forward);
    }

    @Override
    public void openBookmarkFolder(String url) {
        openNewWindow(url, true);
    }

    /**
     * The last URL is saved only for a real exit; restartFromSplash passes false after it has
     * already read the stored URL.
     */
    protected void exit(boolean exit) {
        exitRequested = exit;
        if (exit) {
            BrowserSettings.getInstance().setLastUrl(currentUrl());
        }
        finish();
    }

    @Override
    public void editBookmark(String url) {
        openNewWindow(url, false);
    }

    @Override
    public void applyToolbarScroll(boolean enabled) {
        controller.setNestedScrolling(tabs, enabled);
    }

    protected void readDualPaneFlag() {
        dualPane = AppFlavor.isBrowser();
    }

    @Override
    public void removeBookmark(String script) {
        controller.savePageArchive((WebView) currentWebView(), script);
    }

    /**
     * Called when the soft keyboard appears or hides; with the toolbar gone the bottom margin
     * drops to 0 so content fills the space. The top margin follows the same rule as
     * updateContentMargins.
     */
    @Override
    public void setToolbarVisible(boolean visible) {
        this.toolBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        int notFullScreen;
        if (!UrlUtils.isMetaUrl(currentUrl())) {
            notFullScreen = 1;
        } else {
            notFullScreen = 0;
        }
        boolean hidden = OneShotFlags.getInstance().isToolbarHidden();
        int top = AppState.isFullScreen() && notFullScreen != 0 && !hidden ? 0 : navBarHeight;
        int bottom = !AppState.isBottomBarHidden() && !hidden && visible ? navBarHeight : 0;
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(this.contentLayout.getLayoutParams());
        params.setMargins(0, top, 0, bottom);
        params.setBehavior(AppState.isFullScreen() && notFullScreen != 0 && !hidden ? scrollBehavior : null);
        this.contentLayout.setLayoutParams(params);
    }

    /**
     * Order matters: dualPane must be known before findViews builds the top bar with it, views
     * exist before listeners and tabs, windows exist before the intent opens a page, and
     * onNightModeChanged runs last because it iterates every window.
     */
    public void setupActivity() {
        setContentView(2131492893);
        readDualPaneFlag();
        findViews();
        bindListeners();
        initTabs();
        handleIntent(getIntent());
        onNightModeChanged();
        if (dualPane && permissionHelper.hasWriteStoragePermission()) {
            controller.showOptions(downloadCallback);
        }
    }

    @Override
    public void evaluateScript(String script) {
        controller.evaluateScript(currentWebView(), script);
    }

    /**
     * The splash screen receives the last saved URL as its data and this activity finishes without
     * overwriting it.
     */
    protected void restartFromSplash() {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.setData(Uri.parse(BrowserSettings.getInstance().getLastUrl()));
        startActivity(intent);
        exit(false);
    }

    @Override
    public void setHomeUrl(String text) {
        currentWebView().findAllAsync(text);
    }

    /**
     * The three custom bars are appended to the root in order top bar, tab list, navigation bar,
     * which fixes the z-order later panels are inserted against. Alpha 127 of 255 makes the shadow
     * and arrow backgrounds about half transparent. onFullscreenChanged must come last because it
     * lays out views found here.
     */
    public void findViews() {
        backgroundLayout = (RelativeLayout) findViewById(2131296354);
        rootContainer = (ContainerLayout) findViewById(2131296352);
        topBar = new AddressBar2(this, this, dualPane);
        rootContainer.addView(topBar);
        contentLayout = (RelativeLayout) findViewById(2131296355);
        viewPager = (TabViewPager) findViewById(2131296361);
        shadowView = (ShadowView) findViewById(2131296358);
        shadowView.getBackground().mutate().setAlpha(127);
        leftArrow = (ImageView) findViewById(2131296775);
        leftArrow.setColorFilter(ContextCompat.getColor(this, 2131099799));
        leftArrow.getBackground().mutate().setAlpha(127);
        rightArrow = (ImageView) findViewById(2131296776);
        rightArrow.setColorFilter(ContextCompat.getColor(this, 2131099799));
        rightArrow.getBackground().mutate().setAlpha(127);
        suggestView = (SuggestView) findViewById(2131296359);
        progressBar = (AnimProgressBar) findViewById(2131296357);
        tabBar = new TabListPanel(this, this);
        rootContainer.addView(tabBar);
        toolBar = new NavigationBar(this, this);
        rootContainer.addView(toolBar);
        onFullscreenChanged();
    }

    @Override
    public void setSearchEngine(String text) {
        new ShareHelper(this).shareTextDirectly(text);
    }

    @Override
    public void updateOrientationListener() {
        // Follows the rotate setting; called at start-up and whenever the setting changes.
        if (BrowserSettings.getInstance().isRotate()) {
            shakeListener.enable();
        } else {
            shakeListener.disable();
        }
    }

    @Override
    public void deleteHistoryItem(String url) {
        new UrlActionDialog(this, url).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A file-chooser result is delivered only while a WebView callback is pending; the
        // settings return is passed on whatever its data. Other codes are handled only with a
        // result intent, and -1 is RESULT_OK.
        if (requestCode == IntentUtils.REQUEST_CHOOSE_FILE && fileChooserCallback != null) {
            onFileChooserResult(resultCode, intent);
        } else if (requestCode == 10005) {
            permissionHelper.onSettingsResult(requestCode);
        } else if (intent != null) {
            if (requestCode == 10002 && resultCode == -1) {
                BackupManager.getInstance().importBookmarks(intent.getData(), this);
            } else if (requestCode == 10003 && resultCode == -1 && intent.hasExtra("data")) {
                // The returned "data" string is dispatched as a URL into the current window.
                showToast(intent.getStringExtra("data"));
            } else {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        startupGuard = new SoftKeyboardDetector(this);
        startupGuard.reset();
        // A restored bundle means the activity was recreated, and instead of rebuilding windows it
        // restarts through the splash screen with the last saved URL. The keyboard callbacks are
        // registered in both cases.
        if (bundle == null) {
            setupActivity();
            startupGuard.attachTo(rootContainer);
            startupGuard.startListening();
        } else {
            restartFromSplash();
        }
        startupGuard.setOnKeyboardHidden(new Runnable() {
            @Override
            public void run() {
                setToolbarVisible(true);
            }
        });
        startupGuard.setOnKeyboardShown(new Runnable() {
            @Override
            public void run() {
                setToolbarVisible(false);
            }
        });
    }

    /**
     * Releases the receiver, service binding and every WebView the activity created; only a
     * user-requested exit in dual-pane mode also ends the process with System.exit(0).
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
        }
        if (speechBound) {
            unbindService(speechConnection);
            speechBound = false;
        }
        if (hiddenWebView != null) {
            hiddenWebView.destroy();
            hiddenWebView = null;
        }
        if (preloadWebView != null) {
            preloadWebView.destroy();
            preloadWebView = null;
        }
        if (tabs != null) {
            Iterator<TabGroup> iterator = tabs.iterator();
            while (iterator.hasNext()) {
                for (View view : iterator.next().getPages()) {
                    if (view != null) {
                        ((NestedWebView) view).destroy();
                    }
                }
            }
        }
        if (dualPane && exitRequested) {
            System.exit(0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back is handled in priority order: edit mode, open overlay, find bar, previous page,
        // closing one of several windows, then exit confirmation. While a custom view is shown, it
        // returns false without acting.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (customView == null) {
                if (ShortcutAdapter.isEditMode()) {
                    exitEditMode();
                    handled = true;
                } else if (shadowView.isVisibleState()) {
                    reloadWithoutCache();
                    handled = true;
                } else if (findPanel != null && findPanel.getVisibility() == View.VISIBLE) {
                    toggleDesktopMode();
                    handled = true;
                } else if (currentPosition() > 0) {
                    goBack(false);
                    handled = true;
                } else if (currentPosition() == 0 && tabs.size() > 1) {
                    closeWindow(currentTab);
                    handled = true;
                } else {
                    confirmExit();
                    handled = true;
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && AppSettings.getInstance().isVoiceTurn()
                && !AppState.isVolumeKeyPaging()) {
            evaluateScript(PageScripts.getInstance().pageUpScript());
            handled = true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && AppSettings.getInstance().isVoiceTurn()
                && !AppState.isVolumeKeyPaging()) {
            evaluateScript(PageScripts.getInstance().pageDownScript());
            handled = true;
        } else {
            // Home and Menu switch off JavaScript on a non-home page, unless speech paging is
            // active.
            if ((keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_MENU) && !AppState.isVolumeKeyPaging()
                    && !UrlUtils2.isMetaHome(currentUrl())) {
                setCurrentJavaScriptEnabled(false);
            }
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Resuming turns JavaScript back on for the current page and applies any setting changes that
     * OneShotFlags reports; a night-mode change is detected by comparing against the stored field.
     */
    @Override
    public void onResume() {
        super.onResume();
        startupGuard.reset();
        if (!AppState.isVolumeKeyPaging()) {
            setCurrentJavaScriptEnabled(true);
        }
        if (nightMode != AppState.isNightMode()) {
            onNightModeChanged();
        }
        AppState.activateFreeWindow();
        if (OneShotFlags.getInstance().hasToolbarChanged()) {
            onSearchDismissed();
        }
        if (OneShotFlags.getInstance().hasHomeChanged()) {
            refreshHistory();
        }
        if (OneShotFlags.getInstance().hasLayoutChanged()) {
            applyToolbarScroll(AppState.isFullScreen());
            updateContentMargins(true);
        }
        if (OneShotFlags.getInstance().hasScriptChanged()) {
            controller.runScriptOnAll(tabs, currentTab, PageScripts.getInstance().refreshScript());
        }
        // In dual-pane mode the document list page is reloaded if documents changed while away.
        if (dualPane && OneShotFlags.getInstance().hasDocumentChanged() && "meta:document".equals(currentUrl())) {
            currentWebView().reload();
        }
    }

    /**
     * Saves the current URL so restartFromSplash can reopen it after the activity is recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        BrowserSettings.getInstance().setLastUrl(currentUrl());
        SessionSettings.getInstance().save();
    }

    /**
     * Opens the search suggestion overlay: home styling is dropped first, and the shadow animates
     * only when no image background is used.
     */
    @Override
    public void clearCookies() {
        restoreHomeStyle(false);
        suggestView.show();
        boolean animate = !LayoutSettings.getInstance().isImageBackground(currentUrl());
        shadowView.showAnimated(animate);
    }

    @Override
    public void setFontSize(String rule) {
        controller.navigateTo(currentUrl(), rule);
    }

    @Override
    public void reloadWithoutCache() {
        setImageLoading(true);
    }

    @Override
    public void setCurrentUrl(String url) {
        // Overrides the URL stored on the current page view with the given one.
        currentWebView().setUrl(url);
    }

    protected int currentPosition() {
        return tabs.get(currentTab).getPosition();
    }

    /**
     * Null when there are no windows, when currentTab is out of range, or when the window has no
     * page yet (position -1).
     */
    protected NestedWebView currentWebView() {
        NestedWebView webView;
        if (tabs != null && tabs.size() > currentTab) {
            TabGroup tabGroup = tabs.get(currentTab);
            int position = tabGroup.getPosition();
            webView = position == -1 ? null : (NestedWebView) tabGroup.getPages().get(position);
        } else {
            webView = null;
        }
        return webView;
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        if (!AppState.isVolumeKeyPaging() && !UrlUtils2.isMetaHome(currentUrl())) {
            setCurrentJavaScriptEnabled(false);
        }
    }

    /**
     * Never returns null: missing views and empty URLs both become "".
     */
    protected String currentUrl() {
        NestedWebView webView = currentWebView();
        String url;
        if (webView == null) {
            url = "";
        } else {
            url = webView.getUrl();
            if (TextUtils.isEmpty(url)) {
                url = "";
            }
        }
        return url;
    }

    /**
     * An empty title falls back to the URL, and a missing view gives "".
     */
    protected String currentTitle() {
        NestedWebView webView = currentWebView();
        String title;
        if (webView == null) {
            title = "";
        } else {
            title = webView.getTitle();
            if (TextUtils.isEmpty(title)) {
                title = currentUrl();
            }
        }
        return title;
    }

    // Only the visible page of the visible window keeps JavaScript enabled
    @SuppressLint("SetJavaScriptEnabled")
    public void syncJavaScript() {
        // Pending asynchronous bridge work is cancelled before JavaScript is switched, and
        // settings are written only when the value actually changes.
        jsInterface.cancelAsync();
        int size = tabs.size();
        for (int i = 0; i < size; i++) {
            TabGroup tabGroup = tabs.get(i);
            List<View> pages = tabGroup.getPages();
            int pageCount = pages.size();
            for (int j = 0; j < pageCount; j++) {
                WebSettings settings = ((NestedWebView) pages.get(j)).getSettings();
                if (currentTab == i && tabGroup.getPosition() == j) {
                    if (!settings.getJavaScriptEnabled()) {
                        settings.setJavaScriptEnabled(true);
                    }
                } else if (settings.getJavaScriptEnabled()) {
                    settings.setJavaScriptEnabled(false);
                }
            }
        }
    }

    @Override
    public void clearCurrentUrl() {
        stopLoading((WebView) currentWebView());
    }

    @Override
    public void clearBrowsingState() {
        playSpeech(currentWebView());
    }

    public void resetHomePanels() {
        ShortcutAdapter.reloadShortcuts();
        ShortcutAdapter.clearIconCache();
        for (HomeView panel : panels) {
            if (panel != null) {
                panel.applyTheme();
            }
        }
    }

    @Override
    public void exitEditMode() {
        if (ShortcutAdapter.isEditMode()) {
            ShortcutAdapter.setEditMode(false);
            resetHomePanels();
        }
    }

    /**
     * Raw AsyncTask: doInBackground runs fetch on a worker thread and onPostExecute runs onResult
     * on the UI thread.
     */
    protected class VideoSniffTask extends AsyncTask {
        protected String fetch(String... params) {
            String url = params[0];
            String title = params[1];
            String html = params[2];
            return new VideoSniffer().findMediaUrl(url, html);
        }

        protected void onResult(String videoUrl) {
            if (TextUtils.isEmpty(videoUrl)) {
                // The failure message differs between redirect resolution (searchType 5) and plain
                // sniffing; either way searchType goes back to 0.
                ToastUtils.showLong(searchType == 5 ? 2131755452 : 2131755461);
            } else {
                LinkListView.addLink(currentUrl(), videoUrl);
                playVideo(videoUrl);
            }
            searchType = 0;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetch((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onResult((String) result);
        }
    }

    /**
     * fetch stores the page URL and parsed title on the worker thread, and onResult reads them on
     * the UI thread. The hidden view's URL is preferred over the stored one because it may have
     * moved, for example through redirects.
     */
    protected class ImageTask extends AsyncTask {
        private String title;
        private String url;

        protected String fetch(String... params) {
            String pageUrl = params[0];
            String pageTitle = params[1];
            String html = params[2];
            url = pageUrl;
            ImagePageParser parser = new ImagePageParser(pageUrl, pageTitle, html);
            title = parser.getFullTitle();
            return parser.buildHtml();
        }

        protected void onResult(String content) {
            if (hiddenWebView != null) {
                hiddenWebView.getSettings().setJavaScriptEnabled(false);
            }
            String pageUrl;
            if (hiddenWebView == null) {
                pageUrl = url;
            } else {
                pageUrl = hiddenWebView.getUrl();
            }
            ReportUtils.logReadEvent("image:" + pageUrl, title);
            // If the current page is already an image page, its content is replaced by script
            // instead of stacking a new page.
            if (UrlUtils2.startsWithSecondPrefix(currentTitle())) {
                evaluateScript(HtmlBuilder.buildUpdateScript(title, content, true));
            } else {
                loadHtml("image:" + pageUrl, HtmlBuilder.buildImagePage(title, content, true));
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetch((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onResult((String) result);
        }
    }

    protected class ReadTask extends AsyncTask {
        private String title;
        private String url;

        protected String fetch(String... params) {
            String pageUrl = params[0];
            String pageTitle = params[1];
            String html = params[2];
            url = pageUrl;
            // The reader title is a string resource followed by the page title.
            title = getString(2131755495) + pageTitle;
            return ChapterFetcher.getInstance().buildPageHtml(pageUrl, pageTitle, html);
        }

        protected void onResult(String content) {
            if (hiddenWebView != null) {
                hiddenWebView.getSettings().setJavaScriptEnabled(false);
            }
            String pageUrl;
            if (hiddenWebView == null) {
                pageUrl = url;
            } else {
                pageUrl = hiddenWebView.getUrl();
            }
            ReportUtils.logReadEvent("read:" + pageUrl, title);
            // Updating an existing reader page also sets toolbar forward state 12.
            if (UrlUtils2.startsWithFirstPrefix(currentTitle())) {
                evaluateScript(HtmlBuilder.buildUpdateScript(title, content, false));
                toolBar.setForward(12);
            } else {
                loadHtml("read:" + pageUrl, HtmlBuilder.buildPageWithTitleBar(title, content));
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetch((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onResult((String) result);
        }
    }

    protected class CatalogTask extends AsyncTask {
        private String title;
        private String url;

        protected String fetch(String... params) {
            String pageUrl = params[0];
            String pageTitle = params[1];
            String html = params[2];
            url = pageUrl;
            CatalogParser parser = new CatalogParser(pageUrl, pageTitle, html);
            title = parser.getFullTitle();
            return parser.buildCatalogHtml();
        }

        protected void onResult(String content) {
            if (hiddenWebView != null) {
                hiddenWebView.getSettings().setJavaScriptEnabled(false);
            }
            String pageUrl;
            if (hiddenWebView == null) {
                pageUrl = url;
            } else {
                pageUrl = hiddenWebView.getUrl();
            }
            ReportUtils.logReadEvent("catalog:" + pageUrl, title);
            // Unlike the other tasks, this one decides by the current URL rather than the title.
            if (UrlUtils2.isCatalogUrl(currentUrl())) {
                evaluateScript(HtmlBuilder.buildUpdateScript(title, content, false));
            } else {
                loadHtml("catalog:" + pageUrl, HtmlBuilder.buildPageWithHeader(title, content));
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetch((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onResult((String) result);
        }
    }

    /**
     * Black holder for fullscreen video that consumes every touch, so no input reaches the views
     * beneath it in the decor view.
     */
    protected class FullscreenHolder extends FrameLayout {
        public FullscreenHolder(Context context) {
            super(context);
            setBackgroundColor(context.getResources().getColor(android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return true;
        }
    }

    /**
     * One instance per page: updateUi starts as whether the page was loaded into the visible
     * window, and isWebPage is false for home so progress handling is skipped there. openDownloads
     * sets progressPaused and the next progress of 100 clears it.
     */
    protected class BrowserChromeClient extends WebChromeClient {
        private boolean updateUi = false;
        private boolean isWebPage = false;
        public boolean progressPaused = false;

        BrowserChromeClient(String url, boolean updateUi) {
            this.updateUi = updateUi;
            isWebPage = !UrlUtils2.isMetaHome(url);
        }

        @Override
        public View getVideoLoadingProgressView() {
            FrameLayout layout = new FrameLayout(BrowseActivity.this);
            layout.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
            return layout;
        }

        @Override
        public void onCloseWindow(WebView view) {
            // A page closing its window is treated as a back step.
            goBack(false);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message message) {
            // Returning false refuses every popup window request.
            return false;
        }

        /**
         * Every outcome, including cancel, answers the callback once with retain false, so the
         * choice is not remembered for the origin.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            new AlertDialog.Builder(BrowseActivity.this)
                    .setTitle(origin)
                    .setMessage(cn.zalnevik.R.string.geolocation_prompt)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.invoke(origin, true, false);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.invoke(origin, false, false);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            callback.invoke(origin, false, false);
                        }
                    })
                    .show();
        }

        /**
         * Orientation flips back first; the container is then removed from the decor view and the
         * WebView is told the custom view is gone.
         */
        @Override
        public void onHideCustomView() {
            toggleOrientation();
            if (customView != null) {
                StatusBarUtils.setStatusBarVisible(BrowseActivity.this, true);
                ((FrameLayout) getWindow().getDecorView()).removeView(customViewContainer);
                customViewContainer = null;
                customView = null;
                customViewCallback.onCustomViewHidden();
                viewPager.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return new WebDialogHelper(BrowseActivity.this).showJsAlert(url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return new WebDialogHelper(BrowseActivity.this).showJsConfirm(url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return new WebDialogHelper(BrowseActivity.this).showJsPrompt(url, message, defaultValue, result);
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            if (updateUi && isWebPage) {
                if (progress == 100) {
                    progressPaused = false;
                    // At 100, the bars update only for pages in the visible window that are
                    // finished or have history; a view in no window gives a null group and skips
                    // both this and the truncation below.
                    TabGroup tabGroup = findTabGroup(view);
                    if (tabGroup == tabs.get(currentTab)
                            && (((NestedWebView) view).isFinish() || view.canGoBack() || view.canGoForward())) {
                        progressBar.setProgress(progress);
                        showPage(tabGroup, view);
                    }
                    if (view.canGoBack()) {
                        int position = tabGroup == null ? -1 : tabGroup.getPosition();
                        int size = tabGroup == null ? 0 : tabGroup.getPages().size();
                        // Pages after the current one are dropped once the page navigates inside its history
                        if (position < size - 1 && size > 0) {
                            size--;
                            for (; size > position; size--) {
                                ((NestedWebView) tabGroup.getPages().get(size)).destroy();
                                tabGroup.getPages().remove(size);
                            }
                            tabGroup.getPageManager().notifyDataSetChanged();
                        }
                        String url = view.getUrl();
                        controller.evaluateScript((NestedWebView) view, ScriptHelper.getInstance().buildTransScript(url));
                        ReportUtils.logReadEvent(url, view.getTitle());
                        updateUi = true;
                    } else if (view.canGoForward()) {
                        ReportUtils.logReadEvent(view.getUrl(), view.getTitle());
                        updateUi = true;
                    }
                } else if (!progressPaused) {
                    progressBar.setProgress(progress);
                }
            }
            super.onProgressChanged(view, progress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // The title reaches the top bar only for UI pages, while the index-path script runs on
            // every http page regardless.
            String url = view.getUrl();
            if (updateUi) {
                topBar.setTitleAndUrl(title, url);
            }
            if (UrlUtils2.isHttpUrl(url)) {
                if (updateUi) {
                    AdFilter.getInstance().showFirstVisitNotice(url, title);
                }
                String script = BookPathBuilder.getInstance().getIndexPath(url);
                ((NestedWebView) view).evaluateScript(script, (ValueCallback) null);
            }
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            toggleOrientation();
            // A second request while one custom view is shown is refused at once through its
            // callback.
            if (customView != null) {
                callback.onCustomViewHidden();
            } else {
                getWindow().getDecorView();
                FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
                customViewContainer = new FullscreenHolder(BrowseActivity.this);
                customViewContainer.addView(view, MATCH_PARENT_LP);
                decorView.addView(customViewContainer, MATCH_PARENT_LP);
                customView = view;
                StatusBarUtils.setStatusBarVisible(BrowseActivity.this, false);
                customViewCallback = callback;
            }
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                WebChromeClient.FileChooserParams params) {
            // Returning true promises an answer; onActivityResult delivers it through
            // onFileChooserResult.
            fileChooserCallback = callback;
            BrowseActivity.this.openFileChooser();
            return true;
        }
    }

    /**
     * One instance per page; host tracks the page's current host and feeds the ad filter, and an
     * empty host disables interception. The constructor starts the shared progress bar at 10 for
     * visible non-home loads and hides it for home.
     */
    protected class TabWebViewClient extends WebViewClient {
        private boolean updateUi = true;
        private String host;

        TabWebViewClient(String url, boolean updateUi) {
            host = UrlUtils2.extractHost(url);
            AdFilter.getInstance().setCurrentUrl(url);
            this.updateUi = updateUi;
            if (updateUi) {
                progressBar.setVisibility(UrlUtils2.isMetaHome(url) ? View.INVISIBLE : View.VISIBLE);
                if (!UrlUtils2.isMetaHome(url)) {
                    progressBar.setProgress(10);
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            ((NestedWebView) view).setFinish(true);
            pendingRedirectUrl = null;
            pageFinished = true;
            // Finish events for URLs other than the view's current one, such as intermediate
            // redirects, are ignored. A background page's first finish only flips updateUi on, so
            // its later loads update the bars.
            if (url.equals(view.getUrl())) {
                String title = view.getTitle();
                ReportUtils.logReadEvent(url, title);
                if (updateUi) {
                    topBar.showLoadingHint();
                    showCurrentPage(view);
                } else {
                    updateUi = true;
                }
                ensureSecondaryPanel();
                controller.evaluateScript((NestedWebView) view, BookPathBuilder.getInstance().getChapterPath(url, title));
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            String pageHost = UrlUtils2.extractHost(url);
            // Tracks the host of each new load so interception and the ad filter judge requests
            // against it.
            if (!pageHost.equals(host)) {
                host = pageHost;
            }
            ((NestedWebView) view).setFinish(false);
            if (updateUi) {
                topBar.setLoading(url);
                toolBar.setLoading(url);
                // In night mode the pager is hidden while loading; stopLoading, saveSession and
                // closing overlays make it visible again.
                if (AppState.isNightMode()) {
                    viewPager.setVisibility(View.INVISIBLE);
                }
            }
            pageFinished = false;
            touchDown = false;
            AppState.setCurrentUrl(null);
            AppState.resetRetryCount();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            new WebDialogHelper(BrowseActivity.this).showSslErrorDialog(view, handler, error);
        }

        @Override
        @TargetApi(21)
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // The API 21 overload delegates to the String version so both paths share one set of
            // rules.
            return shouldInterceptRequest(view, request.getUrl().toString());
        }

        /**
         * Called off the UI thread, so UI work is posted with runOnUiThread. Stored resources win
         * first; an empty host passes through; "?base64=" URLs are split once, the tail decoded
         * with flag 0 (DEFAULT) and served from ResourceStreams; blocked requests get an empty
         * response and bump the retry count.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            CachedResource resource = ResourceDao.getInstance().openResource(url);
            WebResourceResponse response;
            if (resource != null) {
                response = new WebResourceResponse(resource.mimeType, resource.encoding, resource.stream);
            } else if (TextUtils.isEmpty(host)) {
                response = super.shouldInterceptRequest(view, url);
            } else if (url.contains("?base64=")) {
                // The part after ?base64= is decoded and handed to the local resource stream
                String[] parts = url.split("\\?base64=");
                // A URL with more than one "?base64=" marker splits into more than two parts, and
                // the decoded part is then null.
                String decoded = parts.length == 2 ? new String(Base64.decode(parts[1], 0)) : null;
                InputStream stream = ResourceStreams.open(parts[0], decoded);
                response = new WebResourceResponse(null, null, stream);
            } else if (AdFilter.getInstance().shouldBlock(host, url)) {
                AppState.increaseRetryCount();
                response = new WebResourceResponse(null, null, null);
            } else {
                if (AppSettings.getInstance().isSniffer() && FileTypeUtils.isVideoStream(url)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // view.getUrl() is read inside the posted runnable because WebView
                            // methods must run on the UI thread; a request for the page's own URL
                            // is not recorded.
                            String pageUrl = view.getUrl();
                            if (!url.equals(pageUrl)) {
                                LinkListView.addLink(pageUrl, url);
                                checkPageType(pageUrl, url);
                            }
                        }
                    });
                }
                response = super.shouldInterceptRequest(view, url);
            }
            return response;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returns true when the app took over and false to let the WebView load it. http URLs
            // of openable files skip every branch and load in place, and script schemes also
            // return false.
            boolean handled = false;
            String scheme = UrlUtils.schemePrefix(url);
            if (!UrlUtils2.isHttpUrl(url) || !FileTypeUtils.isOpenableFile(url)) {
                if (UrlUtils.isInternalScheme(scheme)) {
                    showToast(url);
                    handled = true;
                } else if (UrlUtils.isHttpScheme(scheme)) {
                    // Redirects without a recent touch stay in the current page
                    if (view.getHitTestResult().getExtra() == null
                            && System.currentTimeMillis() - lastTouchUpTime >= 300L
                            || view.getUrl().contains("/bd_page_type=1/")) {
                        host = UrlUtils2.extractHost(url);
                        AdFilter.getInstance().setCurrentUrl(url);
                        if (HtmlRuleDao.getInstance().findRule(url) != null) {
                            showToast(url);
                            handled = true;
                        }
                    } else {
                        if (url.equals(pendingRedirectUrl)) {
                            pendingRedirectUrl = null;
                        } else {
                            ((NestedWebView) view).setFinish(false);
                            pendingRedirectUrl = url;
                            showToast(url);
                        }
                        handled = true;
                    }
                } else if (!UrlUtils.isScriptScheme(scheme)) {
                    // Any other non-script scheme is offered to the controller as an intent URI,
                    // and its result decides whether the WebView continues.
                    handled = controller.launchIntentUri(url);
                }
            }
            return handled;
        }
    }
}
