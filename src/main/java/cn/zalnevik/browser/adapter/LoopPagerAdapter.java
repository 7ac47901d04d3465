/*
 * Serves a fixed list of prebuilt Views as ViewPager pages: each page object is the View itself,
 * added at index 0 of the container and matched by reference in isViewFromObject. No pager state
 * is saved or restored.
 */
package cn.zalnevik.browser.adapter;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class LoopPagerAdapter extends PagerAdapter {

    private List<View> views;

    public LoopPagerAdapter(List<View> views) {
        this.views = views;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void startUpdate(ViewGroup container) {

    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The requested position is reduced modulo the page count before lookup, e.g. position 5
        // with 3 views yields view 2.
        position %= getCount();
        View view = views.get(position);
        container.addView(view, 0);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(views.get(position));
    }

    @Override
    public void finishUpdate(ViewGroup container) {

    }

    /**
     * -2 is PagerAdapter.POSITION_NONE, which makes the pager treat each page as gone whenever
     * notifyDataSetChanged is called.
     */
    @Override
    public int getItemPosition(Object object) {
        // pages are always recreated
        return -2;
    }

}
