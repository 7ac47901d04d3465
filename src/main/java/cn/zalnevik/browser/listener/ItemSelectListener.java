/*
 * Single-method callback that hands an integer result to its implementer.
 */
package cn.zalnevik.browser.listener;

public interface ItemSelectListener {
    void onResult(int result);
}
