/*
 * Stores host-scoped string settings in the storage table of the shared database from App, one row
 * per host and keyword. The row id is the hashCode of host concatenated with keyword, so "replace
 * into" on that id overwrites the earlier value for the same pair. The typed helpers (getInt,
 * saveString, saveBoolean and the rest) all go through getValue, replaceValue or deleteByKey, and
 * each of those three normalizes the host the same way before hashing. loadAll and
 * findExcludingVisited turn query rows into HostStorageItem objects through parseCursor, which
 * also closes the cursor.
 */
package cn.zalnevik.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.zalnevik.App;
import cn.zalnevik.R;
import cn.zalnevik.model.HostStorageItem;
import cn.zalnevik.util.ResourceUtils;
import cn.zalnevik.util.UrlUtils2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StorageDao {

    /**
     * Fetched once in the constructor and reused by every method, so all reads and writes here use
     * the same connection.
     */
    private SQLiteDatabase db;
    private static StorageDao instance;

    private StorageDao() {
        db = App.getDatabase();
    }

    /**
     * The instance is created lazily on the first call. The second null check inside the lock
     * stops two threads that both passed the first check from each building an instance.
     */
    public static StorageDao getInstance() {
        if (instance == null) {
            synchronized (StorageDao.class) {
                if (instance == null) {
                    instance = new StorageDao();
                }
            }
        }
        return instance;
    }


    /**
     * 保存数据库存储信息
     */
    public void saveAll(List<HostStorageItem> list) {
        db.beginTransaction();
        try {
            for (HostStorageItem item : list) {
                // Same id formula as replaceValue, but the host is used exactly as given, without
                // the null-to-empty and extractHost steps. A null host therefore becomes the text
                // "null" in the concatenation.
                int id = (item.host + item.keyword).hashCode();
                long time = System.currentTimeMillis();
                db.execSQL("replace into storage(id,time,host,keyword,value) values(?,?,?,?,?)",                        new Object[]{id, time, item.host, item.keyword, item.value});
            }
            // If any row throws, the catch only prints the error. endTransaction then runs without
            // the success mark, so the whole batch rolls back and the caller gets no signal.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 获取数据库存储信息
     */
    public List<HostStorageItem> loadAll() {
        String sql = "select * from storage";
        // parseCursor closes this cursor once it has read every row.
        Cursor cursor = db.rawQuery(sql, new String[]{});
        return parseCursor(cursor);
    }

    /**
     * 按字段删除存储记录
     *
     * @param key    字段名
     * @param value  字段值
     */
    public void deleteWhere(String key,      String value) {
        // The key is pasted into the SQL as a column name and only the value is bound, so key must
        // name a column of storage.
        String sql = "delete from storage where " + key + "=?";
        db.execSQL(sql, new Object[]{value});
    }

    /**
     * 保存配置值
     */
    public void replaceValue(String host, String keyword, String value) {
        // getValue and deleteByKey repeat these two host steps, so all three methods compute the
        // same id for the same arguments. Any host containing ':' (for example one that carries a
        // scheme or a port) first goes through UrlUtils2.extractHost.
        host = (host == null) ? "" : host;
        if (host.contains(":")) host = UrlUtils2.extractHost(host);
        // A null value is stored as "", so a later getValue returns "" rather than null, and
        // hasValue reports true.
        value = (value == null) ? "" : value;
        // Example: host null and keyword "theme" give the id "theme".hashCode().
        int id = (host + keyword).hashCode();
        long time = System.currentTimeMillis();
        db.execSQL("replace into storage(id,time,host,keyword,value) values(?,?,?,?,?)",
                new Object[]{id, time, host, keyword, value});
    }

    /**
     * 获取设置值
     *
     * @return 设置值，不存在时为null
     */
    public String getValue(String host, String keyword) {
        String sql = "select * from storage where id=?";
        host = (host == null) ? "" : host;
        if (host.contains(":")) host = UrlUtils2.extractHost(host);
        int id = (host + keyword).hashCode();
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(id)});
        String value = null;
        // Only the first matching row is read. With no row the method returns null.
        if (cursor.moveToFirst()) {
            value = cursor.getString(cursor.getColumnIndex("value"));
        }
        cursor.close();
        return value;
    }

    /**
     * 获取默认设置
     */
    public HashMap<String, String> getDefaultSettings() {
        // Builds its map from string resources only and never touches the database.
        HashMap<String, String> map = new HashMap<>();
        map.put("user_agent", ResourceUtils.getString2(R.string.default_user_agent));
        map.put("forbid_app", ResourceUtils.getString2(R.string.default_forbid_app));
        map.put("catalog_selector", ResourceUtils.getString2(R.string.default_catalog_selector));
        map.put("read_selector", ResourceUtils.getString2(R.string.default_read_selector));
        return map;
    }

    /**
     * 是否存在某项配置
     */
    public boolean hasValue(String host, String keyword) {
        // Also true when the stored value is "".
        return getValue(host, keyword) != null;
    }

    /**
     * 获取int值，不存在时为0
     */
    public int getInt(String host, String key) {
        String value = getValue(host, key);
        if (value == null) return 0;
        // A missing row yields 0. A stored value that is not an integer makes Integer.parseInt
        // throw NumberFormatException.
        return Integer.parseInt(value);
    }

    /**
     * 获取String值
     */
    public String getString(String host, String key) {
        return getValue(host, key);
    }

    /**
     * 保存int值
     */
    public void saveInt(String host, String key, int value) {
        replaceValue(host, key, String.valueOf(value));
    }

    /**
     * 保存String值
     */
    public void saveString(String host, String key, String value) {
        replaceValue(host, key, value);
    }

    /**
     * 删除某项配置
     */
    public void deleteByKey(String host, String keyword) {
        host = (host == null) ? "" : host;
        if (host.contains(":")) host = UrlUtils2.extractHost(host);
        int id = (host + keyword).hashCode();
        db.execSQL("delete from storage where id=?", new Object[]{id});
    }

    /**
     * 保存布尔值，为false时删除该项
     */
    public void saveBoolean(String host, String key, boolean value) {
        // False is stored by deleting the row, so afterwards getValue returns null and hasValue
        // returns false. True is stored as the text "true".
        if (value) {
            replaceValue(host, key, String.valueOf(value));
        } else {
            deleteByKey(host, key);
        }
    }

    /**
     * Reads columns by name from the cursor's current position up to the end. The cursor is closed
     * before returning, so callers must not use it again.
     */
    public List<HostStorageItem> parseCursor(Cursor cursor) {
        List<HostStorageItem> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            String host = cursor.getString(cursor.getColumnIndex("host"));
            String keyword = cursor.getString(cursor.getColumnIndex("keyword"));
            String value = cursor.getString(cursor.getColumnIndex("value"));
            long time = cursor.getLong(cursor.getColumnIndex("time"));
            list.add(new HostStorageItem(host, keyword, value, time));
        }
        cursor.close();
        return list;
    }

    public List<HostStorageItem> findExcludingVisited(String field, String value) {
        // The field name is pasted into the SQL while the value is bound. Rows whose keyword is
        // 'visited' are always left out.
        String sql = "select * from storage where " + field + "=? and keyword!='visited'";
        Cursor cursor = db.rawQuery(sql, new String[]{value});
        return parseCursor(cursor);
    }
}
