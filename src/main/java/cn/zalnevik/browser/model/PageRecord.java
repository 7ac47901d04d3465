/*
 * Plain holder for a saved page's title, URL, directory, file name, modification time and a flag,
 * all set once by the constructor and public.
 */
package cn.zalnevik.browser.model;

public class PageRecord {
    public String title;
    public String url;
    public String directory;
    public String fileName;
    public long timestamp;
    public boolean flagged;

    public PageRecord(String title, String url, String directory, String fileName, long lastModified, boolean flagged) {
        this.title = title;
        this.url = url;
        this.directory = directory;
        this.fileName = fileName;
        // Takes the lastModified constructor argument.
        this.timestamp = lastModified;
        this.flagged = flagged;
    }
}
