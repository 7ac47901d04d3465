/*
 * Shows a one-time prompt pointing to a companion app, only when AppConfig reports a trial and
 * neither of two companion packages is installed.
 */
package cn.zalnevik.browser.manager;

import android.content.Context;

import cn.zalnevik.browser.R;
import cn.zalnevik.dao.StorageDao;
import cn.zalnevik.h.settings.AppConfig;
import cn.zalnevik.util.IntentUtils;
import cn.zalnevik.view.dialog.EditDialog;

public class ReaderGuideManager {

    private static ReaderGuideManager instance;

    private ReaderGuideManager() {
    }

    public static ReaderGuideManager getInstance() {
        if (instance == null) {
            synchronized (ReaderGuideManager.class) {
                if (instance == null) {
                    instance = new ReaderGuideManager();
                }
            }
        }
        return instance;
    }

    // Returns false when the guide dialog was shown
    public boolean showReaderGuide(final Context context) {
        boolean passed = true;
        if (AppConfig.getInstance().isTrial()) {
            if (!StorageDao.getInstance().hasValue(null, "guide_reader")) {
                if (!IntentUtils.isPackageInstalled("cn.zalnevik.reader") && !IntentUtils.isPackageInstalled("cn.zalnevik.bookdownloader")) {
                    // The "guide_reader" key is saved before the dialog is shown, so the prompt
                    // appears at most once even if it is dismissed without confirming.
                    StorageDao.getInstance().saveBoolean(null, "guide_reader", true);
                    EditDialog dlg = new EditDialog(context);
                    dlg.setTitle(R.string.common_reminder);
                    dlg.showMessage(R.string.guide_reader_message);
                    dlg.setConfirmListener(new EditDialog.OnConfirmListener() {
                        @Override
                        public void onConfirm() {
                            // Confirming opens the download page in an external browser;
                            // dismissing does nothing more.
                            IntentUtils.openInBrowser(context, "http://vendor.example/bookdownloader/index.html");
                        }
                    });
                    dlg.show();
                    passed = false;
                }
            }
        }
        // True when any check skips the prompt: no trial, prompt already shown, or either package
        // installed.
        return passed;
    }

}
