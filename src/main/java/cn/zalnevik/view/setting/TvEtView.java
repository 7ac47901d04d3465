/*
 * Inflates a labelled text input and themes only the label. The input's text is read and written
 * as a String through getValue and setValue.
 */
package cn.zalnevik.view.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.util.ResourceUtils;

public class TvEtView extends LinearLayout {

    private TextView label;
    private EditText input;

    public TvEtView(Context context) {
        super(context);
        init();
    }

    public TvEtView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TvEtView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_tv_et, this, true);
        label = findViewById(R.id.tv_et_label);
        input = findViewById(R.id.tv_et_input);
        applyTheme();
    }

    public void applyTheme() {
        int textColor = ResourceUtils.getThemeColor();
        setColor(textColor);
    }

    /**
     * The hint fills the input_hint format string with the label's text, read back after setText,
     * so the label must be set first. For example, a label of Name gives that format filled with
     * Name.
     */
    public void setLabelWithHint(int labelRes) {
        label.setText(labelRes);
        input.setHint(getContext().getString(R.string.input_hint, label.getText().toString()));
    }

    public void setLabelAndHint(int labelRes, int hintRes) {
        label.setText(labelRes);
        input.setHint(hintRes);
    }

    /**
     * Returns the text exactly as entered, with no trimming, so callers such as JsEditActivity do
     * their own empty check.
     */
    public String getValue() {
        return input.getText().toString();
    }

    public void setColor(int textColor) {
        label.setTextColor(textColor);
    }

    /**
     * resId is a string resource id, not a number to display.
     */
    public void setValue(int resId) {
        input.setText(resId);
    }

    public void setValue(String value) {
        input.setText(value);
    }
}
