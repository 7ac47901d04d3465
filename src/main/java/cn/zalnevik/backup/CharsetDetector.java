/*
 * Guesses the character encoding of a text file by streaming its bytes through juniversalchardet,
 * using one lazily created shared instance.
 */
package cn.zalnevik.backup;

import org.mozilla.universalchardet.UniversalDetector;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 检测文本文件编码（juniversalchardet）；无法判断时按 GBK 读取。
 */
public class CharsetDetector {
    private static CharsetDetector instance;

    private CharsetDetector() {
    }

    public static synchronized CharsetDetector getInstance() {
        if (instance == null) {
            instance = new CharsetDetector();
        }
        return instance;
    }

    public String detect(File file) throws IOException {
        UniversalDetector detector = new UniversalDetector(null);
        byte[] buffer = new byte[4096];
        try (InputStream in = new FileInputStream(file)) {
            int n;
            // Feeds 4096-byte chunks until the end of the file or until the detector reports it is
            // sure, so a large file need not be read in full.
            while ((n = in.read(buffer)) > 0 && !detector.isDone()) {
                detector.handleData(buffer, 0, n);
            }
        }
        detector.dataEnd();
        String charset = detector.getDetectedCharset();
        // An empty file, or data the detector could not settle on, gives null here, which falls
        // back to GBK.
        return charset == null ? "GBK" : charset;
    }
}
