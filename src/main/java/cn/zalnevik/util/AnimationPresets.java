/*
 * Holds three shared animation objects for showing and hiding panels: a fade-in and two vertical
 * slides measured in the view's own height. The static block gives each of them a 200 ms duration
 * once, when the class loads.
 */
package cn.zalnevik.util;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * 面板显示和隐藏共用的动画
 */
public class AnimationPresets {

    /** 淡入 */
    public static final Animation enterAnim = new AlphaAnimation(0f, 1f);
    /** 从底部向上滑入 */
    public static final Animation enterAnimReverse = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
    /** 向下滑出 */
    public static final Animation exitAnimReverse = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);

    static {
        // The fields are final, but the Animation objects they hold can still be changed, so a
        // duration set here or by any caller applies to every view that uses them.
        enterAnim.setDuration(200);
        enterAnimReverse.setDuration(200);
        exitAnimReverse.setDuration(200);
    }
}
