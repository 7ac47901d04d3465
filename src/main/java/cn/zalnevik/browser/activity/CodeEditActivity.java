/*
 * Edits a text file in the app's cache, chosen by the "key" intent extra, in one EditText, and
 * writes it back when the save icon is tapped. onCreate binds the views, installs the save icon
 * and loads the file, in that order. saveHashCode holds the hash of the text last loaded or saved.
 * onDestroy compares it with the editor's current text and saves again only when they differ.
 */
package cn.zalnevik.browser.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.R;
import cn.zalnevik.util.CachePaths;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.ResourceUtils;
import cn.zalnevik.util.ToastUtils;
import cn.zalnevik.view.setting.BarView;

public class CodeEditActivity extends BaseViewActivity {

    private LinearLayout contentLayout;
    private EditText codeEditor;

    private String filePath;

    /**
     * Hash of the text last loaded or written; if the editor's hash differs from it when the
     * screen is destroyed, the text counts as unsaved.
     */
    private int saveHashCode;

    private void saveContent() {
        String content = codeEditor.getText().toString();
        // Recorded before writing, so a later onDestroy treats this exact text as already saved.
        saveHashCode = content.hashCode();
        //保存
        FileUtils.writeTextSafe(filePath, content);
        ToastUtils.showShort("保存成功");
    }

    public void findViews() {
        contentLayout = findViewById(R.id.code_edit_layout);
        toolbar = findViewById(R.id.code_edit_toolbar);
        codeEditor = findViewById(R.id.code_editor);
    }

    public void setupViews() {
        contentLayout.setDividerDrawable(ResourceUtils.getDefaultDrawable());
        setupToolbarTitle(R.string.home_setting_code);
        toolbar.setFourthIcon(R.mipmap.ic_save, new BarView.FourthClickListener() {
            @Override
            public void onClick(View v) {
                saveContent();
            }
        });

    }

    public void loadContent() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        String key = intent.getStringExtra("key");
        if (key == null) {
            return;
        }
        boolean isNew;
        // The key only names the cache file; the same key always maps to the same path.
        filePath = CachePaths.cachePathFor(key);
        isNew = !FileUtils.fileExists(filePath);
        //不存在的非html文件不加载内容
        boolean donotReadFile = isNew && !key.endsWith(".html");
        if (!donotReadFile) {
            String content;
            if (isNew) {
                content = FileUtils.readRawText(R.raw.empty_background);
            } else {
                content = FileUtils.readTextFile(filePath);
            }
            if (content != null) {
                // Hashing the loaded text means that opening and closing the screen without edits
                // writes nothing.
                saveHashCode = content.hashCode();
            }
            codeEditor.setText(content);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_edit);
        findViews();
        setupViews();
        loadContent();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        int currentHashCode = codeEditor.getText().toString().hashCode();
        if (currentHashCode != saveHashCode) {
            saveContent();
        }
    }
}
