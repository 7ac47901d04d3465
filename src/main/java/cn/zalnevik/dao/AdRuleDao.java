/*
 * Stores ad-blocking rules in the adb table through one lazily created instance that holds the App
 * database. Each row is keyed by the hash of its rule text, so inserting a rule again replaces its
 * row instead of adding one. Reads return either bare rule strings for enabled rows or PageRecord
 * objects built by parseRules.
 */
package cn.zalnevik.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.zalnevik.App;
import cn.zalnevik.browser.model.PageRecord;

import java.util.ArrayList;
import java.util.List;

public class AdRuleDao {
    private static AdRuleDao instance;
    private SQLiteDatabase db;

    private AdRuleDao() {
        db = App.getDatabase();
    }

    /**
     * Double-checked creation: only the first caller builds the instance, and every later call
     * returns that same one.
     */
    public static AdRuleDao getInstance() {
        if (instance == null) {
            synchronized (AdRuleDao.class) {
                if (instance == null) {
                    instance = new AdRuleDao();
                }
            }
        }
        return instance;
    }

    public void deleteByRule(String rule) {
        db.execSQL("delete from adb where rule=?", new Object[]{rule});
    }

    /**
     * The column name goes into the SQL text as given, while the value is bound as a parameter.
     */
    public void deleteByColumn(String column, String value) {
        String sql = "delete from adb where " + column + "=?";
        db.execSQL(sql, new Object[]{value});
    }

    public void insertRule(String type, String host, String rule, String origin) {
        // The same rule text always gives the same id, so replace overwrites the earlier row,
        // refreshing its time and setting enable back to 1.
        int id = rule.hashCode();
        String sql = "replace into adb(id,time,type,host,rule,origin,enable) values(?,?,?,?,?,?,?)";
        long time = System.currentTimeMillis();
        db.execSQL(sql, new Object[]{id, time, type, host, rule, origin, 1});
    }

    /**
     * Returns only the rule column; the type, host and origin of enabled rows are dropped.
     */
    public List<String> getEnabledRules() {
        List<String> list = new ArrayList<>();
        String sql = "select * from adb where enable=1";
        Cursor cur = db.rawQuery(sql, new String[]{});
        while (cur.moveToNext()) {
            String rule = cur.getString(cur.getColumnIndex("rule"));
            list.add(rule);
        }
        cur.close();
        return list;
    }

    /**
     * Consumes and closes the cursor, so callers must not use it afterwards.
     */
    private List<PageRecord> parseRules(Cursor cur) {
        List<PageRecord> list = new ArrayList<>();
        while (cur.moveToNext()) {
            String type = cur.getString(cur.getColumnIndex("type"));
            String host = cur.getString(cur.getColumnIndex("host"));
            String rule = cur.getString(cur.getColumnIndex("rule"));
            String origin = cur.getString(cur.getColumnIndex("origin"));
            long time = cur.getLong(cur.getColumnIndex("time"));
            boolean enable = (cur.getInt(cur.getColumnIndex("enable")) == 1);
            PageRecord entry = new PageRecord(type, host, rule, origin, time, enable);
            list.add(entry);
        }
        cur.close();
        return list;
    }

    public List<PageRecord> queryByColumn(String column, String value) {
        String sql = "select * from adb where " + column + "=?";
        Cursor cur = db.rawQuery(sql, new String[]{value});
        return parseRules(cur);
    }

    public List<PageRecord> getAllRules() {
        String sql = "select * from adb";
        Cursor cur = db.rawQuery(sql, new String[]{});
        return parseRules(cur);
    }
}
