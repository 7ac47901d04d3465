/*
 * Shows one plain file download in the list and drives an AppEventHub.DownloadTask for it. For a
 * completed item, bindData shows the saved file's size and date. Otherwise it calls initData,
 * which creates the task once and hooks a TaskListener and a progress callback that update the
 * tag, info text, menu icon and progress bar. The menu button and clicks move the task between
 * running and paused according to its TaskState: onHide resumes and onDismiss pauses. Completion
 * is saved through TaskDao, so the next bind shows the finished layout.
 */
package cn.zalnevik.meta.view;

import android.content.Context;
import android.view.View;

import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.dao.TaskDao;
import cn.zalnevik.download.AppEventHub;
import cn.zalnevik.download.TaskListener;
import cn.zalnevik.download.TaskState;
import cn.zalnevik.download.ValueCallback2;
import cn.zalnevik.meta.prefs.ReaderPrefs;
import cn.zalnevik.reader.R;
import cn.zalnevik.util.DateUtils;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.IntentUtils;
import cn.zalnevik.util.ResourceUtils;
import cn.zalnevik.view.OptionsPopup;

import java.io.File;

public class DownloadItemView extends MetaItemView implements View.OnClickListener,
        View.OnLongClickListener {

    /**
     * Null until initData creates it; deleteRecord clears it again.
     */
    private AppEventHub.DownloadTask task;
    /**
     * lastBytes holds the downloaded size at the previous progress report and is used for the
     * speed. totalSize is read once in initData.
     */
    private long lastBytes, totalSize;

    public DownloadItemView(Context context, ReaderPrefs item,
                            ItemCallback callback) {
        super(context, item, callback);
    }

    @Override
    public void initListeners() {
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A completed item always gets the menu. Otherwise the state decides: FINISH shows
                // the menu, START pauses, and any other state resumes. This requires task to be
                // set, which bindData ensures for incomplete items through initData.
                if (item.isComplete()) {
                    showPauseMenu(v);
                } else {
                    TaskState state = task.getState();
                    if (state == TaskState.FINISH) {
                        // 结束下载
                        showPauseMenu(v);
                    } else if (state == TaskState.START) {
                        // 开始下载
                        DownloadItemView.this.onDismiss();
                    } else {
                        DownloadItemView.this.onHide();
                    }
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
            // Looks for the file under the item's dir and name. If it is missing, the deleted text
            // replaces the size.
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
            TaskListener listener = new TaskListener() {
                @Override
                public void onStart() {
                    tagView.setText(R.string.meta_running);
                    menuButton.setImageResource(R.drawable.item_pause);
                }

                @Override
                public void onProgress(long downloadSize, float destSize) {
                    // 进度更新，实时显示速度
                    tagView.setText(FileUtils.formatSize(downloadSize - lastBytes) + "/s");
                    lastBytes = downloadSize;
                    infoView.setText(FileUtils.formatSize(downloadSize) + " / " + FileUtils.formatSize(totalSize));
                    // destSize is a fraction; 0.42 becomes 42 on the 0 to 100 bar.
                    progressBar.setProgress((int) (destSize * 100));
                }

                @Override
                public void onFinish(File file) {
                    // Saved before the view changes, so the finished state survives a rebind.
                    item.setComplete(true);
                    TaskDao.getInstance().saveTask(item);
                    tagView.setText(R.string.meta_finish);
                    menuButton.setImageResource(R.drawable.item_menu);
                    progressBar.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onReady(boolean start) {

                }

                @Override
                public void onPause(boolean byHandle) {
                    tagView.setText(R.string.meta_abort);
                    menuButton.setImageResource(R.drawable.item_start);
                }

                @Override
                public void onFail() {
                    tagView.setText(R.string.meta_error);
                    menuButton.setImageResource(R.drawable.item_start);
                }

                @Override
                public void onDelete() {
                }
            };
            // The file is saved under the shared download directory with the item's name, using
            // the item's thread count. Progress is reported every 1000 ms.
            task = AppEventHub
                    .createTask(context)
                    .setUrl(item.getUrl())
                    .setSaveDir(StoragePaths.downloadDir)
                    .setFileName(item.getName())
                    .setThreadCount(item.getThreadCount())
                    .setInterval(1000)
                    .setListener(listener);
            task.setHeader("test", "test")
                    .setAutoStart(true);
            task.setProgressCallback(new ValueCallback2<Float>() {
                @Override
                public void accept(Float aFloat) {
                    // Exactly 1.0 shows the finished look. Any value between 0 and 1 shows the
                    // paused look and the percentage. Zero or less changes nothing.
                    if (aFloat == 1.0f) {
                        tagView.setText(R.string.meta_finish);
                        menuButton.setImageResource(R.drawable.item_menu);
                        progressBar.setVisibility(INVISIBLE);
                    } else if (aFloat > 0) {
                        // 进度更新
                        tagView.setText(R.string.meta_abort);
                        menuButton.setImageResource(R.drawable.item_start);
                        progressBar.setProgress((int) (aFloat * 100));
                    }
                }
            });
            float progress = task.getProgress();
            totalSize = task.getTotalSize();
            long downloadSize = task.getDownloadedSize();
            // Starting from the saved size keeps the first speed reading from covering the whole
            // file.
            lastBytes = downloadSize;
            progressBar.setVisibility(VISIBLE);
            if (progress != 1.0f) {
                progressBar.setVisibility(VISIBLE);
            }
            infoView.setText(FileUtils.formatSize(downloadSize) + " / " + FileUtils.formatSize(totalSize));
        }
    }

    @Override
    public void onHide() {
        // initData runs first so a task exists even if none was built on bind.
        initData();
        task.resume();
        tagView.setText(R.string.meta_running);
        menuButton.setImageResource(R.drawable.item_pause);
    }

    @Override
    public void onDismiss() {
        // Only a created task can be paused; without one the row stays as it is.
        if (task != null) {
            task.pause();
            tagView.setText(R.string.meta_abort);
            menuButton.setImageResource(R.drawable.item_start);
        }
    }

    @Override
    public void deleteRecord() {
        // The record is removed first. When no task exists, one is built from the URL alone so it
        // can be started and then deleted.
        TaskDao.getInstance().deleteByKey(item.getUrl());
        if (task == null) {
            task = new AppEventHub.DownloadTask(item.getUrl());
        }
        task.start();
        task.delete();
        // A later start (download again) builds a task of its own again.
        task = null;
    }

    @Override
    public void onClick(View v) {
        // Acts only for an unfinished item with a task. FINISH shows the menu, START pauses, PAUSE
        // resumes; other states do nothing here, unlike the menu button.
        if (!item.isComplete() && task != null) {
            TaskState state = task.getState();
            if (state == TaskState.FINISH) {
                // 结束下载
                showPauseMenu(v);
            } else if (state == TaskState.START) {
                // 开始下载
                this.onDismiss();
            } else if (state == TaskState.PAUSE) {
                // 暂停下载
                this.onHide();
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        showFinishMenu(v);
        return true;
    }

    private void showFinishMenu(View anchor) {
        // Position 0 copies the URL and 1 asks to delete; other positions do nothing.
        OptionsPopup popup = new OptionsPopup(context);
        popup.setLabelsRes(R.array.stage_menu_array2);
        popup.setOptionListener(new OptionsPopup.OptionListener() {
            @Override
            public void onItemSelected(int position) {
                switch (position) {
                    case 0:
                        IntentUtils.copyToClipboard(DownloadItemView.this.item.getUrl());
                        break;
                    case 1:
                        DownloadItemView.this.showDeleteDialog();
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
                // Position 1 copies the URL. Position 2 downloads again: it drops the record and
                // task, saves the item as incomplete, then onHide builds a fresh task and resumes
                // it. Position 4 asks to delete; 0 and 3 do nothing.
                switch (position) {
                    case 1:
                        IntentUtils.copyToClipboard(DownloadItemView.this.item.getUrl());
                        break;
                    case 2:
                        DownloadItemView.this.deleteRecord();
                        DownloadItemView.this.item.setComplete(false);
                        TaskDao.getInstance().saveTask(DownloadItemView.this.item);
                        DownloadItemView.this.onHide();
                        break;
                    case 4:
                        DownloadItemView.this.showDeleteDialog();
                        break;
                }
            }
        });
        popup.showAtScreenCenter(v);
    }

}
