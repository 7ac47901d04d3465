/*
 * Shows one queued book in the list and caches its chapters in one of two ways. When JavaScript is
 * enabled, one off-screen WebView loads chapter pages one at a time. Otherwise the chapter list is
 * split across up to five ChapterCheckTask workers that run in parallel. bindData derives the
 * cache directory and calls initData, which loads the book record, cover and chapter titles and
 * may start a background catalog check. onHide starts caching and onDismiss stops it; the running
 * flag, progressBar and pageIndex are shared by the menu button, the WebView callback chain and
 * the worker listeners. Either path ends in onDownloadFinished, which saves the task as complete
 * through TaskDao.
 */
package cn.zalnevik.meta.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import cn.zalnevik.backup.BookNavigator;
import cn.zalnevik.backup.ExportGuard;
import cn.zalnevik.bridge.CacheWebViewClient;
import cn.zalnevik.bridge.HtmlBridge;
import cn.zalnevik.bridge.NoImageWebView;
import cn.zalnevik.catalog.CatalogParser;
import cn.zalnevik.catalog.ChapterFetcher;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.config.WebUrls;
import cn.zalnevik.dao.BookDao;
import cn.zalnevik.dao.CatalogDao;
import cn.zalnevik.dao.TaskDao;
import cn.zalnevik.helper.PermissionHelper;
import cn.zalnevik.helper.ShareHelper;
import cn.zalnevik.h.settings.AppConfig;
import cn.zalnevik.h.settings.FilterSettings;
import cn.zalnevik.h.settings.ReadSettings;
import cn.zalnevik.meta.prefs.ReaderPrefs;
import cn.zalnevik.meta.prefs.RefreshFlags;
import cn.zalnevik.model.BookInfo;
import cn.zalnevik.model.prefs.AppState;
import cn.zalnevik.reader.R;
import cn.zalnevik.reader.bean.ChapterInfo;
import cn.zalnevik.reader.helper.DisplayHelper;
import cn.zalnevik.task.ChapterCheckTask;
import cn.zalnevik.util.AppFlavor;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.IntentUtils;
import cn.zalnevik.util.ResourceUtils;
import cn.zalnevik.util.ToastUtils;
import cn.zalnevik.view.OptionsPopup;
import cn.zalnevik.view.dialog.EditDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CacheItemView extends MetaItemView implements View.OnClickListener,
        View.OnLongClickListener {

    /**
     * Loaded by id in initData; a null result removes the row. Its chapter list is filled lazily
     * by ensureChapters and is then reused by later runs.
     */
    private BookInfo book;
    /**
     * Directory named by the item URL's hashCode under the item dir; isCached looks for one file
     * per chapter inside it.
     */
    private String cachePath;
    /**
     * One worker per thread, built only on the non-JavaScript path; onDismiss cancels each of
     * them.
     */
    private List<ChapterCheckTask> loaders;
    /**
     * Each finished worker appends its result; when the list reaches threadCount, the run is over.
     */
    private List<Boolean> results;
    /**
     * Always between 1 and 5 once onHide has set it; results are compared against it to detect the
     * last worker.
     */
    private int threadCount;
    private NoImageWebView webView;
    /**
     * Index into book.getChapters() of the chapter the WebView is loading. The bridge callback
     * reads it to know which chapter the HTML belongs to, so it must not move while a page is
     * loading.
     */
    private int pageIndex;

    /**
     * 是否正在下载
     */
    private boolean running = false;

    public CacheItemView(Context context, ReaderPrefs item, ItemCallback callback) {
        super(context, item, callback);
    }

    @Override
    public void initListeners() {
        // The button has three states. While running it stops the run. When stopped with the bar
        // still visible (paused), it restarts through onHide. When idle or finished (the bar
        // hidden), it opens the menu.
        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (running) {
                    CacheItemView.this.onDismiss();
                } else if (progressBar.getVisibility() == View.VISIBLE) {
                    CacheItemView.this.onHide();
                } else {
                    CacheItemView.this.showMenu(v);
                }
            }
        });
        this.setOnClickListener(this);
        this.setOnLongClickListener(this);
    }

    @Override
    public void rename(String toString) {
        // Keeps the title, the task record and the stored book name in step. The book is fetched
        // again by id rather than taken from the book field.
        titleView.setText(toString);
        item.setName(toString);
        TaskDao.getInstance().saveTask(item);
        BookInfo foundItem = BookDao.getInstance().getById(item.getBookId());
        foundItem.setName(toString);
        BookDao.getInstance().insertBook(foundItem);
    }

    @Override
    public void bindData() {
        // Example: dir /data/x and a URL whose hashCode is 123 give /data/x/123. hashCode may be
        // negative, giving a name such as /data/x/-45.
        cachePath = item.getDir() + "/" + item.getUrl().hashCode();
        if (!AppFlavor.isReader() && !AppFlavor.isBookDownloader()) {
            // A placeholder cover for builds other than the reader and book-downloader flavours;
            // initData may replace it with a stored icon.
            coverView.setImageResource(R.mipmap.arg);
        }
        titleView.setText(item.getName());
        menuButton.setImageResource(R.drawable.item_menu);
        initData();
    }

    public void initData() {
        int bookId = item.getBookId();
        // 获取书籍信息
        book = BookDao.getInstance().getById(bookId);
        if (book == null) {
            // The book record is gone, so the row is removed and none of the text below is filled
            // in.
            removeItem(true);
        } else {
            String intro = book.getIntro();
            if (!TextUtils.isEmpty(intro)) {
                // The icon file name comes from the hash of the intro text. A missing or
                // undecodable file makes decodeFile return null, which keeps the current cover.
                String filePath = String.format(StoragePaths.iconFilePattern, intro.hashCode());
                Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                if (bitmap != null) {
                    coverView.setImageBitmap(bitmap);
                }
            }
            // 获取最后一章
            String lastTitle = CatalogDao.getInstance().getLastTitle(bookId);
            if (lastTitle != null) {
                infoView.setText(ResourceUtils.getFormattedString(R.string.meta_queue_last, lastTitle));
            }
            // Looks up the title stored at the position given by the book's chapter count.
            String lastChapter = CatalogDao.getInstance().queryTitle(bookId, book.getChapterCount());
            if (lastChapter != null) {
                chapterView.setText(ResourceUtils.getFormattedString(R.string.meta_queue_chapter, lastChapter));
            }
            // The catalog refresh runs only for books flagged for refresh.
            if (book.isRefresh()) {
                new CacheCheckTask().execute();
            }
        }
    }

    @Override
    public void onHide() {
        // updateProgress counts up from the bar's current value, so each run starts from zero.
        // Chapters already cached are counted again as they are skipped.
        progressBar.setProgress(0);
        // 确保有章节
        ensureChapters();
        // running must be set before downloadNext, which does nothing while it is false.
        running = true;
        progressBar.setVisibility(VISIBLE);
        // The maximum equals the chapter count, so one progress report per chapter fills the bar.
        progressBar.setMax(book.getChapters().size());
        tagView.setText(R.string.meta_running);
        menuButton.setImageResource(R.drawable.item_pause);
        if (ReadSettings.getInstance().isJsEnable()) {
            initWebView();
            // 遍历章节链接，下载页面内容
            pageIndex = 0;
            downloadNext();
        } else {
            loaders = new ArrayList<>();
            results = new ArrayList<>();
            // Right after a settings change, the global thread number is used; otherwise the
            // item's own count is used.
            threadCount = RefreshFlags.settingsChanged ?
                    FilterSettings.getInstance().getThreadNum() : item.getThreadCount();
            // Only 1 to 5 are kept; for example 8 or 0 both become 1.
            threadCount = threadCount > 0 && threadCount < 6 ?
                    threadCount : 1;
            if (RefreshFlags.settingsChanged) {
                // 还原
                RefreshFlags.settingsChanged = false;
            }
            // Chapters are dealt round-robin. With 3 threads and 7 chapters, worker 0 gets 0, 3,
            // 6; worker 1 gets 1, 4; worker 2 gets 2, 5.
            for (int i = 0; i < threadCount; i++) {
                List<ChapterInfo> chapters = new ArrayList<>();
                for (int j = 0; j < book.getChapters().size(); j++) {
                    if (j % threadCount == i) {
                        chapters.add(book.getChapters().get(j));
                    }
                }
                ChapterCheckTask loader = createLoader(chapters);
                loaders.add(loader);
            }
        }
    }

    private ChapterCheckTask createLoader(List<ChapterInfo> chapters) {
        // Builds the worker, attaches the listener and starts it at once. THREAD_POOL_EXECUTOR
        // lets the workers run in parallel instead of one after another on AsyncTask's default
        // serial executor.
        ChapterCheckTask loader = new ChapterCheckTask();
        loader.setCacheId(item.getBookId());
        loader.checkItems(book.getChapters());
        loader.setListener(new ChapterCheckTask.Listener() {
            @Override
            public void onItemChecked(ChapterInfo response) {
                updateProgress(response);
            }

            @Override
            public void onFinished(boolean result) {
                // The last worker to report triggers the finish exactly once. A single false
                // result gives the failure toast; otherwise the finish toast is shown.
                results.add(result);
                if (results.size() == threadCount) {
                    onDownloadFinished();
                    for (Boolean rs : results) {
                        if (!rs) {
                            ToastUtils.showLong(R.string.meta_check_fail);
                            return;
                        }
                    }
                    ToastUtils.showShort(R.string.meta_check_finish);
                }
            }
        });
        loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, chapters);
        return loader;
    }

    @Override
    public void onDismiss() {
        // Clearing running makes the WebView chain stop at its next downloadNext call. Each worker
        // is cancelled with interruption allowed.
        running = false;
        tagView.setText(R.string.meta_abort);
        menuButton.setImageResource(R.drawable.item_resume);
        if (!ReadSettings.getInstance().isJsEnable() && loaders != null) {
            for (ChapterCheckTask loader : loaders) {
                loader.cancel(true);
            }
        }
    }

    @Override
    public void deleteRecord() {
        TaskDao.getInstance().deleteByKey(item.getUrl());
    }

    @Override
    public void deleteFile() {
        // Removes the directory named by the book id under the shared book directory, with
        // everything in it.
        String filePath = StoragePaths.bookDir + "/" + item.getBookId();
        FileUtils.deleteRecursively(new File(filePath));
    }

    @Override
    public void showRenameDialog() {
        // The dialog opens with the current name. Confirm renames the item; the other two buttons
        // do nothing.
        final EditDialog dialog = new EditDialog(getContext());
        dialog.setTitle(R.string.do_rename);
        dialog.setFirstText(item.getName());
        dialog.setActionListener(new EditDialog.OnActionListener() {
            @Override
            public void onConfirm() {
                CacheItemView.this.rename(dialog.getFirstText());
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

    @Override
    public void onClick(View v) {
        // An unfinished item that is running is stopped. Every other case opens the book by id,
        // including an unfinished item that is paused.
        if (!item.isComplete() && running) {
            onDismiss();
        } else {
            BookNavigator.getInstance().openBook(context, item.getBookId());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        showMenu(v);
        // Returning true consumes the long press, so releasing the finger does not run onClick.
        return true;
    }

    private void showMenu(View v) {
        OptionsPopup popup = new OptionsPopup(this.getContext());
        // VIP users get a different label array.
        popup.setLabelsRes(AppState.isVipActive() ?
                R.array.stage_menu_array_book_can_open : R.array.stage_menu_array_book);
        // Only slot 1 is ever checked; it mirrors the book's refresh flag.
        boolean[] checks = new boolean[7];
        checks[1] = book.isRefresh();
        popup.setChecked(checks);
        popup.setOptionListener(new OptionsPopup.OptionListener() {
            @Override
            public void onItemSelected(int position) {
                // 0 start, 1 toggle refresh and persist, 2 copy URL, 3 rename, 4 delete, 5
                // export. Export needs both the phone-state permission and an active VIP, and
                // otherwise does nothing.
                switch (position) {
                    case 0:
                        CacheItemView.this.showStartOptions();
                        break;
                    case 1:
                        CacheItemView.this.book.setRefresh(!CacheItemView.this.book.isRefresh());
                        BookDao.getInstance().insertBook(CacheItemView.this.book);
                        break;
                    case 2:
                        IntentUtils.copyToClipboard(CacheItemView.this.item.getUrl());
                        break;
                    case 3:
                        CacheItemView.this.showRenameDialog();
                        break;
                    case 4:
                        CacheItemView.this.showDeleteDialog();
                        break;
                    case 5:
                        CacheItemView.this.ensureChapters();
                        // The cast requires the view to have been built with an Activity context.
                        PermissionHelper helper = new PermissionHelper(((Activity) CacheItemView.this.context));
                        if (helper.hasPhoneStatePermission()) {
                            if (AppState.isVipActive()) {
                                CacheItemView.this.openReader();
                            }
                        }
                        break;
                }
            }
        });
        popup.showAtScreenCenter(v);
    }

    /**
     * JavaScript interface calls arrive off the main thread, so the view updates are posted to the
     * UI thread. A chapter counts as done only once its cachedRange is null. Until then, the
     * WebView reloads whatever URL cachedRange holds, and pageIndex stays on that chapter.
     */
    private void onPageReady(final ChapterInfo chapter) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (chapter.getCachedRange() == null) {
                    updateProgress(chapter);
                    pageIndex++;
                    downloadNext();
                } else {
                    loadPageUrl(chapter);
                }
            }
        });
    }

    private void initWebView() {
        // The WebView, its client and the bridge are created only once. Later runs update only the
        // info URL, so recordUrl keeps the first book's URL.
        if (webView != null) {
            webView.setInfo(book.getUrl());
        } else {
            webView = new NoImageWebView(context);
            webView.setInfo(book.getUrl());
            CacheWebViewClient viewClient = new CacheWebViewClient(context);
            viewClient.recordUrl(book.getUrl());
            webView.setWebViewClient(viewClient);
            HtmlBridge bridge = new HtmlBridge();
            bridge.setTransListener(new HtmlBridge.TransListener() {
                @Override
                public void onTransHtml(String url, String status, String content) {
                    ChapterInfo chapter = book.getChapters().get(pageIndex);
                    // The fetcher is given the book id and full chapter list before the page
                    // content is cached.
                    ChapterFetcher.getInstance().setBookId(book.getBookId());
                    ChapterFetcher.getInstance().setChapters(book.getChapters());
                    ChapterFetcher.getInstance().cacheChapter(chapter, content);
                    onPageReady(chapter);
                }
            });
            // Page script reaches the bridge under the name meta.
            webView.addJavascriptInterface(bridge, "meta");
        }
    }

    private void ensureChapters() {
        // Loads from the database only when the list is null; an empty list is kept as it is.
        if (book.getChapters() == null) {
            book.setChapters(CatalogDao.getInstance().getChaptersByBook(item.getBookId()));
        }
    }

    private void loadPageUrl(ChapterInfo chapter) {
        webView.loadUrl(chapter.getCachedRange());
    }

    private void downloadNext() {
        // Each cached chapter is counted and skipped by calling this method again directly. A run
        // of consecutive cached chapters therefore costs no page loads.
        if (running) {
            if (pageIndex < book.getChapters().size()) {
                ChapterInfo chapter = book.getChapters().get(pageIndex);
                if (isCached(chapter)) {
                    chapter.setLoaded(true);
                    updateProgress(chapter);
                    pageIndex++;
                    downloadNext();
                } else {
                    // set page range
                    chapter.setCachedRange(chapter.getPageRange());
                    // reset url
                    chapter.setUrl("");
                    chapter.setLoaded(false);
                    loadPageUrl(chapter);
                }
            } else {
                // Past the last chapter, the whole run ends.
                onDownloadFinished();
            }
        }
    }

    private boolean isCached(ChapterInfo chapter) {
        // The file name is the hash of the chapter's page range; an empty file does not count as
        // cached.
        File file = new File(cachePath + "/" + chapter.getPageRange().hashCode());
        return file.exists() && file.length() > 0;
    }

    private void onDownloadFinished() {
        // Shared by both paths. The task is marked complete whatever the worker results were;
        // failures only change the toast.
        running = false;
        item.setComplete(true);
        TaskDao.getInstance().saveTask(item);
        progressBar.setVisibility(INVISIBLE);
        tagView.setText(R.string.meta_finish);
        menuButton.setImageResource(R.drawable.item_more);
    }

    private void updateProgress(ChapterInfo result) {
        // Example: after the third report for a 10-chapter book, the bar reads 3 and the info text
        // shows 3 and 10.
        int progress = progressBar.getProgress() + 1;
        progressBar.setProgress(progress);
        infoView.setText(ResourceUtils.getFormattedString(R.string.meta_info, progress, book.getChapters().size()));
        // The status line uses the loaded or loading text, depending on the chapter's loaded flag.
        int titleRes = result.isLoaded() ? R.string.meta_page_loaded : R.string.meta_page_loading;
        chapterView.setText(ResourceUtils.getFormattedString(titleRes, result.getTitle()));
    }

    private void showStartOptions() {
        // Ad-free users start immediately. Others need the phone-state permission, or nothing
        // happens. Confirming the dialog starts the run and opens app sharing. The neutral VIP
        // button is added only outside the Play edition.
        if (AppState.isAdFree()) {
            onHide();
            return;
        }
        PermissionHelper helper = new PermissionHelper(((Activity) context));
        if (helper.hasPhoneStatePermission()) {
            EditDialog dialog = new EditDialog(context);
            dialog.setTitle(R.string.vip_privilege);
            dialog.showMessage(R.string.meta_permit_ad);
            dialog.setConfirmText(R.string.and_i_know);
            if (!AppConfig.getInstance().isPlayEdition()) {
                dialog.showNeutralButton(R.string.get_vip);
            }
            dialog.setActionListener(new EditDialog.OnActionListener() {
                @Override
                public void onConfirm() {
                    CacheItemView.this.onHide();
                    ShareHelper shareHelper = new ShareHelper(context);
                    shareHelper.shareApp();
                }

                @Override
                public void onNegative() {

                }

                @Override
                public void onNeutral() {
                    // 开通VIP
                    callback.onDetail(WebUrls.vipUrl);
                }
            });
            dialog.show();
        }
    }

    private void openReader() {
        ExportGuard guard = ExportGuard.getInstance();
        // The book is handed to DisplayHelper only when the export guard allows it right now.
        if (guard.canExportNow()) {
            DisplayHelper helper = new DisplayHelper(((Activity) context));
            helper.downloadBook(book, callback);
        }
    }

    /**
     * 检查目录是否有新章节，有则替换已保存的章节并更新界面
     */
    private class CacheCheckTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            // Runs on a background thread; it reads the stored catalog and parses the live one
            // from the book URL.
            List<ChapterInfo> originChapters = CatalogDao
                    .getInstance()
                    .getChaptersByBook(book.getBookId());
            CatalogParser parser = new CatalogParser(book.getUrl(), book.getName(), null);
            // Only a longer parsed catalog replaces the stored one; the same or a smaller count
            // leaves it alone.
            List<ChapterInfo> chapters = parser.parseChapters();
            // 有更新章节
            if (chapters.size() > originChapters.size()) {
                // 清除旧章节
                CatalogDao.getInstance().deleteByBook(book.getBookId());
                // Stored chapters are deleted and then rewritten. The book field's in-memory
                // chapter list is not touched, so a list that ensureChapters has already loaded
                // stays as it was.
                CatalogDao.getInstance().replaceChapters(book.getBookId(), chapters);
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // Runs on the UI thread. Only after a replacement are the last title and the tag
            // refreshed.
            if (updated) {
                String lastTitle = CatalogDao.getInstance().getLastTitle(book.getBookId());
                if (lastTitle != null) {
                    infoView.setText(ResourceUtils.getFormattedString(R.string.meta_queue_last, lastTitle));
                }
                tagView.setText(R.string.meta_with_ad);
            }
        }
    }

}
