/*
 * Binds a list of Chapter records to download rows, each showing a save-location title, a status
 * and a URL through string-resource formats. getView reuses row views through a ViewHolder kept in
 * the row tag, maps the chapter's index value to a status label, and wires the action text to this
 * adapter. Clicks on the action go unchanged to the OnItemClickListener given at construction,
 * with the row position left in the view's tag so the listener can find the chapter.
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
import cn.zalnevik.model.Chapter;
import cn.zalnevik.util.ResourceUtils;

import java.util.List;

public class DownloadAdapter extends BaseAdapter implements View.OnClickListener{
    /**
     * Format and label strings are read from resources once, when the adapter is created; each
     * format gets a single string argument in getView.
     */
    private String mTitleFormat = ResourceUtils.getString2(R.string.fmt_title_save_dir);
    private String mUrlFormat = ResourceUtils.getString2(R.string.fmt_title_url);
    private String mStatusFormat = ResourceUtils.getString2(R.string.fmt_title_status);
    private String mUntitledName = ResourceUtils.getString2(R.string.name_name);
    private String mNoUrlText = ResourceUtils.getString2(R.string.txt_no_url);
    private String mFailedStatus = ResourceUtils.getString2(R.string.txt_failed);
    private String mPausedStatus = ResourceUtils.getString2(R.string.txt_paused);
    private String mPendingStatus = ResourceUtils.getString2(R.string.txt_download_pending);
    private String mCanceledStatus = ResourceUtils.getString2(R.string.txt_download_canceled);
    private String mRunningStatus = ResourceUtils.getString2(R.string.txt_download_running);
    private String mCompletedStatus = ResourceUtils.getString2(R.string.txt_download_completed);

    private List<Chapter> items;
    private LayoutInflater inflater;
    private OnItemClickListener listener;

    /**
     * The list is held by reference, so later changes to it show once the caller notifies the
     * adapter; the listener is called on every action click, so it must not be null.
     */
    public DownloadAdapter(Context context, List<Chapter> items, OnItemClickListener listener){
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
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
            // Inflating with a null parent ignores the root layout parameters of item_download;
            // the holder is stored as the tag so later reuse skips the findViewById lookups.
            convertView = inflater.inflate(R.layout.item_download, null);
            viewHolder.titleView = (TextView)convertView.findViewById(R.id.tv_title);
            viewHolder.statusView = (TextView)convertView.findViewById(R.id.tv_status);
            viewHolder.urlView = (TextView)convertView.findViewById(R.id.tv_url);
            viewHolder.actionView = (TextView)convertView.findViewById(R.id.tv_action);

            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder)convertView.getTag();
        }
        Chapter item = items.get(position);
        String name = item.getTitle();
        // The chapter's index field carries the download state here: for example -2 gives the
        // canceled label, 2 and 3 both give running, and an unlisted value such as 0 or 6 gives an
        // empty status.
        int status = item.getIndex();
        String url = item.getUrl();

        String statusText;
        switch (status){
            case -2:
                statusText = mCanceledStatus;
                break;
            case -1:
                statusText = mPendingStatus;
                break;
            case 2:
                statusText = mRunningStatus;
                break;
            case 3:
                statusText = mRunningStatus;
                break;
            case 4:
                statusText = mCompletedStatus;
                break;
            case 5:
                statusText = mFailedStatus;
                break;
            case 7:
                statusText = mPausedStatus;
                break;
            default:
                statusText = "";
                break;
        }

        // An empty or null title falls back to the untitled name, and an empty URL to the no-URL
        // text, before going through the formats.
        viewHolder.titleView.setText(String.format(mTitleFormat, TextUtils.isEmpty(name)?
                mUntitledName:name));
        viewHolder.statusView.setText(String.format(mStatusFormat, statusText));
        viewHolder.urlView.setText(String.format(mUrlFormat, TextUtils.isEmpty(url)?
                mNoUrlText:url));
        viewHolder.actionView.setOnClickListener(this);
        // The position tag is rewritten on every bind because a recycled row may have held a
        // different position.
        viewHolder.actionView.setTag(position);

        return convertView;
    }

    @Override
    public void onClick(View v) {
        listener.click(v);
    }

    public interface OnItemClickListener{
        void click(View view);
    }

    public class ViewHolder{
        TextView titleView;
        TextView urlView;
        TextView statusView;
        TextView actionView;
    }
}
