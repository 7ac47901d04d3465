/*
 * Turns a novel site's table-of-contents page into a chapter list, and into a small HTML fragment
 * of chapter links. The constructor either parses the HTML it is given or fetches the page, and
 * loads per-host sort and reverse flags and a per-url catalog selector from StorageDao.
 * parseChapters tries a series of sources in order: a metaContent block, the remembered selector,
 * ul/ol lists, div containers and finally the whole document, recording in mode how specific the
 * match was. Less specific matches are narrowed by keepLargestGroup, then duplicates and
 * navigation entries at the head or tail are cut. buildCatalogHtml renders that list together with
 * buildNavigationHtml's next-page and original-page links, while findNextAction produces a URL or
 * a javascript: snippet for reaching the next page.
 */
package cn.zalnevik.catalog;

import android.text.TextUtils;

import cn.zalnevik.App;
import cn.zalnevik.R;
import cn.zalnevik.dao.StorageDao;
import cn.zalnevik.reader.bean.ChapterInfo;
import cn.zalnevik.util.UrlUtils2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class CatalogParser {
    /**
     * Static, so one value is shared by every instance: each constructor replaces it with the
     * selector stored for its url, which may be null, and rememberSelector overwrites it when a
     * list is recognised.
     */
    private static String catalogSelector;

    private String url;

    private String title;

    private String html;

    /**
     *  0 - tag只有一个
     *  1 - tag有多个
     *  2 - 在整个文档中查找
     *
     */
    private int mode = 1;

    /**
     * Link lists shorter than this are treated as too short to be a catalog, both in
     * chooseChapterLinks and in parseChapters' whole-document fallback.
     */
    private int minListSize = 10;

    /**
     * Set when storage holds a "reversal" value for the page's host; chapter lists then go through
     * PageClassifier.sortChaptersByOrder.
     */
    private boolean reversed = false;

    /**
     * Set when storage holds a "sort" value for the host; chapter lists then go through
     * PageClassifier.sortChaptersByNumber, which runs before any reversal.
     */
    private boolean sorted = false;

    /**
     * Stays null if parsing or fetching fails. In that case parseChapters and buildCatalogHtml
     * return empty results, while the other public methods dereference it directly.
     */
    private Document document;

    /**
     * The flags are keyed by host but the selector by the full url. With html supplied, it is
     * parsed with url as its base so that abs:href lookups resolve relative links. With null html
     * the page is fetched with a 20-second timeout and a generic browser user agent, and its
     * serialized form is kept for findNextAction's "$" check. Failures are only printed, leaving
     * document null.
     */
    public CatalogParser(String url, String title, String html) {
        String host = UrlUtils2.extractHost(url);
        reversed = StorageDao.getInstance().hasValue(host, "reversal");
        sorted = StorageDao.getInstance().hasValue(host, "sort");
        catalogSelector = StorageDao.getInstance().getString(url, "catalog_selector");

        this.url = url;
        this.title = title;

        if(html != null){
            try {
                this.html = html;
                document = Jsoup.parse(html,url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            try {
                document = Jsoup.connect(url).timeout(20000).userAgent("Mozilla/5.0").get();
                this.html = document.outerHtml();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the next-page target of the first element of the given tag whose text is exactly one
     * of the three next-page labels. For that element it tries in turn: an absolute http link
     * (anchors only), a raw href over two characters, an onclick over two characters, a jQuery
     * click on its id, and a jQuery click on the nth element sharing its first class. The loop
     * stops once a candidate yields a value; null means nothing matched.
     */
    private String findNextLink(String tag) {
        String nextUrl = null; //下一页地址
        Elements links = document.select(tag);
        for (int i = 0; nextUrl == null && i < links.size(); ++i) {
            String linkText = links.get(i).text();
            if (linkText.equals("下一页") || linkText.equals("下页") || linkText.equals("下50章")) {
                if (tag.equals("a") && links.get(i).attr("abs:href").contains("http")) {
                    nextUrl = links.get(i).attr("abs:href");
                }
                if (tag.equals("a") && nextUrl == null && links.get(i).attr("href").length() > 2) {
                    nextUrl = links.get(i).attr("href");
                }
                if (nextUrl == null && links.get(i).attr("onclick").length() > 2) {
                    nextUrl = links.get(i).attr("onclick");
                }
                if (nextUrl == null && links.get(i).id().length() > 1) {
                    nextUrl = "$('#" + links.get(i).id() + "').click()";
                }
                if (nextUrl == null && links.get(i).className().length() > 1) {
                    String clsName = links.get(i).className();
                    // Only the first class name is used. j is the index among all elements with
                    // that class, and the last one with the same text wins; for example, the third
                    // ".btn" carrying the label gives "$('.btn')[2].click()".
                    Elements classes = document.select("." + clsName.split(" ")[0]);
                    for (int j = 0; j < classes.size(); j++) {
                        if (classes.get(j).text().equals(linkText)) {
                            nextUrl = "$('." + clsName.split(" ")[0] + "')[" + j + "].click()";
                        }
                    }
                }
            }
        }

        return nextUrl;
    }

    /**
     *  从一段章节中抽取指定范围的章节列表
     * @param chapters 将要被抽取的章节列表
     * @param start 从该位置开始抽取(下标)
     * @param end 到这个位置结束(下标)
     * @return 抽取出来的列表
     */
    private List<ChapterInfo> sliceChapters(List<ChapterInfo> chapters, int start, int end){
        // start and end are inclusive indexes and must lie within the list; a null or empty input
        // yields an empty list. The copied entries are renumbered from 0, which changes position
        // on the same ChapterInfo objects the input holds.
        List<ChapterInfo> cList = new ArrayList<>();

        if (chapters != null && chapters.size() != 0) {
            for(int i = start; i <= end; i++){
                cList.add(chapters.get(i));
            }
        }

        for(int i=0;i<cList.size();i++){
            cList.get(i).setPosition(i);
        }

        return cList;
    }

    /**
     *  将列表中的所有Element都转换为章节
     * @param links 带转换的链接列表
     * @return 转换后的章节列表
     */
    private List<ChapterInfo> toChapters(Elements links)
    {
        List<ChapterInfo> chapters = new ArrayList<>();

        if (links == null || links.size() == 0) {
            return chapters;
        }

        int size = links.size();
        for (int i=0; i<size; i++) {
            // abs:href resolves against the document's base url, so relative chapter links become
            // absolute, and links that cannot be resolved come back empty and fail the http test
            // below.
            String href = links.get(i).attr("abs:href");

            String text = links.get(i).text();
            // Keeps an anchor only if its absolute href contains http, does not end in "#", and
            // contains none of "ooter", "/txt.html" or "index.html?b_f". Its text must also be
            // non-empty and not one of the site-navigation labels such as login, register,
            // bookmark, back, home, catalog or ranking.
            if(href.contains("http") && !href.endsWith("#") && !href.contains("ooter") && !href.contains("/txt.html")
                    && !"".equals(text) && !text.equals("登录") && !text.equals("注册") && !text.equals("收藏") && !text.equals("返回") && !href.contains("index.html?b_f")
                    && !text.equals("首页") && !text.equals("男生") && !text.equals("女生") && !text.equals("会员") && !text.equals("目录")
                    && !text.equals("排行") && !text.equals("分类") && !text.equals("出版") && !text.equals("分类") && !text.equals("倒序")
                    && !text.equals("免费")){
                ChapterInfo chapter = new ChapterInfo();

                chapter.setPageRange(href);
                chapter.setTitle(text);
                chapters.add(chapter);
            }
        }

        return chapters;
    }

    /**
     *  通过寻找li或者dd标签来判断章节列表
     * @param div 需要寻找的div
     * @return 找到的列表
     */
    private Elements chooseChapterLinks(Element div)
    {
        // Picks the anchors inside li, dd or td elements, whichever holds the most, with ties
        // going to li and then dd; for example, 30 li anchors and 30 dd anchors gives the li set.
        // It falls back to every anchor in div when no such cell holds one or the chosen set has
        // fewer than minListSize links. Returns null only for a null div.
        Elements chapLinks = null;

        if(div != null) {
            //ul数目、ol数目、dl数目、table数目
            int ulN = div.select("ul").size(), olN = div.select("ol").size(),dlN = div.select("dl").size(), tbN = div.select("table").size();

            //li里面的a、dd里面的a、td里面的a
            int liN = div.select("li").select("a").size(), ddN = div.select("dd").select("a").size(), tdN = div.select("td").select("a").size();

            //整个div下面只有一个ul、ol、dl、table
            boolean singleList = (ulN < 2 && olN < 2 && dlN < 2 && tbN < 2);

            //li、dd或td中有超链接
            boolean containA = (liN > 0 || ddN > 0 || tdN > 0);

            if (containA) {
                if (liN >= ddN && liN >= tdN ) {
                    chapLinks = div.select("li").select("a");
                } else if (ddN >= tdN && ddN > liN) {
                    chapLinks = div.select("dd").select("a");
                } else
                    chapLinks = div.select("td").select("a");

                if (chapLinks == null || chapLinks.size() < minListSize) {
                    //小于最短目录长度地列表
                    chapLinks = div.select("a");
                }
            } else {
                chapLinks = div.select("a");
            }

            // Side effect: mode becomes 0 only when no ul, ol, dl or table appears twice or more
            // and the cells hold anchors, and 1 otherwise, so each call overwrites the mode left
            // by the previous call.
            if(singleList && containA)
                mode = 0;
            else
                mode = 1;
        }

        return chapLinks;
    }

    /**
     *  记住要用具体的选择器查找目录链接
     * @param div 已经找到的很可能有目录地div
     * @param depth 深度，是为了防止ul或者ol嵌套时能够查到父div有地ID或者class属性
     */
    private void rememberSelector(Element div,boolean depth){
        // Prefers an id selector, then a class selector, but only when exactly one element in the
        // document carries that class. Otherwise, when depth is true, it tries the parent once;
        // with depth false nothing more is tried and catalogSelector keeps its old value.
        String id=div.id();
        String clsName = div.className();
        //如果有id，则保存id选择器
        if(!TextUtils.isEmpty(id)){
            catalogSelector = "#"+id;
        }
        //如果有className而且页面有且只有一个该类名的元素，则保存className选择器
        else if(!TextUtils.isEmpty(clsName) && document.getElementsByClass(clsName).size() == 1){
            catalogSelector = "."+clsName;
        }
        else if(depth){
            rememberSelector(div.parent(),false);
        }
    }


    /**
     *  将列表中得所有url按规则分组，返回最大组中所有的节点
     * @param links 链接list、需要分组
     * @return 分组后的链接list
     */
    private List<ChapterInfo> keepLargestGroup(List<ChapterInfo> links){
        List<ChapterInfo> nList = new ArrayList<>();

        //每100个链接为一组
        int groups = 1;
        // Links are handled in blocks of 100 starting at g*100, and the block whose index equals
        // size/100 - 1 also takes every link past its own hundred.
        if(links.size() > 100)
            groups  = (links.size() / 100) + 1;
        for(int g=0;g<groups;g++){
            int start = g * 100;
            List<ChapterInfo> tmp = new ArrayList<>();
            //将该组需要处理的url存入临时列表
            for(int k=start; k < start + 100 && k < links.size();k++){
                tmp.add(links.get(k));
            }
            //最后一个满组同时加入剩余的所有元素
            if(g == links.size() / 100 -1){
                for(int k=start+100;k < links.size();k++){
                    tmp.add(links.get(k));
                }
            }

            //以下为每组的逻辑
            List<Integer> cas = new ArrayList<>();
            int prex = 0;
            Map<String, Integer> dir = new HashMap<String, Integer>();
            for(int m=0;m<tmp.size();m++){
                int future = 0;
                String[] ps = tmp.get(m).getPageRange().split("/");
                for(int n=0;n<ps.length-1;n++){
                    if(dir.get(ps[n]) == null){
                        dir.put(ps[n], prex);
                        prex ++;
                    }
                    future = future * 10 + dir.get(ps[n]);
                }
                cas.add(future);
            }
            List<int[]> mate = new ArrayList<>();
            // For each link m, down collects the indexes n ≤ m with the same signature, m
            // included, so the entry for the last member of a signature class lists that whole
            // class and is never empty.
            for(int m=0;m<cas.size();m++){
                String down = "";
                for(int n=0;n<cas.size();n++){
                    boolean temp = (cas.get(m).equals(cas.get(n)) && (m < n));
                    if (!temp && cas.get(m).equals(cas.get(n)))
                        down += (n + ",");
                }
                String[] downs = down.split(",");
                int[] intDowns = new int[downs.length];
                for(int n=0;n<downs.length;n++)
                    intDowns[n] = Integer.parseInt(downs[n]);
                mate.add(intDowns);
            }
            // The longest entry wins, with the first to reach that length winning ties, so each
            // block contributes the links of its most common directory in page order.
            int max = 0, index = 0;
            for(int m=0;m<mate.size();m++){
                if(mate.get(m).length > max){
                    max = mate.get(m).length;
                    index = m;
                }
            }
            if(mate.size() != 0){
                int[] canDownLink = mate.get(index);
                for(int m=0;m<canDownLink.length;m++)
                    nList.add(tmp.get(canDownLink[m]));
            }
        }

        return nList;
    }

    /**
     *  构建网页跳转链接
     * @return 跳转链接列表网页源代码
     */
    private String buildNavigationHtml(){
        String nextUrl = "",link;
        // Always-visible link back to the source page; the url is HTML-escaped because it sits
        // inside a quoted attribute.
        String navPage = "<span><a href='"+ TextUtils.htmlEncode(url) +"'>原网页</a></span>";

        if (document != null && document.getElementById("metaNext") != null) {
            nextUrl = document.getElementById("metaNext").attr("abs:href");
        }

        if(document != null){
            try {
                Elements links = document.select("a");
                if (links != null && links.size() != 0) {
                    for(int i=0;i<links.size();i++){
                        String linkText = links.get(i).text();
                        link = links.get(i).attr("abs:href");
                        // An anchor containing "下一页" is taken only if it is absolute and nothing
                        // was found yet. Any anchor containing "下页" replaces the current value,
                        // even a metaNext target, so the last such anchor on the page wins.
                        if(linkText.contains("下一页") && link.startsWith("http") && nextUrl.equals(""))
                            nextUrl = link;
                        else if(linkText.contains("下页")) {
                            nextUrl = link;
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        String nextPage = "";
        if(!nextUrl.equals("")){
            // The catalog: prefix marks the hidden anchor as the link to the next catalog page; no
            // anchor is written when nothing was found.
            nextPage = "<a class='next' href='catalog:"+TextUtils.htmlEncode(nextUrl)+"'></a>";
        }

        String pageTemplate = "<div style='display:none;'>"+nextPage+"</div><div style='font-size:14px;text-align:center;'>" + navPage + "</div>";
        return pageTemplate;
    }

    /**
     *  获取书名
     * @return 书名
     */
    private String getBookTitle(){
        String bookTitle;
        // A metaTitle element overrides everything. Otherwise the constructor's title is used,
        // falling back to the url, which is then also stored into title for later calls.
        if (document != null && document.getElementById("metaTitle") != null) {
            bookTitle = document.getElementById("metaTitle").text();
        } else {
            if(title == null)
                title = url;
            bookTitle = title;
        }
        return bookTitle;
    }

    /**
     *  找到真正的目录地址
     * @return 目录地址
     */
    public String findCatalogUrl(){
        // Needs a parsed document. Returns the absolute href of the first anchor, in document
        // order, whose text has at most 10 characters and contains one of the catalog keywords, so
        // long sentences that merely mention a keyword are passed over. Returns null when none
        // match.
        Elements elements = document.select("a");
        String[] keywords = {"章节目录","查看目录","查看完整目录","全部章节","查看更多章节"};
        for(Element e:elements){
            String text = e.text();
            if(text.length() <= 10)
                for(String keyword:keywords){
                    if(text.contains(keyword)){
                        return e.attr("abs:href");
                    }
                }
        }
        return null;
    }

    /**
     *  移除一些重复的章节
     * @param chapters 带处理的章节列表
     * @return 去除重复后的列表
     */
    public List<ChapterInfo> removeDuplicates(List<ChapterInfo> chapters){
        // Works on the caller's list itself, which must be mutable. Scanning from the end, for
        // each entry the first earlier entry with the same pageRange is removed, so the later copy
        // survives: [A, B, A] becomes [B, A].
        List<ChapterInfo> tmpChapters = chapters;
        if(tmpChapters != null && tmpChapters.size() != 0){
            for(int i=tmpChapters.size()-1;i>0;i--){
                boolean isFind = false;
                for(int k=0;!isFind && k<i;k++){
                    if(tmpChapters.get(i).getPageRange().equals(tmpChapters.get(k).getPageRange())){
                        tmpChapters.remove(k);
                        isFind = true;
                    }
                }
            }
        }
        return tmpChapters;
    }
    
    /**
     * 生成目录页网页代码
     * @return 生成的html代码
     */
    public String buildCatalogHtml(){
        if(document != null) {
            //分析该页面，获得章节目录
            List<ChapterInfo> chapters = parseChapters();

            //拼接章节列表
            StringBuilder ps = new StringBuilder();
            ps.append("<div class='list'>");
            // No chapters means an empty string rather than an empty list div.
            if (chapters == null || chapters.size() == 0) {
                return "";
            }

            //拼接所有章节的跳转链接
            for (ChapterInfo chapter : chapters) {
                // The hash of the chapter url serves as the paragraph id, so a given chapter gets
                // the same id each time the list is built.
                int key = chapter.getPageRange().hashCode();
                // The read: prefix marks the link as opening a chapter; url and title are both
                // escaped because they come from the page.
                ps.append("<p id='").append(key).append("'>").append("<a href='read:").append(TextUtils.htmlEncode(chapter.getPageRange())).append("'>").append(TextUtils.htmlEncode(chapter.getTitle())).append("</a></p>");
            }

            ps.append("</div>");

            //生成代码最终包装成html网页
            ps.append(buildNavigationHtml());
            
            return ps.toString();
        }
        
        return "";
    }

    /**
     *  找到下一页的链接或者脚本
     * @return 下一页脚本或者链接
     */
    public String findNextAction(){
        //js为下一页执行被的代码
        String action = null;
        // Tags are tried from most to least specific, anchors first, stopping at the first tag
        // that yields a target.
        try {
            //先找当前页面下所有的A标签，看是否能找到一个是下一页
            action = findNextLink("a");
            //到所有的buttons、span、div里面去找下一页，知道找到一个元素中包含下一页的话
            //find link functions in button first
            if (action == null) {
                action = findNextLink("button");
            }
            if (action == null) {
                action = findNextLink("span");
            }
            if (action == null) {
                action = findNextLink("div");
            }

            boolean hasSharpCommand;
            //页面源码中是否含有$
            hasSharpCommand = html.contains("$");

            //xmkanshu.com不尝试
            if(url.contains("xmkanshu.com")){
                hasSharpCommand = false;
            }

            // The select fallback runs only when the page source contains "$", the host is not the
            // excluded one, and the action found is neither an http link nor text from which
            // PageClassifier.parseChapterNumber reads a nonzero number.
            if (hasSharpCommand && (action == null || (!action.contains("http") && PageClassifier.parseChapterNumber(action) == 0))) {
                //找不到下一页的时候直接选择select下拉选项栏中的下一项
                Elements sels = document.select("select");
                if (sels.size() != 0 && sels.get(0).select("option").size() != 0) {
                    //选出第一个子项目
                    String firstOpt = sels.get(0).select("option").get(0).val();
                    // If option values start at 0 or 1, jQuery steps the select to the next value.
                    // Otherwise, if the first select has an id, its selectedIndex is set to 1 and
                    // a change event is fired.
                    if(firstOpt.equals("0")) {
                        //选择下一项
                        action = "$('select').val(1).change()";
                    }else if(firstOpt.equals("1")){
                        //选择下一项
                        action = "$('select').val(2).change()";
                    }else if (sels.get(0).id().length() > 1) {
                        //如较为特殊地情况，在select有ID地情况下这样组合javascript
                        String id = sels.get(0).id();
                        action = "$(function(){$('#" + id + "').get(0).selectedIndex=1;$('#" + id + "').change();})";
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The fallback script scrolls the body down by its full height.
        if (action == null && url.contains("wap.cmread.com") || url.contains("m.zhangyue.com"))
            action = "document.body.scrollTop=document.body.scrollHeight";

        //action不包含http和javascript:时直接添加javascript:前缀
        if (action != null && !action.contains("http") && !action.contains("javascript:"))
            action = "javascript:" + action;
        // By now any action containing neither "http" nor "javascript:" carries the javascript:
        // prefix; for example, "$('#next').click()" becomes "javascript:$('#next').click()".
        return action;
    }

    /**
     * @return 返回章节列表
     */
    public List<ChapterInfo> getChapters() {
        // Needs a parsed document. Unlike parseChapters, it takes every anchor without container
        // detection, accepting http and file links that have text. It excludes two labels, one of
        // them being the "原网页" original-page link that buildNavigationHtml emits.
        Elements links = document.select("a");
        List<ChapterInfo> chapters = new ArrayList<>();

        if (links == null || links.size() == 0) {
            return chapters;
        }

        for(int i=0;i<links.size();i++){
            String href = links.get(i).attr("abs:href");
            String text = links.get(i).text();
            if((href.startsWith("http") || href.startsWith("file")) && !TextUtils.isEmpty(text) && !text.equals("加载下一页") && !text.equals("原网页")) {
                ChapterInfo chapter = new ChapterInfo();
                chapter.setPageRange(href);
                chapter.setTitle(text);
                chapters.add(chapter);
            }
        }

        // Positions are set in page order before sorting so the sort helpers receive them, then
        // renumbered so that the final order runs from 0 to n-1.
        for(int i=0;i<chapters.size();i++){
            chapters.get(i).setPosition(i);
        }

        if(sorted)
            chapters = PageClassifier.sortChaptersByNumber(chapters,false);
        if(reversed)
            chapters = PageClassifier.sortChaptersByOrder(chapters,false);

        for(int i=0;i<chapters.size();i++){
            chapters.get(i).setPosition(i);
        }

        return chapters;
    }

    /**
     * 从指定的网址解析章节列表
     * @return 章节列表
     */
    public List<ChapterInfo> parseChapters() {
        List<ChapterInfo> chapters = new ArrayList<>(), rechapters = null; //rechapters是中间变量
        Elements chapLinks = null;

        try {
            if(document == null)
                return chapters;

            // A metaContent element cuts detection short: its anchors are only filtered by
            // toChapters, with no grouping, duplicate removal, trimming or sorting.
            Element metaContent = document.getElementById("metaContent");
            //如果meta画出已有内容则直接返回
            if(metaContent != null)
                return toChapters(metaContent.select("a"));

            Elements root = document.select("div");

            if (root == null)
                return chapters;

            //找到记录过多目录选择器，从这里直接查找目录列表
            if(catalogSelector != null){
                // The remembered selector is used only when it matches exactly one element; its li
                // anchors are then taken with mode 0.
                Elements links = document.select(catalogSelector);
                if(links != null && links.size() == 1){
                    chapLinks = links.select("li").select("a");
                    mode = 0;
                }
            }

            //优先从列表中找目录
            if(chapLinks == null){
                List<Element> divList = new ArrayList<>();
                String[] tags = {"ul","ol"};
                for(String tag:tags){
                    Elements list = document.select(tag);
                    if(list != null && list.size() != 0)
                        divList.addAll(list);
                }
                for (Element value : divList) {
                    Elements links = value.select("li").select("a");

                    // A ul or ol qualifies with at least 10 li anchors, a count divisible by 5 (20
                    // or 50, but not 23), and a next action on the page. findNextAction looks at
                    // the whole page, not at this list, so that test gives the same answer for
                    // every candidate. The first qualifying list is remembered as the catalog
                    // selector.
                    if (links != null && links.size() >= 10 && links.size() % 5 == 0 && findNextAction() != null) {
                        rememberSelector(value,true);
                        chapLinks = links;
                        mode = 0;
                        break;
                    }
                }
            }

            //没有列表，再在div找目录
            if(chapLinks == null) {
                if (root != null && root.size() != 0) {
                    //容器层搜寻
                    chapLinks = chooseChapterLinks(document);
                    //第一个div中option里的链接数
                    int multiByCatalog = root.get(0).select("option").select("a").size();

                    // Every div is visited in document order. A div replaces the current result
                    // when it has no anchors inside option elements and more than 0.7 × (current
                    // size − multiByCatalog) links; for example, against 200 current links with
                    // none in options, a div needs over 140. Inner divs come after their parents,
                    // so a tighter container that keeps most links tends to win, and mode ends up
                    // as set by the last div examined.
                    for(int i = 0;i < root.size(); i++){
                        Elements divLinks = chooseChapterLinks(root.get(i));
                        boolean findSec = false;

                        //链接数大于当前结果的0.7倍
                        if(divLinks != null && chapLinks != null && root.get(i).select("option").select("a").size() == 0 && divLinks.size() > 0.7 * (chapLinks.size() - multiByCatalog))
                            findSec = true;

                        //大于搜索范围之后的数量时替换
                        if(findSec)
                            chapLinks = divLinks;
                    }
                }
            }

            //如果还是没有，就在整个文档中找
            if((mode != 0 && chapLinks != null && chapLinks.size() < minListSize) || chapLinks == null){
                // Whole-document fallback, used when nothing was found, or when a result outside
                // mode 0 has fewer than minListSize links; mode 2 marks it for grouping.
                chapLinks = chooseChapterLinks(document);
                mode = 2;
            }

            //将链接转换为章节并过滤无关链接
            rechapters = toChapters(chapLinks);

            // Only modes 1 and 2 are narrowed to the dominant link directory; mode 0 lists are
            // taken whole.
            if(mode == 1 || mode == 2){
                //通过比较链接的异同来筛选
                if((mode == 1 || mode == 2) && rechapters != null && rechapters.size() != 0){
                    rechapters = keepLargestGroup(rechapters);
                }
            }
            chapters = rechapters;

            //去除重复的章节链接
            if(chapters == null || chapters.size() == 0)
                return chapters;
            // Duplicates are removed before trimming, so the middle index used below refers to the
            // deduplicated list.
            chapters = removeDuplicates(chapters);

            //章节数目较多，无法控制长度，所以用两遍搜索来定
            //定首尾看有没有无用章节如登录、注册之类
            int front = 0, back = chapters.size()-1;

            //正面搜索，即“登陆”“注册”之类出现在哪一页
            boolean findF = true;
            // Junk titles (login, register, anything mentioning client, previous or next page) are
            // searched outward from the middle. The first one at or after the middle ends the list
            // just before it; for example, 20 chapters with "下一页" at index 18 keep indexes up to
            // 17.
            for(int i=chapters.size()/2;findF && i<chapters.size();i++){
                String name = chapters.get(i).getTitle();
                if(name.equals("登录") || name.equals("注册") || name.contains("客户端")
                        || name.equals("上一页") || name.equals("下一页")){
                    findF = false;
                    back = i-1;
                }
            }

            //背面搜索，即“登陆”“注册”之类出现在哪一页
            boolean findB = true;
            // The backward scan stops at index 1, so index 0 is never checked, and the first junk
            // title at or below the middle moves the start just past it. A junk title exactly at
            // the middle is hit by both scans, which leaves front greater than back and the slice
            // empty.
            for(int i=chapters.size()/2;findB && i>0;i--){
                String name = chapters.get(i).getTitle();
                if(name.equals("登录") || name.equals("注册") || name.contains("客户端")
                        || name.equals("上一页") || name.equals("下一页")){
                    findB = false;
                    front = i+1;
                }
            }

            //设定章节的开始深度和结束深度，将首尾不必要的章节扔掉
            chapters = sliceChapters(chapters,front,back);

            // Sorting by number runs before reversal, and both see the positions set by
            // sliceChapters.
            if(sorted)
                chapters = PageClassifier.sortChaptersByNumber(chapters,false);
            if(reversed){
                chapters = PageClassifier.sortChaptersByOrder(chapters,false);
            }

            //重新设置章节序号
            for(int i=0;i<chapters.size();i++){
                chapters.get(i).setPosition(i);
            }

        } catch (Exception e) {
            // On any failure, whatever chapters held at that point is returned, which can be the
            // initial empty list or a list not yet filtered.
            e.printStackTrace();
        }

        return chapters;
    }

    public String getFullTitle() {
        // The prefix comes from a string resource, so the application context must be available.
        String template = App.getAppContext().getString(R.string.title_catalog_page);

        return template + getBookTitle();
    }
}
