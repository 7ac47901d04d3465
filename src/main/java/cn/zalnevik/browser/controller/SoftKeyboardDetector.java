/*
 * Detects the soft keyboard by watching layout changes of a root view. attachTo must run before
 * startListening so that rootView and the threshold are set. When the bottom edge shrinks by more
 * than a quarter of the display height, the shown callback runs; when it grows by that much, the
 * hidden callback runs.
 */
package cn.zalnevik.browser.controller;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class SoftKeyboardDetector implements View.OnLayoutChangeListener {

    private Runnable onKeyboardShown;
    private Runnable onKeyboardHidden;
    private View rootView;
    private int screenHeight = 0;
    /**
     * A quarter of the display height: a 2000 px display gives 500, so a bottom moving from 2000
     * to 1200 (800 px) counts as the keyboard showing.
     */
    private int keyboardThreshold = 0;
    private Activity activity;

    public SoftKeyboardDetector(Activity a) {
        this.activity = a;
    }

    public void attachTo(ViewGroup root) {
        rootView = root;
        screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
        keyboardThreshold = screenHeight / 4;
    }

    public void startListening() {
        rootView.addOnLayoutChangeListener(this);
    }

    public void reset() {

    }

    public void setOnKeyboardShown(Runnable r) {
        this.onKeyboardShown = r;
    }

    public void setOnKeyboardHidden(Runnable r) {
        this.onKeyboardHidden = r;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Layouts with a zero old or new bottom are ignored, so the first layout pass (oldBottom
        // 0) never fires a callback. Unset callbacks are skipped.
        if (oldBottom != 0 && bottom != 0 && (oldBottom - bottom) > keyboardThreshold) {
            // 软键盘打开
            if (onKeyboardShown != null) {
                onKeyboardShown.run();
            }
        } else if (oldBottom != 0 && bottom != 0 && (bottom - oldBottom) > keyboardThreshold) {
            // 软键盘关闭
            if (onKeyboardHidden != null) {
                onKeyboardHidden.run();
            }
        }
    }
}
