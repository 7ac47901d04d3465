/*
 * Runs resumable downloads split across threads. AppEventHub is a lazily created singleton holding
 * the DownloadDbHelper set by register, and its getProgress, saveProgress and saveRange only
 * forward to that store. A DownloadTask is set up through chained setters. start launches a worker
 * that finds the total size, reads the saved positions, starts one DownloadThread per unfinished
 * segment, joins them and folds their states into FINISH, FAIL or PAUSE. A main-thread ticker
 * reports progress, and a headless DownloadFragment ties pausing and resuming to the host
 * Activity.
 */
package cn.zalnevik.download;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.zalnevik.download.db.DownloadDbHelper;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 多线程断点续传下载：进度记录交给注册的 DownloadDbHelper，每个任务按线程数分段交给 DownloadThread
 */
public class AppEventHub {
    private static AppEventHub instance;
    private DownloadDbHelper store;

    public static synchronized AppEventHub getInstance() {
        if (instance == null) {
            instance = new AppEventHub();
        }
        return instance;
    }

    /**
     * 注册进度记录，创建任务之前调用
     */
    public static void register(DownloadDbHelper helper) {
        // Replaces any earlier store; tasks look it up on each call, so tasks that already exist
        // use the new one.
        getInstance().store = helper;
    }

    public static DownloadTask createTask(Context context) {
        // The URL is left null here; the store records and the fragment tag are keyed by it, so
        // setUrl comes before start.
        DownloadTask task = new DownloadTask(null);
        task.context = context;
        return task;
    }

    public long getProgress(String url, int threadId, long defaultPosition) {
        return store.getProgress(url, threadId, defaultPosition);
    }

    public void saveProgress(String url, int threadId, long position) {
        store.saveProgress(url, threadId, position);
    }

    public void saveRange(String url, int threadId, long start, long end) {
        store.saveRange(url, threadId, start, end);
    }

    /**
     * 一个下载任务。回调都在主线程执行
     */
    public static class DownloadTask implements DownloadThread.Listener, DownloadFragment.Listener {
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Guarded by its own monitor, so stopThreads can interrupt segments while download is
         * still filling the list.
         */
        private final List<DownloadThread> threads = new ArrayList<>();
        /**
         * Holds the saved offset plus the bytes received in this run, and segment threads add to
         * it.
         */
        private final AtomicLong downloaded = new AtomicLong();
        private final Map<String, String> headers = new HashMap<>();
        private Context context;
        private String url, saveDir, fileName;
        private int threadCount = 1;
        private long interval = 1000, totalSize;
        private TaskListener listener;
        /**
         * stoppedByHost marks a pause caused by the host stopping; resumePending asks finish to
         * restart once the old worker has ended.
         */
        private boolean autoStart, stoppedByHost, resumePending;
        /**
         * Volatile because the worker, the segment callbacks and the main thread all read it.
         */
        private volatile TaskState state = TaskState.PAUSE;
        /**
         * Non-null while a download pass is running; finish clears it.
         */
        private Thread worker;

        public DownloadTask(String url) {
            this.url = url;
        }

        public DownloadTask setUrl(String url) {
            this.url = url;
            return this;
        }

        public DownloadTask setSaveDir(String saveDir) {
            this.saveDir = saveDir;
            return this;
        }

        public DownloadTask setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public DownloadTask setThreadCount(int threadCount) {
            // Values below 1 become 1, so 0 gives a single segment.
            this.threadCount = Math.max(1, threadCount);
            return this;
        }

        /**
         * 进度回调的间隔（毫秒）
         */
        public DownloadTask setInterval(long interval) {
            this.interval = interval;
            return this;
        }

        public DownloadTask setListener(TaskListener listener) {
            this.listener = listener;
            return this;
        }

        public DownloadTask setHeader(String key, String value) {
            headers.put(key, value);
            return this;
        }

        /**
         * 为 true 时任务建好后（主线程空闲时）自动开始，宿主页面停止时暂停的任务在页面回来后自动继续
         */
        public DownloadTask setAutoStart(boolean autoStart) {
            this.autoStart = autoStart;
            // Posted rather than run now, so setters chained after this one still apply first; the
            // task starts only if it is still paused by then.
            if (autoStart) handler.post(() -> {
                if (state == TaskState.PAUSE) start();
            });
            return this;
        }

        /**
         * 立即以已保存的进度回调一次（0 到 1）
         */
        public DownloadTask setProgressCallback(ValueCallback2<Float> callback) {
            // Called once, at once, on the caller's thread; later progress does not reach this
            // callback.
            callback.accept(getProgress());
            return this;
        }

        public TaskState getState() {
            return state;
        }

        public long getTotalSize() {
            // Until the worker has fetched the size, the size stored for the URL is used, where 0
            // means unknown.
            return totalSize > 0 ? totalSize : records().getSize(url);
        }

        public long getDownloadedSize() {
            // While running, the live counter is used; otherwise the count is rebuilt from the
            // store.
            return state == TaskState.START ? downloaded.get() : readSaved(getTotalSize()).getPosition();
        }

        public float getProgress() {
            long size = getTotalSize();
            if (state == TaskState.FINISH) return 1f;
            // FINISH always reports 1, even after the URL's records are removed; an unknown size
            // reports 0.
            return size > 0 ? (float) getDownloadedSize() / size : 0f;
        }

        public synchronized void start() {
            if (state == TaskState.START) return;
            // 暂停后各段还没停下时，等它们停下再继续
            if (worker != null) {
                resumePending = true;
                return;
            }
            state = TaskState.START;
            attachToHost();
            post(() -> listener.onStart());
            worker = new Thread(this::download);
            worker.start();
            // The ticker is removed before it is posted again, so repeated starts never leave two
            // tickers running.
            handler.removeCallbacks(ticker);
            handler.postDelayed(ticker, interval);
        }

        public void resume() {
            start();
        }

        public void pause() {
            resumePending = false;
            // Only a running task becomes PAUSE, while FAIL or FINISH stay as they are; the
            // worker's finish call later reports the pause.
            if (state == TaskState.START) state = TaskState.PAUSE;
            stopThreads();
        }

        /**
         * 停止并删除断点记录；未完成时连同未下完的文件一起删除
         */
        public void delete() {
            // Taken before the state changes to DELETE, which makes finish skip its callbacks.
            final boolean unfinished = state != TaskState.FINISH;
            state = TaskState.DELETE;
            stopThreads();
            new Thread(() -> {
                // Waits for the worker, so records are not removed while segments still write
                // progress; a finished file is kept and only a partial one is deleted.
                waitFor(worker);
                records().remove(url);
                if (unfinished && saveDir != null) new File(getFile()).delete();
                post(() -> listener.onDelete());
            }).start();
        }

        private String getFile() {
            return saveDir + File.separator + fileName;
        }

        private DownloadDbHelper records() {
            return getInstance().store;
        }

        private void post(Runnable r) {
            // Callbacks are dropped when no listener is set.
            if (listener != null) handler.post(r);
        }

        /**
         * Runs on the main thread every interval ms while the task is START, reporting bytes done
         * and the fraction, so 2,500,000 of 10,000,000 gives 0.25. It stops rescheduling once the
         * state leaves START.
         */
        private final Runnable ticker = new Runnable() {
            @Override
            public void run() {
                if (state != TaskState.START) return;
                long size = totalSize;
                if (size > 0) {
                    long done = downloaded.get();
                    post(() -> listener.onProgress(done, (float) done / size));
                }
                handler.postDelayed(this, interval);
            }
        };

        private void stopThreads() {
            synchronized (threads) {
                for (DownloadThread thread : threads) {
                    thread.interrupt();
                }
            }
        }

        /**
         * 保存的进度：每段已下到的位置减去该段的起点；complete 表示每段都已下完
         */
        private Progress readSaved(long size) {
            // Starts as complete only when the size is known; with no size the loop does not run.
            Progress progress = new Progress(size > 0, 0);
            long block = size / threadCount;
            for (int i = 0; i < threadCount && size > 0; i++) {
                long from = i * block;
                long to = i == threadCount - 1 ? size - 1 : from + block - 1;
                long at = getInstance().getProgress(url, i, from);
                progress.setPosition(progress.getPosition() + at - from);
                if (at <= to) progress.setComplete(false);
            }
            return progress;
        }

        /**
         * 工作线程：取得总长度，按线程分段下载，等待各段结束后报告结果
         */
        private void download() {
            try {
                long size = records().getSize(url);
                // The size is fetched from the network only while the task is still running, then
                // stored so later runs and getTotalSize reuse it.
                if (size <= 0 && state == TaskState.START) {
                    size = fetchSize();
                    records().saveSize(url, size);
                }
                totalSize = size;
                Progress saved = readSaved(size);
                downloaded.set(saved.getPosition());
                post(() -> listener.onReady(state == TaskState.START));
                long block = size / threadCount;
                synchronized (threads) {
                    threads.clear();
                    // Stops starting segments once the task leaves START, for example when it is
                    // paused during setup.
                    for (int i = 0; i < threadCount && state == TaskState.START; i++) {
                        long from = i * block;
                        long to = i == threadCount - 1 ? size - 1 : from + block - 1;
                        // A segment whose stored position is past its end is done and gets no
                        // thread.
                        if (getInstance().getProgress(url, i, from) > to) continue;
                        DownloadThread thread = new DownloadThread(url, saveDir, i, from, to, headers, this);
                        thread.setFileName(fileName);
                        threads.add(thread);
                        thread.start();
                    }
                }
                for (DownloadThread thread : threads) {
                    thread.join();
                }
                // Starts from the task's own state; any segment failure gives FAIL, otherwise any
                // paused segment gives PAUSE, and START survives only when neither happens.
                TaskState result = state;
                for (DownloadThread thread : threads) {
                    if (thread.getTaskState() == TaskState.FAIL) result = TaskState.FAIL;
                    else if (thread.getTaskState() == TaskState.PAUSE && result != TaskState.FAIL) result = TaskState.PAUSE;
                }
                finish(result);
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, including a failed size lookup or an interrupted join, ends as
                // FAIL.
                finish(TaskState.FAIL);
            }
        }

        private synchronized void finish(TaskState result) {
            synchronized (this) {
                // Clearing worker first lets a replayed start create a new worker.
                worker = null;
            }
            // A deleted task gets only onDelete, which delete posts itself.
            if (state == TaskState.DELETE) return;
            if (result == TaskState.START) {
                // 所有分段都已完成
                records().remove(url);
                state = TaskState.FINISH;
                post(() -> listener.onFinish(new File(getFile())));
            } else if (result == TaskState.FAIL) {
                state = TaskState.FAIL;
                post(() -> listener.onFail());
            } else {
                state = TaskState.PAUSE;
                // Passes false when the host stopping caused the pause.
                post(() -> listener.onPause(!stoppedByHost));
                if (resumePending) {
                    resumePending = false;
                    handler.post(this::start);
                }
            }
        }

        private long fetchSize() throws Exception {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10 * 1000);
            for (Map.Entry<String, String> en : headers.entrySet()) {
                conn.setRequestProperty(en.getKey(), en.getValue());
            }
            // Asks for an unencoded body, so the length is the file's byte count.
            conn.setRequestProperty("Accept-Encoding", "identity");
            int code;
            long size;
            try {
                code = conn.getResponseCode();
                size = conn.getContentLengthLong();
            } finally {
                conn.disconnect();
            }
            // Both 200 and 206 are accepted; a missing length (-1) or zero is an error, since
            // segments need a known size.
            if ((code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) || size <= 0) {
                throw new DownloadException("HTTP " + code + ", length " + size);
            }
            return size;
        }

        private static void waitFor(Thread thread) {
            try {
                if (thread != null) thread.join();
            } catch (InterruptedException ignored) {
            }
        }

        /**
         * 以无界面的 DownloadFragment 跟随宿主页面的停止、恢复和销毁
         */
        private void attachToHost() {
            // Only an Activity context gets lifecycle tracking.
            if (!(context instanceof Activity)) return;
            FragmentManager fm = ((Activity) context).getFragmentManager();
            String tag = "download:" + url;
            // The tag is per URL, so starting the same download again adds no second fragment.
            if (fm.findFragmentByTag(tag) == null) {
                DownloadFragment fragment = DownloadFragment.newInstance(url);
                fragment.setListener(this);
                fm.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
            }
        }

        @Override
        public void onStopped() {
            // Only a running task is paused here, so onResumed never undoes a pause the user made.
            if (state == TaskState.START) {
                stoppedByHost = true;
                pause();
            }
        }

        @Override
        public void onResumed() {
            // Resumes only what the host paused, and only for auto-start tasks.
            if (stoppedByHost && autoStart) {
                stoppedByHost = false;
                resume();
            }
        }

        @Override
        public void onDestroyed() {
            // Destruction pauses without marking the pause as host-driven, so it is never resumed
            // automatically.
            stoppedByHost = false;
            pause();
        }

        /* DownloadThread.Listener：进度按读到的块累加，结果由工作线程在各段结束后汇总 */
        @Override
        public void onStart() {
        }

        @Override
        public void onProgress(long length) {
            // Called from segment threads; the atomic add keeps concurrent counts exact.
            downloaded.addAndGet(length);
        }

        @Override
        public void onFail() {
        }

        @Override
        public void onFinish(long currentFileLength) {
        }
    }
}
