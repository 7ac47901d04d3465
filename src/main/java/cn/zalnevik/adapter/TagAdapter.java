/*
 * List adapter for HostStorageItem rows. Each row shows a name, a source label and a count string,
 * plus a menu view whose click goes to the listener set through setItemClickListener. The label
 * map is supplied at construction and replaces source keys with display labels. The row position
 * is stored as the menu view's tag so that the listener can find the row.
 */
package cn.zalnevik.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import cn.zalnevik.R;
import cn.zalnevik.model.HostStorageItem;
import cn.zalnevik.util.ResourceUtils;

/**
 * Class TagAdapter
 * 继承BaseAdapter
 */
public class TagAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Resolved once and shown in place of a null or empty value.
     */
    private final String emptyText;
    private List<HostStorageItem> items;
    /**
     * getView calls containsKey on it for every row, so it cannot be null.
     */
    private HashMap<String, String> labelMap;
    private LayoutInflater inflater;
    /**
     * Has to be set before a menu click reaches onClick.
     */
    private OnItemClickListener itemClickListener;

    public TagAdapter(Context context, List<HostStorageItem> items, HashMap<String, String> map) {

        this.emptyText = ResourceUtils.getString2(R.string.title_no_name);

        inflater = LayoutInflater.from(context);
        this.items = items;
        this.labelMap = map;
    }

    public void setItemClickListener(OnItemClickListener clickListener) {
        this.itemClickListener = clickListener;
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
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_tag, null);
            holder.nameView = (TextView) view.findViewById(R.id.text_name);
            holder.sourceView = (TextView) view.findViewById(R.id.text_source);
            holder.dateView = (TextView) view.findViewById(2131296809);
            holder.menuView = (TextView) view.findViewById(2131296806);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        HostStorageItem item = items.get(position);
        // The name line is filled from the item's value field.
        String name = item.value;
        holder.nameView.setText(TextUtils.isEmpty(name) ? emptyText : name);

        String host = item.keyword;
        // Keys with no entry in labelMap are shown as they are.
        holder.sourceView.setText(ResourceUtils.getFormattedString(R.string.source_place_holder,
                labelMap.containsKey(host) ? labelMap.get(host) : host));
        // The host field is what fills the blocked_count format string.
        holder.dateView.setText(ResourceUtils.getFormattedString(R.string.blocked_count, item.host));

        // Tag and listener are set on every bind, so a recycled view reports its current position.
        holder.menuView.setTag(position);
        holder.menuView.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        itemClickListener.onItemClick(v);
    }

    public interface OnItemClickListener {
        public void onItemClick(View v);
    }

    //内部类ViewHolder
    public class ViewHolder {
        TextView nameView;
        TextView sourceView;
        TextView dateView;
        TextView menuView;
    }

}
