/*
 * Shows read-progress entries as history rows with a type label, a position counter, a formatted
 * value and three tappable icons. getStatusText classifies the chapter name as document, video or
 * audio, and getView builds the displayed title from the same name's extension, using the redirect
 * check both to swap in fixed text and to gray out the remove icon. All three icons send clicks to
 * one OnItemActionListener, which reads the row position from each icon's tag; setItems replaces
 * the backing list and refreshes the list.
 */
package cn.zalnevik.browser.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zalnevik.browser.R;
import cn.zalnevik.model.ReadProgress;
import cn.zalnevik.model.prefs.AppState;
import cn.zalnevik.util.FileTypeUtils;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.ResourceUtils;
import cn.zalnevik.util.UrlUtils2;

import java.util.List;

public class HistoryAdapter2 extends BaseAdapter implements View.OnClickListener{
    private String emptyTitle = ResourceUtils.getString2(R.string.txt_no_title);
    private String untitledText = ResourceUtils.getString2(R.string.txt_untitled);
    private List<ReadProgress> items;
    private LayoutInflater inflater;
    private OnItemActionListener listener;

    /**
     * Redirect URLs count as video even without a video extension; the audio check runs only when
     * neither redirect nor video matched, and anything else is labelled a document.
     */
    private String getStatusText(String url){
        int id = R.string.txt_document;
        if (UrlUtils2.isRedirectUrl(url) || FileTypeUtils.isVideo(url))
            id = R.string.txt_video;
        else if (FileTypeUtils.isAudio(url))
            id = R.string.txt_audio;
        return ResourceUtils.getString2(id);
    }

    public HistoryAdapter2(Context context, List<ReadProgress> items, OnItemActionListener listener){
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    /**
     * Swaps the list reference and calls notifyDataSetChanged so the list view rebinds its rows
     * against the new data.
     */
    public void setItems(List<ReadProgress> items){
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
        if (convertView == null){
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_read_history, null);
            viewHolder.titleView = (TextView)convertView.findViewById(R.id.tv_history_title);
            viewHolder.pageView = (TextView)convertView.findViewById(R.id.tv_pages);
            viewHolder.timeView = (TextView)convertView.findViewById(R.id.tv_time);
            viewHolder.iconView = (ImageView)convertView.findViewById(R.id.iv);
            viewHolder.removeView = (ImageView)convertView.findViewById(R.id.iv_remove);
            viewHolder.openView = (ImageView)convertView.findViewById(R.id.iv_open);

            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder)convertView.getTag();
        }

        ReadProgress progress = items.get(position);
        String chapterTitle = progress.getChapterName();
        // The title is the extension of the chapter name, not the name itself; a redirect name
        // shows the no-title text, and a name with no extension shows the untitled text.
        String extension = FileTypeUtils.getExtension(chapterTitle);
        boolean redirectDoc = UrlUtils2.isRedirectUrl(chapterTitle);
        if (redirectDoc)
            extension = emptyTitle;
        else if (TextUtils.isEmpty(extension))
            extension = untitledText;
        // The counter is one-based against the current list size, so the third of five entries
        // reads as the type label followed by 3/5.
        String pageInfo = String.format("%s %d/%d", getStatusText(chapterTitle),
                position + 1, items.size());

        viewHolder.titleView.setText(extension);
        viewHolder.pageView.setText(pageInfo);
        // The saved reading position is shown through the size formatter.
        viewHolder.timeView.setText(FileUtils.formatSize(progress.getPosition()));

        int color = ResourceUtils.getColorForMode(AppState.isNightMode());
        viewHolder.iconView.setColorFilter(color);
        viewHolder.removeView.setColorFilter(color);
        viewHolder.openView.setColorFilter(color);

        // This second filter replaces the one set just above, tinting the remove icon gray for
        // redirect entries while the other icons keep the mode color.
        viewHolder.removeView.setColorFilter(redirectDoc? ResourceUtils.getColor(R.color.textGray) : color);

        viewHolder.iconView.setOnClickListener(this);
        viewHolder.iconView.setTag(position);
        // For redirect entries this bind clears the remove listener, but the tag is still
        // updated.
        viewHolder.removeView.setOnClickListener(redirectDoc ? null : this);
        viewHolder.removeView.setTag(position);
        viewHolder.openView.setOnClickListener(this);
        viewHolder.openView.setTag(position);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        listener.onItemClick2(v);
    }

    public class ViewHolder{
        TextView titleView;
        TextView pageView;
        TextView timeView;
        ImageView iconView;
        ImageView removeView;
        ImageView openView;
    }

    public interface OnItemActionListener{
        void onItemClick2(View view);
    }
}
