/*
 * Builds and starts intents for the in-app page, external viewers, a named package, the file
 * picker and the clipboard. Launches that may come from a non-activity context add
 * FLAG_ACTIVITY_NEW_TASK. Opens handed to other apps go through buildViewIntent, which turns local
 * paths into FileProvider content URIs. openInBrowser and openWithHandler show a toast when
 * nothing can handle the intent, and openExternal returns false instead.
 */
package cn.zalnevik.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

import cn.zalnevik.App;
import cn.zalnevik.R;
import cn.zalnevik.activity.browser.ShowActivity;
import cn.zalnevik.helper.PermissionHelper;

/**
 * 构建并启动各种Intent
 */
public class IntentUtils {

    /** 文件选择的请求码,由调用者的onActivityResult接收 */
    public static final int REQUEST_CHOOSE_FILE = 10001;

    public static void launchActivity(Context context, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        // Outside an activity there is no task to join, so starting an activity from an
        // application or service context needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void start(Activity activity, Class<?> cls) {
        launchActivity(activity, cls);
    }

    /**
     * 在应用内的浏览页打开网址,网址作为intent的data
     */
    public static void openShowActivity(Context context, String url) {
        Intent intent = new Intent(context, ShowActivity.class);
        // Uri.parse does not validate its input, so whatever string is given reaches ShowActivity
        // as the intent data.
        intent.setData(Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void showContent(Activity activity, String url) {
        openShowActivity(activity, url);
    }

    public static void openUrl(Activity activity, String url) {
        openShowActivity(activity, url);
    }

    /**
     * 交给外部浏览器(或能处理该网址的应用)打开
     */
    public static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startSafely(context, intent);
    }

    /**
     * 网址原样使用; 本地路径(或file://)经FileProvider转成content://并授予读取权限
     */
    private static Intent buildViewIntent(Context context, String path, String mime) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // http(s) and content: URIs go out unchanged. Anything else, a bare path or a file: URI
        // included, is mapped through FileUtils.cacheKeyOf to a File and exposed under the
        // "<package>.fileprovider" authority.
        if (UrlUtils2.startsWithHttp(path) || path.startsWith("content:")) {
            intent.setDataAndType(Uri.parse(path), mime);
        } else {
            File file = new File(FileUtils.cacheKeyOf(path));
            // getUriForFile throws IllegalArgumentException when the file lies outside the
            // provider's configured paths; openWithHandler and openExternal both catch it.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            intent.setDataAndType(uri, mime);
            // The receiving app can read a content URI only if it is granted access, so without
            // this flag the viewer could not open the file.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Returns whether an activity was started, but the callers in this class ignore that result
     * and rely on the toast.
     */
    private static boolean startSafely(Context context, Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | IllegalArgumentException e) {
            ToastUtils.showShort(R.string.no_app_to_open);
            return false;
        }
    }

    /**
     * 用其他应用打开文件或安装包; 安装包需先有安装未知来源的权限
     */
    public static void openWithHandler(Activity activity, PermissionHelper permission, String path) {
        // For an APK, a PermissionHelper whose checkInstallPermission returns false stops the open
        // silently; a null helper skips the check and opens the file directly.
        if (FileTypeUtils.isApk(path) && permission != null && !permission.checkInstallPermission()) {
            return;
        }
        Intent intent;
        try {
            intent = buildViewIntent(activity, path, FileTypeUtils.getMimeType(path));
        } catch (IllegalArgumentException e) {
            ToastUtils.showShort(R.string.no_app_to_open);
            return;
        }
        startSafely(activity, intent);
    }

    public static void openFile(Activity activity, PermissionHelper permission, String path) {
        openWithHandler(activity, permission, path);
    }

    /**
     * 交给指定包名的应用处理,应用不存在或打不开时返回false
     */
    public static boolean openExternal(Context context, PermissionHelper permission, String url, String pkg, String name) {
        // A package that is not installed returns false before any intent is built, and no toast
        // is shown.
        if (!isPackageInstalled(pkg)) {
            return false;
        }
        try {
            Intent intent = buildViewIntent(context, url, FileTypeUtils.getMimeType(url));
            intent.setPackage(pkg);
            // The title is put under both a plain "title" key and Intent.EXTRA_TITLE, so a
            // receiver that reads either key gets it.
            intent.putExtra("title", name);
            intent.putExtra(Intent.EXTRA_TITLE, name);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | IllegalArgumentException e) {
            return false;
        }
    }

    public static boolean openWithPlayer(Activity activity, PermissionHelper permission, String url, String pkg, String title) {
        return openExternal(activity, permission, url, pkg, title);
    }

    public static void openFileChooser(Activity activity, String mime) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mime);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            // createChooser makes the system show a picker titled from title_select_file. The
            // picked content comes back to the activity's onActivityResult with
            // REQUEST_CHOOSE_FILE.
            activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.title_select_file)), REQUEST_CHOOSE_FILE);
        } catch (ActivityNotFoundException e) {
            ToastUtils.showShort(R.string.no_app_to_open);
        }
    }

    public static void copyToClipboard(String text) {
        copyText(text, R.string.copied);
    }

    /**
     * 复制文字到剪贴板; toastRes不为0时提示
     */
    public static void copyText(String text, int toastRes) {
        // Uses the application context, so this works without an activity; a null manager means
        // nothing is copied and no toast appears.
        ClipboardManager manager = (ClipboardManager) App.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (manager != null) {
            manager.setPrimaryClip(ClipData.newPlainText(null, text));
            if (toastRes != 0) {
                ToastUtils.showShort(toastRes);
            }
        }
    }

    public static boolean isPackageInstalled(String pkg) {
        try {
            // getPackageInfo throws NameNotFoundException for an unknown package name, and that
            // exception is read as not installed.
            App.getAppContext().getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
