package cn.zalnevik.download;

/**
 * 下载任务状态
 */
public enum TaskState {
    /** 开始下载*/
    START,
    /** 暂停*/
    PAUSE,
    /** 完成*/
    FINISH,
    /** 失败*/
    FAIL,
    /** 被删除*/
    DELETE;
}
