/*
 * Builds a toolbar-style row from an inflated layout that holds a title and four icon slots, and
 * lets callers set each icon's image and click handler through four single-method interfaces.
 * Whichever constructor runs, construction inflates the layout, caches the child views and applies
 * the theme color. Afterwards setColor retints the bar and setTitle sets the title text. The icon
 * fields are public, so callers can also reach the image views directly.
 */
package cn.zalnevik.view.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.util.ResourceUtils;

public class BarView extends LinearLayout {

    /**
     * These are filled by init from the inflated layout and are null before it runs, so every
     * constructor calls init.
     */
    public ImageView firstIcon, secondIcon, thirdIcon, fourthIcon;
    private TextView titleView;

    public BarView(Context context) {
        super(context);
        init();
    }

    public BarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Passing true attaches the layout's children to this view, so the findViewById calls
        // below can find them.
        LayoutInflater.from(getContext()).inflate(R.layout.view_bar_menu_slim, this, true);
        firstIcon = findViewById(R.id.bar_first);
        titleView = findViewById(R.id.bar_title);
        secondIcon = findViewById(R.id.bar_second);
        thirdIcon = findViewById(R.id.bar_third);
        fourthIcon = findViewById(R.id.bar_fourth);
        applyTheme();
    }

    /**
     * Reads the theme color each time it is called, so calling it again after a theme change
     * retints the bar.
     */
    public void applyTheme() {
        int textColor = ResourceUtils.getThemeColor();
        setColor(textColor);
    }

    /**
     * The click handler forwards to listener only when the icon is tapped, so listener must be
     * non-null by then. A later call replaces both the image and the handler.
     */
    public void setFirstIcon(int resId, final FirstClickListener listener) {
        firstIcon.setImageResource(resId);
        firstIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
            }
        });
    }

    public void setSecondIcon(int resId, final SecondClickListener listener) {
        secondIcon.setImageResource(resId);
        secondIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
            }
        });
    }

    public void setThirdIcon(int resId, final ThirdClickListener listener) {
        thirdIcon.setImageResource(resId);
        thirdIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
            }
        });
    }

    public void setFourthIcon(int resId, final FourthClickListener listener) {
        fourthIcon.setImageResource(resId);
        fourthIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
            }
        });
    }

    /**
     * The same value is used as a color filter on the icons and as the text color of the title.
     */
    public void setColor(int textColor) {
        firstIcon.setColorFilter(textColor);
        titleView.setTextColor(textColor);
        thirdIcon.setColorFilter(textColor);
        fourthIcon.setColorFilter(textColor);
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public interface FirstClickListener {
        void onClick(View v);
    }

    public interface SecondClickListener {
        void onClick(View v);
    }

    public interface ThirdClickListener {
        void onClick(View v);
    }

    public interface FourthClickListener {
        void onClick(View v);
    }
}
