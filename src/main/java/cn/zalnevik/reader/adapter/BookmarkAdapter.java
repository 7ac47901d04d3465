/*
 * Lists BookRecord rows with a title, a detail line and an on/off status label, reusing row views
 * through RowHolder tags. Each status label stores its row position as its tag and sends clicks
 * through this adapter to the ClickCallback, which can read the row from the tag.
 */
package cn.zalnevik.reader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.reader.bean.BookRecord;
import cn.zalnevik.util.DateUtils;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.ResourceUtils;

import java.util.List;

public class BookmarkAdapter extends BaseAdapter implements View.OnClickListener {

    private String offText;
    private String onText;
    private List<BookRecord> items;
    private LayoutInflater inflater;
    private ClickCallback clickCallback;

    public interface ClickCallback {
        void click(View view);
    }

    public BookmarkAdapter(Context context, List<BookRecord> items, ClickCallback callback) {
        // Both labels are resolved once here instead of on every getView call.
        offText = ResourceUtils.getString2(R.string.off);
        onText = ResourceUtils.getString2(R.string.on);
        this.items = items;
        inflater = LayoutInflater.from(context);
        clickCallback = callback;
    }

    /**
     * Replaces the whole list and redraws; the adapter keeps the given list object rather than a
     * copy.
     */
    public void setItems(List<BookRecord> items) {
        this.items = items;
        notifyDataSetChanged();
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
        RowHolder holder;
        if (convertView == null) {
            holder = new RowHolder();
            // Only a new row is inflated and looked up; a recycled row reuses the holder stored in
            // its tag.
            convertView = inflater.inflate(R.layout.item_bookmark, null);
            holder.titleView = (TextView) convertView.findViewById(R.id.bookmark_title);
            holder.detailView = (TextView) convertView.findViewById(R.id.item_detail);
            holder.statusView = (TextView) convertView.findViewById(R.id.item_status);
            convertView.setTag(holder);
        } else {
            holder = (RowHolder) convertView.getTag();
        }
        BookRecord book = items.get(position);
        holder.titleView.setText(book.getBookId());
        // The detail line joins FileUtils.formatSize of getOffset and DateUtils.formatDate of
        // getTotalSize with " | ".
        String size = FileUtils.formatSize(book.getOffset());
        String date = DateUtils.formatDate(book.getTotalSize());
        holder.detailView.setText(size + " | " + date);
        String status = book.isSelected() ? onText : offText;
        holder.statusView.setText(status);
        // The tag is reset on each bind because a recycled view may have shown another position
        // before.
        holder.statusView.setOnClickListener(this);
        holder.statusView.setTag(position);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        clickCallback.click(v);
    }

    public class RowHolder {
        TextView titleView;
        TextView detailView;
        TextView statusView;
    }
}
