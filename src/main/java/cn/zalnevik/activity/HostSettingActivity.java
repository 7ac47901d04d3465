/*
 * Shows and edits settings for one host, read from the "key" intent extra: the user agent choice,
 * an app-launch switch stored under "forbid_app", and counts of block entries and stored values,
 * whose rows open the matching list screens. onCreate sets the layout, then bindViews fills the
 * view fields, setupViews sets fixed labels, and loadSettings reads host and wires the listeners,
 * so each step depends on the one before it. Per-host values are written through StorageDao with
 * host as the first argument, and refreshUserAgent re-reads the shown agent after each change.
 */
package cn.zalnevik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.R;
import cn.zalnevik.browser.activity.BlockListActivity;
import cn.zalnevik.dao.BlockDao;
import cn.zalnevik.dao.StorageDao;
import cn.zalnevik.dao.UserAgentDao;
import cn.zalnevik.h.settings.BrowserSettings;
import cn.zalnevik.model.CacheKey;
import cn.zalnevik.util.IntentUtils;
import cn.zalnevik.util.ResourceUtils;
import cn.zalnevik.view.dialog.ListDialog;
import cn.zalnevik.view.setting.BarView;
import cn.zalnevik.view.setting.TvSwView;
import cn.zalnevik.view.setting.TvTvView;

import java.util.List;

/**
 * 主机专属设置页面
 *
 */

public class HostSettingActivity extends BaseViewActivity {

    private LinearLayout rootLayout;
    private TvSwView forbidAppView;
    private TvTvView agentView, blockView, infoView, storageView;
    /**
     * Host whose settings this screen edits; set in loadSettings from the "key" extra and used by
     * every listener and every opened list.
     */
    private String host;

    private void openBlockList() {
        Intent intent = new Intent(this, BlockListActivity.class);
        // BlockListActivity receives the host itself under "key".
        intent.putExtra("key", host);
        startActivity(intent);
    }

    private void openStorageList() {
        Intent intent = new Intent(this, StorageListActivity.class);
        // Here "key" names the field to filter on and "value" carries the host;
        // StorageListActivity passes this pair to findExcludingVisited.
        intent.putExtra("key", "host");
        intent.putExtra("value", host);
        startActivity(intent);
    }

    /** 刷新UA显示 */
    private void refreshUserAgent() {
        BrowserSettings settings = BrowserSettings.getInstance();
        // The stored agent key for this host is turned into a display name by UserAgentDao, and
        // the row shows that name.
        String agentKey = settings.getUserAgent(host);
        String agentName = UserAgentDao.getInstance().getAgentForHost(agentKey);
        agentView.setValue(agentName);
    }

    /** 显示UA切换对话框 */
    private void showUaDialog() {
        final List<CacheKey> agents = UserAgentDao.getInstance().getAgents(true);
        int size = agents.size();
        // One slot more than there are agents, because the last entry is a shortcut to UA
        // management. With 3 agents items has length 4: index 3 opens UaSettingActivity and
        // indexes 0 to 2 pick an agent. With no agents only the shortcut is listed.
        String[] items = new String[size + 1];
        for (int i = 0; i < size; i ++) {
            items[i] = agents.get(i).url;
        }
        // Final copy of size for the listener below to compare against.
        final int count = size;
        items[count] = getString(R.string.setting_user_agent);
        ListDialog dialog = new ListDialog(this);
        dialog.setItems(items, new ListDialog.OnItemSelectListener() {
            @Override
            public void onItemSelect(int index) {
                if (index == count) {
                    openUaSettings();
                } else {
                    // Saves the chosen agent's hash under "user_agent" for this host, then
                    // refreshes the row so the new name appears at once.
                    StorageDao.getInstance().saveInt(host, "user_agent", agents.get(index).hash);
                    refreshUserAgent();
                }
            }
        });
        dialog.show();
    }

    /** 打开UA管理页面 */
    private void openUaSettings() {
        IntentUtils.launchActivity(this, UaSettingActivity.class);
    }

    public void bindViews() {
        rootLayout = (LinearLayout) findViewById(R.id.layout_root);
        // toolbar is not declared in this class; it is the field inherited from BaseViewActivity.
        toolbar = (BarView) findViewById(R.id.view_toolbar);
        agentView = (TvTvView) findViewById(R.id.view_agent);
        forbidAppView = (TvSwView) findViewById(R.id.view_app_switch);
        blockView = (TvTvView) findViewById(R.id.view_block);
        infoView = (TvTvView) findViewById(R.id.view_info);
        storageView = (TvTvView) findViewById(R.id.view_value_storage);
    }

    public void setupViews() {
        rootLayout.setDividerDrawable(ResourceUtils.getDefaultDrawable());
        setupToolbarTitle(R.string.host_settings);
        agentView.setText(R.string.label_select_ua);
        blockView.setText(R.string.settings_block);
        infoView.setText(R.string.cookies_and_cache);
        storageView.setText(R.string.settings_storage);
    }

    public void loadSettings() {
        Intent intent = getIntent();
        // Must be read before refreshUserAgent runs and before any listener fires, since all of
        // them use host.
        host = intent.getStringExtra("key");
        refreshUserAgent();
        agentView.setListener(new TvTvView.ClickListener() {
            @Override
            public void onClick(View v) {
                showUaDialog();
            }
        });
        forbidAppView.setListener(new TvSwView.CheckedListener() {
            @Override
            public void onCheckedChanged(View buttonView, boolean isChecked) {
                // Each toggle is saved at once for this host under "forbid_app".
                StorageDao.getInstance().saveBoolean(host, "forbid_app", isChecked);
            }
        });
        boolean checked = StorageDao.getInstance().hasValue(host, "forbid_app");
        forbidAppView.setLabelAndChecked(R.string.forbid_start_app3, checked);
        blockView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBlockList();
            }
        });
        storageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStorageList();
            }
        });
        // 显示屏蔽数
        int blockCount = BlockDao.getInstance().queryByHost(host).size();
        blockView.setValue(getString(R.string.setting_host_block_count, blockCount));
        // 显示数据量
        int storageCount = StorageDao.getInstance().findExcludingVisited("host", host).size();
        storageView.setValue(getString(R.string.setting_host_block_count, storageCount));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_host);
        // setupViews and loadSettings use the fields that bindViews assigns, so bindViews must run
        // first.
        bindViews();
        setupViews();
        loadSettings();
    }

}
