package cn.zalnevik.hls.callback;

/**
 * TS文件片段
 */
public class TsSegment implements Comparable {

    /** ts分片的完整链接 */
    private String url;

    /** 分片文件时长 */
    private float duration;

    public TsSegment(String url, float duration) {
        this.url = url;
        this.duration = duration;
    }

    public int compareByUrl(TsSegment another) {
        return url.compareTo(another.url);
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        // Keeps only the text after the last slash and before any query, e.g. "a/12.ts?k=1" gives
        // "12.ts".
        String filename = url.substring(url.lastIndexOf("/") + 1);
        if (filename.contains("?")) {
            filename = filename.substring(0, filename.indexOf("?"));
        }
        return filename;
    }

    public float getDuration() {
        return duration;
    }

    @Override
    public int compareTo(Object another) {
        return this.compareByUrl((TsSegment) another);
    }

    public long getSequenceNumber() {
        long seq = 0;
        try {
            // Only a file name that is just a number plus an extension parses, e.g. "a/12.ts" gives 12.
            // Any other file name, including one without a dot, returns 0.
            String name = getFileName();
            String fileName = name.substring(0, name.lastIndexOf("."));
            seq = Long.parseLong(fileName);
        } catch (Exception e) {
        }
        return seq;
    }

    @Override
    public String toString() {
        return url + " (" + duration + "sec)";
    }
}
