/*
 * Shows one m3u8 (HLS) download in the list and drives an M3u8Downloader for it. For a completed
 * item, bindData shows the saved file's size and date. Otherwise it calls initData, which creates
 * the downloader once, with a ProgressListener that reports speed, segment count, errors,
 * completion and cancellation into the row's views. The menu button starts the download through
 * onHide, stops it through onDismiss, or opens a menu once the item is complete; completion is
 * saved through TaskDao.
 */
package cn.zalnevik.meta.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import cn.zalnevik.dao.TaskDao;
import cn.zalnevik.download2.M3u8Downloader;
import cn.zalnevik.hls.callback.ProgressListener;
import cn.zalnevik.hls.format.FileSizeFormatter;
import cn.zalnevik.meta.prefs.ReaderPrefs;
import cn.zalnevik.reader.R;
import cn.zalnevik.util.DateUtils;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.IntentUtils;
import cn.zalnevik.util.ResourceUtils;
import cn.zalnevik.view.OptionsPopup;

import java.io.File;

public class SpeedItemView extends MetaItemView implements View.OnClickListener,
        View.OnLongClickListener {

    /**
     * Created once by initData; null before that.
     */
    private M3u8Downloader task;
    /**
     * Byte count at the previous onBytesRead call; the speed is the difference from it.
     */
    private long lastSpeedBytes = 0;

    public SpeedItemView(Context context, ReaderPrefs item, ItemCallback callback) {
        super(context, item, callback);
    }

    @Override
    public void initListeners() {
        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A complete item gets the menu. Otherwise a running download is stopped and a
                // stopped one is started. task must already exist, which bindData ensures for
                // incomplete items.
                if (item.isComplete()) {
                    showPauseMenu(v);
                } else if (task.isRunning()) {
                    // 开始下载
                    onDismiss();
                } else {
                    onHide();
                }
            }
        });
        this.setOnLongClickListener(this);
    }

    @Override
    public void bindData() {
        titleView.setText(item.getName());
        boolean complete = item.isComplete();
        menuButton.setImageResource(complete ? R.drawable.item_menu : R.drawable.item_start);
        if (complete) {
            String filePath = item.getDir() + "/" + item.getName();
            File cacheFile = new File(filePath);
            String dateStr = DateUtils.formatDate(item.getDate());
            String tagStr = cacheFile.exists() ? FileUtils.formatSize(cacheFile.length()) :
                    ResourceUtils.getString2(R.string.deleted);
            infoView.setText(tagStr + " | " + dateStr);
        } else {
            initData();
        }
    }

    public void initData() {
        if (task == null) {
            ProgressListener listener = new ProgressListener() {
                @Override
                public void onStart() {
                    tagView.setText(R.string.meta_running);
                    menuButton.setImageResource(R.drawable.item_pause);
                }

                @Override
                public void onBytesRead(final long speedBytes) {
                    // Only a growing count updates the text; otherwise lastSpeedBytes keeps its
                    // old value. The text is posted to the UI thread, which requires an Activity
                    // context.
                    if (speedBytes - lastSpeedBytes > 0) {
                        // 进度更新，实时显示速度
                        final String speedText = FileSizeFormatter.getInstance().format(speedBytes - lastSpeedBytes) + "/s";
                        lastSpeedBytes = speedBytes;
                        Activity activity = (Activity) getContext();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tagView.setText(speedText);
                            }
                        });
                    }
                }

                @Override
                public void onSegmentProgress(long totalSize, int tsCount, int stepCount) {
                    infoView.setText(stepCount + "/" + tsCount);
                    // Example: 30 of 120 segments gives 30 * 100 / 120 = 25. tsCount must be above
                    // zero for the division.
                    progressBar.setProgress(stepCount * 100 / tsCount);
                }

                @Override
                public void onError(Throwable e) {
                    tagView.setText(R.string.meta_error);
                    // After an error the item is neither complete nor running, so the menu
                    // button's next press starts it again.
                    menuButton.setImageResource(R.drawable.item_more);
                }

                @Override
                public void onComplete() {
                    item.setComplete(true);
                    TaskDao.getInstance().saveTask(item);
                    tagView.setText(R.string.meta_finish);
                    menuButton.setImageResource(R.drawable.item_menu);
                    progressBar.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onCancel() {
                    tagView.setText(R.string.meta_abort);
                    menuButton.setImageResource(R.drawable.item_start);
                }
            };
            this.task = new M3u8Downloader();
            // Always three threads, whatever the item's thread count. Files go under the item's
            // dir with the item's name as the playlist name.
            task.setThreadCount(3);
            task.setRootDir(item.getDir());
            task.setUrl(item.getUrl());
            task.setPlaylistName(item.getName());
            task.setListener(listener);
            progressBar.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onHide() {
        // initData makes sure a downloader exists before it is started.
        initData();
        task.start2();
        tagView.setText(R.string.meta_running);
        menuButton.setImageResource(R.drawable.item_pause);
    }

    @Override
    public void onDismiss() {
        if (task != null) {
            // The tag changes at once; onCancel may later set the same text again.
            task.cancel();
            tagView.setText(R.string.meta_abort);
            menuButton.setImageResource(R.drawable.item_start);
        }
    }

    @Override
    public void deleteRecord() {
        // Only the stored record is removed; no files are touched here.
        TaskDao.getInstance().deleteByKey(item.getUrl());
    }

    @Override
    public void onClick(View v) {
        if (!item.isComplete()) {
        }
    }

    @Override
    public boolean onLongClick(View v) {
        showFinishMenu(v);
        // Returning false leaves the long press unconsumed, so onClick also runs on release; it
        // has no effect for this row.
        return false;
    }

    private void showFinishMenu(View anchor) {
        OptionsPopup popup = new OptionsPopup(getContext());
        popup.setLabelsRes(R.array.stage_menu_array2);
        popup.setOptionListener(new OptionsPopup.OptionListener() {
            @Override
            public void onItemSelected(int position) {
                switch (position) {
                    case 0:
                        IntentUtils.copyToClipboard(SpeedItemView.this.item.getUrl());
                        break;
                    case 1:
                        SpeedItemView.this.showDeleteDialog();
                        break;
                }
            }
        });
        popup.showAtScreenCenter(anchor);
    }

    private void showPauseMenu(View v) {
        OptionsPopup popup = new OptionsPopup(this.getContext());
        popup.setLabelsRes(R.array.stage_menu_array);
        popup.setOptionListener(new OptionsPopup.OptionListener() {
            @Override
            public void onItemSelected(int position) {
                // Position 1 copies the URL. Position 2 downloads again: it drops the record,
                // saves the item as incomplete and starts through onHide. Position 4 asks to
                // delete; 0 and 3 do nothing.
                switch (position) {
                    case 1:
                        IntentUtils.copyToClipboard(SpeedItemView.this.item.getUrl());
                        break;
                    case 2:
                        SpeedItemView.this.deleteRecord();
                        SpeedItemView.this.item.setComplete(false);
                        TaskDao.getInstance().saveTask(SpeedItemView.this.item);
                        SpeedItemView.this.onHide();
                        break;
                    case 4:
                        SpeedItemView.this.showDeleteDialog();
                        break;
                }
            }
        });
        popup.showAtScreenCenter(v);
    }
}
