/*
 * Runs a toolbar with two modes that are switched by the searchMode flag: a title mode showing the
 * app label, and a search mode with a text input. The same three buttons change behavior by mode.
 * menuButton opens the engine popup while searching and otherwise notifies the listener.
 * actionButton submits the search or opens the options popup. clearButton empties the input or
 * acts like a title click. enterSearchMode and exitSearchMode swap the views and icons, and show
 * or hide the keyboard. A TopListener must be set before any input or mode change, because
 * callbacks are made to it without a null check.
 */
package cn.zalnevik.meta.view;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.activity.reader.AddActivity;
import cn.zalnevik.backup.AppInfo;
import cn.zalnevik.backup.BookNavigator;
import cn.zalnevik.backup.SearchUrlBuilder;
import cn.zalnevik.h.settings.MetaSettings;
import cn.zalnevik.util.IntentUtils;
import cn.zalnevik.util.ReportUtils;
import cn.zalnevik.util.ResourceUtils;
import cn.zalnevik.view.OptionsPopup;
import cn.zalnevik.view.dialog.EditDialog;

public class TopView extends LinearLayout {
    private TextView titleView;
    private Context context;
    /**
     * This flag is the only record of the current mode, and every click handler checks it.
     */
    private boolean searchMode = false;
    private AutoCompleteTextView searchInput;
    private ImageView menuButton, actionButton;
    private ImageView clearButton;
    private TopListener listener;

    public TopView(Context context) {
        super(context);
        initialize();
    }

    public TopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public TopView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    /**
     * In search mode, onSearchEnd is always called first. Only non-empty text is then logged and
     * submitted, converted into a URL by resolveInput(false, text). Empty text just ends the
     * search. Outside search mode, the click opens the options popup anchored to the button.
     */
    private void onActionButtonClick(View view) {
        if (searchMode) {
            String text = searchInput.getText().toString();
            listener.onSearchEnd();
            if (!TextUtils.isEmpty(text)) {
                ReportUtils.logEvent(text, text);
                listener.onSearchSubmit(SearchUrlBuilder.getInstance().resolveInput(false, text));
            }
        } else {
            showOptionsMenu(view);
        }
    }

    /**
     * Positions follow the order of the options_icons and options_labels_meta arrays: 0 asks for
     * an address and 1 opens AddActivity.
     */
    private void showOptionsMenu(View view) {
        final int[] OPTION_ICONS = ResourceUtils.getResourceIds(R.array.options_icons);
        OptionsPopup popupMenu = new OptionsPopup(context);
        popupMenu.setIcons(OPTION_ICONS);
        popupMenu.setLabelsAltRes(R.array.options_labels_meta);
        popupMenu.applyNightColor(false);
        popupMenu.setOptionListener(new OptionsPopup.OptionListener() {
            @Override
            public void onItemSelected(int position) {
                switch (position) {
                    case 0:
                        showAddressDialog();
                        break;
                    case 1:
                        IntentUtils.launchActivity(context, AddActivity.class);
                        break;
                }
            }
        });
        popupMenu.showAsDropDown(view);
    }

    /**
     * Choosing entry i stores searchIds[i], a drawable id, as the engine and shows it on
     * menuButton. Unlike the settings screen, the last entry gets no special handling here.
     */
    private void showSearchEngineMenu(View view) {
        final int[] searchIds = ResourceUtils.getResourceIds(R.array.search_engine_icons);
        OptionsPopup popupMenu = new OptionsPopup(context);
        popupMenu.setIcons(searchIds);
        popupMenu.setLabelsAltRes(R.array.pref_search_engine_values);
        popupMenu.setCheckable(false);
        popupMenu.setOptionListener(new OptionsPopup.OptionListener() {
            @Override
            public void onItemSelected(int i) {
                setSearch(searchIds[i]);
            }
        });
        popupMenu.showAsDropDown(view);
    }

    private void initialize() {
        context = getContext();
        bindViews();
        bindListeners();
    }

    /**
     * The same button clears the input while searching and acts as a title click otherwise.
     */
    private void onClearClick() {
        if (searchMode) {
            searchInput.setText("");
        } else {
            listener.onTitleClick();
        }
    }

    private void showAddressDialog() {
        final EditDialog dialog = new EditDialog(context);
        dialog.setTitle(R.string.add_web_url);
        dialog.showFirstHint(R.string.editor_hint_url);
        dialog.setActionListener(new EditDialog.OnActionListener() {
            @Override
            public void onConfirm() {
                // The confirmed text goes to addBook unchecked, with every other argument null.
                String text = dialog.getFirstText();
                BookNavigator.getInstance().addBook(context, text, null, null, null, null);
            }

            @Override
            public void onNegative() {
            }

            @Override
            public void onNeutral() {
            }
        });
        dialog.show();
    }

    /**
     * Keeps the menu icon and the stored engine in step by giving both the same drawable id.
     */
    private void setSearch(int resId) {
        menuButton.setImageResource(resId);
        MetaSettings.getInstance().setSearchEngine(resId);
    }

    /**
     * After each edit, the watcher shows the search icon for empty text and the send icon
     * otherwise. It hides clearButton as INVISIBLE, which keeps its layout space, only when the
     * text is empty and the input is visible; in title mode the input is GONE, so clearButton
     * stays visible. Each change is also passed to onSearchChanged.
     */
    public void bindViews() {
        LayoutInflater.from(context).inflate(R.layout.top_view_meta, this, true);
        menuButton = findViewById(R.id.open_menu);
        actionButton = findViewById(R.id.search);
        titleView = findViewById(R.id.tab_title);
        searchInput = findViewById(R.id.tab_search);
        clearButton = findViewById(R.id.tab_clear);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                boolean isEmpty = TextUtils.isEmpty(editable.toString());
                int drawableId = isEmpty ? R.drawable.ic_search : R.drawable.ic_send;
                actionButton.setImageResource(drawableId);
                int downloadVisibility = isEmpty && searchInput.getVisibility() == VISIBLE
                        ? INVISIBLE : VISIBLE;
                clearButton.setVisibility(downloadVisibility);
                listener.onSearchChanged(editable.toString());
            }
        });
    }

    /**
     * Setting text here goes through the text watcher, so icons and the listener update as if the
     * user had typed.
     */
    public void setSearchText(String text) {
        searchInput.setText(text);
    }

    public void bindListeners() {
        // The title shows the app label from AppInfo.
        titleView.setText(AppInfo.getInstance().getAppLabel());
        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchMode) {
                    showSearchEngineMenu(v);
                } else {
                    listener.onMenuClick();
                }
            }
        });
        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionButtonClick(v);
            }
        });
        titleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onTitleClick();
            }
        });
        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter is consumed for both key down and key up, but the action runs only on
                // ACTION_DOWN, so one press submits once. Other keys return false and are handled
                // normally.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        onActionButtonClick(v);
                    }
                    return true;
                }
                return false;
            }
        });
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClearClick();
            }
        });
    }

    /**
     * Restores the title-mode icons and tints menuButton with the theme color. exitSearchMode
     * relies on this after switching the menu icon.
     */
    public void applyIcons() {
        menuButton.setColorFilter(ResourceUtils.getThemeColor());
        actionButton.setImageResource(R.drawable.ic_menu_tab);
        clearButton.setImageResource(R.drawable.ic_send);
    }

    /**
     * The flag guard makes repeated calls do nothing. The input is made visible before it is
     * emptied, so the watcher sees a visible, empty input and hides clearButton. The menu color
     * filter is cleared so the engine icon keeps its own colors. The listener then gets
     * onSearchChanged with empty text, followed by onSearchStart.
     */
    public void enterSearchMode() {
        if (!searchMode) {
            searchMode = true;
            titleView.setVisibility(GONE);
            clearButton.setImageResource(R.drawable.ic_search_cancel);
            clearButton.setVisibility(INVISIBLE);
            menuButton.setImageResource(MetaSettings.getInstance().getSearchEngine());
            menuButton.clearColorFilter();
            actionButton.setImageResource(R.drawable.ic_search);
            searchInput.setVisibility(VISIBLE);
            searchInput.setText("");
            searchInput.setFocusable(true);
            searchInput.requestFocus();
            InputMethodManager imm = (InputMethodManager) context.
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is requested only when the input method service is available.
            if (imm != null) {
                imm.showSoftInput(searchInput, 0);
            }
            listener.onSearchChanged("");
            listener.onSearchStart();
        }
    }

    /**
     * Leaves search mode. clearButton becomes visible again and its icon is reset by applyIcons.
     * The view's context must be an Activity, because it is cast to one to reach the decor view,
     * whose window token is used to hide the keyboard. If the decor view does not exist yet, the
     * keyboard step is skipped.
     */
    public void exitSearchMode() {
        if (searchMode) {
            searchMode = false;
            searchInput.setVisibility(GONE);
            titleView.setVisibility(VISIBLE);
            clearButton.setVisibility(VISIBLE);
            menuButton.setImageResource(R.drawable.ic_tab_2);
            applyIcons();

            Activity activity = (Activity) context;
            View view = activity.getWindow().peekDecorView();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) context.
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
    }

    /**
     * menuButton is tinted only in title mode, because in search mode it shows the engine icon
     * with its filter cleared.
     */
    public void applyTextColor() {
        int color = ResourceUtils.getThemeColor();
        searchInput.setTextColor(color);
        titleView.setTextColor(color);
        actionButton.setColorFilter(color);
        clearButton.setColorFilter(color);
        if (!searchMode)
            menuButton.setColorFilter(color);
    }

    public void setListener(TopListener listener) {
        this.listener = listener;
    }

    /**
     * On entering search mode, onSearchChanged is called before onSearchStart. On submit,
     * onSearchEnd comes before onSearchSubmit.
     */
    public interface TopListener {
        void onMenuClick();

        void onSearchSubmit(String url);

        void onSearchChanged(String text);

        void onSearchStart();

        void onSearchEnd();

        void onTitleClick();
    }
}
