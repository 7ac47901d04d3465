/*
 * Lets the user edit one web app: its metadata fields plus three child lists (HTML rules, script
 * rules and resources), each stored through its own DAO and keyed by the app's id. onCreate binds
 * the views, wires them, then loads the app named by the "key" intent extra, or starts a new one.
 * Menus and dialogs create or edit entries. Entries left without a URL get a local path built from
 * their createdTime, plus a matching ResourceEntry that is opened in CodeEditActivity. Background
 * AsyncTasks download resources and upload either a single cached file or the whole app as JSON.
 * saveWebApp checks the metadata and persists it, both from the toolbar and silently on finish.
 */
package cn.zalnevik.webapp.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.R;
import cn.zalnevik.adapter.FileAdapter;
import cn.zalnevik.adapter.HistoryAdapter;
import cn.zalnevik.adapter.WebappListAdapter;
import cn.zalnevik.backup.AppInfo;
import cn.zalnevik.backup.BackupManager;
import cn.zalnevik.dao.HtmlRuleDao;
import cn.zalnevik.dao.ResourceDao;
import cn.zalnevik.dao.ScriptDao;
import cn.zalnevik.dao.WebAppDao;
import cn.zalnevik.browser.activity.CodeEditActivity;
import cn.zalnevik.browser.manager.OneShotFlags;
import cn.zalnevik.helper.WebAppUploader;
import cn.zalnevik.util.CachePaths;
import cn.zalnevik.util.FileTypeUtils;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.IntentUtils;
import cn.zalnevik.util.ResourceUtils;
import cn.zalnevik.util.StreamUtils;
import cn.zalnevik.util.ToastUtils;
import cn.zalnevik.view.OptionsPopup;
import cn.zalnevik.view.dialog.ChoiceDialog;
import cn.zalnevik.view.dialog.EditDialog;
import cn.zalnevik.view.dialog.ListDialog;
import cn.zalnevik.view.dialog.InputDialog;
import cn.zalnevik.view.setting.BarView;
import cn.zalnevik.view.setting.TvEtView;
import cn.zalnevik.view.setting.TvSwView;
import cn.zalnevik.webapp.model.ResourceEntry;
import cn.zalnevik.webapp.model.UrlRule;
import cn.zalnevik.webapp.model.WebAppEntry;
import cn.zalnevik.webapp.model.WebAppInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebAppEditActivity extends BaseViewActivity implements TvSwView.CheckedListener {
    /**
     * Vertical container holding the collapsible sections; setupViews gives it the default divider
     * drawable.
     */
    private LinearLayout headerLayout;
    /**
     * Each section header switch routes to onCheckedChanged, which shows or hides the fields or
     * list under it.
     */
    private TvSwView infoSwitch, scriptSwitch, htmlSwitch, resourceSwitch;
    private TvEtView nameView, homeView, iconView, authorView, briefView, versionView, hostView;
    private ListView scriptList, htmlList, resourceList;
    /**
     * The adapter types come from elsewhere in the app; here they only render the scripts, HTML
     * rules and resources lists and report taps on an item's own control.
     */
    private HistoryAdapter scriptAdapter;
    private WebappListAdapter htmlAdapter;
    private FileAdapter resourceAdapter;
    /**
     * These lists back the adapters and are read by position in the click handlers, so the refresh
     * methods replace the field and the adapter's items together to keep indices aligned.
     */
    private List<UrlRule> scripts;
    private List<ResourceEntry> resources;
    private List<WebAppEntry> htmlEntries;
    /**
     * Holds the edited app; its id keys every DAO query and every new child entry, and saveWebApp
     * copies the form values into it.
     */
    private WebAppInfo webApp;

    // resource dialog modes
    private final int ADD_RES = 0;
    /**
     * ADD_RES creates an empty resource and opens the editor, CHOOSE_RES copies a picked file into
     * the cache, CACHE_RES downloads the URL first and EDIT_RES updates an existing entry; only
     * saveResource and showResourceDialog branch on these.
     */
    private final int CHOOSE_RES = 1;
    private final int CACHE_RES = 2;
    private final int EDIT_RES = 3;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled chooser may return null data, so it is dropped before the request code is
        // checked.
        if (data == null) return;
        if (requestCode == IntentUtils.REQUEST_CHOOSE_FILE) {
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                if (uri != null) {
                    // A picked file starts a fresh resource for this app; the Uri is carried
                    // through the dialog so saveResource can copy its bytes once the user
                    // confirms.
                    showResourceDialog(new ResourceEntry(webApp.id), CHOOSE_RES, uri);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webapp_edit);
        // The order matters: setupViews uses the bound views, and loadData needs the switches and
        // list views to exist before it attaches adapters and expands sections.
        bindViews();
        setupViews();
        loadData();
    }

    public void bindViews() {
        headerLayout = findViewById(R.id.headerLayout);

        // header
        toolbar = findViewById(R.id.toolbar);
        infoSwitch = findViewById(R.id.info_switch);

        nameView = findViewById(R.id.name);
        homeView = findViewById(R.id.home);
        iconView = findViewById(R.id.icon);
        authorView = findViewById(R.id.author);
        briefView = findViewById(R.id.brief);
        versionView = findViewById(R.id.version);
        hostView = findViewById(R.id.host);

        htmlSwitch = findViewById(R.id.html_switch);
        htmlList = findViewById(R.id.html_list);

        scriptSwitch = findViewById(R.id.script_switch);
        scriptList = findViewById(R.id.script_list);

        resourceSwitch = findViewById(R.id.resource_switch);
        resourceList = findViewById(R.id.resource_list);
    }

    public void setupViews() {
        headerLayout.setDividerDrawable(ResourceUtils.getDefaultDrawable());

        nameView.setLabelWithHint(R.string.webapp_name);
        homeView.setLabelWithHint(R.string.webapp_home);
        iconView.setLabelWithHint(R.string.webapp_icon);
        authorView.setLabelWithHint(R.string.webapp_author);
        hostView.setLabelWithHint(R.string.webapp_host);
        versionView.setLabelWithHint(R.string.webapp_version);
        briefView.setLabelWithHint(R.string.webapp_brief);

        // All four switches share this activity as listener, and onCheckedChanged tells them apart
        // by view id.
        infoSwitch.setListener(this);
        htmlSwitch.setListener(this);
        scriptSwitch.setListener(this);
        resourceSwitch.setListener(this);

        // Every section starts collapsed; loadData later expands the ones that have content, and
        // the info section for a new app.
        infoSwitch.setLabelAndChecked(R.string.webapp_info, false);
        htmlSwitch.setLabelAndChecked(R.string.webapp_html, false);
        scriptSwitch.setLabelAndChecked(R.string.webapp_script, false);
        resourceSwitch.setLabelAndChecked(R.string.webapp_resource, false);

        setupToolbarTitle(R.string.title_webapp_edit);

        toolbar.setSecondIcon(R.drawable.ic_plus_sign, new BarView.SecondClickListener() {
            @Override
            public void onClick(View view) {
                showCreateMenu();
            }
        });
        toolbar.setThirdIcon(R.drawable.ic_tick_sign, new BarView.ThirdClickListener() {
            @Override
            public void onClick(View view) {
                // true marks a user-triggered save, so validation errors and success are reported
                // by toast; finish passes false.
                saveWebApp(true);
            }
        });
        toolbar.setFourthIcon(R.drawable.ic_option_menu, new BarView.FourthClickListener() {
            @Override
            public void onClick(View view) {
                showAddMenu(view);
            }
        });
    }

    public void loadData() {
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra yields id 0, which goes to the DAO like any other id; a null result
            // falls through to creating a new app below.
            int webAppId = intent.getIntExtra("key", 0);
            webApp = WebAppDao.getInstance().findById(webAppId);
            if (webApp != null) {
                showWebAppInfo();
            }
        }
        if (webApp == null) {
            webApp = new WebAppInfo();
            // A new app has nothing to show in its lists, so the metadata form is opened for the
            // user to fill in.
            infoSwitch.setChecked(true);
        }

        // html
        htmlEntries = HtmlRuleDao.getInstance().getByAppId(webApp.id);
        htmlAdapter = new WebappListAdapter(this, htmlEntries, new WebappListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                showHtmlItemMenu(view, position);
            }
        });
        htmlList.setAdapter(htmlAdapter);
        htmlList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap opens the rule's script path in the code editor; long-press and the
                // adapter's own item control both open the options menu.
                WebAppEntry entry = htmlEntries.get(position);
                openCodeEditor(entry.script);
            }
        });
        htmlList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showHtmlItemMenu(view, position);
                return true;
            }
        });
        // A section expands automatically only when it has entries; empty sections stay collapsed.
        if (htmlEntries.size() != 0) {
            htmlSwitch.setChecked(true);
        }

        // script
        scripts = ScriptDao.getInstance().findByAppId(webApp.id);
        scriptAdapter = new HistoryAdapter(this, scripts, new HistoryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                showScriptItemMenu(view, position);
            }
        });
        scriptList.setAdapter(scriptAdapter);
        scriptList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UrlRule item = scripts.get(position);
                openCodeEditor(item.url);
            }
        });
        scriptList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showScriptItemMenu(view, position);
                return true;
            }
        });
        if (scripts.size() != 0) {
            scriptSwitch.setChecked(true);
        }

        // resource
        resources = ResourceDao.getInstance().findByAppId(webApp.id);
        resourceAdapter = new FileAdapter(this, resources, new FileAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                showResourceItemMenu(view, position);
            }
        });
        resourceList.setAdapter(resourceAdapter);
        resourceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ResourceEntry item = resources.get(position);
                // Image resources are not opened on tap, since the code editor only handles text;
                // other resources open by their URL.
                if (!FileTypeUtils.isImage(item.url)) {
                    openCodeEditor(item.url);
                }
            }
        });
        resourceList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showResourceItemMenu(view, position);
                return true;
            }
        });
        if (resources.size() != 0) {
            resourceSwitch.setChecked(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void showHtmlItemMenu(View view, final int position) {
        OptionsPopup popup = new OptionsPopup(this);
        // The HTML, script and resource menus share one label array, so the case indices below
        // (edit, copy, toggle, upload, debug, delete) must stay in that array's order.
        popup.setLabelsAltRes(R.array.arr_menu_webapp_item);
        popup.setOptionListener(new OptionsPopup.OptionListener() {
            @Override
            public void onItemSelected(int which) {
                // The item is fetched when an option is chosen, using the position captured when
                // the menu opened.
                WebAppEntry item = htmlEntries.get(position);
                switch (which) {
                    case 0:
                        // edit
                        editHtmlEntry(item);
                        break;
                    case 1:
                        // copy url
                        IntentUtils.copyToClipboard(item.script);
                        break;
                    case 2:
                        // enable
                        item.enabled = !item.enabled;
                        HtmlRuleDao.getInstance().saveRule(item);
                        htmlAdapter.notifyDataSetChanged();
                        break;
                    case 3:
                        // upload
                        new TransitUploadTask().execute(item.script);
                        break;
                    case 4:
                        // debug
                        if (!TextUtils.isEmpty(item.remark)) {
                            openUrl(item.remark);
                        } else {
                            ToastUtils.showLong("请设置调试网址后再试");
                        }
                        break;
                    case 5:
                        // delete
                        HtmlRuleDao.getInstance().deleteById(item.createdTime);
                        htmlEntries.remove(position);
                        htmlAdapter.notifyDataSetChanged();
                        break;
                }
            }
        });
        popup.showAtScreenCenter(view);
    }

    private void editHtmlEntry(final WebAppEntry entry) {
        final ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitle(R.string.dialog_edit_html);
        dialog.setSecondHint(R.string.dialog_html_description);
        dialog.setSecondText(entry.description);
        dialog.setThirdHint(R.string.dialog_html_name);
        dialog.setThirdText(entry.name);
        // Shows the pattern input along with the others; the full input set is switched on only
        // for entries that already have a pattern.
        dialog.showFirstInput();
        dialog.setFirstHint(R.string.dialog_html_pattern);
        dialog.setFirstText(entry.pattern);
        dialog.setFourthText(entry.script);
        dialog.setFifthText(entry.remark);
        if (entry.pattern != null) {
            dialog.showAllInputs();
        }
        dialog.setListener(new ChoiceDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                String pattern = dialog.getFirstText();
                String url = dialog.getFourthText();
                String name = dialog.getThirdText();
                String description = dialog.getSecondText();
                String remark = dialog.getFifthText();
                // At least one of pattern and name must be given; with both empty the dialog's
                // values are discarded after the toast.
                if (TextUtils.isEmpty(pattern) && TextUtils.isEmpty(name)) {
                    ToastUtils.showLong("匹配网址和匹配域名不能同时为空");
                } else {
                    saveHtmlEntry(entry, pattern, name, description, url, remark);
                }
            }
        });
        dialog.show();
    }

    private void saveHtmlEntry(WebAppEntry entry, String pattern, String name, String desc, String url, String remark) {
        // An empty pattern is stored as "*", so a rule saved with only a name still gets a
        // pattern.
        entry.pattern = TextUtils.isEmpty(pattern) ? "*" : pattern;
        entry.description = desc;
        entry.name = name;
        entry.script = url;
        entry.remark = remark;

        // A blank script URL means the user wants a local file; the path is built from
        // createdTime, so createdTime 1700 gives a path ending in "1700.html".
        boolean isEmptyUrl = TextUtils.isEmpty(entry.script);
        if (isEmptyUrl) {
            entry.script = "file:///meta_res/" + entry.createdTime + ".html";
        }

        // The rule is saved and the list re-queried before the companion resource is written, so
        // the rule appears even if the user backs out of the editor.
        HtmlRuleDao.getInstance().saveRule(entry);

        refreshHtmlList();

        if (isEmptyUrl) {
            // The generated path gets a matching resource record (text/html, utf-8) under the
            // rule's groupId, so the file the editor opens is also listed as a resource.
            ResourceEntry resource = new ResourceEntry(entry.groupId);
            resource.url = entry.script;
            resource.name = desc;
            resource.mimeType = "text/html";
            resource.encoding = "utf-8";
            ResourceDao.getInstance().saveResource(resource);
            openCodeEditor(entry.script);
        }
    }

    /**
     * Downloads one resource's URL into its cache file and persists the entry only if the download
     * finished, so CACHE_RES entries never reach the DAO without content.
     */
    private class DownloadTask extends AsyncTask<Void, Void, Boolean> {
        private ResourceEntry resource;

        DownloadTask(ResourceEntry resource) {
            this.resource = resource;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onDownloaded(result);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Runs off the main thread; the varargs are unused because the URL comes from the
            // captured resource.
            return downloadFile(voids);
        }

        protected Boolean downloadFile(Void... voids) {
            HttpURLConnection connection = null;
            InputStream input = null;
            FileOutputStream output = null;
            try {
                URL url = new URL(resource.url);
                connection = (HttpURLConnection) url.openConnection();
                input = connection.getInputStream();
                // The target file is the path CachePaths.cachePathFor gives for the resource URL,
                // the same path the upload and copy steps use, so later reads find it.
                File file = new File(CachePaths.cachePathFor(resource.url));
                output = new FileOutputStream(file);
                // Copies in 1 KB chunks until read returns -1 at end of stream; each write uses
                // only the len bytes just read.
                byte[] buffer = new byte[1024];
                int len;
                // read from `input` write to `output`
                while ((len = input.read(buffer)) != -1) {
                    output.write(buffer, 0, len);
                }
                // The streams are closed explicitly on success and closed again quietly in
                // finally, which covers the exception path.
                output.close();
                input.close();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                // Any I/O failure, including a bad URL, which is a subclass of IOException,
                // returns false; the entry is then not saved and no message is shown.
                return false;
            } finally {
                StreamUtils.closeQuietly(output);
                StreamUtils.closeQuietly(input);
                if (connection != null) connection.disconnect();
            }
        }

        protected void onDownloaded(Boolean isDownloaded) {
            if (isDownloaded) {
                // Runs on the main thread via onPostExecute, so the adapter can be refreshed here
                // safely.
                ResourceDao.getInstance().saveResource(resource);
                refreshResourceList();
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Leaving the screen saves silently: with false, validation failures return without a
        // toast and the app is simply not written.
        saveWebApp(false);
    }

    private void editScriptEntry(final UrlRule entry) {
        final ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitle(R.string.dialog_edit_script);
        dialog.setSecondHint(R.string.dialog_script_descriptre);
        dialog.setSecondText(entry.description);
        // Script rules always show the name input, which accepts a comma-separated list of names
        // handled in saveScriptEntry.
        dialog.showThirdInput();
        dialog.setThirdHint(R.string.dialog_script_name);
        dialog.setThirdText(entry.name);
        dialog.setFirstHint(R.string.dialog_script_pattern);
        dialog.setFirstText(entry.pattern);
        dialog.setFourthText(entry.url);
        dialog.setFifthText(entry.remark);
        // The choice control holds the script type, passed through unchanged as an int.
        dialog.setChoice(entry.type);
        if (entry.pattern != null) {
            dialog.showAllInputs();
        }
        dialog.setListener(new ChoiceDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                String pattern = dialog.getFirstText();
                String url = dialog.getFourthText();
                String names = dialog.getThirdText();
                String description = dialog.getSecondText();
                String remark = dialog.getFifthText();
                int type = dialog.getChoice();
                saveScriptEntry(entry, pattern, names, url, description, remark, type);
            }
        });
        dialog.show();
    }

    private void saveScriptEntry(UrlRule entry, String pattern, String names, String url, String description, String remark, int type) {
        // Each comma-separated name becomes its own rule: "a,b,c" updates this entry with name "a"
        // and adds two new rules named "b" and "c" with the same other fields.
        String[] nameArr = names.split(",");

        if (TextUtils.isEmpty(pattern)) pattern = "*";
        // groupId and createdTime are read from the original entry so every extra rule shares its
        // group and the generated file name.
        int groupId = entry.groupId;
        int createdTime = entry.createdTime;

        entry.pattern = pattern;
        entry.description = description;
        entry.name = nameArr[0];
        entry.url = url;
        entry.remark = remark;
        entry.type = type;
        boolean isEmptyUrl = TextUtils.isEmpty(entry.url);
        if (isEmptyUrl) {
            // A blank URL becomes a local .js path from the entry's createdTime; the extra rules
            // below point to that same file instead of getting their own.
            entry.url = "file:///meta_res/" + createdTime + ".js";
        }
        ScriptDao.getInstance().saveRule(entry);
        for (int i = 1; i < nameArr.length; i++) {
            UrlRule rule = new UrlRule(groupId);
            rule.pattern = pattern;
            rule.description = description;
            rule.name = nameArr[i];
            // Whichever branch runs below, the extra rule ends up with the same URL as the edited
            // entry.
            rule.url = url;
            rule.remark = remark;
            rule.type = type;
            if (isEmptyUrl) {
                rule.url = "file:///meta_res/" + createdTime + ".js";
            } else {
                rule.url = entry.url;
            }
            ScriptDao.getInstance().saveRule(rule);
        }

        refreshScriptList();
        if (isEmptyUrl) {
            // Only one resource record is created for the generated script, however many names
            // were entered, since all of the rules share its path.
            ResourceEntry resource = new ResourceEntry(groupId);
            resource.url = entry.url;
            resource.name = description;
            resource.mimeType = "text/javascript";
            resource.encoding = "utf-8";
            ResourceDao.getInstance().saveResource(resource);
            openCodeEditor(entry.url);
        }
    }

    private void showResourceItemMenu(View view, final int position) {
        OptionsPopup popup = new OptionsPopup(this);
        popup.setLabelsAltRes(R.array.arr_menu_webapp_item);
        popup.setOptionListener(new OptionsPopup.OptionListener() {
            @Override
            public void onItemSelected(int which) {
                ResourceEntry item = resources.get(position);
                switch (which) {
                    case 0:
                        // edit
                        showResourceDialog(item, EDIT_RES, null);
                        break;
                    case 1:
                        // copy url
                        IntentUtils.copyToClipboard(item.url);
                        break;
                    case 2:
                        // enable
                        item.enabled = !item.enabled;
                        ResourceDao.getInstance().saveResource(item);
                        resourceAdapter.notifyDataSetChanged();
                        break;
                    case 3:
                        // upload
                        new TransitUploadTask().execute(item.url);
                        break;
                    case 4:
                        // debug
                        openUrl(item.url);
                        break;
                    case 5:
                        // delete
                        ResourceDao.getInstance().deleteById(item.createdTime);
                        resources.remove(position);
                        resourceAdapter.notifyDataSetChanged();
                        break;
                }
            }
        });
        popup.showAtScreenCenter(view);
    }

    private void showResourceDialog(final ResourceEntry entry, final int type, final Uri uri) {
        // The update title is the default and only EDIT_RES keeps it; the other modes replace it
        // with their own title.
        int title = R.string.dialog_update_resource;
        final InputDialog dialog = new InputDialog(this);
        switch (type) {
            case ADD_RES:
                title = R.string.dialog_create_resource;
                break;
            case CHOOSE_RES:
                title = R.string.dialog_choose_resource;
                break;
            case CACHE_RES:
                title = R.string.dialog_cache_resource;
                break;
            case EDIT_RES:
                // Only editing reveals the later inputs (the mime type and encoding prefilled
                // below); the other modes open with the reduced form.
                dialog.showLastInputs();
                break;
        }
        dialog.setTitle(title);
        dialog.setFirstText(entry.name);
        dialog.setSecondText(entry.url);
        dialog.setThirdText(entry.mimeType);
        dialog.setFourthText(entry.encoding);
        dialog.setListener(new ChoiceDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                String name = dialog.getFirstText();
                String url = dialog.getSecondText();
                String mimeType = dialog.getThirdText();
                String encoding = dialog.getFourthText();
                saveResource(entry, type, url, name, mimeType, encoding, uri);
            }
        });
        dialog.show();
    }

    private void saveResource(ResourceEntry entry, int type, String url, String name, String mimeType, String encoding, Uri uri) {
        // When an existing entry's URL changes, its cached file is renamed to the new URL's cache
        // path so the content follows the entry; the new path uses the same blank-URL fallback as
        // the assignment below.
        if (entry.url != null && !entry.url.equals(url)) {
            String oldPath, newPath;
            oldPath = CachePaths.cachePathFor(entry.url);
            newPath = CachePaths.cachePathFor(TextUtils.isEmpty(url) ? "file:///meta_res/" + (entry).createdTime + ".txt" : url);
            new File(oldPath).renameTo(new File(newPath));
        }

        // A blank URL falls back to a local .txt path from createdTime, e.g. createdTime 42 gives
        // a path ending in "42.txt".
        entry.url = TextUtils.isEmpty(url) ? "file:///meta_res/" + (entry).createdTime + ".txt" : url;
        entry.name = name;
        entry.mimeType = mimeType;
        entry.encoding = encoding;

        // A download entry is persisted only by DownloadTask after a successful fetch; every other
        // mode is saved and the list refreshed at once.
        if (type == CACHE_RES) {
            new DownloadTask(entry).execute();
        } else {
            ResourceDao.getInstance().saveResource(entry);
            refreshResourceList();
        }

        // The picked file is copied after the record is saved, to the cache path of the entry's
        // final URL.
        if (type == CHOOSE_RES) {
            if (uri != null) {
                FileUtils.copyUriToFile(uri, CachePaths.cachePathFor(entry.url));
            }
        } else if (type == ADD_RES) {
            // A newly added resource opens straight in the code editor so its content can be
            // written.
            openCodeEditor(entry.url);
        }
    }

    private void showCreateMenu() {
        ListDialog dialog = new ListDialog(this);
        // The positions handled below follow the create-resource label array: html, script,
        // resource, choose file, download, transit.
        dialog.setValueIds(R.array.arr_menu_create_webapp);
        dialog.setItemsFromArrayRes(R.array.arr_menu_create_res);
        dialog.setItemListener(new ListDialog.OnItemSelectListener() {
            @Override
            public void onItemSelect(int position) {
                switch (position) {
                    case 0:
                        // html
                        editHtmlEntry(new WebAppEntry(webApp.id));
                        break;
                    case 1:
                        // script
                        editScriptEntry(new UrlRule(webApp.id));
                        break;
                    case 2:
                        // resource
                        showResourceDialog(new ResourceEntry(webApp.id), ADD_RES, null);
                        break;
                    case 3:
                        // choose
                        IntentUtils.openFileChooser(WebAppEditActivity.this, "*/*");
                        break;
                    case 4:
                        // download
                        showResourceDialog(new ResourceEntry(webApp.id), CACHE_RES, null);
                        break;
                    case 5:
                        // transit
                        ResourceEntry entry = new ResourceEntry(webApp.id);
                        // The timestamp query makes each transit URL unique, so each one gets its
                        // own cache file and does not overwrite an earlier download.
                        entry.url = "http://webapp.example/transit.tmp?t=" + System.currentTimeMillis();
                        entry.name = "中转资源";
                        showResourceDialog(entry, CACHE_RES, null);
                        break;
                }
            }
        });
        dialog.show();
    }

    private void refreshHtmlList() {
        // Re-querying replaces the list field and not just the adapter data, so the position-based
        // click handlers read the same list the adapter shows; the section is expanded so the
        // change is visible.
        htmlEntries = HtmlRuleDao.getInstance().getByAppId(webApp.id);
        htmlAdapter.setItems(htmlEntries);
        htmlSwitch.setChecked(true);
    }

    private void refreshResourceList() {
        resources = ResourceDao.getInstance().findByAppId(webApp.id);
        resourceAdapter.setItems(resources);
        resourceSwitch.setChecked(true);
    }

    private void refreshScriptList() {
        scripts = ScriptDao.getInstance().findByAppId(webApp.id);
        scriptAdapter.setItems(scripts);
        scriptSwitch.setChecked(true);
    }

    private void openCodeEditor(String path) {
        Intent intent = new Intent(this, CodeEditActivity.class);
        // The path, a URL or a local path, goes to the editor under the same "key" extra this
        // activity reads its app id from.
        intent.putExtra("key", path);
        startActivity(intent);
    }

    private void openUrl(String url) {
        IntentUtils.openShowActivity(this, url);
    }

    private void saveWebApp(boolean isOut) {
        // An app not yet in the DAO causes OneShotFlags to be marked dirty; this runs before
        // validation, so it happens even when the save is then rejected.
        if (WebAppDao.getInstance().findById(webApp.id) == null) {
            OneShotFlags.getInstance().markDirty();
        }

        webApp.name = nameView.getValue();
        webApp.home = homeView.getValue();
        // Derived flags: scripts mean js; a home page or any HTML rule means html.
        webApp.js = scripts.size() != 0;
        webApp.html = !TextUtils.isEmpty(webApp.home) || htmlEntries.size() != 0;
        // type is a two-bit mask: js adds 1 and html adds 2, so js only gives 1, html only 2 and
        // both 3.
        webApp.type = (webApp.js ? 1 : 0) + (webApp.html ? 2 : 0);
        String version = versionView.getValue();
        try {
            // The version is trimmed and parsed as an int; an empty field stores 0, while
            // non-numeric text aborts the whole save after the version has been checked.
            webApp.version = !TextUtils.isEmpty(version) ? Integer.parseInt(version.trim()) : 0;
        } catch (NumberFormatException e) {
            if (isOut) ToastUtils.showLong("版本号只能是数字");
            return;
        }
        webApp.icon = iconView.getValue();
        webApp.brief = briefView.getValue();
        webApp.author = authorView.getValue();
        webApp.host = hostView.getValue();

        // The name must have at least two characters; anything shorter aborts the save.
        if (TextUtils.isEmpty(webApp.name) || webApp.name.length() < 2) {
            if (isOut) ToastUtils.showLong("插件名称不能为空");
            return;
        }
        // The brief is limited by its encoded byte length, not its character count, so multi-byte
        // text reaches the 256 limit sooner.
        if (webApp.brief.getBytes().length > 256) {
            if (isOut) ToastUtils.showLong("简介不得超过256字节");
            return;
        }
        WebAppDao.getInstance().saveWebApp(webApp);
        if (isOut) ToastUtils.showLong("保存成功");
    }

    private void showAddMenu(View view) {
        OptionsPopup popup = new OptionsPopup(this);
        popup.setIconSet(R.array.arr_svg_more_webapp);
        popup.setLabelsRes(R.array.arr_menu_webapp_simple);
        popup.setOptionListener(new OptionsPopup.OptionListener() {
            @Override
            public void onItemSelected(int which) {
                switch (which) {
                    case 0:
                        // upload
                        showUploadDialog();
                        break;
                    case 1:
                        // open page
                        String url = TextUtils.isEmpty(webApp.home) ? "meta:home" : webApp.home;
                        openUrl(url);
                        break;
                    case 2:
                        // open user guide
                        openUrl("http://webapp.example/webapp/develop.html");
                        break;
                }
            }
        });
        popup.showAsDropDown(view);
    }

    private void showUploadDialog() {
        final EditDialog dialog = new EditDialog(this);
        dialog.setTitle(R.string.dialog_upload_webapp);
        dialog.showFirstHint(R.string.tip_choose_mod);
        dialog.showSecondHint(R.string.dialog_input_password);
        dialog.setConfirmListener(new EditDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                String mod = dialog.getFirstText();
                String password = dialog.getSecondText();
                // The module and password are handed to WebAppUploadTask, which uploads the app as
                // it is in memory; the current form values are copied in only by saveWebApp, so
                // unsaved edits are not sent.
                new WebAppUploadTask().execute(mod, password);
            }
        });
        dialog.show();
    }

    private void showWebAppInfo() {
        nameView.setValue(webApp.name);
        homeView.setValue(webApp.home);
        iconView.setValue(webApp.icon);
        authorView.setValue(webApp.author);
        hostView.setValue(webApp.host);
        // The int version is shown as text, so an app with version 0 shows "0", which saveWebApp
        // parses back to 0.
        versionView.setValue(String.valueOf(webApp.version));
        briefView.setValue(webApp.brief);
    }

    private void showScriptItemMenu(View view, final int position) {
        OptionsPopup popup = new OptionsPopup(this);
        popup.setLabelsAltRes(R.array.arr_menu_webapp_item);
        popup.setOptionListener(new OptionsPopup.OptionListener() {
            @Override
            public void onItemSelected(int which) {
                // Same option order as the HTML menu, but acting on script rules through ScriptDao
                // and the rule's url.
                UrlRule item = scripts.get(position);
                switch (which) {
                    case 0:
                        // edit
                        editScriptEntry(item);
                        break;
                    case 1:
                        // copy url
                        IntentUtils.copyToClipboard(item.url);
                        break;
                    case 2:
                        // enable
                        item.enabled = !item.enabled;
                        ScriptDao.getInstance().saveRule(item);
                        scriptAdapter.notifyDataSetChanged();
                        break;
                    case 3:
                        // upload
                        new TransitUploadTask().execute(item.url);
                        break;
                    case 4:
                        // debug
                        if (!TextUtils.isEmpty(item.remark)) {
                            openUrl(item.remark);
                        } else {
                            ToastUtils.showLong("请设置调试网址后再试");
                        }
                        break;
                    case 5:
                        // delete
                        ScriptDao.getInstance().deleteById(item.createdTime);
                        scripts.remove(position);
                        scriptAdapter.notifyDataSetChanged();
                        break;
                }
            }
        });
        popup.showAtScreenCenter(view);
    }

    @Override
    public void onCheckedChanged(View view, boolean isChecked) {
        // Checked shows the section and unchecked hides it with GONE, so hidden sections take no
        // layout space.
        int mode = isChecked ? View.VISIBLE : View.GONE;
        switch (view.getId()) {
            // The info switch toggles all seven metadata fields together.
            case R.id.info_switch:
                nameView.setVisibility(mode);
                iconView.setVisibility(mode);
                hostView.setVisibility(mode);
                homeView.setVisibility(mode);
                authorView.setVisibility(mode);
                briefView.setVisibility(mode);
                versionView.setVisibility(mode);
                break;
            case R.id.script_switch:
                scriptList.setVisibility(mode);
                break;
            case R.id.html_switch:
                htmlList.setVisibility(mode);
                break;
            case R.id.resource_switch:
                resourceList.setVisibility(mode);
                break;
        }
    }

    /**
     * Uploads the cached bytes of one entry, chosen by its URL, to the transit endpoint and
     * reports the result by toast.
     */
    private class TransitUploadTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPostExecute(Boolean result) {
            onTransitUploaded(result);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            return uploadTransit(strings);
        }

        protected Boolean uploadTransit(String... strings) {
            String url = strings[0];
            // Reads the file at the cache path for the URL, the same location where downloads and
            // copied files are stored.
            byte[] content = FileUtils.readFileBytes(CachePaths.cachePathFor(url));
            String api = "http://webapp.example:8080/Downloader/Transit";
            // No file name and no form fields are sent, only the raw content.
            return Boolean.valueOf(new WebAppUploader().postMultipart(api, "", null, content));
        }

        protected void onTransitUploaded(Boolean isUploaded) {
            ToastUtils.showLong(isUploaded ? "上传成功" : "上传失败");
        }
    }

    /**
     * Serializes the current in-memory app to JSON and uploads it with its metadata as form
     * fields.
     */
    private class WebAppUploadTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPostExecute(Boolean result) {
            onWebAppUploaded(result);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            return uploadWebApp(strings);
        }

        protected Boolean uploadWebApp(String... strings) {
            // Runs in the background but reads webApp as it is at that moment, so it sends
            // whatever saveWebApp last copied from the form.
            String webAppJson = BackupManager.getInstance().webappToJson(webApp);
            String mod = strings[0];
            String password = strings[1];
            String api = "http://webapp.example:8080/Downloader/PutWebApp";
            // The file name joins id and version, e.g. id 12 at version 3 gives "12-3.wa".
            String fileName = webApp.id + "-" + webApp.version + ".wa";

            Map<String, String> params = new HashMap<>();
            params.put("id", String.valueOf(webApp.id));
            params.put("type", String.valueOf(webApp.type));
            params.put("name", webApp.name);
            params.put("home", webApp.home);
            params.put("version", String.valueOf(webApp.version));
            params.put("host", webApp.host);
            params.put("author", webApp.author);
            params.put("icon", webApp.icon);
            params.put("brief", webApp.brief);
            params.put("js", String.valueOf(webApp.js));
            params.put("html", String.valueOf(webApp.html));
            params.put("mod", mod);
            params.put("password", password);
            // minapi sends this build's version code as the minimum app version the upload needs.
            params.put("minapi", String.valueOf(AppInfo.getInstance().getVersionCode()));

            // The JSON is encoded with the platform default charset before being posted as the
            // file body.
            byte[] content = webAppJson.getBytes();
            return Boolean.valueOf(new WebAppUploader().postMultipart(api, fileName, params, content));
        }

        protected void onWebAppUploaded(Boolean isUploaded) {
            // A failed upload reports one combined message listing a wrong password, a version too
            // low or a transfer error as possible causes.
            ToastUtils.showLong(isUploaded ? "上传成功" : "上传失败（密码错误/版本过低/传输出错）");
        }
    }
}
