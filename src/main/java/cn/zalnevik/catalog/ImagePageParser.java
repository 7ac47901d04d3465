/*
 * Extracts image URLs and a next-page target from a web page and wraps them in a hidden HTML
 * fragment. buildHtml first calls collectImages, which reads images from a metaContent block if
 * there is one, and otherwise from all img tags plus any quoted image paths in the raw source. It
 * then calls getNextLinkHtml, which prefers a metaNext link and otherwise searches anchors,
 * buttons, spans and divs for a next-page label. A static set of seen URLs is shared by all
 * instances, so each image is emitted once across successive pages until clearSeenUrls is called.
 */
package cn.zalnevik.catalog;

import android.text.TextUtils;

import cn.zalnevik.App;
import cn.zalnevik.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ImagePageParser {
    private Document document;

    private String baseUrl;

    private String title;

    private String html;

    /**
     * 已收集过的图片地址
     */
    private static HashSet<String> seenUrls = new HashSet<>();

    public ImagePageParser(String baseUrl, String title, String html)
    {
        // html must be non-null, so document is always set here, and baseUrl is what relative src
        // and href values resolve against.
        this.document = Jsoup.parse(html, baseUrl);
        this.baseUrl = baseUrl;
        this.title = title;
        this.html = html;
    }

    /**
     * 找到下一单元的地址
     * @param tagName 标签类别
     * @return 下一页地址
     */
    private String findNextLink(String tagName)
    {
        String nextUrl = null; //下一页地址
        if (document != null) {
            Elements links = document.select(tagName);
            for (int i = 0; i < links.size(); ++i) {
                String nextText = links.get(i).text();
                // flag is false only when the text holds 下 or 后 and also 页 or 张, so a short label
                // under 6 characters such as "下一页" or "后一张" matches. The loop does not stop at a
                // match, so a later match with an absolute link replaces an earlier result.
                boolean flag = (!nextText.contains("下") && !nextText.contains("后")) || (!nextText.contains("页") && !nextText.contains("张"));
                if (nextText.length() < 6 && !flag) {
                    if (tagName.equals("a") && links.get(i).attr("abs:href").contains("http")) {
                        nextUrl = links.get(i).attr("abs:href");
                    }
                    if (tagName.equals("a") && nextUrl == null && links.get(i).attr("href").length() > 2) {
                        nextUrl = links.get(i).attr("href");
                    }
                    if (nextUrl == null && links.get(i).attr("onclick").length() > 2) {
                        nextUrl = links.get(i).attr("onclick");
                    }
                    //如果不是元素自带跳转连接，则通过id或class生成点击脚本
                    if(nextUrl == null || (!nextUrl.contains("http") && !nextUrl.contains("javascript"))){
                        //获取id和样式名字
                        if (links.get(i).id().length() > 1) {
                            // A target that is neither a URL nor javascript, such as a plain
                            // onclick body, is replaced by a jQuery click on the element's id; a
                            // class-based click script, when one can be built, overrides that.
                            nextUrl = "$('#" + links.get(i).id() + "').click()";
                        }

                        //通过class名字来搜索
                        if (links.get(i).className().length() > 1) {
                            String clsName = links.get(i).className();
                            Elements classes = document.select("." + clsName.split(" ")[0]);
                            for (int j = 0; j < classes.size(); j++) {
                                if (classes.get(j).text().equals(nextText)) {
                                    nextUrl = "$('." + clsName.split(" ")[0] + "')[" + j + "].click()";
                                }
                            }
                        }
                    }
                }
            }
        }

        return nextUrl;
    }

    public static void clearSeenUrls()
    {
        seenUrls.clear();
    }

    /**
     * 从网页中取得图片并添加到列表中
     * @return 图片列表
     */
    private List<String> collectImages()
    {
        List<String> imgs = new ArrayList<>();

        boolean normal=true;
        if (document != null) {
            Elements img_links;

            //优先使用metaContent层中的图片
            if (document.getElementById("metaContent") != null) {
                img_links = document.getElementById("metaContent").select("img");
                normal = false;
            }else{
                img_links = document.select("img");
            }

            for (Element link : img_links) {
                String url = link.attr("abs:src");
                if (!seenUrls.contains(url)) {
                    imgs.add(url);
                    seenUrls.add(url);
                }
            }
            //在页面源码中直接搜索图片地址
            if(normal){
                // Single quotes become double quotes and the source is split on them, so each
                // quoted value becomes a token. Tokens ending in a listed image extension are made
                // absolute by parsing a one-tag snippet against baseUrl.
                String[] paths = html.replace("'","\"").split("\"");
                for(String s:paths){
                    if(s.endsWith(".jpg") || s.endsWith(".jpeg") || s.endsWith(".png") || s.endsWith(".bmp")){
                        String url = "<html><img src='"+s+"'></img></html>";
                        url = Jsoup.parse(url,baseUrl).select("img").attr("abs:src");
                        if(!seenUrls.contains(url)){
                            imgs.add(url);
                            seenUrls.add(url);
                        }
                    }
                }
            }
        }

        return imgs;
    }

    /**
     * @return 网页标题
     */
    private String getTitle()
    {
        String text;

        // metaTitle wins; otherwise the given title is used, falling back to baseUrl, which is
        // then stored into title.
        if (document.getElementById("metaTitle") != null) {
            text = document.getElementById("metaTitle").text();
        } else {
            if(title == null)
                title = baseUrl;
            text = title;
        }

        return text;
    }

    /**
     * @return 下一页的链接或者js
     */
    private String getNextLinkHtml()
    {
        String nextUrl = null;
        if (document != null && document.getElementById("metaNext") != null) {
            nextUrl = document.getElementById("metaNext").attr("abs:href");
        }
        try {
            if (nextUrl == null) {
                nextUrl = findNextLink("a");
            }

            //找不带下一页，则换种方法找下一页
            if (nextUrl == null) {
                nextUrl = findNextLink("button");
            }
            if (nextUrl == null) {
                nextUrl = findNextLink("span");
            }
            if (nextUrl == null) {
                nextUrl = findNextLink("div");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (nextUrl != null && !nextUrl.startsWith("http") && !nextUrl.contains("javascript:"))
            nextUrl = "javascript:" + nextUrl;

        String htmlReload = null;

        if(nextUrl != null){
            // The image: prefix marks the hidden anchor as the link to the next image page, and
            // the target is escaped for the attribute.
            htmlReload = "<a class='next' href='image:"+ TextUtils.htmlEncode(nextUrl) +"'></a>";
        }

        // Returns an empty string rather than null when no target was found, so buildHtml can
        // append the result directly.
        if(htmlReload == null)
            htmlReload = "";

        return htmlReload;
    }

    public String buildHtml(){
        StringBuilder template = new StringBuilder("<div>");

        List<String> imgList = collectImages();
        for(String img:imgList){
            // Images are emitted hidden, one per paragraph, in the order they were collected.
            template.append("<p><img src='").append(TextUtils.htmlEncode(img)).append("' style='display:none;'/></p>");
        }

        template.append("</div>");

        //网页跳转链接
        template.append("<div style='display:none;'>").append(getNextLinkHtml()).append("</div>");

        return template.toString();
    }

    public String getFullTitle() {
        String temp = App.getAppContext().getString(R.string.template_image_page);

        return temp + getTitle();
    }
}
