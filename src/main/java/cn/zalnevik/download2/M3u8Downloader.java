/*
 * Downloads the segments of an HLS playlist into a per-URL folder using a thread pool, then merges
 * them into one file. Progress, errors, cancellation and completion reach a ProgressListener
 * through a Handler. start2 asks M3u8Loader for the parsed playlist. Its completion starts a
 * worker thread that runs downloadSegments, shuts the pool down and polls until it ends, then
 * merges and rewrites the playlist if nothing cancelled the run. Segment tasks share
 * downloadedBytes, completedCount and estimatedSize under the instance lock, while a Timer reports
 * the byte total each second. setRootDir must come before setUrl and setPlaylistName, because both
 * build paths from rootDir when they are called.
 */
package cn.zalnevik.download2;

import android.os.Handler;
import android.os.Message;

import cn.zalnevik.hls.callback.CompleteListener;
import cn.zalnevik.hls.callback.M3u8Playlist;
import cn.zalnevik.hls.callback.ProgressListener;
import cn.zalnevik.hls.callback.TsSegment;
import cn.zalnevik.hls.format.M3u8Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class M3u8Downloader {

    private String url;
    private String rootDir;
    /**
     * Folder for segment files: rootDir, "/", then the URL's hashCode. setUrl sets it, and it is
     * deleted after a merge when deleteAfterDelay is true.
     */
    private String saveDir;
    /**
     * Holds the local path given through setPlaylistName, not a remote URL; its last path part
     * names the merged file written into saveDir.
     */
    private String baseUrl;
    /**
     * Set in the loader's onStart and cleared by cancel or after the merge. start2 ignores calls
     * while it is true, and a false value once the pool ends skips the merge.
     */
    private boolean running;
    /**
     * Total bytes read across all segment tasks; the timer samples it once a second.
     */
    private long downloadedBytes;
    private int urlHash;
    /**
     * Size of the pool built by the next downloadSegments call; changing it later does not resize
     * a running pool.
     */
    private int threadCount = 3;
    private int completedCount;
    /**
     * File length of the segment whose task finishes third, passed to onSegmentProgress; it stays
     * 0 until three tasks have finished.
     */
    private long estimatedSize;

    private int totalCount;
    private Timer timer;

    private boolean deleteAfterDelay = true;

    /**
     * Per-read timeout of 1800000 ms (30 minutes); the connect timeout below is 10 seconds.
     */
    private int readTimeout = 1800000;
    private int connectTimeout = 10000;
    private ExecutorService executor;
    private ProgressListener listener;

    /**
     * Turns worker events into listener calls on the thread that created this Handler: 1001 error,
     * 1002 segment progress, 1003 completion (which also stops the byte timer), 1004 cancellation.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1004:
                    listener.onCancel();
                    break;
                case 1003:
                    // cancel may already have cleared the timer.
                    if (timer != null) {
                        timer.cancel();
                    }
                    listener.onComplete();
                    break;
                case 1002:
                    listener.onSegmentProgress(estimatedSize, totalCount, completedCount);
                    break;
                case 1001:
                    listener.onError((Throwable) msg.obj);
                    break;
            }
        }
    };

    /**
     * Prepares the folder, counters, a new fixed pool and the byte timer, queues one task per
     * segment and returns without waiting. The caller shuts the pool down and waits for it. A null
     * playlist reports an error before any pool or timer is created.
     */
    private void downloadSegments(M3u8Playlist m3u8) {
        if (m3u8 == null) {
            reportError(new Throwable("M3U8 is null"));
            return;
        }
        //如果路径不存在，就新建路径
        final String dir = saveDir;
        final File dirFile = new File(dir);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        // Counters restart for each playlist, so progress reads completedCount out of this
        // playlist's segment count.
        totalCount = m3u8.getSegments().size();
        completedCount = 0;
        //初始化线程池
        if (executor != null && executor.isTerminated()) {
            executor.shutdownNow();
            executor = null;
        }
        executor = Executors.newFixedThreadPool(threadCount);
        //下载全部semgement
        final String baseUrl = m3u8.getBaseUrl();
        // Fires at once and then every 1000 ms, calling onBytesRead on the timer thread, not the
        // handler's thread.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                listener.onBytesRead(downloadedBytes);
            }
        }, 0, 1000);
        for (final TsSegment segment : m3u8.getSegments()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    File segFile = new File(dirFile + File.separator + segment.getFileName());
                    // Canonical paths reject names such as "../x" that would land outside the
                    // folder; reportError then cancels the whole download.
                    if (!isInsideDir(dirFile, segFile)) {
                        reportError(new Throwable("Invalid segment file name: " + segment.getFileName()));
                        return;
                    }
                    //hls如果不存在，就开始下载
                    if (!segFile.exists()) {
                        File tmpFile = new File(segFile.getPath() + ".tmp");
                        byte[] buffer = new byte[8192 * 1024];
                        int len;
                        InputStream inputStream = null;
                        FileOutputStream outputStream = null;
                        HttpURLConnection urlConnection = null;
                        try {
                            // A URL starting with "http" (https included) is used as it is; any
                            // other gets the playlist base prepended, so base "B/" with "s1.ts"
                            // gives "B/s1.ts".
                            String segUrl = "http".equals(segment.getUrl().substring(0, 4)) ? segment.getUrl() :
                                    baseUrl + segment.getUrl();
                            URL url = new URL(segUrl);
                            urlConnection = (HttpURLConnection) url.openConnection();
                            urlConnection.setConnectTimeout(connectTimeout);
                            urlConnection.setReadTimeout(readTimeout);
                            // Any status other than 200 is reported with the code as its message,
                            // which cancels every task.
                            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                inputStream = urlConnection.getInputStream();
                                outputStream = new FileOutputStream(tmpFile);
                                while ((len = inputStream.read(buffer)) != -1) {
                                    // Several pool threads add to this total, hence the lock.
                                    synchronized (M3u8Downloader.this) {
                                        downloadedBytes += len;
                                    }
                                    outputStream.write(buffer, 0, len);
                                }
                                // Closed before the rename so every byte is in the .tmp file
                                // first; the second close in finally has no effect.
                                outputStream.close();
                                if (!tmpFile.renameTo(segFile)) {
                                    throw new IOException("Rename failed: " + tmpFile.getPath());
                                }
                            } else {
                                reportError(new Throwable(String.valueOf(urlConnection.getResponseCode())));
                            }
                        } catch (MalformedURLException e) {
                            reportError(e);
                        } catch (IOException e) {
                            reportError(e);
                        } finally {
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (IOException e) {
                                }
                            }
                            if (outputStream != null) {
                                try {
                                    outputStream.close();
                                } catch (IOException e) {
                                }
                            }
                            if (urlConnection != null) {
                                urlConnection.disconnect();
                            }
                        }
                    }
                    // Reached after a download, after skipping an existing file, or after a caught
                    // failure. Only the invalid-name path returns before counting.
                    synchronized (M3u8Downloader.this) {
                        completedCount++;
                        if (completedCount == 3) {
                            estimatedSize = segFile.length();
                        }
                    }
                    handler.sendEmptyMessage(1002);
                }
            });
        }
    }

    /**
     * Adds a trailing separator before the prefix test, so "/a/bc" does not count as inside
     * "/a/b". Any IOException while resolving paths counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            if (!dirPath.endsWith(File.separator)) {
                dirPath = dirPath + File.separator;
            }
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Cancels first, so the listener gets onCancel before onError. Each failing segment task calls
     * this, so one run can report several errors.
     */
    private void reportError(Throwable throwable) {
        cancel();
        Message message = handler.obtainMessage();
        message.obj = throwable;
        message.what = 1001;
        handler.sendMessage(message);
    }

    /**
     * onComplete runs on the loader's handler thread. Downloading and the blocking wait are
     * therefore moved to a new thread.
     */
    private void fetchPlaylist() {
        M3u8Loader.getInstance().loadPlaylist(url, new CompleteListener() {
            @Override
            public void onStart() {
                listener.onStart();
                running = true;
            }

            @Override
            public void onComplete(final M3u8Playlist playlist) {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            downloadSegments(playlist);
                            // shutdown lets queued tasks finish but accepts no new ones. The loop
                            // then checks every 100 ms; cancel's shutdownNow also ends the wait.
                            if (executor != null) {
                                executor.shutdown();
                            }
                            while (executor != null && !executor.isTerminated()) {
                                sleep(100);
                            }
                            // False here means cancel or reportError ran during the download, so
                            // no merge happens.
                            if (running) {
                                //在全部下载完之后，合并segment
                                String fileName = baseUrl.substring(baseUrl.lastIndexOf("/") + 1);
                                String outName = saveDir + File.separator + fileName;
                                M3u8Utils.mergeSegments(playlist, outName, saveDir);
                                M3u8Utils.rewritePlaylist(outName, baseUrl);
                                if (deleteAfterDelay) {
                                    // The segment folder is removed 20000 ms later on the
                                    // handler's thread.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            M3u8Utils.deleteDir(new File(saveDir));
                                        }
                                    }, 20000);
                                }
                                handler.sendEmptyMessage(1003);
                                running = false;
                            }
                        } catch (InterruptedIOException e) {
                            reportError(e);
                        } catch (IOException e) {
                            reportError(e);
                        } catch (InterruptedException e) {
                            reportError(e);
                        }
                    }
                }.start();
            }

            @Override
            public void onError(Throwable throwable) {
                reportError(throwable);
            }
        });
    }

    /**
     * running turns true synchronously inside loadPlaylist's onStart, so a second call right after
     * the first is ignored.
     */
    public void start2() {
        if (!running) {
            fetchPlaylist();
        }
    }

    public void setThreadCount(int count) {
        threadCount = count;
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    public void setRootDir(String rootDir) {
        this.rootDir = rootDir;
    }

    /**
     * saveDir uses rootDir as it is now; rootDir "/r" with a hashCode of 123 gives "/r/123".
     */
    public void setUrl(String url) {
        this.url = url;
        urlHash = url.hashCode();
        saveDir = rootDir + "/" + urlHash;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Stops the byte timer and marks the run stopped so the merge step skips. shutdownNow
     * interrupts pool tasks, then onCancel is posted; reportError also goes through here.
     */
    public void cancel() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        running = false;
        if (executor != null) {
            executor.shutdownNow();
        }
        handler.sendEmptyMessage(1004);
    }

    public void setPlaylistName(String fileName) {
        baseUrl = rootDir + "/" + fileName;
    }
}
