/*
 * Turns sensor angles into requested screen orientations, snapping to one of four orientations
 * only inside fixed bands around 0, 90, 180 and 270 degrees. Angles that fall in the gaps between
 * bands leave the current request unchanged.
 */
package cn.zalnevik.browser.listener;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.OrientationEventListener;

public class ScreenOrientationListener extends OrientationEventListener {
    private Activity activity;

    public ScreenOrientationListener(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public void onOrientationChanged(int degrees) {
        int screenOrientation = activity.getRequestedOrientation();
        // For example, 275 degrees lies in the 240 to 300 band and requests landscape. Angles of
        // 45 or 225 fall in no band, and an unknown reading of -1 fails every test, so nothing
        // changes.
        if (degrees >= 0 && degrees < 30 || degrees > 330) {
            // A new orientation is requested only when it differs from the current request, so
            // repeated sensor events within one band cause no extra requests.
            if (screenOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && degrees != 9) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else if (degrees > 240 && degrees < 300) {
            if (screenOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else if (degrees > 60 && degrees < 120) {
            if (screenOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }
        } else if (degrees > 150 && degrees < 210) {
            if (screenOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            }
        }
    }
}
