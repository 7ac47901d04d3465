/*
 * Robolectric tests of WebAppActivity, the list of saved web apps, covering opening, enabling and
 * disabling, the bar and long-press menus, backup, delete, the update check with upload and
 * upgrade, and import from a picked file. saveApp writes an app plus one URL rule straight into
 * the DAOs before the screen is built, so the screen lists what is stored. Each test starts a
 * WebAppServer and points HttpProxy at its port, and both are undone after the test. waitFor and
 * choose are public static helpers: waitFor pumps the main looper while background work finishes,
 * and choose picks a row of the latest options popup.
 */
package cn.zalnevik.activity;

import cn.zalnevik.HttpProxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.Singletons;
import cn.zalnevik.backup.BackupManager;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.dao.ScriptDao;
import cn.zalnevik.dao.WebAppDao;
import cn.zalnevik.webapp.activity.JsEditActivity;
import cn.zalnevik.webapp.model.UrlRule;
import cn.zalnevik.webapp.model.WebAppInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubs.WebAppServer;

/**
 * The web-app list as SettingActivity's web-app row opens it, against the plugin-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WebAppActivityTest {
    /**
     * Keeps the apps uploaded to it in its apps map, which the update test reads to confirm the
     * upload.
     */
    private WebAppServer server;

    @Before
    public void startServer() throws Exception {
        Singletons.resetData();
        server = new WebAppServer();
        // HttpProxy is pointed at the port only after the server has started, so the screen's
        // network calls reach this server.
        HttpProxy.use(server.port());
    }

    @After
    public void stopServer() {
        // The proxy is cleared before the server stops, so later tests don't inherit a proxy to a
        // closed port.
        HttpProxy.clear();
        server.stop();
    }

    public static void saveApp(int id, int version) {
        WebAppDao.getInstance().saveWebApp(new WebAppInfo(id, 1, version, true, "example.com", "App" + id,
                "http://example.com/" + id, "", "me", "brief", true, false, false));
        UrlRule rule = new UrlRule(id);
        rule.name = "example.com";
        rule.pattern = "*";
        rule.url = "file:///meta_res/" + id + ".js";
        rule.description = "";
        rule.remark = "";
        ScriptDao.getInstance().saveRule(rule);
    }

    /**
     * Polls for up to 10 s, idling the main looper and sleeping 20 ms between checks. It returns
     * quietly on timeout, so callers assert afterwards. The last idle runs whatever the final
     * background step posted.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Picks an item of the OptionsPopup the screen just showed. */
    public static void choose(int position) {
        // Reads the latest popup from the application shadow, so it must follow the click that
        // showed the popup; position serves as both position and id.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView options = popup.getContentView().findViewById(R.id.options_listView);
        options.performItemClick(null, position, position);
    }

    private static View rowButton(WebAppActivity activity) {
        ListView list = activity.findViewById(R.id.list_view);
        // A new row view is built for position 0 on every call, so its tv_del button shows the
        // adapter's current state, for example after the update check.
        return list.getAdapter().getView(0, null, list).findViewById(R.id.tv_del);
    }

    private static void longPress(WebAppActivity activity) {
        ListView list = activity.findViewById(R.id.list_view);
        // Calls the long-click listener directly for row 0, so no real touch is needed.
        list.getOnItemLongClickListener().onItemLongClick(list, list, 0, 0);
    }

    @Test
    public void listsOpensTogglesAndDeletesApps() {
        saveApp(1, 1);
        WebAppActivity activity = Robolectric.buildActivity(WebAppActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_view);
        assertEquals(1, list.getAdapter().getCount());

        list.performItemClick(null, 0, 0);
        // Tapping the row starts an activity whose data is the app's saved address.
        assertEquals("http://example.com/1", shadowOf(activity).getNextStartedActivity().getDataString());

        // The row button is a toggle: the first click disables the app and its rules, and the
        // second enables the app again.
        rowButton(activity).performClick();
        assertFalse(WebAppDao.getInstance().findById(1).enabled);
        assertFalse(ScriptDao.getInstance().findByAppId(1).get(0).enabled);
        rowButton(activity).performClick();
        assertTrue(WebAppDao.getInstance().findById(1).enabled);

        // bar_fourth opens the bar menu; option 0 leads to the script editor.
        activity.findViewById(R.id.site_bar).findViewById(R.id.bar_fourth).performClick();
        choose(0);
        assertEquals(JsEditActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.site_bar).findViewById(R.id.bar_fourth).performClick();
        // Option 4 of the bar menu turns the app off; it was enabled again just above.
        choose(4);
        assertFalse(WebAppDao.getInstance().findById(1).enabled);
        longPress(activity);
        choose(3);
        // The long-press backup names the file "<name>-<version>.wa", so app "App1" at version 1
        // becomes App1-1.wa in the backup directory.
        assertTrue(new File(StoragePaths.backupDir + "/App1-1.wa").exists());

        longPress(activity);
        // Option 5 of the long-press menu deletes the app together with its rules and empties the
        // list.
        choose(5);
        assertNull(WebAppDao.getInstance().findById(1));
        assertTrue(ScriptDao.getInstance().findByAppId(1).isEmpty());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void updateCheckMarksTheNewerUploadAndTheRowUpgradesIt() throws Exception {
        saveApp(7, 2);
        WebAppActivity first = Robolectric.buildActivity(WebAppActivity.class).setup().get();
        longPress(first);
        // Option 2 asks for confirmation first; after the confirm click the upload runs in the
        // background, so the test waits until the server holds id 7 with version "2".
        choose(2);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.edit_confirm_button).performClick();
        waitFor(() -> server.apps.containsKey(7));
        assertEquals("2", server.apps.get(7).fields.get("version"));

        // Storing version 1 locally makes the uploaded version 2 the newer one, so a newly built
        // screen must find the update.
        saveApp(7, 1);
        WebAppActivity activity = Robolectric.buildActivity(WebAppActivity.class).setup().get();
        String upgrade = activity.getString(R.string.fmt_site_remove);
        // The update check is asynchronous; the row button's text turns into the fmt_site_remove
        // string once a newer version is found.
        waitFor(() -> upgrade.contentEquals(((TextView) rowButton(activity)).getText()));
        assertEquals(upgrade, ((TextView) rowButton(activity)).getText().toString());

        // Clicking the button in that state upgrades the stored app to the server's version 2.
        rowButton(activity).performClick();
        waitFor(() -> WebAppDao.getInstance().findById(7).version == 2);
        assertEquals(2, WebAppDao.getInstance().findById(7).version);
    }

    @Test
    public void importRestoresAPickedWaFile() throws Exception {
        saveApp(3, 4);
        File wa = new File(RuntimeEnvironment.getApplication().getCacheDir(), "App3-4.wa");
        // The backup is the JSON export of the stored app, written to a cache file named like a
        // backup, "App3-4.wa". The app row is then deleted, so only an import can bring it back.
        Files.write(wa.toPath(), BackupManager.getInstance().webappToJson(WebAppDao.getInstance().findById(3))
                .getBytes(StandardCharsets.UTF_8));
        WebAppDao.getInstance().deleteById(3);

        WebAppActivity activity = Robolectric.buildActivity(WebAppActivity.class).setup().get();
        activity.findViewById(R.id.site_bar).findViewById(R.id.bar_fourth).performClick();
        // Option 2 of the bar menu starts a file picker for a result, and the test answers it with
        // RESULT_OK and the file's URI.
        choose(2);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10002, pick.requestCode);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(wa)));
        waitFor(() -> WebAppDao.getInstance().findById(3) != null);
        // The restored app keeps version 4 from the file, and app 3 then has exactly one rule.
        assertEquals(4, WebAppDao.getInstance().findById(3).version);
        assertEquals(1, ScriptDao.getInstance().findByAppId(3).size());
    }
}
