/*
 * Adapter over parallel arrays of titles, optional icons and boolean flags. Each title is shown
 * with an icon and, optionally, a checkbox. The count and getItem come from titles, so icons and
 * tags, when used, must cover every title position. The flags set both the checked state and,
 * through ResourceUtils.getBackgroundColor, the title colour.
 */
package cn.zalnevik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.util.ResourceUtils;

/**
 * Class ImageTextCheckAdapter
 * 继承BaseAdapter
 */
public class ImageTextCheckAdapter extends BaseAdapter {

    private int[] icons;
    private String[] titles;
    /**
     * Read by position. It is used for the checkbox when showCb is true, and for the title colour
     * when not null.
     */
    private boolean tags[];
    private boolean showCb;
    private LayoutInflater inflater;

    //参数列表如下,初始化图标、标题、选择状态、复选框
    public ImageTextCheckAdapter(Context context, int[] ics, String[] tls, boolean[] tag, boolean cb) {
        titles = tls;
        icons = ics;
        tags = tag;
        showCb = cb;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the title string at that position.
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_banish, null);
            holder.iconView = (ImageView) view.findViewById(2131296430);
            holder.titleView = (TextView) view.findViewById(R.id.text_title);
            holder.checkBox = (CheckBox) view.findViewById(R.id.check_box);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        ViewHolder viewHolder = holder;

        viewHolder.titleView.setText(titles[position]);
        // When icons is null, the icon view keeps whatever visibility and image it already has.
        if (icons != null) {
            viewHolder.iconView.setVisibility(View.VISIBLE);
            viewHolder.iconView.setImageResource(icons[position]);
        }
        // The checkbox is only ever made visible here. With showCb false, it keeps the visibility
        // the layout gives it.
        if (showCb) {
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            viewHolder.checkBox.setChecked(tags[position]);
        }
        // The title colour follows this row's flag.
        if (tags != null) {
            viewHolder.titleView.setTextColor(ResourceUtils.getBackgroundColor(tags[position]));
        }

        return view;
    }


    //内部类ViewHolder
    public class ViewHolder {
        ImageView iconView;
        TextView titleView;
        CheckBox checkBox;
    }

}
