/*
 * Shows a bottom-anchored panel listing tab groups in a swipeable list. Tapping a row calls
 * switchWindow, swiping a row away calls closeWindow, and the close button calls
 * openBookmarkFolder with the home setting, all on the same BrowserHost. setItems creates the
 * adapter, so it must run before show, refresh or setSelected, which all use that adapter. The
 * panel is hidden or shown by switching between INVISIBLE and VISIBLE, and isPanelVisible reads
 * that flag.
 */
package cn.zalnevik.browser.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.zalnevik.browser.adapter.TabListAdapter;
import cn.zalnevik.browser.listener.BrowserHost;
import cn.zalnevik.browser.model.TabGroup;
import cn.zalnevik.browser.widget.SlideListView;
import cn.zalnevik.h.settings.LayoutSettings;
import cn.zalnevik.util.AnimationPresets;

import java.util.List;

@SuppressLint("ViewConstructor")
public class TabListPanel extends FrameLayout implements SlideListView.SlideRemoveListener {
    private BrowserHost callback;
    private TabListAdapter adapter;
    private SlideListView listView;
    protected ImageView closeButton;

    public TabListPanel(Context context, BrowserHost callback) {
        super(context);
        this.callback = callback;
        // initViews must come first, because the two calls after it use listView and closeButton,
        // which it looks up.
        this.initViews();
        this.bindListeners();
        this.registerRemoveListener();
    }

    public void initViews() {
        Context context = this.getContext();
        LayoutInflater.from(context).inflate(2131492931, this, true);
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, and gravity 80 is
        // Gravity.BOTTOM, so the panel spans the width and sits at the bottom of the
        // CoordinatorLayout.
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(-1, -2);
        params.gravity = 80;
        this.setLayoutParams(params);
        // INVISIBLE rather than GONE keeps the panel measured and laid out, so show and hide only
        // flip visibility.
        this.setVisibility(View.INVISIBLE);
        this.listView = (SlideListView) this.findViewById(2131296926);
        this.closeButton = (ImageView) this.findViewById(2131296924);
        this.closeButton.setColorFilter(ContextCompat.getColor(context, 2131099672));
    }

    @Override
    public void onSlideRemove(SlideListView.SlideDirection direction, int position) {
        // The adapter position of the swiped row goes to closeWindow unchanged. The list is not
        // refreshed here; that happens on the next show or refresh.
        this.callback.closeWindow(position);
    }

    public void setItems(List<TabGroup> tabs) {
        // Each call builds a new adapter around the given list and replaces any earlier one.
        this.adapter = new TabListAdapter(this.getContext(), tabs, this.callback);
        this.listView.setAdapter(this.adapter);
    }

    public void show(boolean animate) {
        // The adapter is redrawn before the panel becomes visible, so changes made while it was
        // hidden appear at once.
        this.refresh();
        this.setVisibility(View.VISIBLE);
        if (animate) {
            this.startAnimation(AnimationPresets.enterAnimReverse);
        }
    }

    public void bindListeners() {
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long i) {
                TabListPanel.this.callback.switchWindow(position);
            }
        });
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TabListPanel.this.callback.openBookmarkFolder(LayoutSettings.getInstance().getHome());
            }
        });
    }

    public void hide(boolean animate) {
        if (animate) {
            // The exit animation starts before the visibility change, which happens at once and
            // does not wait for the animation.
            this.startAnimation(AnimationPresets.exitAnimReverse);
        }
        this.setVisibility(View.INVISIBLE);
    }

    public void registerRemoveListener() {
        this.listView.setRemoveListener(this);
    }

    public void refresh() {
        this.adapter.notifyDataSetChanged();
    }

    public boolean isPanelVisible() {
        return this.getVisibility() == View.VISIBLE;
    }

    public void setSelected(int index) {
        this.adapter.setSelectedIndex(index);
    }
}
