/*
 * Splits a TXT file into chapters with ChapterLoader and checks the byte ranges it returns, once
 * for UTF-8 and once for GBK. The checks re-read each range straight from the file and decode it
 * in the same charset. Each decoded range must equal the generated chapter text exactly. The
 * ranges must also tile the file from byte 0 to its length with no gap or overlap.
 */
package cn.zalnevik.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.zalnevik.reader.bean.ChapterInfo;
import cn.zalnevik.reader.page.ChapterLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.List;

/**
 * A TXT book splits into its chapters by title lines, in UTF-8 and in GBK: each chapter's byte
 * range holds its own title and text and ends where the next title starts.
 */
@RunWith(RobolectricTestRunner.class)
public class ChapterSplitTest {

    @Test
    public void utf8BookSplitsAtTitles() throws Exception {
        checkSplit("split-utf8.txt", Charset.forName("UTF-8"));
    }

    @Test
    public void gbkBookSplitsAtTitles() throws Exception {
        checkSplit("split-gbk.txt", Charset.forName("GBK"));
    }

    private void checkSplit(String name, Charset charset) throws Exception {
        // Three chapters, each a title line followed by four paragraph lines, every line ending in
        // "\n".
        File file = ReaderTestSupport.writeFile(name, ReaderTestSupport.bookText(3, 4), charset);
        List<ChapterInfo> chapters = new ChapterLoader("file://" + file.getPath()).loadChapters();
        assertEquals(3, chapters.size());
        int previousEnd = 0;
        for (int i = 0; i < 3; i++) {
            ChapterInfo chapter = chapters.get(i);
            assertEquals("第" + (i + 1) + "章 山中的第" + (i + 1) + "天", chapter.getTitle());
            assertEquals(i, chapter.getPosition());
            // A page range is "start,end" in bytes with end exclusive. The array below is end -
            // start long and is filled from start.
            String[] range = chapter.getPageRange().split(",");
            int start = Integer.parseInt(range[0]);
            int end = Integer.parseInt(range[1]);
            // Each chapter must start exactly where the previous one ended, and the first must
            // start at 0.
            assertEquals(previousEnd, start);
            byte[] bytes = new byte[end - start];
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                raf.seek(start);
                raf.readFully(bytes);
            }
            // Offsets are bytes and not characters, so in GBK a range that cut a two-byte
            // character would fail this decode-and-compare.
            String text = new String(bytes, charset);
            assertEquals(ReaderTestSupport.chapterText(i + 1, 4), text);
            // The range must not run into the next chapter's title.
            assertFalse(text.contains("第" + (i + 2) + "章 山中"));
            previousEnd = end;
        }
        // The last range ends at the file's length, so no trailing text is dropped.
        assertEquals(file.length(), previousEnd);
        assertTrue(chapters.get(2).isLoaded());
    }
}
