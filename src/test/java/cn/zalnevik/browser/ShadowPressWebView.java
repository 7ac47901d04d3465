package cn.zalnevik.browser;

import android.os.Message;
import android.webkit.WebView;

import cn.zalnevik.activity.browser.ShadowHostWebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host part for the long-press tests: a device's WebView answers requestFocusNodeHref with the link under
 * the finger and reports the page's own title; Robolectric's does neither.
 */
@Implements(WebView.class)
public class ShadowPressWebView extends ShadowHostWebView {
    public static String href;
    public static String text;
    public static String title;

    @Implementation
    protected void requestFocusNodeHref(Message msg) {
        msg.getData().putString("url", href);
        msg.getData().putString("title", text);
        msg.sendToTarget();
    }

    @Implementation
    protected String getTitle() {
        return title != null ? title : super.getTitle();
    }
}
