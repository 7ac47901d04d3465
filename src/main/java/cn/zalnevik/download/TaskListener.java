/*
 * Receives task-level events, from readiness and progress with a percentage through pause,
 * failure, deletion and the finished file.
 */
package cn.zalnevik.download;

import java.io.File;

public interface TaskListener {

    void onStart();

    /**
     * 下载进度改变
     */
    void onProgress(long position, float percent);

    void onFinish(File file);

    /**
     * 取得总长度之后、开始分段下载之前回调；start 表示随即开始下载
     */
    void onReady(boolean start);

    void onPause(boolean byHandle);

    void onFail();

    void onDelete();
}
