/*
 * Inflates a title text and a value text. The title takes the theme color while the value keeps
 * its layout color, and only taps on the value reach the ClickListener. setValue accepts either a
 * string resource id or a plain String.
 */
package cn.zalnevik.view.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.util.ResourceUtils;

public class TvTvView extends LinearLayout {

    private TextView titleView;
    private TextView valueView;

    public TvTvView(Context context) {
        super(context);
        init();
    }

    public TvTvView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TvTvView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_tv_tv, this, true);
        titleView = findViewById(R.id.tv_tv_title);
        valueView = findViewById(R.id.tv_tv_value);
        applyTheme();
    }

    public void applyTheme() {
        int textColor = ResourceUtils.getThemeColor();
        setColor(textColor);
    }

    public void setColor(int textColor) {
        titleView.setTextColor(textColor);
    }

    /**
     * The listener receives this whole row as its view, not the tapped value text, and is
     * dereferenced only when the value is tapped.
     */
    public void setListener(final ClickListener listener) {
        valueView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(TvTvView.this);
            }
        });
    }

    public void setText(int textRes) {
        titleView.setText(textRes);
    }

    /**
     * The argument is used as a string resource id.
     */
    public void setValue(int deleteAll) {
        valueView.setText(deleteAll);
    }

    public void setValue(String value) {
        valueView.setText(value);
    }

    public static interface ClickListener {
        void onClick(View v);
    }
}
