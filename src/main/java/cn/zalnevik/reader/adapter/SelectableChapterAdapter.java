/*
 * Lists chapter titles with optional check boxes and an optional 1-based number, reusing rows
 * through SelectHolder. Selection lives in a map keyed by row position that starts with every row
 * false and is rebuilt whenever the list is replaced. getView reads that map to set each box, so
 * callers change selection by editing the map returned from getSelection and then refreshing.
 */
package cn.zalnevik.reader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.reader.bean.ChapterInfo;
import cn.zalnevik.util.ResourceUtils;

import java.util.HashMap;
import java.util.List;

public class SelectableChapterAdapter extends BaseAdapter {

    private List<ChapterInfo> items;
    private LayoutInflater inflater;
    private HashMap<Integer, Boolean> selectedMap;
    private boolean checkable = false;
    private boolean showIndex = false;

    public SelectableChapterAdapter(Context context, List<ChapterInfo> items) {
        this.items = items;
        inflater = LayoutInflater.from(context);
        initSelection();
    }

    /**
     * Fills one false entry per current position, so getView can unbox the value for every row of
     * this list.
     */
    private void initSelection() {
        selectedMap = new HashMap<>();
        for (int i = 0; i < items.size(); i++) {
            selectedMap.put(i, false);
        }
    }

    /**
     * Returns the live map, not a copy; edits made by the caller show up on the next redraw.
     */
    public HashMap<Integer, Boolean> getSelection() {
        return selectedMap;
    }

    public void setItems(List<ChapterInfo> items) {
        this.items = items;
        // Selection is rebuilt for the new list, so earlier choices do not carry over to different
        // chapters.
        initSelection();
        notifyDataSetChanged();
    }

    /**
     * Neither setter refreshes the list; the change shows once the rows are bound again.
     */
    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    public void setShowIndex(boolean showIndex) {
        this.showIndex = showIndex;
    }

    public boolean isCheckable() {
        return checkable;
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
        SelectHolder holder;
        if (convertView == null) {
            holder = new SelectHolder();
            convertView = inflater.inflate(R.layout.item_chapter_select, null);
            holder.titleView = (TextView) convertView.findViewById(R.id.item_title);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.item_check);
            convertView.setTag(holder);
        } else {
            holder = (SelectHolder) convertView.getTag();
        }
        String title = items.get(position).getTitle();
        if (showIndex) {
            // The number is one more than the row position, so the first row shows 1 in the
            // toc_row_template format.
            title = String.format(ResourceUtils.getString2(R.string.toc_row_template), (position + 1), title);
        }

        holder.titleView.setText(title);
        // A hidden box keeps its checked state in the map; only its visibility depends on
        // checkable.
        holder.checkBox.setVisibility(checkable ? View.VISIBLE : View.GONE);
        holder.checkBox.setChecked(selectedMap.get(position));
        return convertView;
    }

    public class SelectHolder {
        TextView titleView;
        public CheckBox checkBox;
    }
}
