/*
 * Lists the ad block rules of one host, which arrives in the "key" extra, and lets the user delete
 * or rewrite them. The list from BlockDao is the same list the DownloadAdapter shows. click and
 * showEditDialog therefore change AdFilter first, then edit that list and notify the adapter. Any
 * change sets changed, and onDestroy then reopens BlockSettingActivity with a refreshList extra so
 * it reloads its site groups.
 */
package cn.zalnevik.browser.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.R;
import cn.zalnevik.backup.AdFilter;
import cn.zalnevik.browser.adapter.DownloadAdapter;
import cn.zalnevik.dao.BlockDao;
import cn.zalnevik.model.Chapter;
import cn.zalnevik.view.dialog.EditDialog;

import java.util.List;

public class BlockListActivity extends BaseViewActivity implements DownloadAdapter.OnItemClickListener {
    private ListView blockListView;

    private List<Chapter> blockedItems;
    private DownloadAdapter adapter;
    private boolean changed = false;

    /**
     * Called by the adapter's delete control, whose tag holds the row position. The rule is
     * removed from AdFilter by title, url and index before the row is dropped.
     */
    @Override
    public void click(View view) {
        int position = (int) view.getTag();
        Chapter item = blockedItems.get(position);
        String title = item.getTitle();
        String url = item.getUrl();
        int index = item.getIndex();
        AdFilter.getInstance().removeRule(title, url, index);
        blockedItems.remove(position);
        adapter.notifyDataSetChanged();
        changed = true;
    }

    /**
     * The old rule is removed using item.getUrl() before setUrl replaces it, so that order must
     * stay. Title and index carry over unchanged into the new rule.
     */
    public void showEditDialog(final int position) {
        final Chapter item = blockedItems.get(position);
        EditDialog dialog = new EditDialog(this);
        dialog.setTitle(R.string.string_options);
        dialog.showFirstHint(R.string.string_input_rule);
        dialog.setFirstText(item.getUrl());
        dialog.setActionListener(new EditDialog.OnActionListener() {
            @Override
            public void onConfirm() {
                String title = item.getTitle();
                int index = item.getIndex();
                String url = dialog.getFirstText();
                AdFilter.getInstance().removeRule(title, item.getUrl(), index);
                AdFilter.getInstance().addRule(title, url, index);
                blockedItems.get(position).setUrl(url);
                adapter.notifyDataSetChanged();
                changed = true;
            }

            @Override
            public void onNeutral() {

            }

            @Override
            public void onNegative() {

            }
        });
        dialog.show();
    }

    public void bindViews() {
        backButton = (ImageView) findViewById(R.id.button_prev_about);
        titleView = (TextView) findViewById(2131296673);
        blockListView = (ListView) findViewById(R.id.download_list);
    }

    public void setupListeners() {
        blockListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showEditDialog(position);
            }
        });
    }

    /**
     * Needs bindViews to have run first. The adapter gets this activity as its click listener for
     * deletes.
     */
    public void loadBlockList() {
        setBackButtonTitle(R.string.string_block_list);
        String host = getIntent().getStringExtra("key");
        blockedItems = BlockDao.getInstance().queryByHost(host);
        adapter = new DownloadAdapter(this, blockedItems, this);
        blockListView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_list);
        bindViews();
        setupListeners();
        loadBlockList();
    }

    /**
     * FLAG_ACTIVITY_SINGLE_TOP lets a BlockSettingActivity already on top take the intent in
     * onNewIntent instead of a new copy being created.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (changed) {
            Intent intent = new Intent(this, BlockSettingActivity.class);
            intent.putExtra("refreshList", "");
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }
}
