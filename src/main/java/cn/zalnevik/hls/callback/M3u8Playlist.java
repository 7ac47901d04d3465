/*
 * Holds an HLS playlist's segments in play order, with the directory URL they were resolved
 * against.
 */
package cn.zalnevik.hls.callback;

import java.util.ArrayList;
import java.util.List;

/**
 * m3u8 播放列表：按播放顺序排列的 ts 分片，以及播放列表所在目录的地址
 */
public class M3u8Playlist {
    /** 播放列表所在目录，以 "/" 结尾 */
    private final String baseUrl;
    private final List<TsSegment> segments = new ArrayList<>();

    public M3u8Playlist(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Returns the list itself, so changes made through it change the playlist.
     */
    public List<TsSegment> getSegments() {
        return segments;
    }

    public void addSegment(TsSegment segment) {
        segments.add(segment);
    }
}
