/*
 * Applies reading-screen window settings and drives the dialogs that export a book's cached
 * chapters as a single .txt file. keepScreenOn, setBrightness and restoreBrightness act on the
 * activity's window from values in ReadSettings. showCachedBookDialog leads to showDownloadDialog,
 * which calls downloadBook. downloadBook runs a ChapterMergeTask, and on success registers the
 * merged file in TaskDao and BookDao and updates the export counters.
 */
package cn.zalnevik.reader.helper;

import android.app.Activity;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import cn.zalnevik.R;
import cn.zalnevik.browser.manager.OneShotFlags;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.config.WebUrls;
import cn.zalnevik.helper.ShareHelper;
import cn.zalnevik.backup.ExportGuard;
import cn.zalnevik.dao.BookDao;
import cn.zalnevik.dao.TaskDao;
import cn.zalnevik.h.settings.AppConfig;
import cn.zalnevik.h.settings.ReadSettings;
import cn.zalnevik.meta.prefs.ReaderPrefs;
import cn.zalnevik.meta.view.MetaItemView;
import cn.zalnevik.model.BookInfo;
import cn.zalnevik.model.prefs.AppState;
import cn.zalnevik.task.ChapterMergeTask;
import cn.zalnevik.util.IntentUtils;
import cn.zalnevik.util.ToastUtils;
import cn.zalnevik.view.dialog.EditDialog;

public class DisplayHelper {
    /**
     * Supplies the window for the screen flag and brightness, and the context for the dialogs.
     */
    private Activity activity;

    public DisplayHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * This only adds the keep-screen-on flag; nothing here clears it when the setting is off.
     */
    public void keepScreenOn() {
        ReadSettings settings = ReadSettings.getInstance();
        if (settings.isScreenOn()) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * The value is saved to ReadSettings before it is applied, including -1. -1 hands brightness
     * back to the system. Any other value of 0 or less is raised to 1 so the window is never fully
     * dark, and the result is scaled by 255: for example, 128 gives 128/255 ≈ 0.502.
     */
    public void setBrightness(int brightness) {
        ReadSettings.getInstance().setScreenLight(brightness);
        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        if (brightness == -1) {
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        } else {
            brightness = brightness <= 0 ? 1 : brightness;
            lp.screenBrightness = brightness / 255f;
        }
        window.setAttributes(lp);
    }

    /**
     * On confirm, the export runs only when AppState.isAdFree() is true; otherwise the user only
     * gets a toast. The export is started with a null callback.
     */
    public void showDownloadDialog(final BookInfo book) {
        final EditDialog dialog = new EditDialog(activity);
        dialog.setTitle(R.string.hint_han);
        dialog.showMessage(R.string.msg_export);
        dialog.setActionListener(new EditDialog.OnActionListener() {
            @Override
            public void onConfirm() {
                if (AppState.isAdFree()) {
                    downloadBook(book, null);
                    AppConfig.getInstance().recordShareTime();
                } else {
                    ToastUtils.showLong(R.string.msg_save5);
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
     * Merges the cached chapters under bookDir/<bookId> into one .txt file in downloadDir. The
     * file name comes from getName(), so books with the same name write to the same path.
     */
    public void downloadBook(BookInfo book, final MetaItemView.ItemCallback callback) {
        // author holds the book name plus ".txt". It is used both for the output path and as the
        // display name of the new entries.
        final String author = book.getName() + ".txt";
        final String filePath = StoragePaths.downloadDir + "/" + author;
        ChapterMergeTask task = new ChapterMergeTask();
        task.setCacheDir(StoragePaths.bookDir + "/" + book.getBookId());
        task.setFilePath(filePath);
        task.setItems(book.getChapters());
        task.setListener(new ChapterMergeTask.MergeCallback() {
            @Override
            public void onMerged(boolean success) {
                ToastUtils.showLong(success ? R.string.msg_save7 : R.string.msg_save6);
                if (!success) return;
                String bookPath = "file://" + filePath;
                int bookId = bookPath.hashCode();
                ReaderPrefs prefs = new ReaderPrefs();
                prefs.setId(bookId);
                prefs.setUrl(bookPath);
                prefs.setName(author);
                prefs.setType(4);
                prefs.setDir(StoragePaths.downloadDir);
                prefs.setComplete(true);
                TaskDao.getInstance().saveTask(prefs);
                BookInfo book = new BookInfo();
                book.setBookId(bookId);
                book.setUrl(bookPath);
                book.setName(author);
                book.setType(4);
                BookDao.getInstance().insertBook(book);
                // The callback may be null, as it is when the export starts from
                // showDownloadDialog.
                if (callback != null) callback.onUpdate();
                OneShotFlags.getInstance().markChanged();
                AppConfig.getInstance().recordExportTime();
                ReadSettings.getInstance().incrementExportNum();
            }
        });
        task.execute();
    }

    /**
     * This runs only when auto brightness is off. Reapplying the stored value through
     * setBrightness also writes it back to ReadSettings.
     */
    public void restoreBrightness() {
        ReadSettings settings = ReadSettings.getInstance();
        if (!settings.isAutoLight()) {
            //设置亮度
            int lightness = settings.getScreenLight();
            setBrightness(lightness);
        }
    }

    /**
     * The deadline is set to the current time as soon as the dialog is built, before the user
     * picks anything. Confirm opens vipUrl. The neutral button, labelled cancel, leads to the
     * export dialog and an app share only if the ExportGuard cooldown is over.
     */
    public void showCachedBookDialog(final BookInfo book) {
        AppConfig.getInstance().setDeadline(System.currentTimeMillis());
        final EditDialog dialog = new EditDialog(activity);
        dialog.setTitle(R.string.hint_han);
        dialog.showMessage(R.string.msg_cache_book);
        dialog.showNeutralButton(R.string.label_cancel);
        dialog.setActionListener(new EditDialog.OnActionListener() {
            @Override
            public void onConfirm() {
                IntentUtils.openShowActivity(activity, WebUrls.vipUrl);
            }

            @Override
            public void onNegative() {

            }

            @Override
            public void onNeutral() {
                if (ExportGuard.getInstance().isCooldownOver()) {
                    showDownloadDialog(book);
                    new ShareHelper(activity).shareAppInfo(false);
                }
            }
        });
        dialog.show();
    }

    /**
     * Returns 0 when the system brightness setting cannot be read.
     */
    public int getSystemBrightness() {
        int brightness = 0;
        try {
            brightness = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return brightness;
    }

    /**
     * Clamps getChapterCount() into the range 0 to size-1. For example, a count of 12 with 10
     * chapters gives 9, and -3 gives 0. When the chapter list is empty and the count is not
     * negative, the result is -1.
     */
    public int clampChapterIndex(BookInfo book) {
        int position = book.getChapterCount();
        if (position < 0) {
            position = 0;
        } else {
            int total = book.getChapters().size();
            if (position >= total) {
                position = total - 1;
            }
        }
        return position;
    }
}
