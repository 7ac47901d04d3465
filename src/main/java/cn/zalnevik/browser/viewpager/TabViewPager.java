/*
 * A ViewPager whose pages change only through code: it never intercepts touches, and the
 * one-argument setCurrentItem jumps without animating.
 */
package cn.zalnevik.browser.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class TabViewPager extends ViewPager {

    public TabViewPager(Context context) {
        this(context, null);
    }

    public TabViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setCurrentItem(int position, boolean smoothScroll) {
        super.setCurrentItem(position, smoothScroll);
    }

    @Override
    public void setCurrentItem(int position) {
        // The one-argument form always jumps to the page without smooth scrolling. Smooth
        // scrolling is used only through the two-argument form.
        super.setCurrentItem(position, false);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    // Swiping between pages is disabled.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }
}
