package cn.zalnevik.manager.script;

/**
 * 提取网页源码的脚本：把网址、标题和整页 HTML 交给 meta.transHtml，
 * 由 BrowseActivity 按阅读、目录或图片模式处理。
 */
public class ExtractScripts {

    private static ExtractScripts instance;

    private ExtractScripts() {
    }

    public static synchronized ExtractScripts getInstance() {
        if (instance == null) {
            instance = new ExtractScripts();
        }
        return instance;
    }

    public String extractScript() {
        return "meta.transHtml(location.href,document.title,document.documentElement.outerHTML);";
    }
}
