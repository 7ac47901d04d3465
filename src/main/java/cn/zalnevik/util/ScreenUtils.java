/*
 * Screen and window measurements built on Android DisplayMetrics. The app-context metrics from
 * getScreenHeight are compared with an Activity's real display metrics to get the system-bar
 * difference. Methods taking a Context cast it to Activity, so they need an Activity.
 */
package cn.zalnevik.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import cn.zalnevik.App;

public class ScreenUtils {
    public static float dpToPx(float dp) {
        return dp * App.getAppContext().getResources().getDisplayMetrics().density;
    }

    public static int getScreenWidth() {
        return App.getAppContext().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getContentHeight(Activity activity) {
        DisplayMetrics drt = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(drt);
        if (StatusBarUtils.hasNavigationBar((Context) activity)) {
            // The real height minus the app-reported height, e.g. 2340 − 2210 = 130 px, covers the
            // bars excluded from app metrics. It is 0 when no navigation bar is reported.
            return drt.heightPixels - getScreenHeight();
        }
        return 0;
    }

    public static int getAvailableHeight(Context context) {
        DisplayMetrics drt = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getRealMetrics(drt);
        // Same difference as getContentHeight, but without the navigation-bar check.
        return drt.heightPixels - getScreenHeight();
    }

    public static int getDisplayHeight(Context context, boolean useRealRect) {
        int visibleHeightPadding;
        if (useRealRect) {
            DisplayMetrics drt = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getRealMetrics(drt);
            visibleHeightPadding = drt.heightPixels;
        } else {
            visibleHeightPadding = getScreenHeight();
        }
        return visibleHeightPadding;
    }

    /**
     * Set Window Alpha
     */
    public static void setWindowAlpha(Activity context, float alpha) {
        WindowManager.LayoutParams lp = context.getWindow().getAttributes();
        lp.alpha = alpha;
        // Only exactly 1f clears dimming; any other alpha dims what lies behind the window.
        if (alpha == 1f) {
            context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        // The changed attributes take effect only once they are set back on the window.
        context.getWindow().setAttributes(lp);
    }

    public static int getScreenHeight() {
        return App.getAppContext().getResources().getDisplayMetrics().heightPixels;
    }

    public static int dpToPxRounded(float dp) {
        // Rounds half up for positive values, e.g. 10 dp at density 2.75 gives 27.5 + 0.5, which
        // truncates to 28.
        return (int) (dpToPx(dp) + 0.5f);
    }

    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier(
                "status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the system has no such dimen, so the height falls back to
        // 0.
        if (resourceId > 0) {
            return context.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    public static float pxToDp(float px) {
        return px / App.getAppContext().getResources().getDisplayMetrics().density;
    }

    public static int pxToDpRounded(float px) {
        return (int) (pxToDp(px) + 0.5f);
    }
}
