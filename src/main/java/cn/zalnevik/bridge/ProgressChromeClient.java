/*
 * Chrome client that forwards load progress to a listener, cancels every JavaScript alert, confirm
 * and prompt without showing a dialog, and passes each received title with the page URL to the ad
 * filter.
 */
package cn.zalnevik.bridge;

import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cn.zalnevik.backup.AdFilter;

public class ProgressChromeClient extends WebChromeClient
{
	private ProgressListener progressListener;

	public interface ProgressListener
	{
		void onProgress(int newProgress);
	}

	public void setProgressListener(ProgressListener listener)
	{
		progressListener = listener;
	}


	@Override
	public boolean onJsAlert(WebView view, String url, String message,
			JsResult result)
	{
        // Returning true after cancel means WebView shows no dialog and the script carries on as
        // if it had been dismissed.
        result.cancel();
		return true;
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message,
			JsResult result)
	{
        result.cancel();
        return true;
    }

	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
			JsPromptResult result)
	{
        result.cancel();
		return true;
    }

	@Override
	public void onProgressChanged(WebView view, int newProgress)
	{
		super.onProgressChanged(view, newProgress);
		// The listener is not null-checked, so setProgressListener must run before any page loads.
		progressListener.onProgress(newProgress);
	}

	@Override
	public void onReceivedTitle(WebView view, String title)
	{
		AdFilter.getInstance().showFirstVisitNotice(view.getUrl(), title);
	}
}
