package cn.zalnevik.reader.callback;

/**
 * 阅读界面各面板（顶栏、底栏、字体、设置、朗读）回调阅读页的接口，由 BaseReadActivity 实现。
 */
public interface MenuListener {

    /**
     * Builds the page view when none exists or force is true; otherwise shows the current chapter.
     */
    void refreshPage(boolean force);

    void onContentTapped(boolean check);

    void onBackgroundColorChanged(String color);

    void nextChapter();

    void prevChapter();

    void onSpeechButtonClick();

    void onShowSettings();

    void onShowFont();

    void onShowChapters();

    void onSpeechStateChanged(int state);

    void onSpeedChanged(float rate);

    void onPageJump(int offset);

    void onBackKey();

    void applyNightStyle();

    /**
     * The bottom bar tells which way its action goes; the page view has a single turn direction,
     * so there is nothing to set.
     */
    default void setPageDirection(boolean previous) {
    }
}
