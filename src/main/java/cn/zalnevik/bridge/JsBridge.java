/*
 * Exposes methods marked with @JavascriptInterface that page scripts in a WebView can call, and
 * most of them pass straight on to the shared BrowserController or to singleton DAOs and managers.
 * Results go back to the page as primitives or JSON text. Private helpers turn JSON argument
 * strings into header maps and URL lists, and turn stored web-app and resource records into JSON
 * objects. File methods pass page-supplied names through resolveExternalPath, which keeps paths
 * inside StoragePaths.externalFilesDir. requestTextAsync first cancels the previous batch through
 * cancelAsync, then starts a TextRequestTask that fetches URLs off the main thread and sends each
 * result back as a JavaScript call loaded through the controller.
 */
package cn.zalnevik.bridge;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import cn.zalnevik.App;
import cn.zalnevik.backup.AdFilter;
import cn.zalnevik.backup.AppInfo;
import cn.zalnevik.backup.BackupManager;
import cn.zalnevik.dao.HistoryDao;
import cn.zalnevik.dao.ResourceDao;
import cn.zalnevik.dao.StorageDao;
import cn.zalnevik.dao.TaskDao;
import cn.zalnevik.dao.UserAgentDao;
import cn.zalnevik.dao.WebAppDao;
import cn.zalnevik.h.script.BookmarkScripts;
import cn.zalnevik.h.settings.AppConfig;
import cn.zalnevik.browser.controller.BrowserController;
import cn.zalnevik.browser.controller.SiteSaver;
import cn.zalnevik.browser.manager.BookmarkManager;
import cn.zalnevik.browser.manager.OneShotFlags;
import cn.zalnevik.browser.view.LinkListView;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.helper.Preferences;
import cn.zalnevik.model.Bookmark;
import cn.zalnevik.model.CacheKey;
import cn.zalnevik.model.prefs.AppState;
import cn.zalnevik.util.FileTypeUtils;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.IntentUtils;
import cn.zalnevik.util.ResourceStreams;
import cn.zalnevik.util.ResourceUtils;
import cn.zalnevik.util.StreamUtils;
import cn.zalnevik.util.TabCache;
import cn.zalnevik.util.UrlUtils2;
import cn.zalnevik.webapp.model.ResourceEntry;
import cn.zalnevik.webapp.model.WebAppInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsBridge {

    /**
     * Set once in the constructor; receives the UI-facing calls and the callback scripts posted by
     * TextRequestTask.
     */
    private BrowserController browserHelper;
    /**
     * Null until the first requestTextAsync and again after cancelAsync; each requestTextAsync
     * replaces the list, so it holds at most one task.
     */
    private List<TextRequestTask> requestTextTaskList;

    public JsBridge(BrowserController browserHelper) {
        this.browserHelper = browserHelper;
    }

    /**
     * Expects a JSON array of objects, each with string "key" and "value"; for example
     * [{"key":"Referer","value":"x"}] gives {Referer=x}. A null argument gives an empty map. On
     * malformed JSON the loop stops and the entries read before the error are kept. A later
     * duplicate key overwrites an earlier one.
     */
    private HashMap<String, String> getHeaders(String headersJson) {
        HashMap<String, String> headers = new HashMap<>();
        if (headersJson != null) {
            try {
                JSONArray jsonArray = new JSONArray(headersJson);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String key = jsonObject.getString("key");
                    String value = jsonObject.getString("value");
                    headers.put(key, value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return headers;
    }

    /**
     * Builds the JSON shape returned by getManifest and getManifestArray; the enable, js, html and
     * system flags that putManifest reads are not written here. Returns null if a put throws, and
     * both callers then skip the entry or return null.
     */
    private JSONObject getManifestObject(WebAppInfo webApp) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("id", webApp.id);
            jsonObject.put("type", webApp.type);
            jsonObject.put("name", webApp.name);
            jsonObject.put("home", webApp.home);
            jsonObject.put("version", webApp.version);
            jsonObject.put("host", webApp.host);
            jsonObject.put("author", webApp.author);
            jsonObject.put("icon", webApp.icon);
            jsonObject.put("brief", webApp.brief);
        } catch (JSONException e) {
            e.printStackTrace();
            jsonObject = null;
        }
        return jsonObject;
    }

    /**
     * Uses the key names that putRes reads, but "id" is filled from createdTime and "appid" from
     * groupId.
     */
    private JSONObject getResObject(ResourceEntry resource) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("id", resource.createdTime);
            jsonObject.put("appid", resource.groupId);
            jsonObject.put("enable", resource.enabled);
            jsonObject.put("url", resource.url);
            jsonObject.put("name", resource.name);
            jsonObject.put("mime", resource.mimeType);
            jsonObject.put("encoding", resource.encoding);
        } catch (JSONException e) {
            e.printStackTrace();
            jsonObject = null;
        }
        return jsonObject;
    }

    /**
     * Returns the joined path only when its canonical form is the storage root itself or lies
     * below it. Example: with root /data/files, "a/b.txt" returns /data/files/a/b.txt, while
     * "../x" canonicalizes to /data/x and gives null. An IOException also gives null.
     */
    private String resolveExternalPath(String name) {
        String path = StoragePaths.externalFilesDir + "/" + name;
        try {
            String base = new File(StoragePaths.externalFilesDir + "/").getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // The separator is added before the prefix test so that a sibling such as /data/files2
            // does not count as lying under /data/files.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            if (target.equals(base) || target.startsWith(prefix)) {
                // Returns the plain joined string, not the canonical target.
                return path;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads a JSON array of objects that each have a string "url". Malformed input returns the
     * URLs parsed before the error, or an empty list if nothing parsed. TextRequestTask is its
     * only caller.
     */
    private List<String> getUrlList(String listJson) {
        List<String> urlList = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(listJson);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String url = jsonObject.getString("url");
                urlList.add(url);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return urlList;
    }

    @JavascriptInterface
    public boolean downloadFile(String from, String to, String headersJson) {
        // The target is checked before any network access, so a rejected name returns false
        // without opening the source.
        String path = resolveExternalPath(to);
        if (path == null) {
            return false;
        }
        InputStream input = ResourceStreams.openStream(from, getHeaders(headersJson));
        // The return value is the result of the copy.
        return FileUtils.copyStreamToFile(input, path);
    }

    @JavascriptInterface
    @Deprecated
    public void saveTxt(String text, String title) {
        browserHelper.saveTextOnUi(text, title);
    }

    @JavascriptInterface
    public void select(String url, String type) {
        browserHelper.showChoiceDialogOnUi(url, type);
    }

    @JavascriptInterface
    public void loadUrl(String cookie, String url) {
        // The second argument goes through getHeaders, so anything that is not a JSON array of
        // key/value objects becomes an empty map.
        browserHelper.callJs(cookie, getHeaders(url));
    }

    @JavascriptInterface
    public void loadData(String data, String url) {
        browserHelper.addTab(url, data);
    }

    @JavascriptInterface
    public void login(String username, String password) {
        // Both values are stored in AppConfig and come back from getInfo under "userName" and
        // "password".
        AppConfig.getInstance().setUsername(username);
        AppConfig.getInstance().setPassword(password);
    }

    @JavascriptInterface
    @Deprecated
    public void menuPush(String title, String url) {
        // Intentionally does nothing.
    }

    @JavascriptInterface
    public void shareText(String text) {
        browserHelper.showRestartPrompt(text);
    }

    @JavascriptInterface
    public void clickSpeech() {
        browserHelper.showHintToast();
    }

    @JavascriptInterface
    public void stopSpeech() {
        browserHelper.refreshOnUi();
    }

    @JavascriptInterface
    public void startSpeech(String text) {
        browserHelper.openInNewTab(text);
    }

    @JavascriptInterface
    public void editHome(String title) {
        browserHelper.showContextMenuForUrl(title);
    }

    @JavascriptInterface
    public void setClipboard(String text) {
        IntentUtils.copyText(text, 0);
    }

    @JavascriptInterface
    public void setNestedScroll(boolean isDesktop) {
        browserHelper.setDesktopMode(isDesktop);
    }

    @JavascriptInterface
    public void setInject(boolean inject) {
        browserHelper.setToolbarEnabled(inject);
    }

    @JavascriptInterface
    public void showSource(String url, String useDefSearch, String long_) {
        browserHelper.loadSearchResult(url, useDefSearch, long_);
    }

    @JavascriptInterface
    public void transHtml(String imgUrl, String download, String desc) {
        browserHelper.updateTabOnUi(imgUrl, download, desc);
    }

    @JavascriptInterface
    public void edit(String imgUrl, String title, String desc, String url) {
        browserHelper.showConfirmOnUi(imgUrl, title, desc, url);
    }

    @JavascriptInterface
    public void setLongClick(boolean allowLongClick) {
        // Stored inverted: true turns volume-key paging off, and false turns it on.
        AppState.setVolumeKeyPaging(!allowLongClick);
    }

    @JavascriptInterface
    public void stopLoading() {
        browserHelper.clearPages();
    }

    @JavascriptInterface
    public void setSlide(boolean slideEnabled) {
        browserHelper.setToolbarVisible(slideEnabled);
    }

    @JavascriptInterface
    public void openActivity(String json) {
        browserHelper.openActivityOnUi(json);
    }

    @JavascriptInterface
    @Deprecated
    public String getEdition() {
        return AppConfig.getInstance().getEdition();
    }

    @JavascriptInterface
    @Deprecated
    public int getExp() {
        return AppConfig.getInstance().getExp();
    }

    @JavascriptInterface
    @Deprecated
    public int getPoint() {
        return AppConfig.getInstance().getPoint();
    }

    @JavascriptInterface
    @Deprecated
    public String getResponse(String string) {
        // Same as requestText with a null header string, which getHeaders turns into an empty map.
        return requestText(string, null);
    }

    @JavascriptInterface
    @Deprecated
    public String getImei() {
        return AppInfo.getInstance().getImei();
    }

    @JavascriptInterface
    @Deprecated
    public String getExt(String file) {
        return FileTypeUtils.getExtension(file);
    }

    @JavascriptInterface
    @Deprecated
    public int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    @JavascriptInterface
    @Deprecated
    public long getInstallTime() {
        return AppInfo.getInstance().getFirstInstallTime();
    }

    @JavascriptInterface
    @Deprecated
    public long getDeadline() {
        return AppConfig.getInstance().getDeadline();
    }

    @JavascriptInterface
    @Deprecated
    public int getVersionCode() {
        return AppInfo.getInstance().getVersionCode();
    }

    @JavascriptInterface
    public void setDeadline(long currentTimeMillis) {
        // Only accept deadlines at most 12 hours ahead of now.
        if (currentTimeMillis <= System.currentTimeMillis() + 43200000) {
            // Example: with now at 1,000,000 ms, any value up to 44,200,000 is stored and
            // 44,200,001 is silently ignored. Values in the past always pass.
            AppConfig.getInstance().setDeadline(currentTimeMillis);
        }
    }

    @JavascriptInterface
    @Deprecated
    public String getDomain(String url) {
        return UrlUtils2.getRootDomain(url);
    }

    @JavascriptInterface
    @Deprecated
    public String getHost(String url) {
        return UrlUtils2.extractHost(url);
    }

    @JavascriptInterface
    @Deprecated
    public void setPoint(int number) {
        AppConfig.getInstance().addPoint(number);
    }

    @JavascriptInterface
    @Deprecated
    public String getVersionName() {
        return AppInfo.getInstance().getVersionName();
    }

    /**
     * Collects app, device and account values into one flat JSON object. Android's JSONObject.put
     * drops the key when the value is null, so a missing string such as the username leaves its
     * key out instead of writing null.
     */
    @JavascriptInterface
    public String getInfo() {
        int sdkVersion = Build.VERSION.SDK_INT;
        AppInfo appInfo = AppInfo.getInstance();
        long installTime = appInfo.getFirstInstallTime();
        String versionName = appInfo.getVersionName();
        int versionCode = appInfo.getVersionCode();
        String imei = appInfo.getImei();
        String packageName = appInfo.getPackageName();
        String androidId = appInfo.getAndroidId();
        AppConfig config = AppConfig.getInstance();
        String userName = config.getUsername();
        String password = config.getPassword();
        String edition = config.getEdition();
        int exp = config.getExp();
        int point = config.getPoint();
        long deadline = AppConfig.getInstance().getDeadline();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("packageName", packageName);
            jsonObject.put("sdkVersion", sdkVersion);
            jsonObject.put("installTime", installTime);
            jsonObject.put("versionName", versionName);
            jsonObject.put("versionCode", versionCode);
            jsonObject.put("imei", imei);
            jsonObject.put("androidId", androidId);
            jsonObject.put("userName", userName);
            jsonObject.put("password", password);
            jsonObject.put("edition", edition);
            jsonObject.put("deadline", deadline);
            jsonObject.put("exp", exp);
            jsonObject.put("point", point);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @JavascriptInterface
    @Deprecated
    public void setExp(int number) {
        AppConfig.getInstance().addExp(number);
    }

    /**
     * Puts only each bookmark's title under "dir", one object per entry, in the order getBookmarks
     * returns them.
     */
    @JavascriptInterface
    public String getDirArray() {
        try {
            List<Bookmark> list = BookmarkManager.getInstance().getBookmarks();
            JSONArray jsonArray = new JSONArray();
            for (Bookmark w : list) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("dir", w.getBookTitle());
                jsonArray.put(jsonObject);
            }
            return jsonArray.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Key names differ from the getters behind them: "id" comes from getPageIndex, "url" from
     * getChapterName, "title" from getBookTitle and "type" from getChapterIndex. The key names are
     * what callers read.
     */
    @JavascriptInterface
    public String getMarkAndDirArray(String url) {
        try {
            List<Bookmark> list = BookmarkManager.getInstance().listEntries(url);
            JSONArray jsonArray = new JSONArray();
            for (Bookmark w : list) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", w.getPageIndex());
                jsonObject.put("url", w.getChapterName());
                jsonObject.put("title", w.getBookTitle());
                jsonObject.put("time", w.getCreateTime());
                jsonObject.put("type", w.getChapterIndex());
                jsonArray.put(jsonObject);
            }
            return jsonArray.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @JavascriptInterface
    public String getRequestArray(String maxTime) {
        return AdFilter.getInstance().getRequestLogJson(maxTime);
    }

    /**
     * Entries whose JSON build returned null are left out, so the array can be shorter than the
     * stored list.
     */
    @JavascriptInterface
    public String getResArray(int groupId) {
        List<ResourceEntry> resourceList = ResourceDao.getInstance().findByAppId(groupId);
        JSONArray jsonArray = new JSONArray();
        for (ResourceEntry resource : resourceList) {
            JSONObject jsonObject = getResObject(resource);
            if (jsonObject != null) {
                jsonArray.put(jsonObject);
            }
        }
        return jsonArray.toString();
    }

    @JavascriptInterface
    public String getText(String json) {
        String path = resolveExternalPath(json);
        if (path == null) {
            return null;
        }
        // Only reached for a path inside storage; the text is whatever readTextFile returns.
        return FileUtils.readTextFile(path);
    }

    @JavascriptInterface
    public String getStorage(String key, String group) {
        // Values are keyed by the pair of key and group; putStorage replaces and removeStorage
        // deletes the same pair.
        return StorageDao.getInstance().getValue(key, group);
    }

    @JavascriptInterface
    @Deprecated
    public boolean isProtect() {
        // Always returns false, whatever the settings hold.
        return false;
    }

    @JavascriptInterface
    public String getCustomList(int json) {
        List<CacheKey> list = UserAgentDao.getInstance().queryByType(json);
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray();
            // Key names differ from the fields: "id" comes from hash, "value" from name and
            // "title" from url.
            for (CacheKey w : list) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", w.hash);
                jsonObject.put("value", w.name);
                jsonObject.put("title", w.url);
                jsonArray.put(jsonObject);
            }
            return jsonArray.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @JavascriptInterface
    public void putCustom(String json) {
        try {
            // Requires int "type" and strings "value" and "title"; a missing or mistyped key stops
            // the method before saveCustom runs.
            JSONObject jsonObject = new JSONObject(json);
            int type = jsonObject.getInt("type");
            String json1 = jsonObject.getString("value");
            String json2 = jsonObject.getString("title");
            UserAgentDao.getInstance().saveCustom(type, json1, json2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public boolean putManifest(String appJson) {
        try {
            // id, type, version, enable, host, name, home, author, icon and brief are all
            // required; a missing or mistyped one returns false before anything is saved.
            JSONObject jsonObject = new JSONObject(appJson);
            int id = jsonObject.getInt("id");
            int type = jsonObject.getInt("type");
            int version = jsonObject.getInt("version");
            boolean enable = jsonObject.getBoolean("enable");
            String host = jsonObject.getString("host");
            String name = jsonObject.getString("name");
            String home = jsonObject.getString("home");
            String author = jsonObject.getString("author");
            String icon = jsonObject.getString("icon");
            String brief = jsonObject.getString("brief");
            // When "js" or "html" is absent it is derived from type: type 1 gives js only, 2 gives
            // html only, 3 gives both, and any other type gives neither. "system" is false unless
            // present and true.
            boolean js = jsonObject.has("js") ? jsonObject.getBoolean("js") : type == 1 || type == 3;
            boolean html = jsonObject.has("html") ? jsonObject.getBoolean("html") : type == 2 || type == 3;
            boolean sys = jsonObject.has("system") && jsonObject.getBoolean("system");
            WebAppInfo webApp = new WebAppInfo(id, type, version, enable, host, name, home, icon, author, brief, js, html, sys);
            WebAppDao.getInstance().saveWebApp(webApp);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    @JavascriptInterface
    public void putMarkOrDir(String bookTitle, String chapterName, String chapterIndex, long pageIndex) {
        BookmarkManager.getInstance().addEntryByType(bookTitle, chapterName, chapterIndex, pageIndex);
    }

    @JavascriptInterface
    @Deprecated
    public void putMedia(String bookTitle, String chapterName) {
        LinkListView.addLink(bookTitle, chapterName);
    }

    @JavascriptInterface
    public void putRecord(String name, String bookTitle, int chapterName, String chapterIndex) {
        // The arguments reach saveEntry in a different order: the int chapterName comes first,
        // then name, bookTitle and chapterIndex.
        BookmarkManager.getInstance().saveEntry(chapterName, name, bookTitle, chapterIndex);
    }

    @JavascriptInterface
    public boolean putRes(String jsonString) {
        try {
            // Every key is required, as in putManifest; a parse or type error returns false and
            // saves nothing.
            JSONObject jsonObject = new JSONObject(jsonString);

            int id = jsonObject.getInt("id");
            int appId = jsonObject.getInt("appid");
            boolean enable = jsonObject.getBoolean("enable");
            String url = jsonObject.getString("url");
            String name = jsonObject.getString("name");
            String mime = jsonObject.getString("mime");
            String encoding = jsonObject.getString("encoding");

            ResourceEntry re = new ResourceEntry(id, appId, url, name, mime, encoding, enable);
            ResourceDao.getInstance().saveResource(re);

            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    @JavascriptInterface
    public void putStorage(String key, String group, String value) {
        StorageDao.getInstance().replaceValue(key, group, value);
    }

    @JavascriptInterface
    public void putText(String fileName, String s, boolean append) {
        // A name outside storage is dropped without any signal to the page.
        String path = resolveExternalPath(fileName);
        if (path == null) {
            return;
        }
        FileUtils.writeText(path, s, append);
    }

    @JavascriptInterface
    public boolean putWebApp(String webInfo) {
        // The flag is set before the restore runs, so it stays set even when restoreFromSource
        // returns false.
        OneShotFlags.getInstance().setWebAppFlag();
        return BackupManager.getInstance().restoreFromSource(webInfo);
    }

    @JavascriptInterface
    public void putBlock(String urlPrefix, String packageUrl, int keepFlag) {
        AdFilter.getInstance().addRule(urlPrefix, packageUrl, keepFlag);
    }

    @JavascriptInterface
    public void removeBlock(String urlPrefix, String packageUrl, int keepFlag) {
        AdFilter.getInstance().removeRule(urlPrefix, packageUrl, keepFlag);
    }

    @JavascriptInterface
    public void renameTask(int id, String title) {
        TaskDao.getInstance().renameTask(id, title);
    }

    @JavascriptInterface
    public boolean queryApp(String packageName) {
        return IntentUtils.isPackageInstalled(packageName);
    }

    @JavascriptInterface
    public boolean queryRecord(int url, String title) {
        return BookmarkManager.getInstance().hasEntry(url, title);
    }

    @JavascriptInterface
    public void removeCustom(int id) {
        UserAgentDao.getInstance().deleteCustom(id);
    }

    @JavascriptInterface
    public void removeMarkOrDir(String title) {
        BookmarkManager.getInstance().removeEntryByKey(title);
    }

    @JavascriptInterface
    public void renameDir(String oldName, String newName) {
        BookmarkManager.getInstance().renameDir(oldName, newName);
    }

    @JavascriptInterface
    public void removeRecord(int url, String title) {
        BookmarkManager.getInstance().removeEntry(url, title);
    }

    @JavascriptInterface
    public void removeRes(int id) {
        ResourceDao.getInstance().deleteById(id);
    }

    @JavascriptInterface
    public void removeStorage(String key, String group) {
        StorageDao.getInstance().deleteByKey(key, group);
    }

    @JavascriptInterface
    public void setScrollBar(String bookTitle, boolean chapterName) {
        browserHelper.setPageOption(bookTitle, chapterName);
    }

    @JavascriptInterface
    public void setUrl(String urlString) {
        browserHelper.loadUrlOnUi(urlString);
    }

    @JavascriptInterface
    public void uninstallApp(String urlString) {
        browserHelper.uninstallPackage(urlString);
    }

    /**
     * Unlike getUrlList, a parse error here skips touchRecords entirely, so partly valid input
     * touches no record.
     */
    @JavascriptInterface
    public void updateMarkAndDirArray(String json) {
        try {
            List<String> urlList = new ArrayList<>();
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                String url = jsonObject.getString("url");
                urlList.add(url);
            }
            HistoryDao.getInstance().touchRecords(urlList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void showView() {
        browserHelper.updateTabBar();
    }

    @JavascriptInterface
    @Deprecated
    public void download(String url, String title) {
        browserHelper.showSaveDialogOnUi(url, title);
    }

    @JavascriptInterface
    public void showInput() {
        browserHelper.closeAllPages();
    }

    @JavascriptInterface
    public void trackScript(String url, String title) {
        browserHelper.loadUrlWithTitle(url, title);
    }

    @JavascriptInterface
    public void openQrcode() {
        browserHelper.openQrScannerOnUi();
    }

    @JavascriptInterface
    public void openBook(String onceUrl) {
        browserHelper.deleteRecordOnUi(onceUrl);
    }

    @JavascriptInterface
    public void openCatalog(String url, String title, String time, String pageIndex) {
        browserHelper.invokeJsOnUiThread(url, title, time, pageIndex);
    }

    @JavascriptInterface
    public void removeWebApp(int appId) {
        WebAppDao.getInstance().deleteById(appId);
    }

    @JavascriptInterface
    public boolean renameFile(String src, String title) {
        // Both names are resolved the same way, decided by the source name.
        boolean isFileUrl = src.startsWith("file");
        // A source starting with "file" sends both names through cacheKeyOf; any other source
        // sends both through resolveExternalPath, so renaming to a name outside storage returns
        // false.
        String folder = isFileUrl ? FileUtils.cacheKeyOf(src) : resolveExternalPath(src);
        String path = isFileUrl ? FileUtils.cacheKeyOf(title) : resolveExternalPath(title);
        if (folder == null || path == null) {
            return false;
        }
        File srcFile = new File(folder);
        File titleFile = new File(path);
        // renameTo is tried only when the source exists, and its own result, false when the move
        // fails, is returned.
        return srcFile.exists() && srcFile.renameTo(titleFile);
    }

    @JavascriptInterface
    public void deleteFile(String fileName) {
        // A null name throws at startsWith.
        if (fileName.startsWith("file")) {
            FileUtils.deletePath(FileUtils.cacheKeyOf(fileName));
        } else if (fileName.startsWith("http")) {
            // String.hashCode can be negative, giving a file name such as -12345 under bookDir.
            int hash = fileName.hashCode();
            FileUtils.deletePath(StoragePaths.bookDir + "/" + hash);
        } else {
            // Any other name is deleted only if it resolves inside storage; otherwise nothing
            // happens.
            String path = resolveExternalPath(fileName);
            if (path != null) {
                FileUtils.deletePath(path);
            }
        }
    }

    @JavascriptInterface
    public void requestTextAsync(String urlListJson, String headersJson, String callback) {
        // Cancelling first means only the latest call's callbacks keep arriving; a cancelled task
        // stops at its next isCancelled check, between URLs.
        cancelAsync();
        requestTextTaskList = new ArrayList<>();
        TextRequestTask cs = new TextRequestTask();
        // execute queues the task on AsyncTask's shared serial executor, so it can wait behind
        // other AsyncTasks in the app.
        cs.execute(urlListJson, headersJson, callback);
        requestTextTaskList.add(cs);
    }

    public void cancelAsync() {
        if (requestTextTaskList != null) {
            for (TextRequestTask task : requestTextTaskList) {
                // cancel(true) also interrupts the worker thread if it is blocked; after the list
                // is cleared, a second call does nothing.
                task.cancel(true);
            }
            requestTextTaskList = null;
        }
    }

    @JavascriptInterface
    public String requestText(String url, String headerJson) {
        // Runs synchronously on the bridge thread, and the calling script waits until the whole
        // body has been read.
        InputStream input = ResourceStreams.openStream(url, getHeaders(headerJson));
        return StreamUtils.readStreamText(input);
    }

    @JavascriptInterface
    public void transMedia(String url, String safeUrl, String postData, String headerJson) {
        browserHelper.openPageInTab(url, safeUrl, postData, headerJson);
    }

    @JavascriptInterface
    public String getManifest(int id) {
        WebAppInfo webApp = WebAppDao.getInstance().findById(id);
        if (webApp != null) {
            JSONObject jsonObject = getManifestObject(webApp);
            if (jsonObject != null) {
                return jsonObject.toString();
            }
        }
        return null;
    }

    @JavascriptInterface
    public void deleteTask(int id) {
        TaskDao.getInstance().deleteTask(id);
    }

    @JavascriptInterface
    public void transType(String url, String title, String headerJson) {
        browserHelper.loadUrlWithId(url, title, headerJson);
    }

    @JavascriptInterface
    public void addHome(String name, String row, String title, boolean backup) {
        // The site is saved with the current time. The backup flag then goes to setTabsEnabled
        // whatever the save did.
        SiteSaver siteSaver = new SiteSaver(null);
        siteSaver.saveSite(name, row, title, System.currentTimeMillis());
        browserHelper.setTabsEnabled(backup);
    }

    @JavascriptInterface
    public void addHide(String url, String safeUrl) {
        AdFilter.getInstance().addSelectorRule(url, safeUrl);
    }

    @JavascriptInterface
    public String getResString(String title) {
        return ResourceUtils.getStringByName(title);
    }

    @JavascriptInterface
    public Object getSetting(String key, String type) {
        Preferences preferences = App.getDataStore();
        // Type names must match exactly and are case-sensitive; any other type returns null, and a
        // null type throws NullPointerException from the string switch.
        return switch (type) {
            case "boolean" -> preferences.getBoolean(key);
            case "string" -> preferences.getString(key);
            case "int" -> preferences.getInt(key);
            case "float" -> preferences.getFloat(key);
            default -> null;
        };
    }

    @JavascriptInterface
    public void clearMarkAndDir() {
        BookmarkManager.getInstance().clearAllEntries();
    }

    @JavascriptInterface
    public String getManifestArray() {
        List<WebAppInfo> webAppList = WebAppDao.getInstance().getAll();
        JSONArray jsonArray = new JSONArray();
        for (WebAppInfo webApp : webAppList) {
            JSONObject jsonObject = getManifestObject(webApp);
            if (jsonObject != null) {
                jsonArray.put(jsonObject);
            }
        }
        return jsonArray.toString();
    }

    @JavascriptInterface
    public int getFilterType(String url, String type) {
        return AdFilter.getInstance().checkRequest(url, type, false);
    }

    @JavascriptInterface
    public void filterUrl(String from, String to) {
        AdFilter.getInstance().addUrlRule(from, to);
    }

    @JavascriptInterface
    @Deprecated
    public void pushAd(int type, String fileName, String subDir, String title) {
        TabCache.store(type, fileName, subDir, title);
    }

    // Fetches each URL and hands its text, Base64-encoded, to the page's callback.
    private class TextRequestTask extends AsyncTask<String, String, Void> {

        @Override
        protected Void doInBackground(String... strings) {
            // Parameters are positional: URL-list JSON, header JSON, callback name. URLs are
            // fetched one at a time in list order.
            String urlListJson = strings[0];
            String headersJson = strings[1];
            String callback = strings[2];
            List<String> urlList = getUrlList(urlListJson);
            for (String url : urlList) {
                if (isCancelled()) {
                    break;
                }
                // Unlike requestText, the raw header JSON string goes to openStream instead of a
                // map from getHeaders.
                InputStream input = ResourceStreams.openStream(url, headersJson);
                String text = StreamUtils.readStreamText(input);
                // A failed read passes the JavaScript literal null to the callback.
                String value = "null";
                if (text != null) {
                    // Base64 keeps quotes and newlines in the text from breaking the single-quoted
                    // literal. On the page, atob, escape and decodeURIComponent turn the bytes
                    // back into Unicode; this relies on getBytes using UTF-8, which is Android's
                    // default charset. Example: "hi" becomes aGk=, giving
                    // decodeURIComponent(escape(atob('aGk='))).
                    text = Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
                    value = String.format("decodeURIComponent(escape(atob('%s')))", text);
                }
                publishProgress(String.format("%s('%s',%s)", callback, BookmarkScripts.jsEscape(url), value));
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Runs on the main thread once per published script, in publish order, and hands each
            // script to the controller's loadUrl.
            String script = progress[0];
            browserHelper.loadUrl(script);
        }
    }
}
