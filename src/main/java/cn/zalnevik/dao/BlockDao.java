/*
 * Keeps per-host block rules in the block table and uses Chapter objects as carriers: title holds
 * the host, url the rule, index the type, and size the save time. Rows are keyed by the hash of
 * host, rule and type concatenated, so insertBlock and deleteByKey must build that string the same
 * way. saveAll writes a whole list through insertBlock inside one transaction.
 */
package cn.zalnevik.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.zalnevik.App;
import cn.zalnevik.model.Chapter;

import java.util.ArrayList;
import java.util.List;

public class BlockDao {
    private static BlockDao instance;
    private SQLiteDatabase db;
    /**
     * replace into lets a repeated host, rule and type overwrite its row instead of duplicating
     * it.
     */
    private final String insertSql = "replace into block(id,time,type,host,rule) values(?,?,?,?,?)";

    private BlockDao() {
        db = App.getDatabase();
    }

    public static BlockDao getInstance() {
        if (instance == null) {
            synchronized (BlockDao.class) {
                if (instance == null) {
                    instance = new BlockDao();
                }
            }
        }
        return instance;
    }

    /**
     * Fills host, rule and type but leaves the time unset, unlike getAllBlocks.
     */
    public List<Chapter> queryByHost(String host) {
        List<Chapter> rules = new ArrayList<Chapter>();
        Cursor cur = db.rawQuery("select * from block where host=?", new String[]{host});
        while (cur.moveToNext()) {
            Chapter r = new Chapter();
            r.setTitle(cur.getString(cur.getColumnIndex("host")));
            r.setUrl(cur.getString(cur.getColumnIndex("rule")));
            r.setIndex(cur.getInt(cur.getColumnIndex("type")));
            rules.add(r);
        }
        cur.close();
        return rules;
    }

    // The row id is the hash of host, rule and type joined together
    public void deleteByKey(String host, String rule, int type) {
        int hash = (host + rule + type).hashCode();
        db.execSQL("delete from block where id=?", new Object[]{hash});
    }

    /**
     * An exception on any row skips setTransactionSuccessful, so endTransaction rolls back every
     * row of the batch; the exception is only printed, not passed on.
     */
    public void saveAll(List<Chapter> list) {
        db.beginTransaction();
        try {
            for (Chapter rule : list) {
                insertBlock(rule.getTitle(), rule.getUrl(), rule.getIndex());
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    public List<Chapter> getAllBlocks() {
        List<Chapter> list = new ArrayList<>();
        // Newest first; re-inserting a rule refreshes its time and moves it to the front.
        String sql = "select * from block order by time desc";
        Cursor cur = db.rawQuery(sql, new String[]{});
        while (cur.moveToNext()) {
            Chapter r = new Chapter();
            r.setTitle(cur.getString(cur.getColumnIndex("host")));
            r.setUrl(cur.getString(cur.getColumnIndex("rule")));
            r.setIndex(cur.getInt(cur.getColumnIndex("type")));
            r.setSize(cur.getLong(cur.getColumnIndex("time")));
            list.add(r);
        }
        cur.close();
        return list;
    }

    public void deleteByHost(String host) {
        String sql = "delete from block where host=?";
        db.execSQL(sql, new Object[]{host});
    }

    public void insertBlock(String host, String rule, int type) {
        // Example: host "a.com", rule "ads" and type 2 give the key string "a.comads2", whose
        // String hash becomes the row id.
        int hash = (host + rule + type).hashCode();
        long time = System.currentTimeMillis();
        db.execSQL(insertSql, new Object[]{
                hash, time, type, host, rule
        });
    }
}
