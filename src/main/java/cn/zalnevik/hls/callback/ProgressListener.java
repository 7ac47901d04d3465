package cn.zalnevik.hls.callback;

/**
 * 进度监听器
 */
public interface ProgressListener extends TaskListener{

    /**
     * 接收到服务器返回数据时回调同步下载进度
     *
     * @param bytesRead 读取到的数据量
     */
    void onBytesRead(long bytesRead);

    /**
     * 异步下载时进度回调
     *
     * @param bytesRead         已下载的数据量
     * @param downloadedSegment 已下载的分片数
     * @param totalSegments     总的分片数
     */
    void onSegmentProgress(long bytesRead, int downloadedSegment, int totalSegments);

    /** 全部分片下载并合并完成回调 */
    void onComplete();

    /** 任务已取消回调 */
    void onCancel();
}
