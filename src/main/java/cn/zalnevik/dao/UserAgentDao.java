/*
 * Resolves user-agent strings from three built-in entries and from user rows in the custom table.
 * A custom row's id is the hash of its type followed by its value, so saveCustom, getAgentForHost
 * and deleteCustom agree on keys. Lookups try the table first and fall back to the built-in cache.
 * getAgents lists stored rows of type 1, with the built-ins optionally in front.
 */
package cn.zalnevik.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import cn.zalnevik.App;
import cn.zalnevik.R;
import cn.zalnevik.model.CacheKey;
import cn.zalnevik.util.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public class UserAgentDao {
    private static UserAgentDao instance;
    private SQLiteDatabase db;
    /**
     * Built-in entries keyed by their hash field; filled once in the constructor.
     */
    private SparseArray<CacheKey> cache;
    /**
     * Every entry this class creates, and every lookup by host, uses type 1.
     */
    private final int customType = 1;
    private final String iphoneAgent;
    private final String chromeAgent;
    private final String defaultAgent;

    private UserAgentDao() {
        // The agent labels are loaded before loadCache, since builtinAgents puts them into the
        // cached entries.
        defaultAgent = ResourceUtils.getString2(R.string.config_userAgent);
        chromeAgent = ResourceUtils.getString2(R.string.device_desktop);
        iphoneAgent = ResourceUtils.getString2(R.string.device_mobile);
        db = App.getDatabase();
        loadCache();
    }

    public static UserAgentDao getInstance() {
        if (instance == null) {
            synchronized (UserAgentDao.class) {
                if (instance == null) {
                    instance = new UserAgentDao();
                }
            }
        }
        return instance;
    }

    private void loadCache() {
        cache = new SparseArray<>();
        for (CacheKey item : builtinAgents()) {
            cache.put(item.hash, item);
        }
    }

    // Saved entries take precedence over the built-in ones
    private CacheKey resolveAgent(int hash) {
        // A table lookup runs on every call; the cache answers only when the table has no row with
        // this id.
        CacheKey item = queryCustom(hash);
        if (item == null) {
            item = cache.get(hash);
        }
        return item;
    }

    private List<CacheKey> builtinAgents() {
        List<CacheKey> list = new ArrayList<>();
        list.add(new CacheKey(customType, "", defaultAgent));
        list.add(new CacheKey(customType, "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebkit/537.36(KHTML,like Gecko) Chrome/47.0.2526.73 Safari/537.36", chromeAgent));
        list.add(new CacheKey(customType, "Mozilla/5.0 (iPhone;CPU iPhone OS 10_3_3) AppleWebKit/603.3.8(KHTML,like Gecko) Version/4.0.5 Mobile/8A293 Safari/6531.22.7", iphoneAgent));
        return list;
    }

    private CacheKey queryCustom(int id) {
        CacheKey item = null;
        String sql = "select * from custom where id=?";
        Cursor cur = db.rawQuery(sql, new String[]{String.valueOf(id)});
        if (cur.moveToFirst()) {
            int type = cur.getInt(cur.getColumnIndex("type"));
            String url = cur.getString(cur.getColumnIndex("value"));
            String title = cur.getString(cur.getColumnIndex("title"));
            item = new CacheKey(type, url, title);
        }
        cur.close();
        return item;
    }

    /**
     * Returns the entry's name, or fallback when neither the table nor the cache has the id.
     */
    public String getAgentOrDefault(int id, String fallback) {
        CacheKey item = resolveAgent(id);
        return item != null ? item.name : fallback;
    }

    public String getAgentForHost(String host) {
        // Example: host "example.org" gives the hash of "1example.org", the same id
        // addCustom("example.org", title) writes; that row's value column is returned, otherwise
        // the content_mobile string.
        int id = (customType + host).hashCode();
        CacheKey item = resolveAgent(id);
        return item == null ? ResourceUtils.getString2(R.string.content_mobile) : item.url;
    }

    /**
     * queryByType returns a fresh list, so the built-ins are inserted at its head without touching
     * stored data.
     */
    public List<CacheKey> getAgents(boolean builtin) {
        List<CacheKey> list = queryByType(customType);
        if (builtin) {
            list.addAll(0, builtinAgents());
        }
        return list;
    }

    /**
     * The id must be the same hash saveCustom built.
     */
    public void deleteCustom(int id) {
        String sql = "delete from custom where id=?";
        db.execSQL(sql, new Object[]{id});
    }

    public void saveCustom(int type, String url, String title) {
        // Saving the same type and value again replaces the row, updating its title and time.
        int hash = (type + url).hashCode();
        String sql = "replace into custom(id,time,type,value,title) values(?,?,?,?,?)";
        long time = System.currentTimeMillis();
        db.execSQL(sql, new Object[]{hash, time, type, url, title});
    }

    public void addCustom(String url, String title) {
        saveCustom(customType, url, title);
    }

    public List<CacheKey> queryByType(int type) {
        List<CacheKey> list = new ArrayList<>();
        String sql = "select * from custom where type=?";
        Cursor cur = db.rawQuery(sql, new String[]{String.valueOf(type)});
        while (cur.moveToNext()) {
            String url = cur.getString(cur.getColumnIndex("value"));
            String title = cur.getString(cur.getColumnIndex("title"));
            CacheKey item = new CacheKey(type, url, title);
            list.add(item);
        }
        cur.close();
        return list;
    }
}
