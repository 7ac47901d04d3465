/*
 * List adapter for HistoryItem groups. Each row shows a display name, a formatted record count and
 * a menu view whose click is forwarded to the registered listener. Names are swapped for labels
 * from an optional map supplied through setLabelMap. Each row's position is stored as its menu
 * view's tag, so the listener can read the position from the view it receives.
 */
package cn.zalnevik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import cn.zalnevik.R;
import cn.zalnevik.model.HistoryItem;
import cn.zalnevik.util.ResourceUtils;

/**
 * Class CategoryAdapter
 * 继承BaseAdapter
 */
public class CategoryAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * May stay null. getView then shows the raw names.
     */
    private HashMap<String, String> labelMap;
    private List<HistoryItem> items;
    private LayoutInflater inflater;
    /**
     * Has to be set before any menu click, because onClick calls it directly.
     */
    private OnItemClickListener itemClickListener;

    public CategoryAdapter(Context context, List<HistoryItem> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    public void setItemClickListener(OnItemClickListener clickListener) {
        this.itemClickListener = clickListener;
    }

    //设置名称到显示标签的映射
    public void setLabelMap(HashMap<String, String> _labels) {
        labelMap = _labels;
    }

    /**
     * Stores the given list by reference and asks the list view to rebind.
     */
    public void setItems(List<HistoryItem> items) {
        this.items = items;
        this.notifyDataSetChanged();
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
        // A recycled row already carries its holder in its tag, so only new rows are inflated and
        // looked up.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_category, null);
            holder.titleView = (TextView) view.findViewById(2131296710);
            holder.countView = (TextView) view.findViewById(R.id.text_count);
            holder.menuView = (TextView) view.findViewById(R.id.text_menu);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        HistoryItem item = items.get(position);
        String name = item.name;
        // Example: with the map {"a" -> "Apple"}, name "a" shows Apple and name "b" shows b. With
        // no map, both show their own names.
        holder.titleView.setText((labelMap != null && labelMap.containsKey(name)) ?
                labelMap.get(name) : name);
        holder.countView.setText(ResourceUtils.getFormattedString(R.string.record_count, item.count));

        // Tag and listener are set on every bind, so a recycled view reports its current position
        // rather than an earlier one.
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
        TextView titleView;
        TextView countView;
        TextView menuView;
    }

}
