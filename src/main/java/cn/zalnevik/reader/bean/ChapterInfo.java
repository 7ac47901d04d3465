/*
 * Describes one chapter: its list position, index, title, url, a loaded flag and its byte span as
 * a "start,end" string. ChapterLoader fills in the title, position, range and loaded flag, and
 * PageView.setChapter parses the start of the range to seek there.
 */
package cn.zalnevik.reader.bean;

import java.io.Serializable;

public class ChapterInfo implements Serializable {
    private int position; //在列表中的位置
    private int index;
    private String pageRange; //"xxx,xxx"
    private String cachedRange; //"xxx,xxx"
    private String title;
    private String url;
    private boolean loaded;

    public String getCachedRange() {
        return cachedRange;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setCachedRange(String cachedRange) {
        this.cachedRange = cachedRange;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public int getIndex(){
        return index;
    }
    public void setPosition(int position) {
        this.position = position;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPageRange(String pageRange) {
        this.pageRange = pageRange;
        // Setting the page range also overwrites cachedRange with the same string. To keep a
        // different cached range, call setCachedRange after setPageRange.
        cachedRange = pageRange;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public String getUrl() {
        return url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPosition() {
        return position;
    }

    public String getPageRange() {
        return pageRange;
    }

    public String getTitle() {
        return title;
    }
}
