package cn.zalnevik.reader.page;

/**
 * PageView redraws and animates only on LOAD_SUCCESS; any other value cancels the turn.
 */
public enum PageStatus {
    NO_PRE_PAGE, //没有上一页
    NO_NEXT_PAGE, //没有下一页
    PRE_CHAPTER_LOAD_FAILURE, //加载上一章失败
    NEXT_CHAPTER_LOAD_FAILURE, //加载下一章失败
    LOAD_SUCCESS //载入成功
}
