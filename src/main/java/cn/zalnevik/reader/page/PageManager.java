package cn.zalnevik.reader.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import cn.zalnevik.backup.CharsetDetector;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.h.settings.ReadSettings;
import cn.zalnevik.model.BookInfo;
import cn.zalnevik.model.prefs.AppState;
import cn.zalnevik.reader.bean.ChapterInfo;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.ScreenUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 排版与绘制：读取当前章节文字、分页，绘制正文、章节标题、电量、时间和信息行。
 * A TXT book (getType() 4) reads the byte range "start,end" of its chapter's pageRange from the
 * file in getUrl(); a web book reads the cache file bookDir/<bookId>/<pageRange.hashCode()>.
 * Positions are byte offsets: absolute in the file for TXT books, within the cache file for web
 * books. PageView turns on the touch down (turnPage/previousPage) and calls cancelTurn when the
 * gesture gives the turn back.
 */
public class PageManager {
    private final BookInfo book;
    private final boolean txtBook;
    private String filePath;
    private Charset charset = Charset.forName("UTF-8");
    private PageListener listener;

    private final int width, height;
    private final float marginX, headerHeight, footerHeight;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint infoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private float lineSpacing = 1.7f;
    private Bitmap background;

    private int chapterIndex = -1;
    private int chapterBase;
    private String chapterTitle = "";
    private String text = "";
    // Each line is {start, end} in text; each page starts at a line.
    private final List<int[]> lines = new ArrayList<>();
    private final List<Integer> pageLines = new ArrayList<>();
    private final List<Integer> pageBytes = new ArrayList<>();
    private int pageIndex;
    // Byte offset in the chapter that the page must show; it survives a new layout.
    private int readByte;
    private int turnChapter = -1, turnPage;

    private int battery = 100;
    private String time;
    private String info;

    public PageManager(Context context, BookInfo bookInfo) {
        book = bookInfo;
        txtBook = bookInfo.getType() == 4;
        if (txtBook) {
            filePath = bookInfo.getUrl().replace("file://", "");
            try {
                charset = Charset.forName(CharsetDetector.getInstance().detect(new File(filePath)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        width = ScreenUtils.getScreenWidth();
        height = ScreenUtils.getDisplayHeight(context, true);
        marginX = ScreenUtils.dpToPx(16);
        headerHeight = ScreenUtils.dpToPx(32);
        footerHeight = ScreenUtils.dpToPx(32);
        infoPaint.setTextSize(ScreenUtils.dpToPx(12));
        setPageSize(Color.parseColor(ReadSettings.getInstance().getFontColor()), 0);
        setFontSize(ReadSettings.getInstance().getFontSize(), ReadSettings.getInstance().getLineHeight());
    }

    public void setListener(PageListener l) {
        listener = l;
    }

    /**
     * Font size in dp and line height as a multiple of it; the chapter is laid out again and the
     * page that holds the read position is kept.
     */
    public void setFontSize(int fontSize, float lineHeight) {
        textPaint.setTextSize(ScreenUtils.dpToPx(fontSize));
        lineSpacing = lineHeight > 0 ? lineHeight : 1.7f;
        if (chapterIndex >= 0) {
            layout();
            pageIndex = pageOfByte(readByte);
        }
    }

    /**
     * Colours of the text and of the title and status lines (PageView.setPageSize); 0 gives the
     * status lines the text colour.
     */
    public void setPageSize(int textColor, int infoColor) {
        textPaint.setColor(textColor);
        infoPaint.setColor(infoColor == 0 ? textColor : infoColor);
    }

    public void setBackground(Bitmap bitmap) {
        background = bitmap;
    }

    public void setBattery(int level) {
        battery = level;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setTime(String time) {
        this.time = time;
    }

    private List<ChapterInfo> chapters() {
        return book.getChapters() == null ? new ArrayList<ChapterInfo>() : book.getChapters();
    }

    /**
     * Shows the page of the chapter that holds range[0]; a position outside the chapter shows its
     * first page. Returns false when the chapter's text cannot be read.
     */
    public boolean seekTo(int chapter, int[] range) {
        if (!openChapter(chapter)) {
            return false;
        }
        int position = range[0] - chapterBase;
        readByte = position > 0 && position < textBytes() ? position : 0;
        pageIndex = pageOfByte(readByte);
        if (listener != null) {
            listener.onProgressUpdate(chapterIndex);
            listener.onPageScrolled(chapterIndex, pageIndex, chapterBase + readByte);
        }
        return true;
    }

    private int textBytes() {
        return text.getBytes(charset).length;
    }

    /**
     * Moves to the next page, opening the next chapter after the last page. With speak set, the
     * new page is handed on for reading aloud.
     */
    public PageStatus turnPage(boolean speak) {
        rememberTurn();
        if (chapterIndex < 0) {
            return PageStatus.NEXT_CHAPTER_LOAD_FAILURE;
        }
        if (pageIndex + 1 < pageLines.size()) {
            pageIndex++;
        } else if (chapterIndex + 1 < chapters().size()) {
            if (!openChapter(chapterIndex + 1)) {
                return PageStatus.NEXT_CHAPTER_LOAD_FAILURE;
            }
            pageIndex = 0;
        } else {
            return PageStatus.NO_NEXT_PAGE;
        }
        onTurned(turnChapter != chapterIndex);
        if (speak && listener != null) {
            listener.onSpeechContent(getHeadLine());
        }
        return PageStatus.LOAD_SUCCESS;
    }

    public PageStatus previousPage() {
        rememberTurn();
        if (chapterIndex < 0) {
            return PageStatus.PRE_CHAPTER_LOAD_FAILURE;
        }
        if (pageIndex > 0) {
            pageIndex--;
        } else if (chapterIndex > 0) {
            if (!openChapter(chapterIndex - 1)) {
                return PageStatus.PRE_CHAPTER_LOAD_FAILURE;
            }
            pageIndex = pageLines.size() - 1;
        } else {
            return PageStatus.NO_PRE_PAGE;
        }
        onTurned(turnChapter != chapterIndex);
        return PageStatus.LOAD_SUCCESS;
    }

    /**
     * Takes back the last turn: the gesture that started it ended without turning.
     */
    public void cancelTurn() {
        if (turnChapter < 0) {
            return;
        }
        boolean changed = turnChapter != chapterIndex;
        if (changed && !openChapter(turnChapter)) {
            return;
        }
        pageIndex = Math.min(turnPage, pageLines.size() - 1);
        turnChapter = -1;
        onTurned(changed);
    }

    private void rememberTurn() {
        turnChapter = chapterIndex;
        turnPage = pageIndex;
    }

    private void onTurned(boolean chapterChanged) {
        readByte = pageBytes.get(pageIndex);
        if (listener != null) {
            if (chapterChanged) {
                listener.onProgressUpdate(chapterIndex);
            }
            listener.onPageScrolled(chapterIndex, pageIndex, chapterBase + readByte);
        }
    }

    /**
     * Reads the chapter's text and lays it out; the current chapter stays when it fails.
     */
    private boolean openChapter(int index) {
        if (index < 0 || index >= chapters().size()) {
            return false;
        }
        ChapterInfo chapter = chapters().get(index);
        String content;
        int base = 0;
        try {
            if (txtBook) {
                String[] range = chapter.getPageRange().split(",");
                base = Integer.parseInt(range[0].trim());
                int end = Integer.parseInt(range[1].trim());
                RandomAccessFile file = new RandomAccessFile(filePath, "r");
                end = (int) Math.min(end, file.length());
                byte[] bytes = new byte[Math.max(0, end - base)];
                file.seek(base);
                file.readFully(bytes);
                file.close();
                content = new String(bytes, charset);
            } else {
                File file = new File(StoragePaths.bookDir + "/" + book.getBookId() + "/" + chapter.getPageRange().hashCode());
                if (!file.exists() || file.length() == 0) {
                    return false;
                }
                content = new String(FileUtils.readFileBytes(file.getPath()), charset);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return false;
        }
        chapterIndex = index;
        chapterBase = base;
        chapterTitle = chapter.getTitle() == null ? "" : chapter.getTitle();
        text = content;
        layout();
        return true;
    }

    /**
     * Splits the text into lines that fit the width and the lines into pages.
     */
    private void layout() {
        lines.clear();
        pageLines.clear();
        pageBytes.clear();
        float maxWidth = width - 2 * marginX;
        int pos = 0;
        int length = text.length();
        while (pos < length) {
            int lineEnd = text.indexOf('\n', pos);
            if (lineEnd < 0) {
                lineEnd = length;
            }
            int end = lineEnd > pos && text.charAt(lineEnd - 1) == '\r' ? lineEnd - 1 : lineEnd;
            int start = pos;
            while (start < end) {
                int count = Math.min(end - start, Math.max(1, textPaint.breakText(text, start, end, true, maxWidth, null)));
                lines.add(new int[]{start, start + count});
                start += count;
            }
            pos = lineEnd + 1;
        }
        float textSize = textPaint.getTextSize();
        float lineHeight = textSize * lineSpacing;
        int perPage = Math.max(1, (int) ((height - headerHeight - footerHeight - textSize) / lineHeight) + 1);
        int bytes = 0;
        int last = 0;
        for (int i = 0; i == 0 || i < lines.size(); i += perPage) {
            int start = i == 0 ? 0 : lines.get(i)[0];
            bytes += text.substring(last, start).getBytes(charset).length;
            last = start;
            pageLines.add(i);
            pageBytes.add(bytes);
        }
    }

    private int pageOfByte(int position) {
        int page = 0;
        while (page + 1 < pageBytes.size() && pageBytes.get(page + 1) <= position) {
            page++;
        }
        return page;
    }

    private int pageStart(int page) {
        return page == 0 ? 0 : lines.get(pageLines.get(page))[0];
    }

    private int pageEnd(int page) {
        return page + 1 < pageLines.size() ? pageStart(page + 1) : text.length();
    }

    public void drawPage(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        canvas.drawColor(backgroundColor());
        if (background != null && !background.isRecycled()) {
            int alpha = Math.min(ReadSettings.getInstance().getBackgroundAlpha(), 100);
            bitmapPaint.setAlpha(alpha * 255 / 100);
            canvas.drawBitmap(background, null, new Rect(0, 0, width, height), bitmapPaint);
        }
        if (chapterIndex < 0) {
            return;
        }
        Paint.FontMetrics metrics = infoPaint.getFontMetrics();
        float titleY = headerHeight / 2 - (metrics.ascent + metrics.descent) / 2;
        canvas.drawText(chapterTitle, marginX, titleY, infoPaint);
        float textSize = textPaint.getTextSize();
        float y = headerHeight + textSize;
        int first = pageLines.get(pageIndex);
        int last = pageIndex + 1 < pageLines.size() ? pageLines.get(pageIndex + 1) : lines.size();
        for (int i = first; i < last; i++) {
            int[] line = lines.get(i);
            canvas.drawText(text, line[0], line[1], marginX, y, textPaint);
            y += textSize * lineSpacing;
        }
        drawStatus(canvas);
    }

    private int backgroundColor() {
        if (AppState.isNightMode()) {
            return Color.BLACK;
        }
        try {
            return Color.parseColor(ReadSettings.getInstance().getBackgroundColor());
        } catch (IllegalArgumentException e) {
            return Color.WHITE;
        }
    }

    /**
     * Battery and time on the left, the info line (or the page number) on the right.
     */
    private void drawStatus(Canvas canvas) {
        float unit = ScreenUtils.dpToPx(1);
        float top = height - footerHeight / 2 - 6 * unit;
        Paint.Style style = infoPaint.getStyle();
        infoPaint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(new RectF(marginX, top, marginX + 22 * unit, top + 12 * unit), infoPaint);
        infoPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(new RectF(marginX + 22 * unit, top + 3 * unit, marginX + 24 * unit, top + 9 * unit), infoPaint);
        canvas.drawRect(new RectF(marginX + 2 * unit, top + 2 * unit,
                marginX + (2 + 18 * Math.max(0, Math.min(battery, 100)) / 100f) * unit, top + 10 * unit), infoPaint);
        infoPaint.setStyle(style);
        Paint.FontMetrics metrics = infoPaint.getFontMetrics();
        float baseline = height - footerHeight / 2 - (metrics.ascent + metrics.descent) / 2;
        String clock = time != null ? time : new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
        canvas.drawText(clock, marginX + 30 * unit, baseline, infoPaint);
        String right = info != null ? info : (pageIndex + 1) + "/" + pageLines.size();
        canvas.drawText(right, width - marginX - infoPaint.measureText(right), baseline, infoPaint);
    }

    /**
     * The text of the shown page with '@' after each sentence, the separator of SpeechService.
     */
    public String getHeadLine() {
        if (chapterIndex < 0) {
            return "";
        }
        String page = text.substring(pageStart(pageIndex), pageEnd(pageIndex)).replace("@", "");
        return page.replaceAll("([。！？；…!?;\\n])", "$1@");
    }

    /**
     * {chapter, start, end}: the shown page's byte range, in the form seekTo and setPosition take.
     */
    public int[] getReadPosition() {
        if (chapterIndex < 0) {
            return new int[]{0, 0, 0};
        }
        int end = pageIndex + 1 < pageBytes.size() ? pageBytes.get(pageIndex + 1) : textBytes();
        return new int[]{chapterIndex, chapterBase + pageBytes.get(pageIndex), chapterBase + end};
    }

    /**
     * Reading aloud starts: the shown page is handed on as the first content to speak.
     */
    public void pause() {
        if (listener != null) {
            listener.onSpeechContent(getHeadLine());
        }
    }

    public void close() {
        background = null;
        lines.clear();
        pageLines.clear();
        pageBytes.clear();
        chapterIndex = -1;
    }
}
