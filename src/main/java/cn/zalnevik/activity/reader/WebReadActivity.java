/*
 * Shows a web-sourced book one chapter at a time, keeping each chapter's text as a file in a
 * per-book cache directory and indexing that file's lines for paging. On a chapter switch the
 * reader uses the cached file if there is one. Otherwise it fetches the chapter through
 * ChapterFetcher on an AsyncTask, or, when JavaScript is enabled in the read settings, loads the
 * page in a hidden WebView whose HtmlBridge hands the source back for caching. Batches of chapters
 * share pendingChapters, pendingIndex and isDownloading, so only one batch is tracked at a time
 * and starting another replaces it; a batch is either the neighbours preloaded around the reading
 * position or a range picked in the cache dialog. A second hidden WebView loads the book's catalog
 * page, parses chapters and a next-page link from it, and merges new chapters into the stored
 * catalog. Leaving the reader either keeps the book as a saved task or deletes its records and
 * cache.
 */
package cn.zalnevik.activity.reader;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.zalnevik.R;
import cn.zalnevik.browser.manager.OneShotFlags;
import cn.zalnevik.bridge.CacheWebViewClient;
import cn.zalnevik.bridge.HtmlBridge;
import cn.zalnevik.bridge.NoImageWebView;
import cn.zalnevik.catalog.CatalogParser;
import cn.zalnevik.catalog.ChapterFetcher;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.config.WebUrls;
import cn.zalnevik.backup.ExportGuard;
import cn.zalnevik.dao.BookDao;
import cn.zalnevik.dao.CatalogDao;
import cn.zalnevik.dao.TaskDao;
import cn.zalnevik.h.settings.AppConfig;
import cn.zalnevik.h.settings.ReadSettings;
import cn.zalnevik.helper.PermissionHelper;
import cn.zalnevik.helper.ShareHelper;
import cn.zalnevik.meta.prefs.ReaderPrefs;
import cn.zalnevik.model.prefs.AppState;
import cn.zalnevik.reader.activity.BaseReadActivity;
import cn.zalnevik.reader.bean.ChapterInfo;
import cn.zalnevik.reader.view.LeftView;
import cn.zalnevik.util.AppFlavor;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.IntentUtils;
import cn.zalnevik.util.ResourceUtils;
import cn.zalnevik.util.ToastUtils;
import cn.zalnevik.util.UrlUtils;
import cn.zalnevik.view.OptionsPopup;
import cn.zalnevik.view.dialog.EditDialog;
import cn.zalnevik.view.dialog.ListDialog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.Buffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * 在线小说阅读
 */

public class WebReadActivity extends BaseReadActivity {
    /**
     * True while a batch from pendingChapters is being fetched. It makes onChapterLoaded take the
     * batch path and makes preloadChapters skip work while a batch of more than five chapters
     * runs.
     */
    private boolean isDownloading = false;
    /**
     * Chapters queued by loadChapters. pendingIndex is the one being handled and only moves
     * forward, in loadNextUncached and onChapterLoaded.
     */
    private List<ChapterInfo> pendingChapters;
    private DownloadChaptersTask downloadTask;
    /**
     * Page ranges already in the catalog. It is seeded once when the catalog WebView is created
     * and extended by addNewChapters, so duplicates from later catalog pages are dropped.
     */
    private HashSet<String> loadedUrls;
    private NoImageWebView webView;
    private NoImageWebView parseWebView;
    /**
     * Chapter that cache checks, parse loads and saveChapterList act on. onChapterSwitched sets
     * it, and loadNextUncached moves it along during a batch.
     */
    private ChapterInfo currentChapter;
    private int pendingIndex;
    /**
     * Set in loadBook. Every cache file path is cacheDir + "/" + the page range's
     * String.hashCode(), so a name can carry a minus sign.
     */
    private String cacheDir;
    /**
     * Byte length of the last indexed chapter file. onMenuShown divides by it and treats 0 as
     * nothing indexed yet.
     */
    private int fileLength = 0;
    private MappedByteBuffer mappedBuffer;
    private boolean isFirstLoad = true;
    private LeftView.ChapterListener leftViewListener = new LeftView.ChapterListener() {
        @Override
        public String getNextPageUrl() {
            String bookUrl = book.getSource();
            String pendingUrl = null;
            if (bookUrl != null && useWebSource) {
                if (webView == null) {
                    pendingUrl = book.getSource();
                } else {
                    String url = webView.getUrl();
                    if (!book.getSource().equals(url)) {
                        pendingUrl = book.getSource();
                    }
                }
            }
            return pendingUrl;
        }

        @Override
        public void onChapterSelected(int chapterPosition) {
            // A position below the chapter count is a real chapter. Any higher position toggles
            // catalog loading: it cancels a load in progress, or starts one if not everything is
            // loaded yet.
            if (chapterPosition < book.getChapters().size()) {
                jumpToChapter(chapterPosition);
            } else {
                if (leftView.isLoading()) {
                    if (webView != null) {
                        webView.stopLoading();
                    }
                    leftView.stopLoading();
                    ToastUtils.showShort(R.string.web_refresh_cancel);
                } else if (!leftView.isLoadedAll()) {
                    // Turning this on makes getNextPageUrl report the source URL for this load and
                    // later ones.
                    useWebSource = true;
                    leftView.startLoading(true);
                }
            }
        }

        @Override
        public void loadChapters(boolean isRefresh) {
            reloadContent(isRefresh);
        }

        @Override
        public void clearChapters() {
            // Only raises a flag. onChaptersFetched reads it after the next merge and loads the
            // source page again.
            needReload = true;
        }
    };

    /**
     * 是否刷新
     */
    private boolean isRefreshing = false;

    /**
     * 是否需要重新跳转目录
     */
    private boolean needReload = false;

    /**
     * 是否使用网络资源
     */
    private boolean useWebSource;

    {
        // Read once per activity instance. The chapter list can later switch it on, but nothing
        // here switches it off.
        useWebSource = ReadSettings.getInstance().isLoadCatalog();
    }

    /**
     * 读取
     */
    private void loadParseUrl() {
        // Loads the URL held in cachedRange, which initParseWebView copied from the page range.
        // onChapterLoaded reloads this page while cachedRange is still non-null.
        parseWebView.loadUrl(currentChapter.getCachedRange());
    }

    /**
     * 检查状态
     */
    private void postCheckState() {
        // The bridge callback is not assumed to arrive on the UI thread, so the view and state
        // work is posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onChapterLoaded();
            }
        });
    }

    /**
     * 章节加载完成
     */
    private void onChapterLoaded() {
        // The local flag is true once cachedRange has been cleared after initParseWebView set it.
        // The chapter then counts as finished with, and the spinner is hidden.
        boolean isError = currentChapter.getCachedRange() == null;
        if (isError) {
            progressBar.setVisibility(View.GONE);
        }
        if (isDownloading) {
            if (isError) {
                // pendingIndex moves on only when the current chapter is finished; otherwise the
                // same chapter is tried again below.
                pendingIndex++;
            }
            // Progress text appears only for batches larger than five, so neighbour preloads stay
            // silent. The string gets the title, the count done and the total, e.g. title, 10, 30
            // after the tenth of thirty.
            if (isError && pendingChapters.size() > 5) {
                String title = currentChapter.getTitle();
                int info = currentChapter.isLoaded() ? R.string.web_info_success : R.string.web_info_error;
                pageView.setInfo(getString(info, title, pendingIndex, pendingChapters.size()));
            }
            // While chapters remain, a finished chapter moves on to the next uncached one and an
            // unfinished one reloads its page.
            if (pendingIndex < pendingChapters.size()) {
                if (isError) {
                    loadNextUncached();
                } else {
                    loadParseUrl();
                }
            } else {
                // After the last chapter the batch flag is cleared, and the progress text is
                // removed only for batches that showed it.
                if (isError) {
                    isDownloading = false;
                    if (pendingChapters.size() > 5) {
                        pageView.setInfo(null);
                        ToastUtils.showShort(R.string.web_download_finish);
                    }
                }
            }
        } else {
            // Single-chapter path: the loaded flag decides between showing the chapter and
            // reporting a failure.
            if (currentChapter.isLoaded()) {
                if (isError) {
                    if (isFirstLoad) {
                        isFirstLoad = false;
                    }
                    // Same steps as startCacheTask: redraw, preload the neighbours, then rebuild
                    // the line index.
                    menuListener.refreshPage(true);
                    preloadChapters(book.getChapterCount());
                    new IndexLinesTask().execute();
                } else {
                    loadParseUrl();
                }
            } else {
                // On failure the page view is taken out of the layout, leaving no stale text on
                // screen.
                if (pageView != null) {
                    contentLayout.removeView(pageView);
                }
                ToastUtils.showLong(R.string.web_msg_load_failed);
            }
        }
    }

    /**
     * 解析章节
     */
    @SuppressLint("AddJavascriptInterface")
    private void initParseWebView() {
        // Reset before every parse: cachedRange holds the page URL to load, and loaded stays false
        // until the fetched source is cached.
        currentChapter.setCachedRange(currentChapter.getPageRange());
        currentChapter.setUrl("");
        currentChapter.setLoaded(false);
        // The WebView is created once and reused. Its info string and recorded URL come from the
        // first creation only.
        if (parseWebView == null) {
            parseWebView = new NoImageWebView(this);
            parseWebView.setInfo(currentChapter.getPageRange());
            CacheWebViewClient cacheWebViewClient = new CacheWebViewClient(this);
            cacheWebViewClient.recordUrl(book.getUrl());
            parseWebView.setWebViewClient(cacheWebViewClient);
            HtmlBridge htmlBridge = new HtmlBridge();
            htmlBridge.setTransListener(new HtmlBridge.TransListener() {
                @Override
                public void onTransHtml(String url, String title, String source) {
                    saveChapterList(source);
                    postCheckState();
                }
            });
            // Pages loaded here can call the bridge under the JavaScript name "meta". Its callback
            // caches the source for whatever currentChapter is at that moment, then posts the
            // state check.
            parseWebView.addJavascriptInterface(htmlBridge, "meta");
        }
    }

    /**
     * 目录网页
     */
    private void initContentWebView() {
        // Created lazily on the first catalog load and reused after that.
        if (webView == null) {
            webView = new NoImageWebView(this);
            webView.setInfo(book.getUrl());
            CacheWebViewClient cacheWebViewClient = new CacheWebViewClient(this);
            cacheWebViewClient.recordUrl(book.getUrl());
            webView.setWebViewClient(cacheWebViewClient);
            HtmlBridge htmlBridge = new HtmlBridge();
            htmlBridge.setTransListener(new HtmlBridge.TransListener() {
                @Override
                public void onTransHtml(String url, String title, String source) {
                    // Parsing runs inside the bridge callback, and only the display step is moved
                    // to the UI thread.
                    List<ChapterInfo> chapters = parseChapters(url, title, source);
                    showChapterList(chapters);
                }
            });
            webView.addJavascriptInterface(htmlBridge, "meta");
            // Seeded once from the chapters present at creation time.
            loadedUrls = new HashSet<>();
            for (ChapterInfo chapterInfo : book.getChapters()) {
                loadedUrls.add(chapterInfo.getPageRange());
            }
        }
    }

    /**
     * 解析目录
     */
    private List<ChapterInfo> parseChapters(String url, String title, String source) {
        final CatalogParser parser = new CatalogParser(url, title, source);
        final String nextUrl = parser.findNextAction();
        // Only a link UrlUtils accepts as an HTTP URL replaces the source. The book is saved at
        // once so the next catalog load starts from that page.
        if (UrlUtils.isHttpUrl(nextUrl)) {
            book.setSource(nextUrl);
            BookDao.getInstance().insertBook(book);
        }
        return parser.getChapters();
    }

    private void showMoreMenu(View view) {
        // Same as: VIP active, or neither the browser flavor nor the play edition. It chooses
        // which icon and label arrays the menu uses.
        final boolean isPlayEdition = !(!AppState.isVipActive()
                && (AppFlavor.isBrowser() || AppConfig.getInstance().isPlayEdition()));
        OptionsPopup optionsMenu = new OptionsPopup(this);
        optionsMenu.setIconSet(isPlayEdition ? R.array.menu_web_icons2 : R.array.menu_web_icons);
        optionsMenu.setLabelsAltRes(isPlayEdition ? R.array.menu_web_lables1 : R.array.menu_web_lables);
        optionsMenu.setNightMode(true);
        optionsMenu.setOptionListener(new OptionsPopup.OptionListener() {
            @Override
            public void onItemSelected(int position) {
                // Positions follow the order of the chosen array resources.
                switch (position) {
                    case 0:
                        IntentUtils.openShowActivity(WebReadActivity.this, book.getUrl());
                        break;
                    case 1:
                        IntentUtils.copyToClipboard(book.getUrl());
                        break;
                    case 2:
                        confirmClearCache();
                        break;
                    case 3:
                        // This local helper hides the activity's helper field, which is why the
                        // calls below qualify it with WebReadActivity.this.
                        PermissionHelper helper = new PermissionHelper(WebReadActivity.this);
                        // Export does nothing, and shows no message, without write permission or
                        // when ExportGuard refuses.
                        if (helper.hasWriteStoragePermission() && ExportGuard.getInstance().canExportNow()) {
                            if (AppState.isAdFree()) {
                                WebReadActivity.this.helper.showDownloadDialog(book);
                            } else {
                                WebReadActivity.this.helper.showCachedBookDialog(book);
                            }
                        }
                        break;
                }
            }
        });
        optionsMenu.showBelowView(view);
    }

    /**
     * 保存章节
     */
    private void saveChapterList(String source) {
        // ChapterFetcher is a shared instance, so the book id and chapter list are set before each
        // use. The tasks below do the same.
        ChapterFetcher.getInstance().setBookId(book.getBookId());
        ChapterFetcher.getInstance().setChapters(book.getChapters());
        ChapterFetcher.getInstance().cacheChapter(currentChapter, source);
    }

    /**
     * 开始批量缓存
     */
    private void onChaptersParsed(List<ChapterInfo> chapterList) {
        // The flag is set before loadChapters so that the first state check runs in batch mode.
        // loadNextUncached may still clear it if the chapters are already cached.
        isDownloading = true;
        loadChapters(chapterList);
        ToastUtils.showShort(R.string.web_downloading);
    }

    /**
     * 重新跳转
     */
    private void reloadContent(boolean refresh) {
        // Stored for onChaptersFetched, which runs only after the page has loaded and been parsed.
        isRefreshing = refresh;
        initContentWebView();
        webView.loadUrl(book.getSource());
    }

    /**
     * 批量加载章节
     */
    private void loadChapters(List<ChapterInfo> chapters) {
        // A null or empty list is ignored and leaves any earlier pending state in place.
        if (chapters != null && chapters.size() != 0) {
            pendingChapters = chapters;
            pendingIndex = 0;
            // With JavaScript on, chapters go one at a time through the parse WebView; otherwise
            // one task fetches the whole list.
            if (ReadSettings.getInstance().isJsEnable()) {
                loadNextUncached();
            } else {
                downloadTask = new DownloadChaptersTask();
                downloadTask.execute();
            }
        }
    }

    /**
     * 显示列表
     */
    private void refreshView(boolean refresh) {
        String bookUrl = book.getSource();
        // Needs webView to exist, which holds because this runs from the catalog callback. If new
        // chapters were added and the source now points elsewhere, loading is only stopped so more
        // can be fetched. Every other case marks the catalog complete.
        if (bookUrl != null && !webView.getUrl().equals(bookUrl) && refresh) {
            leftView.stopLoading();
        } else {
            leftView.showLoadedAll();
        }
    }

    /**
     * 显示章节列表
     */
    private void showChapterList(final List<ChapterInfo> chapters) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onChaptersFetched(chapters);
            }
        });
    }

    /**
     * 新章节是否已在目录中
     */
    private boolean containsChapter(List<ChapterInfo> newChapters) {
        // Only the middle entry is compared: for 7 new chapters that is index 3. The list must not
        // be empty; onChaptersFetched returns before calling this with an empty list.
        int midIndex = newChapters.size() / 2;
        String url = newChapters.get(midIndex).getPageRange();
        boolean isContains = false;
        List<ChapterInfo> oldChapters = book.getChapters();
        for (ChapterInfo chapter : oldChapters) {
            if (chapter.getPageRange().equals(url)) {
                isContains = true;
                break;
            }
        }
        return isContains;
    }

    /**
     * Appends chapters whose page range is unseen. Each added range goes into loadedUrls, so
     * repeats inside newChapters are dropped too. Returns whether anything was added.
     */
    private boolean addNewChapters(List<ChapterInfo> newChapters) {
        boolean hasChanges = false;
        for (ChapterInfo chapterInfo : newChapters) {
            if (!loadedUrls.contains(chapterInfo.getPageRange())) {
                book.getChapters().add(chapterInfo);
                loadedUrls.add(chapterInfo.getPageRange());
                hasChanges = true;
            }
        }
        return hasChanges;
    }

    /**
     * Each chapter's position must equal its list position; CatalogDao stores it as the order
     * (the index field holds the book id once the chapters are saved).
     */
    private void reindexChapters(List<ChapterInfo> chapters) {
        for (int i = 0; i < chapters.size(); i++) {
            ChapterInfo chapterInfo = chapters.get(i);
            chapterInfo.setPosition(i);
        }
    }

    /**
     * 生成缓存任务
     */
    private void applyBackgroundColor(final int buildId) {
        // Builds an inclusive range of chapters to cache from the reading index; buildId is the
        // cache dialog row. Example with 100 chapters at index 5: row 0 gives 5..15 (11 chapters),
        // row 1 gives 5..55, row 2 gives 5..99, row 3 gives 0..99. Any other value gives just
        // chapter 5.
        List<ChapterInfo> chapters = new ArrayList<>();
        int startIndex = book.getChapterCount();
        int endIndex = book.getChapterCount();
        int bookSize = book.getChapters().size() - 1;
        if (buildId == 0) {
            endIndex = startIndex + 10 <= bookSize ? startIndex + 10 : bookSize;
        } else if (buildId == 1) {
            endIndex = startIndex + 50 <= bookSize ? startIndex + 50 : bookSize;
        } else if (buildId == 2) {
            endIndex = bookSize;
        } else if (buildId == 3) {
            startIndex = 0;
            endIndex = bookSize;
        }
        for (int i = startIndex; i <= endIndex; i++) {
            chapters.add(book.getChapters().get(i));
        }
        // While a batch runs, the new range is dropped with a message.
        if (isDownloading) {
            ToastUtils.showShort(R.string.web_downloading_in_task);
        } else if (chapters.size() > 51 && !AppState.isAdFree()) {
            PermissionHelper helper = new PermissionHelper(this);
            if (helper.hasWriteStoragePermission()) {
                EditDialog editDialog = new EditDialog(this);
                editDialog.setTitle(R.string.common_dialog_title);
                editDialog.showMessage(R.string.web_dialog_share_msg);
                editDialog.setConfirmText(R.string.web_dialog_share_ok_text);
                if (!AppConfig.getInstance().isPlayEdition()) {
                    editDialog.showNeutralButton(R.string.web_dialog_share_cancel_text);
                }
                editDialog.setActionListener(new EditDialog.OnActionListener() {
                    @Override
                    public void onConfirm() {
                        // Confirming starts the batch and opens the app share at the same time.
                        onChaptersParsed(chapters);
                        new ShareHelper(WebReadActivity.this).shareApp();
                    }

                    @Override
                    public void onNegative() {
                    }

                    @Override
                    public void onNeutral() {
                        // The neutral button is added only outside the play edition, so this opens
                        // the VIP page only there.
                        IntentUtils.openShowActivity(WebReadActivity.this, WebUrls.vipUrl);
                    }
                });
                editDialog.show();
            }
        } else {
            onChaptersParsed(chapters);
        }
    }

    /**
     * 获取成功
     */
    private void onChaptersFetched(List<ChapterInfo> chapterList) {
        // An empty parse ends loading; an error message appears only for a user-started refresh.
        if (chapterList.size() == 0) {
            leftView.showLoadedAll();
            if (isRefreshing) {
                ToastUtils.showShort(R.string.web_refresh_catalog_error);
            }
            return;
        }
        // If the middle new chapter is already known, the page counts as merged earlier and the
        // catalog is marked complete.
        if (containsChapter(chapterList)) {
            leftView.showLoadedAll();
            return;
        }
        // refreshView gets whether the merge added anything, so the merge must run first.
        refreshView(addNewChapters(chapterList));
        // Positions are renumbered before the list is shown and stored, because the DAO saves the
        // list as a whole.
        reindexChapters(book.getChapters());
        leftView.setList(book.getChapters());
        // The whole chapter list replaces the stored catalog for this book.
        CatalogDao.getInstance().replaceChapters(book.getBookId(), book.getChapters());
        // A pending clear request loads the source page again. The merge above then repeats for
        // the current source.
        if (needReload) {
            reloadContent(isRefreshing);
        } else {
            if (isRefreshing) {
                ToastUtils.showShort(R.string.web_refresh_catalog_ok);
            }
        }
    }

    /**
     * 缓存章节
     */
    private void preloadChapters(int position) {
        // Skips preloading while a batch of more than five runs, since loadChapters would replace
        // it.
        if (isDownloading && pendingChapters.size() > 5) {
            return;
        }
        List<ChapterInfo> chapters = new ArrayList<>();
        // Queues the next two chapters and then the previous one. At position 10 of 100 this
        // queues 11, 12, 9. At the last index 99 the loop is empty and only 98 is queued.
        int endIndex = book.getChapters().size();
        if (position + 3 <= endIndex) {
            endIndex = position + 3;
        }
        for (int i = position + 1; i < endIndex; i++) {
            chapters.add(book.getChapters().get(i));
        }
        if (position > 0) {
            chapters.add(book.getChapters().get(position - 1));
        }
        loadChapters(chapters);
    }

    /**
     * 跳转
     */
    private void applyNightMode() {
        // Non-JavaScript path: a cached file is shown directly, otherwise LoadChapterTask fetches
        // it with the spinner visible.
        if (isChapterCached()) {
            startCacheTask();
        } else {
            progressBar.setVisibility(View.VISIBLE);
            new LoadChapterTask().execute();
        }
    }

    /**
     * 跳转
     */
    private void reopenChapter() {
        if (isChapterCached()) {
            startCacheTask();
        } else {
            progressBar.setVisibility(View.VISIBLE);
            // A single switch leaves batch mode, so onChapterLoaded takes the single-chapter path.
            // Any running batch stops advancing.
            isDownloading = false;
            initParseWebView();
            loadParseUrl();
        }
    }

    private void startCacheTask() {
        // Shows the chapter from its cached file, preloads its neighbours and rebuilds the line
        // index.
        if (isFirstLoad) {
            isFirstLoad = false;
        }
        menuListener.refreshPage(true);
        preloadChapters(book.getChapterCount());
        new IndexLinesTask().execute();
    }

    /**
     * 显示下载选项
     */
    private void showCacheDialog() {
        ListDialog listDialog = new ListDialog(this);
        // Rows of this array become buildId 0 to 3 in applyBackgroundColor.
        listDialog.setItemsFromArrayRes(R.array.web_dialog_chapter_size);
        listDialog.setItemListener(new ListDialog.OnItemSelectListener() {
            @Override
            public void onItemSelect(int position) {
                applyBackgroundColor(position);
            }
        });
        listDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The page is redrawn however the dialog closes, whether or not a row was picked.
                menuListener.refreshPage(true);
            }
        });
        listDialog.show();
    }

    /**
     * 清除所有缓存
     */
    private void confirmClearCache() {
        EditDialog editDialog = new EditDialog(this);
        editDialog.setTitle(R.string.common_dialog_title);
        editDialog.showMessage("确定清除本书所有缓存？");
        editDialog.setActionListener(new EditDialog.OnActionListener() {
            @Override
            public void onConfirm() {
                // Removes every cached chapter file of this book. The chapters' loaded flags are
                // not changed here.
                FileUtils.deleteRecursively(new File(cacheDir));
                ToastUtils.showShort("已清除缓存");
            }

            @Override
            public void onNegative() {
            }

            @Override
            public void onNeutral() {
            }
        });
        editDialog.show();
    }

    /**
     * 删除当前章节缓存并重新加载
     */
    private void deleteCachedChapter() {
        // Uses the saved reading index rather than currentChapter. After the file is gone the
        // cache check fails, so the switch below fetches the chapter again.
        String filePath = cacheDir + "/" + book.getChapters().get(book.getChapterCount()).getPageRange().hashCode();
        File chapterFile = new File(filePath);
        chapterFile.delete();
        onChapterSwitched(book.getChapterCount());
    }

    private boolean isChapterCached() {
        // An empty file counts as not cached, so a zero-byte result is fetched again.
        String targetFilePath = cacheDir + "/" + currentChapter.getPageRange().hashCode();
        File targetFile = new File(targetFilePath);
        return targetFile.exists() && targetFile.length() > 0;
    }

    private void loadNextUncached() {
        // Walks forward from pendingIndex, pointing currentChapter at each chapter, and starts a
        // parse for the first one without a cache file.
        for (int i = pendingIndex; i < pendingChapters.size(); i++) {
            pendingIndex = i;
            currentChapter = pendingChapters.get(i);
            if (!isChapterCached()) {
                isDownloading = true;
                initParseWebView();
                loadParseUrl();
                break;
            } else {
                // A cached chapter clears the batch flag. If every remaining chapter is cached,
                // the loop ends with the flag false and currentChapter on the last pending
                // chapter.
                isDownloading = false;
            }
        }
    }

    /**
     * 记录进度
     */
    @Override
    protected void onPageScrolled(int chapterIndex, int pageIndex, int pageCount) {
        super.onPageScrolled(chapterIndex, pageIndex, pageCount);
        // A page index of -1 means no usable position, so nothing is saved.
        if (pageIndex != -1) {
            book.setChapterCount(chapterIndex);
            // The pageCount argument is stored as the last-read value. onMenuShown later divides
            // it by fileLength.
            book.setLastReadIndex(pageCount);
            BookDao.getInstance().updatePosition(chapterIndex, pageCount, book.getBookId());
        }
    }

    /**
     * 切换章节
     */
    @Override
    protected void onChapterSwitched(int chapterIndex) {
        super.onChapterSwitched(chapterIndex);
        // An index outside the chapter list is ignored.
        if (chapterIndex < book.getChapters().size()) {
            currentChapter = book.getChapters().get(chapterIndex);
            if (ReadSettings.getInstance().isJsEnable()) {
                reopenChapter();
            } else {
                applyNightMode();
            }
        }
    }

    @Override
    protected void onSpeakProgress(int chapterIndex) {
        super.onSpeakProgress(chapterIndex);
        // Saving and preloading happen only when speech reaches a new chapter and the page view is
        // ready. The line index below is rebuilt on every call.
        if (chapterIndex != book.getChapterCount() && pageView.isReady()) {
            book.setChapterCount(chapterIndex);
            BookDao.getInstance().updatePosition(chapterIndex, 0, book.getBookId());
            if (!speechBound) {
                preloadChapters(chapterIndex);
            }
        }
        new IndexLinesTask().execute();
    }

    @Override
    protected void onFontSizeChanged(int newSize) {
        // Any argument other than 1 is stored as the chapter index, and the page view is removed
        // with the load-failed message. An argument of 1 does nothing.
        if (newSize != 1) {
            book.setChapterCount(newSize);
            if (pageView != null) {
                contentLayout.removeView(pageView);
            }
            ToastUtils.showLong(R.string.web_msg_load_failed);
        }
    }

    @Override
    public void initListeners() {
        super.initListeners();
        leftView.setListener(leftViewListener);
    }

    /**
     * 加载小说
     */
    @Override
    public void loadBook() {
        super.loadBook();
        // The order matters: chapters and cacheDir must be set before onChapterSwitched, because
        // the cache checks build paths from cacheDir.
        book.setChapters(CatalogDao.getInstance().getChaptersByBook(book.getBookId()));
        cacheDir = StoragePaths.bookDir + "/" + book.getBookId();
        leftView.setList(book.getChapters());
        book.setChapterCount(helper.clampChapterIndex(book));
        onChapterSwitched(book.getChapterCount());
        // The bar runs from 0 to the last chapter index until onMenuShown switches it to line
        // units.
        bottomView.setMax(book.getChapters().size() - 1);
        // Runs after the first switch has already started, so it only refreshes loaded flags for
        // later use.
        new CheckCacheTask().execute();
    }

    @Override
    protected void onMenuShown() {
        super.onMenuShown();
        // Without an indexed chapter the bar keeps its chapter-based range.
        if (pageChapterMap == null || pageChapterMap.size() == 0) {
            return;
        }
        int max = pageChapterMap.size() - 1;
        // Maps the stored value onto line indexes. Example: 200 lines give max 199, and 5000 of
        // 20000 bytes gives 199*5000/20000 = 49 with integer division.
        int progress = fileLength == 0 ? 0 : max * book.getLastReadIndex() / fileLength;
        bottomView.setMax(max);
        bottomView.setProgress(progress);
    }

    @Override
    protected void onReaderBack() {
        super.onReaderBack();
        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so
        // DownloadChaptersTask's end-of-batch reset does not run.
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
        // A book already saved as a task just closes.
        if (TaskDao.getInstance().getTask(book.getBookId()) != null) {
            finish();
        } else {
            EditDialog editDialog = new EditDialog(this);
            editDialog.setTitle(R.string.common_dialog_title);
            editDialog.showMessage(R.string.read_dialog_shelf_msg);
            editDialog.setActionListener(new EditDialog.OnActionListener() {
                @Override
                public void onConfirm() {
                    // Saving records a task of type 3 in the books directory. The activity then
                    // closes from SaveCoverTask once the cover step ends.
                    ReaderPrefs taskByBook = new ReaderPrefs();
                    taskByBook.setBookId(book.getBookId());
                    taskByBook.setUrl(book.getUrl());
                    taskByBook.setName(book.getName());
                    taskByBook.setType(3);
                    taskByBook.setDir(StoragePaths.bookDir);
                    TaskDao.getInstance().saveTask(taskByBook);
                    OneShotFlags.getInstance().refreshTasks();
                    ToastUtils.showLong(R.string.read_dialog_shelf_ing);
                    new SaveCoverTask().execute();
                }

                @Override
                public void onNegative() {
                    // Discarding removes the book row, its catalog and every cached chapter file
                    // before closing.
                    BookDao.getInstance().deleteById(book.getBookId());
                    CatalogDao.getInstance().deleteByBook(book.getBookId());
                    FileUtils.deleteRecursively(new File(cacheDir));
                    finish();
                }

                // The neutral choice leaves the reader open.
                @Override
                public void onNeutral() {
                }
            });
            editDialog.show();
        }
    }

    @Override
    protected void showMenu() {
        super.showMenu();
        // Shows the reading chapter's page range in the top bar.
        String url = book.getChapters().get(book.getChapterCount()).getPageRange();
        topView.setUrl(url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both WebViews are created lazily, so each may still be null here.
        if (parseWebView != null) {
            parseWebView.destroy();
        }
        if (webView != null) {
            webView.destroy();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppState.activateFreeWindow();
    }

    @Override
    protected void onBookLoaded() {
        super.onBookLoaded();
        // The top bar buttons open the cache range dialog, re-fetch the current chapter and show
        // the options menu.
        topView.getCacheView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCacheDialog();
            }
        });
        topView.getReloadView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteCachedChapter();
            }
        });
        topView.getMoreView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreMenu(v);
            }
        });
    }

    private class SaveCoverTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // A book without a cover URL skips straight to onPostExecute.
            if (!TextUtils.isEmpty(book.getCover())) {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(book.getCover()).openConnection();
                    InputStream inputStream = new BufferedInputStream(conn.getInputStream());
                    Bitmap cover = BitmapFactory.decodeStream(inputStream);
                    // Scales to 80x120 and recycles the full-size decode. The result is saved only
                    // if a bitmap came back.
                    cover = ThumbnailUtils.extractThumbnail(cover, 80, 120, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                    conn.disconnect();
                    inputStream.close();
                    if (cover != null) {
                        FileUtils.saveBitmapCache(book.getCover(), cover);
                    }
                } catch (Exception e) {
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs whether or not the cover was saved, so the activity always closes after a save
            // to tasks.
            finish();
        }
    }

    private class LoadChapterTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Fetches the current chapter off the UI thread and stores success in its loaded flag
            // for onPostExecute.
            ChapterFetcher.getInstance().setBookId(book.getBookId());
            ChapterFetcher.getInstance().setChapters(book.getChapters());
            currentChapter.setLoaded(ChapterFetcher.getInstance().loadChapter(currentChapter));
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            progressBar.setVisibility(View.GONE);
            // Success takes the same display, preload and index steps as startCacheTask. Failure
            // removes the page view.
            if (currentChapter.isLoaded()) {
                if (isFirstLoad) {
                    isFirstLoad = false;
                }
                menuListener.refreshPage(true);
                preloadChapters(book.getChapterCount());
                new IndexLinesTask().execute();
            } else {
                if (pageView != null) {
                    contentLayout.removeView(pageView);
                }
                ToastUtils.showLong(R.string.web_msg_load_failed);
            }
        }
    }

    private class CheckCacheTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Marks chapters loaded by file existence alone, so an empty file counts here, unlike
            // in isChapterCached.
            for (ChapterInfo chapterInfo : book.getChapters()) {
                String filePath = cacheDir + "/" + chapterInfo.getPageRange().hashCode();
                chapterInfo.setLoaded(new File(filePath).exists());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
        }
    }

    private class DownloadChaptersTask extends AsyncTask<Void, ChapterInfo, Void> {
        /**
         * Chapters handled so far. onProgressUpdate reads it later on the UI thread, so it shows
         * whatever count holds at that moment.
         */
        private int done = 0;
        private int total;

        @Override
        protected Void doInBackground(Void... params) {
            // The total is fixed when the task starts, even if pendingChapters is replaced
            // afterwards.
            total = pendingChapters.size();
            for (ChapterInfo chapter : pendingChapters) {
                ChapterFetcher.getInstance().setBookId(book.getBookId());
                ChapterFetcher.getInstance().setChapters(book.getChapters());
                boolean isSuccess = ChapterFetcher.getInstance().loadChapter(chapter);
                // The queued chapters are the book's own entries.
                chapter.setLoaded(isSuccess);
                publishProgress(chapter);
                done++;
                // Cancellation is checked only after a chapter finishes, so one fetch in progress
                // still completes.
                if (isCancelled()) {
                    break;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The finish message appears only if the batch flag is still set, e.g. not after a
            // single switch cleared it.
            if (isDownloading) {
                isDownloading = false;
                pageView.setInfo(null);
                ToastUtils.showShort(R.string.web_download_finish);
            }
        }

        @Override
        protected void onProgressUpdate(ChapterInfo... chapters) {
            // Progress text shows only while the batch flag is set.
            if (isDownloading) {
                String title = chapters[0].getTitle();
                int info = chapters[0].isLoaded() ? R.string.web_info_success : R.string.web_info_error;
                pageView.setInfo(ResourceUtils.getFormattedString(info, title, done, total));
            }
        }
    }

    private class IndexLinesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            int lineIndex = 0;
            int chapterIndex = book.getChapterCount();
            // Indexes the chapter at the saved reading index, not currentChapter.
            String filePath = cacheDir + "/" + book.getChapters().get(chapterIndex).getPageRange().hashCode();
            File targetFile = new File(filePath);
            if (targetFile.exists()) {
                // The old map is cleared only when the file exists; otherwise the previous index
                // stays.
                pageChapterMap.clear();
                try {
                    long lng = targetFile.length();
                    FileChannel fileChannel = new RandomAccessFile(targetFile, "r").getChannel();
                    // The whole file is mapped read-only. Closing the channel right after leaves
                    // the mapping usable.
                    mappedBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, lng);
                    fileChannel.close();
                    fileLength = (int) targetFile.length();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                byte[] cacheBytes = new byte[fileLength];
                mappedBuffer.get(cacheBytes);
                ((Buffer) mappedBuffer).position(0);
                // Maps each line number to the byte offset just after its newline. Example:
                // "ab\ncd\n" gives {0: 3, 1: 6}, and a final line without a newline gets no entry.
                for (int j = 0; j < fileLength; j++) {
                    if (cacheBytes[j] == 0x0a) {
                        pageChapterMap.put(lineIndex, j + 1);
                        lineIndex++;
                    }
                }
            }
            return null;
        }
    }
}
