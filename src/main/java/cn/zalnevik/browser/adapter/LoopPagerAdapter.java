package cn.zalnevik.browser.adapter;

import android.os.Parcelable;
import android.support.v4.g.q;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Returns the same View objects each time, so each view can sit in only one container at a time.
 */
public class LoopPagerAdapter extends q {

    private List<View> views;

    public LoopPagerAdapter(List<View> views) {
        this.views = views;
    }

    @Override
    public int a() {
        return views.size();
    }

    @Override
    public boolean a(View view, Object object) {
        return view == object;
    }

    @Override
    public void a(Parcelable state, ClassLoader loader) {

    }

    @Override
    public Parcelable b() {
        return null;
    }

    @Override
    public void a(ViewGroup container) {

    }

    @Override
    public Object a(ViewGroup container, int position) {
        // Wraps the position onto the list: with 5 views, position 7 gives view 2. An empty list
        // throws ArithmeticException.
        position %= a();
        View view = views.get(position);
        // Inserted at index 0 of the container, beneath children already present.
        container.addView(view, 0);
        return view;
    }

    @Override
    public void a(ViewGroup container, int position, Object object) {
        container.removeView(views.get(position));
    }

    @Override
    public void b(ViewGroup container) {

    }

    @Override
    public int a(Object object) {
        // pages are always recreated
        return -2;
    }

}
