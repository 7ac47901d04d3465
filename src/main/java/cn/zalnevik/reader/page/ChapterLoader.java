/*
 * Splits a local text file into chapters by byte range. The constructor memory-maps the whole file
 * and detects its charset. readChapterTitles decodes the file line by line and keeps lines that
 * look like chapter titles, together with their line numbers. indexLines records the byte offset
 * after each '\n'. loadChapters combines the two into "start,end" byte ranges, or falls back to
 * one chapter covering the whole file. buildLineIndex fills the same offset/line maps that the two
 * getters return.
 */
package cn.zalnevik.reader.page;

import android.util.Log;

import cn.zalnevik.backup.CharsetDetector;
import cn.zalnevik.reader.bean.ChapterInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChapterLoader {
    private String filePath;
    /**
     * A read-only mapping of the whole file. It stays null, and fileLength stays 0, if opening or
     * mapping fails.
     */
    private MappedByteBuffer mappedFile;
    private int fileLength;
    /**
     * Each key is the byte offset just after a '\n', and each value is the 0-based count of that
     * newline. lineToOffset holds the reverse, so lineToOffset.get(k) is where line k+1 starts.
     */
    private HashMap<Integer, Integer> offsetToLine;
    private HashMap<Integer, Integer> lineToOffset;
    private String charset = "UTF-8";

    public ChapterLoader(String path) {
        filePath = path.replace("file://", "");
        try {
            File file = new File(filePath);
            long fileLen = file.length();
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                mappedFile = raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, fileLen);
            }
            // fileLength sizes the byte arrays in indexLines and buildLineIndex, so those methods
            // copy the whole file into memory.
            fileLength = (int) fileLen;
            // 检测编码
            charset = CharsetDetector.getInstance().detect(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Line numbers are 0-based and count every line that readLine returns. Titles are trimmed
     * before they are stored, but the length tests below use the untrimmed line.
     */
    private List<ChapterInfo> readChapterTitles() {
        List<ChapterInfo> chapterList = new ArrayList<>();
        try (FileInputStream in = new FileInputStream(new File(filePath));
             InputStreamReader fileReader = new InputStreamReader(in, charset);
             BufferedReader reader = new BufferedReader(fileReader)) {
            String content;
            int lineNo = 0;
            while ((content = reader.readLine()) != null) {
                //识别章节标题行
                boolean mark = content.length() < 25 && content.contains("第")
                        && (content.contains("章") || content.contains("节")
                        || content.contains("回") || content.contains("部分"));
                // Lines shorter than 20 characters that start with "Chapter" or "分卷阅读" also count
                // as titles.
                boolean start = content.length() < 20 && (content.startsWith("Chapter")
                        || content.startsWith("分卷阅读"));
                if (mark || start) {
                    ChapterInfo chapter = new ChapterInfo();
                    chapter.setTitle(content.trim());
                    chapter.setPosition(lineNo);
                    chapterList.add(chapter);
                }
                ++lineNo;
            }
            Log.e("TAGS", "ChapterFactory 总行数：" + lineNo);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return chapterList;
    }

    /**
     * Returns the offset just after each '\n', in file order, and rebuilds both maps. Only '\n'
     * bytes are counted. For example, the bytes "ab\ncd\n" give [3, 6].
     */
    private List<Integer> indexLines() {
        List<Integer> lineOffsets = new ArrayList<>();
        offsetToLine = new HashMap<>();
        lineToOffset = new HashMap<>();
        int lineIndex = 0;
        byte[] buffer = new byte[fileLength];
        if (mappedFile != null) {
            mappedFile.get(buffer);
            ((Buffer) mappedFile).position(0);
        }
        int len = fileLength;
        for (int j = 0; j < len; ++j) {
            if (buffer[j] == '\n') {
                lineOffsets.add(j + 1);
                offsetToLine.put(j + 1, lineIndex);
                lineToOffset.put(lineIndex, j + 1);
                lineIndex++;
            }
        }
        return lineOffsets;
    }

    public HashMap<Integer, Integer> getOffsetToLine() {
        return offsetToLine;
    }

    public HashMap<Integer, Integer> getLineToOffset() {
        return lineToOffset;
    }

    /**
     * Fills the two maps in the same way as indexLines, without building the list. If the mapping
     * failed, it leaves both maps empty.
     */
    public void buildLineIndex() {
        offsetToLine = new HashMap<>();
        lineToOffset = new HashMap<>();
        if (mappedFile == null) {
            return;
        }
        byte[] buffer = new byte[fileLength];
        mappedFile.get(buffer);
        ((Buffer) mappedFile).position(0);
        int len = fileLength;
        int i = 0;
        for (int j = 0; j < len; ++j) {
            if (buffer[j] == '\n') {
                offsetToLine.put(j + 1, i);
                lineToOffset.put(i, j + 1);
                i++;
            }
        }
    }

    public List<ChapterInfo> loadChapters() {
        //读取章节标题及所在行
        List<ChapterInfo> chapters = readChapterTitles();
        //每行结束后的偏移
        List<Integer> indexs = indexLines();
        //判断是否存在可信的章节
        if (chapters.size() != 0 && indexs.size() >= chapters.get(chapters.size() - 1).getPosition()) {
            //索引转换为位置
            for (int i = 0; i < chapters.size() - 1; ++i) {
                int start = chapters.get(i).getPosition();
                int end = chapters.get(i + 1).getPosition();
                // A chapter runs from the start of its title line to the start of the next title
                // line; line k starts at indexs.get(k - 1), line 0 at 0.
                chapters.get(i).setPageRange((start == 0 ? 0 : indexs.get(start - 1))
                        + "," + indexs.get(end - 1));
            }
            //加入最后一个章节
            int lastStart = chapters.get(chapters.size() - 1).getPosition();
            int endPos = 0;
            if (lastStart != 0)
                endPos = indexs.get(lastStart - 1);
            chapters.get(chapters.size() - 1).setPageRange(endPos + "," + fileLength);
        } else {
            //未识别到章节时整本作为一章
            chapters = new ArrayList<>();
            ChapterInfo chapter = new ChapterInfo();
            // The fallback covers both no titles and an index too short. For example, a 5000-byte
            // file gives "0,5000".
            chapter.setPageRange("0," + fileLength);
            chapter.setTitle("正文");
            chapter.setPosition(0);
            chapters.add(chapter);
        }
        // Positions are renumbered 0..n-1, replacing the title line numbers, and every chapter is
        // marked as loaded.
        for (int j = 0; j < chapters.size(); ++j) {
            chapters.get(j).setPosition(j);
            chapters.get(j).setLoaded(true);
        }
        return chapters;
    }
}
