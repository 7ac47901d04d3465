/*
 * Browse screen forced into single-pane mode, which turns the shared one-shot flag on while it
 * reads its pane setting and off again when destroyed.
 */
package cn.zalnevik.activity.browser;

import cn.zalnevik.browser.manager.OneShotFlags;

public class ShowActivity extends BrowseActivity {
    @Override
    protected void readDualPaneFlag() {
        OneShotFlags.getInstance().setEnabled(true);
        this.dualPane = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        OneShotFlags.getInstance().setEnabled(false);
    }
}
