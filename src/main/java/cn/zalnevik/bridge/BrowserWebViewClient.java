/*
 * WebView client that reports each finished page to the host through bindWebView and sends
 * certificate errors to a dialog built from the stored context.
 */
package cn.zalnevik.bridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.zalnevik.browser.listener.BrowserHost;
import cn.zalnevik.helper.WebDialogHelper;

public class BrowserWebViewClient extends WebViewClient
{
	private Context context;
	private BrowserHost host;

	public BrowserWebViewClient(Context context, BrowserHost host)
	{
		this.context = context;
		this.host = host;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onPageFinished(WebView webView, String url)
	{
		host.bindWebView(webView, url);
	}

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The superclass is not called, so the WebView's default cancel does not happen here and
        // the handler is passed to the dialog helper.
        new WebDialogHelper(context).showSslErrorDialog(view, handler, error);
    }
}
