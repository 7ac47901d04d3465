/*
 * Renders tab groups in the window switcher as rows with a favicon, the current page's title and a
 * close button. getView highlights the row whose position equals selectedIndex and reads title and
 * favicon from the WebView at the group's current page position. setSelectedIndex does not notify,
 * so a new highlight shows only on the next rebind. The close button stores its row position as a
 * tag, and onClick passes it to the BrowserHost's closeWindow.
 */
package cn.zalnevik.browser.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zalnevik.browser.R;
import cn.zalnevik.browser.listener.BrowserHost;
import cn.zalnevik.browser.model.TabGroup;
import cn.zalnevik.model.prefs.AppState;
import cn.zalnevik.util.ResourceUtils;

import java.util.List;

public class TabListAdapter extends BaseAdapter implements View.OnClickListener{
    private boolean checkable = false;
    /**
     * Defaults to 0, so the first row is highlighted until setSelectedIndex is called.
     */
    private int selectedIndex;
    private List<TabGroup> items;
    private LayoutInflater inflater;
    private BrowserHost listener;

    public TabListAdapter(Context context, List<TabGroup> items, BrowserHost listener) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    public void setSelectedIndex(int index){
        selectedIndex = index;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null){
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_window_tab, null);
            viewHolder.iconView = (ImageView) convertView.findViewById(R.id.iv_tab);
            viewHolder.titleView = ( TextView) convertView.findViewById(R.id.tv_tab_title);
            viewHolder.actionView = (ImageView)convertView.findViewById(R.id.iv_delete);

            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        TabGroup tab = items.get(position);
        int color = ResourceUtils.getColorForMode(AppState.isNightMode());
        // The selected row uses the accent color; the others use the day or night text color.
        viewHolder.titleView.setTextColor(position == selectedIndex ?
                ResourceUtils.getColor(R.color.colorAccent) : color);
        // A position of -1 clears the title, shows the default icon and leaves the action without
        // a listener.
        if (tab.getPosition() != -1) {
            // The page at the group's current position is cast to WebView, so that position must
            // be a valid index into getPages.
            WebView view = (WebView) tab.getPages().get(tab.getPosition());
            viewHolder.titleView.setText(view.getTitle());
            Bitmap icon = view.getFavicon();
            // With a favicon the color filter is cleared so the bitmap keeps its own colors;
            // without one the default tab icon is tinted with the mode color.
            if (icon != null) {
                viewHolder.iconView.setImageBitmap(icon);
                viewHolder.iconView.clearColorFilter();
            } else {
                viewHolder.iconView.setImageResource(R.drawable.ic_tab);
                viewHolder.iconView.setColorFilter(color);
            }
            viewHolder.actionView.setColorFilter(color);
            viewHolder.actionView.setTag(position);
            viewHolder.actionView.setOnClickListener(this);
        } else {
            viewHolder.titleView.setText(null);
            viewHolder.iconView.setImageResource(R.drawable.ic_tab);
            viewHolder.iconView.setColorFilter(color);
            viewHolder.actionView.setTag(null);
            viewHolder.actionView.setOnClickListener(null);
        }

        return convertView;
    }

    @Override
    public void onClick(View v) {
        // The tag is set together with the listener, so a click through this adapter arrives with
        // an int position to close.
        final int index = (int)v.getTag();
        listener.closeWindow(index);
    }

    public class ViewHolder{
        ImageView iconView;
        TextView titleView;
        ImageView actionView;
    }
}
