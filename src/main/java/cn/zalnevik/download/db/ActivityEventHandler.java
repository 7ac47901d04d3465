/*
 * Stores download resume data in SQLite: a size table with one total length per URL, and a range
 * table keyed by URL and thread with start, finish and position columns. Every public method is
 * synchronized on the helper. Each write inserts a row if it is missing and then updates it, so a
 * row is created on first use.
 */
package cn.zalnevik.download.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 断点续传记录：每个下载地址的总长度，以及每个线程剩余的下载范围（数据库 download）
 */
public class ActivityEventHandler extends DownloadDbHelper {

    public ActivityEventHandler(Context context) {
        super(context, "download", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists range(url text,thread integer,start integer,"
                + "finish integer,position integer default 0,primary key(url,thread))");
        db.execSQL("create table if not exists size(url text primary key,size integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * position 为该线程累计写入的字节数，每次运行加上本次写入的长度
     */
    @Override
    public synchronized void saveProgress(String url, int threadId, long position) {
        SQLiteDatabase db = getWritableDatabase();
        // A new row starts with start and finish at 0. position is added to rather than set, so
        // saving 100 and then 50 leaves 150.
        db.execSQL("insert or ignore into range(url,thread,start,finish) values(?,?,0,0)",
                new Object[]{url, threadId});
        db.execSQL("update range set position=position+? where url=? and thread=?",
                new Object[]{position, url, threadId});
    }

    @Override
    public synchronized void saveRange(String url, int threadId, long start, long end) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("insert or ignore into range(url,thread,start,finish) values(?,?,?,?)",
                new Object[]{url, threadId, start, end});
        db.execSQL("update range set start=?,finish=? where url=? and thread=?",
                new Object[]{start, end, url, threadId});
    }

    @Override
    public synchronized void saveSize(String url, long size) {
        // replace overwrites any earlier size for the URL.
        getWritableDatabase().execSQL("replace into size(url,size) values(?,?)", new Object[]{url, size});
    }

    @Override
    public synchronized void remove(String url) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("delete from range where url=?", new Object[]{url});
        db.execSQL("delete from size where url=?", new Object[]{url});
    }

    @Override
    public synchronized long getSize(String url) {
        return queryLong("select size from size where url=?", new String[]{url}, 0);
    }

    /**
     * 返回该线程下次开始的位置，没有记录时返回 defaultPosition
     */
    @Override
    public synchronized long getProgress(String url, int threadId, long defaultPosition) {
        return queryLong("select start from range where url=? and thread=?",
                new String[]{url, String.valueOf(threadId)}, defaultPosition);
    }

    @Override
    public synchronized long getRangeEnd(String url) {
        // max(finish) over the URL's rows; no rows gives SQL NULL, which queryLong turns into -1.
        return queryLong("select max(finish) from range where url=?", new String[]{url}, -1);
    }

    /**
     * Returns the first column of the first row, or defaultValue when there is no row or the value
     * is NULL.
     */
    private long queryLong(String sql, String[] args, long defaultValue) {
        Cursor cursor = getReadableDatabase().rawQuery(sql, args);
        long value = defaultValue;
        if (cursor.moveToFirst() && !cursor.isNull(0)) {
            value = cursor.getLong(0);
        }
        cursor.close();
        return value;
    }
}
