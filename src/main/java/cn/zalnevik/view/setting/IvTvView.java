/*
 * Inflates an icon-and-text row and keeps both children in one color. That color comes from the
 * theme at construction and can be switched by setCheck. setIconAndText takes resource ids for
 * both parts.
 */
package cn.zalnevik.view.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.util.ResourceUtils;

public class IvTvView extends LinearLayout {

    private ImageView icon;
    private TextView text;

    public IvTvView(Context context) {
        super(context);
        init();
    }

    public IvTvView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IvTvView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_iv_tv, this, true);
        icon = findViewById(R.id.iv_tv_icon);
        text = findViewById(R.id.iv_tv_text);
        applyTheme();
    }

    public void applyTheme() {
        int textColor = ResourceUtils.getThemeColor();
        setColor(textColor);
    }

    public void setIconAndText(int iconRes, int textRes) {
        icon.setImageResource(iconRes);
        text.setText(textRes);
    }

    /**
     * Replaces the theme color on both the icon and the text with the color
     * ResourceUtils.getBackgroundColor returns for the checked state. Calling applyTheme brings
     * the theme color back.
     */
    public void setCheck(boolean check) {
        int textColor = ResourceUtils.getBackgroundColor(check);
        setColor(textColor);
    }

    public void setColor(int textColor) {
        icon.setColorFilter(textColor);
        text.setTextColor(textColor);
    }
}
