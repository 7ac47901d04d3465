/*
 * Reads whole InputStreams into text or bytes, and closes Closeables without throwing. On an
 * IOException the read methods close the stream and return null instead of propagating the error.
 * FileUtils passes that null on to its callers.
 */
package cn.zalnevik.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 流操作工具类
 */
public class StreamUtils {

    /**
     * 把InputStream转成String
     * @param is
     * @return
     */
    public static String readStreamText(InputStream is) {
        if (is == null) {
            return null;
        }
        try {
            InputStreamReader streamReader = new InputStreamReader(is);
            BufferedReader reader = new BufferedReader(streamReader);
            String line;
            StringBuilder sb = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                // Each line is preceded by a newline and the leading one is stripped afterwards.
                // Lines "a" and "b" give "a\nb" with no trailing newline, unlike
                // FileUtils.readRawText.
                sb.append("\n").append(line);
            }
            reader.close();

            String str = sb.toString();

            //去掉开头多出的换行
            if (str.startsWith("\n")) {
                str = str.substring("\n".length());
            }

            return str;
        } catch (IOException e) {
            closeQuietly(is);
            return null;
        }
    }

    /**
     * 把InputStream转成byte[]
     * @param is
     * @return
     */
    public static byte[] readStreamBytes(InputStream is) {
        byte[] bytes = null;
        try {
            if (is != null) {
                // Returns null for a null stream or a read failure, and an empty array for an
                // empty stream. Both streams are closed after a successful read.
                BufferedInputStream bufferedInputStream = new BufferedInputStream(is);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len;
                while ((len = bufferedInputStream.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                }
                bytes = bos.toByteArray();

                bufferedInputStream.close();
                bos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            closeQuietly(is);
        }
        return bytes;
    }

    /**
     * Null is ignored and close failures are swallowed, so this can be called from catch blocks on
     * streams that may be unopened or already closed.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
