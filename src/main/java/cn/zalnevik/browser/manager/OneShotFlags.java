/*
 * Passes change notices between parts of the app through one shared instance: a writer calls a set
 * or notify method, and a reader later calls the matching consume or has method, which returns
 * true once and clears the flag. Setting a flag several times before it is read still yields a
 * single true, and several alias methods can set the same flag, so a reader cannot tell which
 * alias fired. The flag-5 setter also raises a separate document flag, while the enabled and
 * visible booleans are plain getters and setters that reading does not reset.
 */
package cn.zalnevik.browser.manager;

/**
 * Holds seven independent one-shot flags and two plain booleans in one shared instance.
 */
public class OneShotFlags {

    private static OneShotFlags instance;
    private boolean pendingFlag1 = false;
    private boolean pendingFlag2 = false;
    private boolean pendingFlag3 = false;
    private boolean pendingFlag4 = false;
    private boolean pendingFlag5 = false;
    private boolean pendingFlag6 = false;
    private boolean pendingDocumentFlag = false;
    /**
     * Plain state that reading does not clear; isToolbarHidden returns this same value.
     */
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
        // One call wakes both the isTaskChanged and the hasDocumentChanged reader; each of them
        // clears only its own flag, so neither read hides the change from the other.
        pendingDocumentFlag = true;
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

    // The names the notifiers and their readers use: 1 quick menu, 2 home page, 3 layout,
    // 4 slide/page scripts, 5 tasks and documents (each reader has its own copy), 6 web apps. The browser's toolbar state is enabled.
    public void refreshMenu() { setFlag1(); }
    public void markMenuChanged() { setFlag1(); }
    public boolean hasToolbarChanged() { return consumeFlag1(); }
    public void notifyChanged() { setFlag2(); }
    public boolean hasHomeChanged() { return consumeFlag2(); }
    public void notifyLayoutChanged() { setFlag3(); }
    public boolean hasLayoutChanged() { return consumeFlag3(); }
    public void notifySlideChanged() { setFlag4(); }
    public boolean hasScriptChanged() { return consumeFlag4(); }
    /**
     * refreshTasks, markBooksChanged and markChanged all set flag 5 and therefore also the
     * document flag.
     */
    public void refreshTasks() { setFlag5(); }
    public void markBooksChanged() { setFlag5(); }
    public void markChanged() { setFlag5(); }
    public boolean isTaskChanged() { return consumeFlag5(); }
    /**
     * Same read-and-clear as the consume methods; within this class only setFlag5 raises this
     * flag.
     */
    public boolean hasDocumentChanged() { boolean consumed = pendingDocumentFlag; pendingDocumentFlag = false; return consumed; }
    /**
     * setWebAppFlag, markDirty and markModified all set flag 6, which shouldReload consumes.
     */
    public void setWebAppFlag() { setFlag6(); }
    public void markDirty() { setFlag6(); }
    public void markModified() { setFlag6(); }
    public boolean shouldReload() { return consumeFlag6(); }
    public boolean isToolbarHidden() { return enabled; }

}
