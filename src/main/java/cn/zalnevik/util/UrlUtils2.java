/*
 * String checks and conversions for the browser's URLs. They recognise http/https/file URLs, the
 * custom catalog:, read:, image:, picture: and meta: forms, and prefixes built from string
 * resources. isSpecialUrl and stripPrefixes combine these checks. Host, root-domain and file-name
 * helpers derive display values. Most predicates return false on null rather than throwing.
 */
package cn.zalnevik.util;

import android.text.TextUtils;
import android.webkit.URLUtil;

import cn.zalnevik.App;
import cn.zalnevik.R;
import cn.zalnevik.config.WebUrls;
import cn.zalnevik.model.prefs.AppState;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Pattern;

public class UrlUtils2 {

    /**
     * 为标准网址加上 http
     */
    public static String withHttpPrefix(String domain) {
        return "http://" + domain;
    }

    public static String extractHost(String url) {
        if (url == null) {
            return "";
        }
        // Without a colon the input is treated as a bare host and returned whole, path included.
        // With one, java.net.URL parses it; "localhost:8080" has an unknown protocol, so it
        // returns "".
        if (url.contains(":")) {
            try {
                return new URL(url).getHost();
            } catch (MalformedURLException e) {
                return "";
            }
        }
        return url;
    }

    /**
     * 检查网址是否需要忽略处理
     */
    public static boolean isIgnorableUrl(String url, String title) {
        return url.contains("appvendor.example")
                || (!UrlUtils2.isHttpUrl(url))
                || title.startsWith(ResourceUtils.getString2(R.string.background_result));
    }

    public static String getRootDomain(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        if (isIpAddress(url)) {
            return url;
        }
        String[] split = url.split("\\.");
        int length = split.length;
        if (length >= 3) {
            if (url.endsWith("com.cn")) {
                return split[length - 3] + "." + split[length - 2] + "." + split[length - 1];
            } else {
                return split[length - 2] + "." + split[length - 1];
            }
        }
        return url;
    }
    /**
     * 检查是否是特殊路径形式的网址
     *
     * @param currentUrl    当前网址
     * @param overrideUrl   重载网址
     */
    public static boolean isSpecialUrl(String currentUrl, String overrideUrl) {
        // The catalog, read, image and picture schemes are tested on the current URL. The two
        // background prefixes are tested on the override URL.
        return UrlUtils2.isCatalogUrl(currentUrl)
                || UrlUtils2.isReadUrl(currentUrl)
                || UrlUtils2.startsWithFirstPrefix(overrideUrl)
                || UrlUtils2.isImageUrl(currentUrl)
                || UrlUtils2.isPictureUrl(currentUrl)
                || startsWithSecondPrefix(overrideUrl);
    }

    public static String getFileName(String url) {
        // URLs carrying a nested "=http" target are named by their host instead of a guessed file
        // name.
        if (isRedirectUrl(url)) {
            return UrlUtils2.extractHost(url);
        }
        return URLUtil.guessFileName(url, "", "");
    }

    public static boolean isMetaAsset(String url) {
        return url.startsWith("file:///meta_asset/");
    }

    public static boolean isMetaAdd(String url) {
        return "meta:add".equals(url);
    }

    public static boolean isWhitelisted(String url) {
        return WebUrls.resourceMetaUrls.contains(url)
                || isPictureUrl(url);
    }

    public static String decodeUrl(String url) {
        try {
            // On a decoding error the input is returned unchanged. Successful decoding also turns
            // "+" into a space.
            url = URLDecoder.decode(url, "UTF-8");
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return url;
    }

    public static String encodeUrl(String url) {
        try {
            // Form encoding escapes every reserved character, e.g. "a b/c" becomes "a+b%2Fc", so
            // the result is meant for a query value.
            url = URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return url;
    }

    public static String slashToDash(String url) {
        return url.replace("/", "-");
    }

    /**
     * 检查网址是否以 http:、https: 或 file: 开头
     */
    public static boolean isHttpUrl(String url) {
        return url != null && (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("file:"));
    }

    public static boolean isOnlineUrl(String url) {
        // While AppState.isAdShown() is true, every URL counts as online.
        return AppState.isAdShown() || isHttpUrl(url);
    }

    public static boolean isRedirectUrl(String url) {
        return url != null && (url.contains("=http:") || url.contains("=https:"));
    }

    public static boolean startsWithHttp(String url) {
        // Plain prefix test: it also accepts "https" and anything else starting with "http".
        return url != null && url.startsWith("http");
    }

    public static String getLastPathSegment(String url) {
        String[] parts = url.split("/");
        return decodeUrl(parts[parts.length - 1]);
    }

    public static boolean isMetaHome(String url) {
        return "meta:home".equals(url);
    }

    /**
     * 检查网址是否以 catalog: 出现
     */
    public static boolean isCatalogUrl(String url) {
        return url != null && url.startsWith("catalog:");
    }

    /**
     * 检查网址是否以 read: 出现
     */
    public static boolean isReadUrl(String url) {
        return url != null && url.startsWith("read:");
    }

    /**
     * 检查网址是否以 分隔符1 开头
     */
    public static boolean startsWithFirstPrefix(String url) {
        // The resource string is fetched on each call.
        return url != null && url.startsWith(App.getAppContext().getString(R.string.background_download));
    }

    /**
     * 检查网址是否以 image 出现
     */
    public static boolean isImageUrl(String url) {
        return url != null && url.startsWith("image:");
    }

    /**
     * 检查网址是否以 分隔符 2 开头
     */
    public static boolean startsWithSecondPrefix(String url) {
        return url != null && url.startsWith(App.getAppContext().getString(R.string.background_result));
    }

    /**
     * 检查网址是否以 分隔符 3 开头
     */
    public static boolean startsWithThirdPrefix(String url) {
        return url != null && url.startsWith(ResourceUtils.getString2(R.string.background_music));
    }

    /**
     * 检查网址是否以 picture 出现
     */
    public static boolean isPictureUrl(String url) {
        return url != null && url.startsWith("picture:");
    }

    /**
     * 检查网址是否以 meta:bookmark 出现
     */
    public static boolean isBookmarkUrl(String url) {
        return url != null && url.startsWith("meta:bookmark");
    }

    /**
     * 剔除网址中的特殊协议部分
     */
    public static String stripPrefixes(String url) {
        // http, https and file URLs pass through unchanged. For others, every occurrence of each
        // marker is removed anywhere in the string, e.g. "catalog:read:x" becomes "x".
        url = isHttpUrl(url) ? url :
                url.replace("catalog:", "")
                        .replace("read:", "")
                        .replace("image:", "")
                        .replace("document:", "")
                        .replace("picture:", "");
        return url;
    }

    /**
     * 检查网址是否是 IP 地址
     */
    public static boolean isIpAddress(String url) {
        if (TextUtils.isEmpty(url)
                || url.length() < 7
                || url.length() > 15) {
            return false;
        }
        // The first octet is 1–255 and each of the three later octets is 0–255, with no leading
        // zeros.
        String regex = "([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\." +
                "(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}";
        return Pattern.compile(regex).matcher(url).find();
    }

    public static boolean isMetaDocument(String url) {
        return url != null && url.startsWith("meta:document");
    }
}
