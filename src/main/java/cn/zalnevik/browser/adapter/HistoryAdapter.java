/*
 * Binds a list of PageRecord entries to recycled list rows. Each row shows the record's url, or a
 * fallback string when the url is null or empty, and a formatted title whose raw value is first
 * mapped through the caller's nameLookup table. It also shows a formatted line built from the
 * record's directory, and a clickable action view tagged with its row position. Clicks on that
 * action view go through onClick to the ItemClickListener set by setListener, which can read the
 * position back from the view's tag.
 */
package cn.zalnevik.browser.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.browser.model.PageRecord;
import cn.zalnevik.util.ResourceUtils;

import java.util.HashMap;
import java.util.List;

public class HistoryAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Set by setListener; it must be non-null before any action view is clicked, since onClick
     * calls it without a check.
     */
    private ItemClickListener listener;
    private List<PageRecord> items;
    private LayoutInflater inflater;
    /**
     * Maps a record's title to the text to display; a title missing from the map is shown as it
     * is.
     */
    private HashMap<String, String> nameLookup;

    public HistoryAdapter(Context context, List<PageRecord> data, HashMap<String, String> nameLookup) {
        inflater = LayoutInflater.from(context);
        items = data;
        this.nameLookup = nameLookup;
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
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
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when no recycled view is offered. Its child views are looked up
        // once and kept in a ViewHolder stored as the row's tag, so recycled rows skip
        // findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(2131492912, null);
            holder.nameView = (TextView) convertView.findViewById(R.id.item_history_name);
            holder.titleView = (TextView) convertView.findViewById(R.id.item_history_title);
            holder.timeView = (TextView) convertView.findViewById(R.id.item_history_time);
            holder.actionView = (TextView) convertView.findViewById(R.id.item_history_action);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        PageRecord pr = items.get(position);
        String url = pr.url;
        holder.nameView.setText(TextUtils.isEmpty(url) ? emptyTitle : url);

        String title = pr.title;
        holder.titleView.setText(ResourceUtils.getFormattedString(2131755057,
                nameLookup.containsKey(title) ? nameLookup.get(title) : title));

        holder.timeView.setText(ResourceUtils.getFormattedString(2131755056, pr.directory));

        // The tag is reset on every bind because a recycled row's action view still carries the
        // position it was last bound to.
        holder.actionView.setTag(position);
        holder.actionView.setOnClickListener(this);

        return convertView;
    }

    @Override
    public void onClick(View view) {
        listener.onItemClick(view);
    }

    public interface ItemClickListener {
        void onItemClick(View v);
    }

    public class ViewHolder {

        TextView nameView;
        TextView titleView;
        TextView timeView;
        TextView actionView;

    }

    /**
     * Although declared last, this field initializer runs before the constructor body, so the
     * value is ready for the first getView.
     */
    private final String emptyTitle = ResourceUtils.getString2(2131755367);

}
