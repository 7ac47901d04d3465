/*
 * A bottom toolbar with configurable buttons and a progress view, attached to a CoordinatorLayout
 * through FooterBehavior. Which buttons appear, and in what order, comes from the id list returned
 * by QuickMenuManager; addButtons maps each id to a view, and refreshButtons rebuilds the row. The
 * action button has many uses: setForward stores a mode number and sets the button's icon, and the
 * click handler dispatches on that mode to a host action. updateNavigation picks the mode from the
 * page's URL and title and from the tab position, and reports back and forward availability to the
 * host.
 */
package cn.zalnevik.browser.view;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import cn.zalnevik.browser.R;
import cn.zalnevik.browser.listener.BrowserHost;
import cn.zalnevik.browser.manager.OneShotFlags;
import cn.zalnevik.browser.manager.ReaderGuideManager;
import cn.zalnevik.browser.model.TabGroup;
import cn.zalnevik.browser.widget.FooterBehavior;
import cn.zalnevik.browser.widget.TextIconView;
import cn.zalnevik.browser.widget.ToolbarButton;
import cn.zalnevik.backup.BookRecordBackup;
import cn.zalnevik.backup.QuickMenuManager;
import cn.zalnevik.h.script.ScriptHelper;
import cn.zalnevik.h.settings.AppConfig;
import cn.zalnevik.h.settings.LayoutSettings;
import cn.zalnevik.model.prefs.AppState;
import cn.zalnevik.util.UrlUtils2;

import java.util.List;

/**
 * 底部导航栏
 */

public class NavigationBar extends LinearLayout {

    private Context context;

    /**
     * Created once in initViews; whether each appears depends on the configured ids.
     */
    protected ToolbarButton backButton;
    protected ToolbarButton actionButton;
    protected ToolbarButton homeButton;
    protected ToolbarButton menuButton;
    protected TextIconView windowButton;

    private LinearLayout buttonContainer;

    private View progressView;

    private BrowserHost listener;

    /**
     * Caches the last applied mode so setLight only recolors on a change.
     */
    private boolean light = false;

    private boolean loading;

    /**
     * The action button's current mode, read by its click handler. setForward(boolean) sets 0; the
     * other values come from setForward(int).
     */
    private int mode;

    private long createdTime = System.currentTimeMillis();

    public NavigationBar(Context context, BrowserHost listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        initViews();
        bindListeners();

        onInit();
    }

    /**
     * Each id adds its button, so list order is bar order, and ids outside 1 to 5 are skipped. Ids
     * must not repeat, because ViewGroup throws when the same view is added twice.
     */
    private void addButtons(List<Integer> type1Ids) {
        for (int id : type1Ids) {
            switch (id) {
                case 1:
                    buttonContainer.addView(backButton);
                    break;
                case 2:
                    buttonContainer.addView(actionButton);
                    break;
                case 3:
                    buttonContainer.addView(menuButton);
                    break;
                case 4:
                    buttonContainer.addView(windowButton);
                    break;
                case 5:
                    buttonContainer.addView(homeButton);
                default:
                    break;
            }
        }
    }

    /**
     * Mode 0 makes a click reload the page; on says whether forward navigation is available.
     */
    private void setForward(boolean on) {
        mode = 0;
        actionButton.setType(mode, on);
    }

    public void initViews() {
        Context context = getContext();

        LayoutInflater.from(context).inflate(2131492915, this, true);
        final CoordinatorLayout.LayoutParams params =
                new CoordinatorLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        // FooterBehavior is attached to the layout params, so the coordinator parent applies it to
        // this bar.
        params.setBehavior(new FooterBehavior(context, null));
        setLayoutParams(params);

        buttonContainer = (LinearLayout) findViewById(R.id.nav_button_container);
        progressView = findViewById(R.id.progress_view);

        // The type numbers match the ids in addButtons: back 1, action 2, menu 3, home 5. The
        // window button is a TextIconView that shows a count.
        backButton = new ToolbarButton(context, 1);
        actionButton = new ToolbarButton(context, 2);
        homeButton = new ToolbarButton(context, 5);

        windowButton = new TextIconView(context);

        menuButton = new ToolbarButton(context, 3);

        List<Integer> type1Ids = QuickMenuManager.getInstance().getTypeOneIds();

        addButtons(type1Ids);
    }

    /**
     * A null webView makes this a no-op. Back and forward combine tab position with WebView
     * history. For example, with index 0, count 3 and no WebView history, back is false and
     * forward is true.
     */
    public void updateNavigation(TabGroup tabGroup, WebView webView, boolean loading) {
        if (webView != null) {
            this.loading = false;
            int index = tabGroup.getPosition();
            int count = tabGroup.getPages().size();
            boolean backwardAvailable = index > 0 || webView.canGoBack();
            boolean forwardAvailable = index < count - 1 || webView.canGoForward();

            // The loading parameter, not the field, decides here. When the page is not loading and
            // back is unavailable, the icon is reset; otherwise it shows back availability.
            if (!loading && !backwardAvailable) {
                backButton.resetIcon();
            } else {
                backButton.setBack(backwardAvailable);
            }

            String url = webView.getUrl();
            String title = webView.getTitle();
            // The first matching rule wins, so the order matters. For example, an http URL whose
            // title matches the second prefix gives mode 7, and a click then opens history. If no
            // rule matches, mode 0 is used.
            if (UrlUtils2.startsWithFirstPrefix(title) && UrlUtils2.startsWithHttp(url)) {
                setForward(5);
            }
            else if (!AppConfig.getInstance().isAuditEdition() && "meta:document".equals(url)) {
                setForward(13);
            }
            else if (UrlUtils2.startsWithSecondPrefix(title) && UrlUtils2.startsWithHttp(url)) {
                setForward(7);
            }
            else if (UrlUtils2.startsWithThirdPrefix(title)) {
                setForward(15);
            }
            else if (UrlUtils2.isBookmarkUrl(url) && OneShotFlags.getInstance().isVisible()) {
                setForward(14);
            } else {
                setForward(forwardAvailable);
            }

            // Reports WebView history and tab position as four separate flags.
            listener.setToolbarVisibility(
                    webView.canGoBack(), webView.canGoForward(), index > 0, index < count - 1);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the progress view's space, so the bar does not change
     * height.
     */
    public void setProgressVisible(boolean visible) {
        progressView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void bindListeners() {
        // A tap calls goBack(false) and a long press calls goBack(true).
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.goBack(false);
            }
        });
        backButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.goBack(true);
                return true;
            }
        });

        // Modes with no case here do nothing. Modes 5 and 13 act only when showReaderGuide returns
        // true. Mode 14 also disables the one-shot flag and uploads recent records after
        // reloading.
        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (mode) {
                    case 0:
                    case 10:
                        listener.reloadPage();
                        break;
                    case 1:
                        // Mode 1 is set while a page loads; a click clears the URL and returns the
                        // button to mode 0.
                        setForward(false);
                        listener.clearCurrentUrl();
                        break;
                    case 2:
                        listener.openTabList();
                        break;
                    case 3:
                        listener.scrollToBottom();
                        break;
                    case 4:
                        listener.scrollToTop();
                        break;
                    case 12:
                        listener.evaluateScript(ScriptHelper.getInstance().getCatalogScript());
                        break;
                    case 6:
                        listener.clearBrowsingState();
                        break;
                    case 7:
                        listener.openHistory();
                        break;
                    case 8:
                        listener.playVideo(AppState.getPendingUrl());
                        break;
                    case 9:
                        listener.runScript(AppState.getPendingUrl());
                        break;
                    case 11:
                        String script = ScriptHelper.getInstance().getCancelLabel();
                        listener.evaluateScript(script);
                        break;
                    case 5:
                        if (ReaderGuideManager.getInstance().showReaderGuide(context)) {
                            listener.quitBrowser();
                        }
                        break;
                    case 15:
                        listener.showToast("resource:cacheall");
                        break;
                    case 13:
                        if (ReaderGuideManager.getInstance().showReaderGuide(context)) {
                            listener.openHome();
                        }
                        break;
                    case 14:
                        setForward(false);
                        OneShotFlags.getInstance().setEnabled(false);
                        listener.reloadPage();
                        BookRecordBackup.getInstance().uploadRecentRecords();
                        break;
                }
            }
        });

        // A tap toggles night mode and a long press opens home.
        homeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.toggleNightMode();
            }
        });
        homeButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.openHome();
                return true;
            }
        });

        // A tap opens offline pages and a long press opens the bookmark folder for the configured
        // home.
        windowButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.openOfflinePages();
            }
        });
        windowButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.openBookmarkFolder(LayoutSettings.getInstance().getHome());
                return true;
            }
        });

        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.pageUp();
            }
        });
        // A long press on the action button hides the toolbar, and a long press on the menu button
        // shows it.
        actionButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.setToolbarVisible(false);
                return true;
            }
        });

        menuButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.setToolbarVisible(true);
                return true;
            }
        });

    }

    public void onInit() {

    }

    /**
     * Mode 6 makes a click clear the browsing state.
     */
    public void showRefresh() {
        setForward(6);
    }

    /**
     * Clears the row first, because the button views are reused and cannot be added while they are
     * still attached.
     */
    public void refreshButtons() {
        buttonContainer.removeAllViews();
        List<Integer> type1Ids = QuickMenuManager.getInstance().getTypeOneIds();
        addButtons(type1Ids);
    }

    /**
     * Zero is ignored, so mode 0 is reachable only through setForward(boolean). The second
     * argument is true in day mode.
     */
    public void setForward(int icon) {
        if (icon != 0) {
            actionButton.setType(icon, AppState.isNightMode() == false);
            mode = icon;
        }
    }

    /**
     * Forwards the mode to all five buttons, but only when it changes.
     */
    public void setLight(boolean light) {
        if (this.light != light) {
            this.light = light;
            backButton.setLight(light);
            actionButton.setLight(light);
            homeButton.setLight(light);
            windowButton.setLight(light);
            menuButton.setLight(light);
        }
    }

    /**
     * Null URLs and those starting with "meta:" are ignored. Any other URL sets mode 1, so a click
     * during loading clears the current URL.
     */
    public void setLoading(String url) {
        if (url != null && !url.startsWith("meta:")) {
            loading = true;
            setForward(1);
        }
    }

    /**
     * The count is shown as plain text: 3 becomes "3".
     */
    public void setWindow(int num) {
        windowButton.setText(String.valueOf(num));
    }
}
