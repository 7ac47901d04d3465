/*
 * Lets a caller be told when a task starts or fails.
 */
package cn.zalnevik.download;

public interface TaskObserver {

    void onStart();

    void onFail();
}
