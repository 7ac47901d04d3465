package cn.zalnevik.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.SeekBar;

import cn.zalnevik.R;
import cn.zalnevik.activity.reader.TxtReadActivity;
import cn.zalnevik.dao.BookDao;
import cn.zalnevik.h.settings.AppSettings;
import cn.zalnevik.reader.page.PageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.Charset;

/**
 * The TXT reader and the page engine: a TXT book opened from the add screen is split into chapters, shown
 * page by page, turned by taps and volume keys, jumped by the drawer and the progress bar, and
 * reopened at the saved page. The pages of a chapter hold all of its text.
 */
@RunWith(RobolectricTestRunner.class)
public class TxtReaderTest {

    @Test
    public void readsTurnsJumpsAndSavesThePosition() throws Exception {
        ReaderTestSupport.resetSingletons();
        File file = ReaderTestSupport.writeFile("read-gbk.txt", ReaderTestSupport.bookText(3, 30), Charset.forName("GBK"));
        TxtReadActivity reader = ReaderTestSupport.openTxtBook(file);
        ListView chapters = reader.findViewById(R.id.id_list_chapters);
        assertEquals(3 + 1, chapters.getCount()); // three chapters and the footer
        PageView page = ReaderTestSupport.pageView(reader);
        assertNotNull(page);
        assertTrue(page.getHeadLine().startsWith("第1章 山中的第1天"));

        // A tap on the right half turns forward, on the left half back.
        int[] first = page.getReadPos();
        ReaderTestSupport.tapPage(page, 0.9f, 0.2f);
        int[] second = page.getReadPos();
        assertTrue(second[1] > first[1]);
        ReaderTestSupport.tapPage(page, 0.1f, 0.2f);
        assertEquals(first[1], page.getReadPos()[1]);

        // Volume keys turn pages when that setting is on.
        AppSettings.getInstance().setVoiceTurn(true);
        reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(second[1], page.getReadPos()[1]);
        // The position is saved on each page.
        int id = ("file://" + file.getPath()).hashCode();
        assertEquals(second[1], BookDao.getInstance().getById(id).getLastReadIndex());

        // The drawer lists the chapters and jumps to one.
        reader.findViewById(R.id.id_reader_catalog).performClick();
        ReaderTestSupport.settleDrawer(reader);
        chapters.performItemClick(null, 2, 2);
        ReaderTestSupport.settleDrawer(reader);
        page = ReaderTestSupport.pageView(reader);
        assertEquals(2, page.getReadPos()[0]);
        assertTrue(page.getHeadLine().startsWith("第3章 山中的第3天"));
        int chapterStart = page.getReadPos()[1];

        // The progress bar jumps within the chapter: half way is a later page of chapter 3.
        ReaderTestSupport.tapPage(page, 0.5f, 0.5f);
        SeekBar progress = reader.findViewById(R.id.id_read_progress);
        assertTrue(progress.getMax() > 0);
        SeekBar.OnSeekBarChangeListener bar = shadowOf(progress).getOnSeekBarChangeListener();
        bar.onProgressChanged(progress, progress.getMax() / 2, true);
        bar.onStopTrackingTouch(progress);
        page = ReaderTestSupport.pageView(reader);
        int[] jumped = page.getReadPos();
        assertEquals(2, jumped[0]);
        assertTrue(jumped[1] > chapterStart);
        ReaderTestSupport.tapPage(page, 0.9f, 0.2f);
        int[] saved = page.getReadPos();

        // BACK closes the reader; opened again, the book shows the same page.
        reader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(reader.isFinishing());
        TxtReadActivity again = Robolectric.buildActivity(TxtReadActivity.class, reader.getIntent()).setup().get();
        ReaderTestSupport.idle();
        int[] reopened = ReaderTestSupport.pageView(again).getReadPos();
        assertEquals(saved[0], reopened[0]);
        assertEquals(saved[1], reopened[1]);
    }

    @Test
    public void pagesOfAChapterHoldAllItsText() throws Exception {
        ReaderTestSupport.resetSingletons();
        File file = ReaderTestSupport.writeFile("pages-utf8.txt", ReaderTestSupport.bookText(2, 40), Charset.forName("UTF-8"));
        TxtReadActivity reader = ReaderTestSupport.openTxtBook(file);
        PageView page = ReaderTestSupport.pageView(reader);
        StringBuilder joined = new StringBuilder();
        int pages = 0;
        while (page.getReadPos()[0] == 0) {
            joined.append(page.getHeadLine());
            pages++;
            page.turnPage(false);
        }
        assertTrue(pages > 1);
        assertEquals(ReaderTestSupport.chapterText(1, 40), joined.toString());
    }
}
