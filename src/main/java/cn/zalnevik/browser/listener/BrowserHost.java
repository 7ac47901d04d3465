/*
 * Every member is abstract and returns void, so any result reaches callers only through side
 * effects in the implementing class. In the shown code, LongClickHandler is the caller. It turns
 * popup-menu choices into calls such as openBookmarkFolder, editBookmark, openLinkInTab,
 * removeBookmark, showToast and evaluateScript.
 */
package cn.zalnevik.browser.listener;

import android.content.Intent;
import android.webkit.WebView;

import java.util.Map;

/**
 * 浏览器主机接口，供各类监听器回调。
 */
public interface BrowserHost {
    void exportPage();

    void closeTab();

    void reloadPage();

    void openSettings();

    void goForward();

    void refreshPageInfo();

    void showHomePage();

    void toggleNightMode();

    void scrollToTop();

    void scrollToBottom();

    void clearCurrentUrl();

    void clearBrowsingState();

    void exitEditMode();

    void showMenu();

    void pageUp();

    void openHome();

    void translatePage();

    void zoomIn();

    void zoomOut();

    void onNightModeChanged();

    void showFindBar();

    void openSearch();

    void sharePage();

    void openTabList();

    void onFullscreenChanged();

    void clearCache();

    void saveSession();

    void quitBrowser();

    void showTaskList();

    void openOfflinePages();

    void openBookmarks();

    void exitApp();

    void openHistory();

    void refreshHistory();

    void openDownloads();

    void showMainMenu();

    void toggleDesktopMode();

    void capturePage();

    void hideToolbar();

    void showToolsDialog();

    void showClearDialog();

    /**
     * LongClickHandler never calls this one. Its injected scripts all go through evaluateScript
     * instead.
     */
    void runScript(String script);

    void setCurrentUrl(String url);

    void openExternalIntent(Intent intent);

    void bindWebView(WebView view, String url);

    void playVideo(String url);

    void loadHtml(String oldName, String newName);

    void setProgressText(String text, int progress);

    void setDesktopFlag(boolean enabled);

    void setForward(int progress);

    /**
     * LongClickHandler also passes command strings here, such as bookmark:remove?url= followed by
     * the unmodified page URL. An implementation cannot assume the text is meant only for display.
     */
    void showToast(String message);

    void setPageTitle(String url, String title);

    void closeWindow(int index);

    void openLinkInTab(String url);

    void setScrollEnabled(boolean enabled);

    void switchWindow(int level);

    void saveDownload(String url, String mimeType, String contentDisposition, String userAgent);

    void showUrlBar(String url);

    void goBack(boolean enabled);

    void setUserAgent(String userAgent);

    void setPopupBlock(boolean enabled);

    void openBookmarkFolder(String url);

    void editBookmark(String url);

    void applyToolbarScroll(boolean enabled);

    void removeBookmark(String url);

    void setToolbarVisible(boolean enabled);

    /**
     * LongClickHandler sends every page script through this method: selector, filter,
     * bookmark-deletion and task scripts.
     */
    void evaluateScript(String script);

    void setHomeUrl(String url);

    void setSearchEngine(String url);

    void updateOrientationListener();

    void deleteHistoryItem(String url);

    void setImageLoading(boolean enabled);

    void clearCookies();

    void setFontSize(String size);

    /**
     * The four flags arrive together, so an implementation receives the whole visibility state in
     * one call rather than one setting at a time.
     */
    void setToolbarVisibility(boolean toolbar, boolean urlBar, boolean toolbarMargin, boolean pagePadShow);

    void reloadWithoutCache();

    void addBookmark(String folder, String url, String title);

    void setLoading(String url);

    void loadUrlWithHeaders(String url, Map<String, String> headers);

    void setOptionFlag(String name, boolean value);

    void setCookieEnabled(boolean enabled);
}
