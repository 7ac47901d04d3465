/*
 * Builds the basic browser settings screen. onCreate inflates the layout, bindViews looks up the
 * rows, and setupListeners labels them, wires each row to a dialog and fills in current values
 * through the update methods. Each dialog writes its choice into the shared AppConfig,
 * AppSettings, BrowserSettings or LayoutSettings singletons and then refreshes its row. The zoom,
 * load mode, text size and user agent choices also set settingsChanged, which makes onDestroy
 * upload settings through BookRecordBackup. The sync switch runs LoginTask off the main thread,
 * and file import goes out through pickFile and comes back in onActivityResult under request code
 * 10002.
 */
package cn.zalnevik.browser.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebStorage;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.App;
import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.R;
import cn.zalnevik.activity.UaSettingActivity;
import cn.zalnevik.backup.AppInfo;
import cn.zalnevik.backup.BackupManager;
import cn.zalnevik.backup.BookRecordBackup;
import cn.zalnevik.browser.manager.OneShotFlags;
import cn.zalnevik.bridge.NestedWebView;
import cn.zalnevik.dao.UserAgentDao;
import cn.zalnevik.helper.PermissionHelper;
import cn.zalnevik.h.settings.AppConfig;
import cn.zalnevik.h.settings.AppSettings;
import cn.zalnevik.h.settings.BrowserSettings;
import cn.zalnevik.h.settings.LayoutSettings;
import cn.zalnevik.model.CacheKey;
import cn.zalnevik.util.CryptoUtil;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.IntentUtils;
import cn.zalnevik.util.ReportUtils;
import cn.zalnevik.util.ResourceStreams;
import cn.zalnevik.util.ResourceUtils;
import cn.zalnevik.util.SdkVersion;
import cn.zalnevik.util.StreamUtils;
import cn.zalnevik.util.ToastUtils;
import cn.zalnevik.view.dialog.EditDialog;
import cn.zalnevik.view.dialog.ListDialog;
import cn.zalnevik.view.dialog.SeekBarDialog;
import cn.zalnevik.view.setting.TvIvView;
import cn.zalnevik.view.setting.TvSwView;
import cn.zalnevik.view.setting.TvTvView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Every view field stays null until bindViews runs, so nothing here may touch a row before
 * onCreate has called it.
 */
public class BaseSettingActivity extends BaseViewActivity {
    private LinearLayout settingsContainer;
    private TvTvView searchEngineView;
    private TvTvView textSizeView;
    private TvTvView loadModeView;
    private TvTvView zoomView;
    private TvSwView toggleView;
    private TvIvView clearDataView;
    private TvIvView fileView;
    private TvSwView syncView;

    /**
     * Gates the backup dialog: without write storage permission, showDownloadDialog shows nothing.
     */
    private PermissionHelper permissionHelper = new PermissionHelper(this);
    /**
     * Set by the zoom, load mode, text size and user agent choices and read only in onDestroy, so
     * settings are uploaded at most once per screen, when it closes.
     */
    private boolean settingsChanged = false;

    /**
     * Caps the seek bar at 150 and starts it at the stored text zoom. Each progress report is
     * saved immediately, so the stored zoom and the row follow the slider with no confirm step.
     */
    private void showZoomDialog() {
        SeekBarDialog dialog = new SeekBarDialog(this);
        dialog.setFormatResource(R.string.string_format_zoom_percent);
        dialog.setMax(150);
        dialog.setProgress(LayoutSettings.getInstance().getTextZoom());
        dialog.setListener(new SeekBarDialog.OnProgressListener() {
            @Override
            public void onProgressChanged2(int progress) {
                LayoutSettings.getInstance().setTextZoom(progress);
                updateZoomView();
                settingsChanged = true;
            }
        });
        dialog.show();
    }

    /**
     * Pre-checks the four clear options with the choices saved last time and clears the checked
     * ones on confirm.
     */
    private void showClearDataDialog() {
        ListDialog dialog = new ListDialog(this);
        String clearArray = BrowserSettings.getInstance().getClearArray();
        boolean[] checkedItems = new boolean[4];
        // With no saved value, all four boxes start unchecked.
        if (clearArray != null) {
            // stored in Arrays.toString form: "[true, false, ...]"
            clearArray = clearArray.substring(1, clearArray.length() - 1);
            // For example "[true, false, true, false]" loses its brackets, splits into four parts
            // and trims to true, false, true, false. Any other part count leaves every box
            // unchecked.
            String[] parts = clearArray.split(",");
            if (parts.length == 4) {
                for (int i = 0; i < 4; i++) {
                    checkedItems[i] = Boolean.parseBoolean(parts[i].trim());
                }
            }
        }
        dialog.showMultiChoice(checkedItems);
        dialog.setItemsFromPluralRes(R.array.array_clear_data);
        dialog.setItemListener(null);
        dialog.setConfirmListener(new ListDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                // The checked array goes straight to clearSelectedData, which saves it before
                // clearing, so the next dialog opens with the same boxes ticked.
                clearSelectedData(dialog.getChecked());
                ToastUtils.showShort(R.string.string_clear_confirm);
            }
        });
        dialog.show();
    }

    /**
     * Item 0 backs up everything, item 1 restores, and item 2 lets the user pick a file that
     * onActivityResult restores from. Other positions do nothing.
     */
    private void showDownloadDialog() {
        if (permissionHelper.hasWriteStoragePermission()) {
            ListDialog dialog = new ListDialog(this);
            dialog.setItemsFromResource(R.array.array_download, new ListDialog.OnItemSelectListener() {
                @Override
                public void onItemSelect(int position) {
                    switch (position) {
                        case 0:
                            BackupManager.getInstance().backupAll(BaseSettingActivity.this);
                            break;
                        case 1:
                            BackupManager.getInstance().restoreAll();
                            break;
                        case 2:
                            pickFile();
                            break;
                        default:
                            break;
                    }
                }
            });
            dialog.show();
        }
    }

    /**
     * First stores the choices in the Arrays.toString form that showClearDataDialog parses back.
     * Then it clears by index: 0 the cache directory, 1 cookies and web storage, 2 form data, 3
     * the ReportUtils history.
     */
    private void clearSelectedData(boolean[] checkedItems) {
        BrowserSettings.getInstance().setClearArray(Arrays.toString(checkedItems));
        for (int i = 0; i < checkedItems.length; i++) {
            if (checkedItems[i]) {
                switch (i) {
                    case 0:
                        FileUtils.deleteRecursively(this.getCacheDir());
                        break;
                    case 1:
                        // From Lollipop on, cookies are removed and then flushed. Earlier versions
                        // must create the CookieSyncManager before getInstance can be used to sync
                        // it.
                        if (SdkVersion.isAtLeastLollipop()) {
                            CookieManager.getInstance().removeAllCookies(null);
                            CookieManager.getInstance().flush();
                        } else {
                            CookieSyncManager.createInstance(this);
                            CookieManager.getInstance().removeAllCookie();
                            CookieSyncManager.getInstance().sync();
                        }
                        WebStorage.getInstance().deleteAllData();
                        break;
                    case 2:
                        // Form data is cleared through a throwaway NestedWebView that is destroyed
                        // straight after, so no visible view is involved.
                        NestedWebView webView = new NestedWebView(this);
                        webView.clearFormData();
                        webView.destroy();
                        break;
                    case 3:
                        ReportUtils.clearHistory();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Shown when the sync switch is turned on, so the switch is already checked on entry.
     * Confirming with short input, the negative button and cancel each uncheck it again; the
     * neutral handler does nothing.
     */
    private void showSyncLoginDialog() {
        EditDialog dialog = new EditDialog(this);
        dialog.setTitle(R.string.account_login);
        dialog.showFirstHint(R.string.setting_sync_login_hint);
        dialog.setFirstText(AppConfig.getInstance().getUsername());
        dialog.setFirstInputType(InputType.TYPE_CLASS_NUMBER);
        dialog.showSecondHint(R.string.string_input_password);
        dialog.setSecondInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        dialog.setActionListener(new EditDialog.OnActionListener() {
            @Override
            public void onConfirm() {
                String username = dialog.getFirstText();
                String password = dialog.getSecondText();
                // Both fields need at least six characters. For example, a five-digit user name
                // unchecks the switch without any network call.
                if (username.length() >= 6 &&
                        password.length() >= 6) {
                    new LoginTask().execute(username, password);
                } else {
                    syncView.setChecked(false);
                }
            }

            @Override
            public void onNeutral() {

            }

            @Override
            public void onNegative() {
                syncView.setChecked(false);
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                syncView.setChecked(false);
            }
        });
        dialog.show();
    }

    /**
     * Maps the two hide flags to a label: both hidden shows full, top only shows bottom, and
     * neither shows normal. A shown top with a hidden bottom matches no branch and leaves the row
     * unchanged; showLoadModeDialog never stores that pair.
     */
    private void updateLoadModeView() {
        boolean hideTop = LayoutSettings.getInstance().isHideTop();
        boolean hideBottom = LayoutSettings.getInstance().isHideBottom();
        if (hideTop && hideBottom) {
            loadModeView.setValue(R.string.load_mode_full);
        } else if (hideTop && !hideBottom) {
            loadModeView.setValue(R.string.load_mode_bottom);
        } else if (!hideTop && !hideBottom) {
            loadModeView.setValue(R.string.load_mode_normal);
        }
    }

    /**
     * Looks up the stored BrowserSettings.getSearchEngine value in a table keyed by drawable ids
     * and shows the matching string. Any value not in the table shows string_text_size_small.
     */
    private void updateTextSizeView() {
        HashMap<Integer, Integer> textSizeNames = new HashMap<>();
        textSizeNames.put(R.drawable.g_engine_sogou, R.string.string_text_size_small);
        textSizeNames.put(R.drawable.g_engine_baidu, R.string.string_text_size_large);
        textSizeNames.put(R.drawable.g_engine_bing, R.string.string_text_size_larger);
        textSizeNames.put(R.drawable.g_engine_so, R.string.string_text_size_huge);
        textSizeNames.put(R.drawable.g_engine_google, R.string.string_text_size_normal);
        textSizeNames.put(R.drawable.g_engine_uc, R.string.string_text_size_smaller);
        textSizeNames.put(2131230940, 2131755577);
        textSizeNames.put(R.drawable.g_engine_custom, 2131755574);
        int textSize = BrowserSettings.getInstance().getSearchEngine();
        int valueId = textSizeNames.get(textSize) != null ? textSizeNames.get(textSize)
                : R.string.string_text_size_small;
        textSizeView.setValue(valueId);
    }

    /**
     * Positions set the hide flags: 0 hides neither, 1 hides top only, 2 hides both. After any
     * selection the row is refreshed, layout listeners are told through OneShotFlags and settings
     * are marked for upload.
     */
    private void showLoadModeDialog() {
        String[] items = new String[]{getString(2131755227),
                getString(2131755228), getString(2131755226)};
        ListDialog dialog = new ListDialog(this);
        dialog.setItems(items, new ListDialog.OnItemSelectListener() {
            @Override
            public void onItemSelect(int position) {
                switch (position) {
                    case 0:
                        LayoutSettings.getInstance().setHideTop(false);
                        LayoutSettings.getInstance().setHideBottom(false);
                        break;
                    case 1:
                        LayoutSettings.getInstance().setHideTop(true);
                        LayoutSettings.getInstance().setHideBottom(false);
                        break;
                    case 2:
                        LayoutSettings.getInstance().setHideTop(true);
                        LayoutSettings.getInstance().setHideBottom(true);
                        break;
                    default:
                        break;
                }
                updateLoadModeView();
                OneShotFlags.getInstance().notifyLayoutChanged();
                settingsChanged = true;
            }
        });
        dialog.show();
    }

    /**
     * Labels and stored ids come from two parallel arrays, so picking position i stores ids[i]
     * through setSearchEngine, which updateTextSizeView reads back.
     */
    private void showTextSizeDialog() {
        String[] items = ResourceUtils.getStringsFromArray(R.array.array_text_size);
        final int[] ids = ResourceUtils.getResourceIds(R.array.array_text_size_value);
        ListDialog dialog = new ListDialog(this);
        dialog.setValueIds(R.array.array_text_size_value);
        dialog.setItems(items, new ListDialog.OnItemSelectListener() {
            @Override
            public void onItemSelect(int position) {
                // the last entry opens the custom dialog
                if (position == ids.length - 1) {
                    showCustomTextSizeDialog();
                } else {
                    BrowserSettings.getInstance().setSearchEngine(ids[position]);
                    updateTextSizeView();
                    settingsChanged = true;
                }
            }
        });
        dialog.show();
    }

    /**
     * A non-empty entry selects g_engine_custom and stores the text as the custom search. An empty
     * entry changes nothing.
     */
    private void showCustomTextSizeDialog() {
        EditDialog dialog = new EditDialog(this);
        dialog.setTitle(R.string.custom_search);
        dialog.showFirstHint(R.string.string_input_group);
        dialog.setFirstText(BrowserSettings.getInstance().getCustomSearch());
        dialog.setActionListener(new EditDialog.OnActionListener() {
            @Override
            public void onConfirm() {
                String hint = dialog.getFirstText();
                if (!TextUtils.isEmpty(hint)) {
                    BrowserSettings.getInstance().setSearchEngine(R.drawable.g_engine_custom);
                    BrowserSettings.getInstance().setCustomSearch(hint);
                    updateTextSizeView();
                }
            }

            @Override
            public void onNeutral() {

            }

            @Override
            public void onNegative() {

            }
        });
        dialog.show();
    }

    /**
     * Turns the stored user agent type into its agent string, defaulting to an empty string, and
     * then into the display name that getAgentForHost returns.
     */
    private void updateSearchEngineView() {
        int uaIndex = BrowserSettings.getInstance().getUserAgentType();
        String userAgentString = UserAgentDao.getInstance().getAgentOrDefault(uaIndex, "");
        String uaName = UserAgentDao.getInstance().getAgentForHost(userAgentString);
        searchEngineView.setValue(uaName);
    }

    /**
     * Lists each agent's url field and then a manage entry at index count. With three agents,
     * positions 0 to 2 store that agent's hash and position 3 opens UaSettingActivity.
     */
    private void showSearchEngineDialog() {
        final List<CacheKey> agents = UserAgentDao.getInstance().getAgents(true);
        final int count = agents.size();
        String[] names = new String[count + 1];
        for (int i = 0; i < count; i++) {
            names[i] = agents.get(i).url;
        }
        names[count] = getString(R.string.string_group_manage);
        ListDialog dialog = new ListDialog(this);
        dialog.setItems(names, new ListDialog.OnItemSelectListener() {
            @Override
            public void onItemSelect(int position) {
                if (position == count) {
                    openUaSettings();
                } else {
                    // The stored hash is the value getUserAgentType later hands to
                    // updateSearchEngineView.
                    BrowserSettings.getInstance().setUserAgentType(agents.get(position).hash);
                    updateSearchEngineView();
                    settingsChanged = true;
                }
            }
        });
        dialog.show();
    }

    private void openUaSettings() {
        IntentUtils.launchActivity(this, UaSettingActivity.class);
    }

    /**
     * A stored zoom of 120 shows as "120%".
     */
    private void updateZoomView() {
        int zoom = LayoutSettings.getInstance().getTextZoom();
        zoomView.setValue(zoom + "%");
    }

    /**
     * Must run after setContentView, since every lookup searches the inflated activity_setting
     * layout. titleView and backButton are fields inherited from BaseViewActivity.
     */
    public void bindViews() {
        titleView = (TextView) findViewById(R.id.title_view);
        backButton = (ImageView) findViewById(R.id.button_prev);
        settingsContainer = (LinearLayout) findViewById(R.id.layout_setting);
        searchEngineView = (TvTvView) findViewById(R.id.layout_default_search_engine);
        textSizeView = (TvTvView) findViewById(R.id.layout_text_size);
        loadModeView = (TvTvView) findViewById(R.id.layout_load_mode);
        zoomView = (TvTvView) findViewById(R.id.layout_zoom);
        toggleView = (TvSwView) findViewById(R.id.layout_toggle);
        syncView = (TvSwView) findViewById(R.id.layout_sync);
        clearDataView = (TvIvView) findViewById(R.id.layout_clear_data);
        fileView = (TvIvView) findViewById(R.id.layout_file);
    }

    /**
     * Relies on bindViews having filled every field. It labels the rows, sets both switches from
     * saved state, attaches a handler to each row and finally fills the four value rows from
     * stored settings.
     */
    public void setupListeners() {
        settingsContainer.setDividerDrawable(ResourceUtils.getDefaultDrawable());
        setBackButtonTitle(R.string.settings_base);
        searchEngineView.setText(R.string.setting_ua);
        textSizeView.setText(R.string.text_size);
        loadModeView.setText(R.string.load_mode);
        zoomView.setText(R.string.zoom_level);
        clearDataView.setTextAndIcon(R.string.setting_clear_data);
        fileView.setTextAndIcon(R.string.setting_file);
        syncView.setLabelAndChecked(R.string.setting_sync, AppConfig.getInstance().isSyncEnabled());
        syncView.setListener(new TvSwView.CheckedListener() {
            @Override
            public void onCheckedChanged(View view, boolean isChecked) {
                // Turning sync off is saved at once. Turning it on is saved only after LoginTask
                // reports success.
                if (!isChecked) {
                    AppConfig.getInstance().setSync(false);
                } else {
                    showSyncLoginDialog();
                }
            }
        });
        toggleView.setLabelAndChecked(R.string.setting_toggle, AppSettings.getInstance().isSlide());
        toggleView.setListener(new TvSwView.CheckedListener() {
            @Override
            public void onCheckedChanged(View view, boolean isChecked) {
                // Slide changes are saved directly and announced through OneShotFlags, without
                // marking settingsChanged.
                AppSettings.getInstance().setSlide(isChecked);
                OneShotFlags.getInstance().notifySlideChanged();
            }
        });
        searchEngineView.setListener(new TvTvView.ClickListener() {
            @Override
            public void onClick(View view) {
                showSearchEngineDialog();
            }
        });
        textSizeView.setListener(new TvTvView.ClickListener() {
            @Override
            public void onClick(View view) {
                showTextSizeDialog();
            }
        });
        loadModeView.setListener(new TvTvView.ClickListener() {
            @Override
            public void onClick(View view) {
                showLoadModeDialog();
            }
        });
        zoomView.setListener(new TvTvView.ClickListener() {
            @Override
            public void onClick(View view) {
                showZoomDialog();
            }
        });
        clearDataView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showClearDataDialog();
            }
        });
        fileView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDownloadDialog();
            }
        });
        updateSearchEngineView();
        updateTextSizeView();
        updateLoadModeView();
        updateZoomView();
    }

    public void onViewsReady() {

    }

    /**
     * Only results that carry an Intent are handled; a null data is dropped without calling super.
     * Request 10002 with RESULT_OK is the file chosen in pickFile and is restored through
     * restoreFromUri; everything else goes to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            if (requestCode == 10002 && resultCode == RESULT_OK) {
                BackupManager.getInstance().restoreFromUri(data.getData(), true);
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Order matters: the layout must exist before bindViews finds views, and the fields must be
     * bound before setupListeners uses them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        bindViews();
        setupListeners();
        onViewsReady();
    }

    /**
     * Uploads settings only when one of the tracked choices changed during this screen's life.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (settingsChanged) {
            BookRecordBackup.getInstance().uploadSettings();
        }
    }

    /**
     * Opens a chooser for any openable file type. The result comes back to onActivityResult under
     * request code 10002.
     */
    public void pickFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(Intent.createChooser(intent, App.getAppContext()
                .getString(R.string.string_select_file)), 10002);
    }

    /**
     * Call execute with the user name and then the password. The network login runs in
     * doInBackground, and onPostExecute applies the outcome on the main thread.
     */
    private class LoginTask extends AsyncTask<String, Void, Boolean> {
        protected Boolean doLogin(String... strings) {
            String username = strings[0];
            String password = strings[1];
            // The user name is URL-encoded, the password goes through CryptoUtil.encrypt, and the
            // device id comes from AppInfo.
            String url = String.format("http://sync.example:8080/Downloader/Login?username=%s&password=%s&deviceid=%s",
                    Uri.encode(username), CryptoUtil.encrypt(password, "0000000000000000"),
                    AppInfo.getInstance().getFallbackId());
            // The response body is parsed with Boolean.valueOf, so only the text true, in any
            // letter case, counts as success.
            boolean loginSuccess = Boolean.valueOf(StreamUtils.readStreamText(ResourceStreams.openUrl(url)));
            // On success the credentials are saved first, then downloadBackup is called before
            // uploadFullBackup, all on the background thread.
            if (loginSuccess) {
                AppConfig.getInstance().setUsername(username);
                AppConfig.getInstance().setPassword(password);
                BookRecordBackup.getInstance().downloadBackup();
                BookRecordBackup.getInstance().uploadFullBackup();
            }
            return loginSuccess;
        }

        /**
         * Sync is switched on only here, after a successful login; a failure unchecks the switch.
         */
        protected void onLoginResult(Boolean result) {
            if (result) {
                ToastUtils.showLong("已开启数据同步");
                AppConfig.getInstance().setSync(true);
            } else {
                syncView.setChecked(false);
            }
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            return doLogin(strings);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onLoginResult(result);
        }
    }
}
