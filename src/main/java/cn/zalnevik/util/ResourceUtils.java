/*
 * Reads strings, colors, drawables and arrays through the Resources of App.getAppContext(), so
 * none of these calls needs an activity. The color helpers pick the day or night text color,
 * taking the mode from AppState.isNightMode() when it is not passed in, and use colorAccent for
 * checked items. Lookups by name search package cn.zalnevik and return 0 or null when nothing
 * matches.
 */
package cn.zalnevik.util;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

import cn.zalnevik.App;
import cn.zalnevik.R;
import cn.zalnevik.model.prefs.AppState;

/**
 * 资源读取工具,使用应用程序上下文
 */
public class ResourceUtils {

    private static Resources res() {
        return App.getAppContext().getResources();
    }

    public static String getString2(int resId) {
        return res().getString(resId);
    }

    public static String getString(int resId) {
        return getString2(resId);
    }

    public static String getFormattedString(int resId, Object... args) {
        // The resource string is used as a format pattern; args must match its placeholders, or
        // formatting throws.
        return res().getString(resId, args);
    }

    public static int getColor(int resId) {
        return ContextCompat.getColor(App.getAppContext(), resId);
    }

    /**
     * 文字和图标颜色: 夜间模式为浅色,日间模式为深色
     */
    public static int getColorForMode(boolean night) {
        return getColor(night ? R.color.text_night : R.color.text_day);
    }

    public static int getThemeColor() {
        return getColorForMode(AppState.isNightMode());
    }

    /**
     * 选中时为强调色,否则为当前主题的文字颜色
     */
    public static int getBackgroundColor(boolean checked) {
        return checked ? getColor(R.color.colorAccent) : getThemeColor();
    }

    public static int getColorByFlags(boolean checked, boolean night) {
        // Same choice as getBackgroundColor, but the night flag comes from the caller instead of
        // AppState.
        return checked ? getColor(R.color.colorAccent) : getColorForMode(night);
    }

    /**
     * 列表分割线
     */
    public static Drawable getDefaultDrawable() {
        return ContextCompat.getDrawable(App.getAppContext(), R.drawable.divider_default);
    }

    public static String[] getStringsFromArray(int resId) {
        return res().getStringArray(resId);
    }

    public static String[] getStringArray2(int resId) {
        return getStringsFromArray(resId);
    }

    /**
     * 数组中每项的资源id; 不是引用的项取其整数值; resId为0时返回null
     */
    public static int[] getResourceIds(int resId) {
        if (resId == 0) {
            return null;
        }
        TypedArray array = res().obtainTypedArray(resId);
        int[] ids = new int[array.length()];
        TypedValue value = new TypedValue();
        for (int i = 0; i < ids.length; i++) {
            array.getValue(i, value);
            // Each entry's raw value is read first: a reference has a non-zero resourceId, while a
            // plain integer has resourceId 0 and falls back to getInt. For example, [@drawable/a,
            // 5] gives [id of a, 5].
            ids[i] = value.resourceId != 0 ? value.resourceId : array.getInt(i, 0);
        }
        // The TypedArray is returned to the system's pool here, after all ids have been copied
        // into the plain int array.
        array.recycle();
        return ids;
    }

    /**
     * 按名称取数组资源的id,找不到时为0
     */
    public static int getResourceId(String name) {
        // The 0 returned for an unknown name can go straight to getResourceIds, which turns 0 into
        // null.
        return res().getIdentifier(name, "array", "cn.zalnevik");
    }

    public static int[] getIntegerArray(int resId) {
        return res().getIntArray(resId);
    }

    /**
     * 按资源名取字符串,找不到时返回null
     */
    public static String getStringByName(String name) {
        // The id is resolved only when the lookup found one, so a missing name gives null instead
        // of a Resources.NotFoundException.
        int id = res().getIdentifier(name, "string", "cn.zalnevik");
        return id == 0 ? null : res().getString(id);
    }
}
