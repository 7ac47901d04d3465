/*
 * Plain value holder for a position and a completion flag. The no-argument constructor leaves the
 * position at 0 and the flag false.
 */
package cn.zalnevik.download;

/**
 * 用于获取下载进度的数据类
 */
public class Progress {

    private long position;

    private boolean complete = false;

    public Progress() {
    }

    public Progress(boolean complete, long position) {
        this.complete = complete;
        this.position = position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public boolean isComplete() {
        return complete;
    }

    public long getPosition() {
        return position;
    }

}
