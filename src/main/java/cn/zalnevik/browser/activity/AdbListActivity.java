/*
 * Shows the ad-blocking rules that belong to one group chosen in AdbSettingActivity and lets the
 * user delete them one at a time. onCreate binds the toolbar and list, sets the title, then runs
 * loadData. loadData reads the filter from the intent, queries AdRuleDao and binds the result
 * through a HistoryAdapter whose click listener calls removeItem.
 */
package cn.zalnevik.browser.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.browser.R;
import cn.zalnevik.browser.adapter.HistoryAdapter;
import cn.zalnevik.browser.manager.AdFilterManager;
import cn.zalnevik.browser.model.PageRecord;
import cn.zalnevik.dao.AdRuleDao;

import java.util.List;

public class AdbListActivity extends BaseViewActivity {

    private HistoryAdapter adapter;
    private List<PageRecord> items;

    protected ListView list;

    /**
     * Deletes from the database by the record's directory field first, then drops the row from
     * items and notifies the adapter so the list redraws without it.
     */
    private void removeItem(int position) {
        PageRecord item = items.get(position);
        AdRuleDao.getInstance().deleteByRule(item.directory);
        items.remove(position);
        adapter.notifyDataSetChanged();
    }

    public void findViews() {
        toolbar = findViewById(R.id.adb_list_bar);
        list = findViewById(R.id.adb_list_view);
    }

    public void setupTitle() {
        setupToolbarTitle(R.string.ad_list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_list);
        findViews();
        setupTitle();
        loadData();
    }

    public void loadData() {
        Intent intent = getIntent();
        // Both extras are set by AdbSettingActivity.openAdbList: "key" names the column to filter
        // on and "value" is the group to match.
        String column = intent.getStringExtra("key");
        String value = intent.getStringExtra("value");
        items = AdRuleDao.getInstance().queryByColumn(column, value);
        adapter = new HistoryAdapter(this, items, AdFilterManager.getInstance().getRuleTypeLabels());
        adapter.setListener(new HistoryAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View v) {
                // The clicked view's tag must hold the row position as an Integer, because it is
                // used directly as the index into items.
                removeItem(((Integer) v.getTag()).intValue());
            }
        });
        list.setAdapter(adapter);
    }
}
