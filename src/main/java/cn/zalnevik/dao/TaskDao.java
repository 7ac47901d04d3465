/*
 * Saves ReaderPrefs objects as rows of the task table in the shared database from App and maps
 * rows back to them. saveTask writes one row keyed by the object's own id and stamps it with the
 * current time. parseTask rebuilds an object from a row, and getTask, getAllTasks and hasTask all
 * build on it. saveAllTasks runs many saveTask calls in one transaction, while touchTask and
 * renameTask each update a single column in place.
 */
package cn.zalnevik.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.zalnevik.App;
import cn.zalnevik.meta.prefs.ReaderPrefs;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地数据库访问
 */

public class TaskDao {
    private static TaskDao instance;
    private SQLiteDatabase db;
    /**
     * Placeholder order must match the Object array built in saveTask.
     */
    private final String insertSql = "replace into task(id,time,type,url,name," +
            "finish,thread,folder,ua) values(?,?,?,?,?,?,?,?,?)";

    private TaskDao() {
        db = App.getDatabase();
    }

    public static TaskDao getInstance() {
        if (instance == null) {
            synchronized (TaskDao.class) {
                if (instance == null) {
                    instance = new TaskDao();
                }
            }
        }
        return instance;
    }

    public void deleteTask(int taskId) {
        db.execSQL("delete from task where id=?",
                new Object[]{taskId});
    }

    /**
     * Setting the time to now moves the task to the end of getAllTasks, because that list is
     * sorted by ascending time.
     */
    public void touchTask(int taskId) {
        String sql = "update task set time=? where id=?";
        long time = System.currentTimeMillis();
        db.execSQL(sql, new Object[]{time, taskId});
    }

    public List<ReaderPrefs> getAllTasks() {
        List<ReaderPrefs> list = new ArrayList<>();
        // Oldest time first, and saveTask and touchTask both reset time, so the most recently
        // written task comes last.
        String sql = "select * from task order by time";
        Cursor cursor = db.rawQuery(sql, new String[]{});
        while (cursor.moveToNext()) {
            ReaderPrefs task = parseTask(cursor);
            list.add(task);
        }
        cursor.close();
        return list;
    }

    public ReaderPrefs getTask(int taskId) {
        String sql = "select * from task where id=?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(taskId)});
        ReaderPrefs task = null;
        // If several rows matched, the last one read would be returned. The result is null when no
        // row exists.
        while (cursor.moveToNext()) {
            task = parseTask(cursor);
        }
        cursor.close();
        return task;
    }

    public boolean hasTask(int taskId) {
        // Builds and parses a full row just to test whether it exists.
        return getTask(taskId) != null;
    }

    public void saveAllTasks(List<ReaderPrefs> list) {
        db.beginTransaction();
        try {
            for (ReaderPrefs task : list) {
                // If any saveTask throws, the catch only prints the error. Without the success
                // mark, endTransaction rolls back every row written in this call.
                saveTask(task);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    public void deleteByKey(String key) {
        // key is the task's url (the id is the caller's, which a redirect may leave apart from it).
        db.execSQL("delete from task where url=?", new Object[]{key});
    }

    public void saveTask(ReaderPrefs task) {
        // The time is set to now on every save, so the updatedAt value that parseTask read is
        // never written back, and saving reorders the task list.
        long time = System.currentTimeMillis();
        int type = task.getType();
        String url = task.getUrl();
        // "replace into" overwrites the task with the id its caller set.
        int id = task.getId();
        String name = task.getName();
        // Stored as 1 or 0, and parseTask treats only 1 as complete.
        int finish = task.isComplete() ? 1 : 0;
        // A null user agent is stored as "", so parseTask returns "" rather than null for it.
        String ua = (task.getUserAgent() == null) ? "" : task.getUserAgent();
        int thread = task.getThreadCount();
        String folder = task.getDir();
        db.execSQL(insertSql, new Object[]{id, time, type, url, name, finish, thread, folder, ua});
    }

    /**
     * Leaves time unchanged, so a rename keeps the task's position in getAllTasks.
     */
    public void renameTask(int id, String name) {
        String sql = "update task set name=? where id=?";
        db.execSQL(sql, new Object[]{name, id});
    }

    /**
     * Must read back the same column-to-property pairs that insertTask writes. The id column goes
     * into id.
     */
    private ReaderPrefs parseTask(Cursor cursor) {
        ReaderPrefs prefs = new ReaderPrefs();
        prefs.setId(cursor.getInt(cursor.getColumnIndex("id")));
        prefs.setUpdatedAt(cursor.getLong(cursor.getColumnIndex("time")));
        prefs.setUrl(cursor.getString(cursor.getColumnIndex("url")));
        prefs.setName(cursor.getString(cursor.getColumnIndex("name")));
        prefs.setType(cursor.getInt(cursor.getColumnIndex("type")));
        prefs.setComplete(cursor.getInt(cursor.getColumnIndex("finish")) == 1);
        prefs.setDir(cursor.getString(cursor.getColumnIndex("folder")));
        prefs.setUserAgent(cursor.getString(cursor.getColumnIndex("ua")));
        prefs.setThreadCount(cursor.getInt(cursor.getColumnIndex("thread")));
        return prefs;
    }
}
