/*
 * List adapter for cached resource entries. Each row shows a formatted name, URL and size, a type
 * icon and a more button. The size is measured from the cached file the first time a row is shown
 * and written back into the entry, so later binds reuse it. Row colours follow night mode and the
 * entry's enabled flag. A click on the more button reports the view and its row position to the
 * listener given to the constructor.
 */
package cn.zalnevik.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.model.prefs.AppState;
import cn.zalnevik.util.CachePaths;
import cn.zalnevik.util.FileTypeUtils;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.ResourceUtils;
import cn.zalnevik.webapp.model.ResourceEntry;

import java.io.File;
import java.util.List;

/**
 * Class FileAdapter
 * 继承BaseAdapter,实现View.OnClickListener
 */
public class FileAdapter extends BaseAdapter implements View.OnClickListener {

    private List<ResourceEntry> items;
    private OnItemClickListener clickListener;
    //三个格式字符串
    private String nameFormat;
    private String sizeFormat;
    private String urlFormat;
    /**
     * Used in the name line when an entry's name is null or empty.
     */
    private String defaultTitle;
    private LayoutInflater inflater;

    /**
     * The format strings are resolved once here rather than on every bind.
     */
    public FileAdapter(Context context, List<ResourceEntry> items, OnItemClickListener listener) {
        this.nameFormat = ResourceUtils.getString2(2131755555);
        this.urlFormat = ResourceUtils.getString2(2131755556);
        this.sizeFormat = ResourceUtils.getString2(2131755554);
        this.defaultTitle = ResourceUtils.getString2(R.string.hint_place_holder);

        inflater = LayoutInflater.from(context);
        this.items = items;

        this.clickListener = listener;
    }

    /**
     * Stores the given list by reference and asks the list view to rebind.
     */
    public void setItems(List<ResourceEntry> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    //重写getView函数
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            //初始化组件
            holder = new ViewHolder();
            //加载条目布局
            view = inflater.inflate(2131493018, null);
            holder.nameView = (TextView) view.findViewById(2131296637);
            holder.pathView = (TextView) view.findViewById(2131296648);
            holder.sizeView = (TextView) view.findViewById(2131296641);
            holder.iconView = (ImageView) view.findViewById(2131296640);
            holder.menuView = (ImageView) view.findViewById(R.id.icon_more);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        ResourceEntry entity = items.get(i);
        //条目的name,设置给nameView
        holder.nameView.setText(String.format(nameFormat, TextUtils.isEmpty(entity.name) ? defaultTitle : entity.name));
        //条目的url,设置给pathView
        holder.pathView.setText(String.format(urlFormat, entity.url));

        //大小未知时读取缓存文件的长度,文件不存在时记为-3
        if (entity.fileId == -1L) {
            // fileId holds the entry's size here: -1 marks it as not measured yet. It is replaced
            // with the cached file's length, or with -3 when the file is missing. Because the
            // result is stored in the entry, this file check does not run again for it.
            File cacheFile = new File(CachePaths.cachePathFor(entity.url));
            entity.fileId = cacheFile.exists() ? cacheFile.length() : -3L;
        }
        // formatSize receives the stored value, including -3 for a missing file.
        holder.sizeView.setText(String.format(sizeFormat, FileUtils.formatSize(entity.fileId)));

        // Night mode uses medium_grey for every row. In day mode, enabled entries get grey_90 and
        // disabled ones grey_30. The same colour goes to all three texts and to the icons.
        int currColor = ResourceUtils.getColor(AppState.isNightMode() ? R.color.medium_grey : (entity.enabled ? R.color.grey_90 : R.color.grey_30));
        holder.nameView.setTextColor(currColor);
        holder.pathView.setTextColor(currColor);
        holder.sizeView.setTextColor(currColor);

        //设置holder的iconView的显示内容
        if (FileTypeUtils.isImage(entity.url)) {
            Uri uri = Uri.parse("file://" + CachePaths.cachePathFor(entity.url));
            holder.iconView.setImageURI(uri);
            holder.iconView.clearColorFilter();
        } else {
            // The order of checks picks the icon: JavaScript, then CSS, then text, otherwise
            // unknown. For example, a URL matching both isJavaScript and isText gets the
            // JavaScript icon.
            int resId = FileTypeUtils.isJavaScript(entity.url) ? R.drawable.resource_javascript :
                    FileTypeUtils.isCss(entity.url) ? R.drawable.resource_css :
                            FileTypeUtils.isText(entity.url) ? R.drawable.resource_text :
                                    FileTypeUtils.isCss(entity.url) ? R.drawable.resource_css : R.drawable.resource_unknown;
            holder.iconView.setImageResource(resId);
            holder.iconView.setColorFilter(currColor);
        }

        holder.menuView.setColorFilter(currColor);
        //设置holder的menuView的显示内容,并且添加点击事件监听
        holder.menuView.setImageResource(R.drawable.bt_more);
        // Listener and position tag are set on every bind, so a recycled view reports the row it
        // currently shows.
        holder.menuView.setOnClickListener(this);
        holder.menuView.setTag(i);

        //返回行视图
        return view;
    }

    @Override
    public void onClick(View view) {
        // The Integer tag set in getView is unboxed to the row position.
        clickListener.onItemClick(view, (int) view.getTag());
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    //内部类ViewHolder
    public class ViewHolder {
        TextView pathView;
        TextView nameView;
        TextView sizeView;
        ImageView iconView;
        ImageView menuView;
    }

}
