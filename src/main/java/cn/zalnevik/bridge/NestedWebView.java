/*
 * WebView that takes part in nested scrolling, applies app settings at construction and adds
 * custom text-selection actions. onTouchEvent splits each vertical drag between the nested parent
 * and its own scroll, and tells the BrowserHost set by setBrowserBack when host scrolling is
 * allowed, so that host must be set before touch input. reload rebuilds content from stored rules
 * or generated meta: pages, and getUrl reports a URL set with setUrl ahead of the real one.
 */
package cn.zalnevik.bridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.zalnevik.App;
import cn.zalnevik.backup.SearchUrlBuilder;
import cn.zalnevik.dao.HtmlRuleDao;
import cn.zalnevik.backup.script.JsScripts;
import cn.zalnevik.h.settings.AppSettings;
import cn.zalnevik.h.settings.BrowserSettings;
import cn.zalnevik.h.settings.LayoutSettings;
import cn.zalnevik.h.settings.SitePermissions;
import cn.zalnevik.browser.manager.OneShotFlags;
import cn.zalnevik.browser.listener.BrowserHost;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.model.prefs.AppState;
import cn.zalnevik.reader.R;
import cn.zalnevik.util.HtmlBuilder;
import cn.zalnevik.util.IntentUtils;
import cn.zalnevik.util.NetworkUtils;
import cn.zalnevik.util.ReportUtils;
import cn.zalnevik.util.ResourceUtils;
import cn.zalnevik.util.StreamUtils;
import cn.zalnevik.util.UrlUtils2;

import java.util.Map;

/**
 * 类说明：兼容嵌套滑动的WebView
 */
public class NestedWebView extends WebView implements NestedScrollingChild
{
    // 脚本注入
    private boolean     injectEnabled = false;
    /**
     * Set by a second pointer; it keeps a nested scroll from starting until the next ACTION_DOWN.
     */
    private boolean     multiTouch = false;
    /**
     * True while the parent is shifting the view during a move, so later moves get a synthetic
     * event.
     */
    private boolean     dragging = false;
    private boolean     nestedScrollStarted = false;

    // 触摸监听
    private int         lastTouchX, lastTouchY;
    /**
     * Total vertical shift reported by the parent in this gesture; each event is offset by it and
     * it resets on ACTION_DOWN.
     */
    private int         scrollOffsetY;
    /**
     * Reused out-arrays: consumedScroll always receives the window offset and scrollOffset the
     * parent's pre-scroll consumption.
     */
    private final int[] consumedScroll = new int[2], scrollOffset = new int[2];
    private NestedScrollingChildHelper nestedHelper;

    // 客户端
	private BrowserHost browserListener;
	private WebViewClient webViewClient;
	private WebChromeClient chromeClient;

	// 当前加载的URL
	private String      customUrl;
    private boolean     finished = false;

    public NestedWebView(Context context)
	{
		super(context);
		initSettings();
	}

    /**
     * On API 23 and above items from R.menu.arg are added to the selection menu; below 23 the
     * first four existing items are renamed to the four custom titles and lose their icons. Each
     * item's listener returns false for any other title, leaving it to default handling. Null
     * passes through unchanged.
     */
    private ActionMode customizeActionMode(ActionMode actionMode) {
        if (actionMode != null) {
            Menu menu = actionMode.getMenu();

            if (Build.VERSION.SDK_INT >= 23) {
                actionMode.getMenuInflater().inflate(R.menu.arg, menu);
            }
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (Build.VERSION.SDK_INT < 23) {
                    if (i < 4) {
                        item.setIcon(null);
                    }
                    if (i == 0) {
                        item.setTitle(R.string.clip_word);
                    } else if (i == 1) {
                        item.setTitle(R.string.search_engine);
                    } else if (i == 2) {
                        item.setTitle(R.string.text_resolve);
                    } else if (i == 3) {
                        item.setTitle(R.string.delect_history);
                    }
                }
                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {

                        String title = menuItem.getTitle().toString();
                        if (!isCustomTitle(title)) {
                            return false;
                        }
                        handleSelection(title);

                        // The menu closes right away; the selected text is handled later in the
                        // script callback.
                        actionMode.finish();
                        return true;
                    }
                });
            }
        }
        return actionMode;
    }

    /**
     * Returns false, so images do not load automatically, only when the device is on a mobile
     * network, the no-image setting is on and the URL starts with http; on any other network it
     * returns true.
     */
    public static boolean shouldBlockImages(String url) {
        boolean mobileNetwork = NetworkUtils.isMobileNetwork(App.getAppContext());
        boolean noImage = BrowserSettings.getInstance().isNoImage();
        return !mobileNetwork ||
                !noImage ||
                !UrlUtils2.startsWithHttp(url);
    }

    /**
     * Nested scrolling is enabled only in full-screen mode with the one-shot flag off; cache mode,
     * text zoom, geolocation and cookies come from settings, and zoom works by gesture without
     * on-screen controls.
     */
    @SuppressLint("SetJavaScriptEnabled")
	private void initSettings()
	{
        // 初始化嵌套滑动
        nestedHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(AppState.isFullScreen() &&
                !OneShotFlags.getInstance().isEnabled());
        setHorizontalScrollBarEnabled(false);

		// 设置WebSettings
        WebSettings webSettings = getSettings();
		webSettings.setCacheMode(getCacheMode());
		webSettings.setTextZoom(LayoutSettings.getInstance().getTextZoom());
		webSettings.setGeolocationEnabled(SitePermissions.getInstance().isGeolocation());
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setSavePassword(true);
		webSettings.setUseWideViewPort(true);			// 支持Viewport
		webSettings.setLoadWithOverviewMode(true);		// 全览模式（缩小以适应屏幕）
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		webSettings.setSupportMultipleWindows(false);	// 不允许多窗口
		webSettings.setDefaultTextEncodingName("UTF-8");

		// 设置cookie
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(SitePermissions.getInstance().isAcceptCookie());
		// Third-party cookie and mixed-content settings exist only from API 21.
		if(Build.VERSION.SDK_INT >= 21)
		{
            cookieManager.setAcceptThirdPartyCookies(this, SitePermissions.getInstance().isThirdCookie());
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}

        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCachePath(StoragePaths.externalCacheDir);

        // 设置数据库
        webSettings.setDatabaseEnabled(true);
    }

    /**
     * Offline, LOAD_CACHE_ONLY serves pages only from the cache; the constructor fixes the mode
     * for the view's lifetime.
     */
    public static int getCacheMode() {
        return NetworkUtils.isNetworkAvailable(App.getAppContext()) ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ONLY;
    }

    /**
     * A javascript: URL goes through loadUrl, where the callback is never called; other text goes
     * to evaluateJavascript. Null is ignored.
     */
    public void evaluateScript(String format, ValueCallback<String> listener) {
        if (format == null)
            return;

        if (format.startsWith("javascript:")) {
            loadUrl(format);
        } else {
            evaluateJavascript(format, listener);
        }
    }

    public void loadHtml(String url, String content) {
        if (content == null) {
            loadUrl(url);
        } else {
            loadData(url, content, "text/html", "UTF-8");
        }
    }

    public void loadData(String url, String html, String mime, String code) {
        String host = url.replace("image:", "");

        host = host.replace("read:", "");
        loadDataWithBaseURL(host, html, mime, code, host);
    }

	public boolean isFinish()
	{
		return finished;
	}

	@Override
	public void destroy()
	{
		// The view is detached from its parent first, then loading stops and JavaScript is turned
		// off before WebView.destroy.
		ViewParent viewParent = getParent();

		if(viewParent != null)
		{
			((ViewGroup)viewParent).removeView(this);
		}
		stopLoading();
		getSettings().setJavaScriptEnabled(false);
		clearHistory();
		clearAnimation();
		removeAllViews();

		super.destroy();
	}

	@Override
	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed)
	{
		return nestedHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(float velocityX, float velocityY)
	{
		return nestedHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow)
	{
		return nestedHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow)
	{
		return nestedHelper.dispatchNestedScroll(dxConsumed,
							dyConsumed,
							dxUnconsumed,
							dyUnconsumed,
							offsetInWindow);
	}

    public String getRealUrl() {
        return super.getUrl();
    }

	@Override
	public String getUrl()
	{
		// A URL set with setUrl wins until setUrl(null); clients comparing against view.getUrl()
		// see it.
		if(customUrl != null)
		{
			return customUrl;
		}
		return super.getUrl();
	}


	@Override
	public WebChromeClient getWebChromeClient()
	{
		return chromeClient;
	}

	@Override
	public WebViewClient getWebViewClient()
	{
		return webViewClient;
	}

	@Override
	public boolean hasNestedScrollingParent()
	{
		return nestedHelper.hasNestedScrollingParent();
	}

	@Override
	public boolean isNestedScrollingEnabled()
	{
		return nestedHelper.isNestedScrollingEnabled();
	}

	@Override
	public void loadUrl(String url)
	{
		super.loadUrl(url);
	}

	@Override
	public void loadUrl(String url, Map<String, String> headers)
	{
        // Null or empty headers go through the one-argument loadUrl, so subclass overrides of it
        // still apply.
        if (headers == null || headers.size() == 0) {
            loadUrl(url);
        } else {
            super.loadUrl(url, headers);
        }
	}

    /**
     * 重写onTouchEvent，将NestedWebview嵌套滑动的自定义逻辑放进去
     */
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		boolean result = false;
		MotionEvent trackedEvent = MotionEvent.obtain(ev);
		int action = ev.getActionMasked();
		int y, x;

		if (action == MotionEvent.ACTION_DOWN)
		{
			scrollOffsetY = 0;
		}


		y = (int) ev.getY();
		x = (int) ev.getX();
		// x and y are read before this shift, so deltas use raw positions while WebView gets
		// coordinates corrected by the nested offset.
		ev.offsetLocation(0, scrollOffsetY);
		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
			{
				lastTouchY = y;
				lastTouchX = x;
				scrollOffset[1] = 0;
				consumedScroll[1] = 0;
                dragging = false;
				multiTouch = false;
				// A new gesture allows host scrolling unless script injection is on.
				browserListener.setScrollEnabled(!injectEnabled);

				result = super.onTouchEvent(ev);
				break;
			}
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
			{
				// The nested scroll ends before WebView sees the up or cancel; the flag is cleared
				// afterwards so the next gesture can start one.
				stopNestedScroll();
				result = super.onTouchEvent(ev);
				nestedScrollStarted = false;
				break;
			}
			case MotionEvent.ACTION_POINTER_DOWN:
			{
				multiTouch = true;
				browserListener.setScrollEnabled(false);
				result = super.onTouchEvent(ev);
				break;
			}
			case MotionEvent.ACTION_MOVE:
			{
				// Positive when the finger moves up, which raises scrollY.
				int deltaY = lastTouchY - y;

				// 是否纵向滑动更强烈？
				if (!multiTouch && !nestedScrollStarted && Math.abs(deltaY) > Math.abs(lastTouchX - x))
				{
					startNestedScroll(View.SCROLL_AXIS_VERTICAL);
					nestedScrollStarted = true;
				}

				// The parent may take part of deltaY first; the rest is left for this view.
				if (dispatchNestedPreScroll(0, deltaY, scrollOffset, consumedScroll))
				{
					deltaY -= scrollOffset[1];
					trackedEvent.offsetLocation(0, consumedScroll[1]);
					scrollOffsetY += consumedScroll[1];
				}

				int oldY = getScrollY();
				// The touch point moves with the window shift so the next delta is not inflated by
				// the view's own movement.
				lastTouchY = y - consumedScroll[1];
				// Own scroll is clamped only at the top: oldY 10 with deltaY -30 gives newScrollY
				// 0 and consumedY -10, so -20 is offered to the parent as unconsumed.
				int newScrollY = Math.max(0, oldY + deltaY);
				int consumedY = newScrollY - oldY;
				if (dispatchNestedScroll(0, consumedY, 0, deltaY - consumedY, consumedScroll))
				{
					lastTouchY -= consumedScroll[1];
					trackedEvent.offsetLocation(0, consumedScroll[1]);
					scrollOffsetY += consumedScroll[1];
				}

                // With no parent consumption and no window shift the copy goes to WebView as is;
                // otherwise the first shifted move is passed and later ones become a fresh
                // ACTION_MOVE at the raw x and y with zero times.
                if (scrollOffset[1] == 0 && consumedScroll[1] == 0) {
                    if (dragging) {
                        dragging = false;
                        result = super.onTouchEvent(trackedEvent);
                    } else {
                        result = super.onTouchEvent(trackedEvent);
                    }
                } else {
                    if (!dragging) {
                        dragging = true;
                        result = super.onTouchEvent(trackedEvent);
                    } else {
                        trackedEvent.recycle();
                        trackedEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0);
                        result = super.onTouchEvent(trackedEvent);
                    }
                }
                break;
            }
            default:
                result = super.onTouchEvent(ev);
                break;
        }
        trackedEvent.recycle();

        return result;
    }

	/**
	 * 重载后，会重新加载对应的文件
	 */
	@Override
	public void reload()
	{
		// Settings are reapplied through setInfo, a stored rule for the URL is loaded as data,
		// meta: pages are regenerated, and catalog:, read:, image: and picture: URLs are left as
		// they are; only other URLs use WebView.reload.
		CachedResource resource;
		String data;
		String url = getUrl();

		// 1、设置浏览器信息，又包含了settings
		setInfo(url);

		// 2、加载数据
		resource = HtmlRuleDao.getInstance().findRule(url);
		if (resource == null) {
			data = null;
		} else {
			data = StreamUtils.readStreamText(resource.stream);
		}
		// data is non-null only when a rule was found; a rule whose text reads as null falls
		// through to the URL checks.
		if (data != null) {
			loadData(url, data, resource.mimeType, resource.encoding);
		} else if (url.startsWith("meta:home")) {
			loadHtml(url, HtmlBuilder.getPageTemplate());
		} else if (url.equals("meta:history")) {
			loadHtml(url, HtmlBuilder.buildRecentPage());
		} else if (url.equals("meta:document")) {
			loadHtml(url, HtmlBuilder.buildHistoryPage());
		} else if (url.equals("meta:audio")) {
			loadHtml(url, HtmlBuilder.buildCommonPage());
		} else if (url.equals("meta:picture")) {
			loadHtml(url, HtmlBuilder.buildLatestPage());
		} else if (url.equals("meta:page")) {
			loadHtml(url, HtmlBuilder.buildTopPage());
		} else if (url.equals("meta:video")) {
			loadHtml(url, HtmlBuilder.buildArchivePage());
		} else if (url.equals("meta:download")) {
			loadHtml(url, HtmlBuilder.buildFavoritePage());
		} else if (url.startsWith("catalog:") || url.startsWith("read:") ||
				url.startsWith("image:") || url.startsWith("picture:")){
			;  // 什么都不做
		} else {
			super.reload();
		}
	}

	public void setBrowserBack(BrowserHost backListener)
	{
		browserListener = backListener;
	}

	public void setFinish(boolean result)
	{
		finished = result;
	}

	/**
	 * 设置UA与图片加载
	 */
	public void setInfo(String url)
	{
        // reload calls this, so each reload picks up the current user agent and the image rule of
        // shouldBlockImages.
        WebSettings settings = getSettings();
        settings.setUserAgentString(BrowserSettings.getInstance().getUserAgent(url));
        settings.setLoadsImagesAutomatically(shouldBlockImages(url));
	}


	/**
	 * JavaScript Inject
	 */
	public void setInject(boolean enabled)
	{
		injectEnabled = enabled;
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void setJsEnable(boolean enabled)
	{
		getSettings().setJavaScriptEnabled(enabled);
	}

	@Override
	public void setNestedScrollingEnabled(boolean enabled)
	{
		nestedHelper.setNestedScrollingEnabled(enabled);
	}

	public void setUrl(String url)
	{
		customUrl = url;
	}

	@Override
	public void setWebChromeClient(WebChromeClient client)
	{
		this.chromeClient = client;
		super.setWebChromeClient(client);
	}

	@Override
	public void setWebViewClient(WebViewClient client)
	{
		this.webViewClient = client;
		super.setWebViewClient(client);
	}

	@Override
	public ActionMode startActionMode(ActionMode.Callback callback)
	{
        // While volume-key paging is on, null is returned and no selection menu appears; otherwise
        // an app state flag is set and, when isTransWord is true, the menu is customized.
        ActionMode result = null;

        if (!AppState.isVolumeKeyPaging()) {
            AppState.setUpdateAvailable(true);

            result = super.startActionMode(callback);
            if(AppSettings.getInstance().isTransWord())
            {
                result = customizeActionMode(result);
            }
        }
        return result;
	}

	@Override
	public ActionMode startActionMode(ActionMode.Callback callback, int type)
	{
        ActionMode result = null;

        if (!AppState.isVolumeKeyPaging()) {
            AppState.setUpdateAvailable(true);

            result = super.startActionMode(callback, type);
            if (AppSettings.getInstance().isTransWord()) {
                result = customizeActionMode(result);
            }
        }
        return result;
	}

	@Override
	public boolean startNestedScroll(int axes)
	{
		return nestedHelper.startNestedScroll(axes);
	}

	@Override
	public void stopNestedScroll()
	{
		nestedHelper.stopNestedScroll();
	}

    private static boolean isCustomTitle(String title) {
        return ResourceUtils.getString2(R.string.clip_word).equals(title)
                || ResourceUtils.getString2(R.string.search_engine).equals(title)
                || ResourceUtils.getString2(R.string.text_resolve).equals(title)
                || ResourceUtils.getString2(R.string.delect_history).equals(title);
    }

    private void handleSelection(final String title) {
        evaluateScript(JsScripts.getInstance().getSelectedTextScript(), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                handleMenuResult(title, value);
            }
        });
    }

    /**
     * evaluateJavascript returns JSON, so a string arrives in quotes; the first and last
     * characters are cut, "abc" giving abc, and results of two characters or fewer are ignored.
     */
    private void handleMenuResult(String title, String result) {
        if (result != null && result.length() > 2) {
            String content = result.substring(1, result.length() - 1);

            // Copying needs no host; the other three actions are skipped when no BrowserHost is
            // set.
            if (ResourceUtils.getString2(R.string.clip_word).equals(title)) {
                IntentUtils.copyToClipboard(content);
            } else if (ResourceUtils.getString2(R.string.search_engine).equals(title)) {
                if (browserListener != null) {
                    browserListener.setSearchEngine(content);
                }
            } else if (ResourceUtils.getString2(R.string.text_resolve).equals(title)) {
                if (browserListener != null) {
                    ReportUtils.logEvent(content, content);
                    // The selection is logged, passed through SearchUrlBuilder.resolveInput and
                    // handed to openBookmarkFolder.
                    browserListener.openBookmarkFolder(SearchUrlBuilder.getInstance().resolveInput(true, content));
                }
            } else if (ResourceUtils.getString2(R.string.delect_history).equals(title)) {
                if (browserListener != null) {
                    browserListener.deleteHistoryItem(content);
                }
            }
        }
    }
}
