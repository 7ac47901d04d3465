/*
 * Abstract SQLiteOpenHelper that subclasses extend to store download state for each URL: the total
 * size, and for each thread its saved position and byte range. Table creation and upgrade remain
 * for subclasses to supply, as SQLiteOpenHelper requires.
 */
package cn.zalnevik.download.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class DownloadDbHelper extends SQLiteOpenHelper {

    /**
     * Passes every argument straight to SQLiteOpenHelper.
     */
    public DownloadDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * 保存下载的进度
     */
    public abstract void saveProgress(String url, int threadId, long position);

    /**
     * 保存下载范围
     */
    public abstract void saveRange(String url, int threadId, long start, long end);

    public abstract void saveSize(String url, long size);

    public abstract void remove(String url);

    /**
     * @return size 所需要下载资源的总字节数
     */
    public abstract long getSize(String url);

    /**
     * @return 返回 position 该线程存入的距离
     */
    public abstract long getProgress(String url, int threadId,long defaultPosition);

    /**
     * Keyed only by url, unlike saveRange, which also takes a thread id.
     */
    public abstract long getRangeEnd(String url);
}
