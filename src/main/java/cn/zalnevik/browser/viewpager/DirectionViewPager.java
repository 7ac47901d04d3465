/*
 * Turns page selections made by dragging into host actions: moving to a higher page calls
 * showMenu, and moving to a lower page calls closeTab. Calling setCurrentItem clears the drag flag
 * first, so page changes made in code trigger neither action. Whether the pager intercepts touches
 * at all depends on setTouch. Both flags are static, so every instance shares them.
 */
package cn.zalnevik.browser.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

import cn.zalnevik.browser.listener.BrowserHost;

public class DirectionViewPager extends ViewPager {
    /**
     * This flag is static, so setCurrentItem on any instance clears it for all of them.
     */
    private static boolean userDragged = false;
    private int lastPosition = 0;
    private static boolean touchEnabled = false;

    public DirectionViewPager(Context context, final BrowserHost host) {
        super(context, null);
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // For example, with lastPosition 1 after setTouch(true), selecting page 2 calls
                // showMenu and selecting page 0 calls closeTab. lastPosition is updated on every
                // selection either way.
                if (DirectionViewPager.userDragged) {
                    if (position > lastPosition) {
                        host.showMenu();
                    } else if (position < lastPosition){
                        host.closeTab();
                    }
                }
                lastPosition = position;}
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }

    /**
     * Passing true also marks later selections as drags. Passing false blocks interception but
     * leaves userDragged as it was.
     */
    public static void setTouch(boolean z) {
        touchEnabled = z;
        if (z) {
            userDragged = true;
        }
    }

    @Override
    public void setCurrentItem(int i, boolean z) {
        // The flag is cleared before super, because the onPageSelected this call triggers must see
        // it as false.
        userDragged = false;
        super.setCurrentItem(i, z);
    }

    @Override
    public void setCurrentItem(int i) {
        setCurrentItem(i, true);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While touch is disabled the pager never intercepts, so its children keep every touch and
        // no drag can start from them.
        return touchEnabled && super.onInterceptTouchEvent(event);
    }
}
