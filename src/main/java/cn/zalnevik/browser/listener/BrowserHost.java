package cn.zalnevik.browser.listener;

import android.content.Intent;
import android.webkit.WebView;

import java.util.Map;

/**
 * 浏览器主机接口，供各类监听器回调。
 */
public interface BrowserHost {
    void openNewTab();

    void closeTab();

    void reloadPage();

    void goBack();

    void goForward();

    void stopLoading();

    void showHomePage();

    void toggleNightMode();

    void toggleFullscreen();

    void scrollToTop();

    void scrollToBottom();

    void pauseWebView();

    void resumeWebView();

    void destroyWebView();

    void showMenu();

    void pageUp();

    void pageDown();

    void openSettings();

    void zoomIn();

    void zoomOut();

    void showFindBar();

    void openSearch();

    void sharePage();

    void openTabList();

    void restoreTabs();

    void clearCache();

    void saveSession();

    void quitBrowser();

    void showTaskList();

    void openOfflinePages();

    void openBookmarks();

    void refreshBookmarks();

    void openHistory();

    void refreshHistory();

    void openDownloads();

    void openReader();

    void toggleDesktopMode();

    void showToolbar();

    void hideToolbar();

    void enableAdBlock();

    void disableAdBlock();

    void runScript(String script);

    void openUrlInBackground(String url);

    void openExternalIntent(Intent intent);

    void bindWebView(WebView view, String url);

    void copyText(String text);

    void renameItem(String oldName, String newName);

    void setProgressText(String text, int progress);

    void setDesktopFlag(boolean enabled);

    void setProgress(int progress);

    void showToast(String message);

    void setPageTitle(String url, String title);

    void setTabIndex(int index);

    void openLinkInTab(String url);

    void setScrollEnabled(boolean enabled);

    void setZoomLevel(int level);

    void saveDownload(String url, String mimeType, String contentDisposition, String userAgent);

    void showUrlBar(String url);

    void setJavaScriptEnabled2(boolean enabled);

    void setUserAgent(String userAgent);

    void setPopupBlock(boolean enabled);

    void openBookmarkFolder(String url);

    void editBookmark(String url);

    void setWideViewport(boolean enabled);

    void removeBookmark(String url);

    void setFileAccess(boolean enabled);

    void evaluateScript(String script);

    void setHomeUrl(String url);

    void setSearchEngine(String url);

    void clearHistory();

    void deleteHistoryItem(String url);

    void setImageLoading(boolean enabled);

    void clearCookies();

    void setFontSize(String size);

    void setToolbarVisibility(boolean toolbar, boolean urlBar, boolean toolbarMargin, boolean pagePadShow);

    void reloadWithoutCache();

    void addBookmark(String folder, String url, String title);

    void loadUrl(String url);

    void loadUrlWithHeaders(String url, Map<String, String> headers);

    void setOptionFlag(String name, boolean value);

    void setEnabled(boolean enabled);
}
