/*
 * Fetches an HLS playlist over HTTP and builds an M3u8Playlist of absolute segment URLs with their
 * durations, following the first variant of a master playlist. Once the segments are in a
 * directory, mergeSegments joins them in order into one file and rewritePlaylist moves that file
 * to its final path.
 */
package cn.zalnevik.hls.format;

import cn.zalnevik.hls.callback.M3u8Playlist;
import cn.zalnevik.hls.callback.TsSegment;
import cn.zalnevik.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * m3u8 工具：读取播放列表，合并下载好的分片
 */
public class M3u8Utils {

    /**
     * 读取播放列表。分片地址按播放列表地址补全；主播放列表取第一个子播放列表
     */
    public static M3u8Playlist parsePlaylist(String url) throws IOException {
        URL playlistUrl = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) playlistUrl.openConnection();
        conn.setConnectTimeout(10000);
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + conn.getResponseCode() + " " + url);
        }
        String path = conn.getURL().toString();
        M3u8Playlist playlist = new M3u8Playlist(path.substring(0, path.lastIndexOf("/") + 1));
        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
        String line;
        float duration = 0;
        boolean variant = false;
        try {
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    String value = line.substring(8);
                    // Takes the number before the comma, so #EXTINF:9.96, gives 9.96; it carries
                    // over to the next URI line.
                    duration = Float.parseFloat(value.contains(",") ? value.substring(0, value.indexOf(",")) : value);
                } else if (line.startsWith("#EXT-X-STREAM-INF")) {
                    variant = true;
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    String segUrl = new URL(conn.getURL(), line).toString();
                    // After a stream-info tag the next URI is a variant playlist, so parsing
                    // recurses into it and returns at once; only the first variant is used, and
                    // the finally block still closes this reader.
                    if (variant) {
                        return parsePlaylist(segUrl);
                    }
                    playlist.addSegment(new TsSegment(segUrl, duration));
                }
            }
        } finally {
            reader.close();
        }
        return playlist;
    }

    /**
     * 按播放列表的顺序把 dir 中的分片文件合并为 outName
     */
    public static void mergeSegments(M3u8Playlist playlist, String outName, String dir) throws IOException {
        byte[] buffer = new byte[8192];
        OutputStream out = new FileOutputStream(outName);
        try {
            for (TsSegment segment : playlist.getSegments()) {
                // Each segment's file is found in dir by its own file name and appended; a missing
                // file throws.
                InputStream in = new FileInputStream(dir + File.separator + segment.getFileName());
                try {
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } finally {
                    in.close();
                }
            }
        } finally {
            out.close();
        }
    }

    /**
     * 把合并好的文件移到最终的位置 path（分片目录随后会被删除）
     */
    public static void rewritePlaylist(String outName, String path) throws IOException {
        File src = new File(outName);
        File dest = new File(path);
        // The old target is deleted first because renameTo may fail when the target exists; if the
        // rename still fails, the bytes are copied and src stays where it is.
        dest.delete();
        if (!src.renameTo(dest) && !FileUtils.copyStreamToFile(new FileInputStream(src), path)) {
            throw new IOException("cannot move " + outName + " to " + path);
        }
    }

    public static void deleteDir(File dir) {
        FileUtils.deleteRecursively(dir);
    }
}
