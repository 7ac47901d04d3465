/*
 * Mutable bookmark holder whose fields are public as well as wrapped by getters and setters.
 * ShortcutAdapter reuses it for its tiles, reading bookTitle as the label, content as the icon
 * value and chapterName as the address.
 */
package cn.zalnevik.model;

public class Bookmark {

    public int pageIndex;
    public long createTime;
    public int chapterIndex;
    public String chapterName;
    public String bookTitle;
    public String content;
    /**
     * Kept separate from createTime; only its own setter and getter touch it.
     */
    private long timestamp;
    /**
     * Starts true; no method of this class changes it.
     */
    public boolean enabled = true;

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setChapterIndex(int chapterIndex) {
        this.chapterIndex = chapterIndex;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setBookTitle(String bookTitle) {
        this.bookTitle = bookTitle;
    }

    public int getChapterIndex() {
        return chapterIndex;
    }

    public String getContent() {
        return content;
    }

    public String getChapterName() {
        return chapterName;
    }

    public String getBookTitle() {
        return bookTitle;
    }

}
