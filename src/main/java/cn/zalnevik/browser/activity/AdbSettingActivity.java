/*
 * Drives the ad-blocking settings screen, with switches for blocking and its notices, a rule
 * count, a menu for adding rules or opening help, and a list of stored rules grouped by a mode
 * read from AdbSettings. onCreate binds the views, then initListeners wires the toolbar and items,
 * and loadList groups the rules with buildEntries and binds them. Tapping a row's delete control
 * removes every rule in that group. Tapping the row itself opens AdbListActivity filtered to that
 * group. The mode string both picks the grouping key and is passed to AdRuleDao as the column
 * name.
 */
package cn.zalnevik.browser.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.adapter.CategoryAdapter;
import cn.zalnevik.browser.R;
import cn.zalnevik.browser.manager.AdFilterManager;
import cn.zalnevik.browser.model.PageRecord;
import cn.zalnevik.dao.AdRuleDao;
import cn.zalnevik.h.settings.AdbSettings;
import cn.zalnevik.model.HistoryItem;
import cn.zalnevik.util.IntentUtils;
import cn.zalnevik.view.dialog.EditDialog;
import cn.zalnevik.view.OptionsPopup;
import cn.zalnevik.view.setting.BarView;
import cn.zalnevik.view.setting.TvIvView;
import cn.zalnevik.view.setting.TvSwView;
import cn.zalnevik.view.setting.TvTvView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdbSettingActivity extends BaseViewActivity {

    private List<HistoryItem> entries;
    /**
     * Read once when the activity object is constructed, so a later change to the stored mode only
     * takes effect when the screen is created again.
     */
    private String mode = AdbSettings.getInstance().getAdbMode();
    private CategoryAdapter adapter;

    private TvTvView clearItem;
    private TvSwView switchItem;
    private TvSwView autoSwitch;
    private TvTvView srcItem;
    private TvIvView iconItem;
    private ListView list;

    /**
     * 更多菜单
     * @param anchor 锚点控件
     */
    private void showPopupMenu(View anchor) {
        OptionsPopup popup = new OptionsPopup(this);
        popup.setIconSet(R.array.ad_option_icons);
        popup.setLabelsAltRes(R.array.ad_options);
        popup.setOptionListener(new OptionsPopup.OptionListener() {
            @Override
            public void onItemSelected(int index) {
                // The index follows the order of R.array.ad_options: 0 opens the add-rule dialog
                // and 1 opens the help page, while any other index does nothing.
                switch (index) {
                    case 0: // 添加规则
                        showEditDialog();
                        break;
                    case 1: // 屏蔽库教程
                        IntentUtils.openShowActivity(AdbSettingActivity.this, "http://docs.example/browser/help/adb.html");
                        break;
                }
            }
        });
        popup.showAsDropDown(anchor);
    }

    /**
     * Removes every rule whose mode column equals the group's name, then removes the group row at
     * the same position so the list and the database stay in step.
     */
    private void removeEntry(int position) {
        AdRuleDao.getInstance().deleteByColumn(mode, entries.get(position).name);
        entries.remove(position);
        adapter.notifyDataSetChanged();
    }

    private void openAdbList(int position) {
        Intent intent = new Intent(this, AdbListActivity.class);
        // Mode and group name are passed as the "key" and "value" extras, which
        // AdbListActivity.loadData reads back to query the same rules.
        intent.putExtra("key", mode);
        intent.putExtra("value", entries.get(position).name);
        startActivity(intent);
    }

    private void showEditDialog() {
        final EditDialog dialog = new EditDialog(this);
        dialog.setTitle(R.string.ad_add_rule);
        dialog.showFirstHint(R.string.ad_add_rule_hint);
        dialog.setConfirmListener(new EditDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                String input = dialog.getFirstText();
                // TextUtils.isEmpty rejects only null or zero-length text, so a string of spaces
                // still reaches addRule.
                if (!TextUtils.isEmpty(input)) {
                    AdFilterManager.getInstance().addRule(input);
                }
            }
        });
        dialog.show();
    }

    private boolean isTypeMode() {
        return "type".equals(mode);
    }

    public void findViews() {
        toolbar = findViewById(R.id.adb_setting_bar);
        clearItem = findViewById(R.id.clear_item);
        switchItem = findViewById(R.id.switch_item);
        autoSwitch = findViewById(R.id.switch_auto);
        srcItem = findViewById(R.id.src_item);
        iconItem = findViewById(R.id.icon_item);
        list = findViewById(R.id.adb_setting_list);
    }

    public void initListeners() {
        setupToolbarTitle(R.string.ad_block);
        toolbar.setFourthIcon(R.drawable.ic_menu, new BarView.FourthClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(v);
            }
        });
        clearItem.setText(R.string.ad_clear);
        // Shows the count stored in AdbSettings when the screen is built; deleting groups here
        // does not update it.
        clearItem.setValue(String.valueOf(AdbSettings.getInstance().getAdbCount()));
        // Each switch starts from its stored value and writes every change straight back to
        // AdbSettings, with no separate save step.
        switchItem.setLabelAndChecked(R.string.ad_blocking, AdbSettings.getInstance().isAdbOpen());
        switchItem.setListener(new TvSwView.CheckedListener() {
            @Override
            public void onCheckedChanged(View v, boolean isChecked) {
                AdbSettings.getInstance().setAdbOpen(isChecked);
            }
        });
        autoSwitch.setLabelAndChecked(R.string.ad_auto, AdbSettings.getInstance().isAdbToast());
        autoSwitch.setListener(new TvSwView.CheckedListener() {
            @Override
            public void onCheckedChanged(View v, boolean isChecked) {
                AdbSettings.getInstance().setAdbToast(isChecked);
            }
        });
        srcItem.setText(R.string.ad_src);
        srcItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtils.launchActivity(AdbSettingActivity.this, AdbSrcActivity.class);
            }
        });
        iconItem.setTextAndIcon(R.string.ad_mode);
        iconItem.setListener(new TvIvView.Listener() {

        });
    }

    /**
     * Sets up two separate click paths. The adapter's own item listener handles the delete control
     * inside a row, and the ListView's item listener handles taps on the row as a whole.
     */
    public void loadList() {
        entries = buildEntries();
        adapter = new CategoryAdapter(this, entries);
        adapter.setLabelMap(AdFilterManager.getInstance().getRuleTypeLabels());
        adapter.setItemClickListener(new CategoryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v) {
                // The tag must hold the row position as an Integer, since it indexes entries
                // directly.
                int position = ((Integer) v.getTag()).intValue();
                removeEntry(position);
            }
        });
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openAdbList(position);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adb_setting);
        // findViews must run before initListeners and loadList, because both use the bound views.
        findViews();
        initListeners();
        loadList();
    }

    /**
     * 获取分组后的记录列表<br>
     * 根据模式确定分组的依据
     * @return 分组后的列表
     */
    public List<HistoryItem> buildEntries() {
        boolean isTypeMode = isTypeMode();
        // Holds one HistoryItem per key, which keeps that key's rule count and the newest
        // timestamp seen so far.
        Map<String, HistoryItem> map = new HashMap<>();
        for (PageRecord record : AdRuleDao.getInstance().getAllRules()) {
            // In "type" mode the grouping key is the record's title, and in any other mode it is
            // the url, so the same rules can form different groups.
            String key = isTypeMode ? record.title : record.url;
            long timestamp = record.timestamp;
            // Example: three rules with the same key at times 5, 9 and 7 give one entry with count
            // 3 and time 9.
            if (map.containsKey(key)) {
                HistoryItem item = map.get(key);
                item.count ++;
                if (timestamp > item.time) {
                    item.time = timestamp;
                }
            } else {
                map.put(key, new HistoryItem(key, 1, timestamp));
            }
        }
        List<HistoryItem> entryList = new ArrayList<>();
        for (Map.Entry<String, HistoryItem> entry : map.entrySet()) {
            entryList.add(entry.getValue());
        }
        // Sorts newest first, so a group last touched at 9 comes before one at 5. Groups with
        // equal times keep their order from the HashMap iteration, which is not fixed.
        Collections.sort(entryList, new Comparator<HistoryItem>() {
            @Override
            public int compare(HistoryItem lhs, HistoryItem rhs) {
                return lhs.time > rhs.time ? -1 : (lhs.time == rhs.time ? 0 : 1);
            }
        });
        return entryList;
    }
}
