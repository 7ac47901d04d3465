/*
 * Shows the ad filter screen. Three switches write straight into FilterSettings, a count row shows
 * the filter count, and a list shows blocked rules grouped by site. loadSiteGroups rebuilds the
 * groups from BlockDao whenever a site is added or onNewIntent brings a refreshList extra from
 * BlockListActivity. The changed flag is set when the clear button starts ClearBlocksTask and
 * reset when the task finishes. While it is set, leaving through goBack or the back key asks for
 * confirmation first.
 */
package cn.zalnevik.browser.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.R;
import cn.zalnevik.backup.AdFilter;
import cn.zalnevik.browser.adapter.RecordAdapter;
import cn.zalnevik.dao.BlockDao;
import cn.zalnevik.h.settings.FilterSettings;
import cn.zalnevik.model.BookRecord;
import cn.zalnevik.model.Chapter;
import cn.zalnevik.util.ToastUtils;
import cn.zalnevik.view.dialog.EditDialog;
import cn.zalnevik.view.setting.TvTvView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlockSettingActivity extends BaseViewActivity implements RecordAdapter.RecordClickListener {
    private Switch imageBlockSwitch;
    private Switch popupBlockSwitch;
    private Switch scriptBlockSwitch;
    private TvTvView countView;
    private ImageView addButton;
    private ImageView clearButton;
    private ListView siteListView;

    private List<BookRecord> siteGroups;
    private RecordAdapter adapter;
    private boolean changed = false;

    /**
     * Empty input is ignored. Otherwise the host is added and the whole group list is rebuilt from
     * BlockDao rather than appended to.
     */
    private void addBlockedSite(String siteUrl) {
        if (!TextUtils.isEmpty(siteUrl)) {
            AdFilter.getInstance().addGlobalHost(siteUrl);
            siteGroups = loadSiteGroups();
            adapter.setRecords(siteGroups);
        }
    }

    /**
     * Only the presence of refreshList matters; BlockListActivity sends it with an empty value.
     */
    private void refreshFromIntent(Intent intent) {
        String value = intent.getStringExtra("refreshList");
        if (value != null) {
            siteGroups = loadSiteGroups();
            adapter.setRecords(siteGroups);
        }
    }

    /**
     * Passes the group name as the "key" extra that BlockListActivity queries rules by.
     */
    private void openSiteDetail(int position) {
        Intent intent = new Intent(this, BlockListActivity.class);
        intent.putExtra("key", siteGroups.get(position).getName());
        startActivity(intent);
    }

    private void showAddSiteDialog() {
        EditDialog hostDialog = new EditDialog(this);
        hostDialog.setTitle(R.string.string_add_ad_filter);
        hostDialog.showFirstHint(2131755181);
        hostDialog.setActionListener(new EditDialog.OnActionListener() {
            @Override
            public void onConfirm() {
                addBlockedSite(hostDialog.getFirstText());
            }

            @Override
            public void onNeutral() {

            }

            @Override
            public void onNegative() {

            }
        });
        hostDialog.show();
    }

    /**
     * Confirming finishes the activity even while ClearBlocksTask is still running. The neutral
     * and negative handlers do nothing.
     */
    private void showExitConfirmDialog() {
        EditDialog dialog = new EditDialog(this);
        dialog.setTitle(R.string.string_refresh_title);
        dialog.showMessage(R.string.string_refresh_message);
        dialog.setActionListener(new EditDialog.OnActionListener() {
            @Override
            public void onConfirm() {
                finish();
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

    // groups the rules by site and sorts the groups newest first
    private List<BookRecord> loadSiteGroups() {
        List<Chapter> adRules = BlockDao.getInstance().getAllBlocks();
        HashMap<String, BookRecord> groups = new HashMap<>();
        for (Chapter rule : adRules) {
            String title = rule.getTitle();
            String url = rule.getUrl();
            int index = rule.getIndex();
            long time = rule.getSize();
            // Inside a group, rules are keyed by index followed by url. For example, index 2 and
            // url ads.js give "2ads.js", so a repeated pair overwrites the earlier rule.
            String key = index + url;
            if (groups.containsKey(title)) {
                groups.get(title).getChapters().put(key, rule);
            } else {
                HashMap<String, Chapter> urls = new HashMap<>();
                urls.put(key, rule);
                BookRecord record = new BookRecord();
                record.setName(title);
                // A group's time is taken from the first rule with that title in getAllBlocks
                // order, read through getSize.
                record.setTime(time);
                record.setChapters(urls);
                groups.put(title, record);
            }
        }
        List<BookRecord> records = new ArrayList<>();
        for (Map.Entry<String, BookRecord> entry : groups.entrySet()) {
            BookRecord value = entry.getValue();
            records.add(value);
        }
        Collections.sort(records, new Comparator<BookRecord>() {
            @Override
            public int compare(BookRecord lhs, BookRecord rhs) {
                // Larger times sort first, and equal times compare as 0, so the newest group heads
                // the list.
                return lhs.getTime() > rhs.getTime() ? -1 :
                        (lhs.getTime() == rhs.getTime() ? 0 : 1);
            }
        });
        return records;
    }

    /**
     * Called by the adapter's delete control, whose tag is the group position. All rules of that
     * site are cleared and the group is dropped from the shared list without setting changed.
     */
    @Override
    public void click(View view) {
        String site = siteGroups.get((int) view.getTag()).getName();
        AdFilter.getInstance().clearRules(site);
        siteGroups.remove((int) view.getTag());
        adapter.notifyDataSetChanged();
    }

    /**
     * Same rule as the back key: confirm while ClearBlocksTask is pending, otherwise finish at
     * once.
     */
    @Override
    protected void goBack() {
        if (changed) {
            showExitConfirmDialog();
        } else {
            finish();
        }
    }

    public void bindViews() {
        backButton = (ImageView) findViewById(R.id.button_back);
        titleView = (TextView) findViewById(R.id.title_filter);
        countView = (TvTvView) findViewById(R.id.view_count);
        imageBlockSwitch = (Switch) findViewById(R.id.switch_image);
        popupBlockSwitch = (Switch) findViewById(R.id.switch_popup);
        scriptBlockSwitch = (Switch) findViewById(R.id.switch_script);
        siteListView = (ListView) findViewById(R.id.list_site);
        addButton = (ImageView) findViewById(R.id.button_add);
        clearButton = (ImageView) findViewById(R.id.button_clear);
    }

    /**
     * The listeners are registered before initSettings sets the switch states, so those setChecked
     * calls can fire them and write the loaded values back.
     */
    public void setupListeners() {
        countView.setText(R.string.string_filter_count);
        imageBlockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                FilterSettings.getInstance().setFilterOpen(isChecked);
            }
        });
        popupBlockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                FilterSettings.getInstance().setFilterAbp(isChecked);
            }
        });
        scriptBlockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                FilterSettings.getInstance().setFilterToast(isChecked);
            }
        });
        siteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openSiteDetail(position);
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddSiteDialog();
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap while the task runs does nothing, because changed is already true.
                if (!changed) {
                    new ClearBlocksTask()
                            .execute();
                    changed = true;
                }
            }
        });
    }

    /**
     * Formats the filter count into a string resource for the count row, then loads the grouped
     * sites into a RecordAdapter that calls back into click.
     */
    public void initSettings() {
        setBackButtonTitle(R.string.settings_block);
        countView.setValue(getString(2131755095,
                FilterSettings.getInstance().getFilterCount()));
        imageBlockSwitch.setChecked(FilterSettings.getInstance().isFilterOpen());
        popupBlockSwitch.setChecked(FilterSettings.getInstance().isFilterAbp());
        scriptBlockSwitch.setChecked(FilterSettings.getInstance().isFilterToast());
        siteGroups = loadSiteGroups();
        adapter = new RecordAdapter(this, siteGroups, this);
        siteListView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_filter);
        bindViews();
        setupListeners();
        initSettings();
    }

    /**
     * The back key is always consumed here. Other keys return false without reaching super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (changed) {
                showExitConfirmDialog();
            } else {
                finish();
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        refreshFromIntent(intent);
    }

    /**
     * downloadEasyList runs on the background thread. onPostExecute then clears changed and shows
     * a success toast on the main thread.
     */
    private class ClearBlocksTask extends AsyncTask<Void, Void, Void> {
        protected Void clearAllBlocks(Void... voids) {
            AdFilter.getInstance().downloadEasyList();
            return null;
        }

        protected void onClearDone(Void result) {
            changed = false;
            ToastUtils.showLong(R.string.string_download_success);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return clearAllBlocks(voids);
        }

        @Override
        protected void onPostExecute(Void result) {
            onClearDone(result);
        }
    }
}
