/*
 * Stores bookmarks, bookmark folders and colored home entries as HistoryDao records told apart by
 * an integer type: 3 (shown with the bookmark icon), 5 (shown with the folder icon) and 4 (colored
 * entries). Adds and removes of types 3 and 5 through the private helpers are mirrored to
 * BookRecordBackup, while colored-entry writes make no backup call. Routing between 3 and 5
 * follows UrlUtils2.isBookmarkUrl on the page key; a folder is keyed "meta:bookmark/<encoded
 * title>", and records filed under its title are read back by listEntries through findByIcon.
 * Colored entries keep their display order in their creation times: writers space them one
 * millisecond apart and getColoredEntries sorts ascending, filters by edition and appends an add
 * tile.
 */
package cn.zalnevik.browser.manager;

import android.text.TextUtils;

import cn.zalnevik.browser.R;
import cn.zalnevik.config.IconUrls;
import cn.zalnevik.backup.BookRecordBackup;
import cn.zalnevik.dao.HistoryDao;
import cn.zalnevik.h.settings.AppConfig;
import cn.zalnevik.h.settings.LayoutSettings;
import cn.zalnevik.model.Bookmark;
import cn.zalnevik.util.AppFlavor;
import cn.zalnevik.util.ResourceUtils;
import cn.zalnevik.util.UrlUtils2;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class BookmarkManager {

    private static BookmarkManager bookmarkManager;

    private BookmarkManager() {
    }

    public static BookmarkManager getInstance() {
        if (bookmarkManager == null) {
            synchronized (BookmarkManager.class) {
                if (bookmarkManager == null) {
                    bookmarkManager = new BookmarkManager();
                }
            }
        }
        return bookmarkManager;
    }

    /**
     * Saves a type 3 record with the given time and sends it to backup with flag true; removal
     * sends false.
     */
    private void addHistoryEntry(String url, String title, String content, long time) {
        HistoryDao.getInstance().addRecordAt(3, url, title, content, time);
        BookRecordBackup.getInstance().uploadRecordInBackground(3, url, title, content, time, true);
    }

    /**
     * The record is fetched before deletion so the backup record can be rebuilt from its stored
     * key, title, content and time; no record means nothing happens.
     */
    private void removeHistoryEntry(String url) {
        Bookmark bookmark = HistoryDao.getInstance().find(3, url);
        if (bookmark != null) {
            HistoryDao.getInstance().deleteByKey(3, url);
            BookRecordBackup.getInstance().buildAndUploadRecord(3, bookmark.getChapterName(), bookmark.getBookTitle(), bookmark.getContent(), bookmark.getCreateTime(), false);
        }
    }

    private void addBookmarkEntry(String url, String title, String content, long time) {
        HistoryDao.getInstance().addRecordAt(5, url, title, content, time);
        BookRecordBackup.getInstance().uploadRecordInBackground(5, url, title, content, time, true);
    }

    /**
     * Deletes the type 5 record and also every record filed under its title through deleteByIcon,
     * so a folder's contents go with it.
     */
    private void removeBookmarkEntry(String url) {
        Bookmark bookmark = HistoryDao.getInstance().find(5, url);
        if (bookmark != null) {
            BookRecordBackup.getInstance().uploadDisabledRecords(url);
            HistoryDao.getInstance().deleteByKey(5, url);
            HistoryDao.getInstance().deleteByIcon(bookmark.getBookTitle());
        }
    }

    /**
     * Deletes every type 4 record with no backup call.
     */
    private void clearColoredEntries() {
        HistoryDao.getInstance().deleteByType(4);
    }

    /**
     * A null or empty argument, or exactly "meta:bookmark", lists the top level (folder "").
     * Example: "meta:bookmark/News" drops the prefix and the following character and decodes the
     * rest, giving folder "News"; any other string is used as the folder name as it is.
     */
    public List<Bookmark> listEntries(String bookmark) {
        String folder = "";
        if (!TextUtils.isEmpty(bookmark)) {
            if (!"meta:bookmark".equals(bookmark)) {
                folder = bookmark;
                if (bookmark.startsWith("meta:bookmark")) {
                    String encodedUrl = bookmark.substring("meta:bookmark".length() + 1);
                    folder = UrlUtils2.decodeUrl(encodedUrl);
                }
            }
        }
        List<Bookmark> list = HistoryDao.getInstance().findByIcon(folder);
        // Type 3 items get the bookmark icon and type 5 items the folder icon; only the returned
        // objects change, and no DAO write follows.
        for (Bookmark item : list) {
            if (item.getChapterIndex() == 3) {
                item.setContent(IconUrls.bookmarkIcon);
            } else if (item.getChapterIndex() == 5) {
                item.setContent(IconUrls.folderIcon);
            }
        }
        return list;
    }

    /**
     * Works for any type, including colored entries, and sends the removed record to backup with
     * flag false.
     */
    public void removeEntry(int type, String url) {
        Bookmark bookmark = HistoryDao.getInstance().find(type, url);
        if (bookmark != null) {
            HistoryDao.getInstance().deleteByKey(type, url);
            BookRecordBackup.getInstance().buildAndUploadRecord(type, bookmark.getChapterName(), bookmark.getBookTitle(), bookmark.getContent(), bookmark.getCreateTime(), false);
        }
    }

    /**
     * Type 4 goes through the colored-entry path, which picks a random color when content is
     * empty; other types go straight to addRecord with no backup call.
     */
    public void saveEntry(int type, String pageKey, String title, String content) {
        if (type == 4) {
            if (TextUtils.isEmpty(content)) {
                addDefaultColoredEntry(pageKey, title);
            } else {
                addColoredEntry(pageKey, title, content);
            }
        } else {
            HistoryDao.getInstance().addRecord(type, pageKey, title, content);
        }
    }

    /**
     * Writes a type 5 folder record with no icon and, unlike addBookmarkEntry, no backup call.
     */
    public void addBookmarkAt(String bookmarkTitle, long createTime) {
        String pageKey = "meta:bookmark/" + UrlUtils2.encodeUrl(bookmarkTitle);
        HistoryDao.getInstance().addRecordAt(5, pageKey, bookmarkTitle, null, createTime);
    }

    public void addBookmark(String pageKey, String title) {
        addBookmarkInBackground(pageKey, title, null);
    }

    /**
     * Returns at once; the creation time is read when the thread runs, not when this is called.
     */
    public void addBookmarkInBackground(final String pageKey, final String title, final String iconUrl) {
        new Thread() {

            @Override
            public void run() {
                long nowTime = System.currentTimeMillis();
                addEntryByType(pageKey, title, iconUrl, nowTime);
            }
        }.start();
    }

    public void addEntryByType(String pageKey, String title, String iconUrl, long createTime) {
        if (UrlUtils2.isBookmarkUrl(pageKey)) {
            addBookmarkEntry(pageKey, title, iconUrl, createTime);
        } else {
            addHistoryEntry(pageKey, title, iconUrl, createTime);
        }
    }

    // Replaces all colored entries with the given list, keeping its order through the timestamps
    public void replaceColoredEntries(List<Bookmark> list) {
        // Clearing first means an empty list leaves no colored entries. Entries whose key
        // isMetaAdd accepts are skipped, so the add tile that getColoredEntries appends is never
        // saved. Example: three items at time T get T, T+1 and T+2; if the middle one is the add
        // tile, the third still gets T+2.
        clearColoredEntries();
        long currentTime = System.currentTimeMillis();
        for (int i = 0; i < list.size(); i++) {
            Bookmark item = list.get(i);
            String pageKey = item.getChapterName();
            if (!UrlUtils2.isMetaAdd(pageKey)) {
                addColoredEntryAt(pageKey, item.getBookTitle(), item.getContent(), i + currentTime);
            }
        }
    }

    /**
     * Returns at once; clearAllEntries runs on a new thread.
     */
    public void clear() {
        new Thread() {

            @Override
            public void run() {
                clearAllEntries();
            }
        }.start();
    }

    /**
     * Sends the clear to backup first, then deletes types 3 and 5; colored type 4 entries stay.
     */
    public void clearAllEntries() {
        BookRecordBackup.getInstance().uploadClearedRecords();
        HistoryDao.getInstance().deleteByType(3);
        HistoryDao.getInstance().deleteByType(5);
    }

    public void removeEntryByKey(String pageKey) {
        if (UrlUtils2.isBookmarkUrl(pageKey)) {
            removeBookmarkEntry(pageKey);
        } else {
            removeHistoryEntry(pageKey);
        }
    }

    /**
     * Looks up the type 5 record keyed by oldTitle; if none exists nothing changes. Otherwise
     * child records move from the old title to the new one, and the folder record is replaced by
     * one keyed by the encoded new title that keeps the old creation time and icon, so its
     * position in time order stays the same.
     */
    public void renameDir(String oldTitle, String newTitle) {
        Bookmark bookmark = HistoryDao.getInstance().find(5, oldTitle);
        if (bookmark != null) {
            String oldFolder = bookmark.getBookTitle();
            HistoryDao.getInstance().replaceIcon(oldFolder, newTitle);
            HistoryDao.getInstance().deleteByKey(5, oldTitle);
            String pageKey = "meta:bookmark/" + UrlUtils2.encodeUrl(newTitle);
            long createTime = bookmark.getCreateTime();
            String iconUrl = bookmark.getContent();
            HistoryDao.getInstance().addRecordAt(5, pageKey, newTitle, iconUrl, createTime);
            BookRecordBackup.getInstance().uploadRecordWithHistory(newTitle, bookmark);
        }
    }

    public void addColoredEntry(String pageKey, String title, String content) {
        long now = System.currentTimeMillis();
        addColoredEntryAt(pageKey, title, content, now);
    }

    /**
     * Writes a type 4 record with the given time and no backup call. Math.random() * 6.0 lies in
     * [0, 6), and the cast truncates it to 0 through 5, always a valid index into the six colors.
     */
    public void addColoredEntryAt(String pageKey, String title, String content, long createTime) {
        // Without a color one of the preset colors is picked at random
        content = TextUtils.isEmpty(content)
                ? (new String[]{"#00A2E8", "#FF7F24", "#3F48CC", "#A349A4", "#22B14C", "#ED1C24"})[(int) (Math.random()
                * 6.0)] : content;
        HistoryDao.getInstance().addRecordAt(4, pageKey, title, content, createTime);
    }

    public boolean hasEntry(int type, String pageKey) {
        return HistoryDao.getInstance().exists(type, pageKey);
    }

    public Bookmark getColoredEntry(String pageKey) {
        return HistoryDao.getInstance().find(4, pageKey);
    }

    public void addDefaultColoredEntry(String pageKey, String title) {
        addColoredEntry(pageKey, title, null);
    }

    public List<Bookmark> getBookmarks() {
        return HistoryDao.getInstance().findByType(5);
    }

    /**
     * Slot 0 holds the "no folder" label, so the array has one more element than there are folders
     * and list item i lands at i + 1; with no folders the result has only the label.
     */
    public String[] getBookmarkTitles() {
        List<Bookmark> list = HistoryDao.getInstance().findByType(5);
        String[] result = new String[list.size() + 1];
        result[0] = ResourceUtils.getString2(R.string.common_no_folder);
        for (int i = 0; i < list.size(); i++) {
            result[i + 1] = list.get(i).getBookTitle();
        }
        return result;
    }

    public List<Bookmark> getColoredEntries() {
        List<Bookmark> list = HistoryDao.getInstance().findByType(4);
        // Sorts ascending by creation time, which restores the order that replaceColoredEntries and
        // addDefaultEntries encode.
        Collections.sort(list, new Comparator<Bookmark>() {

            @Override
            public int compare(Bookmark first, Bookmark second) {
                // Compares the longs directly instead of returning their difference, which could
                // overflow an int. Equal times give 0, and Collections.sort is stable, so ties
                // keep the DAO order.
                if (first.getCreateTime() > second.getCreateTime()) {
                    return 1;
                } else if (first.getCreateTime() == second.getCreateTime()) {
                    return 0;
                }
                return -1;
            }
        });
        // An audit edition removes entries whose page key is in the audit array; the play array is
        // applied only when the edition is not audit. The loops run backwards so remove(i) never
        // shifts an index not yet visited.
        if (AppConfig.getInstance().isAuditEdition()) {
            String[] auditList = ResourceUtils.getStringsFromArray(R.array.app_field_audit_init_entries);
            HashSet<String> auditTable = new HashSet<>(Arrays.asList(auditList));
            for (int i = list.size() - 1; i >= 0; i--) {
                if (auditTable.contains(list.get(i).getChapterName())) {
                    list.remove(i);
                }
            }
        } else {
            if (AppConfig.getInstance().isPlayEdition()) {
                String[] playList = ResourceUtils.getStringsFromArray(R.array.app_play_init_entries);
                HashSet<String> playTable = new HashSet<>(Arrays.asList(playList));
                for (int i = list.size() - 1; i >= 0; i--) {
                    if (playTable.contains(list.get(i).getChapterName())) {
                        list.remove(i);
                    }
                }
            }
        }
        // The add tile is appended after sorting and filtering, so it is always last; it carries
        // type 4 and key "meta:add", which replaceColoredEntries skips.
        if (LayoutSettings.getInstance().isShowAdd()) {
            Bookmark addEntry = new Bookmark();
            addEntry.setChapterName("meta:add");
            addEntry.setBookTitle(ResourceUtils.getString2(R.string.shortcut_title_add));
            addEntry.setContent(IconUrls.addIcon);
            addEntry.setChapterIndex(4);
            list.add(addEntry);
        }
        return list;
    }

    /**
     * The link, title and color arrays are read in parallel by index, so the title and color
     * arrays must be at least as long as the link array or indexing throws. Reader and
     * book-downloader flavors use their own arrays. Times run currTime, currTime + 1 and so on, so
     * getColoredEntries shows the entries in resource order.
     */
    public void addDefaultEntries() {
        String[] pageKeys, entryTitles, entryColors;
        if (AppFlavor.isReader() || AppFlavor.isBookDownloader()) {
            pageKeys = ResourceUtils.getStringsFromArray(R.array.reader_app_init_entries_links);
            entryTitles = ResourceUtils.getStringsFromArray(R.array.reader_app_init_entries_titles);
            entryColors = ResourceUtils.getStringsFromArray(R.array.reader_app_init_entries_colors);
        } else {
            pageKeys = ResourceUtils.getStringsFromArray(R.array.app_init_entries_links);
            entryTitles = ResourceUtils.getStringsFromArray(R.array.app_init_entries_titles);
            entryColors = ResourceUtils.getStringsFromArray(R.array.app_init_entries_colors);
        }
        long currTime = System.currentTimeMillis();
        for (int i = 0; i < pageKeys.length; i++) {
            addColoredEntryAt(pageKeys[i], entryTitles[i], entryColors[i], currTime);
            currTime++;
        }
    }
}
