package cn.zalnevik.reader.page;

/**
 * Events of the page view and its PageManager, handled by BaseReadActivity.
 */
public interface PageListener {

    /**
     * A touch began a page turn.
     */
    void onTouchStart();

    /**
     * A turn or seek opened another chapter (its index).
     */
    void onProgressUpdate(int chapterIndex);

    /**
     * The page to read aloud: sentences separated by '@'.
     */
    void onSpeechContent(String content);

    /**
     * The chapter's text could not be read.
     */
    void onPositionFailed(int chapterIndex);

    /**
     * The shown page changed: chapter index, page index in the chapter and the page's byte offset.
     */
    void onPageScrolled(int chapterIndex, int pageIndex, int byteOffset);

    void onCenterTap();
}
