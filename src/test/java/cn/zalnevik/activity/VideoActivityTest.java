/*
 * Robolectric tests that drive VideoActivity through its views, the VideoView shadow and the
 * listeners it registers, checking how playback starts, touch gestures, the orientation switch,
 * the more and options menus, pausing and errors. Each test builds the player through play(). In
 * the browser flavour play() routes the URL through the browser's playVideo, and in other flavours
 * it uses a hand-built intent. It also records in title the text the player is expected to show.
 * setUp resets shared data, starts a local file server and registers an accelerometer that the
 * orientation test later feeds events to, and tearDown stops the server.
 */
package cn.zalnevik.activity;

import static cn.zalnevik.download.DownloadRowsTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import cn.zalnevik.R;
import cn.zalnevik.Singletons;
import cn.zalnevik.activity.browser.BrowseActivity;
import cn.zalnevik.activity.browser.ShadowHostWebView;
import cn.zalnevik.activity.browser.WebHost;
import cn.zalnevik.download.TestFileServer;
import cn.zalnevik.util.AppFlavor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;

/**
 * The built-in player, started as BrowseActivity:458 starts it (data = URL, extra "key" = title).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHostWebView.class)
public class VideoActivityTest {
    /**
     * Serves the video URLs the player opens; a new one is created for every test and stopped in
     * tearDown.
     */
    private TestFileServer server;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Added to the shadow SensorManager in setUp, so the fullscreen test can send it events that
     * reach the activity's sensor listeners.
     */
    private Sensor accelerometer;
    /** The title the player was given (the page's title), or the file name. */
    private String title;

    @Before
    public void setUp() throws Exception {
        // Runs first, so every test starts from the reset shared data rather than from state a
        // previous test left behind.
        Singletons.resetData();
        server = new TestFileServer();
        // Granted before any activity is built, so permission checks in the player and its
        // download path find it already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Registered before any activity is built, so the sensor is among the manager's sensors
        // from the start of each test.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A video link played from the browser (the link list's play calls the host's playVideo): BrowseActivity:458
     * starts the player with it. The other flavours have no browser screen, so there the test starts the player
     * the same way itself.
     */
    private ActivityController<VideoActivity> play(String url) {
        // The default intent has the same shape the browser produces: the URL as data and the
        // title in the "key" extra.
        Intent intent = new Intent(app, VideoActivity.class).setData(Uri.parse(url)).putExtra("key", "电影");
        // In the browser flavour the hand-built intent is thrown away and replaced by whatever the
        // browser actually started, after checking that it targets VideoActivity.
        if (AppFlavor.isBrowser()) {
            BrowseActivity browser = WebHost.browser(null);
            browser.playVideo(url);
            intent = shadowOf(browser).getNextStartedActivity();
            assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        }
        String key = intent.getStringExtra("key");
        // A null or empty key falls back to the text after the last '/'. For example,
        // ".../v/movie.mp4" with no key gives "movie.mp4", while a non-empty key is kept as it is.
        // If there is no slash, lastIndexOf gives -1, so the +1 makes it the whole URL.
        title = key == null || key.isEmpty() ? url.substring(url.lastIndexOf('/') + 1) : key;
        // setup() takes the activity through create, start and resume. The controller is returned
        // so tests can also drive pause or configuration changes.
        return Robolectric.buildActivity(VideoActivity.class, intent).setup();
    }

    /**
     * Gives tests the shadow of the player's VideoView, which is used to read the path and state
     * and to fire the prepared and error listeners by hand.
     */
    private static ShadowVideoView video(VideoActivity activity) {
        return shadowOf((VideoView) activity.findViewById(R.id.video_view));
    }

    /**
     * The gesture presses at (x0, y0) and then makes `moves` steps of (dx, dy), 20 ms apart. It
     * lifts 10 ms after the last step at the final point. For example, (20, 300, 40, 0, 5) moves
     * through x = 60..220 and lifts at (220, 300) at t+110. With moves = 0 it is a tap at one
     * point.
     */
    private static void touch(View view, float x0, float y0, float dx, float dy, int moves) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= moves; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x0 + dx * i, y0 + dy * i, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * moves + 10, MotionEvent.ACTION_UP, x0 + dx * moves, y0 + dy * moves, 0));
    }

    private void pickOption(int position) {
        // Reads the latest popup from the application shadow, so it must be called right after the
        // click that shows the popup; position is used as both item position and id.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = popup.getContentView().findViewById(R.id.options_listView);
        list.performItemClick(null, position, position);
    }

    @Test
    public void playsTheUrlAtOnceWithTitleWakeLockAndSpeedHint() throws Exception {
        String url = server.url("/v/movie.mp4");
        VideoActivity activity = play(url).get();

        // The player was handed the URL itself and is already in the START state, without waiting
        // for onPrepared.
        assertEquals(url, video(activity).getVideoPath());
        assertEquals(ShadowVideoView.START, video(activity).getCurrentVideoState());
        assertEquals(title, ((TextView) activity.findViewById(R.id.control_top_title)).getText().toString());
        // The player holds a wake lock as soon as playback starts; the pause test checks that it
        // is released.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        touch(activity.findViewById(R.id.touch_capture), 300, 300, 0, 0, 0);   // a tap hides the bars
        assertEquals(View.GONE, activity.findViewById(R.id.control_top).getVisibility());
        TextView hint = activity.findViewById(R.id.center_hint_duration);
        // The speed hint is refreshed by a timer, so the test polls with await until the text is
        // digits followed by " KB/s" rather than asserting once.
        await(() -> hint.getText().toString().matches("\\d+ KB/s"));          // a tick of the speed timer
        assertEquals(View.VISIBLE, activity.findViewById(R.id.center_hint).getVisibility());
    }

    @Test
    public void gesturesAndButtonsDriveThePlayer() {
        VideoActivity activity = play(server.url("/v/movie.mp4")).get();
        VideoView videoView = activity.findViewById(R.id.video_view);
        // A 600 000 ms duration is set on the shadow before onPrepared is fired by hand, because
        // the shadow never prepares on its own and the gestures need a prepared player.
        video(activity).setDuration(600_000);
        video(activity).getOnPreparedListener().onPrepared(new MediaPlayer());   // the player has the video
        View touch = activity.findViewById(R.id.touch_capture);
        int width = activity.getResources().getDisplayMetrics().widthPixels;

        // Starts at the left edge with five steps of 40 px, a 200 px horizontal swipe; the only
        // check is that the position moved past 0.
        touch(touch, 20, 300, 40, 0, 5);                       // swipe right: seek forward
        assertTrue(videoView.getCurrentPosition() > 0);

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Volume is set to 3 first, so a rise above 3 proves the upward swipe changed it.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // Starts 20 px from the right edge, in the right half, and moves 160 px upwards in four
        // steps of -40 px.
        touch(touch, width - 20, 400, 0, -40, 4);              // right half, upwards: louder
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 3);

        // A downward swipe in the left half must set an explicit window brightness; the window
        // default is -1 (no override), so a value strictly between 0 and 1 shows the gesture set
        // one.
        touch(touch, 20, 400, 0, 40, 4);                       // left half, downwards: darker
        float brightness = activity.getWindow().getAttributes().screenBrightness;
        assertTrue(brightness > 0 && brightness < 1);

        SeekBar bar = activity.findViewById(R.id.control_progress);
        // A real drag is not simulated: the progress is set and onStopTrackingTouch is called by
        // hand, and the player must seek to that progress, 120 000 ms.
        bar.setProgress(120_000);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(120_000, videoView.getCurrentPosition());

        // The same control_play button toggles between pause and start.
        activity.findViewById(R.id.control_play).performClick();   // pause
        assertEquals(ShadowVideoView.PAUSE, video(activity).getCurrentVideoState());
        activity.findViewById(R.id.control_play).performClick();   // play again
        assertEquals(ShadowVideoView.START, video(activity).getCurrentVideoState());
    }

    @Test
    public void fullscreenButtonTurnsToLandscapeWhereTheSensorIsFollowed() {
        // The controller is kept because the test later delivers a configuration change through
        // it.
        ActivityController<VideoActivity> controller = play(server.url("/v/movie.mp4"));
        VideoActivity activity = controller.get();
        activity.findViewById(R.id.control_fullscreen).performClick();
        // The first fullscreen click asks for fixed landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // A copy of the current configuration with only the orientation switched to landscape,
        // delivered through the controller so the activity sees itself in landscape before the
        // sensor event.
        Configuration land = new Configuration(activity.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(land);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // the device turned the other way round (orientation 90): reverse landscape
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{-9.8f, 0, 0}).build());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());

        // The second click of the same button returns to portrait.
        activity.findViewById(R.id.control_fullscreen).performClick();   // back to portrait
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void moreButtonDownloadsTheVideoAndOptionsAct() throws Exception {
        // put registers 2048 zero bytes at the path with type video/mp4 and returns the URL the
        // player will open.
        String url = server.put("/v/movie.mp4", "video/mp4", new byte[2048]);
        VideoActivity activity = play(url).get();

        activity.findViewById(R.id.control_more).performClick();
        // The download dialog appears after a delay, so the test waits for it before reading its
        // name field.
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The suggested file name is the title with ".mp4" appended unless it already ends so. The
        // file-name fallback "movie.mp4" stays as it is, and a title from the key extra gains
        // ".mp4".
        assertEquals(title.endsWith(".mp4") ? title : title + ".mp4",
                ((EditText) dialog.findViewById(R.id.setting_second_input)).getText().toString());

        // control_lock opens the options popup; it is clicked again before each pick so that
        // pickOption reads a freshly shown popup.
        activity.findViewById(R.id.control_lock).performClick();
        pickOption(0);   // copy the link
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        activity.findViewById(R.id.control_lock).performClick();
        pickOption(1);   // open in the browser
        // "Open in the browser" must start an ACTION_VIEW intent carrying the same URL as its
        // data.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());

        VideoActivity local = play("file:///sdcard/movie.mp4").get();
        assertEquals(View.GONE, local.findViewById(R.id.control_more).getVisibility());
    }

    @Test
    public void errorsOpenTheErrorDialogAndPausingTheScreenPausesPlayback() {
        ActivityController<VideoActivity> controller = play(server.url("/v/movie.mp4"));
        VideoActivity activity = controller.get();

        // Pausing the screen through the controller runs onPause, which must pause playback and
        // release the wake lock.
        controller.pause();
        assertEquals(ShadowVideoView.PAUSE, video(activity).getCurrentVideoState());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // The error listener is fired by hand with MEDIA_ERROR_UNKNOWN and an extra code; the
        // player must answer by showing a dialog.
        video(activity).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004);
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
