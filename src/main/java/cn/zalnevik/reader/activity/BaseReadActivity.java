/*
 * Hosts the reading screen. It finds the menu, drawer and speech panels in the layout, wires them
 * all to one MenuListener, loads the BookInfo named by the "id" extra, and builds the CurlPageView
 * on demand in refreshPage. Page events come back through pageViewListener and are passed on to
 * empty protected hooks such as onPageScrolled and onChapterSwitched. Speech runs in
 * SpeechService: the speech button binds it, page content is sent with startService, and the
 * service callback sets speechState. That state decides what the speech button, the back key and
 * showMenu do, while battery broadcasts and a cropped background image also feed the page view.
 */
package cn.zalnevik.reader.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import cn.zalnevik.R;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.dao.BookDao;
import cn.zalnevik.dao.TaskDao;
import cn.zalnevik.h.settings.AppSettings;
import cn.zalnevik.h.settings.ReadSettings;
import cn.zalnevik.model.BookInfo;
import cn.zalnevik.model.prefs.AppState;
import cn.zalnevik.model.prefs.ScreenSize;
import cn.zalnevik.reader.helper.DisplayHelper;
import cn.zalnevik.reader.callback.MenuListener;
import cn.zalnevik.reader.page.CurlPageView;
import cn.zalnevik.reader.page.PageListener;
import cn.zalnevik.reader.view.BottomView;
import cn.zalnevik.reader.view.FontView;
import cn.zalnevik.reader.view.LeftView;
import cn.zalnevik.reader.view.SettingView;
import cn.zalnevik.reader.view.SpeechView;
import cn.zalnevik.reader.view.TopView;
import cn.zalnevik.tts.SpeechService;
import cn.zalnevik.util.IntentUtils;
import cn.zalnevik.util.ReportUtils;
import cn.zalnevik.util.ResourceUtils;
import cn.zalnevik.util.ScreenUtils;
import cn.zalnevik.util.SdkVersion;
import cn.zalnevik.util.StatusBarUtils;

import java.io.File;
import java.util.HashMap;

public class BaseReadActivity extends AppCompatActivity {

    protected HashMap<Integer, Integer> chapterPageMap = new HashMap<>();
    /**
     * Read only by onPageJump, which looks up pageBase plus an offset here and takes a positive
     * value as the new last-read index.
     */
    protected HashMap<Integer, Integer> pageChapterMap = new HashMap<>();
    protected int pageBase = 0;

    protected Intent speechIntent;
    protected boolean speechFromButton;
    protected ServiceConnection speechConnection;
    protected boolean speechBound;
    /**
     * Read as follows: 1 makes the speech button pause, 2 makes it resume, and 0 (or any other
     * value) binds the service. Any non-zero value also routes showMenu to the speech panel and
     * the back key to SpeechService.sendDone.
     */
    protected int speechState;
    /**
     * Percentage derived in onBatteryChanged; it is kept so that a page view created later in
     * refreshPage starts with the current value.
     */
    protected int batteryLevel;

    protected DisplayHelper helper;
    protected BookInfo book;
    protected ProgressBar progressBar;
    protected DrawerLayout drawerLayout;
    protected RelativeLayout contentLayout;
    protected FrameLayout contentMask;
    protected TopView topView;
    protected BottomView bottomView;
    protected LeftView leftView;
    protected SettingView settingView;
    protected FontView fontView;
    protected SpeechView speechView;
    protected CurlPageView pageView;

    protected ActionBarDrawerToggle drawerToggle;
    /**
     * Set by jumpToChapter and applied later in the drawer listener's onDrawerClosed callback.
     */
    private int pendingChapter;
    private boolean pendingJump = false;

    /**
     * Single listener shared by the top, bottom, settings, font and speech views, so every menu
     * action goes through these methods.
     */
    protected MenuListener menuListener = new MenuListener() {
        @Override
        public void refreshPage(boolean force) {
            // A new page view is built only when none exists yet or when force is set, for example
            // after a new background image; otherwise the existing view is just moved to the
            // current chapter.
            if (pageView == null || force) {
                if (pageView != null) {
                    contentLayout.removeView(pageView);
                }
                pageView = new CurlPageView(BaseReadActivity.this, book, pageViewListener);
                int pixelSize = ReadSettings.getInstance().getFontSize();
                float lineHeight = ReadSettings.getInstance().getLineHeight();
                int pageColor = AppState.isNightMode() ?
                        ResourceUtils.getColor(R.color.page_front_color_night) :
                        Color.parseColor(ReadSettings.getInstance().getFontColor());
                pageView.loadBook(ReadSettings.getInstance().getBackgroundImage());
                // The same colour is passed for both arguments: the night front colour in night
                // mode, otherwise the parsed font colour from ReadSettings.
                pageView.setPageSize(pageColor, pageColor);
                pageView.setFontSize(pixelSize, lineHeight);
                pageView.setBattery(batteryLevel);
                // Index 0 puts the page beneath the other children of contentLayout, so the menus
                // and the mask stay drawn on top of it.
                contentLayout.addView(pageView, 0);
            } else {
                if (pageView.isReady()) {
                    // getChapterCount is used as the current chapter index throughout this class;
                    // the chapter is applied only once the view reports it is ready.
                    pageView.setChapter(book.getChapterCount());
                }
            }
        }

        @Override
        public void onContentTapped(boolean check) {
            if (topView.isVisibleState()) {
                if (check) {
                    contentMask.setVisibility(View.INVISIBLE);
                }
                topView.hide();
                bottomView.hide();
            } else {
                if (check) {
                    contentMask.setVisibility(View.INVISIBLE);
                }
                if (settingView.isVisible()) {
                    settingView.hide();
                } else if (fontView.isVisible()) {
                    fontView.hide();
                } else if (speechView.isVisibleState()) {
                    speechView.hide();
                } else {
                    showMenu();
                }
            }
        }

        @Override
        public void onBackgroundColorChanged(String color) {
            int intColor = Color.parseColor(color);
            drawerLayout.setBackgroundColor(intColor);
            contentLayout.setBackgroundColor(intColor);
            leftView.setBackgroundColor(intColor);
        }

        @Override
        public void nextChapter() {
            // Stops at the last chapter: with 10 chapters, index 9 is not less than 9, so nothing
            // changes.
            if (book.getChapterCount() < book.getChapters().size() - 1) {
                book.setChapterCount(book.getChapterCount() + 1);
                refreshPage(false);
            }
        }

        @Override
        public void onSpeechButtonClick() {
            // A stale state is cleared when the service is no longer running, so the tap starts a
            // fresh session instead of pausing or resuming nothing.
            if (!SpeechService.serviceRunning) {
                speechState = 0;
            }
            switch (speechState) {
                case 1:
                    speechView.pausePlayback();
                    break;
                case 2:
                    speechView.resumePlayback();
                    break;
                default:
                    // speechFromButton is sent with the next content in onSpeechContent and then
                    // reset there; the page view stays paused until the service calls onFinish.
                    speechFromButton = true;
                    pageView.pause();
                    speechBound = bindService(speechIntent, speechConnection, BIND_AUTO_CREATE);
                    break;
            }
        }

        @Override
        public void onShowSettings() {
            settingView.show();
        }

        @Override
        public void onShowFont() {
            fontView.show();
        }

        @Override
        public void onShowChapters() {
            leftView.scrollToChapter(book.getChapterCount());
            drawerLayout.openDrawer(leftView);
        }

        @Override
        public void onSpeechStateChanged(int state) {
            speechState = state;
        }

        @Override
        public void onSpeedChanged(float rate) {
            SpeechService.sendSpeedRate(BaseReadActivity.this, rate);
        }

        @Override
        public void onPageJump(int offset) {
            if (pageChapterMap == null || pageChapterMap.size() == 0) {
                return;
            }
            // Example: with pageBase 10 and offset 3 the key is 13. If 13 maps to 5, the last-read
            // index becomes 5; a missing key or a value of 0 leaves the book unchanged.
            int key = pageBase + offset;
            int chapterValue = pageChapterMap.get(key) == null ? 0 : pageChapterMap.get(key);
            if (chapterValue > 0) {
                book.setLastReadIndex(chapterValue);
            }
        }

        @Override
        public void prevChapter() {
            if (book.getChapterCount() > 0) {
                book.setChapterCount(book.getChapterCount() - 1);
                refreshPage(false);
            }
        }

        @Override
        public void onBackKey() {
            // While speech is active, back only stops it; the reader's own back handling runs on a
            // later press.
            if (speechState != 0) {
                SpeechService.sendDone(BaseReadActivity.this);
                speechState = 0;
            } else {
                onReaderBack();
            }
        }

        @Override
        public void applyNightStyle() {
            boolean night = AppState.isNightMode();
            // Night mode forces a black background and dims the window to 70% alpha; day mode
            // restores the stored colour and full alpha.
            String colorString = AppState.isNightMode() ? "#000000" : ReadSettings.getInstance().getBackgroundColor();
            menuListener.onBackgroundColorChanged(colorString);
            ScreenUtils.setWindowAlpha(BaseReadActivity.this, night ? 0.7f : 1.0f);
        }
    };

    protected PageListener pageViewListener = new PageListener() {

        @Override
        public void onTouchStart() {
            // Do nothing
        }

        @Override
        public void onProgressUpdate(int offset) {
            BaseReadActivity.this.onSpeakProgress(offset);
        }

        @Override
        public void onSpeechContent(String content) {
            // The flag travels with this content and is then cleared, so only the first content
            // sent after a button press is marked as coming from the button.
            speechIntent.putExtra("speechButton", speechFromButton);
            speechIntent.putExtra("content", content);
            startService(speechIntent);
            speechFromButton = false;
        }

        @Override
        public void onPositionFailed(int size) {
            BaseReadActivity.this.onFontSizeChanged(size);
        }

        @Override
        public void onPageScrolled(int index, int pageIndex, int pageCount) {
            BaseReadActivity.this.onPageScrolled(index, pageIndex, pageCount);
        }

        @Override
        public void onCenterTap() {
            menuListener.onContentTapped(true);
        }
    };

    protected BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBatteryChanged(intent);
        }
    };

    /**
     * Derives a percentage from the broadcast extras. For example, level 45 with scale 50 gives 45
     * * 100 / 50 = 90. A scale of 0 is skipped, which avoids dividing by zero and keeps the
     * previous level.
     */
    protected void onBatteryChanged(Intent intent) {
        if (intent == null) {
            return;
        }
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }
        int level = bundle.getInt("level");
        int total = bundle.getInt("scale");
        if (total != 0) {
            batteryLevel = level * 100 / total;
            if (pageView != null) {
                pageView.setBattery(batteryLevel);
            }
        }
    }

    /**
     * The following hooks do nothing here; a subclass overrides them to react to book, chapter,
     * page and speech events.
     */
    protected void onBookLoaded() {

    }

    protected void onChapterSwitched(int index) {

    }

    protected void onFontSizeChanged(int sp) {

    }

    protected void onPageScrolled(int fileIndex, int index, int chapterPageCount) {

    }

    protected void onSpeakProgress(int syncPosition) {

    }

    protected void onMenuShown() {

    }

    protected void onReaderBack() {

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the down point of each gesture is recorded in ScreenSize, before the event is
        // dispatched normally.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            ScreenSize.setWidth(ev.getX());
            ScreenSize.setHeight(ev.getY());
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * The jump is deferred to the drawer listener's onDrawerClosed callback, which applies it only if the index
     * is below the chapter count.
     */
    public void jumpToChapter(int index) {
        pendingJump = true;
        pendingChapter = index;
        drawerLayout.closeDrawer(leftView);
    }

    protected void showMenu() {
        // The mask is shown first so that a tap outside the menus reaches onContentTapped and
        // closes them.
        contentMask.setVisibility(View.VISIBLE);
        if (speechState == 0) {
            topView.show();
            bottomView.show();
            onMenuShown();
        } else {
            speechView.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or crop can return no data; the result is then ignored, and super is
        // not called for it.
        if (data == null) {
            return;
        }
        if (requestCode == IntentUtils.REQUEST_CHOOSE_FILE && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            cropImage(uri);
        } else if (requestCode == 10004 && resultCode == RESULT_OK) {
            ReadSettings.getInstance().setBackgroundImage(screenshotPath);
            ReadSettings.getInstance().setBackgroundColor("#FFFFFF");
            if (AppState.isNightMode()) {
                // In night mode the image path and white colour are stored but not applied now, so
                // the night background stays.
                return;
            }
            menuListener.onBackgroundColorChanged(ReadSettings.getInstance().getBackgroundColor());
            menuListener.refreshPage(true);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * File where the crop activity writes its output and which then becomes the reading background
     * image.
     */
    private String screenshotPath = StoragePaths.metaDir + "/reader.png";

    /**
     * Requests a crop with the screen's aspect ratio and an output size of the screen dimensions
     * passed through pxToDpRounded. return-data is false and EXTRA_OUTPUT points at
     * screenshotPath, so the image arrives as a file.
     */
    private void cropImage(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", true);
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", ScreenUtils.getScreenWidth());
        intent.putExtra("aspectY", ScreenUtils.getScreenHeight());
        intent.putExtra("outputX", ScreenUtils.pxToDpRounded(ScreenUtils.getScreenWidth()));
        intent.putExtra("outputY", ScreenUtils.pxToDpRounded(ScreenUtils.getScreenHeight()));
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(screenshotPath)));
        startActivityForResult(intent, 10004);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The navigation-bar flag is restored before the layout is set, using the value saved in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            StatusBarUtils.hasNavBarBackground = savedInstanceState.getBoolean("nav_exist");
        }
        setContentView(R.layout.activity_base_read);
        StatusBarUtils.enableShortEdgeCutout(this);

        StatusBarUtils.enterFullScreen(this);
        StatusBarUtils.setTranslucentNavigation(this);

        // helper must exist before initListeners, which hands it to every panel. loadBook runs
        // after the views are found because it writes the title into topView. speechIntent must be
        // set before any page content reaches onSpeechContent.
        helper = new DisplayHelper(BaseReadActivity.this);
        findViews();
        initListeners();
        loadBook();
        createServiceConnection();
        speechIntent = new Intent(BaseReadActivity.this, SpeechService.class);
        speechIntent.setAction("startService");
    }

    public void findViews() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        bottomView = (BottomView) findViewById(R.id.bottom_view);
        topView = (TopView) findViewById(R.id.top);
        leftView = (LeftView) findViewById(R.id.content_left);
        contentLayout = (RelativeLayout) findViewById(R.id.content_layout);
        contentMask = (FrameLayout) findViewById(R.id.content_mask);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        settingView = (SettingView) findViewById(R.id.setting_view);
        speechView = (SpeechView) findViewById(R.id.voice_detail);
        fontView = (FontView) findViewById(R.id.font_view);
    }

    public void initListeners() {
        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level
        // right after registration.
        registerReceiver(batteryReceiver, iFilter);
        // Locked closed so the chapter drawer cannot be swiped open; it is opened only through
        // onShowChapters.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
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
        // Second listener: it carries out the jump requested by jumpToChapter once the drawer has
        // finished closing.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View v, float offset) {
                // No-op
            }

            @Override
            public void onDrawerClosed(View v) {
                // Apply a pending chapter jump once its index is within the chapter list
                if (pendingJump && pendingChapter < book.getChapters().size()) {
                    pendingJump = false;
                    book.setChapterCount(pendingChapter);
                    book.setLastReadIndex(0); // Always at beginning when jumping to another chapter
                    onChapterSwitched(pendingChapter);
                }
            }

            @Override
            public void onDrawerOpened(View v) {
                // No-op
            }

            @Override
            public void onDrawerStateChanged(int type) {
                // No-op
            }
        });

        contentMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuListener.onContentTapped(true);
            }
        });

        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuListener.onContentTapped(true);
            }
        });

        topView.setListener(menuListener);
        topView.setHelper(helper);
        bottomView.setListener(menuListener);
        bottomView.setHelper(helper);
        leftView.setHelper(helper);
        settingView.setListener(menuListener);
        settingView.setHelper(helper);
        speechView.setListener(menuListener);
        speechView.setHelper(helper);
        fontView.setListener(menuListener);
        fontView.setHelper(helper);

        // Screen and colour setup runs after the listeners are attached, because applyNightStyle
        // changes the background of leftView and the layouts.
        helper.keepScreenOn();
        helper.restoreBrightness();
        menuListener.applyNightStyle();
        applyBackgroundColor(Color.BLACK);
        applyNightMode();
    }

    private void applyBackgroundColor(int color) {
        topView.setBackgroundColor(color);
        bottomView.setBackgroundColor(color);
        fontView.setBackgroundColor(color);
        speechView.setBackgroundColor(color);
        settingView.setBackgroundColor(color);
        // The navigation bar colour is set only on Lollipop and later, and only when
        // StatusBarUtils reports the flag allowing it.
        if (SdkVersion.isAtLeastLollipop() && StatusBarUtils.hasNavBarColorFlag()) {
            getWindow().setNavigationBarColor(color);
        }
    }

    private void applyNightMode() {
        topView.setNight(true);
        leftView.setNight(true);
        bottomView.setNight(true);
        fontView.setNight(true);
        speechView.setNight(true);
        settingView.setNight(true);
    }

    public void loadBook() {
        // A missing extra gives id 0. If no book is found, the title, onBookLoaded and the read
        // event are all skipped and book stays null.
        int bookId = getIntent().getIntExtra("id", 0);
        TaskDao.getInstance().touchTask(bookId);
        book = BookDao.getInstance().getById(bookId);
        if (book != null) {
            topView.setName(book.getName());
            onBookLoaded();
            ReportUtils.logReadEvent("document:" + book.getUrl(), "[书籍]" +book.getName());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration from initListeners. The speech unbind is guarded by speechBound
        // and clears it, so onFinish will not unbind a second time.
        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver);
        }
        if (speechBound) {
            unbindService(speechConnection);
            speechBound = false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys turn pages unless the speech service is bound
        if (AppSettings.getInstance().isVoiceTurn() && !speechBound && pageView != null) {
            // Returning true consumes the key, so the system volume does not change while it turns
            // pages.
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                pageView.turnToPreviousPage();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                pageView.turnPage(false);
                return true;
            }
        }
        // BACK goes to onBackKey whether or not volume turning is on.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            menuListener.onBackKey();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can restore the flag after the activity is recreated.
        outState.putBoolean("nav_exist", StatusBarUtils.hasNavBarBackground);
    }

    /**
     * Builds the connection used by onSpeechButtonClick. On connect it registers a callback with
     * the local service, which drives page turns, speechState, the timer display and the final
     * unbind.
     */
    protected void createServiceConnection() {
        speechConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // The cast works only because SpeechService is bound in the same process and
                // returns its LocalBinder.
                SpeechService.LocalBinder binder = (SpeechService.LocalBinder) service;
                binder.getService().setCallback(new SpeechService.SpeechCallback() {
                    @Override
                    public void onEngineUnavailable() {
                        // Do nothing
                    }

                    @Override
                    public void onComplete() {
                        // The page view is touched only on the UI thread; after each finished
                        // passage it turns forward to the next page.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pageView.turnPage(true);
                            }
                        });
                    }

                    @Override
                    public void onStateChanged(int state) {
                        // Keeps the activity's state in step with the service, so the next tap on
                        // the speech button pauses or resumes correctly.
                        BaseReadActivity.this.speechState = state;
                    }

                    @Override
                    public void onMinutesChanged(int minutes) {
                        speechView.setTimer(minutes);
                    }

                    @Override
                    public void onInitFailed() {
                        // Do nothing
                    }

                    @Override
                    public void onFinish() {
                        // Resumes the page view that onSpeechButtonClick paused, then releases the
                        // binding if it is still held.
                        pageView.resume();
                        if (speechBound) {
                            unbindService(speechConnection);
                            speechBound = false;
                        }
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                // Do nothing
            }
        };
    }

}
