/*
 * Downloads one byte range of a remote file on its own thread and writes it at the matching offset
 * of a shared local file. It resumes from a position recorded in AppEventHub and requests that
 * range with an HTTP Range header. It copies the body into a RandomAccessFile while reporting
 * chunk sizes to the Listener. After a partial response, whether it ends normally or fails, it
 * stores the new progress and the remaining range so a later thread can continue. Calling
 * interrupt() sets a volatile flag that the copy loop checks after each read, which stops the copy
 * early.
 */
package cn.zalnevik.download;

import android.os.Environment;

import cn.zalnevik.download.AppEventHub;
import cn.zalnevik.util.UrlUtils2;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 分段下载资源的线程
 */
public class DownloadThread extends Thread {

    public interface Listener {
        void onStart();

        void onProgress(long position);

        void onFail();

        void onFinish(long currentFileLength);
    }

    /**
     * Computed once, when the class loads, from the external storage root.
     */
    private static final String DEFAULT_DIR = Environment.getExternalStorageDirectory() + File.separator + "DownloadManager";
    /**
     * 文件下载地址
     */
    private String url;
    /**
     * 线程的id
     */
    private int threadId;
    /**
     * 开始位置
     */
    private long startPos;
    /**
     * 结束位置
     */
    private long endPos;
    /**
     * 文件名
     */
    private String fileName;
    /**
     * 保存目录
     */
    private String saveDir = DEFAULT_DIR;
    /**
     * 请求头
     */
    private Map<String, String> headers = new HashMap<>();
    /**
     * 暂停的标志
     */
    private volatile boolean paused = false;

    private Listener listener;
    /**
     * 下载任务状态
     */
    private volatile TaskState state = TaskState.START;


    /**
     * Uses the default save directory, no extra headers and no listener.
     */
    public DownloadThread(String url, int threadId, long startPos, long endPos) {
        this.url = url;
        this.threadId = threadId;
        this.startPos = startPos;
        this.endPos = endPos;
    }

    public DownloadThread(String url, int threadId, long startPos, long endPos, Listener listener) {
        this(url, threadId, startPos, endPos);
        this.listener = listener;
    }

    public DownloadThread(String url, String saveDir, int threadId, long startPos, long endPos, Listener listener) {
        this(url, threadId, startPos, endPos, listener);
        this.saveDir = saveDir;
    }

    /**
     * Replaces the default empty map. A null map makes run() throw at the size check, and the
     * catch block reports that as a failure.
     */
    public DownloadThread(String url, String saveDir, int threadId, long startPos, long endPos, Map<String, String> headers, Listener listener) {
        this(url, saveDir, threadId, startPos, endPos, listener);
        this.headers = headers;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Only interrupt() calls this, so any pause also moves the state to PAUSE.
     */
    private void setPaused(boolean paused) {
        this.paused = paused;
        this.state = TaskState.PAUSE;
    }

    public TaskState getTaskState() {
        return this.state;
    }

    /**
     * The flag is set before the interrupt, so the copy loop sees it on its next check even if the
     * interrupt itself does not end the blocking read.
     */
    @Override
    public void interrupt() {
        setPaused(true);
        super.interrupt();
    }

    @Override
    public void run() {
        // Starting at HTTP_OK means that a failure before any response arrives is not treated as a
        // partial download in the catch block, so no progress is saved for it.
        int code = HttpURLConnection.HTTP_OK;
        //当前线程下载成功的长度
        long currentLen = 0;
        try {
            //只初始化url，不进行真正的请求
            URL downloadUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) downloadUrl.openConnection();
            //设置成GET请求
            conn.setRequestMethod("GET");
            //设置连接的超时为10s，意味着如果10s内没有连接成功，认为请求失败
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(10 * 1000);
            // Caller headers go first, so the fixed Connection, Accept-Encoding and Range values
            // set below replace any caller header with the same name.
            if (headers.size() > 0) {
                for (Map.Entry<String, String> en : headers.entrySet()) {
                    conn.setRequestProperty(en.getKey(), en.getValue());
                }
            }
            conn.setRequestProperty("Connection", "Keep-Alive");
            //请求不压缩的数据
            conn.setRequestProperty("Accept-Encoding", "identity");
            //读取记录的该线程开始位置
            startPos = AppEventHub.getInstance().getProgress(url, threadId, startPos);
            //Accept-Ranges:bytes，表示可以接受的传输单位是byte
            conn.setRequestProperty("Accept-Ranges", "bytes");
            //请求资源中的某一部分
            conn.setRequestProperty("Range", "bytes=" + startPos + "-" + endPos);
            //连接，在设置完请求之后，调用connect()进行连接
            conn.connect();
            // A 206 means the server honoured the Range header. A 200 means it sent the whole
            // resource.
            code = conn.getResponseCode();
            //服务器返回了整个资源，从头开始写入
            if (code == HttpURLConnection.HTTP_OK) {
                startPos = 0;
            }
            // Only 200 and 206 lead to a copy. Any other code takes the failure branch below.
            if (code == HttpURLConnection.HTTP_PARTIAL || code == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = conn.getInputStream();
                RandomAccessFile randomFile = null;
                try {
                File direct = new File(saveDir);
                //创建存放文件夹
                if (!direct.exists()) {
                    direct.mkdirs();
                }
                //未指定文件名时使用从下载地址得到的文件名
                String fileName = saveDir + File.separator + (this.fileName != null ? this.fileName : UrlUtils2.getFileName(url));
                //rw模式可以读写
                randomFile = new RandomAccessFile(fileName, "rw");
                //移动到写入的开始位置
                randomFile.seek(startPos);
                // Each chunk is at most 1024 bytes, so each onProgress call reports at most 1024.
                byte[] buffer = new byte[1024];
                int length;
                //读到流末尾或被暂停时停止，暂停后读到的数据不再写入
                while ((length = inputStream.read(buffer)) != -1 && !paused) {
                    randomFile.write(buffer, 0, length);
                    currentLen += length;
                    if (listener != null) {
                        listener.onProgress(length);
                    }
                }
                } finally {
                    try {
                        if (randomFile != null) {
                            randomFile.close();
                        }
                    } finally {
                        inputStream.close();
                    }
                }
                // The range end is inclusive. For example, start 1000 and end 1999 ask for 1000
                // bytes. If 300 were written, the next range saved is 1300 to 1999.
                if (code == HttpURLConnection.HTTP_PARTIAL) {
                    //保存进度和剩余的下载范围，用于断点续传
                    AppEventHub.getInstance().saveProgress(url, threadId, currentLen);
                    AppEventHub.getInstance().saveRange(url, threadId, startPos + currentLen, endPos);
                }
                // A paused copy keeps the PAUSE state set by interrupt(). It gets onFail and then
                // still gets onFinish below with the bytes written.
                if (paused) {
                    conn.disconnect();
                    if (listener != null) {
                        listener.onFail();
                    }
                } else {
                    state = TaskState.FINISH;
                }
                if (listener != null) {
                    listener.onFinish(currentLen);
                }
            } else {
                // The listener gets onFail followed by onStart, and the state becomes FAIL.
                if (listener != null) {
                    listener.onFail();
                    listener.onStart();
                }
                state = TaskState.FAIL;
            }
        } catch (Exception e) {
            // Runs only if a 206 was received before the exception. The range is rebuilt from
            // startPos plus the bytes written so far.
            if (code == HttpURLConnection.HTTP_PARTIAL) {//出错时保存已下载的进度
                AppEventHub.getInstance().saveProgress(url, threadId, currentLen);
                AppEventHub.getInstance().saveRange(url, threadId, currentLen + startPos, endPos);
            }
            if (listener != null) {
                listener.onFail();
                listener.onStart();
            }
            state = TaskState.FAIL;
            e.printStackTrace();
        }

    }

}
