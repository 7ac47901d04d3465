/*
 * Holds the ad-filter preferences through one shared instance backed by the app data store. The
 * open flag is cached at construction and updated by its setter together with the store. The toast
 * flag, count and mode are read from the store on each call.
 */
package cn.zalnevik.h.settings;

import cn.zalnevik.App;
import cn.zalnevik.helper.Preferences;

public class AdbSettings {
    /** 是否过滤广告 */
    private boolean adbOpen;
    private int adbCount;
    private static AdbSettings instance;
    private Preferences prefs;

    private AdbSettings() {
        prefs = App.getDataStore();
        adbOpen = prefs.getBoolean("adb_open");
        adbCount = prefs.getInt("adb_count");
    }

    public static AdbSettings getInstance() {
        if (instance == null) {
            synchronized (AdbSettings.class) {
                if (instance == null) {
                    instance = new AdbSettings();
                }
            }
        }
        return instance;
    }

    public void setAdbToast(boolean adbToast) {
        prefs.putBoolean("adb_toast", adbToast);
    }

    /**
     * Updates the cached flag and the store together, so isAdbOpen and a later fresh instance
     * agree.
     */
    public void setAdbOpen(boolean adbOpen) {
        this.adbOpen = adbOpen;
        prefs.putBoolean("adb_open", adbOpen);
    }

    public boolean isAdbToast() {
        return prefs.getBoolean("adb_toast");
    }

    public boolean isAdbOpen() {
        return adbOpen;
    }

    public int getAdbCount() {
        return prefs.getInt("adb_count");
    }

    public String getAdbMode() {
        // Nothing writes the mode: rules are grouped by host unless one is stored.
        String mode = prefs.getString("adb_mode");
        return mode == null ? "host" : mode;
    }
}
