package cn.zalnevik.backup;

import cn.zalnevik.R;
import cn.zalnevik.h.settings.BrowserSettings;
import cn.zalnevik.h.settings.MetaSettings;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.ReportUtils;
import cn.zalnevik.util.UrlUtils2;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * is user input url or search content
 */

public class SearchUrlBuilder {
    /**
     * Read once per instance from a raw resource, one host suffix per line; blank lines are skipped.
     */
    private final String[] localHosts = FileUtils.readRawText(R.raw.local_host)
            .split("\n");
    private static SearchUrlBuilder instance;
    private SearchUrlBuilder(){

    }
    public static SearchUrlBuilder getInstance() {
        if (instance == null) {
            synchronized (SearchUrlBuilder.class) {
                if (instance == null) {
                    instance = new SearchUrlBuilder();
                }
            }
        }
        return instance;
    }

    private boolean isHostLike(String input) {
        final String host = input.split("/")[0].split(":")[0];

        for (String hostAddress : localHosts) {
            // Suffix match; an empty entry would match every host, hence the skip.
            if (!hostAddress.isEmpty() && host.endsWith(hostAddress)) {
                return true;
            }
        }

        return UrlUtils2.isIpAddress(host);
    }

    private String buildSearchUrl(boolean isBrowser, String query) {
        final String result;
        int id = isBrowser ? BrowserSettings.getInstance().getSearchEngine() :
                MetaSettings.getInstance().getSearchEngine();
        // The setting holds a drawable ID for the chosen engine; an unknown ID falls back to a
        // fixed template per mode, and the custom choice reads a user template, which must contain
        // "%s".
        switch (id) {
            case R.drawable.g_engine_novel:
                result = "meta:document/search?q=%s";
                break;
            case R.drawable.g_engine_google:
                result = "https://www.google.com/search?q=%s";
                break;
            case R.drawable.g_engine_baidu:
                result = "https://m.baidu.com/s?word=%s";
                break;
            case R.drawable.g_engine_bing:
                result = "https://cn.bing.com/search?q=%s";
                break;
            case R.drawable.g_engine_so:
                result = "https://www.so.com/s?q=%s";
                break;
            case R.drawable.g_engine_sogou:
                result = "https://www.sogou.com/web?query=%s";
                break;
            case R.drawable.g_engine_mijisou:
                result = "https://m.mijisou.com/?q=%s";
                break;
            case R.drawable.g_engine_uc:
                result = "https://m.sm.cn/s?q=%s";
                break;
            case R.drawable.g_engine_custom:
                result = isBrowser ? BrowserSettings.getInstance().getCustomSearch() :
                        MetaSettings.getInstance().getCustomSearch();
                break;
            default:
                if (isBrowser) {
                    result = "https://m.baidu.com/s?word=%s";
                } else {
                    result = "meta:document/search?q=%s";
                }
        }
        String encoded;
        try {
            // The query is URL-encoded as UTF-8, so "a b" becomes "a+b" before it replaces "%s".
            encoded = URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            encoded = query;
        }
        return String.format(result, encoded);
    }



    private boolean hasScheme(String input) {
        // Any "://" counts, wherever it appears.
        return input.startsWith("javascript:") ||
                input.startsWith("meta:") || input.contains("://");
    }

    public String resolveInput(boolean isBrowser, String input) {
        input = input.trim();
        // Every "input:" and "?value=" is removed, so "input:?value=abc" leaves "abc", which is
        // then passed through UrlUtils2.decodeUrl and logged before the usual checks.
        if (input.startsWith("input:")){
            input = input.replace("input:", "").replace("?value=", "");
            input = UrlUtils2.decodeUrl(input);
            ReportUtils.logEvent(input, input);
        }
        if (hasScheme(input)) {
            return input;
        }
        else if (isHostLike(input)) {
            return "http://" + input;
        }
        else {
            return buildSearchUrl(isBrowser, input);
        }
    }
}
