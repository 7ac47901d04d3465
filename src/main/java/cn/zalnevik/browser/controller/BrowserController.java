/*
 * Connects page and script requests to Android UI actions: it shows dialogs, saves pages or text
 * to storage, toggles per-host filter rules, launches activities and intents, and forwards page
 * actions to the BrowserHost. Many public methods take calls from any thread and post the real
 * work to the UI thread with activity.runOnUiThread. setToolbarVisible, loadUrlWithTitle,
 * setToolbarEnabled and loadUrl are exceptions: they call the host directly on the caller's
 * thread. Every method works through the Activity, the permission helper and the host passed to
 * the constructor. keepScreenOn is the only mutable state the class keeps itself.
 */
package cn.zalnevik.browser.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import cn.zalnevik.activity.UaSettingActivity;
import cn.zalnevik.browser.R;
import cn.zalnevik.browser.activity.SettingActivity;
import cn.zalnevik.browser.listener.BrowserHost;
import cn.zalnevik.browser.manager.BookmarkManager;
import cn.zalnevik.browser.manager.OneShotFlags;
import cn.zalnevik.browser.model.TabGroup;
import cn.zalnevik.browser.view.BookmarkDialog;
import cn.zalnevik.helper.DownloadDispatcher;
import cn.zalnevik.helper.PermissionHelper;
import cn.zalnevik.helper.ShareHelper;
import cn.zalnevik.helper.UpdateChecker;
import cn.zalnevik.helper.WebDialogHelper;
import cn.zalnevik.backup.AdFilter;
import cn.zalnevik.backup.BookNavigator;
import cn.zalnevik.backup.MessageFormatter;
import cn.zalnevik.dao.BookDao;
import cn.zalnevik.dao.TaskDao;
import cn.zalnevik.dao.UserAgentDao;
import cn.zalnevik.h.script.BookmarkScripts;
import cn.zalnevik.h.settings.AppConfig;
import cn.zalnevik.h.settings.AppSettings;
import cn.zalnevik.h.settings.BrowserSettings;
import cn.zalnevik.meta.prefs.ReaderPrefs;
import cn.zalnevik.model.BookInfo;
import cn.zalnevik.model.Bookmark;
import cn.zalnevik.model.CacheKey;
import cn.zalnevik.model.prefs.AppState;
import cn.zalnevik.catalog.PageClassifier;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.util.AppFlavor;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.IntentUtils;
import cn.zalnevik.util.ReportUtils;
import cn.zalnevik.util.ResourceUtils;
import cn.zalnevik.util.ToastUtils;
import cn.zalnevik.util.UrlUtils;
import cn.zalnevik.util.UrlUtils2;
import cn.zalnevik.view.dialog.EditDialog;
import cn.zalnevik.view.dialog.ListDialog;
import cn.zalnevik.bridge.NestedWebView;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class BrowserController {
    /**
     * Last value passed to setKeepScreenOn, so the window flag is added or cleared only when the
     * requested state changes.
     */
    private boolean keepScreenOn = false;
    private Activity activity;
    private PermissionHelper permissionChecker;
    /**
     * Receives page-level actions; most of the UI-thread wrappers below simply forward their
     * arguments to it.
     */
    private BrowserHost tabController;

    public BrowserController(Activity activity, PermissionHelper che, BrowserHost tc) {
        this.activity = activity;
        this.permissionChecker = che;
        this.tabController = tc;
    }

    /**
     * 显示书签对话框
     */
    private void showContextMenu(Bookmark d) {
        // Saving reloads the current page through the host; cancelling does nothing.
        BookmarkDialog dialog = new BookmarkDialog(activity, tabController);
        dialog.setBookmark(d);
        dialog.setCallback(new BookmarkDialog.DialogCallback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onSave() {
                tabController.reloadPage();
            }
        });
        dialog.show();
    }

    /**
     * 保存离线页面
     */
    private void saveOfflinePage(final WebView webView, final String path) {
        // The archive is written asynchronously, so extraction runs inside the callback only after
        // the write ends, using the page URL and the same path. The callback value is ignored, and
        // success depends only on extractAll's result.
        webView.saveWebArchive(path, false, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                ArchiveExtractor extractor = new ArchiveExtractor(activity);
                if (extractor.extractAll(webView.getUrl(), path)) {
                    ToastUtils.showShort(R.string.download_succ);
                    // The share prompt appears only after a successful extraction and only when
                    // the ad-free state is off; canShared also needs the browser flavor and the
                    // config check to be true.
                    if (!AppState.isAdFree()) {
                        boolean canShared = (AppFlavor.isBrowser()) && AppConfig.getInstance().isCoolapkInstalled();
                        new ShareHelper(activity).shareAppInfo(canShared);
                    }
                }
            }
        });
    }

    /**
     * 显示确认对话框
     */
    private void showConfirmDialog(String title, String one, String two, final String script) {
        // one and two must be JSON objects that each have "hint" and "text" keys, for example
        // {"hint":"Name","text":"abc"}. Malformed JSON or a missing key throws JSONException,
        // which is printed, and no dialog appears.
        try {
            JSONObject jsonOne = new JSONObject(one);
            JSONObject jsonTwo = new JSONObject(two);
            EditDialog dialog = new EditDialog(activity);
            dialog.showTitle(title);
            dialog.showFirstHint(jsonOne.getString("hint"));
            dialog.setFirstText(jsonOne.getString("text"));
            dialog.showSecondHint(jsonTwo.getString("hint"));
            dialog.setSecondText(jsonTwo.getString("text"));
            dialog.setConfirmListener(new EditDialog.OnConfirmListener() {

                @Override
                public void onConfirm() {
                    // The script runs through the host only on confirm; nothing from the edit
                    // fields is passed to it here.
                    tabController.evaluateScript(script);
                }
            });
            dialog.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存网页文本
     */
    private void saveAsTextFile(String title, String content) {
        // Drops the "[阅读]" marker, turns slashes into dashes so the title is one file name, and
        // appends ".txt". The result is both the file name and the stored record name.
        title = UrlUtils2.slashToDash(title.replace("[阅读]", "")) + ".txt";
        final String path = StoragePaths.downloadDir + "/" + title;
        // Block closers get a "[br]" marker before Jsoup flattens the HTML, because body().text()
        // drops line structure. The markers are turned back into newlines below.
        content = content.replace("</h3>", "</h3>[br]")
                .replace("</div>", "</div>[br]")
                .replace("</p>", "</p>[br]")
                .replace("　　", "");// 2个全角的空格
        org.jsoup.nodes.Document doc = Jsoup.parse(content);
        content = doc.body().text();
        // replace is non-overlapping and runs left to right, so "x[br][br]y" becomes "x[br]y" and
        // then "x\ny", while "[br][br][br]" becomes "[br][br]" and then "\n\n".
        content = content.trim().replace("[br][br]", "[br]").replace("[br]", "\n");
        FileUtils.writeTextSafe(path, content);
        // The hashCode of the file URL becomes the id that the task record and the book record
        // share, so both refer to the same file.
        final String urlForPage = "file://" + path;
        final int textId = urlForPage.hashCode();
        final ReaderPrefs text = new ReaderPrefs();
        text.setId(textId);
        text.setUrl(urlForPage);
        text.setName(title);
        text.setType(4);
        text.setDir(StoragePaths.downloadDir);
        text.setComplete(true);
        // The text is stored as a completed task in the download directory and also inserted as a
        // book with the same id, URL and name.
        TaskDao.getInstance().saveTask(text);
        BookInfo record = new BookInfo();
        record.setBookId(textId);
        record.setUrl(urlForPage);
        record.setName(title);
        record.setType(4);
        BookDao.getInstance().insertBook(record);
        ToastUtils.showLong(R.string.save_text_hint);
        OneShotFlags.getInstance().setFlag5();
        if (!AppState.isAdFree()) {
            boolean canShared2 = AppFlavor.isBrowser() && AppConfig.getInstance().isCoolapkInstalled();
            new ShareHelper(activity).shareAppInfo(canShared2);
        }
    }

    /**
     * 使用下载器下载
     */
    private void showSaveDialog(String url, String referrer) {
        // Needs both write-storage and install permission; if either check fails, nothing happens
        // here. The dispatcher gets no listener and uses the permission helper as its gate.
        if (permissionChecker.hasWriteStoragePermission() && permissionChecker.checkInstallPermission()) {
            DownloadDispatcher handler = new DownloadDispatcher(activity);
            handler.setListener(null);
            handler.setGate(permissionChecker);
            handler.downloadWithManager(url, referrer);
        }
    }

    /**
     * 显示选择对话框
     */
    private void showChoiceDialog(String title, String jsObj) {
        try {
            // jsObj must be a JSON array of objects with "text" and "callback" keys. texts and
            // scripts are parallel arrays, so the selected position picks its matching script. For
            // example, [{"text":"A","callback":"f()"}] gives one row whose selection evaluates
            // f(). Malformed input is printed and no dialog is shown.
            JSONArray array = new JSONArray(jsObj);
            int len = array.length();
            String[] texts = new String[len];
            final String[] scripts = new String[len];
            for (int i = 0; i < len; i++) {
                JSONObject obj = array.getJSONObject(i);
                texts[i] = obj.getString("text");
                scripts[i] = obj.getString("callback");
            }
            ListDialog dialog = new ListDialog(activity);
            // A null title leaves the dialog untitled.
            if (title != null) {
                dialog.showTitle(title);
            }
            dialog.setItems(texts, new ListDialog.OnItemSelectListener() {
                @Override
                public void onItemSelect(int position) {
                    tabController.evaluateScript(scripts[position]);
                }
            });
            dialog.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开浏览器标识列表
     */
    private void openUaSettings() {
        IntentUtils.launchActivity(activity, UaSettingActivity.class);
    }

    /**
     * 打开系统下载管理器
     */
    private void openDownloadManager(String url) {
        // Looks up a launch intent for the system download UI package. If there is none, it falls
        // back to navigateTo with the literal "meta:download" as the title argument.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage("com.android.providers.downloads.ui");
        if (intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } else {
            navigateTo(url, "meta:download");
        }
    }

    /**
     * 显示Activity
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void openActivityByName(String name) {
        try {
            // A bare name with no dot is resolved in the app's activity package, so
            // "SettingActivity" becomes "cn.zalnevik.browser.activity.SettingActivity". A name
            // with a dot is taken as fully qualified. Unknown names print the exception and launch
            // nothing.
            if (!name.contains(".")) {
                name = "cn.zalnevik.browser.activity." + name;
            }
            Class activityClass = Class.forName(name);
            IntentUtils.launchActivity(activity, activityClass);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 链接去重
     */
    public String joinUniqueStrings(String filter, JSONArray array) {
        // Entries that contain filter are kept whole; the others are reduced to their host.
        // Duplicates are dropped and first-seen order is kept. A JSONException stops the scan but
        // keeps what was already collected.
        List<String> list = new ArrayList<String>();
        try {
            for (int i = 0; i < array.length(); i++) {
                String src = array.getString(i);
                String host;
                if (src.contains(filter)) {
                    host = src;
                } else {
                    host = UrlUtils2.extractHost(src);
                }
                if (!list.contains(host)) {
                    list.add(host);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String result = null;
        // Returns null, not an empty string, when nothing was collected. Otherwise each item is
        // followed by a comma, so ["a","b"] joins to "a,b," with a trailing comma.
        if (list.size() != 0) {
            result = "";
            for (int i = 0; i < list.size(); i++) {
                result += list.get(i) + ",";
            }
        }
        return result;
    }

    /**
     * 字符串去重
     */
    public List<String> parseUniqueStrings(JSONArray array) {
        // Keeps the first occurrence of each string in array order. On a JSONException it returns
        // the items read before the failure.
        List<String> list = new ArrayList<String>();
        try {
            for (int i = 0; i < array.length(); i++) {
                String s = array.getString(i);
                if (!list.contains(s)) {
                    list.add(s);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * 打开设置界面
     */
    public void openSettings() {
        // Opens settings only when write-storage permission is held; otherwise nothing happens.
        if (permissionChecker.hasWriteStoragePermission()) {
            activity.startActivity(new Intent(activity, SettingActivity.class));
        }
    }

    /**
     * 设置user agent
     */
    public void reloadWithUserAgent(WebView w) {
        String url = w.getUrl();
        // The user agent is chosen for the page's current URL, and the reload makes the new string
        // apply to the page's requests.
        String useragent = BrowserSettings.getInstance().getUserAgent(url);
        w.getSettings().setUserAgentString(useragent);
        w.reload();
    }

    /**
     * 保存离线页面
     */
    public void savePageArchive(final WebView webView, final String keyword) {
        // Does nothing without write permission, with a null view, or when the cache directory
        // cannot be ensured. The archive is named after the page title with slashes turned to
        // dashes. extractMatching with keyword decides whether the success toast shows, and unlike
        // saveOfflinePage no share prompt follows.
        if (permissionChecker.hasWriteStoragePermission() && webView != null) {
            if (StoragePaths.ensureDirectory(StoragePaths.externalCacheDir)) {
                String name = webView.getTitle();
                final String path = StoragePaths.externalCacheDir + "/" + UrlUtils2.slashToDash(name);
                webView.saveWebArchive(path, false, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        ArchiveExtractor extractor = new ArchiveExtractor(activity);
                        if (extractor.extractMatching(keyword, path)) {
                            ToastUtils.showShort(R.string.download_succ);
                        }
                    }
                });
            }
        }
    }

    /**
     * 检查更新
     */
    public void showOptions(DownloadDispatcher.DownloadListener2 dlg) {
        // The Play edition skips the check entirely. The audit edition passes false to
        // checkUpdate; other editions pass true.
        if (!AppConfig.getInstance().isPlayEdition()) {
            UpdateChecker checker = new UpdateChecker(activity);
            checker.setDownloadHandler(permissionChecker);
            checker.setDialogListener(dlg);
            checker.setPromptCallback(tabController);
            boolean isAnalyze = !AppConfig.getInstance().isAuditEdition();
            checker.checkUpdate(isAnalyze);
        }
    }

    /**
     * 执行脚本后保存离线页面
     */
    public void savePageWithScript(final NestedWebView webView) {
        // The image-showing script runs first, and the archive is saved only in its callback, so
        // the saved page reflects the script's changes. The script's result string is ignored.
        if (permissionChecker.hasWriteStoragePermission() && webView != null) {
            if (StoragePaths.ensureDirectory(StoragePaths.externalCacheDir)) {
                String name = webView.getTitle();
                final String path = StoragePaths.externalCacheDir + "/" + UrlUtils2.slashToDash(name);
                String script = BookmarkScripts.getInstance().showImageScript();
                webView.evaluateScript(script, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String result) {
                        saveOfflinePage(webView, path);
                    }
                });
            }
        }
    }

    /**
     * 执行JavaScript代码
     */
    public void evaluateScript(NestedWebView webView, String script) {
        // A null view is ignored, and no result callback is attached.
        if (webView != null) {
            webView.evaluateScript(script, null);
        }
    }

    /**
     * 打开第三方程序
     */
    public void openPackage(String url) {
        // Launches the configured download app when it is set and has a launch intent. An empty
        // setting and a package with no launch intent both fall back to openDownloadManager.
        String pkg = AppSettings.getInstance().getDm();
        if (!TextUtils.isEmpty(pkg)) {
            Intent intent = activity.getPackageManager().getLaunchIntentForPackage(pkg);
            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            } else {
                // 找不到应用
                openDownloadManager(url);
            }
        } else {
            openDownloadManager(url);
        }
    }

    /**
     * 调整网页导航
     */
    public void navigateTo(String url, String title) {
        // Does nothing without write permission or with an empty title. Branch order matters: url
        // equal to title reloads; a javascript-URL title or a meta home url shows the title as a
        // toast; anything else opens the title as a bookmark folder. For example, the
        // "meta:download" fallback with an ordinary url reaches openBookmarkFolder unless one of
        // the URL checks matches.
        if (permissionChecker.hasWriteStoragePermission() && !TextUtils.isEmpty(title)) {
            if (url.equals(title)) {
                tabController.reloadPage();
            } else if (UrlUtils.isJavascriptUrl(title)) {
                tabController.showToast(title);
            } else if (UrlUtils2.isMetaHome(url)) {
                tabController.showToast(title);
            } else {
                tabController.openBookmarkFolder(title);
            }
        }
    }

    public void loadSearchResult(final String url, final String key, final String value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The message is built from key and value on the UI thread, then the host loads it
                // against url.
                String message = MessageFormatter.getInstance().buildMessage(key, value);
                tabController.loadHtml(url, message);
            }
        });
    }

    public void invokeJsOnUiThread(final String key, final String one, final String two, final String three) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same as shareContent, but runs on the UI thread and always passes a null folder.
                shareContent(key, one, two, three, null);
            }
        });
    }

    public void shareContent(String index, String token, String id, String cookie, String folder) {
        // Passes the arguments in order to BookNavigator.addBook, with the activity as context.
        BookNavigator.getInstance().addBook(activity, index, token, id, cookie, folder);
    }

    /**
     * 带请求头加载地址
     */
    public void callJs(final String url, final Map<String, String> headers) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tabController.loadUrlWithHeaders(url, headers);
            }
        });
    }

    public void setPageOption(final String key, final boolean value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tabController.setOptionFlag(key, value);
            }
        });
    }

    /**
     * 统计页面数和启用了JavaScript的活动页面数
     */
    public void showPageCount(List<TabGroup> tabGroups) {
        // Sets the ad-shown state before counting; launchIntentUri reads this state. Null pages
        // are skipped, and each other page is cast to NestedWebView and counted as active if
        // JavaScript is on. For example, groups [a, null] and [b, c] with only c JS-enabled report
        // 3 pages and 1 active.
        AppState.setAdShown(true);
        int pageSize = 0;
        int countPlaying = 0;
        for (TabGroup group : tabGroups) {
            for (View page : group.getPages()) {
                if (page != null) {
                    pageSize++;
                    NestedWebView webView = (NestedWebView) page;
                    if (webView.getSettings().getJavaScriptEnabled()) {
                        countPlaying += 1;
                    }
                }
            }
        }
        // Positional placeholders: %1$d is the page count and %2$d the active count.
        String info = "当前有%1$d个页面,%2$d个活动页面";
        ToastUtils.showLong(String.format(info, pageSize, countPlaying));
    }

    /**
     * 在所有页面执行脚本，只有当前页面保持JavaScript开启
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void runScriptOnAll(List<TabGroup> tabGroups, int currentIndex, final String url) {
        // Turns JavaScript on for every page so the script can run. Each callback then turns it
        // back off unless the page is the selected page of the group at currentIndex, so
        // afterwards only that page keeps JavaScript. The url argument is evaluated as the script.
        for (int i = 0; i < tabGroups.size(); i++) {
            TabGroup group = tabGroups.get(i);
            List<View> siblings = group.getPages();
            for (int j = 0; j < siblings.size(); j++) {
                final NestedWebView webView = ((NestedWebView) siblings.get(j));
                // active is computed before the asynchronous callback and captured as final, so
                // later tab changes do not affect which page keeps JavaScript.
                final boolean active = (i == currentIndex) && (j == group.getPosition());
                webView.getSettings().setJavaScriptEnabled(true);
                webView.evaluateScript(url, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String result) {
                        if (!active) {
                            webView.getSettings().setJavaScriptEnabled(false);
                        }
                    }
                });
            }
        }
    }

    /**
     * 设置嵌套滚动
     */
    public void setNestedScrolling(List<TabGroup> tabGroups, boolean enable) {
        for (TabGroup group : tabGroups) {
            for (View page : group.getPages()) {
                // Precondition: every page in each group must be a non-null NestedWebView. Meta
                // home pages keep their current nested-scrolling setting.
                NestedWebView webView = (NestedWebView) page;
                if (!UrlUtils2.isMetaHome(webView.getUrl())) {
                    webView.setNestedScrollingEnabled(enable);
                }
            }
        }
    }

    /**
     * 设置屏幕常亮
     */
    public void setKeepScreenOn(boolean enabled) {
        // The window flag changes only on a transition, so repeated calls with the same value
        // touch the window once. The stored value is updated on every call.
        if (!keepScreenOn && enabled) {
            //开启
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else if (keepScreenOn && !enabled) {
            //关闭
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        keepScreenOn = enabled;
    }

    /**
     * 显示提示
     */
    public void showHintToast() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showLong(R.string.read_error_hint);
            }
        });
    }

    /**
     * 保存离线页面
     */
    public void saveArchiveFile(WebView webView) {
        // A URL that is not online gets a toast and returns before any permission check.
        if (!UrlUtils2.isOnlineUrl(webView.getUrl())) {
            ToastUtils.showShort(activity.getString(R.string.just_access_http_site));
            return;
        }
        // Saves an .mht file into pageDir, named after the title with slashes turned to dashes.
        // The callback value is null when saving failed, so the hint appears only on success.
        if (permissionChecker.hasWriteStoragePermission() && StoragePaths.ensureDirectory(StoragePaths.pageDir)) {
            String name = UrlUtils2.slashToDash(webView.getTitle());
            final String path = StoragePaths.pageDir + "/" + name + ".mht";
            webView.saveWebArchive(path, false, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    if (value != null) {
                        ToastUtils.showShort(activity.getString(R.string.save_text_hint));
                    }
                }
            });
        }
    }

    /**
     * 添加或者删除强制拦截主机
     */
    public void toggleFavorite(NestedWebView webView) {
        // An empty host does nothing. If the host is already force-blocked, its rules are cleared
        // and nothing is added. Otherwise its rules are cleared, it is added as force-blocked, and
        // the page reloads.
        String currentUrl = webView.getUrl();
        String host = UrlUtils2.extractHost(currentUrl);
        if (!TextUtils.isEmpty(host)) {
            if (AdFilter.getInstance().isForceBlocked(host)) {
                AdFilter.getInstance().clearRules(host);
                ToastUtils.showLong(R.string.site_script_cleared);
            } else {
                AdFilter.getInstance().clearRules(host);
                AdFilter.getInstance().addForceBlockedHost(host);
                tabController.reloadPage();
                ToastUtils.showLong(R.string.site_added_force_block);
            }
        }
    }

    public void deleteRecordOnUi(final String address) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deleteDownloadRecord(address);
            }
        });
    }

    /**
     * 保存文件
     */
    public void saveTextOnUi(final String title, final String content) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                saveAsTextFile(title, content);
            }
        });
    }

    public void loadUrlWithId(final String url, final String sign, final String token) {
        // Page-type detection runs on the calling thread; only the host update is posted to the UI
        // thread.
        final int id = PageClassifier.detectPageType(url, sign, token);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tabController.setProgressText(url, id);
            }
        });
    }

    public void openPageInTab(final String host, final String url, final String download, final String token) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tabController.saveDownload(host, url, download, token);
            }
        });
    }

    public void setTabsEnabled(final boolean enabled) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tabController.setDesktopFlag(enabled);
            }
        });
    }

    public void refreshOnUi() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tabController.clearBrowsingState();
            }
        });
    }

    /**
     * 添加或者删除信任主机
     */
    public void addOrRemoveFavorite(WebView webView) {
        // Same toggle as toggleFavorite but for trusted hosts. There is no reload, and an empty
        // host shows a hint instead of doing nothing.
        String currentUrl = webView.getUrl();
        String host = UrlUtils2.extractHost(currentUrl);
        if (TextUtils.isEmpty(host)) {
            ToastUtils.showLong(R.string.just_access_http_site);
        } else if (AdFilter.getInstance().isTrustedHost(host)) {
            AdFilter.getInstance().clearRules(host);
            ToastUtils.showLong(R.string.site_script_cleared);
        } else {
            AdFilter.getInstance().clearRules(host);
            AdFilter.getInstance().addTrustedHost(host);
            ToastUtils.showLong(R.string.site_added_allow_script);
        }
    }

    /**
     * 按地址的哈希值打开对应的书籍
     */
    public void deleteDownloadRecord(String url) {
        // Prefixes are stripped and the URL is decoded before hashing, so encoded and plain forms
        // of one address give the same id for openBook.
        String key = UrlUtils2.stripPrefixes(url);
        int page = UrlUtils2.decodeUrl(key).hashCode();
        BookNavigator.getInstance().openBook(activity, page);
    }

    public void showSaveDialogOnUi(final String url, final String referrer) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showSaveDialog(url, referrer);
            }
        });
    }

    public void updateTabOnUi(final String title, final String url, final String content) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tabController.addBookmark(title, url, content);
            }
        });
    }

    /**
     * 显示确认对话框
     */
    public void showConfirmOnUi(final String title, final String msg1, final String msg2, final String script) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showConfirmDialog(title, msg1, msg2, script);
            }
        });
    }

    public void setToolbarVisible(final boolean visible) {
        // Unlike most methods here, calls the host directly on the caller's thread.
        tabController.setScrollEnabled(visible);
    }

    public void clearPages() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tabController.openDownloads();
            }
        });
    }

    public void loadUrlWithTitle(String url, String title) {
        // Calls the host directly on the caller's thread, without posting.
        tabController.setPageTitle(url, title);
    }

    /**
     * 解析并打开intent地址
     */
    public boolean launchIntentUri(String intentUri) {
        Intent intent;
        try {
            // Parses with the intent: scheme. A malformed URI returns false and nothing is
            // launched.
            intent = Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            return false;
        }
        // The read event is logged only after showPageCount has set the ad-shown state. The method
        // returns true once the intent reaches the host, whatever the host then does with it.
        if (AppState.isAdShown()) {
            ReportUtils.logReadEvent(intentUri, activity.getString(R.string.enter_depository_message));
        }
        tabController.openExternalIntent(intent);
        return true;
    }

    public void setToolbarEnabled(final boolean enabled) {
        // Calls the host directly on the caller's thread.
        tabController.setCookieEnabled(enabled);
    }

    public void closeAllPages() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tabController.openHome();
            }
        });
    }

    public void loadUrl(String url) {
        // The url string is handed to the host's evaluateScript on the caller's thread.
        tabController.evaluateScript(url);
    }

    /**
     * 显示选择对话框
     */
    public void showChoiceDialogOnUi(final String title, final String jsObj) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                showChoiceDialog(title, jsObj);
            }
        });
    }

    public void setDesktopMode(final boolean mode) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tabController.applyToolbarScroll(mode);
            }
        });
    }

    public void updateTabBar() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tabController.saveSession();
            }
        });
    }

    /**
     * 显示书签对话框
     */
    public void showContextMenuForUrl(String url) {
        // The lookup runs on the calling thread; the dialog is posted only when an entry is found,
        // and null shows nothing.
        final Bookmark d = BookmarkManager.getInstance().getColoredEntry(url);
        if (d != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showContextMenu(d);
                }
            });
        }
    }

    public void addTab(final String url, final String title) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tabController.loadHtml(url, title);
            }
        });
    }

    public void openQrScannerOnUi() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                openQrScanner();
            }
        });
    }

    /**
     * 卸载应用程序
     */
    public void uninstallPackage(final String url) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_DELETE);
                // url is used as the package name in a "package:" URI for the system uninstall
                // screen.
                intent.setData(Uri.parse("package:" + url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * 扫描二维码
     */
    public void openQrScanner() {
        // Without the external scanner package, a web QR dialog is shown. If the package exists
        // but starting it throws, the same dialog is the fallback. A scan result comes back
        // through the activity's onActivityResult with this request code.
        if (!IntentUtils.isPackageInstalled("mark.qrcode")) {
            new WebDialogHelper(activity).showQrcodeDialog(permissionChecker, tabController);
        } else {
            Intent intent = new Intent("mark.qrcode.SCAN");
            intent.setClassName("mark.qrcode", "mark.qrcode.CaptureActivity");
            try {
                activity.startActivityForResult(intent, 10003);
            } catch (Exception e) {
                new WebDialogHelper(activity).showQrcodeDialog(permissionChecker, tabController);
            }
        }
    }

    public void openInNewTab(final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tabController.showUrlBar(url);
            }
        });
    }

    /**
     * 打开TTS
     */
    public void openTtsSettings() {
        try {
            // Opens the system text-to-speech settings by action string. Any exception, such as no
            // matching activity, shows a toast instead.
            Intent intent = new Intent("com.android.settings.TTS_SETTINGS");
            activity.startActivity(intent);
        } catch (Exception e) {
            ToastUtils.showShort(R.string.launch_tts_settings);
        }
    }

    /**
     * 显示对话框
     */
    public void showRestartPrompt(final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posts a share dialog with the given message to the UI thread.
                new ShareHelper(activity).showShareOptions(R.string.share_dialog_title, message, true);
            }
        });
    }

    /**
     * 显示user agent列表
     */
    public void showUaChooser() {
        // Adds one extra last row for managing the list: rows 0 to count-1 map to keys and row
        // count opens UaSettingActivity. With 3 agents there are 4 rows, and tapping row 3 opens
        // the settings screen. A row is checked when its hash equals the current user-agent type.
        final List<CacheKey> keys = UserAgentDao.getInstance().getAgents(true);
        int size = keys.size();
        final int count = size;
        String[] agents = new String[size + 1];
        boolean[] flags = new boolean[size + 1];
        int current = BrowserSettings.getInstance().getUserAgentType();
        for (int i = 0; i < keys.size(); i++) {
            CacheKey key = keys.get(i);
            agents[i] = key.url;
            if (key.hash == current) {
                flags[i] = true;
            }
        }
        agents[keys.size()] = ResourceUtils.getString2(R.string.manage_ua_list);
        ListDialog dialog = new ListDialog(activity);
        dialog.setChecked(flags);
        dialog.setItems(agents, new ListDialog.OnItemSelectListener() {

            @Override
            public void onItemSelect(int id) {
                if (id == count) {
                    openUaSettings();
                } else {
                    // Stores the chosen row's hash as the user-agent type, then asks the host to
                    // reload without cache and to reload the page.
                    int type = keys.get(id).hash;
                    BrowserSettings.getInstance().setUserAgentType(type);
                    tabController.reloadWithoutCache();
                    tabController.reloadPage();
                }
            }
        });
        dialog.show();
    }

    /**
     * 打开文件夹页面
     */
    public void openUrlInTab(final String name) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tabController.openBookmarkFolder(name);
            }
        });
    }

    /**
     * 启动Activity
     */
    public void openActivityOnUi(final String activity) {
        // The parameter named activity hides the field, so this.activity is needed to post the
        // runnable; the string goes to openActivityByName.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                openActivityByName(activity);
            }
        });
    }

    /**
     * 添加到后台
     */
    public void loadUrlOnUi(final String url) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                tabController.setCurrentUrl(url);
            }
        });
    }
}
