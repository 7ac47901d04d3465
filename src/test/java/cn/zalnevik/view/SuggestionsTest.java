/*
 * Drives the address bar's suggestion list in a Robolectric BrowseActivity. Addresses are recorded
 * by clicking the action icon, and an empty input lists them after the clipboard text, with a
 * footer row last. Typed text narrows the list, and rows change through the long-press popup
 * (copy, delete) and the footer's confirmed clear. rows() is called after every input change,
 * because it waits for SuggestView's idle flag before reading the adapter. A second test feeds
 * SuggestView.addRemoteSuggestions a script-call answer and text that is not JSON.
 */
package cn.zalnevik.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.zalnevik.R;
import cn.zalnevik.Singletons;
import cn.zalnevik.activity.browser.BrowseActivity;
import cn.zalnevik.activity.browser.ShadowHostWebView;
import cn.zalnevik.activity.browser.WebHost;
import cn.zalnevik.browser.Views;
import cn.zalnevik.browser.view.AddressBar2;
import cn.zalnevik.model.Bookmark;
import cn.zalnevik.util.ReportUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Suggestions while typing: typed-URL history, the clipboard entry, long tap copy/delete, clear; online answer parsing. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHostWebView.class)
public class SuggestionsTest {
    private ListView list;
    private SuggestView suggest;

    private String rows() throws InterruptedException {
        // SuggestTask runs in the background; the view is idle again once its result is shown
        for (int i = 0; i < 2400 && !(Boolean) ReflectionHelpers.getField(suggest, "idle"); i++) {
            Thread.sleep(25);
            WebHost.idle(0);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            sb.append(row instanceof Bookmark ? ((Bookmark) row).getBookTitle() : "[footer]").append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void historyClipboardCopyDeleteAndClear() throws Exception {
        // The row assertions expect only the two addresses typed here, so stored data is reset
        // first.
        Singletons.resetData();
        BrowseActivity browser = WebHost.browser(null);
        suggest = Views.find(browser, SuggestView.class);
        list = suggest.findViewById(R.id.view_suggest_list);
        AddressBar2 bar = Views.find(browser, AddressBar2.class);
        AutoCompleteTextView input = bar.findViewById(R.id.atv_host_address);

        // Each exitEdit/enterEdit pair followed by rows() reopens editing and waits for the list
        // to settle before the next text is set.
        bar.exitEdit();
        bar.enterEdit();
        rows();
        input.setText("news");
        rows();
        bar.findViewById(R.id.iv_action_icon_address).performClick();   // typed input is kept
        bar.exitEdit();
        bar.enterEdit();
        rows();
        input.setText("note");
        rows();
        bar.findViewById(R.id.iv_action_icon_address).performClick();

        ((ClipboardManager) browser.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "http://clip.example/"));
        bar.exitEdit();
        bar.enterEdit();                                                   // the home page's empty input: history, the clip first
        // The clip comes first, then the history newest first: note was recorded after news.
        assertEquals("http://clip.example/ note news [footer]", rows());
        input.setText("ne");
        // With "ne" only news remains, and neither the clip nor the footer is listed.
        assertEquals("news", rows());
        list.performItemClick(null, 0, 0);                                 // a tap opens it
        assertTrue(WebHost.page(browser).getUrl().contains("news"));
        bar.exitEdit();
        bar.enterEdit();
        rows();
        input.setText("ne");
        assertEquals("news", rows());

        // A layout pass gives the ListView child views, so getChildAt(0) returns a row for the
        // long-press listener.
        Views.layout(browser);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        WebHost.pickPopup(0);                                              // copy
        assertEquals("news", ((ClipboardManager) browser.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        WebHost.pickPopup(1);                                              // delete
        // Deleting the only match empties the list, and the stored typed history keeps one entry,
        // the other address.
        assertEquals("", rows());
        assertEquals(1, ReportUtils.searchTyped("").size());

        input.setText("");
        assertEquals("news note [footer]", rows());                        // the copied text is offered again
        Views.layout(browser);
        // The latest popup is taken before the long press, so assertSame below shows that the
        // footer opened no new one.
        PopupWindow menu = shadowOf(browser.getApplication()).getLatestPopupWindow();
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(2), 2, 2);
        assertSame(menu, shadowOf(browser.getApplication()).getLatestPopupWindow()); // the footer has no menu
        list.performItemClick(null, 2, 2);                                 // the footer: clear, confirmed
        // The history is cleared only once the dialog's confirm button is clicked; afterwards both
        // the list and the stored history are empty.
        ShadowDialog.getLatestDialog().findViewById(R.id.edit_confirm_button).performClick();
        assertEquals("", rows());
        assertTrue(ReportUtils.searchTyped("").isEmpty());

    }

    @Test
    public void onlineAnswerAddsAtMostFiveLabels() {
        List<Bookmark> found = new ArrayList<>();
        // The answer is a script call wrapping an object whose s array has six strings. Only the
        // first five are appended as Bookmarks, each label kept as the chapter name, so index 4 is
        // neon and nerve is dropped.
        SuggestView.addRemoteSuggestions("window.baidu.sug({q:\"ne\",p:false,s:[\"news\",\"net\",\"nest\",\"new\",\"neon\",\"nerve\"]});", found);
        assertEquals(5, found.size());
        assertEquals("neon", found.get(4).getChapterName());
        // Text that cannot be parsed appends nothing and throws nothing, so the list keeps its
        // five entries.
        SuggestView.addRemoteSuggestions("not json", found);
        assertEquals(5, found.size());
    }
}
