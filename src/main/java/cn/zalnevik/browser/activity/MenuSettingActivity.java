/*
 * Lets the user arrange two quick-menu grids, whose item lists come from QuickMenuManager and each
 * have a reset button. A dialog chooses whether the menu is combined as three pages. Each load
 * replaces one grid's list and gives it a new ThemeAdapter. After any reset or mode change, that
 * grid is rebuilt from the manager's current list.
 */
package cn.zalnevik.browser.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.R;
import cn.zalnevik.browser.adapter.ThemeAdapter;
import cn.zalnevik.browser.widget.DragGridView;
import cn.zalnevik.backup.QuickMenuManager;
import cn.zalnevik.h.settings.LayoutSettings;
import cn.zalnevik.model.Paddings;
import cn.zalnevik.util.ResourceUtils;
import cn.zalnevik.view.dialog.ListDialog;
import cn.zalnevik.view.setting.TvTvView;

import java.util.List;

public class MenuSettingActivity extends BaseViewActivity {

    private List<Paddings> primaryItems;
    private List<Paddings> secondaryItems;

    private TextView primaryResetButton;
    private TextView secondaryResetButton;

    private ThemeAdapter primaryAdapter;
    private ThemeAdapter secondaryAdapter;

    private DragGridView primaryGrid;
    private DragGridView secondaryGrid;
    private TvTvView toggleView;

    /**
     * Takes the manager's current list and wraps it in a new adapter; called at start and after
     * each reset of the first menu.
     */
    private void loadPrimaryGrid() {
        primaryItems = QuickMenuManager.getInstance().getTypeOneItems();
        primaryAdapter = new ThemeAdapter(this, primaryItems);
        primaryGrid.setAdapter(primaryAdapter);
    }

    private void loadSecondaryGrid() {
        secondaryItems = QuickMenuManager.getInstance().getTypeTwoItems();
        secondaryAdapter = new ThemeAdapter(this, secondaryItems);
        secondaryGrid.setAdapter(secondaryAdapter);
    }

    private void refreshToggleText() {
        // Shows yes or no from the stored three-page flag; called at setup and after each dialog
        // choice.
        final boolean isThreePage = LayoutSettings.getInstance().isThreePage();
        toggleView.setValue(isThreePage ? R.string.yes : R.string.no);
    }

    private void showChoiceDialog() {
        ListDialog dialog = new ListDialog(this);
        String[] items = ResourceUtils.getStringsFromArray(R.array.combine_setting);
        dialog.setItems(items, new ListDialog.OnItemSelectListener() {
            @Override
            public void onItemSelect(int position) {
                // Only the second entry of combine_setting selects three pages; any other position
                // stores false.
                boolean isThreePage = position == 1;
                LayoutSettings.getInstance().setThreePage(isThreePage);
                // The second menu is reset after the flag is stored, and its grid is reloaded
                // last, so the grid shows the list the reset produced.
                QuickMenuManager.getInstance().resetTypeTwo();
                refreshToggleText();
                loadSecondaryGrid();
            }
        });
        dialog.show();
    }

    public void findViews() {
        backButton = findViewById(R.id.menu_back_btn);
        titleView = findViewById(R.id.menu_title_tv);
        primaryGrid = findViewById(R.id.quick_menu_type_one);
        secondaryGrid = findViewById(R.id.quick_menu_type_two);
        primaryResetButton = findViewById(R.id.quick_reset_one_tv);
        secondaryResetButton = findViewById(R.id.quick_reset_two_tv);
        toggleView = findViewById(R.id.menu_settings_combine);
    }

    public void setupViews() {
        toggleView.setText(R.string.combine_menu);
        refreshToggleText();
        toggleView.setListener(new TvTvView.ClickListener() {
            @Override
            public void onClick(View v) {
                showChoiceDialog();
            }
        });
        primaryResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QuickMenuManager.getInstance().resetTypeOne();
                loadPrimaryGrid();
            }
        });
        secondaryResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QuickMenuManager.getInstance().resetTypeTwo();
                loadSecondaryGrid();
            }
        });
    }

    public void loadContent() {
        // Both grids are filled here, after setupViews has bound the reset buttons that reload
        // them.
        setBackButtonTitle(R.string.menu_settings);
        loadPrimaryGrid();
        loadSecondaryGrid();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_menu);
        // Order matters: setupViews and loadContent use the fields that findViews assigns.
        findViews();
        setupViews();
        loadContent();
    }
}
