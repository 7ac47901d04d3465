package cn.zalnevik.hls.callback;

/**
 * 任务状态监听器
 */
public interface TaskListener {

    /**
     * 开始执行任务时回调
     */
    void onStart();

    /**
     * 任务失败时回调
     *
     * @param throwable 失败原因
     */
    void onError(Throwable throwable);
}
