/*
 * Opens WebAppEditActivity through Robolectric for apps stored beforehand, drives its toolbar
 * icons, create menu and long-press menus, and checks the results in the DAOs and in a
 * WebAppServer stub. Each test starts from reset data and a fresh server, with HttpProxy pointed
 * at that server's port so uploads and transits reach it. @After clears the proxy and stops the
 * server. Menus are answered by index: createMenu picks a row of the second toolbar icon's list,
 * and long-press menus are answered with choose.
 */
package cn.zalnevik.webapp.activity;

import cn.zalnevik.HttpProxy;

import static cn.zalnevik.activity.WebAppActivityTest.choose;
import static cn.zalnevik.activity.WebAppActivityTest.saveApp;
import static cn.zalnevik.activity.WebAppActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import cn.zalnevik.R;
import cn.zalnevik.Singletons;
import cn.zalnevik.dao.HtmlRuleDao;
import cn.zalnevik.dao.ResourceDao;
import cn.zalnevik.dao.ScriptDao;
import cn.zalnevik.dao.WebAppDao;
import cn.zalnevik.util.CachePaths;
import cn.zalnevik.view.setting.BarView;
import cn.zalnevik.webapp.model.ResourceEntry;
import cn.zalnevik.webapp.model.UrlRule;
import cn.zalnevik.webapp.model.WebAppEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.WebAppServer;

/**
 * The web-app editor as WebAppActivity's long-press "edit" opens it (extra "key" = id).
 */
@RunWith(RobolectricTestRunner.class)
public class WebAppEditActivityTest {
    private WebAppServer server;

    @Before
    public void startServer() throws Exception {
        Singletons.resetData();
        server = new WebAppServer();
        // The stub listens on a free port, so the port is read from it after construction and
        // handed to HttpProxy.
        HttpProxy.use(server.port());
    }

    @After
    public void stopServer() {
        // The proxy is cleared before the server stops, so no later test keeps pointing at a
        // closed port.
        HttpProxy.clear();
        server.stop();
    }

    /**
     * The app id travels as the int extra "key"; setup() takes the activity through create, start
     * and resume before it is returned.
     */
    private static WebAppEditActivity open(int id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebAppEditActivity.class).putExtra("key", id);
        return Robolectric.buildActivity(WebAppEditActivity.class, intent).setup().get();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static String text(Dialog dialog, int id) {
        return ((EditText) dialog.findViewById(id)).getText().toString();
    }

    /**
     * The position picks the kind of entry to create: in these tests 0 opens an html rule dialog,
     * 1 a script rule dialog, and 5 an input dialog that adds a resource by url.
     */
    private static void createMenu(WebAppEditActivity activity, int position) {
        ((BarView) activity.findViewById(R.id.toolbar)).secondIcon.performClick();
        ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        items.performItemClick(null, position, position);
    }

    @Test
    public void rulesKeepTheirFieldsThroughAnEditAndTheirTogglesAreStored() {
        saveApp(20, 1);
        WebAppEditActivity activity = open(20);
        createMenu(activity, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Of the four inputs, the second is read back as the rule's description and the fourth as
        // its script.
        type(dialog, R.id.choice_first_input, "*/page*");
        type(dialog, R.id.choice_second_input, "说明");
        type(dialog, R.id.choice_third_input, "example.com");
        type(dialog, R.id.choice_fourth_input, "http://example.com/app.html");
        dialog.findViewById(R.id.choice_confirm_button).performClick();

        ListView html = activity.findViewById(R.id.html_list);
        // The long-press listener is invoked directly with the list itself as the row view; item 0
        // of the menu reopens the rule in the same dialog with its fields filled.
        html.getOnItemLongClickListener().onItemLongClick(html, html, 0, 0);
        choose(0);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("说明", text(dialog, R.id.choice_second_input));
        assertEquals("http://example.com/app.html", text(dialog, R.id.choice_fourth_input));
        dialog.findViewById(R.id.choice_confirm_button).performClick();
        // Confirming the unchanged dialog keeps description and script, as the stored rule shows.
        WebAppEntry rule = HtmlRuleDao.getInstance().getByAppId(20).get(0);
        assertEquals("说明", rule.description);
        assertEquals("http://example.com/app.html", rule.script);

        html.getOnItemLongClickListener().onItemLongClick(html, html, 0, 0);
        // Item 2 of the same menu turns the rule off, and the stored rule carries the flag.
        choose(2);
        assertFalse(HtmlRuleDao.getInstance().getByAppId(20).get(0).enabled);

        // a script rule the same way
        ScriptDao.getInstance().deleteByAppId(20);
        // App 20's script rules were just deleted, so the one created here is the first that
        // findByAppId returns.
        createMenu(activity, 1);
        dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.choice_first_input, "*");
        type(dialog, R.id.choice_second_input, "脚本说明");
        type(dialog, R.id.choice_third_input, "example.com");
        type(dialog, R.id.choice_fourth_input, "http://example.com/app.js");
        dialog.findViewById(R.id.choice_confirm_button).performClick();
        ListView scripts = activity.findViewById(R.id.script_list);
        scripts.getOnItemLongClickListener().onItemLongClick(scripts, scripts, 0, 0);
        choose(0);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("脚本说明", text(dialog, R.id.choice_second_input));
        dialog.findViewById(R.id.choice_confirm_button).performClick();
        // For a script rule the fourth input is stored as url rather than script.
        UrlRule script = ScriptDao.getInstance().findByAppId(20).get(0);
        assertEquals("脚本说明", script.description);
        assertEquals("http://example.com/app.js", script.url);
        scripts.getOnItemLongClickListener().onItemLongClick(scripts, scripts, 0, 0);
        choose(2);
        assertFalse(ScriptDao.getInstance().findByAppId(20).get(0).enabled);
    }

    @Test
    public void saveRefusesAVersionThatIsNoNumber() {
        // Built without an intent, so no key is given and the editor opens with no app.
        WebAppEditActivity activity = Robolectric.buildActivity(WebAppEditActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.name).findViewById(R.id.tv_et_input)).setText("新应用");
        ((EditText) activity.findViewById(R.id.version).findViewById(R.id.tv_et_input)).setText("v2");
        BarView bar = activity.findViewById(R.id.toolbar);
        // The third icon saves; "v2" fails the number check, a toast reports it, and no app is
        // stored.
        bar.thirdIcon.performClick();
        assertEquals("版本号只能是数字", ShadowToast.getTextOfLatestToast());
        assertEquals(0, WebAppDao.getInstance().getAll().size());

        ((EditText) activity.findViewById(R.id.version).findViewById(R.id.tv_et_input)).setText("2");
        // With "2" the same click stores the app with the int version 2.
        bar.thirdIcon.performClick();
        assertEquals(2, WebAppDao.getInstance().getAll().get(0).version);
    }

    @Test
    public void uploadReachesTheServerAndAWrongPasswordIsRefused() throws Exception {
        saveApp(21, 3);
        WebAppEditActivity activity = open(21);
        // The first upload of id 21 sets its password on the server; the stub then stores the mod
        // text, and version 3 as saved by saveApp(21, 3).
        upload(activity, "首次发布", "secret");
        // The answer arrives asynchronously, so the test waits for the toast before asserting.
        waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
        assertEquals("首次发布", server.apps.get(21).fields.get("mod"));

        ((EditText) activity.findViewById(R.id.version).findViewById(R.id.tv_et_input)).setText("4");
        // Version 4 is higher, but "wrong" differs from the first upload's password, so the stub
        // answers false and keeps version "3".
        upload(activity, "第二版", "wrong");
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("上传失败"));
        assertEquals("3", server.apps.get(21).fields.get("version"));
    }

    /**
     * Saves first with the third icon; the fourth icon then opens a menu whose item 0 leads to a
     * dialog taking the mod text and the password.
     */
    private static void upload(WebAppEditActivity activity, String mod, String password) {
        ((BarView) activity.findViewById(R.id.toolbar)).thirdIcon.performClick();
        ((BarView) activity.findViewById(R.id.toolbar)).fourthIcon.performClick();
        choose(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.edit_first_input, mod);
        type(dialog, R.id.edit_second_input, password);
        dialog.findViewById(R.id.edit_confirm_button).performClick();
    }

    @Test
    public void aResourceGoesThroughTransitAndComesBack() throws Exception {
        saveApp(22, 1);
        ResourceEntry res = new ResourceEntry(22);
        res.url = "file:///meta_res/22.txt";
        res.name = "note";
        res.mimeType = "text/plain";
        res.encoding = "utf-8";
        ResourceDao.getInstance().saveResource(res);
        File file = new File(CachePaths.cachePathFor(res.url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "中转内容".getBytes(StandardCharsets.UTF_8));
        WebAppEditActivity activity = open(22);

        ListView list = activity.findViewById(R.id.resource_list);
        // Item 3 of the resource's long-press menu sends the cached bytes to the stub's Transit
        // endpoint, and the test waits until the stub holds them.
        list.getOnItemLongClickListener().onItemLongClick(list, list, 0, 0);
        choose(3);
        waitFor(() -> server.transit != null);
        assertEquals("中转内容", new String(server.transit, StandardCharsets.UTF_8).trim());

        // Create-menu item 5 opens an input dialog whose second field already holds a url, read
        // before confirming; confirming adds a second resource whose cached file has the same
        // text, so the transited content came back.
        createMenu(activity, 5);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String url = text(dialog, R.id.input_second_input);
        dialog.findViewById(R.id.input_confirm_button).performClick();
        waitFor(() -> ResourceDao.getInstance().findByAppId(22).size() == 2);
        assertEquals("中转内容", new String(Files.readAllBytes(new File(CachePaths.cachePathFor(url)).toPath()),
                StandardCharsets.UTF_8).trim());
    }
}
