/*
 * Binds Bookmark items to suggestion rows for SuggestView: each row shows the book title, and its
 * icons and title color depend on whether getChapterIndex() is 0. Tapping a row's action icon
 * passes that bookmark's getChapterName() to the SuggestListener, with the row position kept in
 * the icon's tag. Rows are recycled through a SuggestViewHolder stored as the view's tag.
 */
package cn.zalnevik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.model.Bookmark;
import cn.zalnevik.util.ResourceUtils;
import cn.zalnevik.view.SuggestView;

import java.util.List;

/**
 * 联想列表适配器 SuggestView使用
 *
 */

public class SuggestAdapter extends BaseAdapter implements View.OnClickListener {

    private LayoutInflater inflater;
    private List<Bookmark> items;
    /**
     * Receives onSubmitted calls from action-icon taps, so it must be set before any tap.
     */
    private SuggestView.SuggestListener listener;

    public void setListener(SuggestView.SuggestListener listener) {
        this.listener = listener;
    }

    public SuggestAdapter(Context context, List<Bookmark> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    public void setData(List<Bookmark> items) {
        // The given list is kept as is and the rows are redrawn.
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
        SuggestViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new SuggestViewHolder();
            convertView = inflater.inflate(R.layout.item_suggest, null);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.img_icon);
            viewHolder.container = (LinearLayout) convertView.findViewById(R.id.layout_container);
            viewHolder.title = (TextView) convertView.findViewById(R.id.tv_title);
            viewHolder.subtitle = (TextView) convertView.findViewById(R.id.tv_subtitle);
            viewHolder.actionIcon = (ImageView) convertView.findViewById(R.id.img_action);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (SuggestViewHolder) convertView.getTag();
        }
        Bookmark bookmark = items.get(position);
        viewHolder.title.setText(bookmark.getBookTitle());
        // Chapter index 0 selects ic_search_selected and getBackgroundColor(true); any other index
        // selects ic_search and getBackgroundColor(false).
        boolean isDark = (bookmark.getChapterIndex() == 0);
        int iconRes = isDark ? R.drawable.ic_search_selected : R.drawable.ic_search;
        viewHolder.icon.setImageResource(iconRes);
        // Setting the listener before the tag is harmless, since the tag is only read when the
        // icon is tapped.
        viewHolder.actionIcon.setOnClickListener(this);
        viewHolder.actionIcon.setTag(position);
        // One color tints both icons and the title text.
        int colorRes = ResourceUtils.getBackgroundColor(isDark);
        viewHolder.icon.setColorFilter(colorRes);
        viewHolder.actionIcon.setColorFilter(colorRes);
        viewHolder.title.setTextColor(colorRes);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // The tag holds the position from the last bind, which getView refreshes whenever a row is
        // reused.
        int position = (Integer) v.getTag();
        listener.onSubmitted(items.get(position).getChapterName());
    }

    public class SuggestViewHolder {

        ImageView icon;
        LinearLayout container;
        TextView title, subtitle;
        ImageView actionIcon;

    }

}
