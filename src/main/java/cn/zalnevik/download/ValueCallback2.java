/*
 * Single-method callback that receives one value of type T.
 */
package cn.zalnevik.download;

public interface ValueCallback2<T> {

    void accept(T t);
}
