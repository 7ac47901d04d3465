/*
 * Process-wide static state: current and pending urls, an ad-free window, night-mode colors, bar
 * visibility, blocked hosts, update and debug flags, and a retry counter. Several fields are
 * computed from settings singletons when the class first loads. Those fields keep their load-time
 * values and change later only through their setters. Nothing here is synchronized or persisted.
 */
package cn.zalnevik.model.prefs;

import cn.zalnevik.backup.AppInfo;
import cn.zalnevik.h.settings.AppConfig;
import cn.zalnevik.h.settings.BrowserSettings;
import cn.zalnevik.h.settings.LayoutSettings;
import cn.zalnevik.util.AppFlavor;
import cn.zalnevik.util.ResourceUtils;
import cn.zalnevik.util.UrlUtils2;

import java.util.HashSet;

public class AppState {

    private static String pendingUrl;
    private static String currentUrl;
    /**
     * True at load when any of three checks holds: a flavor check combined with an AppConfig flag,
     * the installed version code being at least the stored last version, or less than six hours
     * (21,600,000 ms) since first install. After that, only activateFreeWindow changes it, and
     * only to true.
     */
    private static boolean freeWindow = (AppFlavor.isBrowser() && AppConfig.getInstance().isCoolapkInstalled())
            || AppInfo.getInstance().getVersionCode() >= AppConfig.getInstance().getLastVersion()
            || (System.currentTimeMillis() - AppInfo.getInstance().getFirstInstallTime() < 1000 * 60 * 60 * 6);//享受免广告窗口
    private static boolean adShown = false;
    private static boolean nightMode = false;//夜间模式
    private static boolean volumeKeyPaging = false;
    /**
     * Derived from settings at class load. Only setBottomBarHidden changes it afterwards.
     */
    private static boolean bottomBarHidden = BrowserSettings.getInstance().isFullscreen()
            || LayoutSettings.getInstance().isHideBottom();
    /**
     * Derived at class load the same way as bottomBarHidden, but from the hide-top setting;
     * setFullScreen changes it afterwards.
     */
    private static boolean fullScreen = BrowserSettings.getInstance().isFullscreen()
            || LayoutSettings.getInstance().isHideTop();
    private static boolean syncPending = false;
    private static boolean debugEnabled = false;

    /**
     * Swapped together with textColorRes by setNightMode; getBackgroundColor resolves the current
     * value each time it is called.
     */
    private static int backgroundColorRes = 2131099799;
    private static int textColorRes = 2131099707;
    private static boolean updateAvailable = false;
    /**
     * Holds hosts, not full urls: both addBlockedHost and isBlockedHost pass the url through
     * extractHost, so two urls on one host match.
     */
    private static HashSet<String> blockedHosts = new HashSet<>();
    private static int retryCount = 0;

    public static void setCurrentUrl(String currentUrl) {
        AppState.currentUrl = currentUrl;
    }

    public static void setFullScreen(boolean fullScreen) {
        AppState.fullScreen = fullScreen;
    }

    /**
     * True while the free window is open or while the deadline checked by isVipActive lies in the
     * future.
     */
    public static boolean isAdFree() {
        return freeWindow || isVipActive();
    }

    public static void setUpdateAvailable(boolean updateAvailable) {
        AppState.updateAvailable = updateAvailable;
    }

    public static boolean isVipActive() {
        return AppConfig.getInstance().getDeadline() > System.currentTimeMillis();
    }

    public static boolean isBlockedHost(String url) {
        return blockedHosts.contains(UrlUtils2.extractHost(url));
    }

    /**
     * Opens the window only when the stored share time lies strictly between 6 and 60 seconds ago.
     * For example, 30,000 ms opens it, while 5,000 ms or 90,000 ms leaves it as it was.
     */
    public static void activateFreeWindow() {
        long time = System.currentTimeMillis() - AppConfig.getInstance().getShareTime();
        if (time > 6000 && time < 60000) {
            freeWindow = true;
        }
    }

    public static void addBlockedHost(String url) {
        blockedHosts.add(UrlUtils2.extractHost(url));
    }

    public static void setAdShown(boolean adShown) {
        AppState.adShown = adShown;
    }

    public static void setPendingUrl(String pendingUrl) {
        AppState.pendingUrl = pendingUrl;
    }

    /**
     * Both color resource fields switch with the flag, so colors read afterwards match the new
     * mode.
     */
    public static void setNightMode(boolean nightMode) {
        AppState.nightMode = nightMode;
        backgroundColorRes = nightMode ? 2131099679 : 2131099799;
        textColorRes = nightMode ? 2131099734 : 2131099707;
    }

    public static boolean isFullScreen() {
        return fullScreen;
    }

    public static String getCurrentUrl() {
        return currentUrl;
    }

    public static void setVolumeKeyPaging(boolean volumeKeyPaging) {
        AppState.volumeKeyPaging = volumeKeyPaging;
    }

    public static void clearCurrentUrl() {
        AppState.currentUrl = null;
    }

    public static void setBottomBarHidden(boolean bottomBarHidden) {
        AppState.bottomBarHidden = bottomBarHidden;
    }

    public static int getRetryCount() {
        return retryCount;
    }

    /**
     * Unbounded; resetRetryCount is the only way back to zero.
     */
    public static void increaseRetryCount() {
        AppState.retryCount++;
    }

    public static void resetRetryCount() {
        AppState.retryCount = 0;
    }

    public static boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public static String getPendingUrl() {
        return pendingUrl;
    }

    public static boolean isAdShown() {
        return adShown;
    }

    public static int getBackgroundColor() {
        return ResourceUtils.getColor(backgroundColorRes);
    }

    public static boolean isNightMode() {
        return nightMode;
    }

    public static boolean isVolumeKeyPaging() {
        return volumeKeyPaging;
    }

    public static boolean isBottomBarHidden() {
        return bottomBarHidden;
    }

}
