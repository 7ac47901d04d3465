/*
 * Classifies a URL or path by the extension that getExtension cuts from its last path segment,
 * checking it against fixed lowercase sets for video, audio, image, font, text and handed-off
 * documents. The is* checks and getMimeType all rest on that one extraction, so a URL without a
 * recognisable extension falls into none of them. getResourceCategory is the exception: it takes
 * an extension already extracted, not a URL.
 */
package cn.zalnevik.util;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * 按扩展名判断网址或路径指向的文件类型
 */
public class FileTypeUtils {

    private static final Set<String> VIDEO = set("mp4", "3gp", "avi", "mkv", "flv", "f4v", "mov", "wmv", "webm",
            "rm", "rmvb", "m4v", "mpg", "mpeg", "ts", "m3u8", "m3u");
    private static final Set<String> AUDIO = set("mp3", "wav", "aac", "ogg", "flac", "m4a", "wma", "amr", "ape", "mid", "opus");
    private static final Set<String> IMAGE = set("jpg", "jpeg", "png", "gif", "bmp", "webp", "ico", "svg");
    private static final Set<String> FONT = set("ttf", "otf", "woff", "woff2", "eot");
    private static final Set<String> TEXT = set("txt", "html", "htm", "xml", "json");
    /** 交给其他应用打开的文件 */
    private static final Set<String> DOCUMENT = set("apk", "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx",
            "zip", "rar", "7z", "tar", "gz", "epub", "umd", "chm", "exe");

    /**
     * Each call builds a new HashSet from the varargs, and the class only reads these sets
     * afterwards.
     */
    private static Set<String> set(String... items) {
        return new HashSet<>(Arrays.asList(items));
    }

    /**
     * 扩展名(小写,不含点); 去掉查询串和锚点,没有时返回""
     */
    public static String getExtension(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        // The path ends at the first '?' or '#', whichever comes earlier; for "a/b.mp4#t?x", q is
        // 9 and h is 7, so end becomes 7 and the path is "a/b.mp4".
        int end = url.length();
        int q = url.indexOf('?');
        if (q >= 0) end = q;
        int h = url.indexOf('#');
        if (h >= 0 && h < end) end = h;
        String path = url.substring(0, end);
        int scheme = path.indexOf("://");
        if (scheme >= 0 && path.indexOf('/', scheme + 3) < 0) {
            return "";
        }
        // lastIndexOf gives -1 when there is no '/', so the whole path becomes the name;
        // "x/a.tar.GZ" yields "gz", while "x/readme" has no dot and yields "".
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    public static boolean isVideo(String url) {
        return VIDEO.contains(getExtension(url));
    }

    public static boolean isAudio(String url) {
        return AUDIO.contains(getExtension(url));
    }

    public static boolean isMedia(String url) {
        return isVideo(url) || isAudio(url);
    }

    public static boolean isVideoStream(String url) {
        // Same test as isVideo, so any listed video extension counts, m3u8 and m3u included.
        return isVideo(url);
    }

    public static boolean isM3u(String url) {
        String ext = getExtension(url);
        return ext.equals("m3u8") || ext.equals("m3u");
    }

    public static boolean isApk(String url) {
        return "apk".equals(getExtension(url));
    }

    public static boolean isImage(String url) {
        return IMAGE.contains(getExtension(url));
    }

    public static boolean isJavaScript(String url) {
        return "js".equals(getExtension(url));
    }

    public static boolean isCss(String url) {
        return "css".equals(getExtension(url));
    }

    public static boolean isText(String url) {
        return TEXT.contains(getExtension(url));
    }

    /**
     * 网页里不能显示,需交给其他应用打开的文件: 媒体、安装包、文档和压缩包
     */
    public static boolean isOpenableFile(String url) {
        return isMedia(url) || DOCUMENT.contains(getExtension(url));
    }

    public static boolean isLocalFile(String url) {
        // Matches by prefix only, with no extension check; null gives false here, while the
        // extension-based checks treat null as "".
        return url != null && (url.startsWith("/") || url.startsWith("file:") || url.startsWith("content:"));
    }

    /**
     * 页面常用资源: 脚本、样式、图片、字体
     */
    public static boolean isKnownResource(String url) {
        // isLoadableResource accepts the same list except "js", so the two checks differ only on
        // scripts.
        return isJavaScript(url) || isLoadableResource(url);
    }

    /**
     * 强力拦截时仍可加载的资源: 样式、图片、字体
     */
    public static boolean isLoadableResource(String url) {
        String ext = getExtension(url);
        return ext.equals("css") || IMAGE.contains(ext) || FONT.contains(ext);
    }

    public static String getMimeType(String url) {
        String ext = getExtension(url);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (mime == null) {
            if (ext.equals("apk")) mime = "application/vnd.android.package-archive";
            else if (ext.equals("m3u8")) mime = "application/vnd.apple.mpegurl";
            else if (VIDEO.contains(ext)) mime = "video/*";
            else if (AUDIO.contains(ext)) mime = "audio/*";
            else if (IMAGE.contains(ext)) mime = "image/*";
            else if (TEXT.contains(ext)) mime = "text/plain";
            else mime = "*/*";
        }
        return mime;
    }

    /**
     * 资源分类,作为请求记录中的tag: video, audio, image, script, css, font, other
     */
    public static String getResourceCategory(String ext) {
        // The argument must already be lowercase and without a dot, like getExtension's output. No
        // extension appears in two of these sets, so the order of the checks never changes the
        // result.
        if (VIDEO.contains(ext)) return "video";
        if (AUDIO.contains(ext)) return "audio";
        if (IMAGE.contains(ext)) return "image";
        if ("js".equals(ext)) return "script";
        if ("css".equals(ext)) return "css";
        if (FONT.contains(ext)) return "font";
        return "other";
    }
}
