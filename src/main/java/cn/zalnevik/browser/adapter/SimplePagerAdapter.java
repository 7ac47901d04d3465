/*
 * Serves a fixed list of prebuilt Views as ViewPager pages, one per list entry, with no wrapping
 * of positions. Each View is its own page object, added at container index 0 and removed as that
 * same object in destroyItem. No pager state is saved or restored.
 */
package cn.zalnevik.browser.adapter;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class SimplePagerAdapter extends PagerAdapter {

    private List<View> views;

    public SimplePagerAdapter(List<View> views) {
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
        View view = views.get(position);
        container.addView(view, 0);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {

    }

    /**
     * -2 is PagerAdapter.POSITION_NONE, so every page counts as removed after
     * notifyDataSetChanged.
     */
    @Override
    public int getItemPosition(Object object) {
        // pages are always recreated
        return -2;
    }

}
