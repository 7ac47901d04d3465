/*
 * Builds HTML strings for the app's built-in pages by reading raw resource templates with
 * FileUtils.readRawText and filling their %s slots with String.format. Each template must have
 * exactly the slots its caller supplies, in the same order. Listing pages get Bookmarks from
 * FileUtils, ReportUtils or the DAOs, may splice in an entry from TabCache, and render through
 * buildItemList. General pages go through fillPageTemplate, which mixes in reading settings and an
 * optional footer. Most bookmark and task text is passed through escapeHtml before it enters
 * markup, and through escapeJs or JSONObject.quote before it enters JavaScript string literals.
 */
package cn.zalnevik.util;

import android.text.TextUtils;

import cn.zalnevik.App;
import cn.zalnevik.R;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.backup.AppInfo;
import cn.zalnevik.dao.BookDao;
import cn.zalnevik.dao.CatalogDao;
import cn.zalnevik.dao.TaskDao;
import cn.zalnevik.h.settings.ReadSettings;
import cn.zalnevik.meta.prefs.ReaderPrefs;
import cn.zalnevik.model.BookInfo;
import cn.zalnevik.model.Bookmark;

import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 生成内置网页Html代码的工具类
 */
public class HtmlBuilder {

    /**
     * Built once when the class loads, with the app label as the title and an empty body.
     */
    private static final String pageTemplate = String.format("<html><head><title>%s</title></head><body></body></html>", AppInfo.getInstance().getAppLabel());

    public static String getPageTemplate() {
        return pageTemplate;
    }

    /**
     * 格式化item文件详细信息
     * @param bookmark
     * @return
     */
    private static String formatItemInfo(Bookmark bookmark) {
        // timestamp holds the size set by listDirectory, so a directory's -2 shows formatSize's
        // directory label. The output is the size label, a vertical bar, then the modification
        // time to the minute.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date date = new Date(bookmark.getCreateTime());
        return FileUtils.formatSize(bookmark.getTimestamp()) + " | " + f.format(date);
    }



    /**
     * 构造图片列表界面
     * @param stamp 图片目录地址
     * @return
     */
    public static String buildImageGallery(String stamp) {

        // The page title is the last segment of the directory URL, and images are listed oldest
        // first via listDirectorySorted.
        String path = escapeHtml(UrlUtils2.getLastPathSegment(stamp));

        StringBuilder sb = new StringBuilder();
        sb.append("<div>");

        List<Bookmark> list = FileUtils.listDirectorySorted(stamp);
        for (Bookmark bookmark : list) {
            sb.append("<p><img src='").append(escapeHtml(bookmark.getChapterName())).append("'/></p>");
        }

        sb.append("</div>");
        // hasHeader true adds the fm raw template as the last format value, and isWhite false
        // keeps a white background.
        return fillPageTemplate(path, sb.toString(), false, true);
    }

    public static String buildPage(String title, String content) {
        return fillPageTemplate(title, content, false, false);
    }


    /**
     * 图片详情模板
     * @param title
     * @param content
     * @param isImage true时调用showImage()
     */
    public static String buildImagePage(String title, String content, boolean isImage) {

        // The content template takes four values in order: title, content, the back-label string,
        // and either showImage(); or an empty string.
        String template = FileUtils.readRawText(R.raw.content);

        String replaceAfter = isImage ? "showImage();" : "";

        String html = String.format(template, title, content, ResourceUtils.getString2(R.string.text_back_details), replaceAfter);
        return html;
    }

    /**
     * 已打开的图集、阅读或目录页换成新的标题和内容(模板里内容在 id 为 content 的元素中);
     * 返回的是脚本本身,用 evaluateJavascript 执行
     */
    public static String buildUpdateScript(String title, String content, boolean isImage) {
        // JSONObject.quote returns a quoted JavaScript string literal with quotes and line breaks
        // escaped, so those characters stay inside the assigned strings. Scrolling to 0,0 shows
        // the new content from the top.
        return "document.title=" + JSONObject.quote(title) + ";document.getElementById('content').innerHTML="
                + JSONObject.quote(content) + ";" + (isImage ? "showImage();" : "") + "window.scrollTo(0,0);";
    }

    /**
     * 生成网页模板
     * @param title 网页标题
     * @param content body内容
     * @param isWhite true使用阅读设置的背景色 false白色背景
     * @param hasHeader true时加入fm模板内容
     * @return
     */
    private static String fillPageTemplate(String title, String content, boolean isWhite, boolean hasHeader) {

        // isWhite true takes the reading background colour from ReadSettings; false uses #ffffff.
        String color = isWhite ? ReadSettings.getInstance().getBackgroundColor() : "#ffffff";
        String fontSize = "" + ReadSettings.getInstance().getFontSize();
        String lineHeight = "" + ReadSettings.getInstance().getLineHeight();
        // The screen height is converted from pixels to dp and rounded before it goes into the
        // template.
        int height = ScreenUtils.pxToDpRounded(ScreenUtils.getScreenHeight());

        String params = hasHeader ? FileUtils.readRawText(R.raw.fm) : "";

        String template = FileUtils.readRawText(R.raw.temlb);

        // A footer is added only when TabCache's third slot holds a bookmark; it fills
        // two_line_bottom with that bookmark's chapterName, then its bookTitle.
        Bookmark bookmark = TabCache.getThirdSlot();
        String footer = "";
        if (bookmark != null) {
            footer = String.format(FileUtils.readRawText(R.raw.two_line_bottom), bookmark.getChapterName(), bookmark.getBookTitle());
        }

        // Nine values go in fixed order: title, line height, font size, height in dp, font size
        // again, colour, content, footer, header params. temlb must have matching placeholders.
        String html = String.format(template, title, lineHeight, fontSize, height + "", fontSize, color, content, footer, params);

        return html;
    }

    /**
     * 生成列表页面Html代码
     * @param title
     * @param list
     * @return
     */
    private static String buildItemList(String title, List<Bookmark> list, boolean isShowTime) {

        // The first 30 items are rendered as HTML list entries. Items 30 to 299 go into the
        // template as JavaScript object literals, each followed by a comma. Anything past index
        // 299 is left out. With 45 items, that gives 30 <li> entries and 15 objects.
        int max = 30;

        StringBuilder first = new StringBuilder();
        for(int i=0; i<max&&i<list.size(); i++) {
            Bookmark bookmark = list.get(i);
            // Bookmark fields are read as listDirectory fills them: chapterName is the link,
            // content is the icon, and bookTitle is the title.
            first.append("<li><a href=\"").append(escapeHtml(bookmark.getChapterName())).append("\"").append(" url=\"").append(escapeHtml(bookmark.getChapterName())).append("\"").append(">")
                    .append("<img class='left' src='").append(escapeHtml(bookmark.getContent())).append("'/>")
                    .append("<div>")
                    .append("<p class='top'>").append(escapeHtml(bookmark.getBookTitle())).append("</p>\n")
                    .append("<p class='bottom'>").append(isShowTime ? formatItemInfo(bookmark) : escapeHtml(bookmark.getChapterName())).append("</p></div></a></li>");

        }

        StringBuilder second = new StringBuilder();
        if(list.size()>max) {
            // i < max*10 caps the total at 300 items.
            for(int i=max; i<list.size()&&i<max*10; i++) {
                Bookmark bookmark = list.get(i);
                second.append("{icon:\"").append(escapeJs(bookmark.getContent())).append("\",")
                        .append("url:\"").append(escapeJs(bookmark.getChapterName())).append("\",")
                        .append("title:\"").append(escapeJs(bookmark.getBookTitle())).append("\",")
                        .append("info:\"").append(isShowTime ? formatItemInfo(bookmark) : escapeJs(bookmark.getChapterName())).append("\"},");
            }
        }

        // The images template takes three values: title, the HTML entries, then the object
        // literals.
        String template = FileUtils.readRawText(R.raw.images);
        return String.format(template, title, first.toString(), second.toString());
    }


    /**
     * 生成最近列表页面Html代码
     * @return
     */
    public static String buildRecentPage() {
        String title = App.getAppContext().getString(R.string.text_recent);
        // The extra item is inserted only when the history list has more than 20 entries.
        List<Bookmark> list = ReportUtils.loadHistory();
        //列表较长时在第5-9位插入一项
        if (list.size() > 20) {
            Bookmark bookmark = TabCache.getFirstSlot();
            if (bookmark != null) {
                // Math.random()*5 + 5 lies in [5, 10) and truncates to an index from 5 to 9. The
                // size check keeps that index in range for add.
                int random = (int)(Math.random()*5 + 5);
                list.add(random, bookmark);
            }
        }
        return buildItemList(title, list, false);
    }

    private static String escapeHtml(String str) {
        if (str == null) {
            return null;
        }
        // & is replaced first, so the entities made by the later replacements are not escaped a
        // second time. Both quote kinds are encoded because values go into double- and
        // single-quoted attributes.
        return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static String escapeJs(String str) {
        if (str == null) {
            return null;
        }
        // HTML-escaping runs first, so quotes become entities rather than raw quote characters
        // inside the double-quoted JS string. Backslashes and line breaks are then escaped; for
        // example, a real newline becomes a backslash followed by n.
        return escapeHtml(str).replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
    }


    /**
     * 使用阅读设置背景色的模板
     * @return
     */
    public static String buildPageWithTitleBar(String title, String content) {
        return fillPageTemplate(title, content, true, false);
    }

    /**
     * 生成小说目录
     * @return
     */
    public static String buildHistoryPage() {

        String title = ResourceUtils.getString2(R.string.text_novel);

        // Keeps only tasks of type 3 and 4. The backward loop means removal by index leaves
        // unvisited entries in place.
        List<ReaderPrefs> list = TaskDao.getInstance().getAllTasks();
        //只保留类型为3和4的任务
        for (int i = list.size()-1; i >= 0; i--) {

            ReaderPrefs task = list.get(i);
            if (task.getType() == 3) {
                continue;
            }
            if (task.getType() == 4) {
                continue;
            }

            list.remove(i);
        }

        StringBuilder sb = new StringBuilder();
        // Iterating backwards renders the last task from getAllTasks first.
        for (int i = list.size()-1; i >= 0; i--) {
            ReaderPrefs task = list.get(i);
            String top, middle, bottom;
            // Type 4 tasks point to local files: the middle line shows their size (or a not-found
            // label) plus the update date. Other tasks show the last catalog title.
            if (task.getType() == 4) {
                File u = new File(task.getUrl().replace("file://", ""));
                String date = DateUtils.formatDate(task.getUpdatedAt());
                String size = u.exists() ? FileUtils.formatSize(u.length()) : ResourceUtils.getString2(R.string.text_file_not_exists);
                middle = size + " | " + date;
            } else {
                String chapterTitle = CatalogDao.getInstance().getLastTitle(task.getId());
                middle = escapeHtml(chapterTitle);
            }
            top = escapeHtml(task.getName());
            BookInfo bookInfo = BookDao.getInstance().getById(task.getId());
            // The bottom line queries the catalog title for the book's chapter count. A null
            // result shows the no-record text.
            String chapterTitle = CatalogDao.getInstance().queryTitle(task.getId(), bookInfo.getChapterCount());
            bottom = chapterTitle == null ? ResourceUtils.getString2(R.string.text_no_record) : ResourceUtils.getFormattedString(R.string.text_read_chapter, escapeHtml(chapterTitle));

            // Cover paths use the same iconFilePattern and hashCode naming as
            // FileUtils.saveBitmapCache, keyed by the book's intro value. An empty intro falls
            // back to the bundled cover, and onerror calls the page's showError.
            String url = TextUtils.isEmpty(bookInfo.getIntro()) ? "file:///android_asset/icon/cover.png" : "file://" + String.format(StoragePaths.iconFilePattern, bookInfo.getIntro().hashCode());
            // The task id becomes the list element's id.
            sb.append("<li id='").append(task.getId()).append("'>")
                    .append("<a href=\"").append(escapeHtml(task.getUrl())).append("\"").append(">")
                    .append("<img class='left' src='").append(url).append("' onerror='showError(this);'/>")
                    .append("<div>")
                    .append("<p class='top'>").append(top).append("</p>\n")
                    .append("<p class='middle'>").append(middle).append("</p>\n")
                    .append("<p class='bottom'>").append(bottom).append("</p></div></a></li>");
        }

        String template = FileUtils.readRawText(R.raw.view_list);
        // view_list takes the title, the empty-list text, the entries and a hint. The hint's \\n
        // in Java source comes out as a backslash plus n, not a line break.
        return String.format(template, title, "列表为空，点击添加文档", sb.toString(), "点击右上角添加按钮可添加文档\\n点击底部搜索按钮可搜索文档");
    }

    /**
     * 加入fm模板内容的白色背景模板
     * @return
     */
    public static String buildPageWithHeader(String title, String content) {
        return fillPageTemplate(title, content, false, true);
    }

    /**
     * 生成图片列表页面Html代码
     * @return
     */
    public static String buildLatestPage() {
        String title = App.getAppContext().getString(R.string.text_file);
        List<Bookmark> list = FileUtils.listPictures();
        //列表较长时在第5-9位插入一项
        if (list.size() > 10) {
            Bookmark bookmark = TabCache.getFourthSlot();
            if (bookmark != null) {
                int random = (int)(Math.random()*5 + 5);
                list.add(random, bookmark);
            }
        }
        return buildItemList(title, list, true);
    }


    /**
     * 生成网页文件列表页面Html代码
     * @return
     */
    public static String buildTopPage() {
        String title = App.getAppContext().getString(R.string.text_pages);
        // Web page files come from pageDir, newest first.
        List<Bookmark> list = FileUtils.listBooks();
        //列表较长时在第5-9位插入一项
        if(list.size()>10) {
            Bookmark bookmark = TabCache.getFourthSlot();
            if(bookmark != null) {
                int random = (int) (Math.random() * 5 + 5);
                list.add(random, bookmark);
            }
        }
        return buildItemList(title, list, true);
    }


    /**
     * 生成下载列表页面Html代码
     * @return
     */
    public static String buildFavoritePage() {
        String title = App.getAppContext().getString(R.string.text_downloads);
        List<Bookmark> list = FileUtils.listDownloads();
        //列表较长时在第5-9位插入一项
        if(list.size()>10) {
            // This page draws its extra item from TabCache's second slot instead of the fourth.
            Bookmark bookmark = TabCache.getSecondSlot();
            if(bookmark != null) {
                int random = (int) (Math.random() * 5 + 5);
                list.add(random, bookmark);
            }
        }
        return buildItemList(title, list, true);
    }


    /**
     * 生成视频列表页面Html代码
     * @return
     */
    public static String buildArchivePage() {
        String title = App.getAppContext().getString(R.string.text_docs);
        // Downloads are filtered to the entries FileTypeUtils.isVideo accepts.
        List<Bookmark> list = FileUtils.listSupportedDocs();
        //列表较长时在第5-9位插入一项
        if (list.size() > 10) {
            Bookmark bookmark = TabCache.getFourthSlot();
            if (bookmark != null) {
                int random = (int)(Math.random()*5 + 5);
                list.add(random, bookmark);
            }
        }
        return buildItemList(title, list, true);
    }


    /**
     * 生成音频列表页面Html代码
     * @return
     */
    public static String buildCommonPage() {
        String title = App.getAppContext().getString(R.string.text_archive);
        // Downloads are filtered to the entries FileTypeUtils.isAudio accepts.
        List<Bookmark> list = FileUtils.listArchiveFiles();
        //列表较长时在第5-9位插入一项
        if (list.size() > 10) {
            Bookmark bookmark = TabCache.getFourthSlot();
            if (bookmark != null) {
                int random= (int)(Math.random()*5 + 5);
                list.add(random, bookmark);
            }
        }
        return buildItemList(title, list, true);
    }


}
