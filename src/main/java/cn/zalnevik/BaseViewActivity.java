/*
 * Base activity that applies the day or night theme and the status bar and navigation bar colours
 * in onCreate, before a subclass builds its layout. It also records where each touch-down lands in
 * ScreenSize. Subclasses assign toolbar, or titleView and backButton, themselves and then call
 * setupToolbarTitle or setBackButtonTitle. Both of these send the back action through goBack,
 * which finishes the activity.
 */
package cn.zalnevik;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zalnevik.model.prefs.AppState;
import cn.zalnevik.model.prefs.ScreenSize;
import cn.zalnevik.h.settings.BrowserSettings;
import cn.zalnevik.util.ResourceUtils;
import cn.zalnevik.util.ScreenUtils;
import cn.zalnevik.util.StatusBarUtils;
import cn.zalnevik.view.setting.BarView;

/**
 * Class BaseViewActivity
 * 继承AppCompatActivity,以此作为Activity的基类
 */
public class BaseViewActivity extends AppCompatActivity {

    /**
     * Not assigned here. A subclass must set it before calling setupToolbarTitle.
     */
    protected BarView toolbar;
    protected TextView titleView;
    protected ImageView backButton;


    /**
     * Requires titleView and backButton to be set already. The back icon is tinted with the colour
     * ResourceUtils picks for the current night mode state, and the title is shown from the given
     * string resource.
     */
    protected void setBackButtonTitle(final int textId) {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });
        backButton.setColorFilter(ResourceUtils.getColorForMode(AppState.isNightMode()));
        titleView.setText(textId);
    }

    protected void setupToolbarTitle(final int textId) {
        toolbar.setTitle(textId);
        toolbar.setFirstIcon(R.drawable.down_arrow, new BarView.FirstClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });
    }

    /**
     * On each ACTION_DOWN, the event's x goes to ScreenSize.setWidth and its y to
     * ScreenSize.setHeight, so the last tap point is kept for other code. Every event, including
     * touch-downs, then continues through normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            ScreenSize.setWidth(ev.getX());
            ScreenSize.setHeight(ev.getY());//获得当前点击坐标参数
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * 应用当前主题
     */
    protected void applyTheme() {
        // setTheme takes effect only for views created afterwards, which is why onCreate calls
        // this method right after super.onCreate and before a subclass sets its content.
        setTheme(AppState.isNightMode() ? R.style.AppTheme_Dark_NoActionBar : R.style.AppTheme_Light_NoActionBar);
        // setFullScreen receives the inverse of the browser fullscreen setting.
        StatusBarUtils.setFullScreen(this, !BrowserSettings.getInstance().isFullscreen());
        // Detection runs only while the stored mode is -1. Later calls reuse the stored result.
        if (StatusBarUtils.getStatusBarMode() == -1) {
            StatusBarUtils.detectStatusBarMode(this);
        }
        int currColor = AppState.getBackgroundColor();

        StatusBarUtils.setStatusBarColor(this, currColor);
        StatusBarUtils.setStatusBarIcons(this, AppState.isNightMode());

        // Night mode dims the window to 70% alpha, while day mode keeps it fully opaque.
        ScreenUtils.setWindowAlpha(this, AppState.isNightMode() ? 0.7f : 1f);

        // Window.setNavigationBarColor exists only from API 21 (Lollipop), so older devices skip
        // the navigation bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && StatusBarUtils.hasNavBarColorFlag()) {
            getWindow().setNavigationBarColor(currColor);
        }
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }

    protected void goBack() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applyTheme();
    }


}
