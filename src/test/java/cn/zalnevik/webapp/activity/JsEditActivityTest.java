package cn.zalnevik.webapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import cn.zalnevik.R;
import cn.zalnevik.Singletons;
import cn.zalnevik.dao.ResourceDao;
import cn.zalnevik.dao.ScriptDao;
import cn.zalnevik.dao.WebAppDao;
import cn.zalnevik.view.setting.BarView;
import cn.zalnevik.webapp.model.WebAppInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A single-script app as WebAppActivity's "+" item 0 opens the editor.
 */
@RunWith(RobolectricTestRunner.class)
public class JsEditActivityTest {

    @Before
    public void setUp() throws Exception {
        Singletons.resetData();
        // on a device the DAOs' first loads are long done before a script is saved
        ScriptDao.getInstance();
        ResourceDao.getInstance();
        Singletons.awaitLoaders(ScriptDao.class, ResourceDao.class);
    }

    @Test
    public void aScriptIsSavedAsAppResourceAndOneRulePerMatch() throws Exception {
        JsEditActivity activity = Robolectric.buildActivity(JsEditActivity.class).setup().get();
        // back with code but no name: the screen stays open once, so the code is not lost
        ((EditText) activity.findViewById(R.id.et_code)).setText("document.title='x';");
        activity.finish();
        assertFalse(activity.isFinishing());
        ((EditText) activity.findViewById(R.id.view_name).findViewById(R.id.tv_et_input)).setText("去广告");
        ((EditText) activity.findViewById(R.id.view_match).findViewById(R.id.tv_et_input)).setText("a.com,b.com");
        ((EditText) activity.findViewById(R.id.et_code)).setText("document.title='x';");
        ((BarView) activity.findViewById(R.id.toolbar)).fourthIcon.performClick();

        WebAppInfo app = WebAppDao.getInstance().getAll().get(0);
        assertEquals("去广告", app.name);
        assertEquals(2, ScriptDao.getInstance().findByAppId(app.id).size());
        String url = ResourceDao.getInstance().findByAppId(app.id).get(0).url;
        assertEquals("document.title='x';", ResourceDao.getInstance().readText(url));
        // the browser runs it on a page of a matching host
        Singletons.awaitLoaders(ScriptDao.class);
        assertTrue(ScriptDao.getInstance().matchHeadScripts("http://b.com/index.html").contains("document.title='x';"));
    }
}
