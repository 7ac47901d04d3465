/*
 * Summarizes stored entries grouped either by host or by keyword, one row per group with its entry
 * count and latest time, newest first. type holds the grouping: loadList sets it from the intent,
 * the toolbar's fourth icon flips it through toggleType, and loadItems, removeItem and openList
 * all read it. Tapping a row opens StorageListActivity filtered by that group, and a row's remove
 * control deletes the whole group from storage.
 */
package cn.zalnevik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.R;
import cn.zalnevik.adapter.CategoryAdapter;
import cn.zalnevik.dao.StorageDao;
import cn.zalnevik.model.HistoryItem;
import cn.zalnevik.model.HostStorageItem;
import cn.zalnevik.view.setting.BarView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 存储数据管理
 *
 */

public class StorageSettingActivity extends BaseViewActivity {

    private ListView listView;
    private List<HistoryItem> items;
    private CategoryAdapter adapter;
    /**
     * Grouping field, "host" or "keyword"; it is also passed on as the filter key for deletions
     * and for StorageListActivity.
     */
    private String type = "host";

    private void removeItem(int position) {
        // Deletes the group's stored entries by passing the current grouping and the group's name
        // to deleteWhere, then drops the row.
        StorageDao.getInstance().deleteWhere(type, items.get(position).name);
        items.remove(position);
        adapter.notifyDataSetChanged();
    }

    private void openList(int position) {
        Intent intent = new Intent(this, StorageListActivity.class);
        // For example, with type "host" and a row named after a host, the opened list shows that
        // host's entries.
        intent.putExtra("key", type);
        intent.putExtra("value", items.get(position).name);
        startActivity(intent);
    }

    /** 切换显示类型 */
    private void toggleType() {
        // Any value other than "host" switches to "host", so an unusual "key" extra is replaced on
        // the first toggle.
        if ("host".equals(type)) {
            type = "keyword";
        } else {
            type = "host";
        }
        // items is replaced as well, so removeItem and openList index the list that is now shown.
        items = loadItems();
        adapter.setItems(items);
    }

    public void bindViews() {
        toolbar = (BarView) findViewById(R.id.bar_storage_setting);
        listView = (ListView) findViewById(R.id.list_block);
    }

    public void setupViews() {
        setupToolbarTitle(R.string.storage_manager);
        toolbar.setFourthIcon(R.drawable.ic_turn, new BarView.FourthClickListener() {
            @Override
            public void onClick(View v) {
                toggleType();
            }
        });
    }

    public void loadList() {
        Intent intent = getIntent();
        // The intent's "key" extra replaces the "host" default. If the extra is absent, type is
        // "keyword" and loadItems groups by storage key.
        type = intent.getStringExtra("key");
        if (type == null) {
            type = "keyword";
        }
        items = loadItems();
        adapter = new CategoryAdapter(this, items);
        adapter.setLabelMap(StorageDao.getInstance().getDefaultSettings());
        adapter.setItemClickListener(new CategoryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v) {
                removeItem((Integer) v.getTag());
            }
        });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openList(position);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_storage_summary);
        bindViews();
        setupViews();
        loadList();
    }

    /** 加载存储数据列表 */
    public List<HistoryItem> loadItems() {
        // 加载全部数据
        boolean storeHost = "host".equals(type);
        // Reads every stored entry; grouping is done in memory.
        List<HostStorageItem> storageItems = StorageDao.getInstance().loadAll();
        Map<String, HistoryItem> map = new HashMap<>();
        String item;
        for (HostStorageItem storageItem : storageItems) {
            // keyword must not be null here, since startsWith is called on it.
            if ("visited".equals(storageItem.keyword) || storageItem.keyword.startsWith("guide")) {
                // 跳过访问记录和 guide 开头的数据
                continue;
            }
            // Group key is the entry's host or its keyword, fixed for the whole loop by storeHost.
            item = storeHost ? storageItem.host : storageItem.keyword;
            long time = storageItem.time;
            // Example: two entries for one host with times 100 and 250 become one HistoryItem with
            // count 2 and time 250.
            if (map.containsKey(item)) {
                HistoryItem oldItem = map.get(item);
                oldItem.count ++;
                if (time > oldItem.time) {
                    oldItem.time = time;
                }
            } else {
                map.put(item, new HistoryItem(item, 1, time));
            }
        }
        List<HistoryItem> values = new ArrayList<>();
        for (Map.Entry<String, HistoryItem> entry : map.entrySet()) {
            values.add(entry.getValue());
        }
        // 以上次访问时间排序
        Collections.sort(values, new Comparator<HistoryItem>() {
            @Override
            public int compare(HistoryItem lhs, HistoryItem rhs) {
                // Compares rather than subtracts, so large long times cannot overflow; larger
                // times sort first. Equal times keep the HashMap's iteration order, which is
                // unspecified.
                return (lhs.time > rhs.time) ? -1 : ((lhs.time == rhs.time) ? 0 : 1);
            }
        });
        return values;
    }

}
