/*
 * Exercises the TXT reader's panels on a three-chapter book opened the way a user reaches it. A
 * centre tap shows the top and bottom bars. Their buttons move between chapters, switch night
 * mode, open the settings and font panels, rebuild the page and close the reader. The font panel
 * and its more dialog change brightness, font size, line spacing and colours, and set a background
 * image after a pick-then-crop round trip. The settings panel's switch rows flip stored flags.
 * Every check reads back ReadSettings, AppSettings, AppState, the window or the current PageView.
 */
package cn.zalnevik.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.activity.reader.TxtReadActivity;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.h.settings.AppSettings;
import cn.zalnevik.h.settings.ReadSettings;
import cn.zalnevik.model.prefs.AppState;
import cn.zalnevik.reader.page.PageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;

/**
 * The reading panels. The bottom bar, the font panel, the settings switches and the top
 * bar each change what the reader shows or stores.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderPanelsTest {
    /**
     * Rebuilt for each test by openBook.
     */
    private TxtReadActivity reader;

    @Before
    public void openBook() throws Exception {
        ReaderTestSupport.resetSingletons();
        // 30 paragraphs per chapter give each chapter more than one page.
        File file = ReaderTestSupport.writeFile("panels.txt", ReaderTestSupport.bookText(3, 30), Charset.forName("UTF-8"));
        reader = ReaderTestSupport.openTxtBook(file);
    }

    private void showMenu() {
        // A tap in the middle of the page shows the menus rather than turning the page.
        ReaderTestSupport.tapPage(ReaderTestSupport.pageView(reader), 0.5f, 0.5f);
    }

    private void click(int id) {
        reader.findViewById(id).performClick();
        // Lets any work posted by the click run before the next check.
        ReaderTestSupport.idle();
    }

    @Test
    public void bottomAndTopBars() {
        showMenu();
        assertEquals(View.VISIBLE, reader.findViewById(R.id.top).getVisibility());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.bottom_view).getVisibility());
        click(R.id.id_next_chapter);
        // Index 0 of getReadPos() is the chapter, zero-based.
        assertEquals(1, ReaderTestSupport.pageView(reader).getReadPos()[0]);
        click(R.id.id_prev_chapter);
        assertEquals(0, ReaderTestSupport.pageView(reader).getReadPos()[0]);
        // Read before the click so the check holds from either starting mode.
        boolean night = AppState.isNightMode();
        click(R.id.id_reader_night);
        assertEquals(!night, AppState.isNightMode());
        click(R.id.id_reader_setting);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.setting_view).getVisibility());
        click(R.id.id_show_font);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.font_view).getVisibility());

        // Top bar: the book's name, refresh builds the page again, back closes the reader.
        assertEquals("panels.txt", ((TextView) reader.findViewById(R.id.reader_top_name)).getText().toString());
        // Refresh replaces the PageView with a new instance, so object identity shows that it was
        // rebuilt.
        PageView before = ReaderTestSupport.pageView(reader);
        click(R.id.reader_top_reload);
        assertNotSame(before, ReaderTestSupport.pageView(reader));
        click(R.id.reader_top_back);
        assertTrue(reader.isFinishing());
    }

    @Test
    public void fontPanel() throws Exception {
        click(R.id.id_show_font);
        // Auto brightness off, then the bar sets the window's brightness.
        CompoundButton auto = reader.findViewById(R.id.id_bold_text);
        // Clicked only when checked, so auto light is off whatever state the test starts in.
        if (auto.isChecked()) {
            click(R.id.id_bold_text);
        }
        assertFalse(ReadSettings.getInstance().isAutoLight());
        SeekBar light = reader.findViewById(R.id.id_font_size_bar);
        light.setProgress(51);
        // setProgress alone reports fromUser as false, so the listener is called directly to play
        // a drag. For progress 51 the window must end at 0.2, and 51/255 is 0.2.
        shadowOf(light).getOnSeekBarChangeListener().onProgressChanged(light, 51, true);
        assertEquals(0.2f, reader.getWindow().getAttributes().screenBrightness, 0.01f);
        // Turning the same switch back on restores auto light.
        click(R.id.id_bold_text);
        assertTrue(ReadSettings.getInstance().isAutoLight());

        int size = ReadSettings.getInstance().getFontSize();
        PageView before = ReaderTestSupport.pageView(reader);
        // A larger font rebuilds the page view, as the identity check shows.
        click(R.id.id_font_large);
        assertEquals(size + 1, ReadSettings.getInstance().getFontSize());
        assertNotSame(before, ReaderTestSupport.pageView(reader));
        click(R.id.id_font_small);
        assertEquals(size, ReadSettings.getInstance().getFontSize());
        click(R.id.id_line_spacing_tight);
        // The tight spacing button stores a line height of 2.0.
        assertEquals(2.0f, ReadSettings.getInstance().getLineHeight(), 0.001f);
        click(R.id.id_color_two);
        assertEquals(ReadSettings.colorDefaults[1], ReadSettings.getInstance().getBackgroundColor());
        assertEquals("\u221a", ((TextView) reader.findViewById(R.id.id_color_two)).getText().toString());

        // More: background colour and text colour typed in, background alpha.
        chooseMore(0);
        typeAndConfirm("#123456");
        assertEquals("#123456", ReadSettings.getInstance().getBackgroundColor());
        // Item 2 of the more list takes the text colour, item 0 the background colour and item 4
        // the background alpha.
        chooseMore(2);
        typeAndConfirm("#654321");
        assertEquals("#654321", ReadSettings.getInstance().getFontColor());
        chooseMore(4);
        SeekBar alpha = ShadowDialog.getLatestDialog().findViewById(R.id.seekbar);
        // The alpha dialog's bar stores its progress at once, with no confirm step.
        shadowOf(alpha).getOnSeekBarChangeListener().onProgressChanged(alpha, 40, true);
        assertEquals(40, ReadSettings.getInstance().getBackgroundAlpha());

        // Background image: picked (10001), cropped (10004), then drawn behind the text.
        chooseMore(1);
        ShadowActivity shadow = shadowOf(reader);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        // The pick is started for result with request code 10001.
        assertEquals(10001, pick.requestCode);
        // Returning a content URI makes the reader start the crop activity next.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://images/1")));
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The test writes the crop output itself, an 8x8 PNG at metaDir/reader.png, before
        // answering the crop.
        File image = new File(StoragePaths.metaDir, "reader.png");
        image.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The crop answer carries no data, yet the reader stores that file's path and resets the
        // background colour to #FFFFFF.
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        assertEquals(image.getPath(), ReadSettings.getInstance().getBackgroundImage());
        assertEquals("#FFFFFF", ReadSettings.getInstance().getBackgroundColor());
    }

    private void chooseMore(int item) {
        // Opens the more dialog of the font panel and clicks row item of its list.
        click(R.id.id_color_more);
        ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        items.performItemClick(null, item, item);
        ReaderTestSupport.idle();
    }

    private void typeAndConfirm(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_first_input)).setText(text);
        // Confirms whatever dialog was shown last, after typing into its first input.
        dialog.findViewById(R.id.edit_confirm_button).performClick();
        ReaderTestSupport.idle();
    }

    @Test
    public void settingSwitches() {
        click(R.id.id_reader_setting);
        AppSettings app = AppSettings.getInstance();
        ReadSettings read = ReadSettings.getInstance();
        // The four flags are read before toggling so each can be checked as inverted.
        boolean volume = app.isVoiceTurn();
        boolean left = read.isAlwaysNext();
        boolean screen = read.isScreenOn();
        boolean js = read.isJsEnable();
        // After these four toggles, each of the four flags read above must be the inverse of its
        // old value.
        toggle(R.id.id_switch_full_screen);
        toggle(R.id.id_switch_volume_keys);
        toggle(R.id.id_switch_page_turning);
        toggle(R.id.id_switch_status_bar);
        assertEquals(!volume, app.isVoiceTurn());
        assertEquals(!left, read.isAlwaysNext());
        assertEquals(!screen, read.isScreenOn());
        assertEquals(!js, read.isJsEnable());
    }

    /**
     * Each setting row holds its switch as the child tv_sw_switch. CompoundButton.toggle changes
     * its checked state and so fires its change listener, and no idle() follows, so the flags must
     * change at once.
     */
    private void toggle(int row) {
        ((CompoundButton) reader.findViewById(row).findViewById(R.id.tv_sw_switch)).toggle();
    }
}
