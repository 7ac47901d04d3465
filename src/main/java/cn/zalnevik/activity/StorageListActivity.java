/*
 * Lists the stored entries that findExcludingVisited returns for the field named by the "key"
 * extra and the value in the "value" extra. A tap on an entry's remove control deletes that entry.
 * onCreate binds the views and sets the title, then loadList fills items and adapter, which
 * removeItem relies on.
 */
package cn.zalnevik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.R;
import cn.zalnevik.adapter.TagAdapter;
import cn.zalnevik.dao.StorageDao;
import cn.zalnevik.model.HostStorageItem;
import cn.zalnevik.view.setting.BarView;

import java.util.List;

/**
 * 存储数据项列表页面
 */

public class StorageListActivity extends BaseViewActivity {

    protected ListView listView;
    private List<HostStorageItem> items;
    private TagAdapter adapter;

    /**
     * position is the tag of the tapped control. The entry is deleted from storage by its host and
     * keyword, then dropped from items, and the adapter is told to redraw.
     */
    private void removeItem(int position) {
        HostStorageItem item = items.get(position);
        StorageDao.getInstance().deleteByKey(item.host, item.keyword);
        items.remove(position);
        adapter.notifyDataSetChanged();
    }

    public void bindViews() {
        toolbar = (BarView) findViewById(R.id.bar_storage_list);
        listView = (ListView) findViewById(R.id.list_storage);
    }

    public void setupViews() {
        setupToolbarTitle(R.string.setting_storage);
    }

    public void loadList() {
        Intent intent = getIntent();
        String key = intent.getStringExtra("key");
        String value = intent.getStringExtra("value");
        items = StorageDao.getInstance().findExcludingVisited(key, value);
        adapter = new TagAdapter(this, items, StorageDao.getInstance().getDefaultSettings());
        adapter.setItemClickListener(new TagAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v) {
                // The clicked view's tag is cast to Integer and taken as the row position.
                removeItem((Integer) v.getTag());
            }
        });
        listView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_storage_list);
        bindViews();
        setupViews();
        loadList();
    }

}
