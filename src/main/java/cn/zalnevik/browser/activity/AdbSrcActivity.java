package cn.zalnevik.browser.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.R;
import cn.zalnevik.dao.AdSourceDao;

/**
 * Opened from the rule-source item in AdbSettingActivity. Lists the enabled rule sources of the
 * adbsrc table, one url a row.
 */
public class AdbSrcActivity extends BaseViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_list);
        toolbar = findViewById(R.id.adb_list_bar);
        setupToolbarTitle(R.string.ad_src);
        ListView list = findViewById(R.id.adb_list_view);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                AdSourceDao.getInstance().getEnabledSources()));
    }
}
