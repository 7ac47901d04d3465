/*
 * Shows the stored web-app plugins in a list where each one can be opened, toggled, edited, backed
 * up, shared, uploaded or deleted, with a toolbar menu for import and bulk disable. onCreate
 * builds the views, the toolbar and then the list; initList loads every plugin from WebAppDao and
 * immediately starts a background update check. The webApps list is shared by the adapter, both
 * menus and the tasks. CheckUpdateTask flags entries and records the server's newer versions in
 * pendingUpdates, which the adapter's onDelete callback later reads to build the upgrade download.
 * Importing a file, or returning while the reload flag is set, replaces webApps from the DAO.
 */
package cn.zalnevik.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.zalnevik.App;
import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.R;
import cn.zalnevik.backup.BackupManager;
import cn.zalnevik.dao.WebAppDao;
import cn.zalnevik.browser.adapter.SiteListAdapter;
import cn.zalnevik.browser.manager.OneShotFlags;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.helper.ShareHelper;
import cn.zalnevik.helper.WebAppUploader;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.IntentUtils;
import cn.zalnevik.util.ToastUtils;
import cn.zalnevik.view.OptionsPopup;
import cn.zalnevik.view.dialog.EditDialog;
import cn.zalnevik.view.setting.BarView;
import cn.zalnevik.webapp.activity.JsEditActivity;
import cn.zalnevik.webapp.activity.WebAppEditActivity;
import cn.zalnevik.webapp.model.WebAppInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAppActivity extends BaseViewActivity implements SiteListAdapter.OnDeleteListener {
    private ListView listView;
    private SiteListAdapter adapter;
    private List<WebAppInfo> webApps;
    /**
     * Server-reported newer versions keyed by plugin id, filled by CheckUpdateTask.onPostExecute
     * and read by onDelete; entries are only ever added here, so a later check overwrites an id's
     * entry instead of clearing it.
     */
    private final Map<Integer, WebAppInfo> pendingUpdates = new HashMap<>();

    /**
     * The switch dispatches on the popup position: 0 opens the JS editor, 1 opens the plugin
     * editor with no id extra, 2 starts a file import, 4 disables all non-system plugins and 5
     * opens the plugin site.
     */
    private void showMenu(View view) {
        OptionsPopup popup = new OptionsPopup(this);
        popup.setIconSet(R.array.option_webapp_icons);
        popup.setLabelsAltRes(R.array.option_webapp_labels);
        popup.setOptionListener(new OptionsPopup.OptionListener() {
            @Override
            public void onItemSelected(int position) {
                switch (position) {
                    case 0:
                        Intent jsIntent = new Intent(WebAppActivity.this, JsEditActivity.class);
                        WebAppActivity.this.startActivity(jsIntent);
                        break;
                    case 1:
                        Intent editIntent = new Intent(WebAppActivity.this, WebAppEditActivity.class);
                        WebAppActivity.this.startActivity(editIntent);
                        break;
                    case 2:
                        WebAppActivity.this.pickFile();
                        break;
                    case 3:
                        ToastUtils.showLong("正在开发中");
                        break;
                    case 4:
                        // Only the disable direction is reachable from this menu.
                        WebAppActivity.this.setAllChecked(false);
                        break;
                    case 5:
                        IntentUtils.openInBrowser(WebAppActivity.this, "http://plugins.example/webapp/index.html");
                        break;
                }
            }
        });
        popup.showAsDropDown(view);
    }

    /**
     * The position is captured when the menu opens and looked up in webApps only when an option is
     * picked, so it must still point at the same plugin at that moment.
     */
    private void showItemMenu(View view, final int position) {
        OptionsPopup popup = new OptionsPopup(this);
        popup.setLabelsAltRes(R.array.option_item_webapp_labels);
        popup.setOptionListener(new OptionsPopup.OptionListener() {
            @Override
            public void onItemSelected(int option) {
                WebAppInfo webApp = webApps.get(position);
                switch (option) {
                    case 0: {
                        String detailUrl = "http://plugins.example/webapp/details.html?id=" + webApp.id;
                        IntentUtils.openInBrowser(WebAppActivity.this, detailUrl);
                        break;
                    }
                    case 1: {
                        Intent intent = new Intent(WebAppActivity.this, WebAppEditActivity.class);
                        // The "key" extra carries the plugin id so the editor works on this
                        // plugin; the toolbar menu starts the same editor without it.
                        intent.putExtra("key", webApp.id);
                        WebAppActivity.this.startActivity(intent);
                        break;
                    }
                    case 2:
                        WebAppActivity.this.showUploadConfirm(webApp);
                        break;
                    case 3: {
                        // The backup path is name-version.wa inside the backup directory, so a
                        // plugin named reader at version 3 goes to reader-3.wa, and backing up the
                        // same version again writes the same path.
                        String writeTo = StoragePaths.backupDir + "/" + webApp.name + "-" + webApp.version + ".wa";
                        String backupJson = BackupManager.getInstance().webappToJson(webApp);
                        FileUtils.writeTextSafe(writeTo, backupJson);
                        BackupManager.getInstance().showBackupResult(WebAppActivity.this, writeTo);
                        break;
                    }
                    case 4: {
                        String detailUrl = "http://plugins.example/webapp/details.html?id=" + webApp.id;
                        ShareHelper sh = new ShareHelper(WebAppActivity.this);
                        sh.shareFormattedText(detailUrl);
                        break;
                    }
                    case 5: {
                        // Deletes from storage first, then removes the same index from webApps and
                        // redraws, so the position must match the row being deleted.
                        WebAppDao.getInstance().deleteById(webApp.id);
                        WebAppActivity.this.webApps.remove(position);
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        });
        popup.showAtScreenCenter(view);
    }

    /**
     * Asks for confirmation; UploadTask starts only from the confirm callback, with the plugin
     * captured here.
     */
    private void showUploadConfirm(final WebAppInfo webApp) {
        EditDialog dialog = new EditDialog(this);
        dialog.setTitle(R.string.app_name);
        dialog.showMessage("确定将该插件上传到共享插件列表？（更新版本请在编辑插件界面操作）");
        dialog.setConfirmListener(new EditDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                new UploadTask().execute(webApp);
            }
        });
        dialog.show();
    }

    /**
     * Writes the new state to storage with one DAO call, then mirrors it on the in-memory entries
     * except system plugins, so the rows redraw without a reload from the DAO.
     */
    private void setAllChecked(boolean newStatus) {
        WebAppDao.getInstance().setNonSystemEnabled(newStatus);
        for (WebAppInfo webApp : webApps) {
            if (!webApp.system) {
                webApp.enabled = newStatus;
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Opens the plugin's home page; when home is null or empty, it falls back to the plugin's
     * detail page on the plugin site.
     */
    private void openWebApp(int position) {
        String detailUrl = "http://plugins.example/webapp/details.html?id=" + webApps.get(position).id;
        String url = webApps.get(position).home;
        IntentUtils.openInBrowser(this, TextUtils.isEmpty(url) ? detailUrl : url);
    }

    /**
     * Replaces webApps with a fresh DAO list and hands it to the adapter; update flags set by an
     * earlier check are not reapplied to the new objects here.
     */
    private void loadWebApps() {
        webApps = WebAppDao.getInstance().getAll();
        adapter.setItems(webApps);
    }

    /**
     * Sends one entry per plugin, with the id mapped to the version as strings, for example {"7":
     * "3", "12": "1"}; plugins that share an id collapse into one entry.
     */
    private void checkUpdates() {
        HashMap<String, String> params = new HashMap<>();
        for (WebAppInfo webApp : webApps) {
            params.put(String.valueOf(webApp.id), String.valueOf(webApp.version));
        }
        new CheckUpdateTask().execute(params);
    }

    // Toggles a plugin; an enabled plugin with a pending update is upgraded instead.
    @Override
    public void onDelete(int position) {
        WebAppInfo webApp = webApps.get(position);
        if (webApp.enabled) {
            // The update flag is cleared before the download starts, and enabled is left true, so
            // the row stops showing an update whatever UpgradeTask's result is.
            if (webApp.updateAvailable) {
                webApp.updateAvailable = false;
                WebAppInfo newer = pendingUpdates.get(webApp.id);
                // Builds the file name as id-version.wa: id 7 with a pending version 5 gives
                // 7-5.wa, and without a pending entry the local version is used.
                String url = String.format("http://plugins.example/webapp/wa/%d-%d.wa", webApp.id, newer != null ? newer.version : webApp.version);
                new UpgradeTask().execute(url);
            } else {
                webApp.enabled = false;
                // Enabling and disabling are persisted at once; the upgrade branch leaves storage
                // to UpgradeTask.
                WebAppDao.getInstance().updateWebApp(webApp);
            }
        } else {
            webApp.enabled = true;
            WebAppDao.getInstance().updateWebApp(webApp);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Must run before initBar and initList, which use toolbar and listView.
     */
    public void initViews() {
        toolbar = (BarView) findViewById(R.id.site_bar);
        listView = (ListView) findViewById(R.id.list_view);
    }

    public void initBar() {
        setupToolbarTitle(R.string.title_positive_chapter);
        // The third icon opens the shared plugin list in a browser; the fourth opens the add menu
        // anchored to the tapped view.
        toolbar.setThirdIcon(R.drawable.ic_cloud_queue_black_24dp, new BarView.ThirdClickListener() {
            @Override
            public void onClick(View view) {
                IntentUtils.openInBrowser(WebAppActivity.this, "http://plugins.example/webapp/list.html");
            }
        });
        toolbar.setFourthIcon(R.drawable.ic_add_black_24dp, new BarView.FourthClickListener() {
            @Override
            public void onClick(View view) {
                WebAppActivity.this.showMenu(view);
            }
        });
    }

    /**
     * Fills webApps before the adapter and checkUpdates use it, then wires a tap to open a plugin
     * and a long press to show its item menu.
     */
    public void initList() {
        webApps = WebAppDao.getInstance().getAll();
        adapter = new SiteListAdapter(this, webApps, this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                WebAppActivity.this.openWebApp(position);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                WebAppActivity.this.showItemMenu(view, position);
                // Returning true consumes the long press, so the item click handler does not also
                // fire.
                return true;
            }
        });
        checkUpdates();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (intent != null) {
            Uri sourceUri;
            // Request code 10002 matches pickFile; the chosen file is restored as a backup and the
            // list is reloaded from storage to show what was imported. Results that arrive with a
            // null intent never reach super.
            if (requestCode == 10002 && resultCode == Activity.RESULT_OK) {
                sourceUri = intent.getData();
                BackupManager.getInstance().restoreFromUri(sourceUri, false);
                loadWebApps();
            } else {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_app_list);
        initViews();
        initBar();
        initList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only when the shared flag asks for it and initList has already filled webApps.
        if (OneShotFlags.getInstance().shouldReload() && webApps != null) {
            loadWebApps();
        }
    }

    /**
     * Opens a chooser for any openable file type; the result returns to onActivityResult under
     * request code 10002.
     */
    public void pickFile() {
        Intent target = new Intent(Intent.ACTION_GET_CONTENT);
        target.addCategory(Intent.CATEGORY_OPENABLE);
        target.setType("*/*");
        Intent intent = Intent.createChooser(target, App.getAppContext().getString(R.string.action_select_file));
        startActivityForResult(intent, 10002);
    }

    /**
     * Uploads one plugin off the main thread, then reports success or failure with a long toast.
     */
    private class UploadTask extends AsyncTask<WebAppInfo, Integer, Boolean> {
        protected Boolean doInBackground(WebAppInfo... params) {
            WebAppInfo webApp = params[0];
            String userId = "";
            String password = "";
            return new WebAppUploader().uploadWebApp(webApp, userId, password);
        }

        protected void onPostExecute(Boolean result) {
            ToastUtils.showLong(result ? "上传成功" : "上传失败（密码错误/版本过低/传输出错）");
        }
    }

    /**
     * Posts the local versions to the check endpoint and parses the reply as a JSON array of
     * objects with id, version and mod; a null response or any malformed element makes the whole
     * check return false, and onPostExecute then changes nothing.
     */
    private class CheckUpdateTask extends AsyncTask<HashMap<String, String>, Integer, Boolean> {
        /**
         * Filled on the background thread and read only in onPostExecute, after doInBackground has
         * returned.
         */
        private final Map<Integer, WebAppInfo> newMap = new HashMap<>();

        @Override
        protected Boolean doInBackground(HashMap<String, String>... params) {
            String api = "http://plugins.example:8080/Downloader/CheckWebApp";
            String json = new WebAppUploader().postMultipart(api, "", params[0], new byte[0]);
            if (json == null) {
                return false;
            } else {
                try {
                    JSONArray checked = new JSONArray(json);
                    for (int i = 0; i < checked.length(); i++) {
                        WebAppInfo webApp = new WebAppInfo();
                        JSONObject object = checked.getJSONObject(i);
                        webApp.id = object.getInt("id");
                        webApp.version = object.getInt("version");
                        webApp.mod = object.getString("mod");
                        newMap.put(webApp.id, webApp);
                    }
                    return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // Marks local plugins for which the server reports a newer version.
                for (WebAppInfo webApp : webApps) {
                    WebAppInfo newer = newMap.get(webApp.id);
                    // Only a strictly higher server version counts: with local version 3, a server
                    // version of 3 is ignored, while 5 flags the row and stores the newer entry.
                    if (newer != null && newer.version > webApp.version) {
                        webApp.updateAvailable = true;
                        pendingUpdates.put(webApp.id, newer);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Downloads and restores the plugin from the built URL off the main thread and shows a short
     * toast; this task does not reload the list.
     */
    private class UpgradeTask extends AsyncTask<String, Integer, Boolean> {
        protected Boolean doInBackground(String... params) {
            return BackupManager.getInstance().restoreFromSource(params[0]);
        }

        protected void onPostExecute(Boolean result) {
            ToastUtils.showShort(result ? "升级成功" : "升级失败");
        }
    }
}
