/*
 * Holds a chapter name and an int position, set and read through plain accessors.
 */
package cn.zalnevik.model;

public class ReadProgress {
    private String chapterName;
    private int position;

    public String getChapterName() {
        return chapterName;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public int getPosition() {
        return position;
    }
}
