/*
 * Hands out two JavaScript snippets as strings from a lazily created singleton: one adds a style
 * element that turns off pointer events on everything except images, and the other removes that
 * element again.
 */
package cn.zalnevik.web.script;

/**
 * 提取图片用的脚本：先让图片以外的元素不接收触摸，模拟长按时命中下面的图片，完成后再恢复。
 */
public class ScriptCatalog {

    private static ScriptCatalog instance;

    private ScriptCatalog() {
    }

    public static synchronized ScriptCatalog getInstance() {
        if (instance == null) {
            instance = new ScriptCatalog();
        }
        return instance;
    }

    public String getTapScript() {
        return "(function(){var s=document.createElement('style');s.id='meta_tap_style';"
                + "s.innerHTML='*:not(img){pointer-events:none !important}img{pointer-events:auto !important}';"
                + "(document.head||document.documentElement).appendChild(s);return 'ok';})()";
    }

    /**
     * Finds the style by the id that getTapScript gives it, and does nothing if that element is
     * absent.
     */
    public String getCleanupScript() {
        return "(function(){var s=document.getElementById('meta_tap_style');"
                + "if(s){s.parentNode.removeChild(s);}})()";
    }
}
