/*
 * List adapter for UrlRule entries. It fills five text fields through format strings resolved once
 * in the constructor, and adds a more icon whose clicks go to the listener along with the row
 * position. Type labels come from getTypeLabel and are memoised per type value. setItems goes
 * through the overridden notifyDataSetChanged. Colours follow night mode and each rule's enabled
 * flag.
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

import java.util.HashMap;
import java.util.List;

import cn.zalnevik.R;
import cn.zalnevik.model.prefs.AppState;
import cn.zalnevik.util.ResourceUtils;
import cn.zalnevik.webapp.model.UrlRule;

/**
 * Class HistoryAdapter
 * 继承BaseAdapter
 */
public class HistoryAdapter extends BaseAdapter implements View.OnClickListener {

    private List<UrlRule> items;
    private LayoutInflater inflater;
    private String nameFormat;
    private String sizeFormat;
    private String timeFormat;
    private String dateFormat;
    private String typeFormat;
    /**
     * Shown when a rule's name is null or empty.
     */
    private String defaultAuthor;
    /**
     * Shown when a rule's description is null or empty.
     */
    private String defaultUrl;
    private OnItemClickListener clickListener;
    /**
     * Type labels keyed by type. notifyDataSetChanged clears this map so that a replaced list
     * rebuilds its labels.
     */
    private HashMap<Integer, String> labelCache = new HashMap<>();

    public HistoryAdapter(Context context, List<UrlRule> items, OnItemClickListener listener) {
        this.nameFormat = ResourceUtils.getString2(R.string.name_with_place_holder);
        this.sizeFormat = ResourceUtils.getString2(R.string.size_place_holder);
        this.timeFormat = ResourceUtils.getString2(R.string.size_with_place_holder);
        this.dateFormat = ResourceUtils.getString2(R.string.last_update_with_place_holder);
        this.typeFormat = ResourceUtils.getString2(R.string.type_with_place_holder);
        this.defaultAuthor = ResourceUtils.getString2(R.string.title_default_script_user);
        this.defaultUrl = ResourceUtils.getString2(R.string.hint_place_holder);


        this.items = items;
        inflater = LayoutInflater.from(context);

        this.clickListener = listener;
    }

    /**
     * Types 1 and 2 each get their own string resource. Every other value, including 0 and
     * negatives, falls back to a third one. Example: type 7 shows the same label as type 0.
     */
    private String getTypeLabel(int type) {
        int resource;
        switch (type) {
            case 1:
                resource = 2131755567;
                break;
            case 2:
                resource = 2131755563;
                break;
            default:
                resource = 2131755565;
        }
        return ResourceUtils.getString2(resource);
    }

    /**
     * Stores the given list by reference. The overridden notifyDataSetChanged then empties the
     * label cache before the rebind.
     */
    public void setItems(List<UrlRule> items) {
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
            view = inflater.inflate(R.layout.item_file, null);
            holder.titleView = (TextView) view.findViewById(R.id.title_bookmark);
            holder.urlView = (TextView) view.findViewById(R.id.text_url);
            holder.authorView = (TextView) view.findViewById(R.id.text_author);
            holder.dateView = (TextView) view.findViewById(R.id.text_date);
            holder.typeView = (TextView) view.findViewById(R.id.text_type);
            // The type view is shown once, when the row is inflated. Recycled rows keep it
            // visible.
            holder.typeView.setVisibility(View.VISIBLE);
            holder.iconView = (ImageView) view.findViewById(R.id.icon_image);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        UrlRule entity = items.get(position);
        //条目的pattern,设置给titleView
        holder.titleView.setText(String.format(nameFormat, entity.pattern));
        //条目的description,设置给urlView
        holder.urlView.setText(String.format(sizeFormat,
                TextUtils.isEmpty(entity.description) ? defaultUrl : entity.description));
        //条目的name,设置给authorView
        holder.authorView.setText(String.format(timeFormat,
                TextUtils.isEmpty(entity.name) ? this.defaultAuthor : entity.name));
        //条目的remark,设置给dateView
        holder.dateView.setText(String.format(dateFormat, entity.remark));
        //按type缓存类型标签,格式化后设置给typeView
        if (!this.labelCache.containsKey(entity.type)) {
            // Each type value is resolved once and its label is reused for every row of that
            // type.
            this.labelCache.put(entity.type, this.getTypeLabel(entity.type));
        }
        // The key is always present at this point, since it was added just above if missing.
        holder.typeView.setText(String.format(typeFormat, this.labelCache.get(entity.type)));

        // Night mode uses medium_grey for every row. In day mode, enabled rules get grey_90 and
        // disabled ones grey_30.
        int currColor = ResourceUtils.getColor(AppState.isNightMode() ? R.color.medium_grey : (entity.enabled ? R.color.grey_90 : R.color.grey_30));
        holder.titleView.setTextColor(currColor);
        holder.urlView.setTextColor(currColor);
        holder.dateView.setTextColor(currColor);
        holder.authorView.setTextColor(currColor);
        holder.typeView.setTextColor(currColor);
        holder.iconView.setColorFilter(currColor);

        //设置iconView的图片资源
        holder.iconView.setImageResource(R.drawable.bt_more);
        //给holder的iconView设置点击监听事件
        holder.iconView.setOnClickListener(this);
        // Set on every bind so that a recycled icon reports the current row.
        holder.iconView.setTag(position);

        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        // The cache is emptied before observers are told, so rows bound after the notification
        // look their labels up again.
        this.labelCache.clear();
        super.notifyDataSetChanged();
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
        TextView typeView;
        ImageView iconView;
    }

}
