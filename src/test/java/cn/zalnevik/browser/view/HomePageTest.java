/*
 * Tests the home page at meta:home, whose grid of shortcuts is backed by BookmarkManager's
 * coloured entries, so each assertion compares the visible order with titles(). One test walks
 * through the presets, the edition switch, edit mode, editing a tile, a drag reorder, deleting,
 * leaving edit mode, adding a tile through the meta:add page and opening a tile. Grid positions
 * change as tiles are moved and removed, so each step picks cells by the indices left by the steps
 * before it, and Views.layout is run again so the cells have real bounds.
 */
package cn.zalnevik.browser.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import cn.zalnevik.R;
import cn.zalnevik.Singletons;
import cn.zalnevik.activity.browser.BrowseActivity;
import cn.zalnevik.activity.browser.ShadowHostWebView;
import cn.zalnevik.activity.browser.WebHost;
import cn.zalnevik.bridge.JsBridge;
import cn.zalnevik.browser.Views;
import cn.zalnevik.browser.adapter.ShortcutAdapter;
import cn.zalnevik.browser.controller.SiteSaver;
import cn.zalnevik.browser.manager.BookmarkManager;
import cn.zalnevik.h.settings.AppConfig;
import cn.zalnevik.model.Bookmark;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Home page (meta:home): preset shortcuts by edition, edit mode, edit, delete, reorder, search box, open. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHostWebView.class)
public class HomePageTest {
    private BrowseActivity browser;
    private HomeGridView grid;

    @Before
    public void setUp() {
        // Resets stored data so the preset shortcut list comes back for each test.
        Singletons.resetData();
        // A null start URL leaves the browser on the home page, as the first assertion checks.
        browser = WebHost.browser(null);
        // Edit mode is read and set through static calls, so it is switched off here to keep one
        // test's state out of the next.
        ShortcutAdapter.setEditMode(false);
        browser.resetHomePanels();
        // Layout gives the grid's children their bounds, which touch() reads.
        Views.layout(browser);
        grid = Views.find(WebHost.page(browser), HomeGridView.class);
    }

    private List<String> titles() {
        List<String> list = new ArrayList<>();
        for (Bookmark b : BookmarkManager.getInstance().getColoredEntries()) {
            list.add(b.getBookTitle());
        }
        return list;
    }

    /**
     * Calls the grid's long-click listener directly, passing the position as both position and id.
     */
    private void longPress(int position) {
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position);
    }

    /**
     * Sends an event at the centre of the given cell straight to the grid's onTouchEvent; without
     * a prior layout every cell would sit at 0,0 with no size.
     */
    private void touch(int action, int position) {
        View cell = grid.getChildAt(position);
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        grid.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void presetsEditReorderDeleteAndOpen() throws Exception {
        assertEquals("meta:home", WebHost.page(browser).getUrl());
        // Eight presets, the last being the add tile, and the adapter shows one cell per entry.
        assertEquals("[书签, 历史, 下载, 视频, 百度, 搜狐, 哔哩哔哩, 添加]", titles().toString());
        assertEquals(8, grid.getAdapter().getCount());
        // The play edition hides the 百度 preset; the edition is put back so the later positions
        // still count it.
        AppConfig.getInstance().setEdition("play");
        assertFalse(titles().contains("百度"));
        AppConfig.getInstance().setEdition("official");

        // long tap: edit mode; tap in edit mode: BookmarkDialog, saved under the same place
        longPress(1);
        assertTrue(ShortcutAdapter.isEditMode());
        // Cell 5 is 搜狐; in edit mode a tap edits it instead of opening it.
        grid.performItemClick(grid.getChildAt(5), 5, 5);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof BookmarkDialog);
        ((EditText) dialog.findViewById(R.id.bookmarks_title_input)).setText("Sohu");
        dialog.findViewById(R.id.bookmarks_color_mark_06).performClick();
        dialog.findViewById(R.id.bookmarks_save_btn).performClick();
        Singletons.awaitLoaders(SiteSaver.class);
        WebHost.idle(0);
        // Colour mark 06 is stored as #ED1C24 in the content of the entry keyed by the tile's URL.
        assertEquals("#ED1C24", BookmarkManager.getInstance().getColoredEntry("https://m.sohu.com/").getContent());
        assertEquals("Sohu", titles().get(5));

        // drag in edit mode: 书签 moves onto the third cell
        Views.layout(browser);
        // The drag is a down on cell 0, the long press that starts it, a move over cell 2 and the
        // release there; 书签 leaves index 0 and lands at index 2, moving 历史 and 下载 forward.
        touch(MotionEvent.ACTION_DOWN, 0);
        longPress(0);
        touch(MotionEvent.ACTION_MOVE, 2);
        touch(MotionEvent.ACTION_UP, 2);
        assertEquals("[历史, 下载, 书签, 视频]", titles().subList(0, 4).toString());

        // the x of a cell deletes it
        Views.layout(browser);
        // After the move cell 3 holds 视频, and its icon view removes the tile while edit mode is
        // on.
        grid.getChildAt(3).findViewById(R.id.item_browser_shortcut_icon).performClick();
        assertFalse(titles().contains("视频"));

        // a tap outside leaves edit mode; the search box opens the address bar
        Views.find(WebHost.page(browser), HomeView.class).performClick();
        assertFalse(ShortcutAdapter.isEditMode());
        // The bar at the bottom of the home view is the search box; tapping it puts the address
        // bar into editing, which is left again before the next step.
        Views.find(WebHost.page(browser), HomeView.class).findViewById(R.id.home_bottom_bar_container).performClick();
        assertTrue(Views.find(browser, AddressBar2.class).isEditing());
        Views.find(browser, AddressBar2.class).exitEdit();

        // the add tile opens the add page; the page saves through the bridge, which returns to the home page
        Views.layout(browser);
        // The list is now 历史, 下载, 书签, 百度, Sohu, 哔哩哔哩, 添加, so cell 6 is the add tile.
        grid.performItemClick(grid.getChildAt(6), 6, 6);
        assertEquals("meta:add", WebHost.page(browser).getUrl());
        assertTrue(shadowOf(WebHost.page(browser)).getLastLoadDataWithBaseURL().data.contains("meta.addHome(u, t, '', true)"));
        ((JsBridge) shadowOf(WebHost.page(browser)).getJavascriptInterface("meta")).addHome("http://example.com/", "Example", "", true);
        WebHost.idle(0);
        assertEquals("meta:home", WebHost.page(browser).getUrl());
        // The new tile lands at index 6, just before the add tile.
        assertEquals("Example", titles().get(6));

        // a tap opens the shortcut
        Views.layout(browser);
        // The grid is looked up again after the return to meta:home rather than reusing the
        // earlier reference.
        grid = Views.find(WebHost.page(browser), HomeGridView.class);
        // Cell 4 is still the edited Sohu tile, so the tap loads its address.
        grid.performItemClick(grid.getChildAt(4), 4, 4);
        assertEquals("https://m.sohu.com/", WebHost.page(browser).getUrl());
    }
}
