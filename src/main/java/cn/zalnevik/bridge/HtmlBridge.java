/*
 * Exposes transHtml to page JavaScript and forwards its three strings to the TransListener, which
 * must be set before a page calls it.
 */
package cn.zalnevik.bridge;

import android.webkit.JavascriptInterface;

public class HtmlBridge
{
    private TransListener listener;

    public void setTransListener(TransListener listener) {
        this.listener = listener;
    }

    public interface TransListener {
        void onTransHtml(String html, String bookUrl2, String type);
    }

    @JavascriptInterface
    public void transHtml(String html, String bookUrl2, String type) {
        listener.onTransHtml(html, bookUrl2, type);
    }
}
