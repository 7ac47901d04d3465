package cn.zalnevik.activity.browser;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.b.a_2;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.adapter.AddonAdapter;
import cn.zalnevik.adapter.AddonItemListener;
import cn.zalnevik.bean.Addon;
import cn.zalnevik.bean.settings.AppSettings;
import cn.zalnevik.browser.activity.EditActivity;
import cn.zalnevik.browser.state.BrowserState;
import cn.zalnevik.constant.Paths;
import cn.zalnevik.helper.ShareHelper;
import cn.zalnevik.manager.AddonManager;
import cn.zalnevik.manager.dao.AddonDao;
import cn.zalnevik.reader.R;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.ThemeUtils;
import cn.zalnevik.view.MenuPopup;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddonActivity extends BaseViewActivity implements AddonItemListener {

    private ImageView addButton;
    private ImageView moreButton;
    private ListView addonList;

    AddonAdapter adapter;
    List addons;
    // Maps an addon id to its position in the list
    HashMap addonIndexMap = new HashMap<>();

    /**
     * Returns the localized prefix, then a javascript: URL that passes the addon JSON to
     * meta.putScript and alerts the outcome. toJsonString has already turned every double quote
     * into a single quote, so the JSON can sit inside the double-quoted argument here.
     */
    private String buildShareText(Addon addon) {

        String format = getString(R.string.addon_share_text);
        String code = toJsonString(addon);

        return String.format("%1$s\njavascript:(" +
                "function(){" +
                "var result=meta.putScript(\"%2$s\");" +
                "alert(result?'success':'failed');" +
                "})()", format, code);
    }

    static void openEditor(AddonActivity activity) {
        activity.startActivity(new Intent(activity, EditActivity.class));
    }

    static void showMoreMenu(AddonActivity activity, View view) {
        MenuPopup popup = new MenuPopup(activity);
        popup.setCheckable(false);
        popup.setIcons(R.array.more_addon_icon);
        popup.setItems(R.array.more_addon_text);
        popup.setOnItemClickListener(new MoreMenuListener(activity));
        popup.showAsDropDown(view);
    }

    static void showAddonMenu(AddonActivity activity, View view, int index) {
        // The addon is taken out now, so the menu keeps acting on this object even if the list is
        // reloaded while the menu is open.
        Addon addon = (Addon) activity.addons.get(index);
        MenuPopup popup = new MenuPopup(activity);
        popup.setCheckable(false);
        popup.setItems(R.array.addon_text);
        popup.setOnItemClickListener(new AddonMenuListener(activity, addon));
        popup.showAt(view);
    }

    static void editAddon(AddonActivity activity, Addon addon) {
        Intent intent = new Intent(activity, EditActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("addon", addon);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    /**
     * Writes the addon fields as JSON and swaps every double quote for a single quote, so the text
     * fits inside a double-quoted script literal. If building the JSON throws, the result is "".
     */
    private static String toJsonString(Addon addon) {

        String result = "";
        try {
            JSONObject builder = new JSONObject();

            builder.put("id", addon.getId());
            builder.put("version", addon.getVersion());
            builder.put("minapi", addon.getMinApi());
            builder.put("host", addon.getHost());
            builder.put("name", addon.getName());
            builder.put("info", addon.getInfo());

            // The script body is Base64-encoded, so its own quotes never reach the quote swap
            // below. getBytes() uses the platform default charset.
            byte[] dec = Base64.encode(addon.getCode().getBytes(), Base64.DEFAULT);
            String code = new String(dec);
            builder.put("code", code);

            result = builder.toString().replace("'", "\\\\u0027").replace("\"", "'");

        } catch (JSONException e) {

        }
        return result;
    }

    static void copyAddon(AddonActivity activity, Addon addon) {
        a_2.g(activity.buildShareText(addon));
    }

    static void shareAddon(AddonActivity activity, Addon addon) {
        new ShareHelper(activity).share(activity.buildShareText(addon));
    }

    /**
     * This does the same load as onCreate, but it reuses the adapter that onCreate created, so it
     * must not run before onCreate. Ids already in the map are overwritten with their new
     * positions.
     */
    private void reloadAddons() {

        addons = AddonDao.getInstance().getAddons();
        for (int i = 0; i < addons.size(); i++) {
            addonIndexMap.put(((Addon) addons.get(i)).getId(), i);
        }
        adapter.setData(addons);
        new AddonUpdateTask(this, (byte) 0).execute(new Void[0]);
    }

    // Writes the addon as an HTML page that imports it when opened
    static void exportAddon(AddonActivity activity, Addon addon) {
        String code = toJsonString(addon);
        if (code != null) {
            String text = activity.getString(R.string.addon_output_text);
            String path = Paths.BACKUP_DIR + "/" + activity.getString(R.string.mode_addon) + addon.getName() + ".html";
            FileUtils.write(path,
                    String.format("<html><meta name='viewport' content='width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no'><head><title>Import Script</title></head><body><p>%1$s</p><script>var result=meta.putScript(\"%2$s\");alert(result?'success':'failed');</script></body></html>",
                            text, code), false);
            a_2.j(String.format(activity.getString(R.string.toast_backup), path));
        }
    }

    // Installs, updates, enables or disables the addon depending on its state
    @Override
    public final void toggleAddon(int index) {

        Addon addon = (Addon) addons.get(index);
        // Not installed: install it, enabled. Enabled with a pending update: reinstall and stay
        // enabled. Enabled with no update: disable. Disabled: enable. Only the enable and disable
        // branches call AddonDao.update directly.
        if (addon.isInstalled()) {
            if (addon.isEnabled()) {
                if (addon.hasUpdate()) {
                    addon.setHasUpdate(false);
                    AddonManager.getInstance().install(addon);
                } else {
                    addon.setEnabled(false);
                    AddonDao.getInstance().update(addon);
                    AddonManager.getInstance().disable(addon.getId());
                }
            } else {
                addon.setEnabled(true);
                AddonDao.getInstance().update(addon);
                AddonManager.getInstance().enable(addon);
            }
        } else {
            addon.setInstalled(true);
            addon.setEnabled(true);
            addon.setHasUpdate(false);
            AddonManager.getInstance().install(addon);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.browser_activity_addon);
        backView = findViewById(R.id.addon_back);
        titleView = findViewById(R.id.addon_title);
        addButton = findViewById(R.id.addon_add);
        moreButton = findViewById(R.id.addon_more);
        addonList = findViewById(R.id.addon_list);

        addButton.setColorFilter(ThemeUtils.getColor(AppSettings.getIconColor()));
        addButton.setOnClickListener(new AddClickListener(this));

        moreButton.setColorFilter(ThemeUtils.getColor(AppSettings.getIconColor()));
        moreButton.setOnClickListener(new MoreClickListener(this));

        addonList.setOnItemClickListener(new AddonItemClickListener(this));
        addonList.setOnItemLongClickListener(new AddonItemLongClickListener(this));

        setHeaderTitle(R.string.setting_addon);

        // The adapter is built here from this list. That is why reloadAddons, which calls
        // adapter.setData, has to come after this point.
        addons = AddonDao.getInstance().getAddons();
        for (int i = 0; i < addons.size(); i++) {
            addonIndexMap.put(((Addon) addons.get(i)).getId(), i);
        }
        adapter = new AddonAdapter(this, addons, this);
        addonList.setAdapter(adapter);
        new AddonUpdateTask(this, (byte) 0).execute(new Void[0]);
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        reloadAddons();
    }

    @Override
    public void onResume() {

        super.onResume();
        // The list reloads only when the shared browser state reports a change to addons.
        if (BrowserState.getInstance().isAddonChanged() && addons != null) {
            reloadAddons();
        }
    }
}
