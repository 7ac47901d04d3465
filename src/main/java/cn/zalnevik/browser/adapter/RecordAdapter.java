/*
 * Shows BookRecord entries as list rows with a formatted title, a formatted chapter count and a
 * delete view. The format strings and the empty-name fallback are loaded once, when each adapter
 * instance is created. Clicks on any row's delete view are forwarded to the RecordClickListener
 * given to the constructor. The view's tag holds the row position, so the listener can tell which
 * record was meant.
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
import cn.zalnevik.model.BookRecord;
import cn.zalnevik.util.ResourceUtils;

import java.util.List;

public class RecordAdapter extends BaseAdapter implements View.OnClickListener {

    private List<BookRecord> records;
    private LayoutInflater inflater;
    private RecordClickListener listener;
    /**
     * Used with String.format; the record's name, or emptyTitle when the name is null or empty,
     * fills its placeholder.
     */
    private String titleFormat = ResourceUtils.getString2(2131755097);
    private String countFormat = ResourceUtils.getString2(2131755104);
    private String emptyTitle = ResourceUtils.getString2(2131755098);

    public RecordAdapter(Context context, List<BookRecord> records, RecordClickListener listener) {
        this.records = records;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    /**
     * Replaces the list reference rather than copying it; notifyDataSetChanged then makes the list
     * rebind every visible row.
     */
    public void setRecords(List<BookRecord> records) {
        this.records = records;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(2131492953, null);
            holder.titleView = (TextView) convertView.findViewById(R.id.item_bookrecord_title);
            holder.countView = (TextView) convertView.findViewById(R.id.item_bookrecord_count);
            holder.deleteView = (TextView) convertView.findViewById(R.id.item_bookrecord_delete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        BookRecord br = records.get(position);
        String name = br.getName();
        // The count is the number of entries in the record's chapter map, e.g. a map with 12 keys
        // is shown as 12 through countFormat.
        int count = br.getChapters().size();

        holder.titleView.setText(String.format(titleFormat, TextUtils.isEmpty(name) ? emptyTitle : name));
        holder.countView.setText(String.format(countFormat, count));

        holder.deleteView.setOnClickListener(this);
        // Each bind stores the current position, because recycled rows keep the tag from their
        // previous position.
        holder.deleteView.setTag(position);

        return convertView;
    }

    @Override
    public void onClick(View view) {
        listener.click(view);
    }

    public interface RecordClickListener {
        void click(View item);
    }

    public class ViewHolder {

        TextView titleView;
        TextView countView;
        TextView deleteView;

    }

}
