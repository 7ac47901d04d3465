/*
 * Bridges WebView download requests into DownloadDispatcher. Each onDownloadStart call builds a
 * fresh dispatcher, attaches the stored callback and permission helper, then queues one task. The
 * constructor's three arguments are shared by every dispatcher this listener creates.
 */
package cn.zalnevik.browser.listener;

import android.content.Context;
import android.webkit.DownloadListener;

import cn.zalnevik.helper.DownloadDispatcher;
import cn.zalnevik.helper.DownloadDispatcher.DownloadListener2;
import cn.zalnevik.helper.PermissionHelper;

public class DownloadStarter implements DownloadListener {
    private Context context;
    private PermissionHelper downloadHost;
    private DownloadListener2 downloadCallback;

    public DownloadStarter(Context context, PermissionHelper downloadHost, DownloadListener2 downloadCallback) {
        this.context = context;
        this.downloadHost = downloadHost;
        this.downloadCallback = downloadCallback;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long length) {
        DownloadDispatcher dispatcher = new DownloadDispatcher(context);
        dispatcher.setListener(downloadCallback);
        dispatcher.setGate(downloadHost);
        // The argument order differs from this method's own parameters: length and MIME type come
        // before the user agent.
        dispatcher.addTaskWithMime(url, contentDisposition, length, mimetype, userAgent);
    }
}
