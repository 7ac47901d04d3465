/*
 * Bottom menu bar of the reader. It inflates its layout into itself, wires the chapter, catalog,
 * night, settings, font and progress controls, and forwards each action to the MenuListener given
 * by setListener. Every handler calls the listener with no null check, so setListener must run
 * before the user can touch the bar. show and hide also switch translucent navigation on the host
 * activity. Outside code drives the seek bar through setMax and setProgress, and user drags come
 * back through onPageJump.
 */
package cn.zalnevik.reader.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.model.prefs.AppState;
import cn.zalnevik.h.settings.AppConfig;
import cn.zalnevik.util.AnimationPresets;
import cn.zalnevik.util.ResourceUtils;
import cn.zalnevik.util.ScreenUtils;
import cn.zalnevik.util.StatusBarUtils;
import cn.zalnevik.reader.callback.MenuListener;
import cn.zalnevik.reader.helper.DisplayHelper;

public class BottomView extends LinearLayout implements View.OnClickListener{

    protected SeekBar progressBar;
    protected TextView progressLabel;
    protected TextView fontLabel;
    protected ImageView prevChapterIcon;
    protected ImageView nextChapterIcon;
    protected ImageView nightIcon;
    protected ImageView catalogIcon;
    protected ImageView settingIcon;

    private Activity activity;
    private MenuListener listener;
    private DisplayHelper helper;

    public BottomView(Context context) {
        super(context);
        init();
    }

    public BottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BottomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        // init casts the context to Activity, so building this view with a context that is not an
        // Activity throws ClassCastException during construction.
        activity = (Activity) getContext();
        initViews();
        bindListeners();
    }

    /**
     * Reads the current flag and sets the icon for the new state, so turning night on shows
     * ic_reader_day. It then writes the flipped flag to both AppState and AppConfig before asking
     * the listener to redraw the page and restyle. Example: night false gives the day icon, and
     * true is stored in both places.
     */
    private void toggleNightMode(){
        boolean night = AppState.isNightMode();
        nightIcon.setImageResource(night ? R.drawable.ic_reader_day : R.drawable.ic_reader_night);
        AppState.setNightMode(!night);
        AppConfig.getInstance().setNightMode(!night);
        listener.refreshPage(true);
        listener.applyNightStyle();
    }

    public void initViews(){
        LayoutInflater.from(activity).inflate(R.layout.reader_bottom_view, this, true);
        prevChapterIcon = (ImageView) findViewById(R.id.id_prev_chapter);
        nextChapterIcon = (ImageView) findViewById(R.id.id_next_chapter);
        catalogIcon = (ImageView) findViewById(R.id.id_reader_catalog);
        nightIcon = (ImageView) findViewById(R.id.id_reader_night);
        settingIcon = (ImageView) findViewById(R.id.id_reader_setting);
        fontLabel = (TextView) findViewById(R.id.id_show_font);
        progressLabel = (TextView) findViewById(R.id.id_chapter_totals);
        progressBar = (SeekBar) findViewById(R.id.id_read_progress);
        // Bottom padding becomes ScreenUtils.getAvailableHeight when
        // StatusBarUtils.hasNavBarBackground is set. Otherwise it is reset to zero, which also
        // clears any padding taken from the layout attributes.
        if(StatusBarUtils.hasNavBarBackground){
            setPadding(0, 0, 0, ScreenUtils.getAvailableHeight(activity));
        }
        else {
            setPadding(0, 0, 0, 0);
        }
    }

    public void bindListeners(){
        prevChapterIcon.setOnClickListener(this);
        nextChapterIcon.setOnClickListener(this);
        catalogIcon.setOnClickListener(this);
        nightIcon.setOnClickListener(this);
        settingIcon.setOnClickListener(this);
        fontLabel.setOnClickListener(this);
        progressLabel.setOnClickListener(this);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Calling setProgress from code also fires onProgressChanged, but with fromUser
                // false. Without this check, each outside progress update would echo back as a
                // page jump.
                if(fromUser){
                    listener.onPageJump(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Each drag moves pages through onPageJump, then the page is refreshed once more
                // when the finger lifts.
                listener.refreshPage(true);
            }
        });
    }

    /**
     * hide and show pair visibility with navigation translucency: hiding the bar makes navigation
     * translucent and showing it clears that.
     */
    public void hide(){
        StatusBarUtils.setTranslucentNavigation(activity);
        setVisibility(GONE);
        startAnimation(AnimationPresets.exitAnimReverse);
    }

    public void show(){
        StatusBarUtils.clearTranslucentNavigation(activity);
        setVisibility(VISIBLE);
        startAnimation(AnimationPresets.enterAnimReverse);
    }

    @Override
    public void onClick(View view) {
        // Previous, catalog and night pass true to setPageDirection before acting, while next and
        // settings pass false. The progress label also opens the chapter list, like the catalog
        // button, but leaves the direction unchanged, and the font label does the same.
        switch (view.getId()){
            case R.id.id_prev_chapter:
                listener.setPageDirection(true);
                listener.prevChapter();
                break;
            case R.id.id_next_chapter:
                listener.setPageDirection(false);
                listener.nextChapter();
                break;
            case R.id.id_reader_catalog:
                listener.setPageDirection(true);
                listener.onShowChapters();
                break;
            case R.id.id_reader_night:
                listener.setPageDirection(true);
                toggleNightMode();
                break;
            case R.id.id_reader_setting:
                listener.setPageDirection(false);
                listener.onShowSettings();
                break;
            case R.id.id_chapter_totals:
                listener.onShowChapters();
                break;
            case R.id.id_show_font:
                listener.onShowFont();
                break;
            default:
                break;
        }
    }

    public void setHelper(DisplayHelper helper) {
        this.helper = helper;
    }

    public void setListener(MenuListener listener) {
        this.listener = listener;
    }

    public void setMax(int max){
        progressBar.setMax(max);
    }

    /**
     * One color from ResourceUtils.getColorForMode tints all five icons and both labels; the seek
     * bar keeps its own colors.
     */
    public void setNight(boolean night){
        int color = ResourceUtils.getColorForMode(night);
        prevChapterIcon.setColorFilter(color);
        nextChapterIcon.setColorFilter(color);
        nightIcon.setColorFilter(color);
        catalogIcon.setColorFilter(color);
        settingIcon.setColorFilter(color);
        fontLabel.setTextColor(color);
        progressLabel.setTextColor(color);
    }

    public void setProgress(int progress){
        progressBar.setProgress(progress);
    }

}
