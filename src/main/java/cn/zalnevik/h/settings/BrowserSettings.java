/*
 * Holds the browser preferences in one shared instance over two stores: the app data store for
 * settings and a separate store named "frequent" for the last visited URL. Search engine, image,
 * history and fullscreen flags are cached at construction and kept in step by their setters.
 * Desktop mode, rotation, user-agent type, custom search and clear array are read from the store
 * each time. getUserAgent and getSearchEngine resolve stored values into usable ones, and
 * buildSettingItems exports the resolved values.
 */
package cn.zalnevik.h.settings;

import android.text.TextUtils;

import cn.zalnevik.App;
import cn.zalnevik.R;
import cn.zalnevik.helper.Preferences;
import cn.zalnevik.dao.StorageDao;
import cn.zalnevik.dao.UserAgentDao;
import cn.zalnevik.model.SettingItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class BrowserSettings {
    /**
     * The key constants and searchIds are declared below but are set before this body runs,
     * because Java runs field initializers ahead of the constructor body. A null stored user agent
     * is normalized to an empty string.
     */
    private BrowserSettings() {
        prefs = App.getDataStore();
        frequentPrefs = new Preferences(frequentPrefName);
        searchEngine = prefs.getInt(searchKey);
        userAgent = prefs.getString(uaKey) == null ? "" : prefs.getString(uaKey);
        noImage = prefs.getBoolean(noImageKey);
        noRecord = prefs.getBoolean(noRecordKey);
        fullscreen = prefs.getBoolean(fullscreenKey);
    }

    public static BrowserSettings getInstance() {
        if (instance == null) {
            synchronized (BrowserSettings.class) {
                if (instance == null) {
                    instance = new BrowserSettings();
                }
            }
        }
        return instance;
    }

    /**
     * Desktop mode overrides everything with a fixed desktop Chrome string. Otherwise a per-URL
     * type from StorageDao wins, and a per-URL type of 0 falls back to the global type from
     * getUserAgentType. UserAgentDao then maps the type to a string, with "" passed as the
     * default.
     */
    public String getUserAgent(String url) {
        String userAgent;
        if (isDesktop()) {
            userAgent = "Mozilla/5.0 (Windows NT 10.0; WOW64) " +
                    "AppleWebkit/537.36(KHTML,like Gecko) Chrome/47.0.2526.73 Safari/537.36";
        } else {
            /** 获取特定的User Agent类型 */
            int type = StorageDao.getInstance().getInt(url, "user_agent");
            if (type == 0) type = getUserAgentType();
            /** 根据类型，获取User Agent*/
            userAgent = UserAgentDao.getInstance().getAgentOrDefault(type, "");
        }
        return userAgent;
    }

    public void setUserAgentType(int userAgent) {
        prefs.putInt(userAgentKey, userAgent);
    }

    public void setDesktop(boolean desktop) {
        prefs.putBoolean(desktopKey, desktop);
    }

    /**
     * Resets to Google, whereas getSearchEngine falls back to the default engine for ids it does not know.
     */
    public void resetSearch() {
        setSearchEngine(R.drawable.g_engine_google);
    }

    /**
     * Updates the cached id used by getSearchEngine as well as the store. The id is not checked
     * here; validation happens only on read.
     */
    public void setSearchEngine(int searchEngine) {
        this.searchEngine = searchEngine;
        prefs.putInt(searchKey, searchEngine);
    }

    public void setCustomSearch(String customUrl) {
        prefs.putString(customSearchKey, customUrl);
    }

    public void setRotate(boolean rotate) {
        prefs.putBoolean(rotateKey, rotate);
    }

    public int getUserAgentType() {
        return prefs.getInt(userAgentKey);
    }

    /**
     * Writes to the separate frequent store, not the main data store, so this value is not part of
     * buildSettingItems.
     */
    public void setLastUrl(String url) {
        frequentPrefs.putString(lastUrlKey, url);
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
        prefs.putBoolean(fullscreenKey, fullscreen);
    }

    public String getCustomSearch() {
        String customUrl = prefs.getString(customSearchKey);
        return customUrl == null ? "" : customUrl;
    }

    public void setClearArray(String clearArray) {
        prefs.putString(clearArrayKey, clearArray);
    }

    public void setNoImage(boolean noImage) {
        this.noImage = noImage;
        prefs.putBoolean(noImageKey, noImage);
    }

    /**
     * TextUtils.isEmpty covers both null and "", so a missing or empty stored URL falls back to
     * the home page from LayoutSettings.
     */
    public String getLastUrl() {
        String url = frequentPrefs.getString(lastUrlKey);
        if (TextUtils.isEmpty(url)) {
            return LayoutSettings.getInstance().getHome();
        } else {
            return url;
        }
    }

    public void setNoRecord(boolean noRecord) {
        this.noRecord = noRecord;
        prefs.putBoolean(noRecordKey, noRecord);
    }

    public boolean isDesktop() {
        return prefs.getBoolean(desktopKey);
    }

    /**
     * Only ids in searchIds pass; an unset or stale id, e.g. 0, maps to the default engine. The int is
     * boxed to Integer for contains, which matches the boxed ids in the set.
     */
    public int getSearchEngine() {
        if (searchIds.contains(searchEngine)) {
            return searchEngine;
        } else {
            return R.drawable.g_engine_zalnevik;
        }
    }

    public boolean isRotate() {
        return prefs.getBoolean(rotateKey);
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public boolean isNoImage() {
        return noImage;
    }

    public boolean isNoRecord() {
        return noRecord;
    }

    public String getClearArray() {
        return prefs.getString(clearArrayKey);
    }

    private final String frequentPrefName = "frequent";
    private final String lastUrlKey = "BROWSER_LASTURL";
    /** User Agent类型*/
    private final String uaKey = "SETTING_UA";
    /** 自定义的User Agent*/
    @SuppressWarnings("unused")
    private final String customUaKey = "SETTING_CUSTOMUA";
    private final String searchKey = "BROWSER_SEARCH";
    private final String customSearchKey = "SETTING_CUSTOMSEARCH";
    private final String userAgentKey = "SETTING_USER_AGENT";
    private final String desktopKey = "SETTING_DESKTOP";
    private final String clearArrayKey = "SETTING_CLEAR_ARRAY";
    private final String noImageKey = "BROWSER_NOIMAGE";
    private final String noRecordKey = "BROWSER_NORECORD";
    private final String fullscreenKey = "BROWSER_FULLSCREEN";
    private final String rotateKey = "BROWSER_ROTATE";
    /**
     * Accepted engine ids, filled by an instance initializer of an anonymous HashSet, with ints
     * boxed to Integer on add. The Google id set by resetSearch is among them, so a reset survives
     * validation.
     */
    private final HashSet searchIds = new HashSet() {{
        add(R.drawable.g_engine_zalnevik);
        add(R.drawable.g_engine_so);
        add(R.drawable.g_engine_uc);
        add(R.drawable.g_engine_sogou);
        add(R.drawable.g_engine_baidu);
        add(R.drawable.g_engine_google);
        add(R.drawable.g_engine_novel);
        add(R.drawable.g_engine_bing);
        add(R.drawable.g_engine_custom);
        add(R.drawable.g_engine_mijisou);
    }};
    private static BrowserSettings instance;
    private Preferences prefs;
    private Preferences frequentPrefs;

    /**
     * Cached copies loaded in the constructor. searchEngine holds the raw stored id, which
     * getSearchEngine still validates.
     */
    private int searchEngine;
    private String userAgent;
    private boolean noImage;
    private boolean noRecord;
    private boolean fullscreen;

    /** 构建设置项列表*/
    public List<SettingItem> buildSettingItems() {
        // Values come from the resolving getters, so BROWSER_SEARCH exports the validated engine
        // id rather than the raw stored one, and a null clear array is exported as "null". The
        // last URL and the desktop flag are not included.
        List<SettingItem> items = new ArrayList<SettingItem>();
        //SETTING_CLEAR_ARRAY
        items.add(new SettingItem("SETTING_CLEAR_ARRAY", "string", String.valueOf(getClearArray())));
        //SETTING_CUSTOMSEARCH
        items.add(new SettingItem("SETTING_CUSTOMSEARCH", "string", String.valueOf(getCustomSearch())));
        //SETTING_USER_AGENT
        items.add(new SettingItem("SETTING_USER_AGENT", "int", String.valueOf(getUserAgentType())));
        //BROWSER_FULLSCREEN
        items.add(new SettingItem("BROWSER_FULLSCREEN", "boolean", String.valueOf(isFullscreen())));
        //BROWSER_NOIMAGE
        items.add(new SettingItem("BROWSER_NOIMAGE", "boolean", String.valueOf(isNoImage())));
        //BROWSER_NORECORD
        items.add(new SettingItem("BROWSER_NORECORD", "boolean", String.valueOf(isNoRecord())));
        //BROWSER_ROTATE
        items.add(new SettingItem("BROWSER_ROTATE", "boolean", String.valueOf(isRotate())));
        //BROWSER_SEARCH
        items.add(new SettingItem("BROWSER_SEARCH", "int", String.valueOf(getSearchEngine())));
        return items;
    }
}
