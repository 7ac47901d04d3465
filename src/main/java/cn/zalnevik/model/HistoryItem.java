/*
 * Plain holder of a group's name, record count and latest time, all as public mutable fields.
 */
package cn.zalnevik.model;

/**
 * 分组记录: 名称、条数和最近的时间
 */
public class HistoryItem {
    public String name;
    public int count;
    public long time;

    public HistoryItem(String name, int count, long time) {
        this.name = name;
        this.count = count;
        this.time = time;
    }
}
