/*
 * Checks that flipping the slide switch on BaseSettingActivity raises only the script flag in
 * OneShotFlags. Each has method reports a raised flag once and then reports false, so the flag is
 * seen by one reader.
 */
package cn.zalnevik.browser.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;

import cn.zalnevik.R;
import cn.zalnevik.Singletons;
import cn.zalnevik.browser.manager.OneShotFlags;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A change on the browser settings screen reaches the browser's onResume readers once.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsNotifierTest {

    @Before
    public void setUp() {
        // Without this reset, a flag raised in an earlier test could still be set.
        Singletons.resetData();
    }

    @Test
    public void theSlideSwitchIsSeenOnceByTheScriptReader() {
        BaseSettingActivity activity = Robolectric.buildActivity(BaseSettingActivity.class).setup().get();
        CompoundButton slide = activity.findViewById(R.id.layout_toggle).findViewById(R.id.tv_sw_switch);
        slide.setChecked(!slide.isChecked());

        OneShotFlags flags = OneShotFlags.getInstance();
        // Layout and home flags stay false, because the slide switch raises only the script flag.
        assertFalse(flags.hasLayoutChanged());
        assertFalse(flags.hasHomeChanged());
        assertTrue(flags.hasScriptChanged());
        // The second read is false, because the first read cleared the flag.
        assertFalse(flags.hasScriptChanged());
    }
}
