/*
 * Serializable holder for one chapter's title, url, index and size, with a setter and getter for
 * each field. BookRecord keeps these in a map keyed by string.
 */
package cn.zalnevik.model;

import java.io.Serializable;

public class Chapter implements Serializable {
    private String title;
    private String url;
    private int index;
    private long size;

    public String getTitle() {
        return title;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getIndex() {
        return index;
    }

    public long getSize() {
        return size;
    }


}
