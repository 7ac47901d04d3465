/*
 * Bare WebView with JavaScript on and cache mode LOAD_CACHE_ONLY, so pages come only from the
 * WebView cache and never from the network.
 */
package cn.zalnevik.bridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class SimpleWebView extends WebView
{
	public SimpleWebView(Context context)
	{
		super(context);
		initWebView();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView()
	{
		getSettings().setJavaScriptEnabled(true);
		getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
	}

}
