package cn.zalnevik.browser.manager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OneShotFlagsTest {

    @Test
    public void eachNotifierIsSeenOnceByItsReader() {
        OneShotFlags flags = OneShotFlags.getInstance();
        flags.notifyLayoutChanged();
        assertFalse(flags.hasHomeChanged());
        assertTrue(flags.hasLayoutChanged());
        assertFalse(flags.hasLayoutChanged());

        flags.markMenuChanged();
        assertTrue(flags.hasToolbarChanged());
        flags.notifySlideChanged();
        assertTrue(flags.hasScriptChanged());
        flags.notifyChanged();
        assertTrue(flags.hasHomeChanged());
        flags.markBooksChanged();
        assertTrue(flags.isTaskChanged());
        assertFalse(flags.hasDocumentChanged());
        flags.markDirty();
        assertTrue(flags.shouldReload());
        assertFalse(flags.shouldReload());
    }
}
