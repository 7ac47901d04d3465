/*
 * Supplies the ViewPager with each tab group's WebView as its page, adding and removing the views
 * directly in the container. getItemPosition returns POSITION_NONE, so each notifyDataSetChanged
 * makes the pager drop and re-create all pages, which keeps it aligned when groups are added or
 * closed. saveState returns null, so no pager state is kept across restores.
 */
package cn.zalnevik.browser.adapter;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import cn.zalnevik.browser.model.TabGroup;

import java.util.List;

public class WindowPagerAdapter extends PagerAdapter {
    private List<TabGroup> pages;

    public WindowPagerAdapter(List<TabGroup> items){
        pages = items;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = pages.get(position).getWebView();
        container.addView(view, 0);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are matched by identity with the view itself, since instantiateItem returns the
        // WebView as its key.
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
    public void finishUpdate(ViewGroup container) {

    }
}
