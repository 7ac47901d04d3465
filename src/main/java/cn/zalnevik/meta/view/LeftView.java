/*
 * Builds a side navigation panel of icon-and-label rows inflated from left_view_meta. Each
 * constructor runs initialize, which inflates the views, attaches click handling and sets icons in
 * that order. All clicks go through one onClick switch on the view id. Most rows hand a fixed URL
 * or a meta: address to NavListener. The dark-mode row updates stored state itself before
 * notifying the listener, and the share row is handled locally. setListener must be called before
 * the panel can be clicked, because onClick calls the listener directly.
 */
package cn.zalnevik.meta.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.config.WebUrls;
import cn.zalnevik.helper.ShareHelper;
import cn.zalnevik.h.settings.AppConfig;
import cn.zalnevik.model.prefs.AppState;
import cn.zalnevik.util.ResourceUtils;
import cn.zalnevik.util.SdkVersion;
import cn.zalnevik.view.setting.IvTvView;

public class LeftView extends LinearLayout implements View.OnClickListener {
    private IvTvView favoritesItem, historyItem, notesItem, offlineItem, discoverItem, settingsItem;
    private IvTvView backItem, forwardItem, homeItem, darkModeItem, closeItem;
    private TextView titleView;
    private Context context;
    private NavListener listener;

    public LeftView(Context context) {
        super(context);
        initialize();
    }

    public LeftView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public LeftView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    /**
     * inflateViews has to run first, because the next two steps use the views it finds.
     */
    private void initialize() {
        context = getContext();
        inflateViews();
        bindListeners();
        setIconsAndLabels();
    }

    public void inflateViews() {
        LayoutInflater.from(context).inflate(R.layout.left_view_meta, this, true);
        titleView = findViewById(R.id.left_title);

        backItem = findViewById(R.id.left_back);
        forwardItem = findViewById(R.id.forward);
        darkModeItem = findViewById(R.id.night);
        closeItem = findViewById(R.id.close);
        favoritesItem = findViewById(R.id.favorites);
        historyItem = findViewById(R.id.history);
        notesItem = findViewById(R.id.note_list);
        offlineItem = findViewById(R.id.offline);
        homeItem = findViewById(R.id.home);
        discoverItem = findViewById(R.id.discover);
        settingsItem = findViewById(R.id.settings);
    }

    /**
     * Every row uses this view as its listener, so clicks are routed by id in onClick. Outside the
     * play edition, notes is shown only when the deadline is non-zero and discover only on
     * Marshmallow or later. In other cases, those rows keep whatever visibility the layout gives
     * them.
     */
    public void bindListeners() {
        backItem.setOnClickListener(this);
        darkModeItem.setOnClickListener(this);
        favoritesItem.setOnClickListener(this);
        historyItem.setOnClickListener(this);
        notesItem.setOnClickListener(this);
        offlineItem.setOnClickListener(this);
        forwardItem.setOnClickListener(this);
        closeItem.setOnClickListener(this);
        homeItem.setOnClickListener(this);
        discoverItem.setOnClickListener(this);
        settingsItem.setOnClickListener(this);
        if (!AppConfig.getInstance().isPlayEdition()) {
            if (AppConfig.getInstance().getDeadline() != 0) {
                notesItem.setVisibility(View.VISIBLE);
            }
            if (SdkVersion.isAtLeastMarshmallow()) {
                discoverItem.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setIconsAndLabels() {
        favoritesItem.setIconAndText(R.drawable.ic_favorite, R.string.menu_favorite);
        historyItem.setIconAndText(R.drawable.ic_history, R.string.a_title);
        offlineItem.setIconAndText(R.drawable.ic_offline, R.string.menu_share_app);
        notesItem.setIconAndText(R.drawable.ic_notebook, R.string.menu_notes);

        backItem.setIconAndText(R.drawable.ic_back, R.string.menu_back);
        darkModeItem.setIconAndText(R.drawable.ic_night, R.string.menu_dark_mode_you);
        forwardItem.setIconAndText(R.drawable.ic_forward, R.string.menu_forward);
        closeItem.setIconAndText(R.drawable.ic_close, R.string.menu_close);
        homeItem.setIconAndText(R.drawable.ic_home, R.string.home);
        discoverItem.setIconAndText(R.drawable.ic_explore, R.string.menu_discover);
        settingsItem.setIconAndText(R.drawable.ic_settings, R.string.action_settings);
    }

    /**
     * Recolors the title with the theme color and asks each row to apply the theme. Call it after
     * the theme or night mode changes.
     */
    public void applyTheme() {
        titleView.setTextColor(ResourceUtils.getThemeColor());
        backItem.applyTheme();
        darkModeItem.applyTheme();
        favoritesItem.applyTheme();
        historyItem.applyTheme();
        notesItem.applyTheme();
        offlineItem.applyTheme();
        forwardItem.applyTheme();
        closeItem.applyTheme();
        homeItem.applyTheme();
        discoverItem.applyTheme();
        settingsItem.applyTheme();
    }

    @Override
    public void onClick(View view) {
        // Each case relies on the ids found in inflateViews. An id with no case, such as a click
        // on the title, does nothing.
        switch (view.getId()) {
            case R.id.left_back:
                listener.onBack();
                break;
            case R.id.forward:
                listener.onForward();
                break;
            case R.id.favorites:
                // The favorites row opens WebUrls.aboutUrl, and the history row opens
                // WebUrls.helpUrl.
                listener.onOpenUrl(WebUrls.aboutUrl);
                break;
            case R.id.note_list:
                listener.onOpenUrl(WebUrls.notesUrl);
                break;
            case R.id.night:
                // Flips the stored state and writes the same new value to both AppState and
                // AppConfig so they agree, then notifies the listener. For example, if night mode
                // is true, both stores become false before onDarkModeToggle runs.
                boolean isNightMode = AppState.isNightMode();
                AppState.setNightMode(!isNightMode);
                AppConfig.getInstance().setNightMode(!isNightMode);
                listener.onDarkModeToggle();
                break;
            case R.id.home:
                listener.onOpenUrl("meta:home");
                break;
            case R.id.history:
                listener.onOpenUrl(WebUrls.helpUrl);
                break;
            case R.id.offline:
                // Sharing is done here without the listener; the true argument is passed through
                // to shareAppInfo.
                ShareHelper shareHelper = new ShareHelper(context);
                shareHelper.shareAppInfo(true);
                break;
            case R.id.settings:
                listener.onOpenSettings();
                break;
            case R.id.close:
                listener.onClose();
                break;
            case R.id.discover:
                listener.onOpenUrl("meta:document/discover");
                break;
        }
    }

    public void setListener(NavListener listener) {
        this.listener = listener;
    }

    /**
     * Implemented by the host. It receives URLs and meta: addresses to open, plus navigation and
     * window actions.
     */
    public interface NavListener {
        void onOpenUrl(String url);

        void onOpenSettings();

        void onDarkModeToggle();

        void onBack();

        void onForward();

        void onClose();
    }
}
