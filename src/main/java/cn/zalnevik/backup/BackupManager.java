/*
 * Backs up and restores app data as JSON files of the form {"type": ..., "array": [...]}, one
 * format per module: settings, history records, tasks, books, catalogs, host storage, block rules,
 * menus and web apps. Each exportX method reads its DAO, maps every row to a JSON object, and
 * passes it to writeBackup, which writes a file and shows a dialog only when a Context is given.
 * backupAll calls every module in moduleTypes with a null Context and nests their results under
 * the "all" type, which restoreAll later reads back. Restoring sends parsed JSON through
 * restoreModule, which dispatches on "type" and recurses for nested lists. Browser bookmarks are
 * exported to and imported from a DL/DT/A HTML layout built and parsed with Jsoup.
 */
package cn.zalnevik.backup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import cn.zalnevik.App;
import cn.zalnevik.R;
import cn.zalnevik.dao.BlockDao;
import cn.zalnevik.dao.BookDao;
import cn.zalnevik.dao.CatalogDao;
import cn.zalnevik.dao.HistoryDao;
import cn.zalnevik.dao.HtmlRuleDao;
import cn.zalnevik.dao.MenuDao;
import cn.zalnevik.dao.ResourceDao;
import cn.zalnevik.dao.ScriptDao;
import cn.zalnevik.dao.StorageDao;
import cn.zalnevik.dao.TaskDao;
import cn.zalnevik.dao.WebAppDao;
import cn.zalnevik.h.settings.AppSettings;
import cn.zalnevik.h.settings.BrowserSettings;
import cn.zalnevik.h.settings.FilterSettings;
import cn.zalnevik.h.settings.LayoutSettings;
import cn.zalnevik.h.settings.MetaSettings;
import cn.zalnevik.h.settings.ReadSettings;
import cn.zalnevik.h.settings.SitePermissions;
import cn.zalnevik.browser.manager.BookmarkManager;
import cn.zalnevik.browser.listener.BrowserHost;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.helper.Preferences;
import cn.zalnevik.helper.ShareHelper;
import cn.zalnevik.meta.prefs.ReaderPrefs;
import cn.zalnevik.model.BookInfo;
import cn.zalnevik.model.Bookmark;
import cn.zalnevik.model.Chapter;
import cn.zalnevik.model.HostStorageItem;
import cn.zalnevik.model.Paddings;
import cn.zalnevik.model.SettingItem;
import cn.zalnevik.reader.bean.ChapterInfo;
import cn.zalnevik.util.CachePaths;
import cn.zalnevik.util.DateUtils;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.ResourceStreams;
import cn.zalnevik.util.ResourceUtils;
import cn.zalnevik.util.StreamUtils;
import cn.zalnevik.util.ToastUtils;
import cn.zalnevik.util.UriTextReader;
import cn.zalnevik.view.dialog.EditDialog;
import cn.zalnevik.webapp.model.ResourceEntry;
import cn.zalnevik.webapp.model.UrlRule;
import cn.zalnevik.webapp.model.WebAppEntry;
import cn.zalnevik.webapp.model.WebAppInfo;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

public class BackupManager {
    /**
     * These values are both the "type" written into each backup file and the case labels in
     * restoreModule and exportModule; they must stay final with literal initializers to remain
     * constant expressions the switches accept.
     */
    private final String settingType = "setting";
    private final String recordType = "record";
    private final String taskType = "task";
    private final String bookType = "book";
    private final String catalogType = "catalog";
    private final String storageType = "storage";
    private final String blockType = "block";
    private final String menuType = "menu";
    private final String webappType = "webapp";

    /**
     * Envelope type for a combined backup whose array holds one envelope per module; it is also
     * the base name of the fixed file that restoreAll reads.
     */
    private final String allType = "all";

    /**
     * Set first from the construction timestamp, then replaced with a fresh dated path on every
     * exportBookmarks call.
     */
    private String bookmarkFilePath;

    /**
     * Order in which backupAll exports modules; "webapp" is not in it, so web apps leave only
     * through exportModule or webappToJson.
     */
    private String[] moduleTypes;

    private static BackupManager instance;

    /**
     * Lazily creates the one shared instance; the null check is repeated inside the class lock so
     * two threads racing past the first check still construct it only once.
     */
    public static BackupManager getInstance() {
        if (instance == null) {
            synchronized (BackupManager.class) {
                if (instance == null) {
                    instance = new BackupManager();
                }
            }
        }
        return instance;
    }

    /**
     * The timestamp is captured once here, so backupFileName and bookmarkFilePath start with the
     * creation time until backupAll or exportBookmarks replace them.
     */
    private BackupManager() {
        timestamp = DateUtils.formatDate(System.currentTimeMillis());
        backupFileName = ResourceUtils.getString2(R.string.backup_name) + "-" + timestamp;
        moduleTypes = new String[]{
                settingType, recordType, taskType, bookType,
                catalogType, storageType, blockType, menuType
        };
        bookmarkFilePath = StoragePaths.backupDir + "/" +
                ResourceUtils.getString2(R.string.backup_bookmark_name) + "-" + timestamp + ".html";

    }

    /**
     * Creates the backup directory before building the path, so callers that only read, such as
     * restoreBackup, also create it; for example "all" maps to backupDir + "/all.json".
     */
    private String jsonPath(String filename) {
        FileUtils.ensureDirectory(StoragePaths.backupDir);
        return StoragePaths.backupDir + "/" + filename + ".json";
    }

    /**
     * With a null context the envelope is built and returned without touching disk or showing UI,
     * which is how backupAll gathers module data; on a JSONException a toast appears (only with a
     * context) and the partly filled object is still returned.
     */
    private JSONObject writeBackup(Context context, String type, String filename, JSONArray entries) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("array", entries);
            String path = jsonPath(filename);
            if (context != null) {
                FileUtils.writeTextSafe(path, json.toString());
                showBackupResult(context, path);
            }
        } catch (JSONException e) {
            if (context != null) {
                ToastUtils.showLong("备份失败");
            }
        }
        return json;
    }

    /**
     * Names the file after the module type plus the formatted current date, so a book export
     * becomes "book-" followed by that date.
     */
    private JSONObject writeTypedBackup(Context context, String type, JSONArray entries) {
        return writeBackup(context, type, type + "-" + DateUtils.formatDate(System.currentTimeMillis()), entries);
    }

    /**
     * Each element must be a JSON object envelope; a non-object element throws, and the catch ends
     * the loop, so later modules in the list are not restored.
     */
    private void restoreEntries(JSONArray entries) {
        try {
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                restoreModule(entry);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Failures are caught per envelope: an empty {} from a module that had no rows lacks "type",
     * throws here, and is skipped while restoreEntries continues with the next element.
     */
    private void restoreModule(JSONObject entry) {
        try {
            String type = entry.getString("type");
            JSONArray array = entry.getJSONArray("array");
            switch (type) {
                case settingType:
                    restoreSettings(array);
                    break;
                case recordType:
                    restoreRecords(array);
                    break;
                case bookType:
                    restoreBooks(array);
                    break;
                case taskType:
                    restoreTasks(array);
                    break;
                case catalogType:
                    restoreCatalogs(array);
                    break;
                case storageType:
                    restoreStorage(array);
                    break;
                case blockType:
                    restoreBlocks(array);
                    break;
                case menuType:
                    restoreMenus(array);
                    break;
                case webappType:
                    restoreWebapps(array);
                    break;
                // "all" and any unrecognized type are treated as a list of nested envelopes, so an
                // unknown module name recurses into its array instead of being dropped.
                case allType:
                    restoreEntries(array);
                    break;
                default:
                    restoreEntries(array);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one DT containing an A link per record; nothing is written when the meta directory
     * cannot be ensured, leaving the caller's parent element empty.
     */
    private void appendBookmarks(Element parent, List<Bookmark> records) {
        if (!StoragePaths.ensureDirectory(StoragePaths.metaDir)) {
            return;
        }

        for (Bookmark bookmark : records) {
            // Only records with chapter index 3 are exported, the same value ImportBookmarkTask
            // stores for each imported link; the chapter name holds the URL and the book title the
            // link text.
            if (bookmark.getChapterIndex() == 3) {
                Element a = new Element(Tag.valueOf("A"), "");
                a.attr("HREF", bookmark.getChapterName());
                a.appendText(bookmark.getBookTitle());

                Element item = new Element(Tag.valueOf("DT"), "");
                item.appendChild(a);
                parent.appendChild(item);
            }
        }
    }

    /**
     * Each entry carries key, type and value as strings, and the value is converted back according
     * to the type tag before being stored in the shared data store.
     */
    private void restoreSettings(JSONArray entries) {
        Preferences store = App.getDataStore();
        try {
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                String key = entry.getString("key");
                String type = entry.getString("type");
                String value = entry.getString("value");
                // Only JSONException is caught, so a value that fails Integer.parseInt or
                // Float.parseFloat raises NumberFormatException out of this method and skips the
                // remaining entries.
                switch (type) {
                    case "boolean":
                        store.putBoolean(key, Boolean.parseBoolean(value));
                        break;
                    case "int":
                        store.putInt(key, Integer.parseInt(value));
                        break;
                    case "float":
                        store.putFloat(key, Float.parseFloat(value));
                        break;
                    case "string":
                        // The literal text "null" is stored as a null string rather than the
                        // four-letter word.
                        if ("null".equals(value)) {
                            value = null;
                        }
                        store.putString(key, value);
                        break;
                    // Entries with any other type tag are ignored without error.
                    default:
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the fixed file "<type>.json" in the backup directory through the asynchronous file-URI
     * path.
     */
    private void restoreBackup(String type) {
        String jsonPath = jsonPath(type);
        restoreFromPath(jsonPath);
    }

    /**
     * Rebuilds history rows from the keys exportRecords writes; a missing required key ends the
     * loop, but rows parsed before it are still saved below.
     */
    private void restoreRecords(JSONArray records) {
        List<Bookmark> rlist = new ArrayList<>();
        try {
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                Bookmark bookmark = new Bookmark();

                bookmark.setCreateTime(record.getLong("time"));
                bookmark.setChapterName(record.getString("url"));
                bookmark.setChapterIndex(record.getInt("type"));
                bookmark.setBookTitle(record.getString("title"));
                // "other" may be absent, for instance when the exported content was null and
                // JSONObject.put dropped the key, so it falls back to null instead of throwing.
                bookmark.setContent(record.optString("other", null));

                rlist.add(bookmark);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HistoryDao.getInstance().saveAll(rlist);
    }

    /**
     * Always restores with pull set, so uploadFullBackup runs after a successful restore.
     */
    private void restoreFromPath(String path) {
        Uri uri = Uri.parse("file://" + path);
        restoreFromUri(uri, true);
    }

    /**
     * Returns an empty object without writing a file when there is no history; otherwise each
     * record goes out under the same keys restoreRecords expects.
     */
    private JSONObject exportRecords(Context context) {
        JSONObject json;
        List<Bookmark> records = HistoryDao.getInstance().getAll();
        if (records.size() != 0) {
            JSONArray array = new JSONArray();

            for (Bookmark bookmark : records) {
                try {
                    JSONObject record = new JSONObject();
                    record.put("time", bookmark.getCreateTime());
                    record.put("url", bookmark.getChapterName());
                    record.put("type", bookmark.getChapterIndex());
                    record.put("title", bookmark.getBookTitle());
                    record.put("other", bookmark.getContent());

                    array.put(record);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            json = writeTypedBackup(context, recordType, array);
        } else {
            json = new JSONObject();
        }
        return json;
    }

    /**
     * Builds a DT holding an H3 with the folder title followed by a DL of that folder's links, the
     * nesting ImportBookmarkTask looks for when it reads folders back.
     */
    private Element buildBookmarkFolder(String title) {
        Element table = new Element(Tag.valueOf("DL"), "");
        List<Bookmark> records =
                BookmarkManager.getInstance().listEntries(title);
        appendBookmarks(table, records);

        Element header = new Element(Tag.valueOf("H3"), "");
        header.appendText(title);

        Element item = new Element(Tag.valueOf("DT"), "");
        item.appendChild(header);
        item.appendChild(table);

        return item;
    }

    /**
     * Key names mirror exportBooks exactly, with "author" feeding the cover and "icon" the intro,
     * so changing a key on one side requires the same change on the other; "name" is optional and
     * becomes null when absent.
     */
    private void restoreBooks(JSONArray books) {
        List<BookInfo> rlist = new ArrayList<>();
        try {
            for (int i = 0; i < books.length(); i++) {
                JSONObject book = books.getJSONObject(i);
                BookInfo bookInfo = new BookInfo();
                bookInfo.setUrl(book.getString("url"));
                bookInfo.setType(book.getInt("type"));
                bookInfo.setName(book.optString("name", null));
                bookInfo.setCover(book.getString("author"));
                bookInfo.setChapterCount(book.getInt("position"));
                bookInfo.setLastReadIndex(book.getInt("address"));
                bookInfo.setIntro(book.getString("icon"));
                bookInfo.setSource(book.getString("next"));
                bookInfo.setRefresh(book.getBoolean("refresh"));

                rlist.add(bookInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BookDao.getInstance().saveAll(rlist);
    }

    /**
     * Serializes every task, including its id, so restoreTasks can keep the same identifiers; no
     * tasks yields an empty object and no file.
     */
    private JSONObject exportTasks(Context context) {
        JSONObject json;
        List<ReaderPrefs> tasks = TaskDao.getInstance().getAllTasks();
        if (tasks.size() != 0) {
            JSONArray array = new JSONArray();

            for (ReaderPrefs task : tasks) {
                try {
                    JSONObject record = new JSONObject();

                    record.put("id", task.getId());
                    record.put("url", task.getUrl());
                    record.put("type", task.getType());
                    record.put("name", task.getName());
                    record.put("folder", task.getDir());
                    record.put("thread", task.getThreadCount());
                    record.put("ua", task.getUserAgent());
                    record.put("finish", task.isComplete());

                    array.put(record);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            json = writeTypedBackup(context, taskType, array);
        } else {
            json = new JSONObject();
        }
        return json;
    }

    /**
     * A JSONException on any task stops parsing, and only tasks parsed before it are handed to
     * saveAllTasks.
     */
    private void restoreTasks(JSONArray tasks) {
        List<ReaderPrefs> rlist = new ArrayList<>();
        try {
            for (int i = 0; i < tasks.length(); i++) {
                JSONObject task = tasks.getJSONObject(i);
                ReaderPrefs spiderTask = new ReaderPrefs();

                // When "id" is missing the URL's String.hashCode becomes the id; because
                // getString("url") runs first as the default argument, a task without "url" throws
                // even when it has an id.
                spiderTask.setId(task.optInt("id", task.getString("url").hashCode()));
                spiderTask.setUrl(task.getString("url"));
                spiderTask.setType(task.getInt("type"));
                spiderTask.setName(task.getString("name"));
                spiderTask.setDir(task.getString("folder"));
                spiderTask.setUserAgent(task.getString("ua"));
                spiderTask.setThreadCount(task.getInt("thread"));
                spiderTask.setComplete(task.getBoolean("finish"));

                rlist.add(spiderTask);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TaskDao.getInstance().saveAllTasks(rlist);
    }

    /**
     * Unlike the other restore methods, a parse error returns before any change, so the existing
     * catalog survives a bad file.
     */
    private void restoreCatalogs(JSONArray catalogs) {
        List<ChapterInfo> rlist = new ArrayList<>();
        try {
            for (int i = 0; i < catalogs.length(); i++) {
                JSONObject catalog = catalogs.getJSONObject(i);
                ChapterInfo chapter = new ChapterInfo();

                chapter.setIndex(catalog.getInt("bookid"));
                chapter.setPageRange(catalog.getString("url"));
                chapter.setTitle(catalog.getString("title"));
                chapter.setLoaded(catalog.getBoolean("save"));
                chapter.setPosition(catalog.getInt("position"));

                rlist.add(chapter);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // A successful parse replaces the whole catalog: every existing row is deleted before the
        // restored list is saved.
        CatalogDao.getInstance().deleteAll();
        CatalogDao.getInstance().saveAll(rlist);
    }

    /**
     * Writes the mirror image of restoreBooks' key mapping; an empty book table returns an empty
     * object without writing a file.
     */
    private JSONObject exportBooks(Context context) {
        JSONObject json;
        List<BookInfo> bookInfos = BookDao.getInstance().getAllBooks();
        if (bookInfos.size() != 0) {
            JSONArray array = new JSONArray();

            for (BookInfo book : bookInfos) {
                try {
                    JSONObject record = new JSONObject();

                    record.put("url", book.getUrl());
                    record.put("type", book.getType());
                    record.put("name", book.getName());
                    record.put("author", book.getCover());
                    record.put("position", book.getChapterCount());
                    record.put("address", book.getLastReadIndex());
                    record.put("icon", book.getIntro());
                    record.put("next", book.getSource());
                    record.put("refresh", book.isRefresh());

                    array.put(record);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            json = writeTypedBackup(context, bookType, array);
        } else {
            json = new JSONObject();
        }
        return json;
    }

    /**
     * Each chapter is stored under "bookid", "url", "title", "position" and "save", the keys
     * restoreCatalogs reads back.
     */
    private JSONObject exportCatalogs(Context context) {
        JSONObject json;
        List<ChapterInfo> catalogs = CatalogDao.getInstance().getAllChapters();
        if (catalogs.size() != 0) {
            JSONArray array = new JSONArray();

            for (ChapterInfo task : catalogs) {
                try {
                    JSONObject record = new JSONObject();

                    record.put("bookid", task.getIndex());
                    record.put("url", task.getPageRange());
                    record.put("title", task.getTitle());
                    record.put("position", task.getPosition());
                    record.put("save", task.isLoaded());

                    array.put(record);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            json = writeTypedBackup(context, catalogType, array);
        } else {
            json = new JSONObject();
        }
        return json;
    }

    /**
     * Each item is rebuilt from host, keyword and value with 0L as its final constructor argument,
     * since the export does not carry that field.
     */
    private void restoreStorage(JSONArray storages) {
        List<HostStorageItem> rlist = new ArrayList<>();
        try {
            for (int i = 0; i < storages.length(); i++) {
                JSONObject storage = storages.getJSONObject(i);

                String host = storage.getString("host");
                String keyword = storage.getString("keyword");
                String value = storage.getString("value");
                HostStorageItem hostStorage = new HostStorageItem(host, keyword, value, 0L);

                rlist.add(hostStorage);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StorageDao.getInstance().saveAll(rlist);
    }

    /**
     * Reads the item's public host, keyword and value fields directly; an empty table gives an
     * empty object and no file.
     */
    private JSONObject exportStorage(Context context) {
        JSONObject json;
        List<HostStorageItem> storages = StorageDao.getInstance().loadAll();
        if (storages.size() != 0) {
            JSONArray array = new JSONArray();

            for (HostStorageItem storage : storages) {
                try {
                    JSONObject item = new JSONObject();

                    item.put("host", storage.host);
                    item.put("keyword", storage.keyword);
                    item.put("value", storage.value);

                    array.put(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            json = writeTypedBackup(context, storageType, array);
        } else {
            json = new JSONObject();
        }
        return json;
    }

    /**
     * Block rules are kept as Chapter objects: the title holds "host", the URL holds "rule" and
     * the index holds "type", matching exportBlocks.
     */
    private void restoreBlocks(JSONArray blocks) {
        List<Chapter> rlist = new ArrayList<>();
        try {
            for (int i = 0; i < blocks.length(); i++) {
                JSONObject block = blocks.getJSONObject(i);
                Chapter chapter = new Chapter();
                chapter.setTitle(block.getString("host"));
                chapter.setUrl(block.getString("rule"));
                chapter.setIndex(block.getInt("type"));

                rlist.add(chapter);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BlockDao.getInstance().saveAll(rlist);
    }

    /**
     * Uses the same three keys restoreBlocks reads; an empty table returns an empty object without
     * writing.
     */
    private JSONObject exportBlocks(Context context) {
        JSONObject json;
        List<Chapter> blocks = BlockDao.getInstance().getAllBlocks();
        if (blocks.size() != 0) {
            JSONArray array = new JSONArray();

            for (Chapter block : blocks) {
                try {
                    JSONObject item = new JSONObject();

                    item.put("host", block.getTitle());
                    item.put("rule", block.getUrl());
                    item.put("type", block.getIndex());

                    array.put(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            json = writeTypedBackup(context, blockType, array);
        } else {
            json = new JSONObject();
        }
        return json;
    }

    /**
     * Menu rows are Paddings objects whose top, left and spacing hold "itemid", "type" and
     * "position"; a parse error keeps the rows read so far.
     */
    private void restoreMenus(JSONArray menus) {
        List<Paddings> rlist = new ArrayList<>();
        try {
            for (int i = 0; i < menus.length(); i++) {
                JSONObject menu = menus.getJSONObject(i);
                Paddings item = new Paddings();
                item.setTop(menu.getInt("itemid"));
                item.setLeft(menu.getInt("type"));
                item.setSpacing(menu.getInt("position"));

                rlist.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // saveMenu numbers the rows in list order, so the saved order comes first.
        Collections.sort(rlist, (first, second) -> first.getSpacing() - second.getSpacing());
        MenuDao.getInstance().saveMenu(rlist);
    }

    /**
     * Each element carries a "manifest" plus "html", "js" and "res" arrays; any JSONException ends
     * the whole import, though apps, rules and resource files saved before it remain.
     */
    private void restoreWebapps(JSONArray webapps) {
        try {
            for (int i = 0; i < webapps.length(); i++) {
                JSONObject appJson = webapps.getJSONObject(i);

                JSONObject man = appJson.getJSONObject("manifest");

                int id = man.getInt("id");
                int ctype = man.getInt("type");
                String name = man.getString("name");
                String home = man.getString("home");
                int version = man.getInt("version");
                String host = man.getString("host");
                String author = man.getString("author");
                String icon = man.getString("icon");
                String brief = man.getString("brief");
                // Files without a "js" flag derive it from the type: ctype 1 or 3 gives true, any
                // other value false.
                boolean js = false;
                if (man.has("js")) {
                    js = man.getBoolean("js");
                } else {
                    if (ctype == 1 || ctype == 3) {
                        js = true;
                    }
                }
                boolean html = false;
                if (man.has("html")) {
                    html = man.getBoolean("html");
                } else {
                    // Without an "html" flag, ctype 2 or 3 gives true; so ctype 3 enables both,
                    // ctype 1 only js, ctype 2 only html, and 0 neither.
                    if (ctype == 2 || ctype == 3) {
                        html = true;
                    }
                }
                boolean isSysApp = false;
                if (man.has("system")) {
                    isSysApp = man.getBoolean("system");
                }

                WebAppInfo appInfo = new WebAppInfo(
                        id, ctype, version, true,
                        host, name, home, icon,
                        author, brief, js, html, isSysApp
                );
                WebAppDao.getInstance().saveWebApp(appInfo);

                // All three sub-arrays are required; a manifest without "html", "js" or "res"
                // throws after the app itself has already been saved.
                JSONArray htmlArray = appJson.getJSONArray("html");
                for (int j = 0; j < htmlArray.length(); j++) {
                    JSONObject htmlJson = htmlArray.getJSONObject(j);

                    int saId = htmlJson.getInt("id");
                    int saAppid = htmlJson.getInt("appid");
                    String saRegex = htmlJson.getString("regex");
                    String saHost = htmlJson.getString("host");
                    String saName = htmlJson.getString("name");
                    String saUrl = htmlJson.getString("url");
                    String saDebug = htmlJson.getString("debug");
                    boolean saEnable = htmlJson.getBoolean("enable");

                    WebAppEntry appEntry = new WebAppEntry(
                            saId, saAppid, saHost, saRegex, saUrl, saName, saDebug, saEnable
                    );
                    HtmlRuleDao.getInstance().saveRule(appEntry);
                }

                JSONArray jsArray = appJson.getJSONArray("js");
                for (int j = 0; j < jsArray.length(); j++) {
                    JSONObject jsJson = jsArray.getJSONObject(j);

                    int saId = jsJson.getInt("id");
                    int saAppid = jsJson.getInt("appid");
                    String saRegex = jsJson.getString("regex");
                    String saHost = jsJson.getString("host");
                    String saName = jsJson.getString("name");
                    String saUrl = jsJson.getString("url");
                    String saDebug = jsJson.getString("debug");
                    int runAt = jsJson.getInt("runat");
                    boolean saEnable = jsJson.getBoolean("enable");

                    UrlRule urlrule = new UrlRule(
                            saId, saAppid, saHost, saRegex, saUrl, saName,
                            saDebug, runAt, saEnable
                    );
                    ScriptDao.getInstance().saveRule(urlrule);
                }

                JSONArray resArray = appJson.getJSONArray("res");
                for (int j = 0; j < resArray.length(); j++) {
                    JSONObject resJson = resArray.getJSONObject(j);

                    int saId = resJson.getInt("id");
                    int saAppid = resJson.getInt("appid");
                    String saName = resJson.getString("name");
                    String saUrl = resJson.getString("url");
                    String saMime = resJson.getString("mime");
                    String saEncoding = resJson.getString("encoding");
                    boolean saEnable = resJson.getBoolean("enable");

                    ResourceEntry entry = new ResourceEntry(
                            saId, saAppid, saUrl, saName, saMime, saEncoding, saEnable
                    );
                    ResourceDao.getInstance().saveResource(entry);

                    // The resource body is Base64-decoded with NO_WRAP, matching the export
                    // encoding, and written to a file in the resource directory named by
                    // DigestHelper's md5 of the resource URL.
                    String res = StoragePaths.resDir + "/" + DigestHelper.getInstance().md5(entry.url);
                    FileUtils.writeBytesToPath(res, Base64.decode(resJson.getString("data"), Base64.NO_WRAP));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Exports every menu row, including its position, so restoreMenus can sort back into the same
     * order; no rows means an empty object and no file.
     */
    private JSONObject exportMenus(Context context) {
        JSONObject json;
        List<Paddings> menus = MenuDao.getInstance().getMenu();
        if (menus.size() != 0) {
            JSONArray array = new JSONArray();

            for (Paddings menu : menus) {
                try {
                    JSONObject obj = new JSONObject();

                    obj.put("itemid", menu.getTop());
                    obj.put("type", menu.getLeft());
                    obj.put("position", menu.getSpacing());

                    array.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            json = writeTypedBackup(context, menuType, array);
        } else {
            json = new JSONObject();
        }
        return json;
    }

    /**
     * Apps whose JSON could not be built come back null and are left out instead of aborting the
     * export.
     */
    private JSONObject exportWebapps(Context context) {
        JSONObject json;
        List<WebAppInfo> appInfos = WebAppDao.getInstance().getAll();
        if (appInfos.size() != 0) {
            JSONArray array = new JSONArray();

            for (WebAppInfo info : appInfos) {
                JSONObject infoJson = buildWebappJson(info);
                if (infoJson != null) {
                    array.put(infoJson);
                }
            }
            json = writeTypedBackup(context, webappType, array);
        } else {
            json = new JSONObject();
        }
        return json;
    }

    /**
     * Nests each app's manifest with its HTML rules, script rules and resources; rule "id" values
     * come from createdTime and "host"/"name" from name/description, the order restoreWebapps
     * reads them in.
     */
    private JSONObject buildWebappJson(WebAppInfo info) {
        JSONObject appJson = null;
        try {
            appJson = new JSONObject();

            JSONObject man = new JSONObject();
            man.put("id", info.id);
            man.put("type", info.type);
            man.put("name", info.name);
            man.put("home", info.home);
            man.put("version", info.version);
            man.put("host", info.host);
            man.put("author", info.author);
            man.put("icon", info.icon);
            man.put("brief", info.brief);

            man.put("js", info.js);
            man.put("html", info.html);
            man.put("system", info.system);

            appJson.put("manifest", man);

            JSONArray allEntries = new JSONArray();
            List<WebAppEntry> appEntries = HtmlRuleDao.getInstance().getByAppId(info.id);
            for (WebAppEntry appEntry: appEntries) {
                JSONObject actionEntry = new JSONObject();
                actionEntry.put("id", appEntry.createdTime);
                actionEntry.put("appid", appEntry.groupId);
                actionEntry.put("regex", appEntry.pattern);
                actionEntry.put("host", appEntry.name);
                actionEntry.put("name", appEntry.description);
                actionEntry.put("url", appEntry.script);
                actionEntry.put("debug", appEntry.remark);
                actionEntry.put("enable", appEntry.enabled);

                allEntries.put(actionEntry);
            }
            appJson.put("html", allEntries);

            allEntries = new JSONArray();
            List<UrlRule> urlRules = ScriptDao.getInstance().findByAppId(info.id);
            for (UrlRule rule : urlRules) {
                JSONObject actionEntry  = new JSONObject();
                actionEntry.put("id", rule.createdTime);
                actionEntry.put("appid", rule.groupId);
                actionEntry.put("regex", rule.pattern);
                actionEntry.put("host", rule.name);
                actionEntry.put("name", rule.description);
                actionEntry.put("url", rule.url);
                actionEntry.put("debug", rule.remark);
                actionEntry.put("runat", rule.type);
                actionEntry.put("enable", rule.enabled);
                allEntries.put(actionEntry);
            }
            appJson.put("js", allEntries);

            allEntries = new JSONArray();
            List<ResourceEntry> resEntries =
                    ResourceDao.getInstance().findByAppId(info.id);
            for (ResourceEntry resEntry: resEntries) {
                JSONObject actionEntry = new JSONObject();
                actionEntry.put("id", resEntry.createdTime);
                actionEntry.put("appid", resEntry.groupId);
                actionEntry.put("name", resEntry.name);
                actionEntry.put("url", resEntry.url);
                actionEntry.put("mime", resEntry.mimeType);
                actionEntry.put("encoding", resEntry.encoding);
                actionEntry.put("enable", resEntry.enabled);

                // Resource bytes are read from the cache path for the URL and inlined as NO_WRAP
                // Base64 so the backup is self-contained.
                String res = CachePaths.cachePathFor(resEntry.url);
                byte[] bytes = FileUtils.readFileBytes(res);
                // An unreadable or missing file gives an empty "data" string, which restores as a
                // zero-length file.
                String data = bytes != null ? Base64.encodeToString(bytes, Base64.NO_WRAP) : "";
                actionEntry.put("data", data);
                allEntries.put(actionEntry);
            }
            appJson.put("res", allEntries);
        } catch (JSONException e) {
            e.printStackTrace();
            // Any JSON error discards the whole app object so callers never receive a half-built
            // entry.
            appJson = null;
        }
        return appJson;
    }

    /**
     * Wraps a single app in a standard webapp envelope, the format restoreFromSource and
     * RestoreTask accept; if building fails the array is simply empty.
     */
    public String webappToJson(WebAppInfo webAppInfo) {
        JSONObject appJson = buildWebappJson(webAppInfo);
        JSONArray array = new JSONArray();
        if (appJson != null) {
            array.put(appJson);
        }

        JSONObject json = new JSONObject();
        try {
            json.put("type", webappType);
            json.put("array", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    /**
     * Dispatches to the matching exporter; "all" and unknown types return an empty object, and a
     * null context makes every exporter return data without writing or showing anything.
     */
    public JSONObject exportModule(Context context, String type) {
        JSONObject json;

        switch (type) {
            case settingType:
                json = exportSettings(context);
                break;
            case recordType:
                json = exportRecords(context);
                break;
            case taskType:
                json = exportTasks(context);
                break;
            case bookType:
                json = exportBooks(context);
                break;
            case catalogType:
                json = exportCatalogs(context);
                break;
            case storageType:
                json = exportStorage(context);
                break;
            case blockType:
                json = exportBlocks(context);
                break;
            case menuType:
                json = exportMenus(context);
                break;
            case webappType:
                json = exportWebapps(context);
                break;
            default:
                json = new JSONObject();
                break;
        }

        return json;
    }

    /**
     * Each module is exported with a null context so only the combined envelope is written, to a
     * dated file shown in the dialog, and then again to the fixed "all.json" that restoreAll
     * reads.
     */
    public void backupAll(Context context) {
        backupFileName = ResourceUtils.getString2(R.string.backup_name) + "-" + DateUtils.formatDate(System.currentTimeMillis());
        JSONArray allType = new JSONArray();
        for (String type : moduleTypes) {
            // A module with no rows contributes an empty {} that restore later skips.
            JSONObject moduleType = exportModule(null, type);
            allType.put(moduleType);
        }
        // this.allType refers to the "all" field, while the local JSONArray of the same name holds
        // the module envelopes.
        JSONObject json = writeBackup(context, this.allType, backupFileName, allType);
        String path = jsonPath(this.allType);
        FileUtils.writeTextSafe(path, json.toString());
    }

    /**
     * Parses a bookmark HTML file on a background thread and reloads the browser page through the
     * callback on success.
     */
    public void importBookmarks(Uri uri, BrowserHost callback) {
        new ImportBookmarkTask(callback).execute(uri);
    }

    /**
     * Runs the restore off the main thread; pull controls whether uploadFullBackup follows a
     * successful restore.
     */
    public void restoreFromUri(Uri uri, boolean pull) {
        new RestoreTask(pull).execute(uri);
    }

    /**
     * Runs synchronously on the calling thread, returning true only when the source opens, reads,
     * parses and has both "type" and an "array"; errors inside individual modules are caught
     * downstream and do not change the result.
     */
    public boolean restoreFromSource(String source) {
        boolean isOk = false;
        try {
            InputStream input = ResourceStreams.openStream(source);
            if (input != null) {
                String json = StreamUtils.readStreamText(input);
                if (json != null) {
                    JSONObject entry = new JSONObject(json);
                    if (entry.has("type") && entry.optJSONArray("array") != null) {
                        restoreModule(entry);
                        isOk = true;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isOk;
    }

    /**
     * Reassigned by backupAll so each full backup gets a name stamped with its own run time.
     */
    private String backupFileName;

    /**
     * Set once in the constructor and used only for the initial file names.
     */
    private final String timestamp;

    /**
     * Collects setting items from seven settings objects in a fixed order; unlike the other
     * exporters it writes even when the list is empty.
     */
    public JSONObject exportSettings(Context context) {
        JSONArray entries = new JSONArray();

        List<SettingItem> items = new ArrayList<>();
        items.addAll(LayoutSettings.getInstance().describeAll());
        items.addAll(ReadSettings.getInstance().buildSettingItems());
        items.addAll(SitePermissions.getInstance().describeAll());
        items.addAll(BrowserSettings.getInstance().buildSettingItems());
        items.addAll(AppSettings.getInstance().buildSettingItems());
        items.addAll(MetaSettings.getInstance().buildSettingItems());
        items.addAll(FilterSettings.getInstance().buildSettingItems());

        for (SettingItem item : items) {
            try {
                JSONObject entry = new JSONObject();
                entry.put("key", item.key);
                entry.put("type", item.type);
                entry.put("value", item.value);

                entries.put(entry);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return writeTypedBackup(context, settingType, entries);
    }

    /**
     * Reads the fixed "all.json" written by backupAll, not the dated copy, so only the latest full
     * backup can be restored this way.
     */
    public void restoreAll() {
        restoreBackup(allType);
    }

    public void showBackupResult(Context context, String path) {
        EditDialog dialog = new EditDialog(context);
        dialog.setTitle(R.string.title_backup_result);
        dialog.showMessage("备份/导出成功，文件保存在" + path);
        dialog.showNeutralButton(R.string.label_share);
        dialog.setActionListener(new EditDialog.OnActionListener() {
            @Override
            public void onConfirm() {

            }

            @Override
            public void onNeutral() {
                ShareHelper helper = new ShareHelper(context);
                helper.shareFile("file://" + path);
            }

            @Override
            public void onNegative() {

            }
        });
        dialog.show();
    }

    /**
     * Reads a backup from a URI and restores it on AsyncTask's worker thread, then shows a toast
     * on the main thread.
     */
    private class RestoreTask extends AsyncTask<Uri, Integer, Boolean> {
        private boolean pull;

        public RestoreTask(boolean pull) {
            this.pull = pull;
        }

        /**
         * The envelope check comes before restoreModule so a file without "type" or an "array" is
         * rejected as failed rather than partly applied.
         */
        protected Boolean restoreInBackground(Uri... paths) {
            try {
                String json = UriTextReader.readTextFromUri(paths[0]);
                JSONObject backup = new JSONObject(json);
                if (!backup.has("type") || backup.optJSONArray("array") == null) {
                    return false;
                }
                restoreModule(backup);
                // The upload runs only after the restore has finished, so it sees the restored
                // data.
                if (pull) {
                    BookRecordBackup.getInstance().uploadFullBackup();
                }
                return true;
            } catch (JSONException e) {
                return false;
            }
        }

        protected void showResult(Boolean result) {
            ToastUtils.showShort(result ? R.string.backup_success : R.string.restore_failed);
        }

        /**
         * AsyncTask calls this on its worker thread; the logic lives in restoreInBackground.
         */
        @Override
        protected Boolean doInBackground(Uri... paths) {
            return restoreInBackground(paths);
        }

        /**
         * AsyncTask calls this on the main thread, where showing a toast is allowed.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            showResult(result);
        }
    }

    /**
     * Imports links from bookmark HTML on a worker thread, storing each as a history record with
     * chapter index 3 under a strictly increasing time value.
     */
    private class ImportBookmarkTask extends AsyncTask<Uri, Integer, Boolean> {
        private BrowserHost callback;

        ImportBookmarkTask(BrowserHost callback) {
            this.callback = callback;
        }

        /**
         * Fails only when the file reads empty; otherwise it records links and folders and then
         * calls uploadFullBackup.
         */
        protected Boolean parseBookmarks(Uri... paths) {
            long createTime = System.currentTimeMillis();

            String html = UriTextReader.readTextFromUri(paths[0]);
            if (TextUtils.isEmpty(html)) {
                return false;
            }
            Document doc = Jsoup.parse(html);

            // Walks every A element in the document from last to first with no folder label, so
            // with three links and start time T the last link gets T and the first gets T+2.
            Elements list = doc.select("A");
            for (int i = list.size() - 1; i >= 0; i--) {
                Element item = list.get(i);
                String link = item.attr("HREF");
                String title = item.text();
                HistoryDao.getInstance().addRecordAt(3, link, title, null, createTime++);
            }

            // Folder DTs are those holding an H3; plain link DTs have none and are skipped by the
            // check below.
            Elements folder = doc.select("DT");
            for (int i = folder.size() - 1; i >= 0; i--) {
                Element a = folder.get(i);
                Elements labels = a.select("H3");
                if (labels.size() == 0) {
                    continue;
                }
                String label = labels.get(0).text();
                // The folder is added with twice the current counter before the counter advances,
                // and its links then continue the increasing sequence tagged with the folder
                // label.
                BookmarkManager.getInstance().addBookmarkAt(label, 2 * createTime);
                Elements items = a.select("A");
                createTime++;
                for (int index = items.size() - 1; index >= 0; index--) {
                    Element item = items.get(index);
                    String link = item.attr("HREF");
                    String title = item.text();
                    HistoryDao.getInstance().addRecordAt(3, link, title, label, createTime++);
                }
            }
            BookRecordBackup.getInstance().uploadFullBackup();
            return true;
        }

        /**
         * Runs on the main thread; the page reloads only after a successful import.
         */
        protected void onParsed(Boolean result) {
            ToastUtils.showShort(result ? R.string.backup_success : R.string.restore_failed);
            if (result) {
                callback.reloadPage();
            }
        }

        @Override
        protected Boolean doInBackground(Uri... paths) {
            return parseBookmarks(paths);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onParsed(result);
        }
    }

    /**
     * Assumes context is an Activity, since it is cast to one; the chosen file returns to that
     * activity's onActivityResult under request code 10002.
     */
    public void chooseFile(Context context) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        String title = App.getAppContext().getString(R.string.title_select_file);

        ((Activity)context).startActivityForResult(Intent.createChooser(intent, title), 10002);
    }

    /**
     * Builds the whole export in one DL: the default bookmark list, listed with an empty folder
     * name, goes in as top-level links, and every other title becomes a nested folder.
     */
    public void exportBookmarks(Context context) {
        Element table = new Element(Tag.valueOf("DL"), ""); // 书签表
        String[] bookmarks = BookmarkManager.getInstance().getBookmarkTitles();
        for (String title : bookmarks) {
            // The default list is recognized by comparing its title with the localized
            // bookmark-title string.
            if (ResourceUtils.getString2(R.string.title_pref_bookmark)
                    .equals(title)) {
                appendBookmarks(table, BookmarkManager.getInstance().listEntries(""));
            } else {
                Element folder = buildBookmarkFolder(title);
                table.appendChild(folder);
            }
        }
        FileUtils.ensureDirectory(StoragePaths.backupDir);
        // A fresh dated path on every call keeps earlier exports from being overwritten, and the
        // field keeps the latest path.
        bookmarkFilePath = StoragePaths.backupDir + "/" +
                ResourceUtils.getString2(R.string.backup_bookmark_name) + "-" +
                DateUtils.formatDate(System.currentTimeMillis()) + ".html";
        // The raw header text goes before the generated DL to make the complete HTML file.
        String top = FileUtils.readRawText(R.raw.bookmark_html_s);
        FileUtils.writeTextSafe(bookmarkFilePath, top + table.toString());

        showBackupResult(context, bookmarkFilePath);
    }
}
