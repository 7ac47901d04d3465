/*
 * Wraps HistoryDao record types: type 1 holds typed input, type 2 holds visited pages, and
 * deleteEntry removes from type 4. Writes are skipped in no-record mode. Page visits are also
 * skipped for http pages whose titles start with either background prefix string.
 */
package cn.zalnevik.util;

import android.text.TextUtils;

import cn.zalnevik.R;
import cn.zalnevik.config.IconUrls;
import cn.zalnevik.dao.HistoryDao;
import cn.zalnevik.h.settings.BrowserSettings;
import cn.zalnevik.model.Bookmark;

import java.util.List;

public class ReportUtils {

    /**
     * Both prefixes are resolved once, when the class loads.
     */
    private final static String firstPrefix = ResourceUtils.getString2(R.string.background_download);
    private final static String secondPrefix = ResourceUtils.getString2(R.string.background_result);

    public static void clearLog() {
        HistoryDao.getInstance().deleteByType(1);
    }

    public static void removeTyped(String key) {
        HistoryDao.getInstance().deleteByKey(1, key);
    }

    public static void logEvent(String key, String content) {
        if (BrowserSettings.getInstance().isNoRecord()) {
            return;
        }
        // Keys of 128 characters or more are dropped without being stored.
        if (key.length() >= 128) {
            return;
        }
        HistoryDao.getInstance().addRecord(1, key, content, null);
    }

    public static void clearHistory() {
        HistoryDao.getInstance().deleteByType(2);
    }

    public static void deleteEntry(String url) {
        HistoryDao.getInstance().deleteByKey(4, url);
    }

    public static void logReadEvent(String url, String title) {
        if (BrowserSettings.getInstance().isNoRecord()) {
            return;
        }
        // Only http(s) pages with a prefixed title are skipped; a null title is always recorded.
        if (UrlUtils2.startsWithHttp(url) && title != null && (title.startsWith(firstPrefix) || title.startsWith(secondPrefix))) {
            return;
        }
        HistoryDao.getInstance().addRecord(2, url, title, null);
    }

    public static List<Bookmark> loadHistory() {
        List<Bookmark> list = HistoryDao.getInstance().findByType(2);
        for (Bookmark bookmark : list) {
            // Every returned bookmark has its content overwritten with the shared bookmark icon
            // URL.
            bookmark.setContent(IconUrls.bookmarkIcon);
        }
        return list;
    }

    public static void removeHistory(String url) {
        HistoryDao.getInstance().deleteByKey(2, url);
    }

    public static List<Bookmark> searchTyped(String query) {
        // An empty or null query lists all typed entries; anything else goes to the title search.
        if (TextUtils.isEmpty(query)) {
            return HistoryDao.getInstance().findByType(1);
        }
        return HistoryDao.getInstance().searchTitles(query);
    }
}
