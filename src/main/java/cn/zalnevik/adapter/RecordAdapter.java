/*
 * Adapts a list of CacheKey to two-line rows showing url as the title and name as the subtitle,
 * each with a remove control. Taps on that control go to the registered OnRecordClickListener,
 * which reads the row position from the control's tag. Rows are recycled, with their views kept in
 * a RecordViewHolder stored as the row's tag.
 */
package cn.zalnevik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.model.CacheKey;

import java.util.List;

/**
 * 带删除按钮的两行列表适配器
 *
 */

public class RecordAdapter extends BaseAdapter implements View.OnClickListener {

    private LayoutInflater inflater;
    private List<CacheKey> items;
    private OnRecordClickListener listener;

    public RecordAdapter(Context context, List<CacheKey> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    public void setListener(OnRecordClickListener listener) {
        this.listener = listener;
    }

    public void setItems(List<CacheKey> items) {
        // Keeps the given list itself, not a copy, and redraws.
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
        // The position serves as the id, so ids shift when rows are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecordViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new RecordViewHolder();
            convertView = inflater.inflate(R.layout.item_separated_twice, null);
            viewHolder.title = (TextView) convertView.findViewById(R.id.tv_item_title);
            viewHolder.subtitle = (TextView) convertView.findViewById(R.id.tv_item_subtitle);
            viewHolder.removeButton = (TextView) convertView.findViewById(R.id.tv_remove);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (RecordViewHolder) convertView.getTag();
        }
        CacheKey key = items.get(position);
        viewHolder.title.setText(key.url);
        viewHolder.subtitle.setText(key.name);
        // Reset on every bind, because a recycled row may have shown another position.
        viewHolder.removeButton.setTag(position);
        viewHolder.removeButton.setOnClickListener(this);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // setListener must have been called before any remove tap, since listener is called
        // directly.
        listener.onRemoveClick(v);
    }

    public class RecordViewHolder {
        TextView title, subtitle, removeButton;
    }

    public interface OnRecordClickListener {
        void onRemoveClick(View v);
    }

}
