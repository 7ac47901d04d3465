package cn.zalnevik.browser.activity;

import cn.zalnevik.BaseViewActivity;

/**
 * Opened from the rule-source item in AdbSettingActivity.
 */
public class AdbSrcActivity extends BaseViewActivity {

}
