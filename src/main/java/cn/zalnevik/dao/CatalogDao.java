/*
 * Stores each book's chapter list in the catalog table, reusing ChapterInfo fields: index carries
 * the owning book id and pageRange the chapter url. replaceChapters clears a book's rows, stamps
 * its chapters with that book id and writes them in one transaction via saveAll. The other methods
 * read rows back by book and position, or delete them.
 */
package cn.zalnevik.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.zalnevik.App;
import cn.zalnevik.reader.bean.ChapterInfo;

import java.util.ArrayList;
import java.util.List;

public class CatalogDao {
    private static CatalogDao instance;
    private SQLiteDatabase db;

    private CatalogDao() {
        db = App.getDatabase();
    }

    public static CatalogDao getInstance() {
        if (instance == null) {
            synchronized (CatalogDao.class) {
                if (instance == null) {
                    instance = new CatalogDao();
                }
            }
        }
        return instance;
    }

    /**
     * Maps bookid to index, url to pageRange, and a save flag of 1 to loaded; the cursor is closed
     * here.
     */
    private List<ChapterInfo> parseChapters(Cursor cur) {
        List<ChapterInfo> chapters = new ArrayList<>();
        while (cur.moveToNext()) {
            ChapterInfo info = new ChapterInfo();
            info.setIndex(cur.getInt(cur.getColumnIndex("bookid")));
            info.setPageRange(cur.getString(cur.getColumnIndex("url")));
            info.setTitle(cur.getString(cur.getColumnIndex("title")));
            info.setPosition(cur.getInt(cur.getColumnIndex("position")));
            info.setLoaded(cur.getInt(cur.getColumnIndex("save")) == 1);
            chapters.add(info);
        }
        cur.close();
        return chapters;
    }

    /**
     * Looks up by the chapter's position within the book; returns null when none is stored.
     */
    public String queryTitle(int bookId, int index) {
        String title = null;
        Cursor cur = db.rawQuery("select * from catalog where bookid=? and position=?", new String[]{String.valueOf(bookId), String.valueOf(index)});
        if (cur.moveToFirst()) {
            title = cur.getString(cur.getColumnIndex("title"));
        }
        cur.close();
        return title;
    }

    public void deleteByBook(int id) {
        String sql = "delete from catalog where bookid=?";
        db.execSQL(sql, new Object[]{id});
    }

    /**
     * The delete runs before saveAll and outside its transaction. The chapters passed in are
     * changed in place: each one's index is overwritten with bookId.
     */
    public void replaceChapters(int bookId, List<ChapterInfo> chapters) {
        deleteByBook(bookId);
        for (ChapterInfo chapter : chapters) {
            chapter.setIndex(bookId);
        }
        saveAll(chapters);
    }

    /**
     * Each chapter must already carry its book id in index. An exception on any row rolls back the
     * whole batch; it is printed, not rethrown.
     */
    public void saveAll(List<ChapterInfo> chapters) {
        db.beginTransaction();
        try {
            for (ChapterInfo chapter : chapters) {
                int id = chapter.getIndex();
                String url = chapter.getPageRange();
                String title = chapter.getTitle();
                int pos = chapter.getPosition();
                int save = (chapter.isLoaded() ? 1 : 0);
                String sql = "replace into catalog(bookid,url,title,save,position) values(?,?,?,?,?)";
                db.execSQL(sql, new Object[]{id, url, title, save, pos});
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The query has no ORDER BY, so the last row is whichever one SQLite returns last; null when
     * the book has no rows.
     */
    public String getLastTitle(int bookId) {
        String title = null;
        String sql = "select * from catalog where bookid=?";
        Cursor cur = db.rawQuery(sql, new String[]{String.valueOf(bookId)});
        if (cur.moveToLast()) {
            title = cur.getString(cur.getColumnIndex("title"));
        }
        cur.close();
        return title;
    }

    /**
     * Removes the chapters of every book, not of one.
     */
    public void deleteAll() {
        String sql = "delete from catalog";
        db.execSQL(sql, new Object[0]);
    }

    public List<ChapterInfo> getAllChapters() {
        String sql = "select * from catalog";
        Cursor cur = db.rawQuery(sql, new String[]{});
        return parseChapters(cur);
    }

    public List<ChapterInfo> getChaptersByBook(int bookId) {
        String sql = "select * from catalog where bookid=?";
        Cursor cur = db.rawQuery(sql, new String[]{String.valueOf(bookId)});
        return parseChapters(cur);
    }
}
