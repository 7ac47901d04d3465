/*
 * Shows five switches for site permission settings and writes each change straight to
 * SitePermissions. setupViews attaches the listeners, then loadContent sets each switch from its
 * stored value. The location switch goes through applySafeToggle, which checks coarse location
 * permission with a PermissionHelper. That helper also receives the activity's permission results.
 */
package cn.zalnevik.browser.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.R;
import cn.zalnevik.helper.PermissionHelper;
import cn.zalnevik.h.settings.SitePermissions;
import cn.zalnevik.util.ResourceUtils;
import cn.zalnevik.view.setting.TvSwView;

public class SafeSettingActivity extends BaseViewActivity {

    /**
     * Created in the constructor, so it exists before onCreate and before any permission callback
     * arrives.
     */
    private PermissionHelper permissionHelper;

    private LinearLayout listLayout;

    /**
     * Bound in findViews: primary is location, secondary page dialogs, tertiary the SSL dialog,
     * quaternary cookies and quinary third-party cookies.
     */
    private TvSwView primarySwitch;
    private TvSwView secondarySwitch;
    private TvSwView tertiarySwitch;
    private TvSwView quaternarySwitch;
    private TvSwView quinarySwitch;

    public SafeSettingActivity() {
        permissionHelper = new PermissionHelper(this);
    }

    /**
     * The setting is stored before the permission check. Without coarse location permission the
     * switch is unchecked again and the setting stored off: the switch does not call its listener
     * again from inside its own callback.
     */
    private void applySafeToggle(boolean checked) {
        SitePermissions.getInstance().setGeolocation(checked);
        //需要读取位置
        if (checked) {
            // Checked only when turning the setting on; turning it off needs no permission.
            boolean hasPermission = permissionHelper.hasCoarseLocationPermission();
            if (!hasPermission) {
                //取消勾选
                primarySwitch.setChecked(false);
                SitePermissions.getInstance().setGeolocation(false);
            }
        }
    }

    public void findViews() {
        backButton = findViewById(R.id.safe_back_btn);
        titleView = findViewById(R.id.safe_title_tv);

        listLayout = findViewById(R.id.safe_list_layout);
        primarySwitch = findViewById(R.id.safe_setting_location);
        secondarySwitch = findViewById(R.id.safe_setting_beforeload);
        tertiarySwitch = findViewById(R.id.safe_setting_ssl);
        quaternarySwitch = findViewById(R.id.safe_setting_cookie);
        quinarySwitch = findViewById(R.id.safe_setting_third_cookie);
    }

    public void setupViews() {
        Drawable dd = ResourceUtils.getDefaultDrawable();
        listLayout.setDividerDrawable(dd);
        primarySwitch.setListener(new TvSwView.CheckedListener() {
            @Override
            public void onCheckedChanged(View view, boolean checked) {
                // Location goes through applySafeToggle so that a missing permission can undo the
                // change.
                applySafeToggle(checked);
            }
        });
        secondarySwitch.setListener(new TvSwView.CheckedListener() {
            @Override
            public void onCheckedChanged(View view, boolean checked) {
                SitePermissions.getInstance().setPageDialog(checked);
            }
        });
        tertiarySwitch.setListener(new TvSwView.CheckedListener() {
            @Override
            public void onCheckedChanged(View view, boolean checked) {
                SitePermissions.getInstance().setSslDialog(checked);
            }
        });
        quaternarySwitch.setListener(new TvSwView.CheckedListener() {
            @Override
            public void onCheckedChanged(View view, boolean checked) {
                SitePermissions.getInstance().setAcceptCookie(checked);
            }
        });
        quinarySwitch.setListener(new TvSwView.CheckedListener() {
            @Override
            public void onCheckedChanged(View view, boolean checked) {
                // Inverted mapping: the switch means blocking third-party cookies, so checked
                // stores false. Example: turning it on calls setThirdCookie(false).
                SitePermissions.getInstance().setThirdCookie(!checked);
            }
        });
    }

    /**
     * Each switch shows its stored value, except the third-party cookie switch, which shows the
     * negation to match its listener.
     */
    public void loadContent() {
        setBackButtonTitle(R.string.safe_settings);
        primarySwitch.setLabelAndChecked(R.string.sp_location, SitePermissions.getInstance().isGeolocation());
        //网页脚本阻止
        secondarySwitch.setLabelAndChecked(R.string.prevent_page_dialog, SitePermissions.getInstance().isPageDialog());
        //SSL弹窗
        tertiarySwitch.setLabelAndChecked(R.string.ssl_dialog, SitePermissions.getInstance().isSslDialog());
        //是否接受cookie
        quaternarySwitch.setLabelAndChecked(R.string.allow_cookie, SitePermissions.getInstance().isAcceptCookie());
        //阻止第三方cookie
        quinarySwitch.setLabelAndChecked(R.string.cookie_third, !SitePermissions.getInstance().isThirdCookie());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_safe);
        findViews();
        setupViews();
        loadContent();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards every result to the helper after the base class has handled it.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
