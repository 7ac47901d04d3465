/*
 * Reports every selected page index to the ItemSelectListener given to the constructor, and
 * ignores scroll offsets and scroll-state changes.
 */
package cn.zalnevik.browser.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;

import cn.zalnevik.browser.listener.ItemSelectListener;

public class ListenedViewPager extends ViewPager {
    
    public ListenedViewPager(Context context, final ItemSelectListener listener) {
        super(context);
        this.addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The index is passed on as it is, whether the page was reached by a swipe or by
                // setCurrentItem.
                listener.onResult(position);
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // do nothing
            }
            @Override
            public void onPageScrollStateChanged(int state) {
                // do nothing
            }
        });
    }
    
}
