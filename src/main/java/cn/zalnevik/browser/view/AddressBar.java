/*
 * A bottom-anchored input bar with a text field and three icon buttons, hidden until show() is
 * called. The constructor inflates the layout, finds the child views, attaches listeners to them,
 * and then applies the theme. Text in the field is sent to the host through setHomeUrl after every
 * edit and again on Enter. Enter also dismisses the soft keyboard. The back and menu buttons
 * switch the host's popup block off and on, and the close button toggles desktop mode and hides
 * the keyboard. setLight recolors the text and the icons only when the mode actually changes.
 */
package cn.zalnevik.browser.view;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.zalnevik.browser.R;
import cn.zalnevik.browser.listener.BrowserHost;
import cn.zalnevik.model.prefs.AppState;
import cn.zalnevik.util.AnimationPresets;
import cn.zalnevik.util.ResourceUtils;

/**
 * 底部输入框
 */

public class AddressBar extends LinearLayout {

    /**
     * Cast to Activity in submitInput and in the close handler, so the bar must be constructed
     * with an Activity context.
     */
    private Context context;
    private AutoCompleteTextView searchInput;
    private ImageView backButton;
    private ImageView menuButton;
    private ImageView closeButton;

    /**
     * Receives every action the bar produces; it is never null-checked, so it must be supplied.
     */
    private BrowserHost listener;

    /**
     * Caches the last applied mode. It starts false, so a first setLight(false) changes nothing
     * and the layout's own colors stay.
     */
    private boolean light = false;

    public AddressBar(Context context, BrowserHost listener) {
        super(context);
        this.listener = listener;
        this.context = context;

        // initViews must run first, because bindListeners and applyTheme dereference the child
        // views it looks up.
        initViews();
        bindListeners();
        applyTheme();
    }

    /**
     * Dismisses the keyboard only when asked, using the decor view's window token. peekDecorView
     * returns null before the window has a decor, and then the hide step is skipped. The URL is
     * handed to the host in either case.
     */
    private void submitInput(boolean hideSoft, String url) {
        if (hideSoft) {
            View v = ((Activity) context).getWindow().peekDecorView();
            if (v != null) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        listener.setHomeUrl(url);
    }

    public void initViews() {
        // attachToRoot is true, so the inflated children become children of this LinearLayout
        // itself.
        LayoutInflater.from(context).inflate(2131492916, this, true);

        // CoordinatorLayout params with bottom gravity pin the bar to the bottom edge; they only
        // take effect inside a CoordinatorLayout parent.
        final CoordinatorLayout.LayoutParams params =
                new CoordinatorLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;

        setLayoutParams(params);
        setVisibility(View.GONE);

        searchInput = (AutoCompleteTextView) findViewById(R.id.url_search_input);
        backButton = (ImageView) findViewById(R.id.url_back_button);
        menuButton = (ImageView) findViewById(R.id.url_menu_button);
        closeButton = (ImageView) findViewById(R.id.url_close_button);
    }

    public void bindListeners() {
        // Returns true only for Enter, consuming it; any other key returns false so the text field
        // still handles typing. The event action is not tested, so both the down and the up event
        // of Enter reach submitInput.
        searchInput.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean ret = true;
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    submitInput(true, searchInput.getText().toString());
                } else {
                    ret = false;
                }
                return ret;
            }
        });
        // Only afterTextChanged does work: it pushes the whole current text to the host on every
        // edit and leaves the keyboard open.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                submitInput(false, s.toString());
            }
        });
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.setPopupBlock(false);
            }
        });
        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.setPopupBlock(true);
            }
        });
        // Toggles desktop mode first, then hides the keyboard with the same decor-view token steps
        // as submitInput.
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.toggleDesktopMode();

                View v2 = ((Activity) context).getWindow().peekDecorView();
                if (v2 != null) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v2.getWindowToken(), 0);
                    }
                }
            }
        });
    }

    public void applyTheme() {
        // The night-mode flag is passed as the light flag.
        setLight(AppState.isNightMode());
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
    public boolean isBarVisible() {
        return getVisibility() == View.VISIBLE;
    }

    /**
     * One color chosen for the mode is applied to the text and to the tint of all three icons; if
     * the mode is unchanged, nothing is redrawn.
     */
    public void setLight(boolean light) {
        if (this.light != light) {
            this.light = light;
            int color = ResourceUtils.getColorForMode(light);
            searchInput.setTextColor(color);
            backButton.setColorFilter(color);
            menuButton.setColorFilter(color);
            closeButton.setColorFilter(color);
        }
    }
}
