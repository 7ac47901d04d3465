/*
 * Inflates a label beside a switch and reports switch changes to a CheckedListener, passing this
 * row rather than the inner switch. The change callback calls the listener without a null check,
 * so setListener must be called before the switch can be toggled. The label color comes from the
 * theme at construction or from setNight.
 */
package cn.zalnevik.view.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.util.ResourceUtils;

public class TvSwView extends LinearLayout {

    private TextView label;
    private Switch toggle;
    private CheckedListener listener;

    public TvSwView(Context context) {
        super(context);
        init();
    }

    public TvSwView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TvSwView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_tv_sw, this, true);
        label = findViewById(R.id.tv_sw_label);
        toggle = findViewById(R.id.tv_sw_switch);
        applyTheme();
    }

    public void applyTheme() {
        int textColor = ResourceUtils.getThemeColor();
        setColor(textColor);
    }

    public void setLabelAndChecked(int labelRes, boolean checked) {
        label.setText(labelRes);
        // The initial state is set before the change listener is attached, so it does not fire the
        // callback.
        toggle.setChecked(checked);
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                listener.onCheckedChanged(TvSwView.this, isChecked);
            }
        });
    }

    /**
     * Once setLabelAndChecked has attached the listener, a programmatic change here that flips the
     * state fires the callback, just like a user toggle.
     */
    public void setChecked(boolean checked) {
        toggle.setChecked(checked);
    }

    public void setColor(int textColor) {
        label.setTextColor(textColor);
    }

    public void setListener(CheckedListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the theme color on the label with the color ResourceUtils.getColorForMode returns
     * for night or day.
     */
    public void setNight(boolean night) {
        int textColor = ResourceUtils.getColorForMode(night);
        setColor(textColor);
    }

    public static interface CheckedListener {
        void onCheckedChanged(View v, boolean isChecked);
    }
}
