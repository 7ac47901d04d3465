/*
 * Finds a playable media URL for a page by comparing the requests AdFilter logged for it with the
 * resources its HTML references, then probing the leftovers over HTTP. collectLinks builds the
 * candidate list, isMediaUrl checks each candidate's Content-Type and records the URL reached
 * after redirects in finalUrl, and findMediaUrl returns that recorded URL for the first candidate
 * that passes. finalUrl is per-instance state overwritten by every probe.
 */
package cn.zalnevik.catalog;

import android.text.TextUtils;

import cn.zalnevik.backup.AdFilter;
import cn.zalnevik.util.FileTypeUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class VideoSniffer {

    private String finalUrl;

    public String findMediaUrl(String originUrl,String source){
        List<String> links=collectLinks(originUrl, source);
        if(links!=null){
            // Candidates arrive in HashMap iteration order, not page order; the page URL itself is
            // skipped.
            for (String url:links){
                if(originUrl.equals(url)){
                    continue;
                }
                if(isMediaUrl(url)){
                    return finalUrl;
                }
            }
        }
        return null;
    }

    public boolean isMediaUrl(String mediaUrl){
        HttpURLConnection conn = null;
        try {
            URL url = new URL(mediaUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(10 * 1000);
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.connect();
            // A missing Content-Type leaves type null; the resulting exception is caught and the
            // result is false.
            String type=conn.getContentType();
            finalUrl=conn.getURL().toString();
            if(type.contains("video")||type.contains("audio")||type.contains("vnd.apple.mpegurl")){
                return true;
            }
        }catch (Exception e){

        }finally {
            if(conn!=null){
                conn.disconnect();
            }
        }
        return false;
    }

    public List<String> collectLinks(String url,String _content){
        HashMap<String, Boolean> links = AdFilter.getInstance().getRequestLog(url);
        if (links == null || TextUtils.isEmpty(_content)) {
            return null;
        }
        List<String> result = null;
        Document doc = Jsoup.parse(_content, url);
        Element e;
        Elements els;
        String name;
        String adUrl;
        boolean ignored;
        for (String tag : new String[]{"link", "img", "iframe", "script"}) {
            els = doc.getElementsByTag(tag);
            boolean isLink = tag.equals("link");
            for (int i = 0; i < els.size(); i++) {
                e = els.get(i);
                name = e.attr(isLink ? "abs:href" : "abs:src");
                // Each resource referenced by these tags is marked true in the map returned by
                // getRequestLog.
                links.put(name, true);
            }
        }
        result = new ArrayList<>();
        for (Map.Entry<String, Boolean> entry : links.entrySet()) {
            // Entries still false were requested but not referenced by these tags.
            ignored = !entry.getValue();//原先不存在的是被新加进来的
            adUrl = entry.getKey();
            // Known resource types are dropped, leaving the other requests as candidates.
            if (ignored && !FileTypeUtils.isKnownResource(adUrl)) {
                result.add(adUrl);
            }
        }
        return result;
    }

}
