/*
 * Drives a VideoView for one path. setUp wires this object in as the player's listener and starts
 * loading the video. togglePlayPause then chooses between starting, pausing and resuming, using
 * the state field and pausedPosition. A main-looper ProgressHandler pushes the playback position
 * to the ControlView once a second while the video plays. For http paths, a Timer also posts once
 * a second to a second handler, which shows a download-speed hint while the video is loading or
 * appears stalled. A screen wake lock is acquired when playback starts or resumes and released on
 * pause, completion, error and release. The remaining public methods hand the path to helpers for
 * the clipboard, a browser, another handler, sharing and downloading.
 */
package cn.zalnevik.player.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import cn.zalnevik.helper.DownloadDispatcher;
import cn.zalnevik.helper.PermissionHelper;
import cn.zalnevik.helper.ShareHelper;
import cn.zalnevik.helper.WebDialogHelper;
import cn.zalnevik.player.view.ControlView;
import cn.zalnevik.reader.R;
import cn.zalnevik.util.IntentUtils;
import cn.zalnevik.util.UrlUtils2;

import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayerHelper implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener {
    public final int kind = 1;
    /**
     * It is bound to the main looper, so progress ticks run on the UI thread.
     */
    public ProgressHandler progressHandler = new ProgressHandler(Looper.getMainLooper());
    /**
     * ProgressHandler updates the bar only while this is true. onCompletion sets it back to true.
     */
    public boolean progressEnabled = true;
    private Activity activity;
    private ControlView controlView;
    private String name;
    private PermissionHelper permissionHelper;
    /**
     * The playback position in milliseconds that resumePlayback seeks to. Pausing and seekTo set
     * it, and completion zeroes it.
     */
    private int pausedPosition;
    private PowerManager.WakeLock wakeLock;
    private PlayState state = PlayState.IDLE;
    private VideoView videoView;
    private String videoPath;

    private Timer progressTimer;
    private Handler uiHandler;

    /**
     * Baselines for the once-a-second deltas: received bytes for getDownloadSpeed and playback
     * position for isBuffering.
     */
    private long lastRxBytes;
    private long lastPosition;

    /**
     * FULL_WAKE_LOCK keeps the screen on while the lock is held. The lock stays null when no
     * PowerManager is returned, which is why every use checks for null.
     */
    public VideoPlayerHelper(Activity activity) {
        this.activity = activity;
        PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        if (null != powerManager) {
            wakeLock = powerManager.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "Test");
        }
    }

    /**
     * The lock is released first. Progress updates are cancelled, the video paused and the
     * position saved only if the video is actually playing. The icons and the PAUSED state are set
     * in every case, so the next toggle takes the resume branch.
     */
    private void pausePlayback(ImageView ivFirst, ImageView ivSecond) {
        if (null != wakeLock && wakeLock.isHeld()){
            wakeLock.release();
        }
        if (null != videoView && videoView.isPlaying()) {
            this.cancelProgressUpdate();
            this.videoView.pause();
            this.state = PlayState.PAUSED;
            this.pausedPosition = this.getCurrentPosition();
        }
        ivFirst.setVisibility(View.VISIBLE);
        ivFirst.setImageResource(R.drawable.ic_play_arrow_24dp);
        ivSecond.setImageResource(R.drawable.ic_play_arrow_24dp);
        this.state = PlayState.PAUSED;
    }

    @SuppressLint("WakelockTimeout")
    private void resumePlayback(ImageView ivFirst, ImageView ivSecond) {
        if (null != wakeLock && !wakeLock.isHeld()){
            wakeLock.acquire();
        }
        if (null != videoView) {
            this.videoView.seekTo(pausedPosition);
            this.videoView.start();
            this.scheduleProgressUpdate();
            this.state = PlayState.RESUMED;
        }
        ivFirst.setVisibility(View.VISIBLE);
        ivFirst.setImageResource(R.drawable.ic_pause_24dp);
        ivSecond.setImageResource(R.drawable.ic_pause_24dp);
        this.state = PlayState.RESUMED;
    }

    @SuppressLint("WakelockTimeout")
    private void startPlayback() {
        if (null != wakeLock && !wakeLock.isHeld()){
            wakeLock.acquire();
        }
        if (null != this.videoView) {
            this.videoView.start();
            this.state = PlayState.PREPARING;
            this.scheduleProgressUpdate();
        }
    }

    /**
     * The baselines are taken now, so the first tick measures one second of change. The Timer
     * thread cannot touch views, so each tick (first after 1000 ms, then every 1000 ms) only sends
     * what = 1 to uiHandler, which updates the ControlView.
     */
    private void startProgressTimer() {
        lastRxBytes = TrafficStats.getTotalRxBytes();
        lastPosition = getCurrentPosition();
        this.uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    // A zero duration means the video is not prepared yet. Because of
                    // short-circuiting, isBuffering, and so its update of lastPosition, runs only
                    // once the duration is known.
                    if (getDuration() == 0 || (isBuffering() && isPlaying())) {
                        int speed = getDownloadSpeed();
                        controlView.showSpeedHint(speed);
                    } else {
                        controlView.hideSpeedHint();
                    }
                }
                super.handleMessage(msg);
            }
        };
        this.progressTimer = new Timer();
        this.progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 1;
                uiHandler.sendMessage(msg);
            }
        }, 1000L, 1000L);
    }

    /**
     * The position should advance about 1000 ms per tick. For example, positions 10000 then 10300
     * give a gap of 300, which is under 500, so the video counts as buffering. lastPosition is
     * overwritten on every call, so calling this more than once per tick would shrink the gap.
     */
    private boolean isBuffering() {
        long current = getCurrentPosition();
        long gap = current - lastPosition;
        lastPosition = current;
        return gap < 500;
    }

    /**
     * The target is capped at the duration, with no lower bound. It is stored in pausedPosition so
     * a later resume starts there, and the progress chain is restarted.
     */
    public void seekTo(int progress) {
        if (!TextUtils.isEmpty(this.videoPath)) {
            int duration = this.getDuration();
            if (progress > duration) {
                progress = duration;
            }
            this.videoView.seekTo(progress);
            this.pausedPosition = progress;
            this.scheduleProgressUpdate();
        }
    }

    /**
     * Nothing happens before setUp has set a path. If the video is playing, it pauses. If the
     * state is PAUSED, it resumes. Otherwise (IDLE, or after completion) it starts fresh, hiding
     * ivFirst and showing pause icons.
     */
    public void togglePlayPause(ImageView ivFirst, ImageView ivSecond) {
        if (!TextUtils.isEmpty(this.videoPath)) {
            if (this.isPlaying()) {
                pausePlayback(ivFirst, ivSecond);
            } else {
                if (this.isPaused()) {
                    resumePlayback(ivFirst, ivSecond);
                } else {
                    ivFirst.setImageResource(R.drawable.ic_pause_24dp);
                    ivSecond.setImageResource(R.drawable.ic_pause_24dp);
                    ivFirst.setVisibility(View.GONE);
                    startPlayback();
                }
            }
        }
    }

    /**
     * This must come before any other call that needs videoView or controlView. setVideoPath
     * begins loading, and onPrepared reports when the video is ready. The speed timer starts only
     * for paths that begin with http.
     */
    public void setUp(VideoView vv, ControlView playBar, String videoPath, String name,
                      PermissionHelper permissionHelper) {
        this.videoPath = videoPath;
        this.name = name;
        this.permissionHelper = permissionHelper;

        this.videoView = vv;
        this.controlView = playBar;
        this.controlView.setVideoHelper(this);

        this.videoView.setOnPreparedListener(this);
        this.videoView.setOnCompletionListener(this);
        this.videoView.setOnErrorListener(this);

        this.videoView.setVideoPath(videoPath);
        if (UrlUtils2.startsWithHttp(videoPath)) {
            startProgressTimer();
        }
    }

    public boolean isPlaying() {
        return this.videoView != null && this.videoView.isPlaying();
    }

    public boolean isPaused() {
        return this.state == PlayState.PAUSED;
    }

    /**
     * Releasing a lock that is not held throws, so the exception is caught here. With videoView
     * null, getters return 0 and isPlaying returns false, so any remaining ProgressHandler tick
     * stops rescheduling itself.
     */
    public void release() {
        if (null != this.progressTimer) {
            this.progressTimer.cancel();
            this.progressTimer = null;
        }
        if (null != this.wakeLock) {
            try {
                this.wakeLock.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.wakeLock = null;
        }

        if (null != this.videoView) {
            this.videoView.stopPlayback();
            this.videoView = null;
        }
    }

    /**
     * Pending what = 1 messages are removed before sending a new one, so only one tick chain runs
     * at a time.
     */
    public void scheduleProgressUpdate() {
        this.cancelProgressUpdate();
        this.progressHandler.sendEmptyMessage(1);
    }

    public void cancelProgressUpdate() {
        progressHandler.removeMessages(1);
    }

    public int getDuration() {
        return this.videoView == null ? 0 : this.videoView.getDuration();
    }

    public int getCurrentPosition() {
        return this.videoView == null ? 0 : this.videoView.getCurrentPosition();
    }

    /**
     * TrafficStats counts bytes received by the whole device, not just this player. At one call
     * per tick the result is roughly KB/s; for example, 2,048,000 new bytes gives 2000.
     */
    public int getDownloadSpeed() {
        long cur = TrafficStats.getTotalRxBytes();
        long space = cur - this.lastRxBytes;
        this.lastRxBytes = cur;
        return (int) (space / 1024);
    }

    public void openInPlayer() {
        IntentUtils.copyToClipboard(this.videoPath);
    }

    public void openWithOtherApp() {
        IntentUtils.openInBrowser((Context) this.activity, this.videoPath);
    }

    public void showDetail() {
        IntentUtils.openWithHandler(this.activity, this.permissionHelper, this.videoPath);
    }

    public void share() {
        ShareHelper helper = new ShareHelper(this.activity);
        helper.shareFormattedText(videoPath);
    }

    public void showMoreMenu() {
        DownloadDispatcher dispatcher = new DownloadDispatcher(activity);
        dispatcher.setListener(null);
        dispatcher.setGate(permissionHelper);
        dispatcher.addByName(this.videoPath, this.name);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        this.controlView.showControlBars();
        this.controlView.updatePlayIcons();
        this.controlView.setProgress(0);
        this.pausedPosition = 0;
        this.state = PlayState.IDLE;
        this.progressEnabled = true;
        this.cancelProgressUpdate();
        if (null != wakeLock && wakeLock.isHeld()){
            wakeLock.release();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        this.controlView.updatePlayIcons();
        if (null != wakeLock && wakeLock.isHeld()){
            wakeLock.release();
        }
        mp.reset();
        new WebDialogHelper(this.activity).showErrorDialog(what, extra);
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (this.state != PlayState.PAUSED) {
            int duration = this.getDuration();
            controlView.setTotalTime(duration);
            controlView.setProgress(0);
            controlView.setMaxProgress(duration);
            this.state = PlayState.PREPARED;
            this.scheduleProgressUpdate();
            mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    controlView.setSecondaryProgress(percent);
                }
            });
        }
    }

    /**
     * Each what = 1 message reads the current position. If the video is playing, it shows that
     * position and posts itself again after 1000 ms. When playback stops or progressEnabled is
     * false, the chain ends until scheduleProgressUpdate is called again.
     */
    class ProgressHandler extends Handler {
        public ProgressHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (progressEnabled) {
                        int duration = getCurrentPosition();
                        if (isPlaying()) {
                            controlView.setProgress(duration);
                            progressHandler.sendEmptyMessageDelayed(1, 1000L);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * PAUSED is the only value ever tested, in isPaused and onPrepared. STOPPED is never assigned.
     */
    private enum PlayState {
        IDLE, PREPARING, PAUSED, PREPARED, RESUMED, STOPPED
    }
}
