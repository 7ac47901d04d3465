/*
 * Unchecked exception that carries only a message string.
 */
package cn.zalnevik.download;

public class DownloadException extends RuntimeException {

    public DownloadException(String msg) {
        super(msg);
    }
}
