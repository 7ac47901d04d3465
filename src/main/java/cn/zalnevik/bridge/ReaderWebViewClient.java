/*
 * WebView client for reading pages that serves stored resources, blocks ads, sends links to stored
 * rule pages and injects a script after load. prepareLoad must run before a load to set the
 * ad-filter host and the load mode. Mode 0 skips the script; mode 5 delays it and drops to 0 at
 * the first media request, when the host switches user agent. The view is cast to NestedWebView,
 * so the client must be attached to one.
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
import cn.zalnevik.dao.HtmlRuleDao;
import cn.zalnevik.dao.ResourceDao;
import cn.zalnevik.browser.listener.BrowserHost;
import cn.zalnevik.helper.WebDialogHelper;
import cn.zalnevik.util.FileTypeUtils;
import cn.zalnevik.util.StreamUtils;
import cn.zalnevik.util.UrlUtils2;

public class ReaderWebViewClient extends WebViewClient
{
    private Context context;
	private BrowserHost host;

    private String lastHost;
    private int loadMode;

    public ReaderWebViewClient(Context context, BrowserHost host) {
        this.context = context;
        this.host = host;
    }

    public void prepareLoad(String url, int type) {
        AdFilter.getInstance().setCurrentUrl(url);
        lastHost = UrlUtils2.extractHost(url);
        loadMode = type;
    }

	@Override
	public void onPageFinished(WebView view, String url)
	{
		super.onPageFinished(view, url);

		// The host hears of every finished page, before the URL and mode checks.
		if (host != null) host.openDownloads();
		if(url.equals(view.getUrl()) && loadMode != 0)
		{
			// Mode 5 waits 5000 ms, any other non-zero mode 500 ms.
			long dur = loadMode == 5 ? 5000L : 500L;

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					((NestedWebView) view).evaluateScript(BookPathBuilder.getInstance().
							getBookDirPath(url), null);
				}
			}, dur);
		}
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		super.onPageStarted(view, url, favicon);
        if (host != null) {
        	host.setLoading(url);
		}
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
	public WebResourceResponse shouldInterceptRequest(WebView view, String url)
	{
        WebResourceResponse response;
        // A stored resource wins even over the ad filter; only requests that match neither go to
        // the default handling.
        CachedResource resource = ResourceDao.getInstance().openResource(url);

        if (resource != null) {
            response = new WebResourceResponse(resource.mimeType, resource.encoding, resource.stream);
        } else if (AdFilter.getInstance().shouldBlock(lastHost, url)) {
            response = new WebResourceResponse(null, null, null);
        } else {
            // Only the first media URL in mode 5 gets here, since the mode drops to 0 and pages
            // that finish later get no script.
            if (loadMode == 5 && FileTypeUtils.isMedia(url)) {
                loadMode = 0;
                if (host != null) host.setUserAgent(url);
            }
            response = super.shouldInterceptRequest(view, url);
        }
        return response;
    }

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
        // true keeps the WebView from loading the URL itself: non-http URLs without a rule are not
        // loaded, http URLs without one load normally, and rule URLs get their stored content
        // through loadData.
        boolean result = true;

        lastHost = UrlUtils2.extractHost(url);
        AdFilter.getInstance().setCurrentUrl(url);

        // 重定向到本地网页
        CachedResource resource = HtmlRuleDao.getInstance().findRule(url);
        if(resource == null) {
            if (UrlUtils2.isHttpUrl(url)) {
                result = false;
            }
        } else {
            String data = StreamUtils.readStreamText(resource.stream);

            ((NestedWebView)view).loadData(url, data, resource.mimeType, resource.encoding);
        }
        return result;
	}

}
