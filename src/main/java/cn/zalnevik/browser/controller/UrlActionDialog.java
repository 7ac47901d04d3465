/*
 * Shows a dialog displaying the given text; on confirm, it removes that text from the typed-input
 * records through ReportUtils and shows a short success toast.
 */
package cn.zalnevik.browser.controller;

import android.app.Activity;

import cn.zalnevik.R;
import cn.zalnevik.util.ReportUtils;
import cn.zalnevik.util.ToastUtils;
import cn.zalnevik.view.dialog.EditDialog;

/**
 * 选中文字后的“删除历史”：确认后从输入记录中删除这条网址或关键词。
 */
public class UrlActionDialog {

    private Activity activity;
    private String url;

    public UrlActionDialog(Activity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    public void show() {
        EditDialog dialog = new EditDialog(activity);
        dialog.setTitle(R.string.delect_history);
        dialog.showMessage(url);
        // Nothing is removed if the dialog is closed without confirming; the text was fixed when
        // the object was built.
        dialog.setConfirmListener(new EditDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                ReportUtils.removeTyped(url);
                ToastUtils.showShort(R.string.operate_success);
            }
        });
        dialog.show();
    }
}
