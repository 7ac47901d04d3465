/*
 * Holds the user-agent type and search-engine choice in one shared instance, on keys separate from
 * the browser settings. Nothing is cached: each getter reads the data store, so a setter's value
 * is seen by the next read. getUserAgent and getSearchEngine turn raw stored values into usable
 * ones, and buildSettingItems exports those resolved values.
 */
package cn.zalnevik.h.settings;

import cn.zalnevik.App;
import cn.zalnevik.R;
import cn.zalnevik.helper.Preferences;
import cn.zalnevik.dao.StorageDao;
import cn.zalnevik.dao.UserAgentDao;
import cn.zalnevik.model.SettingItem;
import cn.zalnevik.util.AppFlavor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class MetaSettings {
    private final String metaUaKey = "META_UA";
    private final String metaUserAgentKey = "META_USER_AGENT";
    @SuppressWarnings("unused")
    private final String customUaKey = "META_CUSTOMUA";
    private final String searchKey = "META_SEARCH";
    private final String customSearchKey = "META_CUSTOMSEARCH";
    private Preferences prefs;
    private static MetaSettings instance;
    /**
     * Accepted engine ids, boxed to Integer by the anonymous HashSet initializer. getSearchEngine
     * returns a stored id unchanged only when it is listed here.
     */
    private final HashSet searchIds = new HashSet() {{
        add(R.drawable.g_engine_zalnevik);
        add(R.drawable.g_engine_so);
        add(R.drawable.g_engine_uc);
        add(R.drawable.g_engine_sogou);
        add(R.drawable.g_engine_baidu);
        add(R.drawable.g_engine_google);
        add(R.drawable.g_engine_bing);
        add(R.drawable.g_engine_novel);
        add(R.drawable.g_engine_custom);
        add(R.drawable.g_engine_mijisou);
    }};

    private MetaSettings() {
        prefs = App.getDataStore();
    }

    public static MetaSettings getInstance() {
        if (instance == null) {
            synchronized (MetaSettings.class) {
                if (instance == null) {
                    instance = new MetaSettings();
                }
            }
        }
        return instance;
    }

    /**
     * A per-URL type from StorageDao wins, and 0 falls back to the type stored under
     * META_USER_AGENT. There is no desktop switch here, and a fixed desktop Chrome string is the
     * default handed to UserAgentDao instead of an empty string.
     */
    public String getUserAgent(String url) {
        String userAgent;
        /** 获取特定的User Agent类型 */
        int type = StorageDao.getInstance().getInt(url, "user_agent");
        if (type == 0) type = getUserAgentType();
        /** 根据类型，获取User Agent*/
        userAgent = UserAgentDao.getInstance().getAgentOrDefault(type,
                "Mozilla/5.0 (Windows NT 10.0; WOW64) " +
                        "AppleWebkit/537.36(KHTML,like Gecko) " +
                        "Chrome/47.0.2526.73 Safari/537.36");
        return userAgent;
    }

    public void setUserAgentType(int userAgent) {
        prefs.putInt(metaUserAgentKey, userAgent);
    }

    public int getUserAgentType() {
        return prefs.getInt(metaUserAgentKey);
    }

    /**
     * Stored without checks. An id outside searchIds is replaced by a flavor-dependent engine on
     * read.
     */
    public void setSearchEngine(int searchEngine) {
        prefs.putInt(searchKey, searchEngine);
    }

    public void setCustomSearch(String customUrl) {
        prefs.putString(customSearchKey, customUrl);
    }

    /**
     * Stored ids outside searchIds fall back by flavor. Reader or book downloader gets the novel
     * engine in the audit edition and Bing otherwise. The browser gets Bing, and anything else
     * gets the default engine.
     */
    public int getSearchEngine() {
        int searchEngine = prefs.getInt(searchKey);
        if (searchIds.contains(searchEngine)) {
            return searchEngine;
        } else if (AppFlavor.isReader() || AppFlavor.isBookDownloader()) {
            return AppConfig.getInstance().isAuditEdition()? R.drawable.g_engine_novel : R.drawable.g_engine_bing;
        } else if (AppFlavor.isBrowser()) {
            return R.drawable.g_engine_bing;
        } else {
            return R.drawable.g_engine_zalnevik;
        }
    }

    /**
     * A null stored URL is returned as "", so callers and the exported item never see null.
     */
    public String getCustomSearch() {
        String customUrl = prefs.getString(customSearchKey);
        return customUrl == null ? "" : customUrl;
    }

    /** 构建设置项列表*/
    public List<SettingItem> buildSettingItems() {
        // META_SEARCH exports the resolved engine, so a stored id missing from searchIds appears
        // as its flavor fallback.
        List<SettingItem> items = new ArrayList<SettingItem>();
        //META_USER_AGENT
        items.add(new SettingItem("META_USER_AGENT", "int", String.valueOf(getUserAgentType())));
        //META_CUSTOMSEARCH
        items.add(new SettingItem("META_CUSTOMSEARCH", "string", String.valueOf(getCustomSearch())));
        //META_SEARCH
        items.add(new SettingItem("META_SEARCH", "int", String.valueOf(getSearchEngine())));
        return items;
    }
}
