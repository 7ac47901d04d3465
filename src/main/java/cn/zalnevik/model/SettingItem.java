/*
 * Plain holder for one exported setting: its key, its type name, and its value held as text.
 */
package cn.zalnevik.model;

/**
 * 一项设置的导出形式: 键、类型(boolean, int, float, string)和字符串值
 */
public class SettingItem {
    public String key;
    public String type;
    public String value;

    public SettingItem(String key, String type, String value) {
        this.key = key;
        this.type = type;
        this.value = value;
    }
}
