/*
 * Holds the content-filter switches, a thread count and a running filter counter in one shared
 * instance over the app data store. The three switches are cached at construction and written
 * through by their setters. The counter is accumulated in memory and persisted only when
 * saveFilterCount is called.
 */
package cn.zalnevik.h.settings;

import cn.zalnevik.App;
import cn.zalnevik.helper.Preferences;
import cn.zalnevik.model.SettingItem;

import java.util.ArrayList;
import java.util.List;

public class FilterSettings {
    private final String threadNumKey = "SETTING_THREAD_NUM";
    private final String minPixelKey = "SETTING_MIN_PIXEL";
    private Preferences prefs;
    private boolean filterOpen;
    private boolean filterToast;
    private boolean filterAbp;
    private int filterCount;
    private static FilterSettings instance;

    private FilterSettings() {
        prefs = App.getDataStore();
        filterOpen = prefs.getBoolean("FILTER_OPEN");
        filterToast = prefs.getBoolean("FILTER_TOAST");
        filterAbp = prefs.getBoolean("FILTER_ABP");
        filterCount = prefs.getInt("FILTER_COUNT");
    }

    public static FilterSettings getInstance() {
        if (instance == null) {
            synchronized (FilterSettings.class) {
                if (instance == null) {
                    instance = new FilterSettings();
                }
            }
        }
        return instance;
    }

    public void setThreadNum(int threadNum) {
        prefs.putInt(threadNumKey, threadNum);
    }

    public void setFilterToast(boolean filterToast) {
        this.filterToast = filterToast;
        prefs.putBoolean("FILTER_TOAST", filterToast);
    }

    /**
     * Turns filtering and its toast on. The ABP switch, thread count and counter keep their
     * values.
     */
    public void resetDefaults() {
        setFilterOpen(true);
        setFilterToast(true);
    }

    public void setFilterAbp(boolean filterAbp) {
        this.filterAbp = filterAbp;
        prefs.putBoolean("FILTER_ABP", filterAbp);
    }

    /**
     * Accepts 1 to 5 only. A stored 3 gives 3, while 0, a negative value or 6 all give 1.
     */
    public int getThreadNum() {
        final int threadNum = prefs.getInt(threadNumKey);
        return (threadNum > 0 && threadNum < 6) ? threadNum : 1;
    }

    public void setFilterOpen(boolean filterOpen) {
        this.filterOpen = filterOpen;
        prefs.putBoolean("FILTER_OPEN", filterOpen);
    }

    public boolean isFilterToast() {
        return filterToast;
    }

    public boolean isFilterAbp() {
        return filterAbp;
    }

    public boolean isFilterOpen() {
        return filterOpen;
    }

    /**
     * Changes only the in-memory counter. Nothing reaches the store until saveFilterCount runs, so
     * a process that ends before then loses those increments.
     */
    public void incrementFilterCount() {
        filterCount++;
    }

    public void saveFilterCount() {
        prefs.putInt("FILTER_COUNT", filterCount);
    }

    /**
     * Reads the stored count, not the in-memory one, so after three increments and no save it
     * still returns the old value.
     */
    public int getFilterCount() {
        return prefs.getInt("FILTER_COUNT");
    }

    /**
     * 构建设置项列表
     */
    public List<SettingItem> buildSettingItems() {
        // FILTER_COUNT here is the stored count, so unsaved increments are missing from the
        // export.
        List<SettingItem> items = new ArrayList<SettingItem>();
        //FILTER_ABP
        items.add(new SettingItem("FILTER_ABP", "boolean", String.valueOf(isFilterAbp())));
        //FILTER_OPEN
        items.add(new SettingItem("FILTER_OPEN", "boolean", String.valueOf(isFilterOpen())));
        //FILTER_TOAST
        items.add(new SettingItem("FILTER_TOAST", "boolean", String.valueOf(isFilterToast())));
        //FILTER_COUNT
        items.add(new SettingItem("FILTER_COUNT", "int", String.valueOf(getFilterCount())));
        return items;
    }
}
