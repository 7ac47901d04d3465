/*
 * Manages ad-block settings: three switches bound to BlockSettings flags and a list of hosts, each
 * grouping the stored rules for that host. loadBlockItems reads every rule from BlockRuleDao and
 * builds the sorted host list kept in blockItems, which the adapter is given. Changes either
 * rebuild that list and call setData, or remove one entry and call notifyDataSetChanged. openRules
 * sends one host's sorted rules to RuleActivity, and the back key asks about syncing when modified
 * is set.
 */
package cn.zalnevik.browser.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.bean.BlockItem;
import cn.zalnevik.bean.BlockRule;
import cn.zalnevik.browser.adapter.RuleAdapter;
import cn.zalnevik.browser.adapter.RuleClickListener;
import cn.zalnevik.manager.BlockRuleStore;
import cn.zalnevik.manager.dao.BlockRuleDao;
import cn.zalnevik.manager.settings.BlockSettings;
import cn.zalnevik.reader.R;
import cn.zalnevik.view.dialog.EditDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BlockActivity extends BaseViewActivity implements RuleClickListener {

    private Switch openSwitch;
    private Switch abpSwitch;
    private Switch toastSwitch;
    private ListView ruleList;
    private ImageView addButton;
    private ImageView syncButton;

    RuleAdapter adapter;
    List blockItems;
    /**
     * Starts false; onKeyDown reads it to decide whether leaving needs a sync prompt first.
     */
    boolean modified = false;

    static void showAddDialog(BlockActivity activity) {
        EditDialog dialog = new EditDialog(activity);
        dialog.setTitle(R.string.dialog_block_add);
        dialog.setHint(R.string.dialog_block_host);
        dialog.setOnConfirmListener(new BlockAddHostListener(activity, dialog));
        dialog.show();
    }

    static void openRules(BlockActivity activity, int position) {
        Bundle bundle = new Bundle();
        Intent intent = new Intent(activity, RuleActivity.class);
        // getRules returns a new ArrayList, which is Serializable, so the cast holds; RuleActivity
        // receives the host's rules already sorted.
        bundle.putSerializable("list", (Serializable) activity.getRules(position));
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    static void addHost(BlockActivity activity, String host) {
        // Null or empty hosts are ignored. Otherwise the rule is stored and the whole list is
        // rebuilt from the DAO, so the new host takes its sorted place instead of being appended.
        if (!TextUtils.isEmpty(host)) {
            BlockRuleStore.getInstance().addRule(null, host, 2);
            activity.blockItems = activity.loadBlockItems();
            activity.adapter.setData(activity.blockItems);
        }
    }

    final List getRules(int position) {

        // Only the map values are kept, so the position-plus-path keys play no part in the order,
        // which comes from BlockRuleComparator alone.
        HashMap<String, BlockRule> m = ((BlockItem) blockItems.get(position)).getRules();

        List rules = new ArrayList();
        Iterator it = m.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            rules.add((BlockRule) entry.getValue());
        }

        Collections.sort(rules, new BlockRuleComparator(this));

        return rules;
    }

    // Groups the stored rules by host
    final List loadBlockItems() {

        List<BlockRule> rules = BlockRuleDao.getInstance().getRules();

        HashMap<String, BlockItem> map = new HashMap<>();

        for (BlockRule item : rules) {

            String host = item.getHost();
            String path = item.getPath();
            int pos = item.getPosition();
            long ins = item.getTime();
            // The key is the position followed by the path; for example, position 3 and path
            // "/ads" give "3/ads". A later rule with the same host and key replaces the earlier
            // one in that host's map.
            String key = pos + path;

            if (map.containsKey(host)) {
                map.get(host).getRules().put(key, item);
            } else {
                HashMap<String, BlockRule> rulemap = new HashMap<>();
                rulemap.put(key, item);
                BlockItem blockItem = new BlockItem();
                blockItem.setHost(host);
                // The host's time comes from the first rule seen for that host; later rules for
                // the same host leave it unchanged.
                blockItem.setTime(ins);
                blockItem.setRules(rulemap);
                map.put(host, blockItem);
            }
        }

        List list = new ArrayList();
        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            list.add((BlockItem) entry.getValue());
        }

        // HashMap iteration order is not fixed, so this sort alone gives the list its order.
        Collections.sort(list, new BlockHostComparator(this));

        return list;
    }

    @Override
    public final void onRemoveClicked(View view) {

        // The tag must hold the row position as an Integer; pos is a primitive int, so the remove
        // below drops by index, not by value.
        int pos = (int) view.getTag();
        String host = ((BlockItem) blockItems.get(pos)).getHost();
        // The host is removed from the store first and then from the list handed to the adapter,
        // so notifyDataSetChanged is enough to refresh the rows.
        BlockRuleStore.getInstance().removeHost(host);
        blockItems.remove(pos);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser_activity_block);

        backView = findViewById(R.id.block_back);
        titleView = findViewById(R.id.block_title);
        openSwitch = findViewById(R.id.block_open);
        abpSwitch = findViewById(R.id.block_abp);
        toastSwitch = findViewById(R.id.block_toast);
        ruleList = findViewById(R.id.block_list);
        addButton = findViewById(R.id.block_add);
        syncButton = findViewById(R.id.block_sync);

        openSwitch.setOnCheckedChangeListener(new BlockOpenListener(this));
        abpSwitch.setOnCheckedChangeListener(new BlockAbpListener(this));
        toastSwitch.setOnCheckedChangeListener(new BlockToastListener(this));
        ruleList.setOnItemClickListener(new BlockItemClickListener(this));
        addButton.setOnClickListener(new BlockAddClickListener(this));
        syncButton.setOnClickListener(new BlockSyncClickListener(this));

        setHeaderTitle(R.string.setting_block);

        // The three switches already have listeners, so each setChecked that changes a switch's
        // state also calls its listener.
        openSwitch.setChecked(BlockSettings.getInstance().isBlockEnabled());
        abpSwitch.setChecked(BlockSettings.getInstance().isAbpEnabled());
        toastSwitch.setChecked(BlockSettings.getInstance().isToastEnabled());
        blockItems = loadBlockItems();
        adapter = new RuleAdapter(this, blockItems, this);
        ruleList.setAdapter(adapter);
    }

    // On back, asks to sync first when the rules were modified
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean result = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // With modified set, back opens a sync dialog and leaves any further step to its
            // confirm listener; otherwise the activity finishes at once. Back is always reported
            // as handled, and every other key returns false.
            if (modified) {
                EditDialog dialog = new EditDialog(this);
                dialog.setTitle(R.string.dialog_filter_sync);
                dialog.setOnConfirmListener(new BlockSyncConfirmListener(this));
                dialog.show();

            } else {
                finish();
            }

            result = true;
        }

        return result;
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        // Any non-null refreshList extra triggers a full reload; the value itself is not read.
        if (intent.getStringExtra("refreshList") != null) {
            blockItems = loadBlockItems();
            adapter.setData(blockItems);

        }
    }
}
