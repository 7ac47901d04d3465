/*
 * Static helpers for screen tests. find searches a view tree depth-first in pre-order and returns
 * the first view that is an instance of the given class, or null if there is none; the Activity
 * overload starts from the window's decor view. layout measures and places the decor view at
 * exactly 1080 by 1920 pixels, as a device would.
 */
package cn.zalnevik.browser;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/** Test helper: finds the program's views by class and lays out a screen as a device would. */
public final class Views {
    private Views() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T find(View root, Class<T> type) {
        // The root is tested before its children, so a matching root wins over any matching
        // descendant.
        if (type.isInstance(root)) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children are searched in index order and each subtree fully before the next, so
                // the first match in that order is returned.
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static <T> T find(Activity activity, Class<T> type) {
        return find(activity.getWindow().getDecorView(), type);
    }

    public static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // EXACTLY forces the decor view to the given size whatever its own layout asks for.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
    }
}
