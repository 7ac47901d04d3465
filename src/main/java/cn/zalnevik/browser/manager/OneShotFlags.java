package cn.zalnevik.browser.manager;

/**
 * Holds six independent one-shot flags and two plain booleans in one shared instance.
 */
public class OneShotFlags {

    private static OneShotFlags instance;
    private boolean pendingFlag1 = false;
    private boolean pendingFlag2 = false;
    private boolean pendingFlag3 = false;
    private boolean pendingFlag4 = false;
    private boolean pendingFlag5 = false;
    private boolean pendingFlag6 = false;
    private boolean enabled = false;
    private boolean visible = false;

    private OneShotFlags() {
    }

    public static OneShotFlags getInstance() {
        if (instance == null) {
            synchronized (OneShotFlags.class) {
                if (instance == null) {
                    instance = new OneShotFlags();
                }
            }
        }
        return instance;
    }

    /**
     * enabled and visible are plain state: reading them never clears them.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    // Each consume method returns true once after the matching set call and clears the flag
    public boolean consumeFlag1() {
        boolean consumed = false;
        if (pendingFlag1) {
            pendingFlag1 = false;
            consumed = true;
        }
        return consumed;
    }

    /**
     * Setting a flag again before it is consumed still yields a single true.
     */
    public void setFlag1() {
        pendingFlag1 = true;
    }

    public boolean consumeFlag2() {
        boolean consumed = false;
        if (pendingFlag2) {
            pendingFlag2 = false;
            consumed = true;
        }
        return consumed;
    }

    public void setFlag2() {
        pendingFlag2 = true;
    }

    public boolean consumeFlag3() {
        boolean consumed = false;
        if (pendingFlag3) {
            pendingFlag3 = false;
            consumed = true;
        }
        return consumed;
    }

    public void setFlag3() {
        pendingFlag3 = true;
    }

    public boolean consumeFlag4() {
        boolean consumed = false;
        if (pendingFlag4) {
            pendingFlag4 = false;
            consumed = true;
        }
        return consumed;
    }

    public void setFlag4() {
        pendingFlag4 = true;
    }

    public boolean consumeFlag5() {
        boolean consumed = false;
        if (pendingFlag5) {
            pendingFlag5 = false;
            consumed = true;
        }
        return consumed;
    }

    public void setFlag5() {
        pendingFlag5 = true;
    }

    public boolean consumeFlag6() {
        boolean consumed = false;
        if (pendingFlag6) {
            pendingFlag6 = false;
            consumed = true;
        }
        return consumed;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setFlag6() {
        pendingFlag6 = true;
    }
    
}
