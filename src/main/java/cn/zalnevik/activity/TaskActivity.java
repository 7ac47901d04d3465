/*
 * Shows the saved tasks as item views stacked in listLayout, with a top bar whose search opens a
 * suggestion overlay and a side drawer whose choices run only after it closes. onCreate runs init,
 * which binds views, wires listeners and theme, handles the launch intent and loads tasks from
 * TaskDao. Every path that adds a view goes through addTaskView, which consults and fills
 * loadedIds so a task id already on screen is skipped. A new URL goes through the add dialog into
 * ResolveTask, which probes it off the main thread and then opens it or adds and saves a task
 * view. Downloads started from the update check are matched back to their URL when the completion
 * broadcast arrives.
 */
package cn.zalnevik.activity;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.SplashActivity;
import cn.zalnevik.activity.reader.AddActivity;
import cn.zalnevik.browser.manager.OneShotFlags;
import cn.zalnevik.backup.SearchUrlBuilder;
import cn.zalnevik.dao.TaskDao;
import cn.zalnevik.h.settings.AppConfig;
import cn.zalnevik.h.settings.BrowserSettings;
import cn.zalnevik.h.settings.MetaSettings;
import cn.zalnevik.download.AppEventHub;
import cn.zalnevik.download.db.ActivityEventHandler;
import cn.zalnevik.helper.PermissionHelper;
import cn.zalnevik.helper.ShareHelper;
import cn.zalnevik.helper.UpdateChecker;
import cn.zalnevik.helper.DownloadDispatcher.DownloadListener2;
import cn.zalnevik.meta.activity.SettingActivity;
import cn.zalnevik.meta.prefs.ReaderPrefs;
import cn.zalnevik.meta.view.CacheItemView;
import cn.zalnevik.meta.view.DownloadItemView;
import cn.zalnevik.meta.view.LeftView;
import cn.zalnevik.meta.view.MetaItemView;
import cn.zalnevik.meta.view.SpeedItemView;
import cn.zalnevik.meta.view.TopView;
import cn.zalnevik.meta.view.TxtItemView;
import cn.zalnevik.model.prefs.AppState;
import cn.zalnevik.model.prefs.ScreenSize;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.util.AppFlavor;
import cn.zalnevik.util.FileTypeUtils;
import cn.zalnevik.util.IntentUtils;
import cn.zalnevik.util.ResourceUtils;
import cn.zalnevik.util.ScreenUtils;
import cn.zalnevik.util.StatusBarUtils;
import cn.zalnevik.util.ToastUtils;
import cn.zalnevik.util.UrlUtils2;
import cn.zalnevik.view.SuggestView;
import cn.zalnevik.view.dialog.SettingDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class TaskActivity extends AppCompatActivity {

    protected ActionBarDrawerToggle drawerToggle; //左边返回箭头
    private cn.zalnevik.view.SuggestView suggestView;     //搜索建议页面
    private FrameLayout maskView;  //点击后显示搜索页面的背景
    private DrawerLayout drawerLayout;
    private LeftView leftView;
    private LinearLayout listLayout;
    private TextView emptyView;
    private ImageView addUrlButton;
    private TopView topView;
    /**
     * Ids of tasks that already have a view; addTaskView adds to it, onRemove drops an id so the
     * task can be shown again, and applyTheme uses it to find views by tag.
     */
    private HashSet<Integer> loadedIds = new HashSet<>();
    protected PermissionHelper permissionHelper = new PermissionHelper(this);
    /**
     * Holds one of the action constants below; drawer callbacks set it and onDrawerClosed runs it
     * and resets it to actionNone.
     */
    protected int pendingAction = 0;
    /**
     * Read only when pendingAction is actionOpenUrl.
     */
    protected String pendingUrl;
    protected Animation showAnim, hideAnim;     //遮罩显示和隐藏动画
    protected boolean nightMode;
    //动作
    private final int actionNone = 0;
    /**
     * These are constant variables (final with a constant initializer), which is what lets
     * onDrawerClosed use them as case labels.
     */
    private final int actionOpenUrl = 1;
    private final int actionSettings = 2;
    private final int actionAdd = 3;
    private final int actionTheme = 4;
    private final int actionStorage = 5;
    private final int actionWeb = 6;

    //顶部栏回调
    TopView.TopListener topListener = new TopView.TopListener() {
        @Override
        public void onMenuClick() {
            drawerLayout.openDrawer(leftView);
        }

        @Override
        public void onSearchChanged(String query) {
            suggestView.search(query);
        }

        @Override
        public void onTitleClick() {
            // The title tap enters search mode and then calls onSearchStart itself to show the
            // overlay.
            topView.enterSearchMode();
            onSearchStart();
        }

        @Override
        public void onSearchSubmit(String query) {
            // Submitted text goes straight to openUrl, without the suffix and URL building that
            // onSelected applies.
            openUrl(query);
        }

        @Override
        public void onSearchStart() {
            suggestView.setVisibility(View.VISIBLE);
            maskView.setVisibility(View.VISIBLE);
            // The visible mask doubles as the search-mode flag that hideSuggest and onKeyDown
            // check.
            maskView.startAnimation(showAnim);
        }

        @Override
        public void onSearchEnd() {
            hideSuggest();
        }
    };

    MetaItemView.ItemCallback itemListener = new MetaItemView.ItemCallback() {
        @Override
        public void onUpdate() {
            // Reloads from TaskDao; because addTaskView skips loaded ids, only tasks not yet shown
            // get new views.
            loadTasks();
        }

        @Override
        public void onRemove(int id) {
            // Forgetting the id lets a later loadTasks or addTaskView create a view for the same
            // task again.
            loadedIds.remove(id);
        }

        @Override
        public void onOpen(String url) {
            IntentUtils.openFile(TaskActivity.this, permissionHelper, url);
        }

        @Override
        public void onShare(String url) {
            new ShareHelper(TaskActivity.this).shareFile(url);
        }

        @Override
        public void onDetail(String url) {
            IntentUtils.openUrl(TaskActivity.this, url);
        }
    };
    //左边监听
    LeftView.NavListener leftListener = new LeftView.NavListener() {
        @Override
        public void onOpenSettings() {
            // Drawer callbacks only record the choice; the work runs in onDrawerClosed once the
            // drawer has finished closing.
            pendingAction = actionSettings;
            drawerLayout.closeDrawer(leftView);
        }

        @Override
        public void onOpenUrl(String url) {
            pendingUrl = url;
            pendingAction = actionOpenUrl;
            drawerLayout.closeDrawer(leftView);
        }

        public void onStorageClick() {
            pendingAction = actionStorage;
            drawerLayout.closeDrawer(leftView);
        }

        public void onAddClick() {
            pendingAction = actionAdd;
            drawerLayout.closeDrawer(leftView);
        }

        @Override
        public void onDarkModeToggle() {
            pendingAction = actionTheme;
            drawerLayout.closeDrawer(leftView);
        }

        public void onWebAppClick() {
            pendingAction = actionWeb;
            drawerLayout.closeDrawer(leftView);
        }

        // 后退、前进、关闭在任务页没有对应的动作，只关闭抽屉
        @Override
        public void onBack() {
            drawerLayout.closeDrawer(leftView);
        }

        @Override
        public void onForward() {
            drawerLayout.closeDrawer(leftView);
        }

        @Override
        public void onClose() {
            drawerLayout.closeDrawer(leftView);
        }
    };

    //搜索页面点击事件回调
    SuggestView.SuggestListener suggestListener = new SuggestView.SuggestListener() {
        @Override
        public void onSelected(String url) {
            // Unless the configured search engine equals one fixed id, the text gets " 小说"
            // appended before SearchUrlBuilder turns it into the URL that is opened.
            hideSuggest();
            if (MetaSettings.getInstance().getSearchEngine() != 2131230937)
                url += " ".concat("小说");
            String novelUrl = SearchUrlBuilder.getInstance().resolveInput(false, url);
            openUrl(novelUrl);
        }

        @Override
        public void onSubmitted(String url) {
            // Only copies the text into the top bar's search field; nothing is opened.
            topView.setSearchText(url);
        }
    };
    /**
     * Set by finishApp; when true and the flavor is not a plugin, onDestroy ends the process with
     * System.exit(0).
     */
    protected boolean exitOnDestroy = false;

    /**
     * Picks the item view by type: 1 DownloadItemView, 2 SpeedItemView, 3 CacheItemView, 4
     * TxtItemView. The id is recorded and, with save, stored before the switch, so a task of any
     * other type gets no view but still counts as loaded.
     */
    private void addTaskView(ReaderPrefs item, boolean start, boolean save) {
        int tid;
        MetaItemView metaItemView;
        tid = item.getId();
        if (!loadedIds.contains(tid)) {
            loadedIds.add(item.getId());
            // save is true only for tasks fresh from ResolveTask; intent and loadTasks items
            // already come from TaskDao.
            if (save)
                TaskDao.getInstance().saveTask(item);
            switch (item.getType()) {
                case 1:
                    metaItemView = new DownloadItemView(this, item, itemListener);
                    // With start the new view's onHide is called before insertion; type 4 has no
                    // such call.
                    if (start)
                        ((DownloadItemView) metaItemView).onHide();
                    // Index 0 puts each view on top, so loadTasks over tasks A, B, C leaves them
                    // shown as C, B, A.
                    listLayout.addView(metaItemView, 0);
                    break;
                case 2:
                    metaItemView = new SpeedItemView(this, item, itemListener);
                    if (start)
                        ((SpeedItemView) metaItemView).onHide();
                    listLayout.addView(metaItemView, 0);
                    break;
                case 3:
                    metaItemView = new CacheItemView(this, item, itemListener);
                    if (start)
                        ((CacheItemView) metaItemView).onHide();
                    listLayout.addView(metaItemView, 0);
                    break;
                case 4:
                    metaItemView = new TxtItemView(this, item, itemListener);
                    listLayout.addView(metaItemView, 0);
                    break;
            }
        }
    }

    private void openUrl(String url) {
        IntentUtils.openUrl(this, url);
    }

    /**
     * 新建任务对话框
     */
    private void showAddDialog(String url, String title) {
        // Without write-storage permission the dialog is not shown at all.
        if (!permissionHelper.hasWriteStoragePermission()) {
            return;
        } else {
            SettingDialog dialog = new SettingDialog(this);
            dialog.setFirstText(url);
            dialog.setSecondText(title);
            dialog.showMoreButton();
            dialog.setListener(new SettingDialog.OnSettingConfirmListener() {
                @Override
                public void onConfirm(int index, String value) {
                    // Reads the dialog's texts at confirm time, so edits to the URL or title are
                    // used, and the chosen index becomes the thread count.
                    addTask(dialog.getFirstText(), dialog.getSecondText(), index);
                }
            });
            dialog.show();
        }
    }

    /**
     * Like openUrl, but opens nothing unless write-storage permission is held.
     */
    private void openPendingUrl(String url) {
        if (permissionHelper.hasWriteStoragePermission()) {
            IntentUtils.openUrl(this, url);
        }
    }

    private void addTask(String url, String title, int thread) {
        // Prefix "http" also admits "https"; empty or other schemes are dropped without feedback.
        if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
            ReaderPrefs readerItem = new ReaderPrefs();
            // The id is the URL's hashCode, so adding the same URL again yields the same id and
            // addTaskView skips it while its view is loaded.
            readerItem.setId(url.hashCode());
            readerItem.setUrl(url);
            readerItem.setName(title);
            readerItem.setThreadCount(thread);
            readerItem.setComplete(false);
            readerItem.setDir(StoragePaths.downloadDir);
            // The item's type is left for ResolveTask to fill in from the server's content type.
            ResolveTask task = new ResolveTask();
            task.execute(new ReaderPrefs[]{readerItem});
        }
    }

    private void setBackColor(int color) {
        drawerLayout.setBackgroundColor(color);
        leftView.setBackgroundColor(color);
        suggestView.setBackgroundColor(color);
        // The navigation bar is tinted only on API 21 and above and only when StatusBarUtils
        // allows it.
        if (Build.VERSION.SDK_INT >= 21) {
            if (StatusBarUtils.canTintNavigationBar())
                getWindow().setNavigationBarColor(color);
        }
    }

    private void handleIntent(Intent i) {
        String url, name;
        ReaderPrefs item;
        if (i != null) {
            // An "id" extra of 0, or none, means no stored task to show.
            int tid = i.getIntExtra("id", 0);
            if (tid != 0) {
                // Returning here also skips the URL half of the intent, so no add dialog appears
                // without permission.
                if (!permissionHelper.hasWriteStoragePermission()) return;
                item = TaskDao.getInstance().getTask(tid);
                // start is true and save false, because the task already exists in TaskDao.
                addTaskView(item, true, false);
            }
            url = i.getDataString();
            if (!TextUtils.isEmpty(url) && UrlUtils2.isHttpUrl(url)) {
                name = i.getStringExtra("title");
                // "title" wins; "name" is only the fallback when "title" is absent.
                name = name == null ? i.getStringExtra("name") : name;
                showAddDialog(url, name);
            }
        }
    }

    /**
     * Order matters: views must be bound before listeners, and listeners and theme before
     * handleIntent and loadTasks add item views to listLayout. handleIntent goes first so the task of
     * an "id" extra gets its started view before loadTasks shows the others.
     */
    private void init() {
        setContentView(2131492964);
        // Registers an ActivityEventHandler for this activity with AppEventHub.
        AppEventHub.register(new ActivityEventHandler(this));
        initViews();
        initListeners();
        handleIntent(getIntent());
        loadTasks();
        permissionHelper.hasWriteStoragePermission();
        checkUpdate();
    }

    /**
     * A recreated activity is not rebuilt in place: it relaunches SplashActivity and finishes with
     * exitOnDestroy false, so the process keeps running.
     */
    private void restart() {
        startActivity(new Intent(this, SplashActivity.class));
        finishApp(false);
    }

    private void checkUpdate() {
        UpdateChecker checker;
        // Market builds of the Play edition skip the update check entirely.
        if (AppFlavor.isMarket() && AppConfig.getInstance().isPlayEdition())
            return;
        checker = new UpdateChecker(this);
        checker.setDownloadHandler(permissionHelper);
        // downloadCallback records downloads the update dialog starts, so their completion can be
        // handled.
        checker.setDialogListener(downloadCallback);
        checker.checkUpdate(true);
    }

    private void openAdd() {
        if (!permissionHelper.hasWriteStoragePermission()) {
            return;
        } else {
            IntentUtils.start(this, AddActivity.class);
        }
    }

    private void openStorageSetting() {
        Intent i = new Intent(this, StorageSettingActivity.class);
        // StorageSettingActivity receives the extra "key" with the value "keyword".
        i.putExtra("key", "keyword");
        startActivity(i);
    }

    private void openWebApp() {
        Intent i = new Intent(this, WebAppActivity.class);
        startActivity(i);
    }

    private void openSetting() {
        IntentUtils.start(this, SettingActivity.class);
    }

    private void applyTheme() {
        // The cached flag lets onResume re-theme only when night mode changed elsewhere.
        nightMode = AppState.isNightMode();
        listLayout.setDividerDrawable(nightMode ? null : getResources().getDrawable(2131230950));
        // At night the window alpha is 0.8; otherwise it is fully opaque.
        ScreenUtils.setWindowAlpha(this, nightMode ? 0.8f : 1f);
        StatusBarUtils.setStatusBarVisible(this, !BrowserSettings.getInstance().isFullscreen());
        // -1 means the status bar height has not been measured yet, so it is measured once here.
        if (StatusBarUtils.getStatusBarHeight() == -1) {
            StatusBarUtils.initStatusBarHeight(this);
        }
        StatusBarUtils.setStatusBarColor(this, AppState.getBackgroundColor());
        StatusBarUtils.setDarkMode(this, AppState.isNightMode());
        int backColor = ResourceUtils.getColor(AppState.isNightMode() ? 2131099679 : 2131099799);
        setBackColor(backColor);
        leftView.applyTheme();
        topView.applyTextColor();
        suggestView.setContentBackground(backColor);
        //更新夜间状态
        int vid;
        View v;
        // Each item view is looked up by its task id as tag; ids without a matching view are
        // skipped.
        for (int lid : loadedIds) {
            vid = (int) lid;
            v = listLayout.findViewWithTag(vid);
            if (v != null) {
                ((MetaItemView) v).applyTheme();
            }
        }
    }

    private void hideSuggest() {
        // Does nothing when the mask is already hidden, so onSearchEnd, the mask tap and the back
        // key can all call it.
        if (maskView.getVisibility() == View.VISIBLE) {
            topView.exitSearchMode();
            maskView.setVisibility(View.GONE);
            suggestView.setVisibility(View.GONE);
        }
    }

    protected void finishApp(boolean isFinish) {
        // true makes onDestroy exit the process; restart passes false.
        exitOnDestroy = isFinish;
        finish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The x and y of each touch-down are stored through ScreenSize.setWidth and setHeight
        // before normal dispatch.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            ScreenSize.setWidth(ev.getX());
            ScreenSize.setHeight(ev.getY());
        }
        return super.dispatchTouchEvent(ev);
    }

    public void initViews() {
        // Must run after setContentView, since every view is looked up in the inflated layout.
        drawerLayout = (DrawerLayout) findViewById(2131296837);
        leftView = (LeftView) findViewById(2131296841);
        topView = (TopView) findViewById(2131296849);
        maskView = (FrameLayout) findViewById(2131296847);
        suggestView = (SuggestView) findViewById(2131296848);
        listLayout = (LinearLayout) findViewById(2131296842);
        addUrlButton = (ImageView) findViewById(2131296833);
        emptyView = (TextView) findViewById(2131296840);
        showAnim = AnimationUtils.loadAnimation(this, 2130771986);
        hideAnim = AnimationUtils.loadAnimation(this, 2130771987);
    }

    public void initListeners() {
        //添加url按钮
        if (AppFlavor.isPro())
            addUrlButton.setVisibility(View.VISIBLE);

        maskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSuggest();
            }
        });

        topView.setListener(topListener);
        leftView.setListener(leftListener);
        suggestView.setListener(suggestListener);
        suggestView.setBrowser(false);

        addUrlButton.setColorFilter(ResourceUtils.getColor(2131099799));
        addUrlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the add dialog with empty URL and title fields.
                showAddDialog(null, null);
            }
        });

        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAdd();
            }
        });

        // This toggle only syncs the drawer indicator and invalidates the options menu on open and
        // close.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, 0, 0) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                invalidateOptionsMenu();
            }
        };

        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        // A second drawer listener, used to run the choice recorded by leftListener after closing.
        DrawerLayout.DrawerListener dc = new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                switch (pendingAction) {
                    case actionAdd:
                        openAdd();
                        break;
                    case actionOpenUrl:
                        openPendingUrl(pendingUrl);
                        break;
                    case actionSettings:
                        openSetting();
                        break;
                    case actionWeb:
                        openWebApp();
                        break;
                    case actionStorage:
                        openStorageSetting();
                        break;
                    case actionTheme:
                        applyTheme();
                        break;
                }
                // Reset so that closing the drawer without a choice later does nothing.
                pendingAction = actionNone;
            }
        };

        drawerLayout.addDrawerListener(dc);
        ViewGroup.LayoutParams pm = leftView.getLayoutParams();
        // The drawer takes half the screen width, e.g. 540 px on a 1080 px wide display.
        pm.width = getResources().getDisplayMetrics().widthPixels / 2;
        leftView.setLayoutParams(pm);
        //设置黑色遮罩
        maskView.getBackground().mutate().setAlpha(127);
        // Runs last because it touches listLayout, leftView, topView and suggestView.
        applyTheme();
    }

    public void loadTasks() {
        List<ReaderPrefs> tasks = TaskDao.getInstance().getAllTasks();
        // Empty state follows the stored task count, not the number of views on screen.
        emptyView.setVisibility(tasks.size() == 0 ? View.VISIBLE : View.GONE);
        for (ReaderPrefs item : tasks) {
            addTaskView(item, false, false);
        }
    }

    /**
     * Time of the last back press that only showed the exit toast.
     */
    protected long lastBackTime = 0;

    public void onBack() {
        // Two presses within 2000 ms exit: a press at 10000 shows the toast, one at 11500 (1500 ms
        // later) exits, one at 12500 would toast again. Plugin flavors exit on the first press.
        if (!AppFlavor.isPlugin() && System.currentTimeMillis() - lastBackTime > 2000) {
            ToastUtils.showShort(this.getString(2131755083));
            lastBackTime = System.currentTimeMillis();
        } else {
            finishApp(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 10005 is handed to the permission helper's settings callback; others go to
        // the superclass.
        if (requestCode == 10005) {
            permissionHelper.onSettingsResult(requestCode);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle means a fresh start; a saved state leads to restart.
        if (savedInstanceState == null) {
            init();
        } else {
            restart();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a non-plugin flavor with exitOnDestroy set ends the whole process.
        if (!AppFlavor.isPlugin() && exitOnDestroy) {
            System.exit(0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first closes the search overlay, otherwise goes to onBack; either way the key
            // is consumed.
            if (maskView.getVisibility() == View.VISIBLE) {
                hideSuggest();
            } else {
                onBack();

            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reused activity gets later intents here and handles them the same way as at launch.
        handleIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (nightMode != AppState.isNightMode())
            applyTheme();
        // Tasks are reloaded only when OneShotFlags reports a change.
        if (OneShotFlags.getInstance().isTaskChanged()) {
            loadTasks();
        }
    }

    /**
     * Resolves a new task off the main thread: it opens a connection to learn the content type and
     * final URL, then back on the main thread it opens the page, adds a task view, or shows the
     * network error when the connection failed.
     */
    private class ResolveTask extends AsyncTask {

        protected ReaderPrefs resolveItem(ReaderPrefs[] readerItems) {
            HttpURLConnection connection = null;
            ReaderPrefs item = readerItems[0];
            String url = item.getUrl();
            String name = item.getName();
            try {
                URL realUrl = new URL(url);
                connection = (HttpURLConnection) realUrl.openConnection();
                // Connect and read each time out after 10 seconds.
                connection.setConnectTimeout(10 * 1000);
                connection.setReadTimeout(10 * 1000);
                // Asks for an uncompressed response.
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.connect();
                //mime (a response without a content type counts as a file)
                String mime = String.valueOf(connection.getContentType()).toLowerCase();
                int type;
                // mpegurl is tested first: "application/vnd.apple.mpegurl" gives 2, "text/html;
                // charset=utf-8" gives 3, "video/mp4" gives 1.
                if (mime.contains("mpegurl")) {
                    type = 2;
                } else if (mime.contains("html")) {
                    type = 3;
                } else {
                    type = 1;
                }
                item.setType(type);
                // The connection's URL after connecting is stored, so a redirect target replaces
                // the URL typed in.
                url = connection.getURL().toString();
                item.setUrl(url);
                name = TextUtils.isEmpty(name) ? UrlUtils2.getFileName(url) : name;
                // Playlist types get ".ts" appended, e.g. "clip" becomes "clip.ts".
                name = type == 2 ? name + ".ts" : name;
                item.setName(name);
            } catch (Exception e) {
            } finally {
                // Disconnects whether or not resolving succeeded; an exception leaves the item
                // with whatever was set before it.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return item;
        }

        protected void onItemResolved(ReaderPrefs item) {
            boolean useCache;
            // Type 0: the connection failed, so nothing is saved and the same URL can be added
            // again.
            if (item.getType() == 0) {
                ToastUtils.showShort(R.string.net_error);
                return;
            }
            // An HTML result is opened in the browser only if no stored task has this id;
            // otherwise, and for all other types, a view is added and the task saved.
            useCache = item.getType() == 3 && !TaskDao.getInstance().hasTask(item.getId());
            if (useCache)
                openUrl(item.getUrl());
            else
                addTaskView(item, true, true);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The untyped AsyncTask hands its arguments over as Object[], cast back here to the
            // array addTask passed in.
            return resolveItem((ReaderPrefs[]) objects);
        }

        @Override
        protected void onPostExecute(Object result) {
            onItemResolved((ReaderPrefs) result);
        }
    }

    /**
     * Created and registered once, on the first download started through downloadCallback.
     */
    private BroadcastReceiver downloadReceiver;
    /**
     * Maps DownloadManager ids to the URL each download was started with.
     */
    private HashMap<Long, String> downloadNames;

    private void onDownloadComplete(long downloadId) {
        // Nothing has been recorded until onDownloadStarted runs, so every broadcast is ignored
        // until then.
        if (downloadNames == null) return;
        String downloadFile = downloadNames.get(downloadId);
        // Ids this activity did not record, including the -1 default, are ignored.
        if (downloadFile != null) {
            ToastUtils.showShort(2131755747);
            // An APK download is opened through IntentUtils once complete; other completed
            // downloads only get the toast.
            if (FileTypeUtils.isApk(downloadFile))
                IntentUtils.openFile(TaskActivity.this, permissionHelper, downloadFile);
        }
    }

    private DownloadListener2 downloadCallback = new DownloadListener2() {
        @Override
        public void onDownloadStarted(long downloadId, String url) {
            if (downloadNames == null)
                downloadNames = new HashMap<>();
            downloadNames.put(downloadId, url);
            //注册广播
            if (downloadReceiver == null) {
                downloadReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                        onDownloadComplete(downloadId);
                    }
                };
                IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                registerReceiver(downloadReceiver, filter);
            }
        }
    };
}
