/*
 * Resolves storage directories once, when the class is loaded, and creates them on demand. The
 * resDir and adbDir paths sit under the app's own external files directory, while the rest sit in
 * the shared external storage root. Loading this class needs App.getAppContext() to be usable
 * already.
 */
package cn.zalnevik.config;

import android.os.Environment;

import cn.zalnevik.App;
import cn.zalnevik.R;
import cn.zalnevik.util.ToastUtils;

import java.io.File;

public class StoragePaths {
    public static final String externalCacheDir = App.getAppContext().getExternalCacheDir().getAbsolutePath();
    public static final String externalFilesDir = App.getAppContext().getExternalFilesDir("").getAbsolutePath();

    private static final String externalStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Shared root that most of the directories below extend, so changing it moves all of them.
     */
    public static final String metaDir = externalStorageDir + "/meta";
    public static final String homeDir = metaDir + "/home";
    public static final String resDir = externalFilesDir + "/res";
    public static final String adbDir = externalFilesDir + "/adb";
    public static final String iconDir = metaDir + "/icon";
    public static final String bookDir = metaDir + "/book";
    public static final String videoDir = metaDir + "/video";
    public static final String pictureDir = metaDir + "/picture";
    public static final String pageDir = metaDir + "/page";
    public static final String backupDir = metaDir + "/backup";
    public static final String downloadDir = externalStorageDir + "/download";
    public static final String picturesDir = externalStorageDir + "/pictures";
    /**
     * Format pattern that takes an integer id; for example, String.format(iconFilePattern, 7)
     * gives iconDir + "/7.png".
     */
    public static final String iconFilePattern = iconDir + "/%d.png";

    /**
     * Returns true when the path already exists or mkdirs creates it together with any missing
     * parents. Otherwise it shows a long toast and returns false, so callers should check the
     * result before writing into the directory.
     */
    public static boolean ensureDirectory(String p_path)
    {
        File dst = new File(p_path);
        if (!dst.exists()) {
            if (!dst.mkdirs()) {
                ToastUtils.showLong(App.getAppContext().getString(R.string.dir_create_failed));

                return false;
            }
        }

        return true;
    }
}
