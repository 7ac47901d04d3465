/*
 * Lets the user create or edit an addon through three text fields: name, host and content.
 * onCreate fills the fields from an Addon passed in the intent extra "addon", or starts from a new
 * Addon when there is none. The static saveAddon copies the fields back into that same Addon,
 * stores it through AddonStore and asks BrowserController to reload addons. saveAddon reads the
 * addon field, which is set only in onCreate, so it needs onCreate to have run first.
 */
package cn.zalnevik.browser.activity;

import android.os.Bundle;
import android.support.design.b.a_2;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.ImageView;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.bean.Addon;
import cn.zalnevik.bean.config.AppSettings;
import cn.zalnevik.browser.control.BrowserController;
import cn.zalnevik.manager.AddonStore;
import cn.zalnevik.reader.R;
import cn.zalnevik.util.ThemeUtils;

import java.io.Serializable;

public class EditActivity extends BaseViewActivity {

    private ImageView editSaveButton;

    EditText nameInput;
    EditText hostInput;
    EditText contentInput;
    /**
     * The addon being edited: the one from the intent or a new instance. saveAddon changes it in
     * place.
     */
    Addon addon;

    /**
     * Reads all three fields first, but writes to the addon only when both name and content are
     * non-empty, and host may be empty. A save sets all five properties, writes the addon to
     * AddonStore and then reloads addons. A refused save leaves the addon untouched and passes the
     * failure string resource to a_2.c.
     */
    static void saveAddon(EditActivity activity) {
        String name = activity.nameInput.getText().toString();
        String host = activity.hostInput.getText().toString();
        String content = activity.contentInput.getText().toString();
        // A type of 0 counts as unset: an addon with type 0 is saved with type 1, while one with
        // type 3 keeps 3.
        int type = activity.addon.getType() == 0 ? 1 : activity.addon.getType();
        // a new addon takes its id from its name
        int id = activity.addon.getId() == 0 ? Math.abs(name.hashCode()) : activity.addon.getId();
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(content)) {
            activity.addon.setId(id);
            activity.addon.setName(name);
            activity.addon.setHost(host);
            activity.addon.setType(type);
            activity.addon.setContent(content);
            AddonStore.getInstance().save(activity.addon);
            BrowserController.getInstance().reloadAddons();
            a_2.c(R.string.toast_edit_success);
        } else {
            a_2.c(R.string.toast_edit_fail);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser_activity_edit);

        backView = findViewById(R.id.edit_back);
        titleView = findViewById(R.id.edit_title);

        editSaveButton = findViewById(R.id.edit_save);
        nameInput = findViewById(R.id.edit_name);
        hostInput = findViewById(R.id.edit_host);
        contentInput = findViewById(R.id.edit_content);

        editSaveButton.setOnClickListener(new EditSaveClickListener(this));

        setTitleRes(R.string.addon_edit);

        editSaveButton.setColorFilter(ThemeUtils.getTintColor(AppSettings.getThemeColor()));

        // With an extra, the fields are prefilled and later saves update that object. Without one,
        // the id and type of the new Addon are filled in by saveAddon.
        Serializable serializable = getIntent().getSerializableExtra("addon");
        if(serializable != null) {
            addon = (Addon) serializable;
            nameInput.setText(addon.getName());
            hostInput.setText(addon.getHost());
            contentInput.setText(addon.getContent());
        } else {
            addon = new Addon();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
