/*
 * Turns a byte count into a short size string in 1024-based units, served through one lazily
 * created shared instance.
 */
package cn.zalnevik.hls.format;

/**
 * 文件尺寸格式化工具
 */
public class FileSizeFormatter {

    private static FileSizeFormatter instance;

    private final long KILOBYTE = 1024L;
    private final long MEGABYTE = KILOBYTE * KILOBYTE;
    private final long GIGABYTE = MEGABYTE * KILOBYTE;

    private FileSizeFormatter() {
    }

    public static FileSizeFormatter getInstance() {
        // Creation is locked on the class, so concurrent first calls build only one instance.
        synchronized (FileSizeFormatter.class) {
            if (instance == null) {
                instance = new FileSizeFormatter();
            }
        }
        return instance;
    }

    public String format(long size) {
        String text;
        if (size >= GIGABYTE) {
            float gb = size / (float) GIGABYTE;
            text = String.format("%.1f G", gb);
        } else if (size >= MEGABYTE) {
            float mb = size / (float) MEGABYTE;
            // Above 100 units the decimal is dropped: 153600 bytes gives 150.0 K, printed "150 K",
            // while 1536 bytes gives "1.5 K".
            text = String.format(mb > 100 ? "%.0f M" : "%.1f M", mb);
        } else if (size >= KILOBYTE) {
            float kb = size / (float) KILOBYTE;
            text = String.format(kb > 100 ? "%.0f K" : "%.1f K", kb);
        } else {
            // Zero and negative sizes also land here.
            text = String.format("%d B", size);
        }
        return text;
    }
}
