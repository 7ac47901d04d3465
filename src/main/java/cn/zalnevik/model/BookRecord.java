/*
 * Plain record of a book name, a long time value and a map of Chapter objects keyed by string.
 * RecordAdapter shows the map's size as the chapter count.
 */
package cn.zalnevik.model;

import java.util.HashMap;

public class BookRecord {

    private String name;
    private long time;
    /**
     * Null until setChapters is called.
     */
    private HashMap<String, Chapter> chapters;

    public String getName() {
        return name;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setChapters(HashMap<String, Chapter> chapters) {
        this.chapters = chapters;
    }

    public long getTime() {
        return time;
    }

    public HashMap<String, Chapter> getChapters() {
        return chapters;
    }

}
