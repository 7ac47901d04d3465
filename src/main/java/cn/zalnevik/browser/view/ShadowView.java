/*
 * A FrameLayout overlay switched between VISIBLE and INVISIBLE. showAnimated can play the shared
 * enter animation, while hide switches off without one. INVISIBLE keeps its layout space, and
 * isVisibleState reports whether the overlay is VISIBLE.
 */
package cn.zalnevik.browser.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import cn.zalnevik.util.AnimationPresets;

/**
 * 遮罩层
 */

public class ShadowView extends FrameLayout {

    public ShadowView(Context context) {
        super(context);
    }

    public ShadowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShadowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void hide() {
        setVisibility(INVISIBLE);
    }

    public void showAnimated(boolean animated) {
        setVisibility(VISIBLE);
        if (animated) {
            startAnimation(AnimationPresets.enterAnim);
        }
    }

    public boolean isVisibleState() {
        return getVisibility() == VISIBLE;
    }
}
