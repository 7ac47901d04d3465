package cn.zalnevik.meta.prefs;

import cn.zalnevik.h.settings.FilterSettings;

/**
 * One row of table task: a download, playlist or book-caching task. No setter validates its
 * argument; each stores the value exactly as given.
 */
public class ReaderPrefs {
    /**
     * Seeded from the FilterSettings thread count once, when the instance is built. Later changes
     * to that setting do not reach an existing instance.
     */
    private int threadCount = FilterSettings.getInstance().getThreadNum();
    private int id;
    private int type;
    private long size;
    private long updatedAt;
    private String url;
    private String name;
    /**
     * Starts as "" rather than null, unlike the other strings, so getUserAgent returns a non-null
     * value until null is set explicitly.
     */
    private String userAgent = "";
    private String dir;

    private boolean complete;

    public int getThreadCount() {
        return threadCount;
    }

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getId() {
        return id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public String getUrl() {
        return url;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public String getDir() {
        return dir;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public boolean isComplete() {
        return complete;
    }

    public long getSize() {
        return size;
    }

    // The book whose catalog a book task caches has the task's id.
    public int getBookId() { return id; }
    public void setBookId(int bookId) { id = bookId; }
    public long getDate() { return updatedAt; }
}
