/*
 * Lists chapter titles for the chapter drawer, reusing row views through ItemHolder. Each title is
 * coloured by state: the chapter whose getPosition equals currentIndex gets one colour, loaded and
 * unloaded chapters get separate day colours, and at night both share the night white colour.
 */
package cn.zalnevik.reader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.model.prefs.AppState;
import cn.zalnevik.reader.bean.ChapterInfo;
import cn.zalnevik.util.ResourceUtils;

import java.util.List;

public class ChapterListAdapter extends BaseAdapter {

    private List<ChapterInfo> items;
    private Context context;
    private LayoutInflater inflater;
    private int currentIndex;

    public ChapterListAdapter(Context context, List<ChapterInfo> items) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Does not call notifyDataSetChanged, so the highlight moves only when the list next redraws
     * its rows.
     */
    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public void setItems(List<ChapterInfo> items) {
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
        ItemHolder holder;
        if (convertView == null) {
            holder = new ItemHolder();
            convertView = inflater.inflate(R.layout.item_chapter, null);
            holder.titleView = (TextView) convertView.findViewById(R.id.item_text);
            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }
        ChapterInfo chapter = items.get(position);
        holder.titleView.setText(chapter.getTitle());
        int colorResId;
        // Compared with the chapter's own position value, not the row index. The current chapter
        // keeps the same grey in day and night mode.
        if (chapter.getPosition() == currentIndex) {
            colorResId = R.color.color_gray_a;
        } else if (chapter.isLoaded()) {
            colorResId = AppState.isNightMode() ? R.color.color_white_night: R.color.color_grayish_teal;
        } else {
            colorResId = AppState.isNightMode() ? R.color.color_white_night: R.color.color_gray_2;
        }
        holder.titleView.setTextColor(ResourceUtils.getColor(colorResId));
        return convertView;
    }

    public class ItemHolder {
        TextView titleView;
    }
}
