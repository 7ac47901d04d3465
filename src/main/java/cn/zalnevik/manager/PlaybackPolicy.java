/*
 * Allows playback only when an Activity is given and is not finishing, through one lazily created
 * shared instance.
 */
package cn.zalnevik.manager;

import android.app.Activity;

/**
 * 视频播放的前置判断：界面仍在时才开始播放。
 */
public class PlaybackPolicy {

    private static PlaybackPolicy instance;

    private PlaybackPolicy() {
    }

    public static synchronized PlaybackPolicy getInstance() {
        if (instance == null) {
            instance = new PlaybackPolicy();
        }
        return instance;
    }

    public boolean allow(Activity activity) {
        // A null activity also denies playback.
        return activity != null && !activity.isFinishing();
    }
}
