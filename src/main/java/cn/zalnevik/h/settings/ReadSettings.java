/*
 * Holds reader display and behavior preferences in one shared instance over the app data store.
 * Nothing is cached: setters write straight to the store and getters read it back, several of them
 * replacing an invalid or out-of-range value with a fixed default. Default background colors come
 * from a resource array loaded once when the class is initialized. buildSettingItems exports the
 * values as the getters resolve them.
 */
package cn.zalnevik.h.settings;

import android.graphics.Color;
import android.text.TextUtils;

import cn.zalnevik.App;
import cn.zalnevik.R;
import cn.zalnevik.helper.Preferences;
import cn.zalnevik.model.SettingItem;
import cn.zalnevik.util.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public class ReadSettings {
    /**
     * Loaded in the static initializer from R.array.back_color_hex. getBackgroundColor indexes
     * entry 2, so the array needs at least three entries.
     */
    public static final String[] colorDefaults = ResourceUtils.getStringArray2(R.array.back_color_hex);
    private final String backgroundColorKey = "READ_BACKGROUND_COLOR";
    private final String backgroundImageKey = "READ_BACKGROUND_IMAGE";
    private final String backgroundAlphaKey = "READ_BACKGROUND_ALPHA";
    private final String lineHeightKey = "READ_LINE_HEIGHT";
    private final String fontSizeKey = "READ_FONT_SIZE";
    private final String fontColorKey = "READ_FONT_COLOR";
    private final String alwaysNextKey = "READ_ALWAYS_NEXT";
    private final String jsEnableKey = "READ_JS_ENABLE";
    private final String speedRateKey = "READ_SPEED_RATE";
    private final String screenLightKey = "READ_SCREEN_LIGHT";
    private final String autoLightKey = "READ_AUTO_LIGHT";
    private final String screenOnKey = "READ_SCREEN_ON";
    private final String loadNextKey = "READ_LOAD_NEXT";
    private final String loadCatalogKey = "READ_LOAD_CATALOG";
    private final String scrollSpeedKey = "READ_SCROLL_SPEED";
    private final String nextPageKey = "READ_NEXT_PAGE";
    private final String exportNumKey = "READ_EXPORT_NUM";
    private Preferences prefs;
    private static ReadSettings instance;

    private ReadSettings() {
        prefs = App.getDataStore();
    }

    public static ReadSettings getInstance() {
        // Builds the instance lazily on first call. The second null check inside the lock keeps
        // two threads that both saw null from each constructing one.
        if (instance == null) {
            synchronized (ReadSettings.class) {
                if (instance == null) {
                    instance = new ReadSettings();
                }
            }
        }
        return instance;
    }

    /**
     * 验证色彩值的合法性
     */
    private boolean isValidColor(String color) {
        // Returns false for null or "" without parsing. Anything else counts as valid only if
        // Color.parseColor accepts it: "#404040" passes, while a malformed string throws and
        // yields false.
        boolean ret = false;
        if (!TextUtils.isEmpty(color)) {
            try {
                // 尝试解析Color，如果错误则捕获exception
                Color.parseColor(color);
                ret = true;
            } catch (Exception e) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Setters store values unchecked; range and color checks happen only in the getters.
     */
    public void setLineHeight(float lineHeight) {
        prefs.putFloat(lineHeightKey, lineHeight);
    }

    public void setScrollSpeed(int scrollSpeed) {
        prefs.putInt(scrollSpeedKey, scrollSpeed);
    }

    public void setFontColor(String fontColor) {
        prefs.putString(fontColorKey, fontColor);
    }

    public void setAlwaysNext(boolean alwaysNext) {
        prefs.putBoolean(alwaysNextKey, alwaysNext);
    }

    /**
     * Turns auto light, JavaScript, next loading and catalog loading on. Colors, sizes and other
     * values are left as stored.
     */
    public void resetDefaults() {
        setAutoLight(true);
        setJsEnable(true);
        setLoadNext(true);
        setLoadCatalog(true);
    }

    public void setBackgroundImage(String backgroundImage) {
        prefs.putString(backgroundImageKey, backgroundImage);
    }

    public void setJsEnable(boolean jsEnable) {
        prefs.putBoolean(jsEnableKey, jsEnable);
    }

    public void setSpeedRate(float speedRate) {
        prefs.putFloat(speedRateKey, speedRate);
    }

    public void setBackgroundAlpha(int backgroundAlpha) {
        prefs.putInt(backgroundAlphaKey, backgroundAlpha);
    }

    /**
     * Accepts 10 to 100 inclusive. A stored 50 gives 50, while 5 or 150 give 25.
     */
    public int getScrollSpeed() {
        final int scrollSpeed = prefs.getInt(scrollSpeedKey);
        return (scrollSpeed >= 10 && scrollSpeed <= 100) ? scrollSpeed : 25;
    }

    public void setBackgroundColor(String backgroundColor) {
        prefs.putString(backgroundColorKey, backgroundColor);
    }

    public void setAutoLight(boolean autoLight) {
        prefs.putBoolean(autoLightKey, autoLight);
    }

    public void setFontSize(int fontSize) {
        prefs.putInt(fontSizeKey, fontSize);
    }

    public boolean isAlwaysNext() {
        return prefs.getBoolean(alwaysNextKey);
    }

    public String getNextPageOf(String url) {
        return getNextPage();
    }

    public void setScreenOn(boolean screenOn) {
        prefs.putBoolean(screenOnKey, screenOn);
    }

    public void setScreenLight(int screenLight) {
        prefs.putInt(screenLightKey, screenLight);
    }

    public String getFontColor() {
        String fontColor = prefs.getString(fontColorKey);
        // Falls back to "#404040" when the stored value is null, empty or not a color
        // Color.parseColor understands.
        return isValidColor(fontColor)? fontColor : "#404040";
    }

    public void setNextPage(String nextSelector) {
        prefs.putString(nextPageKey, nextSelector);
    }

    public void setLoadNext(boolean loadNext) {
        prefs.putBoolean(loadNextKey, loadNext);
    }

    public String getBackgroundImage() {
        return prefs.getString(backgroundImageKey);
    }

    public void setLoadCatalog(boolean loadCatalog) {
        prefs.putBoolean(loadCatalogKey, loadCatalog);
    }

    public String getBackgroundColor() {
        // init with a default value
        String backgroundColor = prefs.getString(backgroundColorKey);
        // Only null is replaced, by the third default color. An empty or malformed stored string
        // is returned unchanged, unlike in getFontColor.
        if (backgroundColor == null) {
            backgroundColor = colorDefaults[2];
        }
        return backgroundColor;
    }

    public int getBackgroundAlpha() {
        final int a = prefs.getInt(backgroundAlphaKey);
        // Alpha must lie in 0 to 255. A stored 200 gives 200, while -1 or 300 give 127.
        return (a >= 0 && a <= 255) ? a : 127;
    }

    public int getFontSize() {
        final int fontSize = prefs.getInt(fontSizeKey);
        // Any non-positive size, such as 0, becomes 20; there is no upper bound.
        return (fontSize <= 0) ? 20 : fontSize;
    }

    public float getLineHeight() {
        final float lineHeight = prefs.getFloat(lineHeightKey);
        // Zero or negative heights become 1.7.
        return (lineHeight > 0) ? lineHeight : 1.7f;
    }

    public boolean isJsEnable() {
        return prefs.getBoolean(jsEnableKey);
    }

    public float getSpeedRate() {
        final float f =  prefs.getFloat(speedRateKey);
        // A rate of 0 or below becomes 1.
        return (f > 0)? f : 1f;
    }

    public boolean isAutoLight() {
        return prefs.getBoolean(autoLightKey);
    }

    public int getScreenLight() {
        int screenLight = prefs.getInt(screenLightKey);
        // Zero or negative brightness becomes 100; larger values are not capped.
        return (screenLight > 0) ? screenLight : 100;
    }

    public boolean isScreenOn() {
        return prefs.getBoolean(screenOnKey);
    }

    public boolean isLoadNext() {
        return prefs.getBoolean(loadNextKey);
    }

    public boolean isLoadCatalog() {
        return prefs.getBoolean(loadCatalogKey);
    }

    public String getNextPage() {
        return prefs.getString(nextPageKey);
    }

    /** 导出数量 */
    public void incrementExportNum() {
        // Reads the stored count and writes it back plus one, so starting from 4 the store holds
        // 5. The read and the write are separate store calls.
        prefs.putInt(exportNumKey, getExportNum() + 1);
    }

    public int getExportNum() {
        return prefs.getInt(exportNumKey);
    }

    /**
     * 构建设置项列表
     */
    public List<SettingItem> buildSettingItems() {
        // Values go through the normalizing getters. A stored scroll speed of 5 is exported as 25,
        // and a null next-page selector or background image is exported as the text "null".
        List<SettingItem> items = new ArrayList<SettingItem>();
        //READ_BACKGROUND_ALPHA
        items.add(new SettingItem("READ_BACKGROUND_ALPHA", "int", String.valueOf(getBackgroundAlpha())));
        //READ_NEXT_PAGE
        items.add(new SettingItem("READ_NEXT_PAGE", "string", String.valueOf(getNextPage())));
        //READ_SCROLL_SPEED
        items.add(new SettingItem("READ_SCROLL_SPEED", "int", String.valueOf(getScrollSpeed())));
        //READ_LOAD_NEXT
        items.add(new SettingItem("READ_LOAD_NEXT", "boolean", String.valueOf(isLoadNext())));
        //READ_ALWAYS_NEXT
        items.add(new SettingItem("READ_ALWAYS_NEXT", "boolean", String.valueOf(isAlwaysNext())));
        //READ_AUTO_LIGHT
        items.add(new SettingItem("READ_AUTO_LIGHT", "boolean", String.valueOf(isAutoLight())));
        //READ_BACKGROUND_COLOR
        items.add(new SettingItem("READ_BACKGROUND_COLOR", "string", String.valueOf(getBackgroundColor())));
        //READ_BACKGROUND_IMAGE
        items.add(new SettingItem("READ_BACKGROUND_IMAGE", "string", String.valueOf(getBackgroundImage())));
        //READ_FONT_COLOR
        items.add(new SettingItem("READ_FONT_COLOR", "string", String.valueOf(getFontColor())));
        //READ_FONT_SIZE
        items.add(new SettingItem("READ_FONT_SIZE", "int", String.valueOf(getFontSize())));
        //READ_JS_ENABLE
        items.add(new SettingItem("READ_JS_ENABLE", "boolean", String.valueOf(isJsEnable())));
        //READ_LINE_HEIGHT
        items.add(new SettingItem("READ_LINE_HEIGHT", "float", String.valueOf(getLineHeight())));
        //READ_LOAD_CATALOG
        items.add(new SettingItem("READ_LOAD_CATALOG", "boolean", String.valueOf(isLoadCatalog())));
        //READ_SCREEN_LIGHT
        items.add(new SettingItem( "READ_SCREEN_LIGHT", "int", String.valueOf(getScreenLight())));
        //READ_SCREEN_ON
        items.add(new SettingItem("READ_SCREEN_ON", "boolean", String.valueOf(isScreenOn())));
        //READ_SPEED_RATE
        items.add(new SettingItem("READ_SPEED_RATE", "float", String.valueOf(getSpeedRate())));
        return items;
    }
}
