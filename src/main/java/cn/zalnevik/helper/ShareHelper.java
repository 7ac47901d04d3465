/*
 * Shares text and files through other apps. showShareOptions finds the activities that accept a
 * text ACTION_SEND. If any of a fixed set of known packages is among them, it shows a custom
 * ListDialog built from the ic_share and text_share resource arrays; otherwise it falls back to
 * the system chooser through shareTextDirectly. Rows in that dialog are tied to packages by
 * position, and the last two rows are reserved for copying to the clipboard and for the system
 * chooser. shareApp and shareAppInfo build an intro text plus a download link and go through the
 * same path.
 */
package cn.zalnevik.helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import cn.zalnevik.R;
import cn.zalnevik.h.settings.AppConfig;
import cn.zalnevik.model.prefs.AppState;
import cn.zalnevik.util.AppFlavor;
import cn.zalnevik.util.FileTypeUtils;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.IntentUtils;
import cn.zalnevik.util.ResourceUtils;
import cn.zalnevik.view.dialog.ListDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShareHelper {
    private Context context;
    /**
     * Package names of the known share targets. The order used in showShareChooser must match the
     * order of the rows in the share resource arrays.
     */
    private final String qqPackage = "com.tencent.mobileqq";
    private final String qqLitePackage = "com.tencent.qqlite";
    private final String wechatPackage = "com.tencent.mm";
    private final String weiboPackage = "com.sina.weibo";
    private final String coolapkPackage = "com.coolapk.market";
    private final String shoujiPackage = "cn.com.shouji.market";

    /**
     * Fixed activity names that replace whatever the system resolved for two of the packages
     * above.
     */
    private final String qqJumpActivity = "com.tencent.mobileqq.activity.JumpActivity";
    private final String wechatShareActivity = "com.tencent.mm.ui.tools.ShareImgUI";

    public ShareHelper(Context context) {
        this.context = context;
    }

    public void shareApp() {
        shareAppInfo(AppState.isAdFree());
    }

    /**
     * Rows 0 to 4 of the resource arrays are assumed to belong to the five packages in order, and
     * any rows after them are kept as they are. texts must have at least as many entries as imgs.
     */
    private void showShareChooser(int message, final String text, final HashMap<String, String> activityNames,
                                  boolean cancelable) {
        int[] imgs = ResourceUtils.getResourceIds(R.array.ic_share);
        String[] texts = ResourceUtils.getStringsFromArray(R.array.text_share);
        final List<ShareTarget> activities = new ArrayList<>();
        for (int i = 0; i < imgs.length; i++) {
            activities.add(new ShareTarget(i, imgs[i], texts[i]));
        }

        String[] packages = new String[]{qqPackage, wechatPackage, weiboPackage, coolapkPackage, shoujiPackage};
        // Walking from the end lets remove(i) drop rows without shifting the indices still to be
        // visited. For example, with 7 resource rows and only packages 1 and 3 installed, rows 4,
        // 2 and 0 are removed, leaving rows 1, 3, 5 and 6.
        for (int i = packages.length - 1; i >= 0; i--) {
            String packageName = packages[i];
            if (!activityNames.containsKey(packageName)) {
                activities.remove(i);
            } else
                activities.get(i).packageName = packageName;
        }

        int size = activities.size(), j = 0;
        int[] icons = new int[size];
        String[] labels = new String[size];
        for (ShareTarget target : activities) {
            icons[j] = target.iconRes;
            labels[j++] = target.label;
        }

        final int finalSize = size;
        ListDialog dialog = new ListDialog(this.context);
        dialog.setTitle(message);
        dialog.setValueIds(icons);
        dialog.setItems(labels);
        dialog.setItemListener(new ListDialog.OnItemSelectListener() {
            @Override
            public void onItemSelect(int position) {
                // Continuing the example above, with finalSize 4, position 3 opens the system
                // chooser, position 2 copies the text, and positions 0 and 1 share to packages 1
                // and 3.
                if (position == finalSize - 1)
                    shareTextDirectly(text);
                else if (position == finalSize - 2)
                    IntentUtils.copyToClipboard(text);
                else
                    shareToPackage(text, activities.get(position).packageName, activityNames);
            }
        });
        dialog.setCancelable(cancelable);
        dialog.show();
    }

    private void shareToPackage(String text, String packageName, HashMap<String, String> activityNames) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/*");
        intent.setPackage(packageName);

        // The class name comes from the map, so the package must be a key in it. This holds
        // because only rows whose package was found keep a packageName.
        String activityName = activityNames.get(packageName);
        intent.setClassName(packageName, activityName);
        context.startActivity(intent);
    }

    /**
     * Maps each package to the activity name of its last resolved text-share activity, because put
     * overwrites earlier entries for the same package.
     */
    private HashMap<String, String> findShareActivities() {
        HashMap<String, String> activityNames = new HashMap<>();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/*");
        PackageManager manager = context.getPackageManager();
        List<ResolveInfo> infos = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo info : infos) {
            activityNames.put(info.activityInfo.packageName, info.activityInfo.name);
        }

        if (activityNames.containsKey(qqPackage))
            activityNames.put(qqPackage, qqJumpActivity);
        if (activityNames.containsKey(wechatPackage))
            activityNames.put(wechatPackage, wechatShareActivity);

        return activityNames;
    }

    public void showShareOptions(int message, String text, boolean cancelable) {
        HashMap<String, String> activities = findShareActivities();

        boolean containsTarget = false;
        // This list includes an extra lite package that has no row in the chooser. If it is the
        // only one installed, the dialog offers just the copy and system-chooser rows.
        for (String packageName : new String[]{qqPackage, qqLitePackage, wechatPackage, weiboPackage, coolapkPackage}) {
            if (activities.containsKey(packageName)) {
                containsTarget = true;
            }
        }

        if (containsTarget)
            showShareChooser(message, text, activities, cancelable);
        else
            shareTextDirectly(text);
    }

    /**
     * The file shared is the one at FileUtils.cacheKeyOf(path), but the MIME type is taken from
     * the original path. The FileProvider authority is the package name plus ".fileprovider".
     * FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity Context.
     */
    public void shareFile(String path) {
        File file = new File(FileUtils.cacheKeyOf(path));

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        shareIntent.setType(FileTypeUtils.getMimeType(path));
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(shareIntent, ResourceUtils.getString2(R.string.text_share)));
    }

    public void shareAppInfo(boolean cancelable) {
        // The link suffix is the detected flavor, followed by "&play" for the Play edition. It is
        // appended to the text_link string.
        String suffix = AppFlavor.detectFlavor() + (AppConfig.getInstance().isPlayEdition() ? "&play" : "");
        String link = context.getString(R.string.text_link) + suffix;

        int prefix = R.string.text_intro;
        // The book-downloader check comes before the reader check, so a build that matches both
        // gets the downloader intro.
        if (AppFlavor.isBookDownloader())
            prefix = R.string.text_intro_downloader;
        else if (AppFlavor.isReader())
            prefix = R.string.text_intro_reader;

        showShareOptions(R.string.text_share_app, context.getString(prefix) + link, cancelable);
    }

    public void shareFormattedText(String text) {
        // Wraps the text in the format_copy_text template and goes straight to the system chooser,
        // skipping the package scan.
        shareTextDirectly(String.format(ResourceUtils.getString2(R.string.format_copy_text), text));
    }

    public void shareTextWithChooser(String text) {
        showShareOptions(R.string.action_share, text, true);
    }

    public void shareTextDirectly(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/*");
        String title = ResourceUtils.getString2(R.string.text_share);
        context.startActivity(Intent.createChooser(intent, title));
    }

    /**
     * A chooser row: its resource index, icon and label, plus the package name it shares to. The
     * package name is set only for rows kept by showShareChooser.
     */
    private class ShareTarget {
        String label;
        int index, iconRes;
        String packageName;

        ShareTarget(int index, int iconRes, String label) {
            this.index = index;
            this.iconRes = iconRes;
            this.label = label;
        }
    }
}
