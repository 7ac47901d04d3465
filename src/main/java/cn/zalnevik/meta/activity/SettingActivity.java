/*
 * Runs a settings screen that ties layout rows to settings singletons and redraws each row from
 * them. onCreate calls findSettingViews, setupViews and loadSettings in that order, because
 * listeners and values can only be attached after the views are looked up. Dialog rows write their
 * result to MetaSettings, ReadSettings or FilterSettings and then call the matching refresh method
 * to show the stored value. Toggles write straight through. Backup, restore and cache clearing go
 * through list menus. A file-based restore comes back through onActivityResult under the request
 * code that pickFile uses, and permission results are passed on to permissionHelper.
 */
package cn.zalnevik.meta.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.LinearLayout;

import cn.zalnevik.App;
import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.R;
import cn.zalnevik.activity.UaSettingActivity;
import cn.zalnevik.bridge.NestedWebView;
import cn.zalnevik.helper.PermissionHelper;
import cn.zalnevik.backup.BackupManager;
import cn.zalnevik.dao.UserAgentDao;
import cn.zalnevik.h.settings.AppConfig;
import cn.zalnevik.h.settings.FilterSettings;
import cn.zalnevik.h.settings.MetaSettings;
import cn.zalnevik.h.settings.ReadSettings;
import cn.zalnevik.meta.prefs.RefreshFlags;
import cn.zalnevik.model.CacheKey;
import cn.zalnevik.model.prefs.AppState;
import cn.zalnevik.util.AppFlavor;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.IntentUtils;
import cn.zalnevik.util.ReportUtils;
import cn.zalnevik.util.ResourceUtils;
import cn.zalnevik.util.ToastUtils;
import cn.zalnevik.view.dialog.EditDialog;
import cn.zalnevik.view.dialog.ListDialog;
import cn.zalnevik.view.dialog.SeekBarDialog;
import cn.zalnevik.view.setting.TvIvView;
import cn.zalnevik.view.setting.TvSwView;
import cn.zalnevik.view.setting.TvTvView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingActivity extends BaseViewActivity {
    private LinearLayout headerLayout;
    private LinearLayout sectionLayout;
    /**
     * themeItem shows the current search engine label and fontSizeItem shows the thread count from
     * FilterSettings; each value is filled by its refresh method below.
     */
    private TvTvView themeItem, userAgentItem, fontSizeItem, homePageItem;
    private TvSwView firstToggle, secondToggle, thirdToggle; //三项开关
    private TvIvView backupItem, clearCacheItem; //备份与清理
    /**
     * Built during field initialization with this activity. It gates showBackupMenu and receives
     * the results forwarded from onActivityResult and onRequestPermissionsResult.
     */
    private PermissionHelper permissionHelper = new PermissionHelper(this);

    // 显示清理缓存菜单
    private void showClearCacheMenu() {
        // Positions are indexes into R.array.clear_cache_items, so the order of that array must
        // match cases 0 to 3. The success toast appears after any selection, including a position
        // the switch does not handle.
        ListDialog dialogMenu = new ListDialog(this);
        dialogMenu.setItemsFromResource(R.array.clear_cache_items, new ListDialog.OnItemSelectListener() {
            @Override
            public void onItemSelect(int position) {
                switch (position) {
                    case 0:
                        // Deletes the app's whole cache directory tree, not just its top-level
                        // files.
                        FileUtils.deleteRecursively(getCacheDir());
                        break;
                    case 1: //cookie
                        // On API 21 and later, removeAllCookies is asynchronous (with no callback
                        // here) and flush persists the result. Older versions need
                        // CookieSyncManager to be created before its sync call can be used.
                        if (Build.VERSION.SDK_INT >= 21) {
                            CookieManager.getInstance().removeAllCookies(null);
                            CookieManager.getInstance().flush();
                        } else {
                            CookieSyncManager.createInstance(SettingActivity.this);
                            CookieManager.getInstance().removeAllCookie();
                            CookieSyncManager.getInstance().sync();
                        }
                        break;
                    case 2: //webView中表单数据
                        // A short-lived web view is created only so clearFormData can be called on
                        // it, and it is destroyed right away.
                        NestedWebView webView = new NestedWebView(SettingActivity.this);
                        webView.clearFormData();
                        webView.destroy();
                        break;
                    case 3: //搜索记录
                        ReportUtils.clearHistory();
                        break;
                }
                ToastUtils.showShort(R.string.clear_success);
            }
        });
        dialogMenu.show();
    }

    // 显示备份菜单
    private void showBackupMenu() {
        // When the permission check returns false, the method does nothing more here. Members who
        // pass both checks get the menu; non-members get a long toast and no menu.
        if (permissionHelper.hasWriteStoragePermission()) {
            if (!AppState.isAdFree()) {
                ToastUtils.showLong("该功能需要会员权限");
                return;
            }
            ListDialog dialogMenu = new ListDialog(this);
            dialogMenu.setItemsFromResource(R.array.menu_backup, new ListDialog.OnItemSelectListener() {
                @Override
                public void onItemSelect(int position) {
                    // Case 2 does not restore anything directly. The chosen file's Uri arrives
                    // later in onActivityResult under request code 10002.
                    switch (position) {
                        case 0: //备份
                            BackupManager.getInstance().backupAll(SettingActivity.this);
                            break;
                        case 1: //恢复
                            BackupManager.getInstance().restoreAll();
                            break;
                        case 2: //选择恢复
                            pickFile();
                            break;
                    }
                }
            });
            dialogMenu.show();
        }
    }

    /**
     * The dialog is prefilled with the stored next page. Confirming saves whatever text is
     * present, including empty text, and the Negative and Neutral buttons leave the setting
     * untouched.
     */
    private void showHomePageDialog() {
        final EditDialog dialog = new EditDialog(this);
        dialog.setTitle(R.string.home_page);
        dialog.showFirstHint(R.string.app_home);
        dialog.setFirstText(ReadSettings.getInstance().getNextPage());
        dialog.setActionListener(new EditDialog.OnActionListener() {
            @Override
            public void onConfirm() {
                ReadSettings.getInstance().setNextPage(dialog.getFirstText());
                refreshHomePageValue();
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

    /**
     * Shows an empty or null stored page as the word_null placeholder instead of a blank value.
     */
    private void refreshHomePageValue() {
        String page = ReadSettings.getInstance().getNextPage();
        if (TextUtils.isEmpty(page))
            page = getString(R.string.word_null);
        homePageItem.setValue(page);
    }

    /**
     * Lists engines by label with icons. The two arrays are expected to be index-aligned, and the
     * last index is reserved for the custom entry. For example, with 7 icons, choosing 6 opens the
     * custom dialog, while choosing 0 to 5 stores engineIds[which]. That value is the drawable
     * resource id itself, which refreshThemeValue later maps back to a label.
     */
    private void showThemePicker() {
        final String[] strings = ResourceUtils.getStringsFromArray(R.array.pref_search_engine_values);
        final int[] engineIds = ResourceUtils.getResourceIds(R.array.search_engine_icons);
        ListDialog dialog = new ListDialog(this);
        dialog.setValueIds(R.array.search_engine_icons);
        dialog.setItems(strings, new ListDialog.OnItemSelectListener() {
            @Override
            public void onItemSelect(int which) {
                if (which == engineIds.length - 1) {
                    showCustomThemeDialog();
                } else {
                    MetaSettings.getInstance().setSearchEngine(engineIds[which]);
                    refreshThemeValue();
                }
            }
        });
        dialog.show();
    }

    /**
     * Only non-empty text changes anything: the engine is set to the custom drawable id and the
     * text is stored as the custom search. Confirming empty text leaves both the engine and the
     * custom search as they were.
     */
    private void showCustomThemeDialog() {
        final EditDialog dialog = new EditDialog(this);
        dialog.setTitle(R.string.custom_engine);
        dialog.showFirstHint(R.string.custom_engine);
        dialog.setFirstText(MetaSettings.getInstance().getCustomSearch());
        dialog.setActionListener(new EditDialog.OnActionListener() {
            @Override
            public void onConfirm() {
                String url = dialog.getFirstText();
                if (!TextUtils.isEmpty(url)) {
                    MetaSettings.getInstance().setSearchEngine(R.drawable.g_engine_custom);
                    MetaSettings.getInstance().setCustomSearch(url);
                    refreshThemeValue();
                }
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

    /**
     * Maps the stored engine drawable id to a label. An id outside the map falls back by app
     * flavor. In a flavor that is neither reader nor book downloader, the label becomes
     * se_btn_360. In those flavors outside the audit edition, it becomes se_btn_bing. Otherwise it
     * keeps the initial se_btn_baidu. Only the shown label changes; the stored engine id is left
     * as it is.
     */
    private void refreshThemeValue() {
        int strResId = R.string.se_btn_baidu;
        Map<Integer, Integer> map = new HashMap<>();
        map.put(R.drawable.g_engine_so, R.string.se_btn_360);
        map.put(R.drawable.g_engine_sogou, R.string.se_btn_sogou);
        map.put(R.drawable.g_engine_uc, R.string.se_btn_shenma);
        map.put(R.drawable.g_engine_mijisou, R.string.se_btn_duckduckgo);
        map.put(R.drawable.g_engine_bing, R.string.se_btn_bing);
        map.put(R.drawable.g_engine_baidu, R.string.se_btn_baidu);
        map.put(R.drawable.g_engine_custom, R.string.se_btn_custom);

        int resId = MetaSettings.getInstance().getSearchEngine();
        if (map.containsKey(resId)) {
            strResId = map.get(resId);
        } else if (!AppFlavor.isReader() && !AppFlavor.isBookDownloader()) {
            strResId = R.string.se_btn_360;
        } else if (!AppConfig.getInstance().isAuditEdition()) {
            strResId = R.string.se_btn_bing;
        }
        themeItem.setValue(strResId);
    }

    // 刷新 UA 值
    private void refreshUserAgentValue() {
        // The stored type is the hash key used to look up an agent in UserAgentDao, and defUa is
        // returned when no agent matches. The result then passes through getAgentForHost before it
        // is shown.
        int type = MetaSettings.getInstance().getUserAgentType();
        String defUa = "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebkit/537.36" +
                "(KHTML,like Gecko) Chrome/47.0.2526.73 Safari/537.36";
        String agent = UserAgentDao.getInstance().getAgentOrDefault(type, defUa);
        agent = UserAgentDao.getInstance().getAgentForHost(agent);
        userAgentItem.setValue(agent);
    }

    // 显示 UA 选择对话框
    private void showUserAgentPicker() {
        // Builds one item per agent from its url field, plus a trailing self_defined entry at
        // index size. For example, 3 agents give 4 items: choosing 3 opens UaSettingActivity,
        // while choosing 0 to 2 stores that agent's hash as the type and refreshes the row.
        List<CacheKey> agents = UserAgentDao.getInstance().getAgents(true);
        final int size = agents.size();
        String[] items = new String[size + 1];
        for (int i = 0; i < size; i++) {
            items[i] = agents.get(i).url;
        }
        items[size] = getString(R.string.self_defined);
        ListDialog dialog = new ListDialog(this);
        dialog.setItems(items, new ListDialog.OnItemSelectListener() {
            @Override
            public void onItemSelect(int which) {
                if (which == size) {
                    openUaSettings();
                } else {
                    MetaSettings.getInstance().setUserAgentType(agents.get(which).hash);
                    refreshUserAgentValue();
                }
            }
        });
        dialog.show();
    }

    private void openUaSettings() {
        IntentUtils.launchActivity(this, UaSettingActivity.class);
    }

    // 刷新阅读线程数
    private void refreshFontSizeValue() {
        // Formats the stored thread count with the font_size_num pattern for the row value.
        int num = FilterSettings.getInstance().getThreadNum();
        String value = ResourceUtils.getFormattedString(R.string.font_size_num, num);
        fontSizeItem.setValue(value);
    }

    /**
     * Limits the seek bar to a maximum of 5, starting from the stored thread count. Each progress
     * callback persists the value at once, with no confirm step, then refreshes the row and raises
     * RefreshFlags.settingsChanged so other code can tell that settings changed.
     */
    private void showFontSizeDialog() {
        SeekBarDialog dialog = new SeekBarDialog(this);
        dialog.show();
        dialog.setFormatResource(R.string.font_size_num);
        dialog.setMax(5);
        int progress = FilterSettings.getInstance().getThreadNum();
        dialog.setProgress(progress);
        dialog.setListener(new SeekBarDialog.OnProgressListener() {
            @Override
            public void onProgressChanged2(int progress) {
                FilterSettings.getInstance().setThreadNum(progress);
                refreshFontSizeValue();
                RefreshFlags.settingsChanged = true;
            }
        });
    }

    /**
     * backButton and titleView are fields from BaseViewActivity. Every field here must be set
     * before setupViews and loadSettings use them.
     */
    public void findSettingViews() {
        backButton = findViewById(R.id.back);
        titleView = findViewById(R.id.title);
        headerLayout = findViewById(R.id.ll_header);
        sectionLayout = findViewById(R.id.ll_section);
        themeItem = findViewById(R.id.item_theme);
        userAgentItem = findViewById(R.id.item_user_agent);
        fontSizeItem = findViewById(R.id.item_font_size);
        homePageItem = findViewById(R.id.item_home_page);
        firstToggle = findViewById(R.id.toggle_js); //javascript
        secondToggle = findViewById(R.id.toggle_next_home); //下一页主页
        thirdToggle = findViewById(R.id.toggle_load_catalog); //加载目录
        backupItem = findViewById(R.id.item_backup);
        clearCacheItem = findViewById(R.id.item_clear_cache);
    }

    /**
     * The toggles get their checked state from ReadSettings before their change listeners are
     * attached, so that initial state is not written back through those listeners.
     */
    public void setupViews() {
        Drawable divider = ResourceUtils.getDefaultDrawable();
        headerLayout.setDividerDrawable(divider);
        sectionLayout.setDividerDrawable(divider);

        themeItem.setText(R.string.search_se_title);
        userAgentItem.setText(R.string.browser_ua_title);
        fontSizeItem.setText(R.string.thread_num);
        homePageItem.setText(R.string.home_page);
        //读取设置信息
        firstToggle.setLabelAndChecked(R.string.js_setting, ReadSettings.getInstance().isJsEnable());
        secondToggle.setLabelAndChecked(R.string.load_next, ReadSettings.getInstance().isLoadNext());
        thirdToggle.setLabelAndChecked(R.string.load_catalog, ReadSettings.getInstance().isLoadCatalog());

        backupItem.setTextAndIcon(R.string.backup_and_restore);
        clearCacheItem.setTextAndIcon(R.string.clear_cache);

        themeItem.setListener(new TvTvView.ClickListener() {
            @Override
            public void onClick(View view) {
                showThemePicker();
            }
        });
        userAgentItem.setListener(new TvTvView.ClickListener() {
            @Override
            public void onClick(View view) {
               showUserAgentPicker();
            }
        });
        fontSizeItem.setListener(new TvTvView.ClickListener() {
            @Override
            public void onClick(View view) {
                showFontSizeDialog();
            }
        });
        homePageItem.setListener(new TvTvView.ClickListener() {
            @Override
            public void onClick(View view) {
                showHomePageDialog();
            }
        });
        // Each toggle writes its new state to ReadSettings as soon as it changes.
        firstToggle.setListener(new TvSwView.CheckedListener() {
            @Override
            public void onCheckedChanged(View view, boolean isChecked) {
                ReadSettings.getInstance().setJsEnable(isChecked);
            }
        });
        secondToggle.setListener(new TvSwView.CheckedListener() {
            @Override
            public void onCheckedChanged(View view, boolean isChecked) {
                ReadSettings.getInstance().setLoadNext(isChecked);
            }
        });
        thirdToggle.setListener(new TvSwView.CheckedListener() {
            @Override
            public void onCheckedChanged(View view, boolean isChecked) {
                ReadSettings.getInstance().setLoadCatalog(isChecked);
            }
        });

        // The backup and cache rows use the platform View click listener instead of the
        // row-specific listener interface that the value rows use.
        backupItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBackupMenu();
            }
        });
        clearCacheItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClearCacheMenu();
            }
        });
    }

    /**
     * Sets the title and fills the four value rows. The toggles were already filled in setupViews.
     */
    public void loadSettings() {
        setBackButtonTitle(R.string.settings);
        refreshThemeValue();
        refreshUserAgentValue();
        refreshFontSizeValue();
        refreshHomePageValue();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null Intent only skips the file restore.
        // Forwarded whatever the result code is.
        if (requestCode == 10005) {
            // Request code 10005 goes to permissionHelper. A pick from pickFile reaches the
            // restore only when its result is RESULT_OK; a cancelled pick falls through to the
            // super call.
            permissionHelper.onSettingsResult(requestCode);
        } else if (requestCode == 10002 && resultCode == RESULT_OK && data != null) {
            BackupManager.getInstance().restoreFromUri(data.getData(), true);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before findSettingViews can find anything in it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_meta);
        findSettingViews();
        setupViews();
        loadSettings();
    }

    @Override
    public void onRequestPermissionsResult(int i, String[] strings, int[] ints) {
        super.onRequestPermissionsResult(i, strings, ints);
        permissionHelper.onRequestPermissionsResult(i, strings, ints);
    }

    public void pickFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        Intent intent1 = Intent.createChooser(intent,
                App.getAppContext().getString(R.string.file_select_warning));
        startActivityForResult(intent1, 10002);
    }
}
