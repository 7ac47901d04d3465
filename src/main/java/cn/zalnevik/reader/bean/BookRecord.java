/*
 * Holds one book's name, id, total size, stored offset and a selection flag as a plain mutable
 * bean; nothing here computes or checks the values.
 */
package cn.zalnevik.reader.bean;

public class BookRecord {
    private String bookName;
    private String bookId;
    /**
     * totalSize and offset are set independently, and nothing here keeps offset inside totalSize.
     */
    private long totalSize;
    private long offset;
    private boolean selected;

    public String getBookName() {
        return bookName;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }


    public long getOffset() {
        return offset;
    }

    public boolean isSelected() {
        return selected;
    }
}
