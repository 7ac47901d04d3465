/*
 * Draws the player's control overlay on top of a video and turns taps, drags and seek-bar moves
 * into calls on VideoPlayerHelper and OrientationCallback. Touches on the capture area pass
 * through onTouch into a GestureDetector. onDown takes a snapshot of the position, the first
 * onScroll picks a mode, later scrolls adjust seek, volume or brightness, and ACTION_UP commits a
 * pending seek. A Handler hides the bars 5 seconds after showControls unless the timer is
 * cancelled or restarted. The view must be built with an Activity context. setVideoBack must be
 * called before anything shows or hides the controls, because those paths call the callback
 * directly. Most actions do nothing until setVideoHelper is called.
 */
package cn.zalnevik.player.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.player.listener.OrientationCallback;
import cn.zalnevik.player.video.VideoPlayerHelper;
import cn.zalnevik.util.ScreenUtils;
import cn.zalnevik.view.OptionsPopup;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ControlView extends RelativeLayout implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Cast to Activity for window brightness, finish() and window attributes, so it must be an
     * Activity.
     */
    private Context context;
    /**
     * Starts true. showControlBars sets it and hideControls clears it, and hideHandler and
     * showSpeedHint read it.
     */
    public boolean controlsVisible = true;
    // 手势类型
    private final static int SEEK = 1;
    private final static int VOLUME = 2;
    private final static int LIGHT = 3;
    /**
     * 0 means no gesture in progress. The first scroll of a touch sets it, and ACTION_UP in
     * onTouch resets it.
     */
    private int gestureMode = 0;

    private View rootView;
    private RelativeLayout centerLayout;
    private LinearLayout topLayout, bottomLayout;
    private ImageView backButton, moreButton, lockButton;
    private TextView titleText;
    private RelativeLayout seekOverlay;
    private LinearLayout touchArea;
    private ProgressBar gestureProgress, loadingBar;
    private TextView currentTimeText, totalTimeText, gestureText;
    private SeekBar seekBar;
    private ImageView centerIcon, bottomPlayButton, playButton, fullscreenButton;
    // 记录当前播放进度
    private int currentPosition, duration, seekTarget;
    // 声音
    private AudioManager audioManager;
    /**
     * Volume is in STREAM_MUSIC index units. Both values stay 0 if no AudioManager was returned.
     */
    private int maxVolume, curVolume;
    // 屏幕亮度
    private WindowManager.LayoutParams windowParams;
    /**
     * Brightness uses a 0 to 255 scale, with the maximum fixed at 255 in initPlayerState.
     */
    private int maxBrightness, curBrightness;
    // 控制栏回调
    private OrientationCallback backCallback;
    // 播放器工具类
    private VideoPlayerHelper videoHelper;
    // 手势监听
    private GestureDetector gestureDetector;

    public ControlView(Context context) {
        this(context, null);
    }

    public ControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * initPlayerState must come first, because it inflates the views that initListeners then
     * attaches listeners to.
     */
    public ControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        initPlayerState();
        initListeners();
    }

    // 获取当前屏幕亮度
    private int getCurrentBrightness() {
        // 255 is what comes back when the system setting cannot be read.
        int currentBrightness = 255;
        // -1 is LayoutParams.BRIGHTNESS_OVERRIDE_NONE, so the system value is read. Otherwise the
        // window's 0 to 1 value is scaled, for example 0.5 times 255 gives 127 after truncation.
        if (windowParams.screenBrightness == -1) {
            // 跟随系统亮度
            try {
                currentBrightness = Settings.System.getInt(context.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            // 窗口设置的亮度值
            currentBrightness = (int) (windowParams.screenBrightness * 255);
        }
        return currentBrightness;
    }

    /**
     * GestureDetector gives distX as the previous x minus the current x, so a positive value means
     * the finger moved left, which rewinds. Each qualifying event moves 1500 ms. For example,
     * position 5000 with distX of 10 px against a 6 px threshold becomes 3500.
     */
    private void seekByScroll(float distX, float distY, float threshold) {
        if (Math.abs(distX) > Math.abs(distY)) {
            // 往回拖动
            if (distX >= threshold) {
                centerIcon.setImageResource(R.mipmap.ic_action_seek_to_back);
                // The guard and max(0, ...) keep the position non-negative: 1200 becomes 0, and
                // 800 is left unchanged.
                if (currentPosition > 1000) {
                    currentPosition = Math.max(0, currentPosition - 1500);
                }
                // 向前拖动
            } else if (distX <= -threshold) {
                centerIcon.setImageResource(R.mipmap.ic_action_seek_to_front);
                if (currentPosition < duration) {
                    currentPosition += 1500;
                }
            }
        }
        // The UI and seekTarget update even when no step was taken. onTouch passes seekTarget to
        // seekTo on ACTION_UP.
        seekTarget = currentPosition;
        seekBar.setProgress(currentPosition);
        currentTimeText.setText(formatTime(currentPosition));
        // This shows, for example, 01:05/03:20 in the gesture hint.
        String durationText = formatTime(currentPosition) + "/" + formatTime(duration);
        gestureText.setText(durationText);
    }

    /**
     * Runs only for the first scroll after onDown and fixes the mode for the whole drag from that
     * first delta. Ties count as horizontal.
     */
    private void onScrollGesture(MotionEvent e1, float distX, float distY) {
        if (videoHelper != null) {
            // 显示手势提示框
            int screenWidth = ScreenUtils.getScreenWidth();
            seekOverlay.setVisibility(View.VISIBLE);
            if (Math.abs(distX) >= Math.abs(distY)) {
                // 左右滑动
                gestureProgress.setVisibility(View.INVISIBLE);
                gestureText.setVisibility(View.VISIBLE);
                gestureMode = SEEK;
                // Progress is switched off for the drag. onTouch switches it back on after seeking
                // on ACTION_UP.
                videoHelper.progressEnabled = false;
                // Cancelling the pending hide keeps the bars on screen while the seek drag lasts.
                cancelHide();
                showControlBars();
            } else {
                gestureProgress.setVisibility(View.VISIBLE);
                gestureText.setVisibility(View.INVISIBLE);
                // e1 is the down event, so the touch's starting side decides the mode: the right
                // half gives volume and the left half gives brightness.
                if (e1.getX() > screenWidth / 2) {
                    showVolumeOverlay();
                } else {
                    showBrightnessOverlay();
                }
            }
        }
    }

    /**
     * Any message hides the bars if they are showing. scheduleHide posts what 0 and cancelHide
     * removes it. The no-argument Handler binds to the looper of the thread that builds the view.
     */
    private Handler hideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (controlsVisible) {
                hideControls();
            }
        }
    };

    private void scheduleHide() {
        if (hideHandler != null) {
            hideHandler.removeMessages(0);
            // Removing first leaves at most one pending hide, so each call restarts the 5000 ms
            // countdown.
            hideHandler.sendEmptyMessageDelayed(0, 5000);
        }
    }

    private void cancelHide() {
        hideHandler.removeMessages(0);
    }

    /**
     * This only prepares the overlay's range and icon and sets the mode. adjustBrightness moves
     * the progress afterwards.
     */
    private void showBrightnessOverlay() {
        gestureProgress.setMax(maxBrightness);
        gestureProgress.setProgress(curBrightness);
        centerIcon.setImageResource(R.mipmap.ic_action_light);
        gestureMode = LIGHT;
    }

    private void showVolumeOverlay() {
        gestureProgress.setMax(maxVolume);
        gestureProgress.setProgress(curVolume);
        centerIcon.setImageResource(R.mipmap.ic_action_volume_on);
        gestureMode = VOLUME;
    }

    /**
     * Per-touch state: distance is the scroll threshold in px, and scrolling is true from onDown
     * until the first onScroll, so the mode is chosen once per touch.
     */
    class GestureHandler implements GestureDetector.OnGestureListener {
        private int distance;
        private boolean scrolling = false;

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            toggleControls();
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (videoHelper != null) {
                // Hiding this button on each scroll also meets one of the conditions showSpeedHint
                // checks.
                bottomPlayButton.setVisibility(View.GONE);
                if (scrolling) {
                    onScrollGesture(e1, distanceX, distanceY);
                }
                // The first event also applies a step right after the mode is chosen. If
                // gestureMode is 0, the event does nothing.
                switch (gestureMode) {
                    case SEEK:
                        seekByScroll(distanceX, distanceY, distance);
                        break;
                    case VOLUME:
                        adjustVolume(distanceX, distanceY, distance);
                        break;
                    case LIGHT:
                        adjustBrightness(distanceX, distanceY, distance);
                        break;
                    default:
                        break;
                }
                // Cleared so onScrollGesture does not pick the mode again until the next onDown.
                scrolling = false;
            }
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onDown(MotionEvent e) {
            if (videoHelper != null) {
                // The threshold is 2 dp rounded to pixels, for example 6 px at density 3.
                distance = ScreenUtils.dpToPxRounded(2.0F);
                // The snapshot lets seekByScroll step from the real playback position at the start
                // of each touch.
                currentPosition = videoHelper.getCurrentPosition();
                duration = videoHelper.getDuration();
                scrolling = true;
            }
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }
    }

    /**
     * The brightness is read again from the window on each call. distY is the previous y minus the
     * current y, so moving up brightens by 8. For example, a window value of 0.5 reads as 127,
     * becomes 135, and is written as 135/255.
     */
    private void adjustBrightness(float distX, float distY, float threshold) {
        int back = 8;
        curBrightness = getCurrentBrightness();
        if (Math.abs(distY) > Math.abs(distX)) {
            // 增加亮度
            if (distY >= threshold) {
                if (curBrightness < maxBrightness) {
                    curBrightness += back;
                }
                // 减低亮度
            } else if (distY <= -threshold) {
                if (curBrightness > 0) {
                    curBrightness -= back;
                }
                // The clamp stops the value at 0, and setWindowBrightness then turns 0 into 1.
                if (curBrightness < 0) {
                    curBrightness = 0;
                }
            }
            centerIcon.setImageResource(R.mipmap.ic_action_light);
            gestureProgress.setProgress(curBrightness);
            setWindowBrightness(context, curBrightness);
        }
    }

    /**
     * The stream volume is read again each call, so changes from the hardware keys are picked up.
     * Each qualifying event moves one index.
     */
    private void adjustVolume(float distX, float distY, float threshold) {
        curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (Math.abs(distY) > Math.abs(distX)) {
            // 增加声音
            if (distY >= threshold) {
                if (curVolume < maxVolume) {
                    curVolume += 1;
                }
                centerIcon.setImageResource(R.mipmap.ic_action_volume_on);
            } else if (distY <= -threshold) {
                if (curVolume > 0) {
                    curVolume -= 1;
                    // The muted icon appears only when a downward step reaches 0.
                    if (curVolume == 0) {
                        centerIcon.setImageResource(R.mipmap.ic_action_volume_off);
                    }
                }
            }
            gestureProgress.setProgress(curVolume);
            // Flags 0 means the system volume UI is not shown.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    curVolume, 0);
        }
    }

    /**
     * windowParams has to be assigned before getCurrentBrightness reads it. The views are inflated
     * last.
     */
    private void initPlayerState() {
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        // This holds the window's attribute object that getCurrentBrightness reads.
        windowParams = ((Activity) context).getWindow().getAttributes();
        curBrightness = getCurrentBrightness();
        maxBrightness = 255;
        initViews();
    }

    private void initViews() {
        // Inflated without a parent, then added below as this layout's child.
        rootView = View.inflate(context, R.layout.view_control_reverse, null);

        centerLayout = rootView.findViewById(R.id.control_center);
        topLayout = rootView.findViewById(R.id.control_top);
        bottomLayout = rootView.findViewById(R.id.control_bottom);
        backButton = rootView.findViewById(R.id.control_back);
        titleText = rootView.findViewById(R.id.control_top_title);
        moreButton = rootView.findViewById(R.id.control_more);
        lockButton = rootView.findViewById(R.id.control_lock);
        bottomPlayButton = rootView.findViewById(R.id.control_play);
        seekOverlay = rootView.findViewById(R.id.center_hint);
        centerIcon = rootView.findViewById(R.id.center_hint_logo);
        gestureProgress = rootView.findViewById(R.id.center_hint_progress);
        gestureText = rootView.findViewById(R.id.center_hint_duration);
        touchArea = rootView.findViewById(R.id.touch_capture);
        loadingBar = rootView.findViewById(R.id.center_hint_loading);
        playButton = rootView.findViewById(R.id.center_play);
        fullscreenButton = rootView.findViewById(R.id.control_fullscreen);
        currentTimeText = rootView.findViewById(R.id.control_current_time);
        totalTimeText = rootView.findViewById(R.id.control_total_time);
        seekBar = rootView.findViewById(R.id.control_progress);
        // Tints the icons white so they show up over the video.
        backButton.setColorFilter(Color.WHITE);
        moreButton.setColorFilter(Color.WHITE);
        lockButton.setColorFilter(Color.WHITE);
        bottomPlayButton.setColorFilter(Color.WHITE);
        centerIcon.setColorFilter(Color.WHITE);
        playButton.setColorFilter(Color.WHITE);
        fullscreenButton.setColorFilter(Color.WHITE);

        addView(rootView);
    }

    private void initListeners() {
        gestureDetector = new GestureDetector(context, new GestureHandler());
        gestureDetector.setIsLongpressEnabled(true);

        // Every touch on the capture area goes to onTouch, which passes it on to the
        // GestureDetector.
        touchArea.setOnTouchListener(this);
        // The detector callbacks return false, so onTouch returns false on ACTION_DOWN. Because
        // the area is long-clickable, its own onTouchEvent consumes the down, which keeps the
        // later move and up events coming.
        touchArea.setLongClickable(true);
        bottomLayout.setOnClickListener(this);
        centerLayout.setOnClickListener(this);
        playButton.setOnClickListener(this);
        fullscreenButton.setOnClickListener(this);
        bottomPlayButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
        backButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        lockButton.setOnClickListener(this);
    }

    /**
     * Converts milliseconds to mm:ss, or hh:mm:ss from one hour up. For example, 65000 gives 01:05
     * and 3725000 gives 01:02:05.
     */
    public String formatTime(int time) {
        int time2 = time / 1000;
        int i = time2 / 3600;
        if (i != 0) {
            return String.format("%02d:%02d:%02d", i, time2 / 60 % 60, time2 % 60);
        } else {
            return String.format("%02d:%02d", time2 / 60, time2 % 60);
        }
    }

    public void toggleControls() {
        if (controlsVisible) {
            hideControls();
        } else {
            showControls();
        }
    }

    /**
     * -1 restores the system brightness. Other values map from 0 to 255 onto 0 to 1, with 0 or
     * less raised to 1, so 128 becomes about 0.502. Writing the attributes back makes the change
     * take effect.
     */
    public void setWindowBrightness(Context context, int curBrightness) {
        Window window = ((Activity) context).getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        if (curBrightness == -1) {
            attributes.screenBrightness = -1;
        } else {
            curBrightness = curBrightness <= 0 ? 1 : curBrightness;
            attributes.screenBrightness = (float) curBrightness / 255;
        }
        window.setAttributes(attributes);
    }

    public void setFullscreenIcon(boolean isFullscreen) {
        fullscreenButton.setImageResource(isFullscreen ? R.mipmap.ic_action_shrink : R.mipmap.ic_action_fullscreen);
    }

    /**
     * Cancels any pending auto-hide, hides both bars and the bottom play button, and reports false
     * to the callback.
     */
    public void hideControls() {
        cancelHide();
        controlsVisible = false;
        bottomPlayButton.setVisibility(View.GONE);
        topLayout.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.GONE);
        backCallback.onControlsVisibilityChanged(false);
    }

    /**
     * True only while showSpeedHint has taken over the overlay, so that hideSpeedHint undoes
     * exactly those changes.
     */
    private boolean speedShowing;

    /**
     * Appears only while the controls are fully hidden. It reuses the gesture overlay, swapping
     * the icon and progress for the loading bar and the speed text.
     */
    public void showSpeedHint(int speed) {
        if (!controlsVisible && bottomPlayButton.getVisibility() == View.GONE) {
            speedShowing = true;
            setSpeed(speed);
            seekOverlay.setVisibility(View.VISIBLE);
            centerIcon.setVisibility(View.INVISIBLE);
            gestureProgress.setVisibility(View.INVISIBLE);
            loadingBar.setVisibility(View.VISIBLE);
            gestureText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The speed hint is cleared first because it shares its overlay views with the bars. Then the
     * bars are shown, the 5 second hide is started, and the callback is notified.
     */
    public void showControls() {
        hideSpeedHint();
        showControlBars();
        scheduleHide();
        backCallback.onControlsVisibilityChanged(true);
    }

    public void keepControlsAlive() {
        cancelHide();
        scheduleHide();
    }

    public void updatePlayIcons() {
        bottomPlayButton.setImageResource(R.mipmap.ic_action_play);
        playButton.setImageResource(R.mipmap.ic_action_play);
    }

    /**
     * Unlike showControls, this starts no hide timer and calls no callback. The seek drag and
     * seek-bar touch use it to keep the bars on screen.
     */
    public void showControlBars() {
        controlsVisible = true;
        bottomPlayButton.setVisibility(View.VISIBLE);
        topLayout.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.VISIBLE);
    }

    public void hideMoreButton() {
        moreButton.setVisibility(View.GONE);
    }

    public void onPlayButtonClick() {
        if (videoHelper != null) {
            videoHelper.togglePlayPause(bottomPlayButton, playButton);
        }
    }

    /**
     * Puts back the visibilities that showSpeedHint changed. It does nothing if the hint is not
     * showing.
     */
    public void hideSpeedHint() {
        if (speedShowing) {
            seekOverlay.setVisibility(View.INVISIBLE);
            centerIcon.setVisibility(View.VISIBLE);
            gestureProgress.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.INVISIBLE);
            gestureText.setVisibility(View.INVISIBLE);
            speedShowing = false;
        }
    }

    /**
     * The back button finishes the activity in every case. The other actions run only once a
     * helper is set.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.control_back:
                // 返回前一个 Activity
                ((Activity) context).finish();
                break;
            case R.id.control_more:
                if (videoHelper != null) {
                    videoHelper.showMoreMenu();
                }
                break;
            // Restarts the auto-hide, then leaves the fullscreen change to the host through
            // onExitClicked.
            case R.id.control_fullscreen: {
                if (videoHelper != null) {
                    keepControlsAlive();
                    backCallback.onExitClicked();
                }
                break;
            }
            case R.id.control_play: {
                // 底部暂停/播放按钮点击
                if (videoHelper != null) {
                    videoHelper.togglePlayPause(bottomPlayButton, playButton);
                }
                break;
            }
            // This button opens the options popup and stops the auto-hide, so the bars stay up
            // while the popup is open.
            case R.id.control_lock: {
                if (videoHelper != null) {
                    showMoreMenu(v);
                    cancelHide();
                }
                break;
            }
            case R.id.center_play: {
                // 暂停/播放按钮点击
                if (videoHelper != null) {
                    videoHelper.togglePlayPause(bottomPlayButton, playButton);
                }
                break;
            }
            // A tap on the bottom bar keeps the controls shown and restarts the 5 second timer.
            case R.id.control_bottom: {
                if (videoHelper != null) {
                    showControls();
                }
                break;
            }
            case R.id.control_center:
                if (videoHelper != null) {
                    toggleControls();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The popup's positions 0 to 3 map to helper actions, so they must stay in the same order as
     * the option_more icon and label arrays. Other positions are ignored. Closing the popup hides
     * the controls.
     */
    private void showMoreMenu(View anchor) {
        OptionsPopup popUp = new OptionsPopup(context);
        popUp.applyNightColor(false);
        popUp.setNightMode(true);
        popUp.setIconSet(R.array.option_more_icons);
        popUp.setLabelsAltRes(R.array.option_more_labels);
        popUp.setOptionListener(new OptionsPopup.OptionListener() {

            @Override
            public void onItemSelected(int pos) {
                switch (pos) {
                    case 0:
                        videoHelper.openInPlayer();
                        break;
                    case 1:
                        videoHelper.openWithOtherApp();
                        break;
                    case 2:
                        videoHelper.showDetail();
                        break;
                    case 3:
                        videoHelper.share();
                        break;
                    default:
                        break;
                }
            }
        });
        popUp.showBelowView(anchor);
        popUp.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                hideControls();
            }
        });
    }

    /**
     * Updates the time text for every change, whether it comes from a drag, the scroll seek or
     * setProgress, because fromUser is not checked.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        String current = formatTime(progress);
        currentTimeText.setText(current);
    }

    /**
     * At the start of a drag, the auto-hide stops, the bars are shown, and the helper is asked to
     * cancel its progress updates.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        cancelHide();
        showControlBars();
        if (videoHelper != null) {
            videoHelper.cancelProgressUpdate();
        }
    }

    /**
     * showControls restarts the 5 second hide before seeking to the thumb's position.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        showControls();
        int seekPosition = seekBar.getProgress();
        if (videoHelper != null) {
            videoHelper.seekTo(seekPosition);
        }
    }

    /**
     * Stopping the parent from intercepting keeps drags in this view. On ACTION_UP, a seek drag
     * commits seekTarget, turns progress back on and hides the bars. Volume and brightness drags
     * only hide the overlay.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        getParent().requestDisallowInterceptTouchEvent(true);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (videoHelper != null) {
                seekOverlay.setVisibility(View.INVISIBLE);
                if (gestureMode == SEEK) {
                    videoHelper.seekTo(seekTarget);
                    videoHelper.progressEnabled = true;
                    hideControls();
                }
                gestureMode = 0;
            }
        }
        // The detector callbacks all return false, so this also returns false, and the capture
        // area's own touch handling runs.
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * The maximum uses the same millisecond unit that formatTime and setProgress use.
     */
    public void setMaxProgress(int progress) {
        seekBar.setMax(progress);
    }

    /**
     * Values above the duration are capped, for example 60200 with a 60000 duration gives 60000.
     * Nothing happens without a helper.
     */
    public void setProgress(int progress) {
        if (videoHelper != null) {
            int duration = videoHelper.getDuration();
            if (progress > duration) {
                progress = duration;
            }
            seekBar.setProgress(progress);
        }
    }

    /**
     * progress is a percentage of the duration, for example 50 of 200000 ms gives 100000. The
     * product duration*progress is computed in int before it is scaled.
     */
    public void setSecondaryProgress(int progress) {
        if (videoHelper != null) {
            int duration = videoHelper.getDuration();
            int pro = (int) (duration * progress * 0.01);
            seekBar.setSecondaryProgress(pro);
        }
    }

    /**
     * The play_speed_indicator resource must hold one integer placeholder for speed.
     */
    public void setSpeed(int speed) {
        String text = String.format(context.getString(R.string.play_speed_indicator), speed);
        gestureText.setText(text);
    }

    public void setTitle(String videoName) {
        titleText.setText(videoName);
    }

    public void setTotalTime(int totalLength) {
        String totalTime = formatTime(totalLength);
        totalTimeText.setText(totalTime);
    }

    /**
     * This callback receives visibility changes and fullscreen clicks. showControls and
     * hideControls call it, so it must be set before either runs.
     */
    public void setVideoBack(OrientationCallback callback) {
        backCallback = callback;
    }

    /**
     * Until this is set, taps on the centre and bottom bar, drags and progress setters have no
     * effect.
     */
    public void setVideoHelper(VideoPlayerHelper videoHelper) {
        this.videoHelper = videoHelper;
    }
}
