/*
 * Reads ad-block source addresses from the adbsrc table through one lazily created instance
 * holding the App database.
 */
package cn.zalnevik.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.zalnevik.App;

import java.util.ArrayList;
import java.util.List;

public class AdSourceDao {
    private static AdSourceDao instance;
    private SQLiteDatabase db;

    private AdSourceDao() {
        db = App.getDatabase();
    }

    /**
     * The null check repeats inside the lock, so two threads racing here still create only one
     * instance.
     */
    public static AdSourceDao getInstance() {
        if (instance == null) {
            synchronized (AdSourceDao.class) {
                if (instance == null) {
                    instance = new AdSourceDao();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the url column of each row whose enable flag is 1, in query order; an empty table
     * gives an empty list.
     */
    public List<String> getEnabledSources() {
        List<String> list = new ArrayList<>();
        String sql = "select * from adbsrc where enable=1";
        Cursor cur = db.rawQuery(sql, new String[]{});
        while (cur.moveToNext()) {
            String url = cur.getString(cur.getColumnIndex("url"));
            list.add(url);
        }
        cur.close();
        return list;
    }
}
