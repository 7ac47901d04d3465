/*
 * WebView client that blocks ad requests and, after a page finishes, injects a script built from
 * its URL. recordUrl or a link click sets the host that the ad filter checks;
 * shouldInterceptRequest answers blocked URLs with an empty response, and shouldOverrideUrlLoading
 * lets only http links load in the view. The script runs through NestedWebView, so the client must
 * be set on one.
 */
package cn.zalnevik.bridge;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Handler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.zalnevik.backup.AdFilter;
import cn.zalnevik.backup.BookPathBuilder;
import cn.zalnevik.helper.WebDialogHelper;
import cn.zalnevik.util.UrlUtils;
import cn.zalnevik.util.UrlUtils2;

public class CacheWebViewClient extends WebViewClient
{
    private Context context;
	/**
	 * Host of the current page; null until recordUrl or shouldOverrideUrlLoading runs, and passed
	 * to the ad filter as is.
	 */
	private String lastHost;

    public CacheWebViewClient(Context context) {
        this.context = context;
    }

    public void recordUrl(String url) {
        AdFilter.getInstance().setCurrentUrl(url);
        lastHost = UrlUtils2.extractHost(url);
    }

	@Override
	public void onPageFinished(WebView view, String url)
	{
		super.onPageFinished(view, url);

		// view.getUrl() may return a URL set through NestedWebView.setUrl, so the script runs only
		// when the finished URL matches it and the title is not an http URL; it is posted 500 ms
		// later.
		if(url.equals(view.getUrl()))
		{
			if(!UrlUtils.isHttpUrl(view.getTitle()))
			{
				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						((NestedWebView)view).evaluateScript(
                                BookPathBuilder.getInstance().getBookDirPath(url), null);
					}
				}, 500);
			}
		}
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		super.onPageStarted(view, url, favicon);
	}

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        new WebDialogHelper(context).showSslErrorDialog(view, handler, error);
    }

    @TargetApi(21)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return shouldInterceptRequest(view, request.getUrl().toString());
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (AdFilter.getInstance().shouldBlock(lastHost, url)) {
			// A response with no stream gives the page an empty body for the blocked resource.
			return new WebResourceResponse(null, null, null);
		} else {
			return super.shouldInterceptRequest(view, url);
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		lastHost = UrlUtils2.extractHost(url);
		AdFilter.getInstance().setCurrentUrl(url);
		// Returning true for non-http schemes stops the WebView from loading them.
		return !UrlUtils.isHttpScheme(url);
	}

}
