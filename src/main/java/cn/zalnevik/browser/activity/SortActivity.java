/*
 * Lets the user arrange two menus, the bottom menu and the option menu, each shown in a
 * DragGridView. Each loader reads an ordered list of ids from MenuConfig and wraps every id in a
 * MenuItem. Each item gets its menu's group number and a width and height from BottomMenuSizes or
 * OptionMenuSizes. The loader then installs a new MenuAdapter on the grid. onCreate binds both
 * grids before calling the loaders, and the two reset labels get their own click listeners.
 */
package cn.zalnevik.browser.activity;

import android.os.Bundle;
import android.widget.TextView;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.bean.MenuItem;
import cn.zalnevik.browser.adapter.MenuAdapter;
import cn.zalnevik.browser.widget.BottomMenuSizes;
import cn.zalnevik.browser.widget.DragGridView;
import cn.zalnevik.browser.widget.OptionMenuSizes;
import cn.zalnevik.manager.MenuConfig;
import cn.zalnevik.reader.R;

import java.util.ArrayList;
import java.util.List;

public class SortActivity extends BaseViewActivity {

    private DragGridView bottomGrid;
    private DragGridView optionGrid;
    private TextView resetBottomText;
    private TextView resetOptionText;

    private List bottomItems;
    private List optionItems;
    private MenuAdapter bottomAdapter;
    private MenuAdapter optionAdapter;

    /**
     * Every call builds a fresh list and adapter and replaces the previous ones. Calling it again
     * reloads the grid from MenuConfig's current bottom ids, kept in their stored order. Group 1
     * marks bottom items.
     */
    final void loadBottomMenu() {
        List<Integer> menuList = MenuConfig.getInstance().getBottomItems();
        List<MenuItem> items = new ArrayList<>();
        for(int menuId: menuList) {
            // The sizes array holds the width at index 0 and the height at index 1: {2, 1} gives
            // an item with width 2 and height 1.
            int size[] = BottomMenuSizes.getSizes(menuId);
            MenuItem item = new MenuItem();
            item.setId(menuId);
            item.setGroup(1);
            item.setWidth(size[0]);
            item.setHeight(size[1]);
            items.add(item);
        }
        bottomItems = items;
        bottomAdapter = new MenuAdapter(this, bottomItems);
        bottomGrid.setAdapter(bottomAdapter);
    }

    /**
     * Same steps as loadBottomMenu, except that items are tagged group 2 and sized by
     * OptionMenuSizes.
     */
    final void loadOptionMenu() {
        List<Integer> menuList = MenuConfig.getInstance().getOptionItems();
        List<MenuItem> items = new ArrayList<>();
        for(int menuId: menuList) {
            int size[] = OptionMenuSizes.getSizes(menuId);
            MenuItem item = new MenuItem();
            item.setId(menuId);
            item.setGroup(2);
            item.setWidth(size[0]);
            item.setHeight(size[1]);
            items.add(item);
        }
        optionItems = items;
        optionAdapter = new MenuAdapter(this, optionItems);
        optionGrid.setAdapter(optionAdapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser_activity_sort);

        backView = findViewById(R.id.menu_back);
        titleView = findViewById(R.id.menu_title);
        bottomGrid = (DragGridView) findViewById(R.id.menu_bottom);
        optionGrid = (DragGridView) findViewById(R.id.menu_option);
        resetBottomText = findViewById(R.id.reset_bottom);
        resetOptionText = findViewById(R.id.reset_option);

        resetBottomText.setOnClickListener(new ResetBottomClickListener(this));
        resetOptionText.setOnClickListener(new ResetOptionClickListener(this));

        setTitleRes(R.string.setting_menu);

        // Both grids are bound above, which the loaders need because each one sets its grid's
        // adapter.
        loadBottomMenu();
        loadOptionMenu();
    }
}
