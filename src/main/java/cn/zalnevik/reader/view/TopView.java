/*
 * Top bar of the reader: fixed handlers for back, speech and reload call the MenuListener, while
 * cache and more get no handler here and are exposed through getters for the caller to wire up.
 * The caller fills in the book name and an optional URL line, applies the night colours, and calls
 * refresh to hide cache and more. setListener must come before any tap on back, speech or reload.
 */
package cn.zalnevik.reader.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.reader.callback.MenuListener;
import cn.zalnevik.reader.helper.DisplayHelper;
import cn.zalnevik.util.ResourceUtils;

/**
 * 阅读页顶栏：返回、书名（网络书下面是章节网址）、朗读、缓存、刷新、更多。
 * The web reader sets its own actions on the cache, reload and more views; the TXT reader calls
 * refresh, which leaves back, name, speech and refresh (a new layout of the page).
 */
public class TopView extends LinearLayout {
    private ImageView backView;
    private TextView nameView;
    private TextView urlView;
    private ImageView speechView;
    private ImageView cacheView;
    private ImageView reloadView;
    private ImageView moreView;
    private MenuListener listener;
    private DisplayHelper helper;

    public TopView(Context context) {
        super(context);
        init();
    }

    public TopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TopView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.reader_top_view, this, true);
        backView = (ImageView) findViewById(R.id.reader_top_back);
        nameView = (TextView) findViewById(R.id.reader_top_name);
        urlView = (TextView) findViewById(R.id.reader_top_url);
        speechView = (ImageView) findViewById(R.id.reader_top_speech);
        cacheView = (ImageView) findViewById(R.id.reader_top_cache);
        reloadView = (ImageView) findViewById(R.id.reader_top_reload);
        moreView = (ImageView) findViewById(R.id.reader_top_more);
        backView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onBackKey();
            }
        });
        speechView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The content-tap call runs before the speech button call, in that order.
                listener.onContentTapped(true);
                listener.onSpeechButtonClick();
            }
        });
        reloadView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing true asks for the page view to be built again rather than only showing
                // the current chapter.
                listener.refreshPage(true);
            }
        });
    }

    public void setListener(MenuListener listener) {
        this.listener = listener;
    }

    public void setHelper(DisplayHelper helper) {
        this.helper = helper;
    }

    public boolean isVisibleState() {
        return getVisibility() == VISIBLE;
    }

    public void show() {
        // Unlike the speech panel, showing and hiding here run no animation.
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void setName(String name) {
        nameView.setText(name);
    }

    public void setUrl(String url) {
        urlView.setText(url);
        // An empty or null URL hides the line, so a missing URL leaves no blank row.
        urlView.setVisibility(TextUtils.isEmpty(url) ? GONE : VISIBLE);
    }

    /**
     * The URL line is not tinted and keeps its layout colour.
     */
    public void setNight(boolean night) {
        int color = ResourceUtils.getColorForMode(night);
        backView.setColorFilter(color);
        speechView.setColorFilter(color);
        cacheView.setColorFilter(color);
        reloadView.setColorFilter(color);
        moreView.setColorFilter(color);
        nameView.setTextColor(color);
    }

    /**
     * A local book has nothing to cache and no web page: only back, speech and refresh stay.
     */
    public void refresh() {
        // Reload stays visible; only cache and more are hidden, and nothing in this class shows
        // them again.
        cacheView.setVisibility(GONE);
        moreView.setVisibility(GONE);
    }

    /**
     * Setting a click listener on one of these views replaces any listener set before; for reload,
     * that means the one set in init.
     */
    public View getCacheView() {
        return cacheView;
    }

    public View getReloadView() {
        return reloadView;
    }

    public View getMoreView() {
        return moreView;
    }
}
