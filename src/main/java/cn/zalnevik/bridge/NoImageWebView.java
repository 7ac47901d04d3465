/*
 * NestedWebView whose setInfo, called by reload, takes the user agent from MetaSettings and never
 * loads images automatically, whatever the network or setting.
 */
package cn.zalnevik.bridge;

import android.content.Context;
import android.webkit.WebSettings;

import cn.zalnevik.h.settings.MetaSettings;

public class NoImageWebView extends NestedWebView {

    public NoImageWebView(Context context) {
        super(context);
    }

    @Override
    public void setInfo(String url) {
        WebSettings settings = getSettings();
        settings.setUserAgentString(MetaSettings.getInstance().getUserAgent(url));
        settings.setLoadsImagesAutomatically(false);
    }


}
