/*
 * Shows five TvSwView switches for safety settings: geolocation, page dialog, SSL dialog, accept
 * cookie and third cookie. Each switch gets its own listener class, built with this activity. Each
 * switch is then set up with its label resource and the value currently stored in SafeSettings.
 * The container takes the divider drawable from ThemeUtils to separate the rows.
 */
package cn.zalnevik.browser.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.LinearLayout;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.manager.setting.SafeSettings;
import cn.zalnevik.reader.R;
import cn.zalnevik.util.ThemeUtils;
import cn.zalnevik.view.setting.TvSwView;

public class SafeActivity extends BaseViewActivity {

    private LinearLayout container;
    private TvSwView geolocationSwitch;
    private TvSwView pageDialogSwitch;
    private TvSwView sslDialogSwitch;
    private TvSwView acceptCookieSwitch;
    private TvSwView thirdCookieSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser_activity_safe);

        backView = findViewById(R.id.safe_back);
        titleView = findViewById(R.id.safe_title);

        container = findViewById(R.id.safe_container);
        geolocationSwitch = findViewById(R.id.setting_geolocation);
        pageDialogSwitch = findViewById(R.id.setting_pagedialog);
        sslDialogSwitch = findViewById(R.id.setting_ssldialog);
        acceptCookieSwitch = findViewById(R.id.setting_acceptcookie);
        thirdCookieSwitch = findViewById(R.id.setting_thirdcookie);

        Drawable divider = ThemeUtils.getDividerDrawable();
        container.setDividerDrawable(divider);

        // Every switch has a separate listener class, so each can act on its own setting. Each
        // listener holds the activity.
        geolocationSwitch.setOnCheckedChangeListener(new GeolocationSwitchListener(this));
        pageDialogSwitch.setOnCheckedChangeListener(new PageDialogSwitchListener(this));
        sslDialogSwitch.setOnCheckedChangeListener(new SslDialogSwitchListener(this));
        acceptCookieSwitch.setOnCheckedChangeListener(new AcceptCookieSwitchListener(this));
        thirdCookieSwitch.setOnCheckedChangeListener(new ThirdCookieSwitchListener(this));

        setTitleRes(R.string.setting_safe);

        // Every setup call pairs a label resource with the current SafeSettings value, so the
        // screen opens showing the saved choices.
        geolocationSwitch.setup(R.string.setting_geolocation, SafeSettings.getInstance().getGeolocation());
        pageDialogSwitch.setup(R.string.setting_pagedialog, SafeSettings.getInstance().getPageDialog());
        sslDialogSwitch.setup(R.string.setting_ssldialog, SafeSettings.getInstance().getSslDialog());
        acceptCookieSwitch.setup(R.string.setting_acceptcookie, SafeSettings.getInstance().getAcceptCookie());
        thirdCookieSwitch.setup(R.string.setting_thirdcookie, SafeSettings.getInstance().getThirdCookie());
    }
}
