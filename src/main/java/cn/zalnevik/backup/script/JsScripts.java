/*
 * Supplies JavaScript source strings for reading the page's text selection, from one lazily
 * created shared instance.
 */
package cn.zalnevik.backup.script;

/**
 * 网页文字选择用到的脚本。
 */
public class JsScripts {

    private static JsScripts instance;

    private JsScripts() {
    }

    public static synchronized JsScripts getInstance() {
        if (instance == null) {
            instance = new JsScripts();
        }
        return instance;
    }

    /** 返回选中的文字（evaluateJavascript 的结果带引号） */
    public String getSelectedTextScript() {
        // Evaluates to an empty string when nothing is selected.
        return "window.getSelection().toString()";
    }
}
