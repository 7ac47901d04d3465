/*
 * Checks in the background for a newer app build and offers it in a dialog that can start a
 * download; otherwise it may show one of several prompts chosen from a usage counter. checkUpdate
 * runs CheckUpdateTask, which first stores a deadline value in AppConfig and then, if asked,
 * fetches and buffers the update descriptor. onPostExecute parses that into infoMap on the UI
 * thread, and the dialog methods read it. The setters should run before checkUpdate, since their
 * values are read when the task ends or the dialog is confirmed.
 */
package cn.zalnevik.helper;

import android.content.Context;
import android.os.AsyncTask;

import cn.zalnevik.R;
import cn.zalnevik.backup.AppInfo;
import cn.zalnevik.h.settings.AppConfig;
import cn.zalnevik.browser.listener.BrowserHost;
import cn.zalnevik.config.WebUrls;
import cn.zalnevik.util.AppFlavor;
import cn.zalnevik.util.IntentUtils;
import cn.zalnevik.util.StreamUtils;
import cn.zalnevik.view.dialog.EditDialog;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class UpdateChecker {

    private Context context;
    /**
     * Parsed descriptor; the keys read are "info", "version", "url" and "name".
     */
    private HashMap<String, String> infoMap;
    private DownloadDispatcher.DownloadListener2 dialogListener;
    private PermissionHelper downloadHandler;
    private BrowserHost promptCallback;

    public UpdateChecker(Context context) {
        this.context = context;
    }

    /**
     * Confirm starts the download, neutral opens the about page, and negative only closes the
     * dialog.
     */
    private void showUpdateDialog() {
        EditDialog dialog = new EditDialog(context);
        dialog.setTitle(R.string.update_title);
        dialog.showMessage(infoMap.get("info"));
        dialog.showNeutralButton(R.string.update_btn_more);
        dialog.setActionListener(new EditDialog.OnActionListener() {
            @Override
            public void onConfirm() {
                showDownloadDialog();
            }

            @Override
            public void onNegative() {
            }

            @Override
            public void onNeutral() {
                IntentUtils.openInBrowser(context, WebUrls.aboutUrl);
            }
        });
        dialog.show();
    }

    private void showDownloadDialog() {
        DownloadDispatcher dispatcher = new DownloadDispatcher(context);
        dispatcher.setListener(dialogListener);
        dispatcher.setGate(downloadHandler);
        dispatcher.downloadWithManager(infoMap.get("url"), infoMap.get("name"));
    }

    /**
     * Runs on the task's background thread. It returns quietly when there is no unique id, and an
     * empty reply leaves the stored deadline unchanged.
     */
    private void fetchDeadline() {
        try {
            String username = AppInfo.getInstance().getUniqueId();
            String apptype = AppFlavor.flavor;
            if (username == null) {
                return;
            }
            String url = String.format("http://app-server.example:8080/Downloader/Deadline?username=%s&apptype=%s",
                    username, apptype);
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
            InputStreamReader inputStreamReader = new InputStreamReader(urlConnection.getInputStream());
            BufferedReader reader = new BufferedReader(inputStreamReader);
            // Only the first response line is read and parsed as a long.
            String deadline = reader.readLine();
            if (deadline != null) {
                AppConfig.getInstance().setDeadline(Long.parseLong(deadline));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setPromptCallback(BrowserHost promptCallback) {
        this.promptCallback = promptCallback;
    }

    public void setDialogListener(DownloadDispatcher.DownloadListener2 dialogListener) {
        this.dialogListener = dialogListener;
    }

    public void setDownloadHandler(PermissionHelper downloadHandler) {
        this.downloadHandler = downloadHandler;
    }

    /**
     * Passing false skips the descriptor request, but the deadline fetch still runs; onPostExecute
     * then gets null and shows nothing.
     */
    public void checkUpdate(boolean checkRemote) {
        new CheckUpdateTask().execute(checkRemote);
    }

    private class CheckUpdateTask extends AsyncTask<Boolean, Boolean, InputStream> {

        @Override
        protected InputStream doInBackground(Boolean... params) {
            fetchDeadline();
            InputStream inputStream = null;
            if (!params[0]) {
                return null;
            }
            try {
                URL url = new URL(WebUrls.updateUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                try {
                    // Two-second limits for connecting and reading keep a slow server from
                    // stalling the check for long.
                    urlConnection.setConnectTimeout(2000);
                    urlConnection.setReadTimeout(2000);
                    // The whole body is read into memory before disconnecting, so parsing in
                    // onPostExecute does not need the connection.
                    byte[] body = StreamUtils.readStreamBytes(urlConnection.getInputStream());
                    if (body != null) {
                        inputStream = new ByteArrayInputStream(body);
                    }
                } finally {
                    urlConnection.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return inputStream;
        }

        @Override
        protected void onPostExecute(InputStream inputStream) {
            if (inputStream != null) {
                ConfigParser parser = new ConfigParser();
                try {
                    // If parsing throws, infoMap keeps its earlier value, which is null on the
                    // first check.
                    infoMap = parser.parse(inputStream);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                boolean show = false;
                if (infoMap != null) {
                    int version = Integer.valueOf(infoMap.get("version"));
                    int app_ver = AppInfo.getInstance().getVersionCode();
                    int last_ver = AppConfig.getInstance().getLastVersion();
                    // The remote version must be newer than both the installed build and the last
                    // one stored. With app 100, stored 100 and remote 105, the dialog shows and
                    // 105 is stored (105 < 112). With remote 120 it shows but is not stored, so it
                    // shows again on every check.
                    if (version > app_ver && version > last_ver) {
                        show = true;
                        if (version < app_ver + 12) {
                            AppConfig.getInstance().setLastVersion(version);
                        }
                    }
                }
                if (show) {
                    showUpdateDialog();
                } else if (promptCallback != null) {
                    // Exactly one prompt branch can run per check. exp 45 gives 45 % 40 = 5, the
                    // tools dialog; 55 gives 15, the main menu when points are at most 2; 110
                    // gives 30 % 40 but 110 % 80 = 30, the clear dialog when a certain package is
                    // installed.
                    int exp = AppConfig.getInstance().getExp();
                    if (exp % 40 == 5) {
                        promptCallback.showToolsDialog();
                    } else if (exp % 40 == 15) {
                        if (AppConfig.getInstance().getPoint() <= 2) {
                            promptCallback.showMainMenu();
                        }
                    } else if (exp % 80 == 30) {
                        if (IntentUtils.isPackageInstalled("com.coolapk.market")) {
                            promptCallback.showClearDialog();
                        }
                    }
                }
            }
        }
    }
}
