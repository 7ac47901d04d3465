/*
 * Home-page variant of the browser screen that overlays a SettingsView panel on the page and lets
 * the user set a cropped gallery image as the background. findViews creates the panel once, and
 * pageUp shows it. A picked file comes back to onActivityResult, which starts the system crop
 * action writing to backgroundPath. The crop result stores that path in LayoutSettings together
 * with whether the image looks dark. On destroy a change notice goes to OneShotFlags.
 */
package cn.zalnevik.browser.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import cn.zalnevik.activity.browser.BrowseActivity;
import cn.zalnevik.browser.manager.OneShotFlags;
import cn.zalnevik.browser.view.SettingsView;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.backup.BookRecordBackup;
import cn.zalnevik.h.settings.LayoutSettings;
import cn.zalnevik.model.prefs.AppState;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.IntentUtils;
import cn.zalnevik.util.ScreenUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class HomeSettingActivity extends BrowseActivity {

    private SettingsView settingsView;
    /**
     * Fixed target of the crop; the crop result handler reads the same path back.
     */
    private String backgroundPath = StoragePaths.metaDir + "/background.png";

    private boolean restoreOnExit = false;

    /**
     * The aspect ratio follows the screen's width to height, and the output size is 1.5 times each
     * screen side passed through pxToDpRounded. The crop starts only when the metadata directory
     * exists or can be made; otherwise nothing happens. Request code 10004 is matched in
     * onActivityResult.
     */
    private void startCrop(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", true);
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", ScreenUtils.getScreenWidth());
        intent.putExtra("aspectY", ScreenUtils.getScreenHeight());
        intent.putExtra("outputX", ScreenUtils.pxToDpRounded(ScreenUtils.getScreenWidth() * 1.5F));
        intent.putExtra("outputY", ScreenUtils.pxToDpRounded(ScreenUtils.getScreenHeight() * 1.5F));
        intent.putExtra("return-data", false);
        if (FileUtils.ensureDirectory(StoragePaths.metaDir)) {
            Uri imageUri = Uri.fromFile(new File(backgroundPath));
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(intent, 10004);
        }
    }

    /**
     * Creates the panel only on the first call, so calls from findViews and pageUp share one
     * instance. It is inserted below the last two children of the root container and painted with
     * the current page's color.
     */
    private void onSearchDismissed() {
        if (settingsView == null) {
            settingsView = new SettingsView(this, this);
            settingsView.setBackgroundColor(getPageColor(currentUrl(), currentTitle()));
            rootContainer.addView(settingsView, rootContainer.getChildCount() - 2);
        }
    }

    /**
     * Compares a weighted sum of the channels with 192. Example: grey 128 on each channel gives
     * about 127, so it is dark; white gives about 253, so it is not.
     */
    private boolean isDarkColor(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        double value = red * 0.299 + green * 0.578 + blue * 0.114;
        return value < 192;
    }

    /**
     * Decodes the whole file, samples 49 random pixels and calls the image dark when more than 25
     * of them are dark. A missing file or an undecodable bitmap counts as not dark. Because the
     * samples are random, a mixed image can get different answers on different calls.
     */
    private boolean isDarkImage(String path) {
        boolean isDark = false;
        try {
            FileInputStream stream = new FileInputStream(path);
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            try {
                stream.close();
            } catch (IOException ignored) {
            }
            if (bitmap == null) {
                return false;
            }
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int darkCount = 0;
            for (int i = 0; i < 49; i++) {
                int x = (int) (Math.random() * w);
                int y = (int) (Math.random() * h);
                int pixel = bitmap.getPixel(x, y);
                if (isDarkColor(pixel)) {
                    darkCount++;
                }
            }
            isDark = darkCount > 25;
        } catch (FileNotFoundException ignored) {
        }
        return isDark;
    }

    @Override
    public void pageUp() {
        // Everything here runs only when canNavigate allows it; the panel is created if needed
        // before it is shown.
        if (canNavigate()) {
            toolBar.setLight(AppState.isNightMode());
            toolBar.setProgressVisible(false);
            //顶栏
            topBar.setSeparatorVisible(false);
            shadowView.showAnimated(true);
            onSearchDismissed();

            if (settingsView != null) {
                settingsView.showPanel();
            }
        }
    }

    @Override
    protected void readDualPaneFlag() {
        // Always single-pane on this screen, whatever the base class would read.
        dualPane = false;
    }

    @Override
    public void findViews() {
        super.findViews();
        // Runs after the base views exist, because the panel is added to rootContainer.
        onSearchDismissed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results carrying data are handled. 10001 is a picked image sent on to cropping, and
        // 10004 is the finished crop. Any other code returning data goes to the panel's uncheck. A
        // cancelled crop without data is ignored; a cancelled pick unchecks the panel's switch.
        if (data == null && requestCode == IntentUtils.REQUEST_CHOOSE_FILE) {
            settingsView.uncheckCustomImage();
        }
        if (data != null) {
            if (requestCode == IntentUtils.REQUEST_CHOOSE_FILE && resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                startCrop(uri);
            } else if (requestCode == 10004) {
                if (resultCode == Activity.RESULT_OK) {
                    LayoutSettings.getInstance().setImage(backgroundPath);
                    //判断是不是暗图片
                    boolean result = this.isDarkImage(backgroundPath);
                    LayoutSettings.getInstance().setDark(result);
                }
            } else {
                settingsView.uncheckCustomImage();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (restoreOnExit) {
            BookRecordBackup.getInstance().uploadSettings();
        }
        // Sent on every destroy; the settings upload happens only when restoreOnExit is set.
        OneShotFlags.getInstance().notifyChanged();
    }

    @Override
    public void reloadWithoutCache() {
        //如果正在显示设置面板，需要先隐藏
        if (shadowView.isVisibleState()) {
            if (settingsView != null && settingsView.isVisibleState()) {
                settingsView.hidePanel();
            }
        }
        super.reloadWithoutCache();
    }
}
