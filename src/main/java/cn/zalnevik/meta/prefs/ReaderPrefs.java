package cn.zalnevik.meta.prefs;

import cn.zalnevik.h.settings.FilterSettings;

/**
 * Plain holder for reader preferences. No setter validates its argument; each stores the value
 * exactly as given.
 */
public class ReaderPrefs {
    /**
     * Seeded from the FilterSettings thread count once, when the instance is built. Later changes
     * to that setting do not reach an existing instance.
     */
    private int fontSize = FilterSettings.getInstance().getThreadNum();
    private int themeIndex;
    private int maxTabs;
    private long cacheTime;
    private long updatedAt;
    private String userAgent;
    private String homePage;
    /**
     * Starts as "" rather than null, unlike the other strings, so getLastUrl returns a non-null
     * value until null is set explicitly.
     */
    private String lastUrl = "";
    private String searchUrl;

    private boolean nightMode;

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setLastUrl(String lastUrl) {
        this.lastUrl = lastUrl;
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
    }

    public String getLastUrl() {
        return lastUrl;
    }

    public void setThemeIndex(int themeIndex) {
        this.themeIndex = themeIndex;
    }

    public void setCacheTime(long cacheTime) {
        this.cacheTime = cacheTime;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public int getThemeIndex() {
        return themeIndex;
    }

    public void setMaxTabs(int maxTabs) {
        this.maxTabs = maxTabs;
    }

    public void setSearchUrl(String searchUrl) {
        this.searchUrl = searchUrl;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setHomePage(String homePage) {
        this.homePage = homePage;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public String getSearchUrl() {
        return searchUrl;
    }

    public String getHomePage() {
        return homePage;
    }

    public int getMaxTabs() {
        return maxTabs;
    }

    public boolean isNightMode() {
        return nightMode;
    }

    public long getCacheTime() {
        return cacheTime;
    }

    // Row of table task: the task-style names its callers use, over the fields above
    // (id=themeIndex, time=updatedAt, type=maxTabs, url=userAgent, name=homePage, finish=nightMode,
    // thread=fontSize, folder=searchUrl).
    public int getId() { return themeIndex; }
    public void setId(int id) { themeIndex = id; }
    public int getBookId() { return themeIndex; }
    public void setBookId(int bookId) { themeIndex = bookId; }
    public long getDate() { return updatedAt; }
    public int getType() { return maxTabs; }
    public void setType(int type) { maxTabs = type; }
    public String getUrl() { return userAgent; }
    public void setUrl(String url) { userAgent = url; }
    public String getName() { return homePage; }
    public void setName(String name) { homePage = name; }
    public String getTitle() { return homePage; }
    public void setAuthor(String name) { homePage = name; }
    public boolean isComplete() { return nightMode; }
    public void setComplete(boolean complete) { nightMode = complete; }
    public void setFinished(boolean finished) { nightMode = finished; }
    public int getThreadCount() { return fontSize; }
    public String getDir() { return searchUrl; }
    public void setPath(String dir) { searchUrl = dir; }
}
