/*
 * The HashMap overload does all the dispatch, checked in order: asset URLs, then file paths, then
 * HTTP. The String overloads first parse a JSON header list into a map, then pass it on.
 */
package cn.zalnevik.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 按地址打开输入流: file:///meta_asset/X 读 assets/X, file:// 或绝对路径读文件, http(s) 发GET请求。
 * 打不开时返回null; 调用者负责关闭。
 */
public class ResourceStreams {

    public static InputStream openStream(String url) {
        // The cast picks the HashMap overload; a bare null argument would be ambiguous between the
        // HashMap and String versions.
        return openStream(url, (HashMap<String, String>) null);
    }

    public static InputStream openStream(String url, HashMap<String, String> headers) {
        if (url == null) {
            return null;
        }
        if (UrlUtils2.isMetaAsset(url)) {
            return openAsset(url);
        }
        if (url.startsWith("file://") || url.startsWith("/")) {
            return FileUtils.openFileStream(FileUtils.cacheKeyOf(url));
        }
        try {
            // A non-HTTP scheme such as ftp: makes the cast fail, and a malformed URL throws
            // MalformedURLException, which is an IOException; both are caught and return null.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Timeouts are in milliseconds: 10 s to connect and 20 s of silence while reading.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            // getResponseCode sends the request. Any 4xx or 5xx status disconnects and returns
            // null, so an error body is never handed back.
            if (connection.getResponseCode() >= 400) {
                connection.disconnect();
                return null;
            }
            return connection.getInputStream();
        } catch (IOException | ClassCastException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * headersJson: [{"key":..,"value":..},..] 或 {"name":"value",..}
     */
    public static InputStream openStream(String url, String headersJson) {
        return open(url, headersJson);
    }

    public static InputStream open(String url, String headersJson) {
        // A null headersJson leaves this map empty, so the request goes out with no extra headers
        // rather than a null map.
        HashMap<String, String> headers = new HashMap<>();
        if (headersJson != null) {
            try {
                // In the array form every item needs "key" and "value". A JSONException partway
                // through keeps the headers parsed before it, and the URL is still opened.
                if (headersJson.trim().startsWith("[")) {
                    JSONArray array = new JSONArray(headersJson);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        headers.put(item.getString("key"), item.getString("value"));
                    }
                } else {
                    JSONObject object = new JSONObject(headersJson);
                    Iterator<String> keys = object.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // getString turns number and boolean values into text, so {"X-Id":5} sends
                        // the header value "5".
                        headers.put(key, object.getString(key));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return openStream(url, headers);
    }

    public static InputStream openAsset(String url) {
        return FileUtils.openAssetStream(url);
    }

    public static InputStream openUrl(String url) {
        return openStream(url);
    }
}
