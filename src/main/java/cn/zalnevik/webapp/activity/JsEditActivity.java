/*
 * Screen for creating or editing a user script, with four labelled fields (name, match, include,
 * exclude), a code editor, a switch that shows or hides the fields and a toolbar icon that saves.
 * Saving writes a WebAppInfo record, one ResourceEntry whose file URL names the code file, one
 * UrlRule per comma-separated match entry, and the code text to the cache path for that URL.
 * codeHash holds the hash of the code text at the last successful save, and finish compares
 * against it to auto-save unsaved edits. onCreate must run findViews before initViews, because
 * initViews uses the views it finds.
 */
package cn.zalnevik.webapp.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.R;
import cn.zalnevik.browser.manager.OneShotFlags;
import cn.zalnevik.dao.ResourceDao;
import cn.zalnevik.dao.ScriptDao;
import cn.zalnevik.dao.WebAppDao;
import cn.zalnevik.util.CachePaths;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.ResourceUtils;
import cn.zalnevik.util.ToastUtils;
import cn.zalnevik.view.setting.BarView;
import cn.zalnevik.view.setting.TvEtView;
import cn.zalnevik.view.setting.TvSwView;
import cn.zalnevik.webapp.model.ResourceEntry;
import cn.zalnevik.webapp.model.UrlRule;
import cn.zalnevik.webapp.model.WebAppInfo;

public class JsEditActivity extends BaseViewActivity {

    private LinearLayout container;
    private TvSwView switchView;
    private TvEtView nameView, matchView, includeView, excludeView;
    private EditText codeEdit;
    /**
     * Hash of the code text at the last successful save. It keeps its default value until a save
     * first gets past the name check.
     */
    private int codeHash;

    private WebAppInfo script;
    private ResourceEntry resource;

    private void saveScript() {
        // Runs before the name check, so the modified flag is raised even when the save is
        // refused.
        OneShotFlags.getInstance().markModified();
        String name = nameView.getValue();
        String match = matchView.getValue();
        String include = includeView.getValue();
        String exclude = excludeView.getValue();

        if (TextUtils.isEmpty(name)) {
            ToastUtils.showLong("\u811a\u672c\u540d\u79f0\u4e0d\u80fd\u4e3a\u7a7a");
            return;
        }
        // script and resource are created only on the first save. Later saves reuse the same
        // objects and their ids.
        if (script == null) script = new WebAppInfo();
        script.name = name;
        script.type = 1;
        script.match = match;
        script.description = "";
        script.include = include;
        script.remark = "";
        script.exclude = exclude;
        script.enabled = true;
        WebAppDao.getInstance().saveWebApp(script);

        // Built after saveWebApp so that it takes the id that save leaves on script.
        if (resource == null) resource = new ResourceEntry(script.id);
        resource.name = "";
        resource.url = "file:///meta_res/" + resource.createdTime + ".js";
        resource.mimeType = "text/javascript";
        resource.encoding = "utf-8";
        ResourceDao.getInstance().saveResource(resource);

        // All rules for this script are removed and then rebuilt from the current match text, so
        // entries dropped from the list do not remain.
        ScriptDao.getInstance().deleteByAppId(script.id);
        // String.split drops trailing empty strings, so "a.com,b.com," gives two rules. Spaces
        // after a comma stay part of the entry.
        String[] matches = match.split(",");
        for (String eachMatch : matches) {
            UrlRule rule = new UrlRule(script.id);
            // Rules built in one loop share a creation second, so the time is replaced with a hash
            // of the entry plus the script id. For example, entries a.com and b.com for id 5 hash
            // "a.com5" and "b.com5".
            rule.createdTime = (eachMatch + script.id).hashCode();
            rule.description = "";
            rule.name = eachMatch;
            rule.pattern = "*";
            rule.url = resource.url;
            rule.remark = "";
            ScriptDao.getInstance().saveRule(rule);
        }

        String codePath = CachePaths.cachePathFor(resource.url);
        String codeText = codeEdit.getText().toString();
        // Recorded before the file write, so finish treats this text as saved.
        codeHash = codeText.hashCode();
        FileUtils.writeTextSafe(codePath, codeText);
        ToastUtils.showShort("\u4fdd\u5b58\u6210\u529f");
    }

    private boolean warned;

    @Override
    public void finish() {
        // The auto-save below runs before super.finish. If it did not save, the screen stays open
        // once (the save's toast says why); the next back leaves without saving.
        // Save automatically when the code changed since the last save
        String codeText = codeEdit.getText().toString();
        if (codeText.hashCode() != codeHash) {
            saveScript();
            // saveScript updates codeHash only after passing the name check, so a remaining
            // mismatch here means the save was refused.
            if (codeText.hashCode() != codeHash && !warned) {
                warned = true;
                return;
            }
        }
        super.finish();
    }

    public void findViews() {
        container = findViewById(R.id.container_tv_et);
        toolbar = findViewById(R.id.toolbar);
        switchView = findViewById(R.id.view_switch);
        nameView = findViewById(R.id.view_name);
        matchView = findViewById(R.id.view_match);
        includeView = findViewById(R.id.view_include);
        excludeView = findViewById(R.id.view_exclude);
        codeEdit = findViewById(R.id.et_code);
    }

    public void initViews() {
        container.setDividerDrawable(ResourceUtils.getDefaultDrawable());
        setupToolbarTitle(R.string.js_create_or_edit);
        // Tapping the fourth toolbar icon saves without leaving the screen.
        toolbar.setFourthIcon(R.drawable.ic_arrow_forward_black_24dp, new BarView.FourthClickListener() {
            @Override
            public void onClick(View v) {
                saveScript();
            }
        });
        nameView.setLabelWithHint(R.string.js_name);
        matchView.setLabelAndHint(R.string.js_match, R.string.js_match_hint);
        includeView.setLabelWithHint(R.string.js_include);
        excludeView.setLabelWithHint(R.string.js_exclude);
        // Registered before setLabelAndChecked, which attaches the switch callback that calls this
        // listener. The initial true state does not trigger it.
        switchView.setListener(new TvSwView.CheckedListener() {
            @Override
            public void onCheckedChanged(View v, boolean isChecked) {
                int visibility = isChecked ? View.VISIBLE : View.GONE;
                nameView.setVisibility(visibility);
                matchView.setVisibility(visibility);
                includeView.setVisibility(visibility);
                excludeView.setVisibility(visibility);
            }
        });
        switchView.setLabelAndChecked(R.string.template_code, true);
    }

    public void setupExtra() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_script_edit);
        findViews();
        initViews();
        setupExtra();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
