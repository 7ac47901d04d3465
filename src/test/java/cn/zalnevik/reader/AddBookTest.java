package cn.zalnevik.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import cn.zalnevik.R;
import cn.zalnevik.activity.reader.AddActivity;
import cn.zalnevik.activity.reader.TxtReadActivity;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.dao.BookDao;
import cn.zalnevik.dao.TaskDao;
import cn.zalnevik.meta.prefs.ReaderPrefs;
import cn.zalnevik.model.BookInfo;
import cn.zalnevik.reader.bean.BookRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.Charset;

/**
 * The add-book screen lists the .txt files over 1 KB that MediaStore reports, marks the
 * ones on the shelf, adds one (type-4 task and book row), opens one, and copies a picked file.
 */
@RunWith(RobolectricTestRunner.class)
public class AddBookTest {

    @Test
    public void listsMarksAddsOpensAndPicksBooks() throws Exception {
        ReaderTestSupport.resetSingletons();
        File utf8 = ReaderTestSupport.writeFile("add-utf8.txt", ReaderTestSupport.bookText(2, 10), Charset.forName("UTF-8"));
        File gbk = ReaderTestSupport.writeFile("add-gbk.txt", ReaderTestSupport.bookText(2, 10), Charset.forName("GBK"));
        File small = ReaderTestSupport.writeFile("add-small.txt", "短", Charset.forName("UTF-8"));
        ReaderTestSupport.registerMediaStore(utf8, gbk, small);
        // The GBK book is already on the shelf: its task and its book row.
        ReaderPrefs shelf = new ReaderPrefs();
        shelf.setId(("file://" + gbk.getPath()).hashCode());
        shelf.setUrl("file://" + gbk.getPath());
        shelf.setName(gbk.getName());
        shelf.setDir(gbk.getParent());
        shelf.setType(4);
        TaskDao.getInstance().saveTask(shelf);
        BookInfo shelfBook = new BookInfo();
        shelfBook.setUrl("file://" + gbk.getPath());
        shelfBook.setName(gbk.getName());
        shelfBook.setType(4);
        BookDao.getInstance().insertBook(shelfBook);

        AddActivity activity = ReaderTestSupport.openAddBook();
        ListView list = activity.findViewById(R.id.list_view);
        assertEquals(2, list.getAdapter().getCount());
        BookRecord first = (BookRecord) list.getAdapter().getItem(0);
        BookRecord second = (BookRecord) list.getAdapter().getItem(1);
        assertEquals("add-utf8.txt", first.getBookId());
        assertFalse(first.isSelected());
        assertTrue(second.isSelected());

        // The on/off label adds the book: a type-4 task and its book row.
        list.getAdapter().getView(0, null, list).findViewById(R.id.item_status).performClick();
        int id = ("file://" + utf8.getPath()).hashCode();
        assertEquals(4, TaskDao.getInstance().getTask(id).getType());
        assertEquals(4, BookDao.getInstance().getById(id).getType());
        assertTrue(first.isSelected());

        // A row opens the book in the TXT reader.
        list.performItemClick(null, 1, 1);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(TxtReadActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(("file://" + gbk.getPath()).hashCode(), open.getIntExtra("id", 0));

        // The pick button asks for a text file; the picked file is copied to bookDir and added.
        activity.findViewById(R.id.right_button).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10001, chooser.requestCode);
        File picked = ReaderTestSupport.writeFile("picked.txt", ReaderTestSupport.bookText(1, 20), Charset.forName("UTF-8"));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        File copy = new File(StoragePaths.bookDir, "picked.txt");
        assertEquals(picked.length(), copy.length());
        assertNotNull(TaskDao.getInstance().getTask(("file://" + copy.getPath()).hashCode()));
        assertEquals(3, list.getAdapter().getCount());
    }
}
