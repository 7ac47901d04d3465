/*
 * Shows a book's chapter catalog, built by loading catalog pages into a WebView created in code,
 * whose HTML comes back through the "meta" JavaScript bridge and is parsed off the UI thread by
 * FetchChaptersTask. Each parsed page is merged into allChapters, deduplicated by page range,
 * renumbered, saved through CatalogDao and shown through a SelectableChapterAdapter. Further pages
 * follow the next-page link or script the parser found, and loading starts when the list is
 * scrolled to the footer or the footer is tapped. Opening a chapter reads a per-chapter cache
 * file, filling it first through a second WebView or a background fetch, and then starts
 * WebReadActivity. Selection is kept twice, in the adapter's position map and in selectedMap keyed
 * by page range, and onCreate must call initViews, initListeners and initData in that order.
 */
package cn.zalnevik.activity.reader;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.R;
import cn.zalnevik.activity.TaskActivity;
import cn.zalnevik.bridge.CacheWebViewClient;
import cn.zalnevik.bridge.HtmlBridge;
import cn.zalnevik.bridge.NoImageWebView;
import cn.zalnevik.browser.widget.AnimProgressBar;
import cn.zalnevik.catalog.CatalogParser;
import cn.zalnevik.catalog.ChapterFetcher;
import cn.zalnevik.catalog.PageClassifier;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.helper.ShareHelper;
import cn.zalnevik.backup.AdFilter;
import cn.zalnevik.backup.BookPathBuilder;
import cn.zalnevik.dao.BookDao;
import cn.zalnevik.dao.CatalogDao;
import cn.zalnevik.dao.TaskDao;
import cn.zalnevik.h.settings.MetaSettings;
import cn.zalnevik.h.settings.ReadSettings;
import cn.zalnevik.meta.prefs.ReaderPrefs;
import cn.zalnevik.model.BookInfo;
import cn.zalnevik.model.prefs.AppState;
import cn.zalnevik.reader.adapter.SelectableChapterAdapter;
import cn.zalnevik.reader.bean.ChapterInfo;
import cn.zalnevik.util.BookListUtils;
import cn.zalnevik.util.IntentUtils;
import cn.zalnevik.util.ReportUtils;
import cn.zalnevik.util.ResourceUtils;
import cn.zalnevik.util.ToastUtils;
import cn.zalnevik.util.UrlUtils;
import cn.zalnevik.view.OptionsPopup;
import cn.zalnevik.view.dialog.EditDialog;
import cn.zalnevik.view.dialog.SettingDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * 书籍目录
 */

public class CatalogActivity extends BaseViewActivity
        implements AbsListView.OnScrollListener {

    // 当前的书籍
    private BookInfo book;
    /**
     * Hash code of the book URL, or of the catalog URL after a switch to it; it keys the book and
     * its chapters in the DAOs, names the cache directory and is passed as the "id" extra.
     */
    private int bookId;
    /**
     * Every chapter merged so far, in load order; chapters may be a sorted view holding these same
     * objects.
     */
    private List<ChapterInfo> allChapters = new ArrayList<>();
    // 显示的章节列表（过滤后）
    private List<ChapterInfo> chapters = new ArrayList<>();
    // 章节列表适配器
    private SelectableChapterAdapter adapter;
    /**
     * Despite its name, holds the page ranges already merged, so a chapter that reappears on a
     * later page is not added twice.
     */
    private HashSet<String> seenTitles = new HashSet<>();
    // 下载/读取的章节
    private List<ChapterInfo> chaptersToDownload = new ArrayList<>();
    /**
     * Loads the catalog pages; its bridge feeds FetchChaptersTask.
     */
    private NoImageWebView webView;
    /**
     * Created on the first chapter open in JavaScript mode and reused for later chapters; its
     * bridge caches the chapter HTML.
     */
    private NoImageWebView cacheWebView;
    private CacheWebViewClient webViewClient;
    /**
     * Chapter being opened; isCached and the cache paths depend on it, so it must be set before
     * they run.
     */
    private ChapterInfo currentChapter;
    // 选中的章节
    private HashMap<String, ChapterInfo> selectedMap = new HashMap<>();
    // 加载的网址
    private String nextUrl = null;
    /**
     * Catalog page link found on the first page; when set and fewer than 50 chapters are loaded,
     * the user is offered a reload from it.
     */
    private String catalogUrl;
    // 已加载的页数
    private int pageCount = 0;
    /**
     * True from loadNextPage until the footer shows stopped or all loaded; it blocks
     * scroll-triggered loading and makes a footer tap cancel.
     */
    private boolean loading = false;
    private boolean noMorePages = false;
    /**
     * Mirrors the multi-select menu toggle; startDownload also uses it to decide whether titles
     * get numbered.
     */
    private boolean selectMode = false;
    private boolean filterFreeOnly = false;
    private boolean filterVipOnly = false;
    /**
     * True while reloading from catalogUrl; it hides the footer spinner, keeps catalogUrl from
     * being overwritten and is cleared after the first page of the new catalog is merged.
     */
    private boolean replacing = false;
    /**
     * Set by the refresh button; it makes the parser use getChapters and triggers a finished toast
     * after a page is processed.
     */
    private boolean forceRefresh = false;
    // 视图
    private LinearLayout bottomBar;
    private LinearLayout toolbar2;
    private AnimProgressBar loadProgress;
    private ImageView refreshButton;
    private ImageView moreButton;
    private ListView chapterList;
    private ProgressBar busyIndicator;
    private TextView selectAllButton;
    private TextView downloadButton;
    private TextView actionButton;
    private View footerView;
    private ProgressBar footerProgress;
    private TextView footerText;
    // 页面可见范围
    private int visibleEnd;
    private int totalCount;
    // 本地存储地址
    private String cacheDir;
    // 标签
    private final String labelSelectAll = ResourceUtils.getString(R.string.desc_select_all);
    private final String labelDeselectAll = ResourceUtils.getString(R.string.desc_deselect_all);
    private final String labelInvertSelection = ResourceUtils.getString(R.string.desc_invert_selection);
    private final String labelNoneSelected = ResourceUtils.getString(R.string.desc_none_selected);
    private final String labelSomeSelected = ResourceUtils.getString(R.string.desc_some_selected);
    private final String labelDownload = ResourceUtils.getString(R.string.action_download);
    private final String labelRead = ResourceUtils.getString(R.string.action_read);
    // 加载下一页前是否询问
    private boolean autoLoad = true;
    /**
     * Set when the user confirms the load prompt; from then on each merged page immediately starts
     * loading the next one.
     */
    private boolean loadAfterConfirm = false;

    /**
     * The footer row shows loading progress; it is skipped while replacing because the busy
     * indicator covers that case.
     */
    private void showLoading() {
        footerProgress.setVisibility(View.VISIBLE);
        footerText.setText(R.string.action_loading);
    }

    /**
     * Prepares currentChapter for a WebView fetch: its cached range is set to the page range and
     * its URL and loaded flag are reset. The cache WebView and its bridge are built only once; the
     * bridge hands the HTML to cacheChapters and then calls onCatalogReady.
     */
    @SuppressLint("AddJavascriptInterface")
    private void initLoadWebView() {
        currentChapter.setCachedRange(currentChapter.getPageRange());
        currentChapter.setUrl("");
        currentChapter.setLoaded(false);
        if (cacheWebView == null) {
            cacheWebView = new NoImageWebView(this);
            cacheWebView.setInfo(currentChapter.getPageRange());
            CacheWebViewClient client = new CacheWebViewClient(this);
            client.recordUrl(book.getUrl());
            cacheWebView.setWebViewClient(client);
            HtmlBridge bridge = new HtmlBridge();
            bridge.setTransListener(new HtmlBridge.TransListener() {
                @Override
                public void onTransHtml(String url, String title, String html) {
                    cacheChapters(html);
                    onCatalogReady();
                }
            });
            cacheWebView.addJavascriptInterface(bridge, "meta");
        }
    }

    /**
     * The footer is added only when missing, because reloadCatalog removes it. The first call
     * creates the adapter and may offer the catalog switch; later calls only swap the item list.
     */
    private void updateChapterAdapter() {
        // 添加页面页脚布局
        if (chapterList.getFooterViewsCount() == 0) {
            chapterList.addFooterView(footerView);
        }
        // 显示章节列表
        if (adapter == null) {
            adapter = new SelectableChapterAdapter(this, chapters);
            chapterList.setAdapter(adapter);
            showLoadMoreDialog();
        } else {
            adapter.setItems(chapters);
        }
    }

    /**
     * Saves the book and hides the busy indicator only on the first load (no adapter yet), on a
     * forced refresh or during a catalog switch. It must run before updateChapterAdapter creates
     * the adapter, or the first load would never hide the indicator.
     */
    private void hideBusyIfReady() {
        if (adapter == null || forceRefresh || replacing) {
            // 插入书籍
            BookDao.getInstance().insertBook(book);
            // 隐藏进度
            busyIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * The cache file is named by the hash code of the chapter's page range inside cacheDir. An
     * empty file counts as missing.
     */
    private boolean isCached() {
        String fileName = currentChapter.getPageRange().hashCode() + "";
        String path = cacheDir + "/" + fileName;
        File file = new File(path);
        return file.exists() && (file.length() > 0);
    }

    /**
     * Posts to the UI thread because it is called from the JavaScript bridge callback, and
     * loadChapterUrl drives a WebView.
     */
    private void onCatalogReady() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadChapterUrl();
            }
        });
    }

    /**
     * With no cached range the chapter is handed to showCacheMissing, which opens the reader if a
     * cache file exists; otherwise the cached range is loaded again in the cache WebView.
     */
    private void loadChapterUrl() {
        if (currentChapter.getCachedRange() == null) {
            showCacheMissing();
        } else {
            cacheWebView.loadUrl(currentChapter.getCachedRange());
        }
    }

    /**
     * Called after a fetch attempt, whether it worked or not. It stores the chapter's position as
     * the book's chapter count, resets the last read index, then either opens the reader or shows
     * a toast.
     */
    private void showCacheMissing() {
        busyIndicator.setVisibility(View.GONE);
        book.setChapterCount(currentChapter.getPosition());
        book.setLastReadIndex(0);
        // 文件存在
        if (isCached()) {
            openReader();
        } else {
            ToastUtils.showLong(R.string.msg_cache_missing);
        }
    }

    /**
     * Starts the JavaScript-mode fetch; the page's HTML later comes back through the cache
     * WebView's bridge.
     */
    private void reloadCurrentUrl() {
        cacheWebView.loadUrl(currentChapter.getCachedRange());
    }

    /**
     * Stores the explicit read or download list when there is one, otherwise the shown chapters,
     * so the reader gets the same order the user picked. The reader finds them by the "id" extra.
     */
    private void openReader() {
        // 插入书籍
        BookDao.getInstance().insertBook(book);
        List<ChapterInfo> chs = (chaptersToDownload.size() == 0) ? chapters : chaptersToDownload;
        // 替换章节
        CatalogDao.getInstance().replaceChapters(bookId, chs);
        // 显示阅读窗口
        Intent intent = new Intent(this, WebReadActivity.class);
        intent.putExtra("id", bookId);
        startActivity(intent);
    }

    /**
     * Offered only when canLoadMore holds. Confirming makes the catalog URL the book's identity: a
     * new bookId from its hash, the stored HTML dropped, replacing set and the cache directory
     * moved, so the reload and its cache do not mix with the first page's.
     */
    private void showLoadMoreDialog() {
        if (canLoadMore()) {
            final EditDialog dialog = new EditDialog(this);
            dialog.setTitle(R.string.action_load_remain);
            dialog.showMessage(ResourceUtils.getFormattedString(
                    R.string.desc_auto_load, allChapters.size()));
            dialog.setActionListener(new EditDialog.OnActionListener() {
                @Override
                public void onConfirm() {
                    bookId = catalogUrl.hashCode();
                    book.setBookId(bookId);
                    book.setUrl(catalogUrl);
                    book.setBookUrl(null);
                    replacing = true;
                    cacheDir = StoragePaths.bookDir + "/" + book.getBookId();
                    reloadCatalog();
                }

                @Override
                public void onNegative() {

                }

                @Override
                public void onNeutral() {

                }
            });
            dialog.show();
        }
    }

    /**
     * Rewrites each title in place with its one-based number, so position 0 titled "Prologue"
     * becomes the hint_title_number format filled with 1 and "Prologue". Since the objects are
     * shared, the shown list changes too.
     */
    private List<ChapterInfo> formatChapterTitles(List<ChapterInfo> chapters) {
        for (ChapterInfo chapter : chapters) {
            chapter.setTitle(String.format(ResourceUtils.getString(R.string.hint_title_number),
                    chapter.getPosition() + 1, chapter.getTitle()));
        }
        return chapters;
    }

    /**
     * A position at or past chapters.size() is the footer row. With an empty list every tap is
     * ignored, the footer included.
     */
    private void onChapterClick(int position, View view) {
        if (chapters.size() != 0) {
            // 有数据
            if (position < chapters.size()) {
                // 点击位置在章节之间
                if ((adapter != null) && adapter.isCheckable()) {
                    // 可选择的，选择列表
                    SelectableChapterAdapter.SelectHolder holder =
                            (SelectableChapterAdapter.SelectHolder) view.getTag();
                    // The checkbox is toggled by hand, and the new state goes both to the adapter,
                    // keyed by row, and to selectedMap, keyed by page range. The read and download
                    // actions use only selectedMap.
                    holder.checkBox.toggle();
                    boolean isChecked = holder.checkBox.isChecked();
                    adapter.getSelection().put(position, isChecked);
                    ChapterInfo chapter = (ChapterInfo) adapter.getItem(position);
                    if (isChecked) {
                        selectedMap.put(chapter.getPageRange(), chapter);
                    } else {
                        selectedMap.remove(chapter.getPageRange());
                    }
                } else {
                    // 加载章节
                    ChapterInfo item = chapters.get(position);
                    openChapter(item);
                }
            } else {
                // 点击位置在章节列表的尾部
                if (loading) {
                    // 正在加载章节列表，停止加载
                    if (webView != null) {
                        // Stopping the WebView alone would leave loading set, so onLoadStopped
                        // resets it and the footer.
                        webView.stopLoading();
                    }
                    onLoadStopped();
                    ToastUtils.showShort(R.string.task_cancelled);
                    // 进度隐藏
                    loadProgress.setVisibility(View.GONE);
                } else {
                    // 未加载章节列表，加载列表
                    if (!noMorePages) {
                        loadNextPage();
                    }
                }
            }
        }
    }

    /**
     * threadIndex and themeSource are the page count and title from the download dialog, stored as
     * the task's thread count and user agent. Type 3 and complete false mark a new task, and
     * TaskActivity finds it by bookId.
     */
    private void openTaskPage(int threadIndex, String themeSource) {
        // 创建阅读偏好
        ReaderPrefs prefs = new ReaderPrefs();
        prefs.setId(bookId);
        prefs.setUrl(book.getUrl());
        prefs.setName(book.getName());
        prefs.setType(3);
        prefs.setComplete(false);
        prefs.setDir(StoragePaths.bookDir);
        prefs.setThreadCount(threadIndex);
        prefs.setUserAgent(themeSource);
        // 保存阅读偏好
        TaskDao.getInstance().saveTask(prefs);
        // 显示书籍任务窗口
        Intent intent = new Intent(this, TaskActivity.class);
        intent.putExtra("id", bookId);
        startActivity(intent);
    }

    /**
     * The first three checked flags show the two sort filters and multi-select; the other three
     * entries are plain actions.
     */
    private void showFilterMenu(View view) {
        boolean[] checked = new boolean[6];
        checked[0] = filterVipOnly;
        checked[1] = filterFreeOnly;
        checked[2] = selectMode;
        OptionsPopup popup = new OptionsPopup(this);
        popup.applyNightColor(false);
        popup.setIconSet(R.array.common_more_icons);
        popup.setLabelsAltRes(R.array.chapter_filter_popup_options);
        popup.setChecked(checked);
        popup.setOptionListener(new OptionsPopup.OptionListener() {
            @Override
            public void onItemSelected(int index) {
                switch (index) {
                    case 0:
                        filterVipOnly = !filterVipOnly;
                        // When on, the current view is sorted by order; when off, allChapters is
                        // shown, whatever the other filter's flag says. refreshFilter then
                        // renumbers and saves the shown order.
                        chapters = filterVipOnly ? PageClassifier.sortChaptersByOrder(chapters, true) : allChapters;
                        refreshFilter();
                        break;
                    case 1:
                        filterFreeOnly = !filterFreeOnly;
                        chapters = filterFreeOnly ? PageClassifier.sortChaptersByNumber(chapters, true) : allChapters;
                        refreshFilter();
                        break;
                    case 2: // 多选模式
                        // Only the adapter's checkable flag changes; existing selections stay in
                        // selectedMap.
                        selectMode = !selectMode;
                        if (adapter != null) {
                            adapter.setCheckable(selectMode);
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    case 3:
                        IntentUtils.openShowActivity(CatalogActivity.this, book.getUrl());
                        break;
                    case 4:
                        IntentUtils.copyToClipboard(book.getUrl());
                        break;
                    case 5:
                        new ShareHelper(CatalogActivity.this).shareFormattedText(book.getUrl());
                        break;
                }
            }
        });
        popup.showAsDropDown(view);
    }

    private void showChapterMenu(View view, final int position) {
        // Long-press actions work only outside select mode and only on chapter rows, not the
        // footer.
        if (!adapter.isCheckable()) {
            // 只在非选择模式
            if (chapters.size() != 0 && position < chapters.size()) {
                final OptionsPopup popup = new OptionsPopup(this);
                popup.setLabelsAltRes(R.array.chapter_popup_options);
                popup.setOptionListener(new OptionsPopup.OptionListener() {
                    @Override
                    public void onItemSelected(int index) {
                        ChapterInfo chapterInfo = (ChapterInfo) adapter.getItem(position);
                        switch (index) {
                            case 0: // 选中此章及之后的章节
                                // Uses the chapter's stored position as the list start; it matches
                                // the row because every load and refresh renumbers the shown list
                                // from 0. Setting the button label to labelSelectAll makes its
                                // next press clear the selection.
                                int start = chapterInfo.getPosition();
                                for (int i = start; i < chapters.size(); i++) {
                                    adapter.getSelection().put(i, true);
                                }
                                adapter.setCheckable(true);
                                adapter.notifyDataSetChanged();
                                selectedMap = new HashMap<>();
                                for (int i = start; i < chapters.size(); i++) {
                                    selectedMap.put(chapters.get(i).getPageRange(), chapters.get(i));
                                }
                                selectAllButton.setText(labelSelectAll);
                                break;
                            case 1: // 重命名
                                renameChapter(chapterInfo);
                                break;
                            case 2:
                                IntentUtils.copyToClipboard(chapterInfo.getPageRange());
                                break;
                            case 3:
                                IntentUtils.openShowActivity(CatalogActivity.this, chapterInfo.getPageRange());
                                break;
                        }
                    }
                });
                popup.showAtScreenCenter(view);
            }
        }
    }

    /**
     * The title is set on the object itself, so it is renamed in both lists; it is not written to
     * CatalogDao here.
     */
    private void renameChapter(final ChapterInfo chapter) {
        final EditDialog dialog = new EditDialog(this);
        dialog.setTitle(R.string.hint_rename);
        dialog.setFirstText(chapter.getTitle());
        dialog.setActionListener(new EditDialog.OnActionListener() {
            @Override
            public void onConfirm() {
                String title = dialog.getFirstText();
                // allChapters and chapters hold the same objects, in different orders after a
                // filter, so the chapter itself is renamed.
                chapter.setTitle(title);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onNegative() {

            }

            @Override
            public void onNeutral() {

            }
        });
        dialog.show();
    }

    /**
     * The cleaned title, with "未知" as fallback, becomes the book name, while the log event gets
     * the raw name.
     */
    private void setCatalogName(String name) {
        book.setName(BookListUtils.cleanTitle(name, "未知"));
        ReportUtils.logReadEvent("catalog:" + book.getUrl(), "[目录]" + name);
    }

    /**
     * Downloads the explicit list if there is one, otherwise every loaded chapter regardless of
     * any sort. In select mode titles get number prefixes first. A chapter count of -1 is stored
     * with the book, the chapter list replaces the saved one, and the activity closes after
     * opening the task page.
     */
    private void startDownload(String catalogName, int threadIndex, String title) {
        // 没有选择时使用全部章节
        List<ChapterInfo> chapters = chaptersToDownload.size() == 0 ? allChapters : chaptersToDownload;
        if (chapters.size() != 0) {
            // 下载列表大于0
            chapters = selectMode ? formatChapterTitles(chapters) : chapters;
            // 插入书籍信息
            book.setName(catalogName);
            book.setChapterCount(-1);
            BookDao.getInstance().insertBook(book);
            // 替换为选择的章节
            CatalogDao.getInstance().replaceChapters(bookId, chapters);
            // 打开任务页面
            openTaskPage(threadIndex, title);
            // 关闭本页面
            finish();
        } else {
            ToastUtils.showShort(R.string.msg_no_chapter);
        }
    }

    private void loadCatalogUrl(final String nextUrl, String content) {
        // Also the end of paging: callers pass nextUrl, which is null once no next page is known.
        if (nextUrl == null) return;
        if (!replacing) {
            showLoading();
        }
        // 检测URL类型
        if (UrlUtils.isJavascriptUrl(nextUrl)) {
            webView.loadUrl(nextUrl);
            // 页面未变化时延时执行脚本
            final int count = pageCount;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    boolean isSameCount = count == pageCount;
                    boolean isFinished = (loadProgress.getProgress() == 100);
                    if (isSameCount && isFinished) {
                        String script = BookPathBuilder.getInstance()
                                .getBookDirPath(nextUrl);
                        webView.evaluateScript(script, null);
                    }
                }
            }, 2000);
        } else {
            // Stored HTML, passed as the book's bookUrl on first load, is rendered under the URL
            // instead of fetching it.
            if (content == null) {
                webView.loadUrl(nextUrl);
            } else {
                webView.loadHtml(nextUrl, content);
            }
        }
    }

    /**
     * Paging ends when there is no next link, when it points at the page already shown, or when
     * the page added nothing new. Otherwise the footer just stops and waits for the next scroll.
     */
    private void onLoadFinished(boolean hasNew) {
        if ((nextUrl == null) || webView.getUrl().equals(nextUrl) || !hasNew) {
            onNoMorePages();
        } else {
            onLoadStopped();
        }
    }

    /**
     * A cached chapter opens at once; otherwise it is fetched by WebView in JavaScript mode or by
     * LoadCacheTask, and the reader opens only after that.
     */
    private void openChapter(ChapterInfo chapterInfo) {
        this.currentChapter = chapterInfo;
        // 检测是否有本地文件
        if (isCached()) {
            // 有缓存文件
            book.setChapterCount(chapterInfo.getPosition());
            book.setLastReadIndex(0);
            openReader();
        } else {
            // 无缓存文件
            // 显示进度条
            busyIndicator.setVisibility(View.VISIBLE);
            // 检测JS功能
            if (ReadSettings.getInstance().isJsEnable()) {
                // 启用JS功能，使用WebView加载
                initLoadWebView();
                reloadCurrentUrl();
            } else {
                // 禁用JS功能，使用网络请求
                new LoadCacheTask().execute();
            }
        }
    }

    /**
     * In JavaScript mode the page HTML is cached directly. Otherwise the fetcher loads the chapter
     * itself into the cache file.
     */
    private void cacheChapters(String html) {
        // The fetcher is a shared instance, so the book ID and full chapter list are set on every
        // call before it is used.
        ChapterFetcher.getInstance().setBookId(book.getBookId());
        ChapterFetcher.getInstance().setChapters(allChapters);
        if (ReadSettings.getInstance().isJsEnable()) {
            // 启用JS功能，使用缓存网页
            ChapterFetcher.getInstance().cacheChapter(currentChapter, html);
        } else {
            // 禁用JS功能，使用缓存网址
            currentChapter.setLoaded(ChapterFetcher.getInstance().loadChapter(currentChapter));
        }
    }

    /**
     * Samples only the middle item of the new page: with 5 chapters, index 2 is checked against
     * every merged page range. A match means the site served a page already seen. Callers must
     * rule out an empty list first.
     */
    private boolean isDuplicatePage(List<ChapterInfo> chapters) {
        int nameIndex = chapters.size() / 2;
        String name = chapters.get(nameIndex).getPageRange();
        for (ChapterInfo chapter : allChapters) {
            if (chapter.getPageRange().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Positions become list indices 0 to n-1, in place on the shared objects.
     */
    private void reindexChapters(List<ChapterInfo> chapters) {
        for (int i = 0; i < chapters.size(); i++) {
            chapters.get(i).setPosition(i);
        }
    }

    /**
     * Returns true if at least one chapter was appended; new chapters go to the end, in page
     * order.
     */
    private boolean mergeNewChapters(List<ChapterInfo> chapters) {
        // 检测新增章节的链接，如果数据集中不存在，就加入数据集
        boolean hasNew = false;
        for (ChapterInfo chapter : chapters) {
            String title = chapter.getPageRange();
            if (!seenTitles.contains(title)) {
                // 是新章节，不在目录中
                allChapters.add(chapter);
                seenTitles.add(title);
                if (!hasNew) {
                    hasNew = true;
                }
            }
        }
        return hasNew;
    }

    /**
     * HashMap order is arbitrary, so the selection is sorted by BookListUtils.sortByOrder and
     * renumbered from 0 before use. An empty selection falls back to a copy of the shown chapters.
     */
    private void downloadSelected() {
        if (chapters != null && chapters.size() != 0) {
            chaptersToDownload.clear();
            // 可下载的章节列表
            for (Map.Entry<String, ChapterInfo> entry : selectedMap.entrySet()) {
                ChapterInfo chapterInfo = entry.getValue();
                chaptersToDownload.add(chapterInfo);
            }
            chaptersToDownload = BookListUtils.sortByOrder(chaptersToDownload);
            for (int i = 0; i < chaptersToDownload.size(); i++) {
                chaptersToDownload.get(i).setPosition(i);
            }
            // 未选择时下载所有章节
            chaptersToDownload = (chaptersToDownload.size() == 0) ? new ArrayList<>(chapters) : chaptersToDownload;
            // 显示下载对话框
            showDownloadDialog();
        } else {
            // 没有可用的章节
            ToastUtils.showLong(R.string.msg_no_chapter);
        }
    }

    /**
     * Like downloadSelected, but with no selection it reads all shown chapters and opens the first
     * chapter of the resulting list.
     */
    private void readSelected() {
        if (chapters.size() == 0) {
            ToastUtils.showLong(R.string.msg_no_chapter);
        } else {
            chaptersToDownload.clear();
            if (selectedMap.size() != 0) {
                for (Map.Entry<String, ChapterInfo> entry : selectedMap.entrySet()) {
                    ChapterInfo chapterInfo = entry.getValue();
                    chaptersToDownload.add(chapterInfo);
                }
                chaptersToDownload = BookListUtils.sortByOrder(chaptersToDownload);
                for (int i = 0; i < chaptersToDownload.size(); i++) {
                    chaptersToDownload.get(i).setPosition(i);
                }
            } else {
                chaptersToDownload.addAll(chapters);
            }
            if (chaptersToDownload.size() != 0) {
                openChapter(chaptersToDownload.get(0));
            }
        }
    }

    /**
     * The button text steps through three states: deselect-all text enters multi-select,
     * invert-selection text selects every row, select-all text clears the selection and leaves
     * multi-select. Text matching none of the labels does nothing.
     */
    private void toggleSelectAll() {
        if ((adapter == null) || (chapters == null) || (chapters.size() == 0)) {
            ToastUtils.showLong(R.string.msg_no_chapter);
        } else {
            String label = selectAllButton.getText().toString();
            if (labelSelectAll.equals(label)) {
                // 取消选择并退出多选
                selectAllButton.setText(labelDeselectAll);
                actionButton.setText(labelNoneSelected);
                downloadButton.setText(labelDownload);
                for (int i = 0; i < chapters.size(); i++) {
                    adapter.getSelection().put(i, false);
                }
                adapter.setCheckable(false);
                adapter.notifyDataSetChanged();
                selectedMap.clear();
            } else if (labelDeselectAll.equals(label)) {
                // 进入多选
                selectAllButton.setText(labelInvertSelection);
                actionButton.setText(labelSomeSelected);
                downloadButton.setText(labelRead);
                adapter.setCheckable(true);
                adapter.notifyDataSetChanged();
            } else if (labelInvertSelection.equals(label)) {
                // 选中全部
                selectAllButton.setText(labelSelectAll);
                actionButton.setText(labelSomeSelected);
                downloadButton.setText(labelRead);
                for (int i = 0; i < chapters.size(); i++) {
                    adapter.getSelection().put(i, true);
                }
                adapter.notifyDataSetChanged();
                selectedMap = new HashMap<>();
                for (ChapterInfo chapterInfo : chapters) {
                    selectedMap.put(chapterInfo.getPageRange(), chapterInfo);
                }
            }
        }
    }

    /**
     * Resets paging and clears all three lists and the selection before loading the first page
     * again. The footer is removed so updateChapterAdapter can add it back once the first page
     * arrives.
     */
    private void reloadCatalog() {
        pageCount = 0;
        noMorePages = false;
        book.setChapterCount(0);
        // 显示进度
        busyIndicator.setVisibility(View.VISIBLE);
        // 清除页脚视图
        if (chapterList.getFooterViewsCount() == 1) {
            chapterList.removeFooterView(footerView);
        }
        // 清除章节列表
        seenTitles.clear();
        chapters.clear();
        selectedMap.clear();
        allChapters.clear();
        if (adapter != null) {
            adapter.setCheckable(false);
            adapter.notifyDataSetChanged();
        }
        // 重置按钮
        selectAllButton.setText(labelDeselectAll);
        actionButton.setText(labelNoneSelected);
        loadCatalogUrl(book.getUrl(), book.getBookUrl());
    }

    /**
     * Pre-fills the book name and the per-site user agent key; on confirm the possibly edited
     * name, page count and title go to startDownload.
     */
    private void showDownloadDialog() {
        final SettingDialog dialog = new SettingDialog(this);
        dialog.showMoreButton();
        String userAgent = MetaSettings.getInstance().getUserAgent(book.getUrl());
        dialog.setSourceKey(userAgent);
        dialog.setSecondText(book.getName());
        dialog.setListener(new SettingDialog.OnSettingConfirmListener() {
            @Override
            public void onConfirm(int pages, String title) {
                startDownload(dialog.getSecondText(), pages, title);
            }
        });
        dialog.show();
    }

    /**
     * Rebuilds the adapter rather than swapping its items, which also drops its per-row selection
     * to match the cleared selectedMap.
     */
    private void refreshFilter() {
        selectedMap.clear();
        // Positions follow the shown order again (the list turned back to allChapters keeps the
        // numbers a sort gave it), as the long-press menu and the reader use them.
        reindexChapters(chapters);
        CatalogDao.getInstance().replaceChapters(bookId, chapters);
        adapter = new SelectableChapterAdapter(this, chapters);
        chapterList.setAdapter(adapter);
    }

    /**
     * Confirming also turns on chained loading of later pages; declining still loads this one
     * page.
     */
    private void showLoadConfirm() {
        autoLoad = false;
        EditDialog dialog = new EditDialog(this);
        dialog.setTitle(R.string.action_load_remain);
        dialog.showMessage(R.string.msg_prompt_load);
        dialog.setActionListener(new EditDialog.OnActionListener() {
            @Override
            public void onConfirm() {
                loadAfterConfirm = true;
                loadCatalogUrl(nextUrl, null);
            }

            @Override
            public void onNegative() {
                loadCatalogUrl(nextUrl, null);
            }

            @Override
            public void onNeutral() {

            }
        });
        dialog.show();
    }

    /**
     * Leaves the footer showing stopped so a tap or a scroll to the bottom can resume.
     */
    private void onLoadStopped() {
        footerProgress.setVisibility(View.GONE);
        footerText.setText(R.string.action_stopped);
        loading = false;
    }

    /**
     * With 50 or more chapters the first page is taken as a full catalog and no switch is offered.
     */
    private boolean canLoadMore() {
        return (catalogUrl != null)
                && (allChapters.size() < 50);
    }

    public void initViews() {
        setContentView(R.layout.activity_new_catalog);
        backButton = (ImageView) findViewById(R.id.catalog_button_back);
        titleView = (TextView) findViewById(R.id.catalog_text_title);
        refreshButton = (ImageView) findViewById(R.id.catalog_button_refresh);
        moreButton = (ImageView) findViewById(R.id.catalog_button_more);
        toolbar2 = (LinearLayout) findViewById(R.id.catalog_layout_toolbar);
        bottomBar = (LinearLayout) findViewById(R.id.catalog_layout_bottombar);
        // The footer is inflated once and added to or removed from the list as paging state
        // changes.
        footerView = LayoutInflater.from(this).inflate(R.layout.item_footer_progress, null);
        footerProgress = (ProgressBar) footerView.findViewById(R.id.footer_progress);
        footerText = (TextView) footerView.findViewById(R.id.footer_text);
        chapterList = (ListView) findViewById(R.id.catalog_list_chapter);
        chapterList.setOnScrollListener(this);
        selectAllButton = (TextView) findViewById(R.id.catalog_button_left);
        downloadButton = (TextView) findViewById(R.id.catalog_button_middle);
        actionButton = (TextView) findViewById(R.id.catalog_button_right);
        loadProgress = (AnimProgressBar) findViewById(R.id.catalog_progress);
        busyIndicator = (ProgressBar) findViewById(R.id.catalog_busy);
        // The catalog WebView is only created here; its client and bridge are attached in
        // initListeners.
        webView = new NoImageWebView(this);
    }

    public void initListeners() {
        Drawable drawable = ResourceUtils.getDefaultDrawable();
        toolbar2.setDividerDrawable(drawable);
        bottomBar.setDividerDrawable(drawable);
        // The client and chrome client must be set before initData loads the first page.
        webViewClient = new CacheWebViewClient(this);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new CatalogChromeClient());
        // 添加js接口
        HtmlBridge bridge = new HtmlBridge();
        bridge.setTransListener(new HtmlBridge.TransListener() {
            @Override
            public void onTransHtml(String url, String title, String html) {
                // A book that arrives without a name takes the catalog page's title.
                if (book.getName() == null) {
                    // 尚无目录名
                    setCatalogName(title);
                }
                // Parsing runs off the UI thread with the page URL, title and HTML.
                new FetchChaptersTask().execute(url, title, html);
            }
        });
        webView.addJavascriptInterface(bridge, "meta");
        // "刷新"按钮点击事件
        refreshButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Marks the reload so the parser uses getChapters and a toast follows once
                        // the first page is processed.
                        forceRefresh = true;
                        reloadCatalog();
                    }
                });
        // "更多命令"按钮点击事件
        moreButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showFilterMenu(view);
                    }
                });
        // 列表项目点击事件
        chapterList.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        onChapterClick(position, view);
                    }
                });
        // 列表项目长按事件
        chapterList.setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        // Returning true consumes the long press so no normal click follows it.
                        showChapterMenu(view, position);
                        return true;
                    }
                });
        // “全选”按钮点击事件
        selectAllButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleSelectAll();
                    }
                });
        // “读取”按钮点击事件
        actionButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        readSelected();
                    }
                });
        // “下载”按钮点击事件
        downloadButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        downloadSelected();
                    }
                });
    }

    public void initData() {
        setBackButtonTitle(R.string.title_catalog);
        refreshButton.setColorFilter(ResourceUtils.getColorForMode(AppState.isNightMode()));
        moreButton.setColorFilter(ResourceUtils.getColorForMode(AppState.isNightMode()));
        // The book arrives as a Serializable under "key"; its URL hash becomes the ID for the
        // book, its chapters and its cache directory.
        book = (BookInfo) getIntent().getSerializableExtra("key");
        // 缓存ID
        bookId = book.getUrl().hashCode();
        book.setBookId(bookId);
        // 缓存路径
        cacheDir = StoragePaths.bookDir + "/" + book.getBookId();
        if (book.getName() != null) {
            setCatalogName(book.getName());
        }
        // WebView
        webView.setInfo(book.getUrl());
        // The first page is loaded only after the WebView and its client know the book URL.
        webViewClient.recordUrl(book.getUrl());
        loadCatalogUrl(book.getUrl(), book.getBookUrl());
    }

    @Override
    @SuppressLint("AddJavascriptInterface")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initListeners();
        initData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.destroy();
        }
        // Only built if a chapter was fetched in JavaScript mode.
        if (cacheWebView != null) {
            cacheWebView.destroy();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once a download task for this book is saved, coming back here closes the catalog.
        if (TaskDao.getInstance().hasTask(bookId)) {
            finish();
        }
    }

    @Override
    public void onScroll(AbsListView view, int first, int count, int total) {
        // totalCount includes the footer, so 10 first, 8 visible and 18 total means the last row,
        // the footer, is on screen.
        visibleEnd = first + count;
        totalCount = total;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads more only when scrolling stops at the end, paging is open, nothing is loading,
        // select mode is off and a next URL is known.
        if (scrollState == SCROLL_STATE_IDLE) {
            // 空闲状态
            // 可见范围尾部与列表尾部重合，还有下一页，不是载入中
            if (visibleEnd == totalCount
                    && !noMorePages
                    && !loading
                    && !adapter.isCheckable()
                    && nextUrl != null) {
                // 加载下一页
                loadNextPage();
            }
        }
    }

    /**
     * Sets loading before the prompt, so a second scroll cannot start another load meanwhile.
     */
    public void loadNextPage() {
        loading = true;
        if (autoLoad) {
            showLoadConfirm();
        } else {
            loadCatalogUrl(nextUrl, null);
        }
    }

    /**
     * The toast is skipped when the catalog switch may still be offered, or when only one page was
     * loaded.
     */
    public void onNoMorePages() {
        loading = false;
        noMorePages = true;
        footerProgress.setVisibility(View.GONE);
        footerText.setText(R.string.desc_all_loaded);
        if (!canLoadMore() && (pageCount > 1)) {
            ToastUtils.showShort(R.string.desc_all_loaded);
        }
    }

    /**
     * Parses one catalog page; doInBackground also works out the next page's URL and onPostExecute
     * merges the result on the UI thread.
     */
    private class FetchChaptersTask extends AsyncTask<String, Void, List<ChapterInfo>> {

        @Override
        protected List<ChapterInfo> doInBackground(String... params) {
            String url = params[0];
            String title = params[1];
            String content = params[2];
            CatalogParser parser = new CatalogParser(url, title, content);
            // 页码翻页计算
            String action = nextUrl;
            // Select-driven paging moves to the next option: if parseNumber returns 3 the new
            // script selects value 4.
            if ((action != null) && action.contains("$('select')")) {
                long number = BookListUtils.parseNumber(action);
                number += 1;
                nextUrl = "javascript:$('select').val(" + number + ").change()";
            } else if ((action != null) && action.contains("selectedIndex")) {
                long number = BookListUtils.parseNumber(action);
                number += 1;
                String numberString = String.valueOf(number);
                String lastString = String.valueOf(number - 1);
                nextUrl = action.replace(lastString, numberString);
            } else {
                // 检测页面中的“下页”按钮
                nextUrl = parser.findNextAction();
            }
            // 保存下页链接
            if (UrlUtils.isHttpUrl(nextUrl)) {
                book.setSource(nextUrl);
                BookDao.getInstance().insertBook(book);
            }
            // 检测书籍信息
            if (book.getName() == null) {
                book.setName(parser.getFullTitle());
            }
            // 检测第一页中的“目录”按钮
            if (!replacing) {
                // 非替换模式
                catalogUrl = parser.findCatalogUrl();
            }
            // 判断是否要重新解析章节
            return forceRefresh ? parser.getChapters() : parser.parseChapters();
        }

        @Override
        protected void onPostExecute(List<ChapterInfo> chapters) {
            // Counting each parsed page also tells the delayed script check in loadCatalogUrl that
            // a page arrived.
            pageCount += 1;
            // An empty page ends paging and clears nextUrl, so chained loading stops too.
            if ((chapters.size() == 0) || (allChapters == null)) {
                // 空页，结束
                nextUrl = null;
                onNoMorePages();
            } else if (isDuplicatePage(chapters)) {
                // 找到中间的一项，判断是否重复
                onNoMorePages();
                return;
            } else {
                // 合并新加载的章节
                boolean hasNew = mergeNewChapters(chapters);
                // Footer state is set from the merge result before the list is renumbered and
                // copied for display; the copy replaces any sorted view with the full load order.
                onLoadFinished(hasNew);
                // 重新编号章节
                reindexChapters(allChapters);
                // 更新显示的章节列表
                CatalogActivity.this.chapters = new ArrayList<>(allChapters);
                // 首次加载或刷新时保存书籍并隐藏进度条
                hideBusyIfReady();
                // 替换章节数据库
                CatalogDao.getInstance().replaceChapters(bookId, allChapters);
                // 关闭替换模式
                if (replacing) {
                    replacing = false;
                }
                // 更新适配器
                updateChapterAdapter();
                // With chained loading on, the next page starts at once, without waiting for a
                // scroll.
                if (loadAfterConfirm && (nextUrl != null)) {
                    loadCatalogUrl(nextUrl, null);
                }
            }
            // 强制刷新完毕以后，显示提示
            if (forceRefresh) {
                ToastUtils.showLong(R.string.msg_reload_finished);
                forceRefresh = false;
            }
        }
    }

    /**
     * The fetch for the non-JavaScript path: the fetcher fills the cache file in the background,
     * then showCacheMissing opens the reader if the file now exists.
     */
    private class LoadCacheTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            cacheChapters(null);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            showCacheMissing();
        }
    }

    /**
     * Drives the top progress bar. At 100 percent on a first load or a catalog switch the busy
     * indicator is shown, and hideBusyIfReady hides it once chapters are merged.
     */
    private class CatalogChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            loadProgress.setProgress(progress);
            if (progress == 100) {
                if (adapter == null || replacing) {
                    busyIndicator.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // Passes the loaded URL and page title to AdFilter's first-visit notice.
            AdFilter.getInstance().showFirstVisitNotice(view.getUrl(), title);
        }
    }
}
