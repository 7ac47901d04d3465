/*
 * Turns a URL into a download and routes it to one of several downloaders. addTask first offers
 * the URL to an external download app named in AppSettings. Otherwise it fills a ReaderPrefs task
 * and, when the length is -1, probes the URL on an AsyncTask before handleTask runs on the main
 * thread. handleTask settles a file name and, in most cases, shows a SettingDialog. Confirming it
 * saves the task and opens TaskActivity, hands type 2 (m3u8) links to routeToPlugin, or enqueues
 * the file in the system DownloadManager. setGate must be called before a task reaches
 * routeToPlugin or downloadWithManager, which use the gate without a null check; the listener is
 * optional.
 */
package cn.zalnevik.helper;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.zalnevik.R;
import cn.zalnevik.activity.TaskActivity;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.dao.TaskDao;
import cn.zalnevik.h.settings.AppConfig;
import cn.zalnevik.h.settings.AppSettings;
import cn.zalnevik.h.settings.BrowserSettings;
import cn.zalnevik.meta.prefs.ReaderPrefs;
import cn.zalnevik.util.AppFlavor;
import cn.zalnevik.util.FileTypeUtils;
import cn.zalnevik.util.IntentUtils;
import cn.zalnevik.util.ToastUtils;
import cn.zalnevik.util.UrlUtils2;
import cn.zalnevik.view.dialog.SettingDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载任务助手
 */
public class DownloadDispatcher {
    /** 上下文 */
    private Context context;

    /** 权限助手 */
    private PermissionHelper gate;
    /** 下载监听器 */
    private DownloadListener2 listener;

    /**
     * 返回下载任务 ID 和本地文件地址
     */
    public interface DownloadListener2 {
        /**
         * Gets the DownloadManager request id and the destination as a file URI string. Here only
         * downloadWithManager calls it, and showM3u8Dialog passes it on to a new dispatcher.
         */
        void onDownloadStarted(long downloadId, String localFilePath);
    }

    /**
     * 设置下载监听器
     *
     * @param listener 下载监听器
     */
    public void setListener(DownloadListener2 listener) {
        this.listener = listener;
    }

    /**
     * 设置权限处理类
     *
     * @param gate 权限助手
     */
    public void setGate(PermissionHelper gate) {
        this.gate = gate;
    }

    public DownloadDispatcher(Context context) {
        this.context = context;
    }

    /**
     * 根据类型添加任务
     *
     * @param url  地址
     * @param type 类型
     */
    public void addByType(String url, int type) {
        // A null name and length -1 make the probe always run, so the name comes from the response
        // headers or from the URL.
        addTask(url, null, -1, type, null);
    }

    /**
     * 根据名称默认添加任务
     *
     * @param url  地址
     * @param name 名称
     */
    public void addByName(String url, String name) {
        // Type 0 lets the probe choose type 1 or type 2 from the URL or the content type.
        addTask(url, name, -1, 0, null);
    }

    /**
     * 添加下载任务
     *
     * @param url      地址
     * @param name     名称
     * @param length   长度
     * @param type     类型
     * @param nameRefer 用户代理
     */
    public void addTask(String url, String name, long length, int type, String nameRefer) {
        // An installed external download app that accepts the URL ends the call here. If
        // openExternal returns false, the built-in flow continues.
        String pkg = AppSettings.getInstance().getDm();
        if (!TextUtils.isEmpty(pkg) && IntentUtils.isPackageInstalled(pkg)
                && IntentUtils.openExternal(context, gate, url, pkg, name)) {
            return;
        }
        ReaderPrefs task = new ReaderPrefs();
        // The id is the URL's hashCode, so the same URL always maps to the same task id.
        task.setId(url.hashCode());
        task.setUrl(url);
        // nameRefer is used as the user agent; when it is null, the browser's user agent for this
        // URL applies.
        String ua = nameRefer != null ? nameRefer
                : BrowserSettings.getInstance().getUserAgent(url);
        task.setUserAgent(ua);
        task.setDir(StoragePaths.downloadDir);
        task.setName(name);
        task.setType(type);
        task.setSize(length);
        // 如果长度为-1，说明需要请求获取长度和文件名
        if (length == -1) {
            // A length of -1 means the size is unknown, so UrlProbeTask fills type, size, name and
            // final URL off the main thread and then calls handleTask. A known length skips the
            // network request.
            new UrlProbeTask().execute(task);
        } else {
            handleTask(task);
        }
    }

    /**
     * 添加来自资源监听的下载任务
     *
     * @param url        地址
     * @param name       名称
     * @param length     长度
     * @param mime       媒体
     * @param nameRefer 用户代理
     */
    public void addTaskWithMime(String url, String name, long length, String mime, String nameRefer) {
        // Any mime containing vnd.apple.mpegurl, such as application/vnd.apple.mpegurl, gives type
        // 2, and everything else gives type 1; mime must not be null.
        int type = mime.contains("vnd.apple.mpegurl") ? 2 : 1;
        addTask(url, name, length, type, nameRefer);
    }

    /**
     * 请求下载地址以补全类型、长度、文件名和真实地址
     */
    private class UrlProbeTask extends AsyncTask<ReaderPrefs, Void, ReaderPrefs> {

        @Override
        protected ReaderPrefs doInBackground(ReaderPrefs... readerPrefs) {
            ReaderPrefs task = readerPrefs[0];
            String url = task.getUrl();
            int type = task.getType();
            // 如果为提前识别的m3u8文档，不进行连接请求。
            if (type == 0 && FileTypeUtils.isM3u(url)) {
                // A type 0 URL that FileTypeUtils recognizes as m3u becomes type 2 without opening
                // a connection.
                type = 2;
                task.setType(type);
                return task;
            }
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                // Asking for identity encoding keeps the body uncompressed, so Content-Length
                // gives the file's own size. getContentLength returns -1 when the header is
                // absent.
                conn.setRequestProperty("Accept-Encoding", "identity");
                conn.connect();
                // A missing Content-Type makes toLowerCase throw. That, and any connection
                // failure, lands in the catch, which leaves name, size and URL unchanged and keeps
                // the incoming type (for example 0).
                String type2 = conn.getContentType().toLowerCase();
                int size = conn.getContentLength();
                if (type == 0) {
                    type = type2.contains("mpegurl") ? 2 : 1;
                }
                // 从返回头获取文件名
                String cdisp = conn.getHeaderField("Content-Disposition");
                if (task.getName() == null && !TextUtils.isEmpty(cdisp)
                        && cdisp.contains("filename=")) {
                    // 9 is the length of filename=, so attachment; filename="a.zip" yields
                    // "a.zip", and the quotes are removed after decoding. A name the caller
                    // supplied is never replaced.
                    String temp = cdisp.substring(cdisp.indexOf("filename=") + 9);
                    task.setName(UrlUtils2.decodeUrl(temp).replaceAll("\"", ""));
                }
                // The size is stored even when it is -1. The URL is replaced by conn.getURL(),
                // which reflects any redirects the connection followed.
                task.setSize(size);
                // 取重定向后的真实地址
                task.setUrl(conn.getURL().toString());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            task.setType(type);
            return task;
        }

        @Override
        protected void onPostExecute(ReaderPrefs task) {
            // onPostExecute runs on the main thread, which lets handleTask show its dialog.
            handleTask(task);
        }

    }

    /**
     * 处理文件
     *
     * @param task 任务
     */
    private void handleTask(ReaderPrefs task) {
        String url = task.getUrl();
        String name = task.getName();
        String ext = FileTypeUtils.getExtension(url);
        // Name rules, in order. A name still holding filename= is cut and decoded as in the probe.
        // A plain name gets the URL's extension unless it already ends with it, so movie with a
        // URL ending in .mp4 gives movie.mp4. A null or empty name, one starting with http, or a
        // URL without an extension falls back to UrlUtils2.getFileName(url).
        if (name != null && name.contains("filename=")) {
            name = name.substring(name.indexOf("filename=") + 9);
            name = UrlUtils2.decodeUrl(name).replace("\"", "");
        } else if (!TextUtils.isEmpty(name) && !name.startsWith("http")
                && !TextUtils.isEmpty(ext)) {
            name = name.endsWith("." + ext) ? name : name + "." + ext;
        } else {
            name = UrlUtils2.getFileName(url);
        }
        // The dialog is skipped only for a type 2 task outside the downloader flavor when the m3u8
        // plugin package is installed; that task goes straight to routeToPlugin.
        if (AppFlavor.isDownloader() || task.getType() != 2
                || !IntentUtils.isPackageInstalled("ru.yourok.m3u8loader")) {
            SettingDialog dialog = new SettingDialog(context);
            dialog.setSourceKey(task.getUserAgent());
            dialog.showSize(task.getSize());
            dialog.setSecondText(name);
            if (AppFlavor.isDownloader()) {
                dialog.showMoreButton();
            }
            final String gUrl = url;
            dialog.setListener(new SettingDialog.OnSettingConfirmListener() {
                @Override
                public void onConfirm(int id, String ua) {
                    String name = dialog.getSecondText();
                    // An empty name in the dialog ends the confirmation without downloading
                    // anything.
                    if (TextUtils.isEmpty(name)) {
                        return;
                    }
                    if (AppFlavor.isDownloader()) {
                        task.setName(name);
                        // In the downloader flavor, the dialog's id becomes the thread count
                        // before the task is saved.
                        task.setThreadCount(id);
                        openTaskPage(task);
                        return;
                    }
                    int type2 = task.getType();
                    // Type 2 goes to the plugin path unless AppConfig reports the play edition and
                    // the plugin is missing. In that case it falls back to DownloadManager like
                    // any other file.
                    if (type2 == 2
                            && (!AppConfig.getInstance().isPlayEdition()
                            || IntentUtils.isPackageInstalled("ru.yourok.m3u8loader"))) {
                        routeToPlugin(gUrl, name);
                    } else {
                        downloadWithManager(gUrl, name);
                    }
                }
            });
            dialog.show();
        } else {
            routeToPlugin(url, name);
        }
    }

    /**
     * 路由到插件
     *
     * @param url  地址
     * @param name 名称
     */
    private void routeToPlugin(String url, String name) {
        // Without write-storage permission nothing happens. With it, an installed plugin receives
        // the URL; otherwise WebDialogHelper offers to fetch the plugin or to download the URL as
        // an ordinary file.
        if (!gate.hasWriteStoragePermission()) {
            return;
        }
        if (IntentUtils.isPackageInstalled("ru.yourok.m3u8loader")) {
            IntentUtils.openExternal(context, gate, url, "ru.yourok.m3u8loader", name);
        } else {
            WebDialogHelper helper = new WebDialogHelper(context);
            helper.showM3u8Dialog(url, name, gate, listener);
        }
    }

    /**
     * 保存任务并跳转任务管理页面
     *
     * @param task 任务
     */
    private void openTaskPage(ReaderPrefs task) {
        // The task is saved before the activity starts, so TaskActivity can look it up by the id
        // extra.
        TaskDao.getInstance().saveTask(task);
        Intent intent = new Intent(context, TaskActivity.class);
        intent.putExtra("id", task.getId());
        context.startActivity(intent);
    }

    /**
     * 使用 Android 系统下载管理器下载文件
     *
     * @param urlStr       文件 URL
     * @param fileNameStr  文件名
     */
    public void downloadWithManager(String urlStr, String fileNameStr) {
        // Three silent early exits: no write permission, a download directory that cannot be
        // ensured, or a URL that fails UrlUtils2.startsWithHttp.
        if (!gate.hasWriteStoragePermission()) {
            return;
        }
        String prefix = StoragePaths.downloadDir;
        if (!StoragePaths.ensureDirectory(prefix)) {
            return;
        }
        if (!UrlUtils2.startsWithHttp(urlStr)) {
            return;
        }
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(urlStr));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setTitle(fileNameStr);
            String ua = BrowserSettings.getInstance().getUserAgent(urlStr);
            request.addRequestHeader("User-Agent", ua);
            // The target file is downloadDir/fileName, and the listener receives this file URI
            // string together with the request id.
            Uri uri = Uri.fromFile(new File(prefix + "/" + fileNameStr));
            request.setDestinationUri(uri);
            DownloadManager dm = (DownloadManager)
                    context.getSystemService(Context.DOWNLOAD_SERVICE);
            // A null DownloadManager service shows common_not_found. Any exception while building
            // or enqueueing the request shows browser_io_exception instead.
            if (dm != null) {
                long requestId = dm.enqueue(request);
                if (listener != null) {
                    listener.onDownloadStarted(requestId, uri.toString());
                }
                ToastUtils.showShort(R.string.download_add_queue);
            } else {
                ToastUtils.showShort(R.string.common_not_found);
            }
        } catch (Exception e) {
            // 下载请求失败
            ToastUtils.showLong(R.string.browser_io_exception);
        }
    }
}
