/*
 * Pins a home-screen shortcut that opens a URL in BrowseActivity. The first call only records the
 * guide_shortcut flag and shows a dialog leading to the app's details settings. Later calls store
 * the url and title in fields and start ShortcutIconTask, which tries to download an icon for the
 * URL's host and then for its root domain off the UI thread. onPostExecute passes the result to
 * createShortcut, which draws a one-letter colored badge when no icon came back. It then
 * broadcasts the legacy install-shortcut intent before Oreo, or asks ShortcutManager to pin the
 * shortcut on Oreo and later.
 */
package cn.zalnevik.helper;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.activity.browser.BrowseActivity;
import cn.zalnevik.dao.StorageDao;
import cn.zalnevik.h.settings.LayoutSettings;
import cn.zalnevik.util.ScreenUtils;
import cn.zalnevik.util.ToastUtils;
import cn.zalnevik.util.UrlUtils2;
import cn.zalnevik.view.dialog.EditDialog;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ShortcutHelper {
    /**
     * Set only by addDesktopShortcut, so ShortcutIconTask must not run before it.
     */
    private Context context;

    /**
     * Written just before the task starts and read in both doInBackground and onPostExecute. A
     * second call made before the first task finishes overwrites them for both tasks.
     */
    private String pendingUrl, pendingTitle;

    public void addDesktopShortcut(Context context, final String url, String title) {
        // The path is chosen by whether the flag exists, not by its value, so the first call never
        // creates a shortcut.
        if (StorageDao.getInstance().hasValue(null, "guide_shortcut")) {
            pendingUrl = url;
            // A null or empty title falls back to the app name, so createShortcut never receives a
            // null title from this path.
            pendingTitle = TextUtils.isEmpty(title) ? context.getString(R.string.app_name) : title;
            this.context = context;
            new ShortcutIconTask().execute();
        } else {
            StorageDao.getInstance().saveBoolean(null, "guide_shortcut", true);
            EditDialog dialog = new EditDialog(context);
            dialog.setTitle(R.string.title_alert);
            dialog.showMessage("首次添加到桌面需要相关权限。请在新打开窗口的“权限管理”中," +
                    "开启“桌面快捷方式”权限。（如已开启，则无需设置）");
            dialog.setConfirmListener(new EditDialog.OnConfirmListener() {
                @Override
                public void onConfirm() {
                    // Opens the app's details screen with a plain startActivity. No result is
                    // awaited.
                    Uri packageUri = Uri.parse("package:" + context.getPackageName());
                    Intent settingsIntent =
                            new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
                    settingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    context.startActivity(settingsIntent);
                }
            });
            dialog.show();
        }
    }

    @SuppressWarnings("deprecation")
    private void createShortcut(Context context, final String url, final String title, Bitmap bitmap) {
        if (bitmap == null) {
            // Both the badge and the bitmap drawn from it are 48dp squares.
            int size = ScreenUtils.dpToPxRounded(48);
            TextView tv = new TextView(context);
            tv.setWidth(size);
            tv.setHeight(size);
            tv.setTextSize(24);
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(Color.WHITE);

            // The badge shows the first character of the title, or nothing for an empty title.
            String text = title.isEmpty() ? "" : title.substring(0, 1);
            tv.setText(text);

            // With square icons, the radius is the icon-radius setting taken as a percentage of
            // the size; otherwise it is half the size, which gives a circle. For example, with
            // size 144px and a setting of 20 the radius is 28.8px, while the round case gives
            // 72px.
            float radius = (float) ((LayoutSettings.getInstance().isSquareIcon()
                    ? LayoutSettings.getInstance().getIconRadius() * 0.01 : 0.5d) * size);

            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(radius);

            String[] bgColors = {"#00A2E8", "#FF7F24", "#3F48CC", "#A349A4", "#22B14C", "#ED1C24"};
            // One of six colors is picked at random on each call, so the same URL can get a
            // different color each time.
            String bgColor = bgColors[(int) (Math.random() * bgColors.length)];
            int textColor = Color.parseColor(bgColor);
            // The parsed color fills the badge background; the text stays white.
            drawable.setColor(textColor);

            tv.setBackground(drawable);
            // The TextView is never attached to a window, so it has to be measured and laid out by
            // hand before its size is non-zero and it can be drawn.
            measureAndLayout(tv, size, size);

            bitmap = Bitmap.createBitmap(tv.getWidth(), tv.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            tv.draw(canvas);
        }

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClass(context, BrowseActivity.class);
        intent.putExtra("action", "url");
        intent.setData(Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Before Oreo, the shortcut is added by broadcasting the launcher's install-shortcut
        // intent with the bitmap and launch intent as extras. The "duplicate" extra set to false
        // asks the launcher not to add a second copy.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
            shortcut.putExtra("duplicate", false);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
            context.sendBroadcast(shortcut);
        } else {
            // On Oreo and later, the launch intent is switched from ACTION_MAIN to ACTION_VIEW
            // before it is wrapped in ShortcutInfo.
            intent.setAction(Intent.ACTION_VIEW);
            // The title is used as the shortcut id, so two pins with the same title share one id.
            ShortcutInfo shortcut = new ShortcutInfo.Builder(context, title)
                    .setShortLabel(title).setIcon(Icon.createWithBitmap(bitmap))
                    .setIntent(intent).setLongLabel(title).build();

            ShortcutManager manager = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);
            if (manager != null) {
                // requestPinShortcut fires this IntentSender after a successful pin. It is built
                // around ShortcutReceiver, whose onReceive does nothing.
                PendingIntent shortcutCallbackIntent =
                        PendingIntent.getActivity(context, 0, new Intent(context, ShortcutReceiver.class),
                                PendingIntent.FLAG_UPDATE_CURRENT);
                manager.requestPinShortcut(shortcut, shortcutCallbackIntent.getIntentSender());
            }
        }
    }

    /**
     * The view is laid out, then measured with EXACTLY specs, then laid out again at its measured
     * size, which equals the requested width and height.
     */
    public void measureAndLayout(View view, int width, int height) {
        view.layout(0, 0, width, height);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    /**
     * Any exception, such as a malformed URL or an I/O failure, returns null, and decodeStream
     * also returns null for data that is not an image. The finally block closes the stream and
     * disconnects in every case.
     */
    private Bitmap downloadIcon(String url) {
        HttpURLConnection con = null;
        InputStream is = null;
        try {
            URL urlObject = new URL(url);
            con = (HttpURLConnection) urlObject.openConnection();
            is = new BufferedInputStream(con.getInputStream());
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            return bitmap;
        } catch (Exception e) {
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignored) {
                }
            }
            if (con != null) {
                con.disconnect();
            }
        }
    }

    @SuppressWarnings("deprecation")
    private class ShortcutIconTask extends AsyncTask<Void, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Void... voids) {
            Bitmap bitmap = null;

            String host = UrlUtils2.extractHost(pendingUrl);
            String root = UrlUtils2.getRootDomain(host);

            String hostUrl = String.format("http://browser-vendor.example/meta/home/%s.png", host);
            String rootUrl = String.format("http://browser-vendor.example/meta/home/%s.png", root);

            // The icon for the full host is tried first, and the one for its root domain only if
            // that fails. A null from both makes createShortcut draw the letter badge.
            bitmap = downloadIcon(hostUrl);
            if (bitmap == null)
                bitmap = downloadIcon(rootUrl);

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the UI thread. The toast is shown whether or not the launcher ends up
            // accepting the shortcut.
            createShortcut(context, pendingUrl, pendingTitle, result);
            ToastUtils.showShort(R.string.text_shortcut_added);
        }
    }

    /**
     * Target of the pin callback. It takes no action on receipt.
     */
    private class ShortcutReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
