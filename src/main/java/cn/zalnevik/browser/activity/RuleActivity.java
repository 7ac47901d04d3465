/*
 * Shows a list of block rules taken from the intent extra "list" and lets the user delete or edit
 * them. The same list object backs the RuleAdapter2, so each change to rules is followed by
 * notifyDataSetChanged. Deletions are also sent to BlockRuleStore. The changed flag records that
 * the list was modified, and onDestroy uses it to decide whether to start BlockActivity with a
 * "refresh" extra.
 */
package cn.zalnevik.browser.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.bean.BlockRule;
import cn.zalnevik.browser.adapter.RuleAdapter2;
import cn.zalnevik.browser.adapter.RuleClickListener;
import cn.zalnevik.manager.BlockRuleStore;
import cn.zalnevik.reader.R;
import cn.zalnevik.view.dialog.EditDialog;

import java.util.List;

public class RuleActivity extends BaseViewActivity implements RuleClickListener {

    private ListView ruleList;

    RuleAdapter2 ruleAdapter;
    List rules;
    boolean changed = false;

    static boolean setChanged(RuleActivity activity, boolean value) {
        activity.changed = true;
        return true;
    }

    @Override
    public final void onRemoveClicked(View view) {
        // The clicked view's tag holds its row position, which indexes rules directly.
        int position = (int) view.getTag();
        BlockRule rule = (BlockRule) rules.get(position);
        String name = rule.getName();
        String content = rule.getContent();
        int type = rule.getId();

        // The store deletion is keyed by name, content and the rule's id, which is passed as the
        // third argument.
        BlockRuleStore.getInstance().delete(name, content, type);

        // Removing an item shifts the later items down by one, so the adapter is notified to
        // redraw the rows against the new positions.
        rules.remove(position);
        ruleAdapter.notifyDataSetChanged();

        changed = true;
    }

    /**
     * Opens an EditDialog prefilled with the rule's current content. The confirm listener is given
     * the rule, the dialog and the position for use when the user confirms.
     */
    public final void showEditDialog(int position) {
        final BlockRule rule = (BlockRule) rules.get(position);

        EditDialog dialog = new EditDialog(this);
        dialog.setTitle(R.string.dialog_block_edit);
        dialog.setHintRes(R.string.dialog_block_rule);
        dialog.setText(rule.getContent());

        dialog.setOnConfirmListener(new RuleEditConfirmListener(this, rule, dialog, position));

        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser_activity_rule);

        backView = findViewById(R.id.rule_back);
        titleView = findViewById(R.id.rule_title);
        ruleList = findViewById(R.id.rule_list);

        ruleList.setOnItemClickListener(new RuleItemClickListener(this));

        setTitleRes(R.string.block_rule);

        // The adapter gets this same list, so removals from rules are what it shows after
        // notifyDataSetChanged.
        rules = (List<BlockRule>) getIntent().getSerializableExtra("list");
        ruleAdapter = new RuleAdapter2(this, rules, this);
        ruleList.setAdapter(ruleAdapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // BlockActivity is started only when changed is set, so a visit that altered nothing does
        // not relaunch it.
        if(changed) {
            Intent intent = new Intent(this, BlockActivity.class);
            intent.putExtra("refresh", "");
            startActivity(intent);
        }
    }
}
