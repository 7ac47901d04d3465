/*
 * Opens stored books in a reader screen and adds new books through the catalog screen. openBook
 * finds the saved task for a book id and picks the text or web reader by its type. addBook derives
 * an id from the cleaned title, refuses duplicates, and passes a fresh BookInfo to the catalog
 * inside an Intent.
 */
package cn.zalnevik.backup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.zalnevik.activity.reader.CatalogActivity;
import cn.zalnevik.activity.reader.TxtReadActivity;
import cn.zalnevik.activity.reader.WebReadActivity;
import cn.zalnevik.dao.TaskDao;
import cn.zalnevik.meta.prefs.ReaderPrefs;
import cn.zalnevik.model.BookInfo;
import cn.zalnevik.util.StatusBarUtils;
import cn.zalnevik.util.ToastUtils;
import cn.zalnevik.util.UrlUtils2;

import java.util.ArrayList;

public class BookNavigator {

    private static BookNavigator instance;

    public static BookNavigator getInstance() {
        if(instance == null) {
            synchronized (BookNavigator.class) {
                if(instance == null) {
                    instance = new BookNavigator();
                }
            }
        }
        return instance;
    }

    /**
     * Precondition: context must be an Activity, because it is cast before the reader starts. If
     * no task exists, the method only shows a toast.
     */
    public void openBook(Context context, int bookId) {
        ReaderPrefs reader = TaskDao.getInstance().getTask(bookId);
        if(reader == null) {
            ToastUtils.showShort("不存在该书籍");
            return;
        }
        Class cls = null;
        // Type 4 opens the text reader and type 3 the web reader. Any other type leaves cls null,
        // so nothing starts and no message is shown.
        switch (reader.getType()) {
            case 4:
                cls = TxtReadActivity.class;
                break;
            case 3:
                cls = WebReadActivity.class;
                break;
        }
        if(cls != null) {
            StatusBarUtils.detectNavBarBackground((Activity) context);
            Intent intent = new Intent(context, cls);
            intent.putExtra("id", bookId);
            context.startActivity(intent);
        }
    }

    public void addBook(Context context, String name, String author, String cover, String intro, String url) {
        String bookTitle = UrlUtils2.stripPrefixes(name);
        // The id is the hash of the stripped title. Two titles that strip to the same text, or
        // whose hashes collide, count as one book, and the second add is refused.
        int bookId = bookTitle.hashCode();
        ReaderPrefs reader = TaskDao.getInstance().getTask(bookId);
        if(reader != null) {
            ToastUtils.showShort("已存在该书籍");
            return;
        }
        if(url != null) {
            // URLs longer than 400000 characters become null rather than being carried in the
            // serialized BookInfo.
            if(url.length() > 400000) {
                url = null;
            }
        }
        BookInfo book = new BookInfo();
        book.setBookId(bookId);
        // The stripped title fills both url and source, and the author goes into name; the catalog
        // reads the book back from the bundle under "key".
        book.setUrl(bookTitle);
        book.setName(author);
        book.setCover(cover);
        book.setIntro(intro);
        book.setChapters(new ArrayList<>());
        book.setBookUrl(url);
        book.setSource(bookTitle);
        book.setRefresh(false);
        Intent intent = new Intent(context, CatalogActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("key", book);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }
}
