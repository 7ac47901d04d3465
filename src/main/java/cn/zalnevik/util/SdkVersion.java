/*
 * Reads the device API level once and compares it against fixed release codes.
 */
package cn.zalnevik.util;

import android.os.Build;

public class SdkVersion {
    public static final int sdkVersion = Build.VERSION.SDK_INT;

    /**
     * M（Android 6.0）及以上版本
     */
    public static boolean isAtLeastMarshmallow() {
        return sdkVersion >= Build.VERSION_CODES.M;
    }

    /**
     * O（Android 8.0）及以上版本
     */
    public static boolean isAtLeastOreo() {
        return sdkVersion >= Build.VERSION_CODES.O;
    }

    /**
     * L（安卓 5.0）及以上版本
     */
    public static boolean isAtLeastLollipop() {
        return sdkVersion >= Build.VERSION_CODES.LOLLIPOP;
    }
}
