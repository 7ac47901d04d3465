/*
 * Plays one video URL from the intent in a VideoView with a ControlView overlay, handled by
 * VideoPlayerHelper. onCreate blackens the system bars, binds both views and calls initPlayer,
 * which starts in portrait. The landscape flag is changed by onExitClicked and
 * onConfigurationChanged; in landscape the status bar follows the controls' visibility and the
 * controls get a side margin. Back in landscape returns to portrait instead of leaving, and
 * onPause sends a play-button press for non-local sources while playing.
 */
package cn.zalnevik.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import cn.zalnevik.model.prefs.AppState;
import cn.zalnevik.helper.PermissionHelper;
import cn.zalnevik.model.prefs.ScreenSize;
import cn.zalnevik.player.video.VideoPlayerHelper;
import cn.zalnevik.player.listener.OrientationCallback;
import cn.zalnevik.player.listener.OrientationDetector;
import cn.zalnevik.player.view.ControlView;
import cn.zalnevik.util.FileTypeUtils;
import cn.zalnevik.util.ScreenUtils;
import cn.zalnevik.util.StatusBarUtils;
import cn.zalnevik.util.UrlUtils;
import cn.zalnevik.util.UrlUtils2;

public class VideoActivity extends AppCompatActivity implements OrientationCallback {

    private ControlView controlView;
    private VideoPlayerHelper player;
    private OrientationDetector orientationSensor;
    private VideoView videoView;
    private PermissionHelper permissionHelper;

    /**
     * autoRotate reflects the system rotation setting read once in initPlayer; landscape is the
     * current orientation state.
     */
    private boolean autoRotate, landscape;
    private String videoTitle;
    private String videoUrl;
    /**
     * Set to the status bar height and used as the control view's side margin in landscape.
     */
    private int sideMargin;//左右留出空白

    private void applyBlackNavBar() {
        StatusBarUtils.setStatusBarColor(this, Color.BLACK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setNavigationBarColor(Color.BLACK);
    }

    private void setupControls() {
        // Acts as a press of the play button right after setup; file URLs also lose the more
        // button.
        controlView.onPlayButtonClick();
        if (UrlUtils.isFileUrl(videoUrl))
            controlView.hideMoreButton();
    }

    /**
     * -1 equals MATCH_PARENT, so setVideoSize(-1, -1) makes the video fill its parent.
     */
    private void setVideoSize(int w, int h) {
        ViewGroup.LayoutParams params = videoView.getLayoutParams();
        params.width = w;
        params.height = h;
        videoView.setLayoutParams(params);
    }

    @Override
    public void onControlsVisibilityChanged(boolean isShowing) {
        // In portrait the status bar is left as it is.
        if (landscape) {
            if (isShowing) {
                StatusBarUtils.showStatusBar(VideoActivity.this);
            } else {
                StatusBarUtils.hideStatusBar(VideoActivity.this);
            }
        }
    }

    @Override
    public void onOrientationSwitch(boolean fullScreen, boolean limitLeft) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        // Full screen puts sideMargin on the left when limitLeft is set, otherwise on the right;
        // not full screen means no margin. With sideMargin 72 and (true, false) the right margin
        // is 72.
        lp.setMargins(
                fullScreen && limitLeft ? sideMargin : 0,
                0,
                fullScreen && !limitLeft ? sideMargin : 0,
                0
        );
        controlView.setLayoutParams(lp);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            ScreenSize.setWidth(ev.getX());
            ScreenSize.setHeight(ev.getY());
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void finish() {
        super.finish();
        // Leaving fades the player out instead of using the default transition.
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    protected void initPlayer() {
        sideMargin = ScreenUtils.getStatusBarHeight(this);
        permissionHelper = new PermissionHelper(this);
        orientationSensor = new OrientationDetector(this, this);
        // 1 in ACCELEROMETER_ROTATION means system auto-rotate is on.
        autoRotate = Settings.System.getInt(getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0) == 1;

        // Records "meta:home" as the current URL in AppState.
        AppState.setCurrentUrl("meta:home");

        videoUrl = getIntent().getDataString();
        String name = getIntent().getStringExtra("key");

        // The "key" extra is the title; without it the file name from the URL is shown.
        videoTitle = TextUtils.isEmpty(name) ? UrlUtils2.getFileName(videoUrl) : name;

        controlView.setTitle(videoTitle);
        //返回点击
        controlView.setVideoBack(this);

        player = new VideoPlayerHelper(this);
        player.setUp(videoView, controlView, videoUrl, name, permissionHelper);

        // Playback always starts in portrait at full size.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setVideoSize(-1, -1);
        setupControls();
    }

    @Override
    public void onExitClicked() {
        // Invert orientation
        setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // The icon is set from !landscape before the flag flips, so it matches the new
        // orientation.
        controlView.setFullscreenIcon(!landscape);
        landscape = !landscape;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscape = true;
            StatusBarUtils.enterFullScreen(this);
            // The landscape path always reserves the margin on the right, since limitLeft is false
            // here.
            onOrientationSwitch(true, false);
            // The sensor is enabled only when system auto-rotate is off.
            if (!autoRotate)
                orientationSensor.enable();

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            StatusBarUtils.showStatusBar(this);
            StatusBarUtils.exitFullScreen(this);
            onOrientationSwitch(false, false);
            orientationSensor.disable();
            landscape = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyBlackNavBar();
        setContentView(2131492897);
        videoView = (VideoView) findViewById(2131296914);
        controlView = (ControlView) findViewById(2131296913);

        initPlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Errors while releasing the player are caught and printed so destroying the activity
        // still completes.
        orientationSensor.disable();
        try {
            if (player != null)
                player.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // In landscape, back only switches to portrait and consumes the key.
            if (landscape) {
                onExitClicked();
                return true;
            } else {
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null && controlView != null && player.isPlaying()) {
            // Local files get no play-button press when the activity pauses.
            if (!FileTypeUtils.isLocalFile(videoUrl)) {
                controlView.onPlayButtonClick();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
