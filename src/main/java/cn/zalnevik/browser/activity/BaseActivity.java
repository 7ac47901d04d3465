/*
 * Shows the basic browser settings: user agent, search engine, layout mode, text zoom, the slide
 * switch, and the clear and backup actions. Stored values come from the BrowserSettings,
 * UiSettings and AdvanceSettings singletons. Each update method turns one of these values into the
 * label of its row, and onCreate calls all four once the views are bound. Every static show method
 * opens a dialog whose listener is handed this activity. Restoring a backup comes back through
 * onActivityResult, which passes the chosen file's path to BackupManager.
 */
package cn.zalnevik.browser.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.b.a_2;
import android.widget.LinearLayout;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.helper.BackupHelper;
import cn.zalnevik.manager.BackupManager;
import cn.zalnevik.manager.settings.AdvanceSettings;
import cn.zalnevik.manager.settings.BrowserSettings;
import cn.zalnevik.manager.settings.UiSettings;
import cn.zalnevik.reader.R;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.ThemeUtils;
import cn.zalnevik.view.dialog.EditDialog;
import cn.zalnevik.view.dialog.ListDialog;
import cn.zalnevik.view.dialog.SeekBarDialog;
import cn.zalnevik.view.setting.TvIvView;
import cn.zalnevik.view.setting.TvSwView;
import cn.zalnevik.view.setting.TvTvView;

import java.util.HashMap;

public class BaseActivity extends BaseViewActivity {

    private LinearLayout containerLayout;
    private TvTvView uaView;
    private TvTvView searchView;
    private TvTvView layoutView;
    private TvTvView textZoomView;
    private TvSwView slideView;
    private TvIvView clearView;
    private TvIvView backupView;

    /**
     * Built with this activity while the instance is constructed, before onCreate runs;
     * showBackupDialog asks it for permission before offering any backup action.
     */
    BackupHelper backupManager = new BackupHelper(this);

    static void showUserAgentDialog(BaseActivity activity) {
        String[] items = {activity.getString(R.string.ua_mobile), activity.getString(R.string.ua_ios),
                activity.getString(R.string.ua_desktop), activity.getString(R.string.ua_custom)};
        // The items array itself goes to the listener with the activity, in the same order that
        // updateUserAgentText maps stored values back to.
        ListDialog dialog = new ListDialog(activity);
        dialog.setItems(items, new BaseUserAgentSelectListener(activity, items));
        dialog.show();
    }

    static void showSearchDialog(BaseActivity activity) {
        String[] items = ThemeUtils.getStringArray(R.array.browser_search_text);
        // Icon ids come from the same array resource the dialog displays, so entry i of the text
        // list lines up with icon i handed to the listener, as long as both arrays have the same
        // length.
        int[] icons = ThemeUtils.getResourceIds(R.array.browser_search_icon);
        ListDialog dialog = new ListDialog(activity);
        dialog.setIcons(R.array.browser_search_icon);
        dialog.setItems(items, new BaseSearchSelectListener(activity, icons));
        dialog.show();
    }

    static void showLayoutDialog(BaseActivity activity) {
        String[] items = {activity.getString(R.string.dialog_layout_fixed),
                activity.getString(R.string.dialog_layout_nested), activity.getString(R.string.dialog_layout_auto)};
        ListDialog dialog = new ListDialog(activity);
        dialog.setItems(items, new BaseLayoutSelectListener(activity));
        dialog.show();
    }

    final void updateLayoutText() {

        // The local named auto holds the nested flag, and the local named nested holds the auto
        // flag; the branches below go by these locals. Both true shows the auto label, only the
        // first true shows the nested label, and both false shows the fixed label.
        boolean auto = UiSettings.getInstance().isNestedEnabled();
        boolean nested = UiSettings.getInstance().isAutoEnabled();
        int text;

        if (auto && nested) {
            text = R.string.layout_auto;
            layoutView.setValue(text);

        } else if (auto && !nested) {
            text = R.string.layout_nested;
            layoutView.setValue(text);

        } else if (!auto && !nested) {
            // When the first local is false and the second is true, no branch matches and the row
            // keeps whatever value it already showed.
            text = R.string.layout_fixed;
            layoutView.setValue(text);
        }
    }

    static void showTextZoomDialog(BaseActivity activity) {
        SeekBarDialog dialog = new SeekBarDialog(activity);
        dialog.setLabel(R.string.dialog_textzoom);
        // The slider's maximum is 150 and it starts at the stored text zoom, which
        // updateTextZoomText shows with a percent sign.
        dialog.setMax(150);
        dialog.setProgress(UiSettings.getInstance().getTextZoom());
        dialog.setOnProgressListener(new BaseTextZoomListener(activity));
        dialog.show();
    }

    // Looks up the name of the search engine from its icon
    final void updateSearchText() {

        // The map is rebuilt on every call; its keys are the drawable ids of the search icons and
        // its values the string ids of their names.
        HashMap<Integer, Integer> map = new HashMap<>();

        map.put(R.drawable.search_baidu, R.string.search_baidu);
        map.put(R.drawable.search_sogou, R.string.search_sogou);
        map.put(R.drawable.search_so, R.string.search_so);
        map.put(R.drawable.search_sm, R.string.search_sm);
        map.put(R.drawable.search_bing, R.string.search_bing);
        map.put(R.drawable.search_google, R.string.search_google);
        map.put(R.drawable.search_custom, R.string.search_custom);

        int engine = BrowserSettings.getInstance().getSearchIcon();
        // A stored icon id with no entry in the map gets the same label as the first mapped icon.
        int text = map.get(engine) != null ? map.get(engine) : R.string.search_baidu;

        searchView.setValue(text);
    }

    static void showClearDialog(BaseActivity activity) {
        ListDialog dialog = new ListDialog(activity);
        dialog.setItems(R.array.setting_clear, new BaseClearSelectListener(activity));
        dialog.show();
    }

    final void updateUserAgentText() {

        String userAgent = BrowserSettings.getInstance().getUserAgent();
        // Only exact matches count: "" gives the mobile label, and the two fixed agent strings
        // give their own two labels. Anything else, null included, shows custom, because equals on
        // a constant string returns false for null.
        int text = "".equals(userAgent) ?
                R.string.ua_mobile : "Mozilla/5.0 (iPhone;CPU iPhone OS 10_3_3) AppleWebKit/603.3.8(KHTML,like Gecko)".equals(userAgent) ?
                R.string.ua_ios : "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:46.0) Gecko/20100101 Firefox/46.0".equals(userAgent) ? R.string.ua_desktop : R.string.ua_custom;

        uaView.setValue(text);
    }

    static void showBackupDialog(BaseActivity activity) {
        // If checkPermission returns false, this method shows nothing and does nothing further.
        if (activity.backupManager.checkPermission()) {
            ListDialog dialog = new ListDialog(activity);
            dialog.setItems(R.array.setting_backup, new BaseBackupSelectListener(activity));
            dialog.show();
        }
    }

    final void updateTextZoomText() {

        int size = UiSettings.getInstance().getTextZoom();
        // For example, a stored zoom of 120 shows as "120%".
        textZoomView.setValueText(size + "%");
    }

    static void showCustomSearchDialog(BaseActivity activity) {
        EditDialog dialog = new EditDialog(activity);
        dialog.setTitle(R.string.setting_custom);
        dialog.setHint(R.string.setting_custom_search);
        dialog.setText(BrowserSettings.getInstance().getCustomSearch());
        dialog.setOnConfirmListener(new BaseCustomSearchListener(activity, dialog));
        dialog.show();
    }

    static void showCustomUserAgentDialog(BaseActivity activity) {
        EditDialog dialog = new EditDialog(activity);
        // This dialog sets no title, unlike the custom search dialog.
        dialog.setHint(R.string.setting_custom_ua);
        dialog.setText(BrowserSettings.getInstance().getCustomUserAgent());
        dialog.setOnConfirmListener(new BaseCustomUserAgentListener(activity, dialog));
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // With a null intent nothing runs here, not even the superclass handler.
        if (intent != null) {
            Uri uri = intent.getData();
            // The path is resolved before the request code is checked, so it runs for every result
            // that carries an intent.
            String file = FileUtils.getPath(this, uri);
            // Request code 10002 with RESULT_OK is the only result this class handles itself: a
            // resolved path goes to the restore, and an unresolved one shows a path-error toast.
            if (requestCode == 10002 && resultCode == RESULT_OK) {
                if (file != null) {
                    BackupManager.getInstance().restore(file);
                } else {
                    a_2.c(R.string.toast_path_error);
                }
            } else {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser_activity_base);

        titleView = findViewById(R.id.base_title);
        backView = findViewById(R.id.base_back);
        containerLayout = findViewById(R.id.base_container);
        uaView = findViewById(R.id.setting_ua);
        searchView = findViewById(R.id.setting_search);
        layoutView = findViewById(R.id.setting_layout);
        textZoomView = findViewById(R.id.setting_textzoom);
        slideView = findViewById(R.id.setting_slide);
        clearView = findViewById(R.id.setting_clear);
        backupView = findViewById(R.id.setting_backup);

        // Only containerLayout gets the themed divider here.
        Drawable drawable = ThemeUtils.getDividerDrawable();
        containerLayout.setDividerDrawable(drawable);

        setHeaderTitle(R.string.setting_base);

        uaView.setTitle(R.string.setting_ua);
        searchView.setTitle(R.string.setting_search);
        layoutView.setTitle(R.string.setting_layout);
        textZoomView.setTitle(R.string.setting_textzoom);
        clearView.setTitle(R.string.setting_clear);
        backupView.setTitle(R.string.setting_backup);

        // The slide flag is read from AdvanceSettings, the same source the advanced screen's slide
        // row uses.
        slideView.setup(R.string.setting_slide, AdvanceSettings.getInstance().isSlideEnabled());
        slideView.setOnSwitchListener(new BaseSlideListener(this));
        uaView.setOnValueClickListener(new BaseUserAgentClickListener(this));
        searchView.setOnValueClickListener(new BaseSearchClickListener(this));
        layoutView.setOnValueClickListener(new BaseLayoutClickListener(this));
        textZoomView.setOnValueClickListener(new BaseTextZoomClickListener(this));
        clearView.setOnClickListener(new BaseClearClickListener(this));
        backupView.setOnClickListener(new BaseBackupClickListener(this));

        // The labels are filled from the stored settings once every view and listener is in place.
        updateUserAgentText();
        updateSearchText();
        updateLayoutText();
        updateTextZoomText();
    }
}
