/*
 * Checks that HtmlBuilder fills its page templates: the title, the content div, values taken from
 * the reading settings and screen size, the bottom ad slot, the recent-visit list and the document
 * list. Each page is built as one string and checked with contains, so the tests pin exact
 * fragments of the markup.
 */
package cn.zalnevik.util;

import static org.junit.Assert.assertTrue;

import cn.zalnevik.R;
import cn.zalnevik.Singletons;
import cn.zalnevik.dao.BookDao;
import cn.zalnevik.dao.TaskDao;
import cn.zalnevik.h.settings.ReadSettings;
import cn.zalnevik.meta.prefs.ReaderPrefs;
import cn.zalnevik.model.BookInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HtmlBuilderTest {

    @Before
    public void setUp() {
        // Runs before each test, so the recent visits, tasks and books each test writes start from
        // the reset data.
        Singletons.resetData();
    }

    @Test
    public void imagePageFillsTheContentTemplate() {
        // The content string is placed verbatim inside the content div, after the title.
        String html = HtmlBuilder.buildImagePage("图集：猫", "<p><img src='a.png' style='display:none;'/></p>", true);
        assertTrue(html.contains("<title>图集：猫</title>"));
        assertTrue(html.contains("<div id=\"content\"><p><img src='a.png'"));
        assertTrue(html.contains("返回详情"));
        assertTrue(html.contains("<script>showImage();</script>"));
        assertTrue(html.contains("max-width:100%}"));
    }

    @Test
    public void readingPageTakesTheReadingSettings() {
        String html = HtmlBuilder.buildPageWithTitleBar("阅读：第一章", "<p>正文</p>");
        assertTrue(html.contains("<title>阅读：第一章</title>"));
        // 20px is the font size the reading settings hold after the reset in setUp.
        assertTrue(html.contains("font-size:20px"));
        assertTrue(html.contains("<div id=\"content\"><p>正文</p></div>"));
    }

    @Test
    public void recentPageListsVisitedPagesAndEmptyDocumentListShowsItsHint() {
        ReportUtils.logReadEvent("http://news.example/a?x=1&y=2", "新闻 A");
        String recent = HtmlBuilder.buildRecentPage();
        assertTrue(recent.contains("<title>最近访问</title>"));
        // The & in the visited URL is written as &amp; inside the href attribute.
        assertTrue(recent.contains("href=\"http://news.example/a?x=1&amp;y=2\""));
        assertTrue(recent.contains("<p class='top'>新闻 A</p>"));

        String docs = HtmlBuilder.buildHistoryPage();
        // With no documents saved, the list shows its empty text, and the script hint keeps its
        // newline as a \n escape.
        assertTrue(docs.contains("<div id=\"empty\">列表为空，点击添加文档</div>"));
        assertTrue(docs.contains("var hint = \"点击右上角添加按钮可添加文档\\n点击底部搜索按钮可搜索文档\";"));
    }

    @Test
    public void catalogPageListPageAndDocumentListFillTheirOtherSlots() {
        // Slot 3 of TabCache supplies the bottom ad link and its text, and it is cleared at the
        // end so later pages built in this test carry no ad.
        TabCache.store(3, "http://ad.example/x", "", "推广");
        String catalog = HtmlBuilder.buildPageWithHeader("目录：书", "<a href='c1'>第一章</a>");
        assertTrue(catalog.contains("line-height:" + ReadSettings.getInstance().getLineHeight() + ";"));
        // The minimum height is the screen height in pixels converted to rounded dp.
        assertTrue(catalog.contains("min-height:" + ScreenUtils.pxToDpRounded(ScreenUtils.getScreenHeight()) + "px"));
        assertTrue(catalog.contains("<body style=\"background:#ffffff\">"));
        assertTrue(catalog.contains("<a class=\"bottom-ad\" href=\"http://ad.example/x\">推广</a>"));
        // The raw fm resource is embedded in the page unchanged.
        assertTrue(catalog.contains(FileUtils.readRawText(R.raw.fm)));
        TabCache.store(3, null, null, null);

        for (int i = 0; i < 31; i++) {
            ReportUtils.logReadEvent("http://a.example/" + i, "页 " + i);
        }
        String recent = HtmlBuilder.buildRecentPage();
        // After 31 visits, page 0, the first one logged, opens the script array more, each entry
        // with a bookmark icon, url and title.
        assertTrue(recent.contains("var more = [{icon:\"file:///meta_asset/icon/bookmark.png\",url:\"http://a.example/0\",title:\"页 0\""));

        String file = "file:///sdcard/download/书.txt"; // a text saved from a page (BrowserController.saveAsTextFile)
        ReaderPrefs task = new ReaderPrefs();
        // The task id is the hashCode of the file URL, the same number the document list uses as
        // the li id below.
        task.setId(file.hashCode());
        task.setUrl(file);
        task.setName("书.txt");
        task.setType(4);
        task.setDir("/sdcard/download");
        TaskDao.getInstance().saveTask(task);
        BookInfo book = new BookInfo();
        book.setUrl(file);
        book.setName("书.txt");
        // The book row shares the task's URL, and the document list shows it under its name.
        BookDao.getInstance().insertBook(book);
        String docs = HtmlBuilder.buildHistoryPage();
        assertTrue(docs.contains("<li id='" + file.hashCode() + "'><a href=\"file:///sdcard/download/书.txt\">"));
        assertTrue(docs.contains("<p class='top'>书.txt</p>"));
    }
}
