/*
 * Serializable record of one stored resource: its URL, display name, MIME type, text encoding,
 * owning group and enabled flag. The short constructor enables the entry and stamps createdTime
 * with the current Unix time in whole seconds; for example, 5,000,123 ms gives 5000.
 */
package cn.zalnevik.webapp.model;

import java.io.Serializable;

public class ResourceEntry implements Serializable {
    public int createdTime;
    public int groupId;
    public String url;
    public String name;
    public String mimeType;
    public String encoding;
    public boolean enabled;
    public long fileId = -1;

    public ResourceEntry(int groupId) {
        createdTime = (int) (System.currentTimeMillis() / 1000L);
        this.groupId = groupId;
        this.enabled = true;
    }

    public ResourceEntry(int createdTime, int groupId, String url, String name,
                         String mimeType, String encoding, boolean enabled) {
        this.createdTime = createdTime;
        this.groupId = groupId;
        this.url = url;
        this.name = name;
        this.mimeType = mimeType;
        this.encoding = encoding;
        this.enabled = enabled;
    }
}
