/*
 * Supplies the item ids of quick-menu groups 1 and 2 and turns them into Paddings records for
 * display. When MenuDao has no saved ids for a group, built-in defaults are used. A reset deletes
 * one group's saved ids, asks for a menu refresh and shows a toast, so the next read returns the
 * defaults.
 */
package cn.zalnevik.backup;

import cn.zalnevik.R;
import cn.zalnevik.dao.MenuDao;
import cn.zalnevik.h.settings.LayoutSettings;
import cn.zalnevik.browser.manager.OneShotFlags;
import cn.zalnevik.browser.widget.MenuItemView;
import cn.zalnevik.browser.widget.ToolbarButton;
import cn.zalnevik.model.Paddings;
import cn.zalnevik.util.AppFlavor;
import cn.zalnevik.util.ResourceUtils;
import cn.zalnevik.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class QuickMenuManager {

    private static QuickMenuManager instance;

    public static QuickMenuManager getInstance() {
        if(instance == null) {
            synchronized (QuickMenuManager.class) {
                if(instance == null) {
                    instance = new QuickMenuManager();
                }
            }
        }
        return instance;
    }

    private void clearType(int type) {
        MenuDao.getInstance().deleteByType(type);
        OneShotFlags.getInstance().refreshMenu();
        ToastUtils.showShort(R.string.menu_reset_complete);
    }

    /**
     * Paddings is used as a four-field record. top holds the item id, left holds the group (1
     * here), and right and bottom hold the two values from ToolbarButton.getResourceIds.
     */
    public List<Paddings> getTypeOneItems() {
        List<Integer> ids = getTypeOneIds();
        List<Paddings> list = new ArrayList<>();
        for (Integer id : ids) {
            int[] icons = ToolbarButton.getResourceIds(id);
            Paddings p = new Paddings();
            p.setTop(id);
            p.setLeft(1);
            p.setRight(icons[0]);
            p.setBottom(icons[1]);
            list.add(p);
        }
        return list;
    }

    /**
     * Uses the same layout with group 2 and the two values from MenuItemView.getIconAndTitleRes.
     */
    public List<Paddings> getTypeTwoItems() {
        List<Integer> ids = getTypeTwoIds();
        List<Paddings> list = new ArrayList<>();
        for (Integer id : ids) {
            int[] icons = MenuItemView.getIconAndTitleRes(id);
            Paddings p = new Paddings();
            p.setTop(id);
            p.setLeft(2);
            p.setRight(icons[0]);
            p.setBottom(icons[1]);
            list.add(p);
        }
        return list;
    }

    public List<Integer> getTypeOneIds() {
        List<Integer> ids = MenuDao.getInstance().getItemIds(1);
        // When nothing is saved, ids 1 through 5 are appended to the list the DAO returned.
        if(ids.size() == 0) {
            for (int i = 1; i < 6; i++) {
                ids.add(i);
            }
        }
        return ids;
    }

    public List<Integer> getTypeTwoIds() {
        List<Integer> ids = MenuDao.getInstance().getItemIds(2);
        if(ids.size() == 0) {
            int[] arrays;
            // The reader and book-downloader flavors share one array. Other flavors pick the mini
            // or default array depending on the three-page layout setting.
            if(AppFlavor.isReader() || AppFlavor.isBookDownloader()) {
                arrays = ResourceUtils.getIntegerArray(R.array.quick_menu_text_reader);
            }
            else {
                boolean threePages = LayoutSettings.getInstance().isThreePage();
                arrays = ResourceUtils.getIntegerArray(threePages ? R.array.quick_menu_mini : R.array.quick_menu_default);
            }
            // Exactly the first 30 entries are copied. Each default array must therefore hold at
            // least 30 values, or this throws ArrayIndexOutOfBoundsException.
            for (int j = 0; j < 30; j++) {
                ids.add(arrays[j]);
            }
        }
        return ids;
    }

    public void resetTypeOne() {
        clearType(1);
    }

    public void resetTypeTwo() {
        clearType(2);
    }
}
