/*
 * Reads a content URI into one string through the app's ContentResolver. It returns null if the
 * resolver gives no stream or any exception occurs.
 */
package cn.zalnevik.util;

import android.net.Uri;

import cn.zalnevik.App;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class UriTextReader {

    /**
     * 将 URI 转换为文本
     *
     * @param uri 待转换的文件 URI
     * @return 文本内容
     */
    public static String readTextFromUri(Uri uri) {
        String text = null;
        // try-with-resources closes the stream on every path, including failures.
        try (InputStream inputStream = App.getAppContext().getContentResolver().openInputStream(uri)) {
            if (inputStream != null) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // Every line ends with "\n", including the last, so "\r\n" input comes back
                    // with "\n" endings. Decoding uses the platform default charset.
                    stringBuilder.append(line).append("\n");
                }
                text = stringBuilder.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }

}
