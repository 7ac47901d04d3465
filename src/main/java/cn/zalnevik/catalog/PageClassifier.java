/*
 * Static helpers that classify a loaded web page and order chapter lists. detectPageType is the
 * entry point: depending on app settings it runs media detection, then catalog and article
 * detection, then a next-link search, and returns the first non-zero code, 0 meaning unrecognized.
 * Results also leave through shared state: AppState receives the pending media URL and the
 * next-page URL, and LinkListView holds a per-page media link list that addMediaUrl maintains. The
 * sort helpers reorder ChapterInfo lists in place and can renumber positions.
 */
package cn.zalnevik.catalog;

import android.text.TextUtils;

import cn.zalnevik.h.settings.AppSettings;
import cn.zalnevik.browser.view.LinkListView;
import cn.zalnevik.model.ReadProgress;
import cn.zalnevik.model.prefs.AppState;
import cn.zalnevik.reader.bean.ChapterInfo;
import cn.zalnevik.util.FileTypeUtils;
import cn.zalnevik.util.UrlUtils2;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PageClassifier {

    /**
     * Sorts in place by the number built from the digits of each page range; equal numbers keep
     * their order because Collections.sort is stable. With resetPos, positions become 0 to n-1 in
     * the new order.
     */
    public static List<ChapterInfo> sortChaptersByNumber(List<ChapterInfo> chapters,boolean resetPos){
        // 升序排列
        Collections.sort(chapters, new Comparator(){
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareByNumber((ChapterInfo)lhs,(ChapterInfo)rhs);
            }
            private int compareByNumber(ChapterInfo obj1, ChapterInfo obj2) {
                if (parseChapterNumber(obj1.getPageRange()) > parseChapterNumber(obj2.getPageRange())) {
                    return 1;
                } else if (parseChapterNumber(obj1.getPageRange()) == parseChapterNumber(obj2.getPageRange())) {
                    return 0;
                } else {
                    return -1;
                }
            }
        });
        if(resetPos) {
            for (int i = 0; i < chapters.size(); i++) {
                ChapterInfo chapterInfo = chapters.get(i);
                chapterInfo.setPosition(i);
            }
        }
        return chapters;
    }

    /**
     * Sorts in place by position, highest first; with resetPos, positions 0,1,2 end up as 2,1,0
     * and are then renumbered 0,1,2, so position follows the reversed order.
     */
    public static List<ChapterInfo> sortChaptersByOrder(List<ChapterInfo> chapters,boolean resetPos){
        // 按文页顺序降序排列
        Collections.sort(chapters, new Comparator(){
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareByPosition((ChapterInfo)lhs,(ChapterInfo)rhs);
            }
            private int compareByPosition(ChapterInfo obj1, ChapterInfo obj2) {
                if (obj1.getPosition() > obj2.getPosition()) {
                    return -1;
                } else if (obj1.getPosition() == obj2.getPosition()) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });
        if(resetPos) {
            for (int i = 0; i < chapters.size(); i++) {
                ChapterInfo chapterInfo = chapters.get(i);
                chapterInfo.setPosition(i);
            }
        }
        return chapters;
    }

    public static long parseChapterNumber(String baseCname) {
        // Starting with "0" makes a name with no digits parse as 0.
        final StringBuilder nb = new StringBuilder("0");
        if (baseCname == null || "".equals(baseCname)) {
            return 0;
        }
        final char[] charic = baseCname.toCharArray();
        char indexc;
        // Every digit is concatenated, e.g. "/b/12/345.html" gives "012345" and returns 12345.
        for (int cc = 0; cc < charic.length; cc++) {
            indexc = charic[cc];
            if (indexc >= '0' && indexc <= '9') {
                nb.append(indexc);
            }
        }
        String number = nb.toString();
        final int max = 18;//超出后 9,223,372,036,854,775,807
        // Keeping the last 18 digits stays below Long's 19-digit maximum, so parseLong cannot
        // overflow; leading digits are dropped first.
        if (number.length() > max) {
            number = number.substring(number.length() - max);
        }
        return Long.parseLong(number);
    }

    public static boolean looksLikeNovelPage(String text) {
        // Text longer than 10 characters counts if it names a novel site or latest chapters, or
        // contains both 第 and 章 as chapter headings do.
        return text.length() > 10 && (text.contains("小说网") ||
                text.contains("最新章节") || (text.contains("第") && text.contains("章")));
    }

    /**
     * Short link texts that lead to a full chapter list.
     */
    private static final String[] catalogKeywords={"章节目录","查看目录","查看完整目录","全部章节","查看更多章节"};
    //返回 0 表示未识别出页面类型
    public static int detectPageType(String originUrl, String cname, String content){
        // Non-http URLs and names starting with either UrlUtils2 prefix are never classified.
        if (TextUtils.isEmpty(originUrl)||!UrlUtils2.startsWithHttp(originUrl)) {
            return 0;
        }
        if(UrlUtils2.startsWithFirstPrefix(cname)||UrlUtils2.startsWithSecondPrefix(cname)){
            return 0;
        }
        //提取资源
        int type=0;
        // Each detector runs only when its setting is on and nothing earlier matched.
        Document doc=Jsoup.parse(content,originUrl);
        if(AppSettings.getInstance().isSniffer()){
            type=detectMediaType(originUrl,doc);
        }
        if(AppSettings.getInstance().isTrans()&&type==0){
            // cname is passed here, so detectCatalogType's check for 图 tests the name, not the
            // URL.
            type=detectCatalogType(cname,doc);
        }
        if(AppSettings.getInstance().isPreload()&&type==0){
            //提取下一页链接
            String nextUrl=findNextLinkUrl(doc);
            // The current URL is overwritten even with null, so a page without a next link clears
            // the earlier value.
            AppState.setCurrentUrl(nextUrl);
            if(nextUrl!=null){
                type=10;
            }
        }
        return type;
    }

    private static int detectMediaType(String originUrl,Document doc){
        Element metaMedia=doc.getElementById("metaMedia");
        List<ReadProgress> links = LinkListView.getLinks(originUrl);
        // Runs when the page has a metaMedia element or a link list is already registered for this
        // URL.
        if (metaMedia!=null||links!=null) {
            if(links==null){
                // The new list is registered before filling so later calls for the same URL find
                // it.
                links = new ArrayList<>();
                LinkListView.putLinks(originUrl, links);
            }
            if(metaMedia!=null) {//新增
                Elements as = metaMedia.getElementsByTag("a");
                Element e;
                for (int i = 0; i < as.size(); i++) {
                    e = as.get(i);
                    addMediaUrl(links, e.attr("abs:href"));
                }
            }
            if (links.size() != 0) {
                //通知更新
                String url = links.get(0).getChapterName();
                AppState.setPendingUrl(url);
                if(UrlUtils2.isRedirectUrl(url)){//跳转优先下载
                    return 8;
                }
                // A single media link gives 9 when the page URL is itself media or the link is
                // audio, 8 when it is video; other non-empty lists give 11, and an empty list
                // falls through to 0.
                if(links.size()==1&&FileTypeUtils.isMedia(url)){
                    if(FileTypeUtils.isMedia(originUrl)){
                        return 9;
                    }else if(FileTypeUtils.isAudio(url)){
                        return 9;
                    }else if(FileTypeUtils.isVideo(url)){
                        return 8;
                    }
                }
                return 11;
            }
        }
        return 0;
    }

    //存在的替换，不存在的插入【重定向在最前面】
    public static void addMediaUrl(List<ReadProgress> links,String aUrl){
        // Links are compared by full URL, then by file name: a same-named file replaces the stored
        // URL in place, keeping its slot.
        String fileName=UrlUtils2.getFileName(aUrl);
        for (int i = 0; i < links.size(); i++) {
            String name=links.get(i).getChapterName();
            if(name.equals(aUrl)){
                return;
            }
            String name2=UrlUtils2.getFileName(name);
            if(name2.equals(fileName)){//替换
                links.get(i).setChapterName(aUrl);
                return;
            }
        }
        //插入
        ReadProgress item=new ReadProgress();
        item.setChapterName(aUrl);
        item.setPosition(0);
        // New redirect links go to the front, others to the end; each new entry starts at position
        // 0.
        if(UrlUtils2.isRedirectUrl(aUrl)){
            links.add(0,item);
        }else {
            links.add(item);
        }
    }

    private static int detectCatalogType(String originUrl,Document doc) {
        boolean find = false;
        int count = 0;
        Elements es = doc.select("a");
        Element e;
        String text;
        for (int i = 0; i < es.size(); i++) {
            e = es.get(i);
            text = e.text();
            // A short text with a catalog keyword decides at once; longer texts are taken as other
            // page modules.
            if(text.length()<10){//排除其他模块
                for (String keyword:catalogKeywords){
                    if(text.contains(keyword)){
                        return 4;//目录一般少于10字文本
                    }
                }
            }
            // Counts links that read like chapter titles: 第 together with 章 or 节.
            if (text.contains("第") && (text.contains("章") || text.contains("节"))) {
                count++;
            }
            // find ends true once any link text holds a next-page or next-picture keyword.
            if (!find && text.contains("下一页")||text.contains("下页")||text.contains("下一张")||text.contains("下张")) {
                find=true;
            }
        }
        // Ten or more chapter links give 4; else a long low-link paragraph gives 2; else a name
        // containing 图 with a next link gives 3.
        if (count >= 10){
            return 4;
        }else if(hasLongParagraph(doc)){
            return 2;
        }else if (originUrl.contains("图") && find) {
            return 3;
        }
        return 0;
    }

    public static boolean containsNextWord(String text){
        boolean isNext = text.contains("下一小节") || text.contains("下一节") || text.contains("下节") || text.contains("下一页") ||
                text.contains("下页") || text.contains("下一章") || text.contains("下章") || text.contains("下一张") ||
                text.contains("下张") || text.contains("后一页") || text.contains("后页");
        return isNext;
    }

    public static int remoteContentLength(String urlToConn){
        int FL=0;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlToConn);
            conn = (HttpURLConnection) url.openConnection();
            // Requesting identity encoding makes the length that of the uncompressed body.
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.connect();
            // getContentLength returns -1 when the header is absent; any exception leaves 0.
            FL = conn.getContentLength();
        } catch (Exception e) {
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return FL;
    }

    /**
     * 段落长度检测：某类块中存在超过500字且链接很少的文本时返回 true
     */
    private static boolean hasLongParagraph(Document doc) {
        String text;
        Element e;
        // article blocks are checked before div ones; the first tag with a qualifying text returns
        // true.
        for (String tag : blockTags) {
            String textMax2="";
            Elements blocks = doc.select(tag);
            for (int i = 0; i < blocks.size(); i++) {
                e = blocks.get(i);
                text = e.text();
                int len = text.length();//文字长度
                Elements as = e.select("a");
                double rate = as == null || as.size() == 0 ? 1000 : len / as.size();
                // A block counts with over 200 characters and over 200 characters per link, and
                // replaces the kept text when longer than 80% of it. E.g. 800 characters with 2
                // links gives rate 400, is kept, and 800 > 500 returns true.
                if (rate > 200&&len>200&&len>textMax2.length()*0.8) {
                    textMax2=text;
                }
            }
            if(!TextUtils.isEmpty(textMax2)&&textMax2.length()>500) {
                return true;
            }
        }
        return false;
    }

    public static String findNextLinkUrl(Document doc) {
        Elements es = doc.getElementsByTag("a");
        Element e;
        String text;
        for (int i = 0; i < es.size(); i++) {
            e = es.get(i);
            text = e.text();
            String url = e.attr("abs:href");
            // The first anchor in document order with a next keyword and an absolute http link is
            // returned.
            if(containsNextWord(text)&&UrlUtils2.startsWithHttp(url)){
                return url;
            }
        }
        return null;
    }

    public static boolean hasNextLink(String originUrl,String content) {
        String link=findNextLinkUrl(Jsoup.parse(content,originUrl));
        // An empty or null link gives false.
        return !TextUtils.isEmpty(link)&&UrlUtils2.startsWithHttp(link);
    }

    public static String normalizeTitle(String videoTitle) {
        String[] symbols={",","?","!",":",";","。","，","？","！","：","；"};
        for (String sym:symbols){
            // ASCII and full-width punctuation all become @ before runs shrink, e.g. "a,?b" gives
            // "a@@b" and then "a@b"; newlines and double spaces are removed after trimming.
            videoTitle=videoTitle.replace(sym,"@");
        }
        videoTitle=videoTitle.replace("@@@","@").replace("@@","@").trim().replace("\n","").replace("  ","");
        return videoTitle;
    }

    public static int detectSourceType(String hUrl,String suCname) {
        //尚无待处理链接时记录
        int type=0;
       // Records only when no media URL is pending and hUrl is not itself media: suCname becomes
       // pending and the result is 9 for audio, else 8; otherwise 0 and the pending URL stays.
       if(AppState.getPendingUrl()==null&&!FileTypeUtils.isMedia(hUrl)){
           type=8;
           if(FileTypeUtils.isAudio(suCname)){
               type=9;
           }
           AppState.setPendingUrl(suCname);
       }
       return type;
    }

    //章节
    private static final String[] blockTags={"article","div"};
}
