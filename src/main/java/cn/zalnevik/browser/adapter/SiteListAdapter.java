/*
 * Lists WebAppInfo entries as site rows showing name, home, author, type badges and one action
 * button whose label and row colors follow the entry's enabled and update flags. getView recycles
 * rows through a ViewHolder and stores the row position on the action view; onClick reads that tag
 * back and hands the index to the OnDeleteListener. setItems replaces the list and triggers a
 * rebind.
 */
package cn.zalnevik.browser.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.zalnevik.browser.R;
import cn.zalnevik.model.prefs.AppState;
import cn.zalnevik.util.ResourceUtils;
import cn.zalnevik.webapp.model.WebAppInfo;

import java.util.List;

public class SiteListAdapter extends BaseAdapter implements View.OnClickListener {
    private String titleFormat = ResourceUtils.getString2(R.string.fmt_site_title);
    private String detailFormat = ResourceUtils.getString2(R.string.fmt_site_detail);
    private String fallbackTitle = ResourceUtils.getString2(R.string.txt_system_default);
    private String fallbackDetail = ResourceUtils.getString2(R.string.txt_no_detail);
    private List<WebAppInfo> items;
    private LayoutInflater inflater;
    private OnDeleteListener listener;

    public SiteListAdapter(Context context, List<WebAppInfo> items, OnDeleteListener listener) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    /**
     * Holds the new list by reference; the indices later passed to onDelete are positions in this
     * list.
     */
    public void setItems(List<WebAppInfo> items) {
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
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_site, null);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.urlView = (TextView) convertView.findViewById(R.id.tv_site_url);
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.tv_site_title);
            viewHolder.deleteView = (TextView) convertView.findViewById(R.id.tv_del);
            viewHolder.firstBadgeView = (TextView) convertView.findViewById(R.id.tv_mark1);
            viewHolder.secondBadgeView = (TextView) convertView.findViewById(R.id.tv_mark2);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        WebAppInfo item = items.get(position);
        viewHolder.nameView.setText(item.name);
        // Empty home or author values are replaced before formatting, so a missing home reads as
        // the no-detail text and a missing author as the system-default text.
        viewHolder.urlView.setText(String.format(detailFormat, TextUtils.isEmpty(item.home) ?
                fallbackDetail : item.home));
        viewHolder.titleView.setText(String.format(titleFormat, TextUtils.isEmpty(item.author) ?
                fallbackTitle : item.author));
        // Disabled entries offer restore; enabled entries with an update pending use the
        // site-remove resource, and the rest use the plain remove label.
        int actionId = !item.enabled ? R.string.txt_restore :
                item.updateAvailable ? R.string.fmt_site_remove : R.string.txt_remove;
        // Night mode puts one primary color on every text; in day mode enabled entries are black
        // and disabled ones gray, so a disabled site reads as dimmed.
        int color = ResourceUtils.getColor(AppState.isNightMode() ? R.color.modeTextPrimary :
                item.enabled ? R.color.textBlack : R.color.textGray);
        viewHolder.nameView.setTextColor(color);
        viewHolder.urlView.setTextColor(color);
        viewHolder.titleView.setTextColor(color);
        viewHolder.deleteView.setTextColor(color);

        // kind 3 shows both badges
        int kind = item.type;
        // Type 1 shows only the first badge, type 2 only the second, and any other value, such as
        // 0, hides both.
        boolean flag1 = kind == 1 || kind == 3;
        boolean flag2 = kind == 2 || kind == 3;
        viewHolder.firstBadgeView.setVisibility(flag1 ? View.VISIBLE : View.GONE);
        viewHolder.secondBadgeView.setVisibility(flag2 ? View.VISIBLE : View.GONE);

        // Visibility is set on each bind rather than left to whatever state the recycled row
        // carried.
        viewHolder.deleteView.setVisibility(View.VISIBLE);
        viewHolder.deleteView.setText(actionId);
        viewHolder.deleteView.setOnClickListener(this);
        viewHolder.deleteView.setTag(position);

        return convertView;
    }

    @Override
    public void onClick(View v) {
        // The tag was set as an Integer in getView, so the cast matches and the unboxed value is
        // the clicked row's position.
        listener.onDelete((Integer) v.getTag());
    }

    public interface OnDeleteListener {
        void onDelete(int index);
    }

    public class ViewHolder {
        TextView nameView;
        TextView urlView;
        TextView titleView;
        TextView deleteView;
        TextView firstBadgeView;
        TextView secondBadgeView;
    }
}
