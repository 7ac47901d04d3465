/*
 * A bottom panel for reading-mode settings: font size steps, three line-height presets and six
 * background swatches. Each control stores its value in ReadSettings, updates the panel's
 * selection marks, and sends a style script through the host's evaluateScript so the page
 * restyles. The constructor builds the views, paints the swatches and binds the listeners, then
 * loadSettings marks the saved line height and background. The panel sits above the bottom edge by
 * a fixed margin and stays hidden until show() is called.
 */
package cn.zalnevik.browser.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.design.widget.CoordinatorLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.browser.R;
import cn.zalnevik.browser.listener.BrowserHost;
import cn.zalnevik.h.script.StyleScripts;
import cn.zalnevik.h.settings.ReadSettings;
import cn.zalnevik.util.AnimationPresets;
import cn.zalnevik.util.ResourceUtils;
import cn.zalnevik.util.ScreenUtils;

/**
 * 阅读模式设置面板
 */

public class ReaderSettingsView extends LinearLayout {

    private Context context;

    private TextView smallerFontButton;
    private TextView largerFontButton;
    private ImageView lineHeightButton1;
    private ImageView lineHeightButton2;
    private ImageView lineHeightButton3;
    private TextView themeButton0;
    private TextView themeButton1;
    private TextView themeButton2;
    private TextView themeButton3;
    private TextView themeButton4;
    private TextView themeButton5;

    /**
     * Backgrounds for the line-height buttons; the selected one marks the active preset.
     */
    private Drawable normalDrawable;
    private Drawable selectedDrawable;

    /**
     * Applies every change to the page through evaluateScript; it is never null-checked.
     */
    private BrowserHost listener;

    /**
     * Caches the last applied mode so tinting only happens on a change.
     */
    private boolean light = false;

    public ReaderSettingsView(Context context, BrowserHost listener) {
        super(context);
        this.context = context;
        this.listener = listener;

        initViews();
        bindListeners();
        loadSettings();
    }

    /**
     * Matches only the exact preset floats that the click handlers pass. Any other stored value
     * leaves all three backgrounds as they were.
     */
    private void updateLineHeightSelection(float lineHeight) {
        if (lineHeight == 1.4F) {
            lineHeightButton1.setBackground(selectedDrawable);
            lineHeightButton2.setBackground(normalDrawable);
            lineHeightButton3.setBackground(normalDrawable);
        } else if (lineHeight == 1.7F) {
            lineHeightButton1.setBackground(normalDrawable);
            lineHeightButton2.setBackground(selectedDrawable);
            lineHeightButton3.setBackground(normalDrawable);
        } else if (lineHeight == 2.0F) {
            lineHeightButton1.setBackground(normalDrawable);
            lineHeightButton2.setBackground(normalDrawable);
            lineHeightButton3.setBackground(selectedDrawable);
        }
    }

    /**
     * Clears every mark, then marks the swatch whose default string equals color. The comparison
     * is case-sensitive, so "#FFFFFF" does not match "#ffffff", and a value with no match leaves
     * every swatch unmarked.
     */
    private void updateBackgroundSelection(String color) {
        clearBackgroundSelection();

        if (ReadSettings.colorDefaults[0].equals(color)) {
            themeButton0.setText("\u221a");
        } else if (ReadSettings.colorDefaults[1].equals(color)) {
            themeButton1.setText("\u221a");
        } else if (ReadSettings.colorDefaults[2].equals(color)) {
            themeButton2.setText("\u221a");
        } else if (ReadSettings.colorDefaults[3].equals(color)) {
            themeButton3.setText("\u221a");
        } else if (ReadSettings.colorDefaults[4].equals(color)) {
            themeButton4.setText("\u221a");
        } else if (ReadSettings.colorDefaults[5].equals(color)) {
            themeButton5.setText("\u221a");
        }
    }

    private void clearBackgroundSelection() {
        themeButton0.setText("");
        themeButton1.setText("");
        themeButton2.setText("");
        themeButton3.setText("");
        themeButton4.setText("");
        themeButton5.setText("");
    }

    /**
     * Stores the color, updates the marks, applies the background script, and then calls the
     * host's sharePage.
     */
    private void setBackground(String color) {
        ReadSettings.getInstance().setBackgroundColor(color);
        updateBackgroundSelection(color);
        listener.evaluateScript(StyleScripts.getInstance().backgroundScript(color));
        listener.sharePage();
    }

    /**
     * Stores the value, moves the selection background, and sends the line-height script.
     */
    private void setLineHeight(float lineHeight) {
        ReadSettings.getInstance().setLineHeight(lineHeight);
        updateLineHeightSelection(lineHeight);
        listener.evaluateScript(StyleScripts.getInstance().lineHeightScript(lineHeight));
    }

    /**
     * Builds a swatch with 8dp rounded corners, a 1 px border and the given fill. Color.parseColor
     * throws on a string it cannot parse, so every default must be a valid color string.
     */
    public Drawable createSwatchDrawable(String color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(ScreenUtils.dpToPx(8.0F));
        int borderColor = ResourceUtils.getColor(2131099707);
        drawable.setStroke(1, borderColor);
        drawable.setColor(Color.parseColor(color));
        return drawable;
    }

    public void initViews() {
        LayoutInflater.from(context).inflate(2131492917, this, true);

        final CoordinatorLayout.LayoutParams params =
                new CoordinatorLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;

        // Lifts the panel 46dp plus one pixel off the bottom; at density 2.0 that is 92 + 1 = 93
        // px if the result is rounded.
        final int navHeight = ScreenUtils.dpToPxRounded(46.0F);
        params.setMargins(0, 0, 0, navHeight + 1);

        setLayoutParams(params);
        // Starts hidden; show() reveals it.
        setVisibility(GONE);

        smallerFontButton = (TextView) findViewById(R.id.smaller_font_button);
        largerFontButton = (TextView) findViewById(R.id.larger_font_button);
        lineHeightButton1 = (ImageView) findViewById(R.id.lineheight_button_1);
        lineHeightButton2 = (ImageView) findViewById(R.id.lineheight_button_2);
        lineHeightButton3 = (ImageView) findViewById(R.id.lineheight_button_3);
        themeButton0 = (TextView) findViewById(R.id.theme_button_0);
        themeButton1 = (TextView) findViewById(R.id.theme_button_1);
        themeButton2 = (TextView) findViewById(R.id.theme_button_2);
        themeButton3 = (TextView) findViewById(R.id.theme_button_3);
        themeButton4 = (TextView) findViewById(R.id.theme_button_4);
        themeButton5 = (TextView) findViewById(R.id.theme_button_5);

        normalDrawable = context.getResources().getDrawable(2131230854);
        selectedDrawable = context.getResources().getDrawable(2131230853);
    }

    public void bindListeners() {

        // Each swatch is painted with its own default color before the click listeners are
        // attached.
        themeButton0.setBackground(createSwatchDrawable(ReadSettings.colorDefaults[0]));
        themeButton1.setBackground(createSwatchDrawable(ReadSettings.colorDefaults[1]));
        themeButton2.setBackground(createSwatchDrawable(ReadSettings.colorDefaults[2]));
        themeButton3.setBackground(createSwatchDrawable(ReadSettings.colorDefaults[3]));
        themeButton4.setBackground(createSwatchDrawable(ReadSettings.colorDefaults[4]));
        themeButton5.setBackground(createSwatchDrawable(ReadSettings.colorDefaults[5]));

        smallerFontButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setFontSize(false);
            }
        });

        largerFontButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setFontSize(true);
            }
        });

        lineHeightButton1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setLineHeight(1.4F);
            }
        });

        lineHeightButton2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setLineHeight(1.7F);
            }
        });

        lineHeightButton3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setLineHeight(2.0F);
            }
        });

        themeButton0.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setBackground(ReadSettings.colorDefaults[0]);
            }
        });

        themeButton1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setBackground(ReadSettings.colorDefaults[1]);
            }
        });

        themeButton2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setBackground(ReadSettings.colorDefaults[2]);
            }
        });

        themeButton3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setBackground(ReadSettings.colorDefaults[3]);
            }
        });

        themeButton4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setBackground(ReadSettings.colorDefaults[4]);
            }
        });

        themeButton5.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setBackground(ReadSettings.colorDefaults[5]);
            }
        });
    }

    /**
     * Runs once from the constructor. Only the line height and background marks are synced; font
     * size has no indicator.
     */
    public void loadSettings() {
        updateLineHeightSelection(ReadSettings.getInstance().getLineHeight());
        updateBackgroundSelection(ReadSettings.getInstance().getBackgroundColor());
    }

    /**
     * Made visible before the enter animation starts so the animation is drawn.
     */
    public void show() {
        setVisibility(View.VISIBLE);
        startAnimation(AnimationPresets.enterAnimReverse);
    }

    public void hide() {
        startAnimation(AnimationPresets.exitAnimReverse);
        setVisibility(View.GONE);
    }

    /**
     * Only VISIBLE counts, so INVISIBLE and GONE both report false.
     */
    public boolean isPanelVisible() {
        return getVisibility() == View.VISIBLE;
    }

    /**
     * For example, at size 3 a shrink stores and sends 2; a further shrink at 2 fails the check
     * and sends nothing. Growth has no upper limit.
     */
    public void setFontSize(boolean enlarge) {
        int fontSize = ReadSettings.getInstance().getFontSize();
        // the lower bound only blocks shrinking, so the size can always grow again
        if (enlarge || fontSize > 2) {
            if (enlarge) {
                fontSize++;
            } else {
                fontSize--;
            }
            ReadSettings.getInstance().setFontSize(fontSize);

            listener.evaluateScript(StyleScripts.getInstance().fontSizeScript(fontSize));
        }
    }

    /**
     * Tints only the font and line-height controls; the swatches keep their own colors.
     */
    public void setLight(boolean light) {
        if (this.light != light) {
            this.light = light;
            int color = ResourceUtils.getColorForMode(light);
            smallerFontButton.setTextColor(color);
            largerFontButton.setTextColor(color);
            lineHeightButton1.setColorFilter(color);
            lineHeightButton2.setColorFilter(color);
            lineHeightButton3.setColorFilter(color);
        }
    }
}
