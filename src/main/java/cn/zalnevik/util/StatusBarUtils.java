/*
 * Controls the status and navigation bars of an activity's window: bar color, icon shade,
 * fullscreen flags, cutout mode and translucent navigation. Three static fields cache device
 * facts. statusBarHeight is set by initStatusBarHeight, statusBarMode is filled lazily by
 * setStatusBarIcons, and hasNavBarBackground is set by detectNavBarBackground; each keeps its
 * default until its setter runs. applyTheme sets both color and icons from AppState.
 */
package cn.zalnevik.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.zalnevik.model.prefs.AppState;

/**
 * 状态栏和导航栏: 颜色、图标深浅、显示隐藏
 */
public class StatusBarUtils {

    /** 状态栏高度,-1表示尚未读取 */
    private static int statusBarHeight = -1;
    /** 状态栏图标模式,-1未检测,0不能设置深色图标,1可以(Android 6.0及以上) */
    private static int statusBarMode = -1;
    /** 是否有导航栏(由detectNavBarBackground检测) */
    public static boolean hasNavBarBackground = false;

    public static int getStatusBarHeight() {
        // Holds what the last initStatusBarHeight call read; nothing in this class resets it.
        return statusBarHeight;
    }

    public static void initStatusBarHeight(Activity activity) {
        statusBarHeight = ScreenUtils.getStatusBarHeight(activity);
    }

    public static int getStatusBarMode() {
        return statusBarMode;
    }

    public static void detectStatusBarMode(Activity activity) {
        // Only the API level decides: SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists from Android 6.0 (M),
        // so earlier releases get 0 and never change icon shade.
        statusBarMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 1 : 0;
    }

    /**
     * 让窗口绘制系统栏背景,之后才能设置状态栏颜色
     */
    public static void setStatusBarStyle(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // While FLAG_TRANSLUCENT_STATUS is set, the window ignores setStatusBarColor, so it is
            // cleared before bar backgrounds are enabled.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
    }

    /**
     * night为true时用浅色图标(深色背景),否则用深色图标
     */
    public static void setStatusBarIcons(Activity activity, boolean night) {
        // The mode is detected on first use and then cached for all later calls.
        if (statusBarMode == -1) {
            detectStatusBarMode(activity);
        }
        if (statusBarMode == 1) {
            View decor = activity.getWindow().getDecorView();
            // The current flags are read and only the light-status-bar bit is changed, so layout
            // bits set elsewhere survive. For example, flags 0x500 with night=false become 0x2500.
            int flags = decor.getSystemUiVisibility();
            if (night) {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decor.setSystemUiVisibility(flags);
        }
    }

    public static void setLightStatusBar(Activity activity, boolean night) {
        setStatusBarIcons(activity, night);
    }

    public static void setDarkMode(Activity activity, boolean night) {
        setStatusBarIcons(activity, night);
    }

    public static void setStatusBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Calling setStatusBarStyle every time means callers need no separate setup step
            // before setting a color.
            setStatusBarStyle(activity);
            activity.getWindow().setStatusBarColor(color);
        }
    }

    /**
     * 按当前日夜模式设置状态栏颜色和图标
     */
    public static void applyTheme(Activity activity) {
        // The bar takes AppState's background color, and the icon shade follows the same night
        // flag, so the icons match that color.
        setStatusBarColor(activity, AppState.getBackgroundColor());
        setStatusBarIcons(activity, AppState.isNightMode());
    }

    public static void setStatusBarVisible(Activity activity, boolean visible) {
        Window window = activity.getWindow();
        if (visible) {
            // Clearing FLAG_FULLSCREEN brings the bar back without touching the decor view's
            // system UI flags.
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public static void setFullScreen(Activity activity, boolean statusBarVisible) {
        // The flag is passed on unchanged: true shows the status bar and clears FLAG_FULLSCREEN.
        setStatusBarVisible(activity, statusBarVisible);
    }

    public static void showStatusBar(Activity activity) {
        setStatusBarVisible(activity, true);
    }

    public static void hideStatusBar(Activity activity) {
        setStatusBarVisible(activity, false);
    }

    /**
     * 全屏: 隐藏状态栏,内容延伸到状态栏下
     */
    public static void enterFullScreen(Activity activity) {
        hideStatusBar(activity);
        View decor = activity.getWindow().getDecorView();
        // LAYOUT_STABLE keeps insets as if the bars were shown, and LAYOUT_FULLSCREEN lets content
        // draw under the status bar, so the layout does not jump when the bar hides.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    public static void exitFullScreen(Activity activity) {
        showStatusBar(activity);
        View decor = activity.getWindow().getDecorView();
        // Only LAYOUT_FULLSCREEN is removed; the LAYOUT_STABLE bit set by enterFullScreen stays
        // on.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * 是否可以设置导航栏颜色(Android 5.0及以上)
     */
    public static boolean hasNavBarColorFlag() {
        // Window.setNavigationBarColor exists from API 21, the same LOLLIPOP check used for the
        // status bar color.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isNavBarTinted() {
        return hasNavBarColorFlag();
    }

    public static boolean canTintNavigationBar() {
        return hasNavBarColorFlag();
    }

    public static void detectNavBarBackground(Activity activity) {
        hasNavBarBackground = hasNavigationBar(activity);
    }

    /**
     * 屏幕实际高度(或宽度)大于应用可用区域时说明有导航栏
     */
    public static boolean hasNavigationBar(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return false;
        }
        Display display = wm.getDefaultDisplay();
        DisplayMetrics real = new DisplayMetrics();
        DisplayMetrics app = new DisplayMetrics();
        // getRealMetrics gives the full display size and getMetrics gives the area left to the
        // app. Real height 2340 against app height 2214 returns true. Width is compared too,
        // because in landscape the bar can sit at the side and shrink the width instead.
        display.getRealMetrics(real);
        display.getMetrics(app);
        return real.heightPixels > app.heightPixels || real.widthPixels > app.widthPixels;
    }

    /**
     * 刘海屏: 内容可延伸到短边的刘海区域(Android 9.0及以上)
     */
    public static void enableShortEdgeCutout(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            // SHORT_EDGES lets the window extend into cutouts on the short edges in both
            // orientations. setAttributes must be called for the changed params to take effect.
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            activity.getWindow().setAttributes(lp);
        }
    }

    public static void setTranslucentNavigation(Activity activity) {
        // Content can now draw behind a translucent navigation bar; clearTranslucentNavigation
        // removes the same flag.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    }

    public static void clearTranslucentNavigation(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    }
}
