/*
 * Turns a novel site's chapter pages into plain text or HTML and stores each chapter as one file
 * in a per-book directory. A chapter can span several pages. findNextPageUrl picks the next-page
 * link and refuses links that point at another chapter in the list given to setChapters.
 * extractText finds the body through a metaContent element, a stored CSS selector or a
 * text-density search. cacheChapter is driven one page per call and carries the pending page URL
 * and the text gathered so far on the ChapterInfo, while loadChapter downloads every page itself;
 * setBookId must run before either.
 */
package cn.zalnevik.catalog;

import android.text.TextUtils;

import cn.zalnevik.App;
import cn.zalnevik.dao.StorageDao;
import cn.zalnevik.h.settings.MetaSettings;
import cn.zalnevik.h.settings.ReadSettings;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.reader.bean.ChapterInfo;
import cn.zalnevik.util.NetworkUtils;
import cn.zalnevik.util.UrlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 *
 * 章节缓存控制器
 *
 * 流程说明：
 *      执行 setBookId 创建缓存目录。
 *      执行 setChapters 设置目录，用于判断下一页链接是否属于其他章节。
 *      执行 cacheChapter 抓取并缓存章节页面，loadChapter 在缓存不存在时下载整章。
 *
 */

public class ChapterFetcher {

    /**
     * Jsoup decodes the entity to the non-breaking space character, which elementToText strips
     * from extracted text.
     */
    private final String nbspText=Jsoup.parse("&nbsp;").text();
    /**
     * Heading and list tags that elementToText removes from the content element, each only when
     * exactly one such element occurs inside it.
     */
    private final String[] removeTags = {"h1","h2","h3","ul","header","footer"};
    /**
     * Candidate containers that findContentElement scans in this order; a pick from a later tag
     * can replace an earlier one.
     */
    private final String[] contentTags = {"article","div","tr"};
    /**
     * Markup that should end a line: elementToText appends a [br] marker after each exact spelling
     * so the break survives Jsoup's whitespace-collapsing text(). A tag with attributes, such as
     * <div class='x'>, does not match.
     */
    private final String[] lineBreakTags = {"<div>","<p>","</div>","</p>","<br>","</br>","<br/>","<br />","<h1>","<h2>","<h3>","<h4>","<h5>","<h6>","</h1>","</h2>","</h3>","</h4>","</h5>","</h6>"};
    /**
     * Null until setBookId runs; every cache path is built as this directory plus "/" plus a
     * hashCode.
     */
    private String cacheDir;//缓存文件目录
    /**
     * Lazily created shared instance; cacheDir and chapters live on it, so every caller works on
     * the book set last.
     */
    private static ChapterFetcher instance;
    /**
     * Iterated by findNextPageUrl without a null check, so setChapters must run before any page
     * with a next-page link is processed.
     */
    private List<ChapterInfo> chapters;//原始章节目录。

    public static ChapterFetcher getInstance(){
        // The first check skips locking once the instance exists; the second check, inside the
        // lock, stops two threads that both saw null from each creating one.
        if(instance==null){
            synchronized (ChapterFetcher.class){
                if(instance==null){
                    instance=new ChapterFetcher();
                }
            }
        }
        return instance;
    }

    //缓存内容：
    //  存在下一页时，内容暂存到 url 中，
    //  否则追加保存到缓存文件中
    public void cacheChapter(ChapterInfo chapterInfo,String content){
        // cachedRange holds the URL of the page to cache on this call; null means no page is
        // pending, because none was requested or an earlier call ended the chain.
        String originUrl=chapterInfo.getCachedRange();
        if(originUrl==null){
            return;
        }
        String justUrl = chapterInfo.getPageRange();
        // expand is true only on the chapter's first page, whose URL equals the page range; only
        // that page adds the title and may stop early on an existing cache file.
        boolean expand=justUrl.equals(originUrl);
        // One file per chapter, named by the decimal hashCode of the page range, which can be
        // negative, e.g. "-1234567".
        String cpath = cacheDir + "/" + justUrl.hashCode();
        File file=new File(cpath);
        // A non-empty file seen on the first page means the chapter is already cached; clearing
        // cachedRange stops later pages from being appended to it.
        if(file.exists()&&file.length()>0&&expand){
            chapterInfo.setLoaded(true);
            chapterInfo.setCachedRange(null);
            return;
        }
        // Without a network or without content the chain is abandoned by clearing cachedRange; the
        // loaded flag is left as it was.
        if(!NetworkUtils.isNetworkAvailable(App.getAppContext())){
            chapterInfo.setCachedRange(null);
            return;
        }
        if(TextUtils.isEmpty(content)){
            chapterInfo.setCachedRange(null);
            return;
        }
        Document doc=Jsoup.parse(content,originUrl);
        if(doc==null){
            chapterInfo.setCachedRange(null);
            return;
        }
        //提取下一页，更新对象信息
        String nextUrl=findNextPageUrl(justUrl,originUrl,doc);
        //提取内容
        String ctext = (chapterInfo.getUrl()==null?"":chapterInfo.getUrl())+buildChapterText(doc, chapterInfo, expand);
        // cachedRange is replaced only after buildChapterText, which reads it as the current page
        // URL to look up the stored selector.
        chapterInfo.setCachedRange(nextUrl);
        chapterInfo.setLoaded(true);
        // While pages remain, the text so far (the previous url value plus this page) is parked in
        // url and prepended on the next call; e.g. pages A and B are written together once B has
        // no next link.
        if(nextUrl!=null){
            chapterInfo.setUrl(ctext);
            return;
        }
        //缓存内容
        try {
            // Append mode; the text is encoded with the platform default charset, so whatever
            // reads the file must decode with the same one.
            FileOutputStream fos=new FileOutputStream(cpath,true);
            try {
                fos.write(ctext.getBytes());
                fos.flush();
            } finally {
                fos.close();
            }
            // Clearing url after a successful write keeps this chapter's text from being prepended
            // on a later cacheChapter call for the same object.
            chapterInfo.setUrl(null);
        } catch (IOException e) {
            // The partial file is removed so the non-empty check above does not take it for a
            // complete chapter.
            new File(cpath).delete();
            chapterInfo.setLoaded(false);//缓存失败
        }
    }

    public void setChapters(List<ChapterInfo> chapters) {//用于判断下一页是否属于其他章节
        this.chapters = chapters;
    }

    public void setBookId(int id){//创建章节缓存目录
        // Every later cache path derives from this, so call it before cacheChapter or loadChapter;
        // switching books repoints the one shared instance.
        cacheDir= StoragePaths.bookDir+"/"+id;
        File f=new File(cacheDir);
        if(!f.exists()){
            f.mkdirs();
        }
    }

    //缓存不存在时下载整章并保存
    public boolean loadChapter(ChapterInfo chapterInfo){
        // Same file naming as cacheChapter, so a chapter already cached page by page is found here
        // and not downloaded again.
        String cpath = cacheDir + "/" + chapterInfo.getPageRange().hashCode();
        File file=new File(cpath);
        if(file.exists()&&file.length()>0){
            return true;
        }
        // fetchChapter returns null if any page fails, so a chapter missing a page is not written.
        String text=fetchChapter(chapterInfo);
        if(text==null){
            return false;
        }
        FileOutputStream fos= null;
        try {
            fos = new FileOutputStream(cpath,true);
            fos.write(text.getBytes());
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            if(fos!=null){
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
            // Deleting the partial file makes the next call retry the download instead of finding
            // a non-empty file.
            file.delete();
            return false;
        }
        return true;
    }

    /**
     * 获取纯文本
     */
    private String fetchChapter(ChapterInfo chapter){
        // Pages are followed from the chapter's first page until findNextPageUrl returns null,
        // appending each page's text in order.
        String justUrl=chapter.getPageRange();
        final StringBuilder sb=new StringBuilder();
        String url=justUrl;
        Document doc=null;
        int index=0;
        while (url!=null){
            doc=null;
            try {
                // On the first pass a non-null url value is parsed as that page's HTML instead of
                // downloading it.
                if (chapter.getUrl() != null&&index==0) {
                    doc = Jsoup.parse(chapter.getUrl(),url);
                } else {
                    // Downloads use plain http, a 10 second timeout and the user agent that
                    // MetaSettings returns for that URL.
                    String wUrl=url.replace("https:", "http:");
                    String useragent= MetaSettings.getInstance().getUserAgent(wUrl);
                    Connection conn=Jsoup.connect(wUrl);
                    conn.timeout(10000);
                    conn.userAgent(useragent);
                    doc = conn.get();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // One failed page aborts the whole chapter.
            if(doc==null){
                return null;
            }
            // justUrl stays the chapter's first page so findNextPageUrl can skip this chapter when
            // comparing links with the others.
            String nextUrl=findNextPageUrl(justUrl,url,doc);
            String text=extractText(url,doc,false);
            sb.append(text);
            url=nextUrl;
            index++;
        }
        // Title on the first line; a single replace pass halves newline pairs, e.g. "a\n\n\nb"
        // becomes "a\n\nb".
        String al=chapter.getTitle()+"\n"+sb.toString().replace("\n\n","\n");
        return al;
    }

    private String findNextPageUrl(String justUrl,String url,Document doc){
        // When the load-next setting is off every chapter is treated as a single page.
        if(!ReadSettings.getInstance().isLoadNext()||doc==null){
            return null;
        }
        //找出所有链接
        Elements elements=doc.select("a");
        for (int i=0;i<elements.size();i++){
            String href=elements.get(i).attr("abs:href");
            // Links are compared in absolute form; a link back to the current page is skipped.
            if(!UrlUtils.isHttpUrl(href)||url.equals(href)){//相同url
                continue;
            }
            int end=href.lastIndexOf("/");
            // A path ending in "/" is a directory link and is skipped.
            if(end==href.length()-1){//排除以 / 结尾的链接
                continue;
            }
            String fileName=href.substring(end+1);
            // A page link's file name must contain _, #, - or ?: "123_2.html" passes, "123.html"
            // is skipped.
            if(fileName.matches("[^_#\\-\\?]{1,}")){//文件名不含 _#-? 时跳过
                continue;
            }
            // E.g. "123_2" gives true and needs an exact match against chapter URLs below;
            // "123_2.html" gives false and uses substring matching.
            boolean noExt = fileName.matches("[^#\\.\\?]{1,}");//文件名不含 #.? 时要求完全相同
            String text = elements.get(i).text();
            // The site-specific key from ReadSettings extends the fixed next-page, next-section
            // and next-chapter keywords.
            String nextKey=ReadSettings.getInstance().getNextPageOf(url);
            boolean tor = text.contains("下一页") || text.contains("下页") || text.contains("第二页") || text.contains("下一小节")
                    || text.contains("下一章") || text.contains("下章") || text.contains("下节") || text.contains("下一节")
                    || (!TextUtils.isEmpty(nextKey) && text.contains(nextKey));
            if(tor){//跳章时，下一页不能等于下一节
                boolean nextNext=false;
                // A candidate matching another chapter's page range is that chapter's own link, so
                // it is rejected; following it would merge chapters and could cycle through the
                // catalog.
                for (ChapterInfo chapterInfo:chapters){
                    String chJustUrl = chapterInfo.getPageRange();
                    if(chJustUrl.equals(justUrl)){//跳过当前章节
                        continue;
                    }
                    if(urlMatches(href,chJustUrl,noExt)){//检测存在连接会导致下一页无限循环
                        nextNext=true;
                        break;
                    }
                }
                if(!nextNext){
                    // The first accepted link in document order wins.
                    return href;
                }
            }
        }
        return null;
    }

    //read 为 true 时在开头加上标题
    private String buildChapterText(Document doc,ChapterInfo chapterInfo,boolean read){
        String title = chapterInfo.getTitle();
        // cachedRange still holds the current page URL here, which is the key for the stored
        // selector.
        String content = extractText(chapterInfo.getCachedRange(),doc, false);
        content=content.replace("\n\n","\n");
        // The newline is kept even without a title, so each appended page starts on a new line.
        return (read?title:"")+"\n"+content;
    }

    private boolean urlMatches(String src,String src2,boolean full){
        // With full only equality counts; otherwise either string containing the other counts,
        // e.g. "/b/5" and "/b/5_2.html".
        return full?src2.equals(src):src2.contains(src)||src.contains(src2);
    }

    /**
     * Builds the link bar shown under a rendered page, taking for each kind the first matching
     * http link.
     */
    private String buildNavHtml(String url,Document doc){
        String nextUrl=null;
        String nextListUrl=null;
        String ml=null;
        Elements aes=doc.select("a");
        String nextKey=ReadSettings.getInstance().getNextPageOf(url);
        for (Element e:aes){
            String text=e.text();
            String nextUrl2=e.attr("abs:href");
            if(nextUrl2.startsWith("http")){
                if((text.contains("下节")||text.contains("下一节")||text.contains("下一章")||text.contains("下章"))
                        &&TextUtils.isEmpty(nextListUrl)){
                    nextListUrl=nextUrl2;
                }else if((text.contains("下一页")||text.contains("下页")||text.contains("下一小节")||text.contains("第二页")||(!TextUtils.isEmpty(nextKey)&&text.contains(nextKey)))
                        &&TextUtils.isEmpty(nextUrl)){
                    nextUrl=nextUrl2;
                }else if (text.contains("目录")&&text.length()<5&&TextUtils.isEmpty(ml)){
                    ml=nextUrl2;
                }
            }
        }
        // An element with id metaNext overrides any keyword match; without it and without a
        // next-page link, the next-chapter link is used so reading continues.
        Element metaNext=doc.getElementById("metaNext");
        if(metaNext!=null){
            nextUrl=metaNext.attr("abs:href");
        }else if(TextUtils.isEmpty(nextUrl)){
            //合并下一页和下一节
            if(TextUtils.isEmpty(nextListUrl)){
                nextUrl=null;
            }else {
                nextUrl=nextListUrl;
            }
        }
        String html="<div style='font-size:14px;text-align:center;'>";
        //不显示下一页
        html+=TextUtils.isEmpty(nextUrl)?"":"<span style='display:none;'><a class='next' href='read:"+escapeHtml(nextUrl)+"'>下一页</a></span>";
        html+=TextUtils.isEmpty(ml)?"":"<span><a class='catalog' href='catalog:"+escapeHtml(ml)+"'>目录</a></span>";
        html+=String.format("<span><a href='%s'>原网页</a></span>",escapeHtml(url));
        html+="</div>";
        return html;
    }

    private String toHtmlParagraphs(String url,Document doc){
        // Strict extraction keeps images and indents, and each line becomes a paragraph; the text
        // ends with a newline, so "a\nb\n" gives "<p>a</p><p>b</p><p></p>".
        String content=extractText(url,doc,true);
        content=content.replace("\n","</p><p>");
        content=content.replace("\"","'");
        content="<p>"+content+"</p>";
        return content;
    }

    //提取出作为网页的
    public String buildPageHtml(String url,String title,String content){
        Document doc=Jsoup.parse(content,url);
        if(doc==null){
            return "";
        }
        // Output order is the escaped metaTitle heading, then the text, then the link bar.
        title="<h3 class='metaTitle'>"+escapeHtml(title)+"</h3>";
        // Navigation is read before toHtmlParagraphs, which can remove ul, dl, heading and image
        // nodes from this same document.
        String nav=buildNavHtml(url,doc);
        String text="<div>"+toHtmlParagraphs(url,doc)+"</div>";
        return title+text+nav;
    }

    //strict 时保留图片并加首行缩进
    private String extractText(String url,Document doc,boolean strict){
        String content;
        // Source order: an element with id metaContent, then the selector stored for this URL,
        // then the density search.
        Element metaContent=doc.getElementById("metaContent");
        if(metaContent!=null){
            content=elementToText(metaContent,strict);
        }else {
            String mSelector= StorageDao.getInstance().getString(url,"read_selector");
            if(mSelector!=null){
                Elements mElements=doc.select(mSelector);
                if(mElements.size()>0){
                    // A stored selector that matches returns at once; one that no longer matches
                    // falls through to the search but is not replaced.
                    return elementToText(mElements.first(),strict);
                }
            }
            Element element=findContentElement(doc);
            if(element==null){
                content="";
            }else {
                if(mSelector==null){
                    // A selector is saved only when none is stored, so the first successful search
                    // for a URL fixes it.
                    saveSelector(url,element,doc);
                }
                content=elementToText(element,strict);
            }
        }
        return content;
    }

    private String elementToText(Element element,boolean strict){
        //移除标题类元素
        for (String tag:removeTags){
            // Only a lone heading or list is treated as a title or menu; several are kept as part
            // of the text.
            Elements level=element.select(tag);
            if(level.size()==1){//h1 只存在一个
                level.remove();
            }
        }
        if(strict){//保留图片地址
            // Images become [img]src[/img] text so they survive text() and are turned back into
            // img tags after escaping.
            for (Element img:element.select("img")){
                String src=img.attr("src");
                img.tagName("span").text("[img]"+src+"[/img]");
            }
        }
        // The element was changed in place above, so the caller's document loses these nodes too.
        String content=element.toString();
        for (String tag:lineBreakTags){
            if(content.contains(tag)){
                content=content.replace(tag,tag+"[br]");
            }
        }
        // E.g. "<p>a</p><p>b</p>" becomes "<p>[br]a</p>[br]<p>[br]b</p>[br]", whose text
        // "[br]a[br][br]b[br]" yields the lines a and b.
        content=Jsoup.parse(content).text();
        // Full-width spaces are removed here so indentation can be rebuilt uniformly below; double
        // quotes become single quotes.
        content=content.replace(nbspText,"").replace("　","").replace("[br]","\n").replace("\"","'");//去掉 &nbsp; 和全角空格
        if(strict){
            // Escaping runs before the image markers are expanded, so the generated img tags
            // themselves stay unescaped.
            content=escapeHtml(content).replaceAll("\\[img\\](.*?)\\[/img\\]","<img src='$1'>");
        }
        StringBuilder sb=new StringBuilder();
        // Strict output indents each trimmed non-empty line with two full-width spaces; blank
        // lines are dropped.
        String prefix=strict?"　　":"";
        String[] strings=content.split("\n");
        for (String str:strings){
            str=str.trim();
            if(!TextUtils.isEmpty(str)){
                sb.append(prefix).append(str).append("\n");
            }
        }
        content=sb.toString();
        while (content.contains("\n\n")){
            content=content.replace("\n\n","\n");
        }
        return content;
    }

    private String escapeHtml(String s){
        if(s==null){
            return "";
        }
        // & goes first so the entities added by the later replacements are not escaped again.
        return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;")
                .replace("'","&#39;").replace("\"","&quot;");
    }

    private Element findContentElement(Document doc){
        Element eBody=doc.body();
        String text=eBody.text();
        // 10% of the body's text length, measured before any list is removed.
        double textLen=text.length()*0.1;
        Elements elUls1=doc.select("ul");
        Elements elUls2=doc.select("dl");
        Elements elUls=new Elements();
        elUls.addAll(elUls1);
        elUls.addAll(elUls2);
        // ul and dl lists with less than 10% of the body text are removed as menus; this edits the
        // document passed in.
        for (Element ul:elUls){
            String t=ul.text();
            if(t.length()<textLen){
                ul.remove();
            }
        }
        Element element=eBody;
        Elements elements;
        for (int j=0;j<contentTags.length;j++){
            String tag=contentTags[j];
            elements=doc.select(tag);
            for (int i=0;i<elements.size();i++){
                Element e=elements.get(i);
                String eleText=e.text();
                int len=eleText.length();//文字长度
                int aCount=e.select("a").size();//a标签个数
                // Characters per link by integer division, or 1000 with no links; above 100 means
                // mostly prose.
                double rate=aCount==0?1000:len/aCount;
                // Only the first article needs 10% of the body text; every other candidate needs
                // over 70% of the last pick's text. E.g. body 10000 chars: an article of 9000
                // chars and 20 links (rate 450) is picked, then a div inside with 7000 chars beats
                // 6300 and replaces it.
                double limitLen=j==0&&i==0?textLen:text.length()*0.7;//最低长度
                if(rate>100&&len>limitLen){
                    text=eleText;
                    element=e;
                }
            }
        }
        // Falls back to the body when nothing qualifies; null only when the body has no text.
        return TextUtils.isEmpty(text)?null:element;
    }

    /**
     * 存在id，保存 #xxx
     * 不存在id 但class可以确定只存在1个，保存 .xxx
     */
    private void saveSelector(String url,Element element,Document doc){
        // With neither an id nor a class unique in the document nothing is saved, so the density
        // search runs again for this URL next time.
        String savedValue=null;
        String idValue=element.id();
        String classValue=element.className();
        if(!TextUtils.isEmpty(idValue)){
            savedValue="#"+idValue;
        }else if(!TextUtils.isEmpty(classValue)&&doc.getElementsByClass(classValue).size()==1){
            savedValue="."+classValue;
        }
        if(savedValue!=null){
            StorageDao.getInstance().saveString(url,"read_selector",savedValue);
        }
    }
}
