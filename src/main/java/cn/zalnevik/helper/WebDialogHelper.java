/*
 * Builds the browser's dialogs on EditDialog and SeekBarDialog, each created fresh with the
 * context given to the constructor. Some only inform, such as the network error. Others store a
 * setting or data change and then push it into the page through BrowserHost.evaluateScript. The
 * rest answer a pending WebView request: an SslErrorHandler, JsResult or JsPromptResult is settled
 * by a button, by the dialog's cancel or dismiss listener, or at once with cancel when
 * SitePermissions turns that kind of dialog off. showM3u8Dialog links back to DownloadDispatcher,
 * sending a playlist URL to it as an ordinary file.
 */
package cn.zalnevik.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.text.TextUtils;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import cn.zalnevik.R;
import cn.zalnevik.browser.manager.BookmarkManager;
import cn.zalnevik.browser.listener.BrowserHost;
import cn.zalnevik.h.script.BookmarkScripts;
import cn.zalnevik.h.script.ScrollScripts;
import cn.zalnevik.h.settings.ReadSettings;
import cn.zalnevik.h.settings.SitePermissions;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.IntentUtils;
import cn.zalnevik.util.ReportUtils;
import cn.zalnevik.util.ResourceUtils;
import cn.zalnevik.util.ToastUtils;
import cn.zalnevik.util.UrlUtils;
import cn.zalnevik.util.UrlUtils2;
import cn.zalnevik.view.dialog.EditDialog;
import cn.zalnevik.view.dialog.SeekBarDialog;

/**
 * 网页对话框助手
 */
public class WebDialogHelper {
    /** 上下文 */
    private Context context;

    public WebDialogHelper(Context context) {
        this.context = context;
    }

    /**
     * 显示应用网络错误信息弹窗
     *
     * @param oldCode 旧错误代码
     * @param code    新错误代码
     */
    public void showErrorDialog(final int oldCode, int code) {
        // 按错误代码选择提示文本
        int id;
        // oldCode 100 is checked first and wins over code. Otherwise code picks the text: code
        // -1007 gives error_connect, and any unlisted code gives error_unknow.
        if (oldCode == 100) {
            id = R.string.error_unsupported_scheme;
        } else if (code == -1004) {
            id = R.string.error_host_lookup;
        } else if (code == -1007) {
            id = R.string.error_connect;
        } else if (code == -1010) {
            id = R.string.error_proxy_authentication;
        } else if (code == -110) {
            id = R.string.error_redirect_loop;
        } else if (code == Integer.MIN_VALUE) {
            id = R.string.error_bad_url;
        } else {
            id = R.string.error_unknow;
        }
        String baseText = ResourceUtils.getString2(R.string.error_io);
        String errorText = ResourceUtils.getString2(id);
        // error_io is a format string whose %s receives the chosen error text.
        String hintText = String.format(baseText, errorText);
        EditDialog dialog = new EditDialog(context);
        dialog.setTitle(R.string.net_error);
        dialog.showMessage(hintText);
        // Only the positive button is shown and all three callbacks are empty, so the dialog just
        // closes.
        dialog.hideNegativeButton();
        dialog.setActionListener(new EditDialog.OnActionListener() {
            @Override
            public void onConfirm() {

            }

            @Override
            public void onNegative() {

            }

            @Override
            public void onNeutral() {

            }
        });
        dialog.show();
    }

    /**
     * 显示Ssl认证弹窗
     *
     * @param view    the WebView that is initiating the callback.
     * @param handler object used to cancel or proceed
     * @param error   the SSL error object
     */
    public void showSslErrorDialog(WebView view,
                                   final SslErrorHandler handler, SslError error) {
        // When SSL prompts are off in SitePermissions, the request is cancelled without asking.
        if (SitePermissions.getInstance().isSslDialog()) {
            EditDialog dialog = new EditDialog(context);
            dialog.setTitle(R.string.common_warm_prompt);
            dialog.showMessage(R.string.common_use_this);
            // The one-element array is a flag both anonymous listeners can change. The dismiss
            // listener cancels the handler unless confirm has already called proceed, so closing
            // the dialog any other way also cancels.
            final boolean[] proceeded = {false};
            dialog.setActionListener(new EditDialog.OnActionListener() {
                @Override
                public void onConfirm() {
                    proceeded[0] = true;
                    handler.proceed();
                }

                @Override
                public void onNegative() {
                    handler.cancel();
                }

                @Override
                public void onNeutral() {

                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (!proceeded[0]) {
                        handler.cancel();
                    }
                }
            });
            dialog.show();
        } else {
            handler.cancel();
        }
    }

    /**
     * 显示滚动速度设置弹窗
     */
    public void showModeChooser(final BrowserHost host) {
        SeekBarDialog dialog = new SeekBarDialog(context);
        // The bar is capped at 100 and starts from the saved scroll speed.
        dialog.setMax(100);
        dialog.setFormatResource(R.string.reader_scroll_format);
        dialog.setProgress(ReadSettings.getInstance().getScrollSpeed());
        dialog.setListener(new SeekBarDialog.OnProgressListener() {
            @Override
            public void onProgressChanged2(int progress) {
                // Each change is saved first; then the page is sent the script built by
                // ScrollScripts.buildDelay.
                ReadSettings.getInstance().setScrollSpeed(progress);
                host.evaluateScript(ScrollScripts.getInstance().buildDelay());
            }
        });
        dialog.show();
    }

    /**
     * 显示二维码下载弹窗
     */
    public void showQrcodeDialog(final PermissionHelper gate, final BrowserHost host) {
        EditDialog dialog = new EditDialog(context);
        dialog.setTitle(R.string.common_warm_prompt);
        dialog.showMessage(R.string.qrcode_difficult_hint);
        dialog.setActionListener(new EditDialog.OnActionListener() {
            @Override
            public void onConfirm() {
                // Because && stops at the first false, install permission is checked only after
                // write permission is granted. The recommendation page for mark.qrcode opens only
                // when both hold.
                if (gate.hasWriteStoragePermission() && gate.checkInstallPermission()) {
                    IntentUtils.openShowActivity(context,
                            String.format("http://app.example/browser/recommend/app.html?id=%s", "mark.qrcode"));
                }
            }

            @Override
            public void onNegative() {

            }

            @Override
            public void onNeutral() {

            }
        });
        dialog.show();
    }

    /**
     * 显示添加标签弹窗
     *
     * @param path   标签分类路径
     * @param host   脚本执行器
     */
    public void showAddBookmarkDialog(final String path, final BrowserHost host) {
        EditDialog dialog = new EditDialog(context);
        dialog.setTitle(R.string.mark_action_add);
        dialog.showFirstHint(R.string.mark_name_hint);
        dialog.showSecondHint(R.string.base_url_hint);
        dialog.setActionListener(new EditDialog.OnActionListener() {
            @Override
            public void onConfirm() {
                String name = dialog.getFirstText();
                String url = dialog.getSecondText();
                if (!UrlUtils.hasScheme(url)) {
                    url = "http://" + url;
                }
                // Only a path with exactly two segments names a folder. mark/Work gives the
                // decoded Work, while mark or mark/a/b leaves the folder empty.
                String[] temps = path.split("/");
                String folder = temps.length == 2 ? UrlUtils2.decodeUrl(temps[1]) : "";
                // The bookmark is stored in the background, and the page then receives
                // BookmarkScripts' add script for the same url and name.
                BookmarkManager.getInstance().addBookmarkInBackground(url, name, folder);
                ToastUtils.showShort(R.string.operate_success);
                String script = BookmarkScripts.getInstance().addMarkScript(url, name);
                host.evaluateScript(script);
            }

            @Override
            public void onNegative() {

            }

            @Override
            public void onNeutral() {

            }
        });
        dialog.show();
    }

    /**
     * 显示文件重命名弹窗
     *
     * @param path 路径
     * @param text 文件名
     * @param host 脚本执行器
     */
    public void showRenameFileDialog(final String path, String text, final BrowserHost host) {
        // Only the first line of text is offered as the current name.
        String name = text.split("\n")[0];
        EditDialog dialog = new EditDialog(context);
        dialog.setTitle(R.string.catalog_file_rename);
        dialog.setFirstText(name);
        dialog.setActionListener(new EditDialog.OnActionListener() {
            @Override
            public void onConfirm() {
                String newName = dialog.getFirstText();
                if (!TextUtils.isEmpty(newName)) {
                    // 重命名文件
                    String cacheKey = FileUtils.cacheKeyOf(path);
                    FileUtils.renameFile(cacheKey, newName);
                    // 刷新页面
                    int index = path.lastIndexOf("/");
                    String prefix = path.substring(0, index);
                    String newPath = prefix + "/" + newName;
                    String script = BookmarkScripts.getInstance().editBookmarkScript(path, newName, newPath);
                    host.evaluateScript(script);
                }
            }

            @Override
            public void onNegative() {

            }

            @Override
            public void onNeutral() {

            }
        });
        dialog.show();
    }

    /**
     * 显示m3u8下载器提示弹窗
     *
     * @param url      下载链接
     * @param name     文件名
     * @param gate     权限助手
     * @param listener 下载监听器
     */
    public void showM3u8Dialog(final String url, final String name,
                               final PermissionHelper gate,
                               final DownloadDispatcher.DownloadListener2 listener) {
        EditDialog dialog = new EditDialog(context);
        dialog.setTitle(R.string.common_warm_prompt);
        dialog.showMessage(R.string.m3u8_downloader_hint);
        dialog.showNeutralButton(R.string.m3u8_downloader_neutral);
        dialog.setActionListener(new EditDialog.OnActionListener() {
            @Override
            public void onConfirm() {
                // Confirm needs both write and install permission before it opens the
                // recommendation page for the m3u8 downloader package.
                if (gate.hasWriteStoragePermission() && gate.checkInstallPermission()) {
                    IntentUtils.openShowActivity(context,
                            String.format("http://app.example/browser/recommend/app.html?id=%s", "ru.yourok.m3u8loader"));
                }
            }

            @Override
            public void onNegative() {

            }

            @Override
            public void onNeutral() {
                // The neutral button retries through a new DownloadDispatcher with the same gate
                // and listener, forcing type 1. The URL is probed again with no name, and since
                // its type is not 2, handleTask shows its dialog and never routes it back to this
                // one.
                DownloadDispatcher dispatcher = new DownloadDispatcher(context);
                dispatcher.setListener(listener);
                dispatcher.setGate(gate);
                dispatcher.addByType(url, 1);
            }
        });
        dialog.show();
    }

    /**
     * 显示警告弹窗
     *
     * @param url       地址
     * @param message   消息
     * @param result    结果
     * @return 是否提示
     */
    public boolean showJsAlert(String url, String message, final JsResult result) {
        // The dialog appears when SitePermissions allows page dialogs or UrlUtils2.isIgnorableUrl
        // accepts the URL; otherwise the alert is cancelled at once.
        if (SitePermissions.getInstance().isPageDialog()
                || UrlUtils2.isIgnorableUrl(url, "")) {
            EditDialog dialog = new EditDialog(context);
            dialog.setTitle(R.string.alert_title);
            dialog.showMessage(message);
            // Alerts have no negative button. Confirm confirms the result, and cancelling the
            // dialog cancels it.
            dialog.hideNegativeButton();
            dialog.setActionListener(new EditDialog.OnActionListener() {
                @Override
                public void onConfirm() {
                    result.confirm();
                }

                @Override
                public void onNegative() {

                }

                @Override
                public void onNeutral() {

                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    result.cancel();
                }
            });
            dialog.show();
        } else {
            result.cancel();
        }
        // Returns true in both branches, so a caller passing this back from WebChromeClient tells
        // the WebView the app handled the alert.
        return true;
    }

    /**
     * 显示输入弹窗
     *
     * @param url          地址
     * @param message      消息
     * @param value        默认值
     * @param result       结果
     * @return 是否提示
     */
    public boolean showJsPrompt(String url, String message,
                                String value, final JsPromptResult result) {
        if (SitePermissions.getInstance().isPageDialog()
                || UrlUtils2.isIgnorableUrl(url, "")) {
            EditDialog dialog = new EditDialog(context);
            // The page's message becomes the title and its default value the editable text.
            // Confirm returns the edited text, while the negative button or cancelling the dialog
            // cancels the result.
            dialog.showTitle(message);
            dialog.setFirstText(value);
            dialog.setActionListener(new EditDialog.OnActionListener() {
                @Override
                public void onConfirm() {
                    result.confirm(dialog.getFirstText());
                }

                @Override
                public void onNegative() {
                    result.cancel();
                }

                @Override
                public void onNeutral() {

                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    result.cancel();
                }
            });
            dialog.show();
        } else {
            result.cancel();
        }
        // Returns true here as well, even when the prompt was cancelled without being shown.
        return true;
    }

    /**
     * 显示清除数据弹窗
     *
     * @param host 脚本执行器
     */
    public void showClearDataDialog(final BrowserHost host) {
        EditDialog dialog = new EditDialog(context);
        dialog.setTitle(R.string.common_warm_prompt);
        dialog.showMessage(R.string.data_confirm);
        dialog.setActionListener(new EditDialog.OnActionListener() {
            @Override
            public void onConfirm() {
                // History is cleared first, and the page then receives the script from
                // clearUrlScript.
                ReportUtils.clearHistory();
                host.evaluateScript(BookmarkScripts.getInstance().clearUrlScript());
            }

            @Override
            public void onNegative() {

            }

            @Override
            public void onNeutral() {

            }
        });
        dialog.show();
    }

    /**
     * 显示确认弹窗
     *
     * @param url          地址
     * @param message      消息
     * @param result       结果
     * @return 是否提示
     */
    public boolean showJsConfirm(String url, String message,
                                 final JsResult result) {
        if (SitePermissions.getInstance().isPageDialog()
                || UrlUtils2.isIgnorableUrl(url, "")) {
            EditDialog dialog = new EditDialog(context);
            dialog.setTitle(R.string.alert_title);
            dialog.showMessage(message);
            // Unlike the alert, the confirm dialog keeps the negative button, which cancels the
            // result just as a dialog cancel does.
            dialog.setActionListener(new EditDialog.OnActionListener() {
                @Override
                public void onConfirm() {
                    result.confirm();
                }

                @Override
                public void onNegative() {
                    result.cancel();
                }

                @Override
                public void onNeutral() {

                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    result.cancel();
                }
            });
            dialog.show();
        } else {
            result.cancel();
        }
        return true;
    }

    /**
     * 显示清除收藏弹窗
     *
     * @param host 脚本执行器
     */
    public void showSortBookmarksDialog(final BrowserHost host) {
        EditDialog dialog = new EditDialog(context);
        dialog.setTitle(R.string.common_warm_prompt);
        dialog.showMessage(R.string.data_confirm);
        dialog.setActionListener(new EditDialog.OnActionListener() {
            @Override
            public void onConfirm() {
                // Confirm calls BookmarkManager.clear() and then passes the text bookmark:sort to
                // host.showToast.
                BookmarkManager.getInstance().clear();
                host.showToast("bookmark:sort");
            }

            @Override
            public void onNegative() {

            }

            @Override
            public void onNeutral() {

            }
        });
        dialog.show();
    }
}
