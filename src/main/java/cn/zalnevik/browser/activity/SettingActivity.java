/*
 * Top-level settings menu: a list of TvIvView entries that each open a settings screen, a web page
 * or the web app list. setupViews labels the entries and sends every click to onClick, which picks
 * the target by view id. loadContent is empty. In trial mode the feedback entry first checks phone
 * state permission through a PermissionHelper, which also receives the activity's permission
 * results.
 */
package cn.zalnevik.browser.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.R;
import cn.zalnevik.activity.StorageSettingActivity;
import cn.zalnevik.activity.WebAppActivity;
import cn.zalnevik.config.WebUrls;
import cn.zalnevik.helper.PermissionHelper;
import cn.zalnevik.h.settings.AppConfig;
import cn.zalnevik.h.settings.LayoutSettings;
import cn.zalnevik.util.IntentUtils;
import cn.zalnevik.util.ResourceUtils;
import cn.zalnevik.view.setting.TvIvView;

/**
 * The activity itself is the click listener for all ten entries.
 */
public class SettingActivity extends BaseViewActivity implements View.OnClickListener {

    //requestPermissions
    private PermissionHelper permissionHelper;

    private LinearLayout listLayout;

    private TvIvView baseSettingItem;
    private TvIvView homeSettingItem;
    private TvIvView menuSettingItem;
    private TvIvView safeSettingItem;
    private TvIvView advanceSettingItem;
    private TvIvView blockSettingItem;
    private TvIvView storageSettingItem;
    private TvIvView webAppItem;
    private TvIvView recommendItem;
    private TvIvView feedbackItem;

    /**
     * Created in the constructor, so it exists before any permission result is delivered.
     */
    public SettingActivity() {
        permissionHelper = new PermissionHelper(this);
    }

    public void findViews() {
        titleView = findViewById(R.id.tool_title_tv);
        backButton = findViewById(R.id.tool_back_btn);
        listLayout = findViewById(R.id.settings_list_layout);
        baseSettingItem = findViewById(R.id.base_settings);
        homeSettingItem = findViewById(R.id.home_settings);
        menuSettingItem = findViewById(R.id.menu_settings);
        safeSettingItem = findViewById(R.id.safe_settings);
        advanceSettingItem = findViewById(R.id.advance_settings);
        blockSettingItem = findViewById(R.id.block_settings);
        storageSettingItem = findViewById(R.id.storage_settings);
        webAppItem = findViewById(R.id.web_app_item);
        recommendItem = findViewById(R.id.app_recommend_item);
        feedbackItem = findViewById(R.id.feedback_setting);
    }

    /**
     * Does nothing; onCreate calls it as the last of the three setup steps.
     */
    public void loadContent() {

    }

    public void setupViews() {
        listLayout.setDividerDrawable(ResourceUtils.getDefaultDrawable());
        setBackButtonTitle(R.string.settings);
        baseSettingItem.setTextAndIcon(R.string.base);
        homeSettingItem.setTextAndIcon(R.string.home_page);
        menuSettingItem.setTextAndIcon(R.string.menu_settings);
        safeSettingItem.setTextAndIcon(R.string.safe_settings);
        advanceSettingItem.setTextAndIcon(R.string.advance_settings);
        blockSettingItem.setTextAndIcon(R.string.block_rule);
        storageSettingItem.setTextAndIcon(R.string.storage_settings);
        webAppItem.setTextAndIcon(R.string.web_app);
        recommendItem.setTextAndIcon(R.string.recommend_app);
        feedbackItem.setTextAndIcon(R.string.feedback);

        baseSettingItem.setOnClickListener(this);
        homeSettingItem.setOnClickListener(this);
        menuSettingItem.setOnClickListener(this);
        safeSettingItem.setOnClickListener(this);
        advanceSettingItem.setOnClickListener(this);
        blockSettingItem.setOnClickListener(this);
        storageSettingItem.setOnClickListener(this);
        webAppItem.setOnClickListener(this);
        recommendItem.setOnClickListener(this);
        feedbackItem.setOnClickListener(this);

        // In trial mode the recommendation entry is made visible; otherwise its visibility stays
        // as the layout sets it.
        boolean trial = AppConfig.getInstance().isTrial();
        if (trial) {
            recommendItem.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; ids not listed fall through to the empty default.
        switch (v.getId()) {
            case R.id.base_settings: {
                IntentUtils.launchActivity(this, BaseSettingActivity.class);
                break;
            }
            case R.id.home_settings: {
                // The home settings screen gets the configured home page URL as its intent data.
                Intent intent = new Intent(this, HomeSettingActivity.class);
                String home = LayoutSettings.getInstance().getHome();
                intent.setData(Uri.parse(home));
                startActivity(intent);
                break;
            }
            case R.id.menu_settings: {
                IntentUtils.launchActivity(this, MenuSettingActivity.class);
                break;
            }
            case R.id.safe_settings: {
                IntentUtils.launchActivity(this, SafeSettingActivity.class);
                break;
            }
            case R.id.advance_settings: {
                IntentUtils.launchActivity(this, AdvanceSettingActivity.class);
                break;
            }
            case R.id.block_settings: {
                IntentUtils.launchActivity(this, BlockSettingActivity.class);
                break;
            }
            case R.id.storage_settings: {
                Intent intent = new Intent(this, StorageSettingActivity.class);
                // The storage screen receives "keyword" under the "key" extra.
                intent.putExtra("key", "keyword");
                startActivity(intent);
                break;
            }
            case R.id.feedback_setting: {
                // In trial mode the page opens only if phone state permission is already held;
                // otherwise the click returns without opening anything. Outside trial mode it
                // opens directly.
                boolean trial = AppConfig.getInstance().isTrial();
                if (trial) {
                    boolean hasPermission = permissionHelper.hasPhoneStatePermission();
                    if (!hasPermission) {
                        return;
                    }
                }
                IntentUtils.openShowActivity(this, WebUrls.aboutUrl);
                break;
            }
            case R.id.app_recommend_item: {
                IntentUtils.openShowActivity(this, "http://app.example/browser/recommend/app.html");
                break;
            }
            case R.id.web_app_item: {
                IntentUtils.launchActivity(this, WebAppActivity.class);
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // findViews must run first, because setupViews uses the fields it assigns.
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
