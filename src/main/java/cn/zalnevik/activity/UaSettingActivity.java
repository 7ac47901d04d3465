/*
 * Lists user agents from UserAgentDao in a ListView through RecordAdapter and lets the user add or
 * delete custom entries. onCreate sets the layout, then binds views, sets up the toolbar and
 * builds the list, in that order, since each step uses the views bound before it. Adding writes to
 * the DAO and reloads the whole list; removing deletes by the row's hash in the DAO and drops that
 * row from the in-memory list.
 */
package cn.zalnevik.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.adapter.RecordAdapter;
import cn.zalnevik.dao.UserAgentDao;
import cn.zalnevik.model.CacheKey;
import cn.zalnevik.view.dialog.EditDialog;
import cn.zalnevik.view.setting.BarView;

import java.util.List;

public class UaSettingActivity extends BaseViewActivity {
    protected ListView listView;
    private RecordAdapter adapter;
    private List<CacheKey> uaList;

    private void showAddUaDialog() {
        final EditDialog dialog = new EditDialog(this);
        dialog.setTitle(2131755799);
        dialog.showFirstHint(2131755278);
        dialog.showSecondHint(2131755279);
        dialog.setActionListener(new EditDialog.OnActionListener() {
            @Override
            public void onConfirm() {
                String val = dialog.getFirstText();
                String key = dialog.getSecondText();
                // Both fields are required; the first is the agent value and the second its key,
                // passed to addCustom in key, value order.
                if (TextUtils.isEmpty(val) || TextUtils.isEmpty(key)) return;
                UserAgentDao.getInstance().addCustom(key, val);
                // Replaces uaList, which the remove handler reads each time, so rows added here
                // can also be removed.
                uaList = UserAgentDao.getInstance().getAgents(false);
                adapter.setItems(uaList);
            }

            @Override
            public void onNegative() {

            }

            @Override
            public void onNeutral() {

            }
        });
        dialog.show();
    }

    public void bindViews() {
        toolbar = (BarView) findViewById(2131296899);
        listView = (ListView) findViewById(2131296901);
    }

    public void setupActionBar() {
        setupToolbarTitle(2131755643);
        toolbar.setFourthIcon(2131230811, new BarView.FourthClickListener() {
            @Override
            public void onClick(View view) {
                showAddUaDialog();
            }
        });
    }

    public void loadList() {
        uaList = UserAgentDao.getInstance().getAgents(false);
        adapter = new RecordAdapter(this, uaList);
        adapter.setListener(new RecordAdapter.OnRecordClickListener() {
            @Override
            public void onRemoveClick(View v) {
                // The clicked view's tag is read as the row's index into uaList.
                int keyIndex = (int) v.getTag();
                int keyCode = uaList.get(keyIndex).hash;
                UserAgentDao.getInstance().deleteCustom(keyCode);
                // keyIndex is an int, so this is List.remove by position, not by object.
                uaList.remove(keyIndex);
                adapter.setItems(uaList);
            }
        });
        listView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492896);
        bindViews();
        setupActionBar();
        loadList();
    }
}
