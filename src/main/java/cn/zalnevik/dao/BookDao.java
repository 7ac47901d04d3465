/*
 * Persists the bookshelf in the book table through one lazily created instance on the App
 * database. A book's id is the hash of its url, so saving the same book again replaces its row and
 * refreshes its time. Deleting a book also clears its chapter rows through CatalogDao, and reads
 * rebuild BookInfo objects with the column mapping written down in insertBook.
 */
package cn.zalnevik.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.zalnevik.App;
import cn.zalnevik.model.BookInfo;

import java.util.ArrayList;
import java.util.List;

public class BookDao {
    private static BookDao instance;
    private SQLiteDatabase db;
    private final String insertSql = "replace into book(id,time,type,url,name,position,address,next,author,icon,refresh) values(?,?,?,?,?,?,?,?,?,?,?)";

    private BookDao() {
        db = App.getDatabase();
    }

    /**
     * Creates the instance once on first use; later calls return the same one.
     */
    public static BookDao getInstance() {
        if (instance == null) {
            synchronized (CatalogDao.class) {
                if (instance == null) {
                    instance = new BookDao();
                }
            }
        }
        return instance;
    }

    /**
     * Removes the book row first and then every catalog row with this bookid, so no chapters
     * remain for a deleted book.
     */
    public void deleteById(int bookId) {
        db.execSQL("delete from book where id=?", new Object[]{bookId});
        CatalogDao.getInstance().deleteByBook(bookId);
    }

    /**
     * The first argument goes to the position column, which reads return as the chapter count, and
     * the second to address, read back as the last read index; time is untouched, so list order
     * does not change.
     */
    public void updatePosition(int index, int position, int id) {
        String sql = "update book set position=?,address=? where id=?";
        db.execSQL(sql, new Object[]{index, position, id});
    }

    public void insertBook(BookInfo book) {
        // The url's String hash is the row id, and getById and deleteById must be given that same
        // hash.
        int id = book.getUrl().hashCode();
        long time = System.currentTimeMillis();
        String title = book.getUrl();
        String author = book.getName();
        // Null cover and intro are stored as empty strings, and a null source falls back to the
        // url.
        String icon = (book.getCover() == null ? "" : book.getCover());
        String url = (book.getIntro() == null ? "" : book.getIntro());
        String next = (book.getSource() != null ? book.getSource() : book.getUrl());
        int pos = book.getChapterCount();
        int read = book.getLastReadIndex();
        int size = book.getType();
        int refresh = (book.isRefresh() ? 1 : 0);
        // Column mapping: type holds the type, url the url, name the name, position the chapter
        // count, address the last read index, next the source, author the cover, icon the intro,
        // and refresh the refresh flag. getById and getAllBooks read it back the same way,
        // so all three must change together.
        db.execSQL(insertSql, new Object[]{
                id, time, size, title, author, pos, read, next, icon, url, refresh
        });
    }

    /**
     * A failure on any book leaves the transaction unmarked, so endTransaction rolls back all
     * rows; the exception is printed and swallowed.
     */
    public void saveAll(List<BookInfo> books) {
        db.beginTransaction();
        try {
            for (BookInfo book : books) {
                insertBook(book);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns null when no row has this id. The book id is set from the argument rather than read
     * from the row.
     */
    public BookInfo getById(int id) {
        BookInfo info = null;
        Cursor cur = db.rawQuery("select * from book where id=?", new String[]{String.valueOf(id)});
        if (cur.moveToFirst()) {
            info = new BookInfo();
            info.setBookId(id);
            info.setType(cur.getInt(cur.getColumnIndex("type")));
            info.setUrl(cur.getString(cur.getColumnIndex("url")));
            info.setName(cur.getString(cur.getColumnIndex("name")));
            info.setLastReadIndex(cur.getInt(cur.getColumnIndex("address")));
            info.setSource(cur.getString(cur.getColumnIndex("next")));
            info.setCover(cur.getString(cur.getColumnIndex("author")));
            info.setIntro(cur.getString(cur.getColumnIndex("icon")));
            info.setChapterCount(cur.getInt(cur.getColumnIndex("position")));
            info.setRefresh(cur.getInt(cur.getColumnIndex("refresh"))==1);
        }
        cur.close();
        return info;
    }

    public List<BookInfo> getAllBooks() {
        List<BookInfo> list = new ArrayList<>();
        // Books inserted or re-saved most recently come first.
        String sql = "select * from book order by time desc";
        Cursor cur = db.rawQuery(sql, new String[]{});
        BookInfo info;
        while (cur.moveToNext()) {
            info = new BookInfo();
            info.setBookId(cur.getInt(cur.getColumnIndex("id")));
            info.setType(cur.getInt(cur.getColumnIndex("type")));
            info.setUrl(cur.getString(cur.getColumnIndex("url")));
            info.setName(cur.getString(cur.getColumnIndex("name")));
            info.setLastReadIndex(cur.getInt(cur.getColumnIndex("address")));
            info.setSource(cur.getString(cur.getColumnIndex("next")));
            info.setCover(cur.getString(cur.getColumnIndex("author")));
            info.setIntro(cur.getString(cur.getColumnIndex("icon")));
            info.setChapterCount(cur.getInt(cur.getColumnIndex("position")));
            info.setRefresh(cur.getInt(cur.getColumnIndex("refresh")) == 1);
            list.add(info);
        }
        cur.close();
        return list;
    }
}
