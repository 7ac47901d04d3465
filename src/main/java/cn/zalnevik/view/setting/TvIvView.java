/*
 * Inflates a text row with a trailing icon. setTextAndIcon sets the text, always uses the same
 * open-in-new drawable, then applies the theme color to the text. Unlike the sibling rows,
 * construction applies no theme, so the text keeps its layout color until setTextAndIcon,
 * applyTheme or setCheck runs.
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

public class TvIvView extends LinearLayout {

    private ImageView icon;
    private TextView text;
    private Listener listener;

    public TvIvView(Context context) {
        super(context);
        init();
    }

    public TvIvView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TvIvView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_tv_iv, this, true);
        icon = findViewById(R.id.tv_iv_icon);
        text = findViewById(R.id.tv_iv_text);
    }

    public void applyTheme() {
        setColor(ResourceUtils.getThemeColor());
    }

    public void setTextAndIcon(int textRes) {
        text.setText(textRes);
        icon.setImageResource(R.drawable.ic_open_in_new_black_24dp);
        applyTheme();
    }

    /**
     * Colors only the text, using the checked-state color from ResourceUtils.getBackgroundColor.
     */
    public void setCheck(boolean isCheck) {
        int textColor = ResourceUtils.getBackgroundColor(isCheck);
        setColor(textColor);
    }

    public void setColor(int textColor) {
        text.setTextColor(textColor);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public static interface Listener {
    }
}
