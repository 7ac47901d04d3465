/*
 * Shows short or long toasts from a resource id or plain text. All of them go through the
 * application context, so no Activity is needed. They must run on a thread with a Looper, as Toast
 * requires.
 */
package cn.zalnevik.util;

import android.widget.Toast;

import cn.zalnevik.App;

public class ToastUtils {
    public static void showShort(int resId) {
        showToast(Toast.LENGTH_SHORT, App.getAppContext().getString(resId));
    }

    private static void showToast(int length, String s) {
        Toast.makeText(App.getAppContext(), s, length)
                .show();
    }

    public static void showShort(String text) {
        showToast(Toast.LENGTH_SHORT, text);
    }

    public static void showLong(int resId) {
        showToast(Toast.LENGTH_LONG, App.getAppContext().getString(resId));
    }

    public static void showLong(String text) {
        showToast(Toast.LENGTH_LONG, text);
    }
}
