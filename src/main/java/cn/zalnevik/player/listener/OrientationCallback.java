/*
 * Interface the player host implements to receive landscape switches, control-bar visibility
 * changes and fullscreen-button clicks.
 */
package cn.zalnevik.player.listener;

public interface OrientationCallback {

    void onOrientationSwitch(boolean isFullScreen, boolean isReverse);
    void onControlsVisibilityChanged(boolean isVisible);
    void onExitClicked();
}
