/*
 * Builds a context popup when the user long-presses a WebView. onLongClick sorts the hit test
 * result and the current page URL into one of the MENU_ constants. It then asks the WebView for
 * the focused node's href, which arrives later in HitTestHandler and triggers showMenuForTap. A
 * press on plain page content instead shows the page menu after a 400 ms delay. Each menu builder
 * installs a label array and a listener that forwards the chosen index to BrowserHost calls,
 * clipboard copies or injected scripts. The image-extraction path injects a script, then TapTask
 * simulates a long touch off the UI thread while the static ignoreNextLongClick flag swallows the
 * handler's own reaction to it.
 */
package cn.zalnevik.browser.listener;

import android.app.Instrumentation;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import cn.zalnevik.bridge.NestedWebView;
import cn.zalnevik.browser.R;
import cn.zalnevik.browser.controller.SiteSaver;
import cn.zalnevik.browser.manager.BookmarkManager;
import cn.zalnevik.helper.WebDialogHelper;
import cn.zalnevik.model.prefs.AppState;
import cn.zalnevik.model.prefs.ScreenSize;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.IntentUtils;
import cn.zalnevik.util.ReportUtils;
import cn.zalnevik.util.ToastUtils;
import cn.zalnevik.util.UrlUtils2;
import cn.zalnevik.view.OptionsPopup;
import cn.zalnevik.h.script.BookmarkScripts;
import cn.zalnevik.h.script.FilterScripts;
import cn.zalnevik.web.script.ScriptCatalog;
import cn.zalnevik.h.script.SelectorScripts;

public class LongClickHandler implements View.OnLongClickListener {
    private Context context;
    private BrowserHost browser;
    /**
     * The view passed at construction. It anchors the popup and is cast to NestedWebView for
     * script evaluation; it is a separate reference from the view handed to onLongClick.
     */
    private View webView;
    /**
     * Extra string from the last hit test. It is also the fallback for pageUrl when the href
     * message carries no url.
     */
    private String linkUrl;
    /**
     * URL of the page that was pressed; resolveMenuType compares it against the meta: pages.
     */
    private String currentUrl;
    /**
     * Set only by HitTestHandler, from the message's url key, or from linkUrl when that key is
     * absent.
     */
    private String pageUrl;
    private String pageTitle;
    /**
     * Title from the same message, or an empty string, so the newline splits in the menus never
     * see null.
     */
    private String pageTitleText;
    /**
     * Coordinates that TapTask passes to simulateTap; showMenuForTap fills them from ScreenSize.
     */
    private int tapX;
    private int tapY;
    /**
     * Static, so a flag set by one instance suppresses the next long click seen by any instance.
     * It is set before a simulated touch so that touch opens no menu.
     */
    private static boolean ignoreNextLongClick = false;
    /**
     * Built with the no-argument Handler constructor, so it delivers messages on the looper of the
     * thread that creates this object.
     */
    private HitTestHandler urlHandler = new HitTestHandler();
    /**
     * Type chosen for the current press; MENU_NONE means no popup is shown.
     */
    private int menuType;

    /**
     * Codes that showContextMenu maps to builders. The names do not all match the builder:
     * MENU_FILE shows showDownloadMenu, and MENU_DOWNLOAD shows showFileMenu.
     */
    private final int MENU_NONE = 0;
    private final int MENU_HISTORY = 1;
    private final int MENU_BOOKMARK = 2;
    private final int MENU_LINK = 3;
    private final int MENU_DOWNLOAD = 4;
    private final int MENU_FILE = 5;
    private final int MENU_BOOKMARK_FOLDER = 6;
    private final int MENU_IMAGE = 7;
    private final int MENU_IMAGE_LINK = 8;
    private final int MENU_LINK_IMAGE = 9;
    private final int MENU_PAGE = 10;
    private final int MENU_DOCUMENT = 11;

    public LongClickHandler(Context context, BrowserHost browser, View webView) {
        this.context = context;
        this.browser = browser;
        this.webView = webView;
    }

    @Override
    public boolean onLongClick(View view) {
        // Every exit returns false, which leaves the long press unconsumed, so the view's own
        // long-press handling still runs.
        if (AppState.isVolumeKeyPaging()) {
            return false;
        }
        // Consumes the one-shot flag set by extractImageUrl, so the simulated long touch opens no
        // menu.
        if (ignoreNextLongClick) {
            ignoreNextLongClick = false;
            return false;
        }
        menuType = MENU_NONE;
        // Cleared here and checked again after the 400 ms delay below. If anything sets it true in
        // between, the page menu is skipped.
        AppState.setUpdateAvailable(false);

        WebView webView = (WebView) view;
        WebView.HitTestResult hitResult = webView.getHitTestResult();
        linkUrl = hitResult.getExtra();
        currentUrl = webView.getUrl();
        pageTitle = webView.getTitle();

        // Hit types not listed, such as editable text or phone numbers, leave MENU_NONE and show
        // nothing.
        switch (hitResult.getType()) {
            case WebView.HitTestResult.UNKNOWN_TYPE:
                // Only http pages get the page menu. It is posted here because MENU_PAGE requests
                // no href message below.
                if (UrlUtils2.startsWithHttp(currentUrl)) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!AppState.isUpdateAvailable()) {
                                menuType = MENU_PAGE;
                                showMenuForTap();
                            }
                        }
                    }, 400L);
                }
                break;
            case WebView.HitTestResult.IMAGE_TYPE:
                // Tests the page URL, not the image source. An image opened directly as a page
                // gets MENU_FILE; an image inside a page gets MENU_IMAGE_LINK.
                if (UrlUtils2.isPictureUrl(currentUrl)) {
                    menuType = MENU_FILE;
                } else {
                    menuType = MENU_IMAGE_LINK;
                }
                break;
            case WebView.HitTestResult.SRC_ANCHOR_TYPE:
                // resolveMenuType returns true only for an ordinary page, so special pages keep
                // the type it set. For example, a link on meta:history stays MENU_HISTORY.
                if (resolveMenuType()) {
                    menuType = MENU_IMAGE;
                }
                break;
            case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                if (resolveMenuType()) {
                    menuType = MENU_LINK_IMAGE;
                }
                break;
        }

        // MENU_PAGE is shown by the delayed runnable, and MENU_NONE shows nothing. Every other
        // type waits for the href reply that HitTestHandler receives.
        if (menuType != MENU_NONE && menuType != MENU_PAGE) {
            Message msg = urlHandler.obtainMessage();
            if (msg != null) {
                msg.setTarget(urlHandler);
                // The WebView fills the message data with url, title and src keys and sends it to
                // urlHandler once the focused node is known.
                webView.requestFocusNodeHref(msg);
            }
        }
        return false;
    }

    /**
     * Receives the requestFocusNodeHref reply on urlHandler's looper. It stores url and title in
     * the fields the menus read, then opens the popup.
     */
    private class HitTestHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            pageUrl = msg.getData().getString("url") == null ? linkUrl : msg.getData().getString("url");
            pageTitleText = msg.getData().getString("title") == null ? "" : msg.getData().getString("title");
            showMenuForTap();
        }
    }

    /**
     * Sets menuType for special pages and returns false. For any other page it returns true and
     * leaves menuType untouched, so the caller picks the type from the hit. The order matters:
     * meta:history and meta:document are exact matches, and any URL starting with meta:bookmark
     * counts as the bookmark page. The whitelist and title checks run only when none of those
     * match.
     */
    private boolean resolveMenuType() {
        boolean result = false;

        if ("meta:history".equals(currentUrl)) {
            menuType = MENU_HISTORY;
        } else if (currentUrl.startsWith("meta:bookmark")) {
            // On the bookmark page, a link that is itself a bookmark URL is treated as a folder.
            if (UrlUtils2.isBookmarkUrl(linkUrl)) {
                menuType = MENU_BOOKMARK_FOLDER;
            } else {
                menuType = MENU_BOOKMARK;
            }
        } else if ("meta:document".equals(currentUrl)) {
            menuType = MENU_DOCUMENT;
        } else if (UrlUtils2.isWhitelisted(currentUrl)) {
            menuType = MENU_LINK;
        } else if (UrlUtils2.startsWithThirdPrefix(pageTitle)) {
            menuType = MENU_DOWNLOAD;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Reached from both the delayed page-menu runnable and HitTestHandler. It builds a new popup
     * on every call, so nothing carries over from an earlier press.
     */
    private void showMenuForTap() {
        // These values are what TapTask later feeds to simulateTap.
        tapX = ScreenSize.getWidth();
        tapY = ScreenSize.getHeight();
        OptionsPopup popup = new OptionsPopup(context);
        popup.setIconSetByName(currentUrl);
        showContextMenu(popup);
        // Anchored to the constructor's view, not to the view that was pressed.
        popup.showAtScreenCenter(webView);
    }

    /**
     * Each case installs a label array and a listener, and the listener's indexes must follow that
     * array's item order. MENU_NONE has no case here.
     */
    private void showContextMenu(OptionsPopup popup) {
        switch (menuType) {
            case MENU_IMAGE:
                showImageMenu(popup);
                break;
            case MENU_IMAGE_LINK:
                showImageLinkMenu(popup);
                break;
            case MENU_LINK_IMAGE:
                showLinkImageMenu(popup);
                break;
            case MENU_FILE:
                showDownloadMenu(popup);
                break;
            case MENU_HISTORY:
                showHistoryMenu(popup);
                break;
            case MENU_BOOKMARK:
                showBookmarkItemMenu(popup);
                break;
            case MENU_DOWNLOAD:
                showFileMenu(popup);
                break;
            case MENU_LINK:
                showLinkMenu(popup);
                break;
            case MENU_BOOKMARK_FOLDER:
                showBookmarkFolderMenu(popup);
                break;
            case MENU_PAGE:
                showPageMenu(popup);
                break;
            case MENU_DOCUMENT:
                showTaskMenu(popup);
                break;
        }
    }

    // 在指定坐标模拟一次按下、移动、抬起的触摸序列
    private void simulateTap(int x, int y) {
        // Instrumentation.sendPointerSync refuses to run on the main application thread, which is
        // why TapTask calls this from doInBackground.
        Instrumentation instrumentation = new Instrumentation();
        try {
            MotionEvent downEvent = MotionEvent.obtain(
                    SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_DOWN, x, y, 0);
            downEvent.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            MotionEvent moveEvent = MotionEvent.obtain(
                    downEvent.getDownTime(), downEvent.getEventTime(),
                    MotionEvent.ACTION_MOVE, x, y + 1, 0);
            moveEvent.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            MotionEvent upEvent = MotionEvent.obtain(
                    downEvent.getDownTime(), downEvent.getEventTime(),
                    MotionEvent.ACTION_UP, x, y, 0);
            upEvent.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            instrumentation.sendPointerSync(downEvent);
            instrumentation.sendPointerSync(moveEvent);
            // The 650 ms hold before the up event outlasts the default 500 ms long-press timeout,
            // so the target view sees a long press.
            try {
                Thread.sleep(650L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            instrumentation.sendPointerSync(upEvent);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs simulateTap off the UI thread. Then, on the UI thread, it evaluates the catalog's
     * cleanup script and clears ignoreNextLongClick in case the simulated press never reached
     * onLongClick.
     */
    private class TapTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            simulateTap(tapX, tapY);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            ((NestedWebView) webView).evaluateScript(ScriptCatalog.getInstance().getCleanupScript(), null);
            ignoreNextLongClick = false;
        }
    }

    /**
     * Page menu for an http page with no hit target; indexes 0 to 2 follow R.array.bg_page.
     */
    private void showPageMenu(OptionsPopup popup) {
        popup.setLabelsAltRes(R.array.bg_page);
        popup.setOptionListener(new OptionsPopup.OptionListener() {
            @Override
            public void onItemSelected(int itemIndex) {
                switch (itemIndex) {
                    case 0:
                        browser.showHomePage();
                        break;
                    case 1:
                        browser.showTaskList();
                        break;
                    case 2:
                        runHideAllScript();
                        break;
                }
            }
        });
    }

    private void runHideAllScript() {
        browser.evaluateScript(SelectorScripts.getInstance().buildHideAll());
    }

    /**
     * Shown for MENU_FILE, an image opened as its own page. Every item acts on linkUrl rather than
     * pageUrl.
     */
    private void showDownloadMenu(OptionsPopup popup) {
        popup.setLabelsAltRes(R.array.bg_collect);
        popup.setOptionListener(new OptionsPopup.OptionListener() {
            @Override
            public void onItemSelected(int itemIndex) {
                switch (itemIndex) {
                    case 0:
                        browser.openBookmarkFolder(linkUrl);
                        break;
                    case 1:
                        browser.openLinkInTab(linkUrl);
                        break;
                    case 2:
                        IntentUtils.copyToClipboard(linkUrl);
                        break;
                    case 3:
                        // Runs the picture-deletion script for the URL and deletes its cached
                        // file.
                        openBookmarkItem(linkUrl);
                        break;
                }
            }
        });
    }

    /**
     * Runs the URL-deletion script in the page, then deletes the file stored under
     * FileUtils.cacheKeyOf for that URL.
     */
    private void openHistoryItem(String url) {
        browser.evaluateScript(BookmarkScripts.getInstance().deleteUrlScript(url));
        FileUtils.deletePath(FileUtils.cacheKeyOf(url));
    }

    /**
     * Menu on the meta:history page. Cases 2 and 3 keep only the first line of the title, so
     * "Title\nsub" is saved as "Title", and an empty title stays an empty string.
     */
    private void showHistoryMenu(OptionsPopup popup) {
        popup.setLabelsAltRes(R.array.bg_history);
        popup.setOptionListener(new OptionsPopup.OptionListener() {
            @Override
            public void onItemSelected(int itemIndex) {
                switch (itemIndex) {
                    case 0:
                        browser.openBookmarkFolder(pageUrl);
                        break;
                    case 1:
                        browser.editBookmark(pageUrl);
                        break;
                    case 2:
                        addBookmarkFromLink(pageUrl, pageTitleText.split("\n")[0]);
                        break;
                    case 3:
                        // Goes straight to BookmarkManager instead of through SiteSaver, and shows
                        // the same added toast.
                        BookmarkManager.getInstance().addBookmark(pageUrl, pageTitleText.split("\n")[0]);
                        ToastUtils.showShort(R.string.added);
                        break;
                    case 4:
                        IntentUtils.copyToClipboard(pageUrl);
                        break;
                    case 5:
                        deleteFromHistory(pageUrl);
                        break;
                }
            }
        });
    }

    /**
     * Removes the entry from the displayed page by script and from stored history through
     * ReportUtils.
     */
    private void deleteFromHistory(String url) {
        browser.evaluateScript(BookmarkScripts.getInstance().deleteUrlScript(url));
        ReportUtils.removeHistory(url);
    }

    /**
     * Differs from openHistoryItem only in using the picture-deletion script; both delete the
     * URL's cached file.
     */
    private void openBookmarkItem(String url) {
        browser.evaluateScript(BookmarkScripts.getInstance().deletePictureScript(url));
        FileUtils.deletePath(FileUtils.cacheKeyOf(url));
    }

    /**
     * Cases 4 to 6 hand BrowserHost a bookmark: command string through showToast, with pageUrl
     * inserted unchanged after url=.
     */
    private void showBookmarkItemMenu(OptionsPopup popup) {
        popup.setLabelsAltRes(R.array.bg_bookmark_item_menu);
        popup.setOptionListener(new OptionsPopup.OptionListener() {
            @Override
            public void onItemSelected(int itemIndex) {
                switch (itemIndex) {
                    case 0:
                        browser.openBookmarkFolder(pageUrl);
                        break;
                    case 1:
                        browser.editBookmark(pageUrl);
                        break;
                    case 2:
                        addBookmarkFromLink(pageUrl, pageTitleText.split("\n")[0]);
                        break;
                    case 3:
                        IntentUtils.copyToClipboard(pageUrl);
                        break;
                    case 4:
                        browser.showToast(String.format("bookmark:editmark?url=%s", pageUrl));
                        break;
                    case 5:
                        browser.showToast(String.format("bookmark:movemark?url=%s", pageUrl));
                        break;
                    case 6:
                        browser.showToast(String.format("bookmark:remove?url=%s", pageUrl));
                        break;
                }
            }
        });
    }

    /**
     * Saves through a new SiteSaver bound to the host and always shows the added toast.
     */
    private void addBookmarkFromLink(String url, String title) {
        new SiteSaver(browser).save(url, title);
        ToastUtils.showShort(R.string.added);
    }

    /**
     * Folder counterpart of the bookmark item menu: case 4 sends renamedir and case 5 sends
     * remove, both carrying pageUrl unchanged.
     */
    private void showBookmarkFolderMenu(OptionsPopup popup) {
        popup.setLabelsAltRes(R.array.bg_bookmark_folder_menu);
        popup.setOptionListener(new OptionsPopup.OptionListener() {
            @Override
            public void onItemSelected(int itemIndex) {
                switch (itemIndex) {
                    case 0:
                        browser.openBookmarkFolder(pageUrl);
                        break;
                    case 1:
                        browser.editBookmark(pageUrl);
                        break;
                    case 2:
                        addBookmarkFromLink(pageUrl, pageTitleText.split("\n")[0]);
                        break;
                    case 3:
                        IntentUtils.copyToClipboard(pageUrl);
                        break;
                    case 4:
                        browser.showToast(String.format("bookmark:renamedir?url=%s", pageUrl));
                        break;
                    case 5:
                        browser.showToast(String.format("bookmark:remove?url=%s", pageUrl));
                        break;
                }
            }
        });
    }

    /**
     * Builds a selector script from the given URL and runs it in the page through the host.
     */
    private void runSelectorScript(String url) {
        browser.evaluateScript(SelectorScripts.getInstance().buildSelectorScript(url));
    }

    /**
     * Shown for MENU_DOWNLOAD, a link on a page whose title passes startsWithThirdPrefix. Cases 3
     * to 5 inject cache, host-filter and URL-filter scripts built from pageUrl.
     */
    private void showFileMenu(OptionsPopup popup) {
        popup.setLabelsAltRes(R.array.bg_file_menu);
        popup.setOptionListener(new OptionsPopup.OptionListener() {
            @Override
            public void onItemSelected(int itemIndex) {
                switch (itemIndex) {
                    case 0:
                        browser.openBookmarkFolder(pageUrl);
                        break;
                    case 1:
                        browser.editBookmark(pageUrl);
                        break;
                    case 2:
                        IntentUtils.copyToClipboard(pageUrl);
                        break;
                    case 3:
                        browser.evaluateScript(FilterScripts.getInstance().buildCacheUrl(pageUrl));
                        break;
                    case 4:
                        browser.evaluateScript(FilterScripts.getInstance().buildFilterHost(pageUrl));
                        break;
                    case 5:
                        browser.evaluateScript(FilterScripts.getInstance().buildFilterUrl(pageUrl));
                        break;
                }
            }
        });
    }

    /**
     * Shown for MENU_IMAGE, a plain link on an ordinary page. Case 3 starts the
     * script-then-simulated-touch sequence in extractImageUrl.
     */
    private void showImageMenu(OptionsPopup popup) {
        popup.setLabelsAltRes(R.array.bg_image_menu);
        popup.setOptionListener(new OptionsPopup.OptionListener() {
            @Override
            public void onItemSelected(int itemIndex) {
                switch (itemIndex) {
                    case 0:
                        browser.openBookmarkFolder(pageUrl);
                        break;
                    case 1:
                        browser.editBookmark(pageUrl);
                        break;
                    case 2:
                        IntentUtils.copyToClipboard(pageUrl);
                        break;
                    case 3:
                        extractImageUrl();
                        break;
                    case 4:
                        runSelectorScript(linkUrl);
                        break;
                }
            }
        });
    }

    // 注入脚本后模拟长按，完成后由 TapTask 执行清理脚本
    private void extractImageUrl() {
        // Set before the script runs, so onLongClick swallows the long press that TapTask
        // simulates afterwards.
        ignoreNextLongClick = true;
        ((NestedWebView) webView).evaluateScript(
                ScriptCatalog.getInstance().getTapScript(), new ValueCallback() {
                    @Override
                    public void onReceiveValue(Object value) {
                        // The script's returned value is passed along but never read; its arrival
                        // only starts TapTask.
                        onTapReady((String) value);
                    }

                    public void onTapReady(String result) {
                        new TapTask().execute();
                    }
                });
    }

    /**
     * Shown for an image that is not a link, on a page that is not itself a picture URL. Every
     * item uses linkUrl, the hit test extra.
     */
    private void showImageLinkMenu(OptionsPopup popup) {
        popup.setLabelsAltRes(R.array.bg_image_link_menu);
        popup.setOptionListener(new OptionsPopup.OptionListener() {
            @Override
            public void onItemSelected(int itemIndex) {
                switch (itemIndex) {
                    case 0:
                        browser.openBookmarkFolder(linkUrl);
                        break;
                    case 1:
                        browser.removeBookmark(linkUrl);
                        break;
                    case 2:
                        IntentUtils.copyToClipboard(linkUrl);
                        break;
                    case 3:
                        runSelectorScript(linkUrl);
                        break;
                }
            }
        });
    }

    /**
     * Shown on whitelisted pages. Case 4 opens a rename dialog with the href title, and case 5
     * runs openHistoryItem, deleting by script and from the cache.
     */
    private void showLinkMenu(OptionsPopup popup) {
        popup.setLabelsAltRes(R.array.bg_link_menu);
        popup.setOptionListener(new OptionsPopup.OptionListener() {
            @Override
            public void onItemSelected(int itemIndex) {
                switch (itemIndex) {
                    case 0:
                        browser.openBookmarkFolder(pageUrl);
                        break;
                    case 1:
                        browser.editBookmark(pageUrl);
                        break;
                    case 2:
                        browser.openLinkInTab(pageUrl);
                        break;
                    case 3:
                        IntentUtils.copyToClipboard(pageUrl);
                        break;
                    case 4:
                        new WebDialogHelper(context).showRenameFileDialog(pageUrl, pageTitleText, browser);
                        break;
                    case 5:
                        openHistoryItem(pageUrl);
                        break;
                }
            }
        });
    }

    /**
     * Shown for an image inside a link on an ordinary page. Cases 0 to 3 act on pageUrl from the
     * href message; cases 4 to 7 act on linkUrl from the hit test.
     */
    private void showLinkImageMenu(OptionsPopup popup) {
        popup.setLabelsAltRes(R.array.bg_link_image_menu);
        popup.setOptionListener(new OptionsPopup.OptionListener() {
            @Override
            public void onItemSelected(int itemIndex) {
                switch (itemIndex) {
                    case 0:
                        browser.openBookmarkFolder(pageUrl);
                        break;
                    case 1:
                        browser.editBookmark(pageUrl);
                        break;
                    case 2:
                        IntentUtils.copyToClipboard(pageUrl);
                        break;
                    case 3:
                        extractImageUrl();
                        break;
                    case 4:
                        browser.openBookmarkFolder(linkUrl);
                        break;
                    case 5:
                        browser.removeBookmark(linkUrl);
                        break;
                    case 6:
                        IntentUtils.copyToClipboard(linkUrl);
                        break;
                    case 7:
                        runSelectorScript(linkUrl);
                        break;
                }
            }
        });
    }

    /**
     * Reuses the link menu's labels, so its six indexes must line up with R.array.bg_link_menu.
     * Cases 4 and 5 call renameTask and deleteTask, passing pageUrl through jsEscape into a
     * single-quoted literal.
     */
    private void showTaskMenu(OptionsPopup popup) {
        popup.setLabelsAltRes(R.array.bg_link_menu);
        popup.setOptionListener(new OptionsPopup.OptionListener() {
            @Override
            public void onItemSelected(int itemIndex) {
                switch (itemIndex) {
                    case 0:
                        browser.openBookmarkFolder(pageUrl);
                        break;
                    case 1:
                        browser.editBookmark(pageUrl);
                        break;
                    case 2:
                        browser.openLinkInTab(pageUrl);
                        break;
                    case 3:
                        IntentUtils.copyToClipboard(pageUrl);
                        break;
                    case 4:
                        browser.evaluateScript(String.format("renameTask('%s');", BookmarkScripts.jsEscape(pageUrl)));
                        break;
                    case 5:
                        browser.evaluateScript(String.format("deleteTask('%s');", BookmarkScripts.jsEscape(pageUrl)));
                        break;
                }
            }
        });
    }
}
