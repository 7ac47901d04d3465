/*
 * Supplies JavaScript snippets and raw-resource text for a page script through one lazily built
 * shared instance. buildTransScript combines the app-wide auto-convert setting with an HTTP check
 * on the URL. The title and cancel label are fetched through FileUtils.readRawText on every call.
 */
package cn.zalnevik.h.script;

import cn.zalnevik.R;
import cn.zalnevik.h.settings.AppSettings;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.UrlUtils2;

public class ScriptHelper {
    private final String transScript = "metaTransType(%s);";
    private final String catalogScript = "openCatalog();";
    private static ScriptHelper instance;

    private ScriptHelper() {
    }

    public static ScriptHelper getInstance() {
        // Builds the instance lazily on first call. The second null check inside the lock keeps
        // two threads that both saw null from each constructing one.
        if (instance == null) {
            synchronized (ScriptHelper.class) {
                if (instance == null) {
                    instance = new ScriptHelper();
                }
            }
        }
        return instance;
    }

    /**
     * 构建转换script
     */
    public String buildTransScript(String url) {
        // The flag is true only when auto-convert is on and the URL passes the HTTP check. For
        // example, auto-convert on with a non-HTTP URL formats to metaTransType(false);.
        boolean autoTrans = AppSettings.getInstance().isAutoTrans()
                && UrlUtils2.isHttpUrl(url);
        return String.format(transScript, autoTrans);
    }

    public String getTitle() {
        return FileUtils.readRawText(R.raw.h_script_title);
    }

    public String getCatalogScript() {
        return catalogScript;
    }

    public String getCancelLabel() {
        return FileUtils.readRawText(R.raw.h_script_cancel);
    }

}
