/*
 * Reader settings panel of four labelled switches, each backed by a boolean in AppSettings or
 * ReadSettings. At construction loadSettings sets each label and checked state from those stores,
 * and onCheckedChanged writes every change back, chosen by the switch's view id. Only the
 * page-turning switch acts at once through DisplayHelper, so setHelper must be called before that
 * switch is toggled.
 */
package cn.zalnevik.reader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import cn.zalnevik.R;
import cn.zalnevik.h.settings.AppSettings;
import cn.zalnevik.h.settings.ReadSettings;
import cn.zalnevik.util.AnimationPresets;
import cn.zalnevik.reader.callback.MenuListener;
import cn.zalnevik.reader.helper.DisplayHelper;
import cn.zalnevik.view.setting.TvSwView;

public class SettingView extends LinearLayout implements TvSwView.CheckedListener{

    private Context context;

    private TvSwView fullScreenSwitch;
    private TvSwView volumeKeySwitch;
    private TvSwView pageTurnSwitch;
    private TvSwView statusBarSwitch;

    private MenuListener listener;
    private DisplayHelper helper;

    private void init(){
        context = getContext();
        initViews();
        bindListeners();
        loadSettings();
    }

    public SettingView(Context context) {
        super(context);
        init();
    }

    public SettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SettingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void initViews(){
        LayoutInflater.from(context).inflate(R.layout.reader_setting_view, this, true);
        fullScreenSwitch = (TvSwView) findViewById(R.id.id_switch_full_screen);
        volumeKeySwitch = (TvSwView) findViewById(R.id.id_switch_volume_keys);
        pageTurnSwitch = (TvSwView) findViewById(R.id.id_switch_page_turning);
        statusBarSwitch = (TvSwView) findViewById(R.id.id_switch_status_bar);
    }


    @Override
    public void onCheckedChanged(View view, boolean checked) {
        // The mapping by id is: full screen to AppSettings voice turn, volume keys to ReadSettings
        // always-next, page turning to screen-on, and status bar to js-enable. Ids not listed are
        // ignored.
        switch (view.getId()){
            case R.id.id_switch_full_screen:
                AppSettings.getInstance().setVoiceTurn(checked);
                break;

            case R.id.id_switch_volume_keys:
                ReadSettings.getInstance().setAlwaysNext(checked);
                break;

            case R.id.id_switch_page_turning:
                ReadSettings.getInstance().setScreenOn(checked);
                // keepScreenOn runs after the new flag is stored; the other three switches only
                // store their flag.
                helper.keepScreenOn();
                break;

            case R.id.id_switch_status_bar:
                ReadSettings.getInstance().setJsEnable(checked);
                break;
        }
    }

    public void bindListeners(){
        fullScreenSwitch.setListener(this);
        volumeKeySwitch.setListener(this);
        pageTurnSwitch.setListener(this);
        statusBarSwitch.setListener(this);
    }

    /**
     * Each switch reads the same flag that onCheckedChanged writes for it, so the panel opens
     * showing the saved values.
     */
    public void loadSettings(){
        fullScreenSwitch.setLabelAndChecked(R.string.text_setting_full_screen,
                AppSettings.getInstance().isVoiceTurn());
        volumeKeySwitch.setLabelAndChecked(R.string.text_setting_volume_keys,
                ReadSettings.getInstance().isAlwaysNext());
        pageTurnSwitch.setLabelAndChecked(R.string.text_setting_page_turning,
                ReadSettings.getInstance().isScreenOn());
        statusBarSwitch.setLabelAndChecked(R.string.text_setting_status_bar,
                ReadSettings.getInstance().isJsEnable());
    }

    public boolean isVisible(){
        return getVisibility() == VISIBLE;
    }

    public void hide(){
        setVisibility(GONE);
        startAnimation(AnimationPresets.exitAnimReverse);
    }

    public void show(){
        setVisibility(VISIBLE);
        startAnimation(AnimationPresets.enterAnimReverse);
    }

    public void setHelper(DisplayHelper helper) {
        this.helper = helper;
    }

    public void setListener(MenuListener listener) {
        this.listener = listener;
    }

    /**
     * Night styling reaches only the four switches; the panel background is left unchanged.
     */
    public void setNight(boolean night){
        pageTurnSwitch.setNight(night);
        volumeKeySwitch.setNight(night);
        statusBarSwitch.setNight(night);
        fullScreenSwitch.setNight(night);
    }

}
