/*
 * Shows a reorderable list of Paddings entries used as menu rows: getRight supplies the title's
 * string resource and getBottom the icon's image resource. Entries whose right value is zero are
 * collapsed, and so is the entry at selectedIndex. moveItem and setSelectedIndex change only the
 * in-memory list and the view. saveItems clears the selection, stores the list through MenuDao and
 * marks the change in OneShotFlags.
 */
package cn.zalnevik.browser.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.browser.manager.OneShotFlags;
import cn.zalnevik.dao.MenuDao;
import cn.zalnevik.model.Paddings;
import cn.zalnevik.model.prefs.AppState;
import cn.zalnevik.util.ResourceUtils;

import java.util.List;

public class ThemeAdapter extends BaseAdapter {

    /**
     * -1 means nothing is selected. moveItem sets it to the destination, so the moved row stays
     * collapsed until saveItems or setSelectedIndex resets it.
     */
    private int selectedIndex = -1;
    private LayoutInflater inflater;
    private List<Paddings> items;

    public ThemeAdapter(Context context, List<Paddings> items) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    public Paddings getItemAt(int position) {
        return items.get(position);
    }

    public void saveItems() {
        selectedIndex = -1;
        notifyDataSetChanged();
        MenuDao.getInstance().saveMenu(items);
        OneShotFlags.getInstance().markMenuChanged();
    }

    /**
     * Inserts before removing, so the removal index shifts with direction. With [A,B,C,D], moving
     * 0 to 2 inserts A at 3, giving [A,B,C,A,D], then removes index 0, leaving [B,C,A,D]. Equal
     * indices only change the selection.
     */
    public void moveItem(int from, int to) {
        if (from < to) {
            items.add(to + 1, getItemAt(from));
            items.remove(from);
        } else if (from > to) {
            items.add(to, getItemAt(from));
            items.remove(from + 1);
        }
        this.selectedIndex = to;
        notifyDataSetChanged();
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(2131492920, null);
            holder.container = (LinearLayout) convertView.findViewById(R.id.item_browser_menu_container);
            holder.titleView = (TextView) convertView.findViewById(R.id.item_browser_menu_title);
            holder.iconView = (ImageView) convertView.findViewById(R.id.item_browser_menu_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // GONE, unlike INVISIBLE, gives the row no space at all.
        if (position != selectedIndex && items.get(position).getRight() != 0) {
            holder.container.setVisibility(View.VISIBLE);
            holder.titleView.setText(items.get(position).getRight());
            holder.iconView.setImageResource(items.get(position).getBottom());

            // The color is read from AppState on each bind, so a night-mode change shows after the
            // next refresh.
            int color = ResourceUtils.getColorForMode(AppState.isNightMode());
            holder.titleView.setTextColor(color);
            // The same color tints the icon through a color filter, so the icon and title match.
            holder.iconView.setColorFilter(color);
        } else {
            holder.container.setVisibility(View.GONE);
        }

        return convertView;
    }

    public class ViewHolder {

        LinearLayout container;
        TextView titleView;
        ImageView iconView;

    }

}
