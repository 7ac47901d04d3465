/*
 * List adapter for WebAppEntry records that uses the shared item_file row layout. Title,
 * description, name and script are each formatted with strings resolved once in the constructor,
 * and an empty name or description falls back to a default. Row colours follow night mode and the
 * entry's enabled flag. The more icon reports clicks with the row position to the listener passed
 * to the constructor.
 */
package cn.zalnevik.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import cn.zalnevik.R;
import cn.zalnevik.model.prefs.AppState;
import cn.zalnevik.util.ResourceUtils;
import cn.zalnevik.webapp.model.WebAppEntry;

/**
 * Class WebappListAdapter
 * 继承BaseAdapter
 */
public class WebappListAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Used by reference. setItems swaps it and asks the list view to rebind.
     */
    private List<WebAppEntry> items;
    private LayoutInflater inflater;
    private String nameFormat;
    private String urlFormat;
    private String authorFormat;
    private String dateFormat;
    private OnItemClickListener clickListener;
    /**
     * Shown when an entry's name is null or empty.
     */
    private String defaultAuthor;
    /**
     * Shown when an entry's description is null or empty.
     */
    private String defaultUrl;

    /**
     * The listener is fixed here, as there is no setter for it.
     */
    public WebappListAdapter(Context context, List<WebAppEntry> items, OnItemClickListener listener) {
        this.nameFormat = ResourceUtils.getString2(R.string.name_with_place_holder);
        this.urlFormat = ResourceUtils.getString2(R.string.url_with_place_holder);
        this.authorFormat = ResourceUtils.getString2(R.string.size_with_place_holder);
        this.dateFormat = ResourceUtils.getString2(R.string.last_update_with_place_holder);
        this.defaultAuthor = ResourceUtils.getString2(R.string.title_default_script_user);
        this.defaultUrl = ResourceUtils.getString2(R.string.hint_place_holder);


        this.items = items;
        inflater = LayoutInflater.from(context);

        this.clickListener = listener;
    }

    public void setItems(List<WebAppEntry> items) {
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
        if (view == null) {
            holder = new ViewHolder();
            // Shares its row layout with HistoryAdapter, but the text_type view is never looked up
            // or changed here.
            view = inflater.inflate(R.layout.item_file, null);
            holder.titleView = (TextView) view.findViewById(R.id.title_bookmark);
            holder.urlView = (TextView) view.findViewById(R.id.text_url);
            holder.authorView = (TextView) view.findViewById(R.id.text_author);
            holder.dateView = (TextView) view.findViewById(R.id.text_date);
            holder.iconView = (ImageView) view.findViewById(R.id.icon_image);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        WebAppEntry entity = items.get(position);
        //条目的pattern,设置给titleView
        holder.titleView.setText(String.format(nameFormat, entity.pattern));
        //条目的description,设置给urlView
        holder.urlView.setText(String.format(urlFormat,
                TextUtils.isEmpty(entity.description) ? this.defaultUrl : entity.description));
        //条目的name,设置给authorView
        holder.authorView.setText(String.format(authorFormat,
                TextUtils.isEmpty(entity.name) ? defaultAuthor : entity.name));
        //条目的script,格式化后设置给dateView
        holder.dateView.setText(String.format(dateFormat, entity.script));
        // Night mode uses medium_grey for every row. In day mode, enabled entries get grey_90 and
        // disabled ones grey_30. The colour then goes to every text and to the icon.
        int currColor = ResourceUtils.getColor(AppState.isNightMode() ? R.color.medium_grey : (entity.enabled ? R.color.grey_90 : R.color.grey_30));
        holder.urlView.setTextColor(currColor);
        holder.dateView.setTextColor(currColor);
        holder.authorView.setTextColor(currColor);

        holder.titleView.setTextColor(currColor);
        holder.iconView.setColorFilter(currColor);

        //设置iconView的图片资源
        holder.iconView.setImageResource(R.drawable.bt_more);
        //给holder的iconView设置点击监听事件
        holder.iconView.setOnClickListener(this);
        // Set on every bind so that a recycled icon reports the row it currently shows.
        holder.iconView.setTag(position);

        return view;
    }

    @Override
    public void onClick(View v) {
        // Unboxes the Integer position stored on the icon in getView.
        clickListener.onItemClick(v, (int) v.getTag());
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int pos);
    }

    //内部类ViewHolder
    public class ViewHolder {
        TextView titleView;
        TextView urlView;
        TextView authorView;
        TextView dateView;
        ImageView iconView;
    }

}
