package cn.zalnevik.util;

import cn.zalnevik.config.UrlSchemes;

public class UrlUtils {


    /**
     * 获取前缀
     * @param url
     * @return
     */
    public static String schemePrefix(String url) {
        String p = url == null ? "" : url.contains(":") ? url.split(":")[0] + ":" : url;
        return p;
    }

    /**
     * url协议是否在内部协议列表中
     *
     * @param url
     * @return
     */
    public static boolean isInternalScheme(String url) {
        // Matching is exact and case-sensitive, so list entries must include the trailing colon.
        return UrlSchemes.internalSchemes.contains(schemePrefix(url));
    }


    /**
     * url协议是否在http协议列表中
     *
     * @param url
     * @return
     */
    public static boolean isHttpScheme(String url) {
        return UrlSchemes.httpSchemes.contains(schemePrefix(url));
    }


    /**
     * url协议是否在脚本协议列表中
     *
     * @param url
     * @return
     */
    public static boolean isScriptScheme(String url) {
        return UrlSchemes.scriptSchemes.contains(schemePrefix(url));
    }


    /**
     * 是否为js协议
     * @param url
     * @return
     */
    public static boolean isJavascriptUrl(String url) {
        return url != null && url.startsWith("javascript:");
    }


    /**
     * 是否以meta开头
     * @param url
     * @return
     */
    public static boolean isMetaUrl(String url) {
        return (url != null && url.startsWith("meta:"));
    }


    /**
     * 是否以file开头
     * @param url
     * @return
     */
    public static boolean isFileUrl(String url) {
        return (url != null && url.startsWith("file:"));
    }


    /**
     * 是否以http: https:开头
     * @param url
     * @return
     */
    public static boolean isHttpUrl(String url) {
        // Case-sensitive: "HTTP:" does not match.
        return url != null && (url.startsWith("http:") || url.startsWith("https:"));
    }


    /**
     * 是否以https: 开头
     *
     * @param url
     * @return
     */
    public static boolean isHttpsUrl(String url) {
        return url != null && url.startsWith("https:");
    }

    /**
     * 带有协议: javascript:、meta: 或含有 ://
     */
    public static boolean hasScheme(String url) {
        return url.startsWith("javascript:") || url.startsWith("meta:") || url.contains("://");
    }
}
