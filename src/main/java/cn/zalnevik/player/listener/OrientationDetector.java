/*
 * Watches the device's physical rotation and turns the activity landscape or reverse landscape
 * once the sensor angle falls in the matching band. Angles from 241 to 299 degrees give landscape,
 * and angles from 61 to 119 give reverse landscape. Each switch is reported to the callback as
 * fullscreen. Any other angle, including portrait and the unknown value -1, changes nothing.
 */
package cn.zalnevik.player.listener;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;

public class OrientationDetector extends OrientationEventListener {

	private Activity activity;
	private OrientationCallback callback;

	public OrientationDetector(Activity activity, OrientationCallback callback) {
		super(activity);
		this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // 与 ActivityInfo 的方向常量比较：0 横屏，8 反向横屏
        int activityOrientation = activity.getRequestedOrientation();
        // 横屏(left)
        if (orientation > 240 && orientation < 300) {
			// Returning when the requested orientation is already landscape stops the request and
			// callback from firing again on every sensor update inside this band.
			if (activityOrientation == 0) {
				return;
			}
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			if (callback != null) {
				callback.onOrientationSwitch(true, false);
			}
            // 横屏(reverse)
		} else if (orientation > 60 && orientation < 120) {
			if (activityOrientation == 8) {
				return;
			}
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			if (callback != null) {
				callback.onOrientationSwitch(true, true);
			}
		}
	}
}
