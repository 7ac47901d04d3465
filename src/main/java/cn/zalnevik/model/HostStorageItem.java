/*
 * Plain holder for one stored row of a host: host, key, value and time, as public fields.
 */
package cn.zalnevik.model;

/**
 * 网站存储表storage的一行: 网站、键、值和时间
 */
public class HostStorageItem {
    public String host;
    public String keyword;
    public String value;
    public long time;

    public HostStorageItem(String host, String keyword, String value, long time) {
        this.host = host;
        this.keyword = keyword;
        this.value = value;
        this.time = time;
    }
}
