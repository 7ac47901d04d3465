/*
 * Opens CodeEditActivity with a page url in the "key" extra. The test checks three things. A key
 * with no cached file starts from an HTML template. The toolbar's fourth icon writes the editor
 * text to the cache path that CachePaths derives from the key. Leaving the screen saves an edit
 * that a newly opened editor then shows.
 */
package cn.zalnevik.browser.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import cn.zalnevik.R;
import cn.zalnevik.util.CachePaths;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.view.setting.BarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The code editor as WebAppEditActivity opens it for a rule's or resource's url (extra "key").
 */
@RunWith(RobolectricTestRunner.class)
public class CodeEditActivityTest {

    /**
     * Puts the key in the extra named "key" and runs the activity through setup, so the editor has
     * loaded its text before anything is read.
     */
    private static ActivityController<CodeEditActivity> open(String key) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CodeEditActivity.class).putExtra("key", key);
        return Robolectric.buildActivity(CodeEditActivity.class, intent).setup();
    }

    @Test
    public void aNewPageStartsFromTheTemplateAndIsSavedWhenChanged() {
        // Nothing has been cached for this key yet, so the editor must fall back to the template
        // containing "<html>".
        String key = "file:///meta_res/41.html";
        ActivityController<CodeEditActivity> controller = open(key);
        EditText editor = controller.get().findViewById(R.id.code_editor);
        assertTrue(editor.getText().toString().contains("<html>"));
        ((BarView) controller.get().findViewById(R.id.code_edit_toolbar)).fourthIcon.performClick();
        // Both sides are trimmed, because the saved file and the editor text may differ in
        // surrounding whitespace.
        assertEquals(editor.getText().toString().trim(), FileUtils.readTextFile(CachePaths.cachePathFor(key)).trim());

        editor.setText("<p>changed</p>");
        // Destroying the screen saves the edit without any toolbar tap, and the file must then
        // match the edit exactly.
        controller.pause().stop().destroy();
        assertEquals("<p>changed</p>", FileUtils.readTextFile(CachePaths.cachePathFor(key)));
        // A second editor on the same key reads the saved file instead of the template.
        assertEquals("<p>changed</p>", open(key).get().<EditText>findViewById(R.id.code_editor).getText().toString());
    }
}
