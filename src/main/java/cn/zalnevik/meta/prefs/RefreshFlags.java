/*
 * Process-wide static flags; SettingActivity sets settingsChanged after a thread-count change.
 */
package cn.zalnevik.meta.prefs;

public class RefreshFlags {
    public static boolean settingsChanged = false;
    public static boolean pendingRefresh = false;
}
