/*
 * Fixed list adapter over parallel arrays of titles, icon resources and flags. The row count comes
 * from titles, so tags, and icons when given, must be at least as long.
 * ResourceUtils.getColorByFlags picks each row's colour from its flag and the tint setting. That
 * colour is applied to the title, and also to the icon when showIcon is on.
 */
package cn.zalnevik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.util.ResourceUtils;

/**
 * Class CheckableIconListAdapter
 * 继承BaseAdapter
 */
public class CheckableIconListAdapter extends BaseAdapter {

    private int[] icons;
    private String[] titles;
    /**
     * Indexed by position and read for every row, so it cannot be null.
     */
    private boolean tags[];
    private boolean showIcon;
    private boolean tinted;
    private LayoutInflater inflater;

    //该构造函数不是默认的,而是在CheckableIconListAdapter对象创建时需要传入一些参数
    public CheckableIconListAdapter(Context context, int[] icons, String[] titles,
                                    boolean[] tags, boolean icon, boolean tint) {
        this.icons = icons;
        this.titles = titles;
        this.tags = tags;
        this.showIcon = icon;
        this.tinted = tint;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    /**
     * Returns the position itself, not the title.
     */
    @Override
    public Object getItem(int position) {
        return position;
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
            view = inflater.inflate(R.layout.item_icon, null);
            holder.iconView = (ImageView) view.findViewById(R.id.image_icon);
            holder.titleView = (TextView) view.findViewById(2131296613);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // One colour per row, derived from that row's flag and the adapter-wide tinted setting.
        int i = ResourceUtils.getColorByFlags(tags[position], tinted);
        // When icons is null, the icon view's visibility and image are left as they are.
        if (icons != null) {
            holder.iconView.setVisibility(View.VISIBLE);
            holder.iconView.setImageResource(icons[position]);
            if (showIcon) {
                holder.iconView.setColorFilter(i);
            }
        }
        holder.titleView.setText(titles[position]);
        holder.titleView.setTextColor(i);

        return view;
    }


    //内部类ViewHolder
    public class ViewHolder {
        ImageView iconView;
        TextView titleView;
    }

}
