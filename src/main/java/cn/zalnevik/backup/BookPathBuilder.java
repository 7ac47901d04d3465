/*
 * Builds page-injection script text by concatenating fragments from several script singletons;
 * each public method returns script source. The ad-hiding parts are added only when AdFilter is
 * enabled for the URL. Each method keeps a fixed fragment order.
 */
package cn.zalnevik.backup;

import cn.zalnevik.dao.ScriptDao;
import cn.zalnevik.h.script.PageScripts;
import cn.zalnevik.h.script.ScrollScripts;
import cn.zalnevik.h.script.ScriptHelper;
import cn.zalnevik.h.script.SelectorScripts;
import cn.zalnevik.h.script.SlideScripts;
import cn.zalnevik.h.script.StringBundle;
import cn.zalnevik.util.UrlUtils2;

import java.util.HashSet;

public class BookPathBuilder {

    private static BookPathBuilder instance;

    private BookPathBuilder() {}

    public static BookPathBuilder getInstance() {
        if(instance == null) {
            synchronized (BookPathBuilder.class) {
                if(instance == null) {
                    instance = new BookPathBuilder();
                }
            }
        }
        return instance;
    }

    /**
     * Returns "" when ad filtering is off for url. Otherwise it returns the show-text script
     * followed by one hide script for each selector stored for the URL's host. A null selector set
     * yields only the show-text script.
     */
    private String buildChapterKeys(String url) {
        if(!AdFilter.getInstance().isEnabledFor(url)) {
            return "";
        }
        String source = UrlUtils2.extractHost(url);
        HashSet<String> selectors = AdFilter.getInstance().getSelectors(source);
        StringBuilder builder = new StringBuilder();
        builder.append(SelectorScripts.getInstance().getShowText());
        if(selectors != null) {
            for (String selector : selectors) {
                builder.append(SelectorScripts.getInstance().buildHideScript(selector));
            }
        }
        return builder.toString();
    }

    /**
     * Uses the same enable check as above. The result is the host's selector script followed by
     * the formatted blocked-URL list for the full url.
     */
    private String buildBookPrefix(String url) {
        if(!AdFilter.getInstance().isEnabledFor(url)) {
            return "";
        }
        String source = UrlUtils2.extractHost(url);
        String selector = SelectorScripts.getInstance().checkSelector(source);
        String hide = AdFilter.getInstance().getBlockedUrls(url);
        return selector + SelectorScripts.getInstance().formatHide(hide);
    }

    public String getBookDirPath(String url) {
        StringBundle bundle = StringBundle.getInstance();
        return bundle.getCombined() + ScriptDao.getInstance().matchHeadScripts(url)
                + ScriptHelper.getInstance().getTitle();
    }

    /**
     * The title argument is used as the page URL for head-script matching, ad filtering and the
     * translation script. The order is: combined bundle, head scripts, ad prefix, theme, slide,
     * delayed scroll, translation.
     */
    public String getChapterPath(String title, String href) {
        StringBundle bundle = StringBundle.getInstance();
        return bundle.getCombined() + ScriptDao.getInstance().matchHeadScripts(title)
                + buildBookPrefix(title)
                + PageScripts.getInstance().themeScript()
                + SlideScripts.getInstance().buildSlideScript()
                + ScrollScripts.getInstance().buildDelayScript(title, href)
                + ScriptHelper.getInstance().buildTransScript(title);
    }

    /**
     * Here the loading hook comes first. The ad part uses per-selector hide scripts instead of the
     * blocked-URL prefix.
     */
    public String getIndexPath(String title) {
        return PageScripts.getInstance().loadingHookScript()
                + buildChapterKeys(title)
                + ScriptDao.getInstance().matchScripts(title);
    }
}
