package cn.zalnevik.hls.callback;

/**
 * 任务完成监听器
 */
public interface CompleteListener extends TaskListener{

    /**
     * 成功完成任务时回调
     * @param m3u8Playlist  下载的m3u8播放列表
     */
    void onComplete(M3u8Playlist m3u8Playlist);
}
