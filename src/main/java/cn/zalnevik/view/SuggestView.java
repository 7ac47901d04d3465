/*
 * Shows a full-size overlay list of search suggestions, passes them to SuggestAdapter and forwards
 * a tapped entry to SuggestListener. Each constructor calls init, which inflates the views, wires
 * the click handlers and starts an empty search to load typed history. search runs at most one
 * SuggestTask at a time. In the background the task reads local history and, for short keywords,
 * appends remote suggestions. On the UI thread it then replaces the list, may prepend clipboard
 * text, and adds or removes a footer row that clears history. A long press opens an OptionsPopup
 * for copying or deleting a single entry.
 */
package cn.zalnevik.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.zalnevik.R;
import cn.zalnevik.adapter.SuggestAdapter;
import cn.zalnevik.model.Bookmark;
import cn.zalnevik.util.ResourceUtils;
import cn.zalnevik.util.IntentUtils;
import cn.zalnevik.util.ReportUtils;
import cn.zalnevik.util.UrlUtils2;
import cn.zalnevik.view.dialog.EditDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuggestView extends LinearLayout {
    private Context context;
    private SuggestListener listener;

    private LinearLayout contentLayout;
    private ListView listView;
    private View footerView;

    /**
     * Each SuggestTask result replaces this list entirely, and both the adapter and the click
     * positions index into the latest one.
     */
    private List<Bookmark> suggestions;
    /**
     * Remembers the last clipboard text that was offered, so the same clip is not prepended again
     * on each history load.
     */
    private String lastClipText = "";

    private SuggestAdapter adapter;
    /**
     * Records whether the footer is attached, so it is never added or removed twice.
     */
    private boolean footerShown = false;

    /**
     * Cleared when a task starts and set again in onPostExecute. While it is false, calls to
     * search are dropped rather than queued.
     */
    private boolean idle = true;
    private boolean browser = true;

    private void showItemMenu(View v, final int position) {
        OptionsPopup optionsPopup = new OptionsPopup(context);
        optionsPopup.setLabelsAltRes(R.array.suggest_menu_items);
        // The position is fixed at long-press time. Option 0 copies the entry's text; option 1
        // deletes it from typed history and from the list, then refreshes the adapter. Any other
        // option does nothing.
        optionsPopup
                .setOptionListener(new OptionsPopup.OptionListener() {
                    @Override
                    public void onItemSelected(int position_) {
                        String url = suggestions.get(position)
                                .getChapterName();
                        switch (position_) {
                            case 0:
                                IntentUtils.copyToClipboard(url);
                                break;
                            case 1:
                                ReportUtils.removeTyped(url);
                                suggestions.remove(position);
                                adapter.setData(suggestions);
                                break;
                        }
                    }
                });
        optionsPopup.showAtScreenCenter(v);
    }

    private void showClearDialog() {
        EditDialog dialog = new EditDialog(context);
        dialog.setTitle(R.string.a_suggest_more);
        dialog.showMessage(R.string.suggest_confirm_clear);
        dialog.setConfirmListener(new EditDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                clearHistory();
            }
        });
        dialog.show();
    }

    private void clearHistory() {
        // Empties the list, detaches the footer if it is shown, and clears the stored log through
        // ReportUtils.
        suggestions.clear();
        adapter.setData(suggestions);
        if (footerShown) {
            listView.removeFooterView(footerView);
            footerShown = false;
        }
        ReportUtils.clearLog();
    }

    public void initViews() {
        // This must run before setListeners and loadHistory, because both use listView and
        // adapter. The view starts GONE; show makes it VISIBLE and hide makes it INVISIBLE.
        LayoutInflater.from(context).inflate(R.layout.view_suggest, this, true);
        this.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        this.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
        this.setVisibility(GONE);

        contentLayout = (LinearLayout) findViewById(R.id.layout_suggest_content);
        listView = (ListView) findViewById(R.id.view_suggest_list);

        // The footer is inflated once and reused. onPostExecute decides when it is attached.
        footerView = LayoutInflater.from(context).inflate(R.layout.part_suggest, null);
        ((ImageView) footerView.findViewById(R.id.suggest_more_img)).setColorFilter(
                ResourceUtils.getColor(2131099730)
        );

        suggestions = new ArrayList<>();
        adapter = new SuggestAdapter(context, suggestions);
        listView.setAdapter(adapter);
    }

    public void init(Context context) {
        this.context = context;
        initViews();
        setListeners();
        loadHistory();
    }

    public void search(final String keyword) {
        // A keyword passed while a task is still running gets no lookup of its own; only a later
        // call after the task finishes starts one.
        if (idle) {
            idle = false;
            new SuggestTask().execute(keyword);
        }
    }

    public void setListeners() {
        listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // ListView places footers after the adapter rows, so the footer's position
                        // equals the list size; with 4 suggestions, the footer is at position 4.
                        if (footerShown && position == suggestions.size()) {
                            showClearDialog();
                        } else if (position < suggestions.size()) {
                            String keyword = suggestions.get(position).getChapterName();
                            if (!TextUtils.isEmpty(keyword)) {
                                ReportUtils.logEvent(keyword, keyword);
                                // The listener must have been set through setListener before the
                                // user taps an entry.
                                listener.onSelected(keyword);
                            }
                        }
                    }
                }
        );
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < suggestions.size()) {
                    showItemMenu(view, position);
                }
                // Returning true marks every long press as handled, including one on the footer
                // row.
                return true;
            }
        });
    }

    public void loadHistory() {
        // An empty keyword skips the remote lookup, and it is the only case in which the footer
        // and the clipboard entry can appear.
        search("");
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(INVISIBLE);
    }

    public void setBrowser(boolean browser) {
        this.browser = browser;
    }

    public void setContentBackground(int color) {
        contentLayout.setBackgroundColor(color);
    }

    public void setListener(SuggestListener listener) {
        this.listener = listener;
        // The same listener is handed to the adapter as well.
        adapter.setListener(listener);
    }

    private class SuggestTask extends AsyncTask<String, Void, Boolean> {
        private List<Bookmark> results;

        @Override
        protected Boolean doInBackground(String... inputs) {
            String keyword = inputs[0];
            // suggestions
            results = ReportUtils.searchTyped(keyword);
            // The remote service is queried only for keywords of 1 to 9 characters. An empty
            // keyword, or one of 10 or more characters, uses history alone.
            if (keyword.length() > 0 && keyword.length() < 10) {
                String url = "https://suggestion.baidu.com/s?wd="
                        + UrlUtils2.encodeUrl(keyword);
                HttpURLConnection mHttpURLConnection = null;
                BufferedReader br = null;
                try {
                    URL u = new URL(url);
                    mHttpURLConnection = (HttpURLConnection) u
                            .openConnection();
                    InputStream is = mHttpURLConnection.getInputStream();
                    InputStreamReader isr = null;
                    // The response body is decoded as GBK.
                    isr = new InputStreamReader(is, "gbk");
                    br = new BufferedReader(isr);

                    String json = "";

                    String temp = null;
                    while ((temp = br.readLine()) != null) {
                        json += temp;
                    }

                    addRemoteSuggestions(json, results);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (mHttpURLConnection != null) {
                        mHttpURLConnection.disconnect();
                    }
                }
            }

            // True only for an empty keyword with non-empty history. For example, loadHistory with
            // 3 stored entries gives true, while the keyword "ab" gives false even when it has
            // results.
            return TextUtils.isEmpty(keyword) && results.size() != 0;
        }

        @Override
        protected void onPostExecute(Boolean footerShow) {
            // This runs on the UI thread, so replacing the list and touching the clipboard and
            // ListView is done here.
            suggestions = results;
            // clip
            if (footerShow) {
                ClipboardManager clipboard = (ClipboardManager)
                        context.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null && clipboard.hasPrimaryClip()) {
                    ClipData clipData = clipboard.getPrimaryClip();
                    if (clipData.getItemAt(0) != null
                            && clipData.getItemAt(0).getText() != null) {
                        String clipText = clipData.getItemAt(0).getText().toString();
                        // Clipboard text is offered only when it is non-empty, differs from
                        // lastClipText, the view is visible, and it is under 128 characters. It
                        // then goes to the top with chapter index 0, whereas remote entries get 1.
                        if (!TextUtils.isEmpty(clipText)
                                && !lastClipText.equals(clipText)
                                && getVisibility() == VISIBLE) {
                            if (clipText.length() < 128) {
                                lastClipText = clipText;
                                Bookmark item = new Bookmark();
                                item.setChapterIndex(0);
                                item.setBookTitle(clipText);
                                item.setChapterName(clipText);
                                suggestions.add(0, item);
                            }
                        }
                    }
                }
            }

            adapter.setData(suggestions);

            // The footer is attached or detached only when its wanted state differs from the
            // current one.
            if (footerShow && !footerShown) {
                listView.addFooterView(footerView);
                footerShown = true;
            } else if (!footerShow && footerShown) {
                listView.removeFooterView(footerView);
                footerShown = false;
            }
            // Re-enables search; until this line runs, every search call is ignored.
            idle = true;
        }
    }

    /**
     * Parses the suggestion service's answer, JSONP of the form window.baidu.sug({"q":..,"s":[..]});
     */
    static void addRemoteSuggestions(String json, List<Bookmark> suggestions) {
        // strip the JSONP wrapper
        json = json.replace("window.baidu.sug(", "")
                .replace(");", "");

        // A parse failure is printed and swallowed, and any entries already appended stay in the
        // list.
        try {
            JSONObject sug = new JSONObject(json);
            JSONArray labels = sug.getJSONArray("s");

            // Appends at most the first five labels of the "s" array; 8 labels give 5 items and 2
            // labels give 2.
            for (int i = 0, j = Math.min(5, labels.length()); i < j; i++) {
                String label = labels.getString(i);
                Bookmark item = new Bookmark();
                item.setChapterIndex(1);
                item.setBookTitle(label);
                item.setChapterName(label);
                suggestions.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public interface SuggestListener {
        void onSelected(String keyword);

        void onSubmitted(String keyword);
    }

    public SuggestView(Context context) {
        super(context);
        // Each constructor fully initialises the view, which includes starting the history load
        // straight away.
        init(context);
    }

    public SuggestView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SuggestView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }
}
