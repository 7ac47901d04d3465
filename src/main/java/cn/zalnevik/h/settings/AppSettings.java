/*
 * Keeps the app-level behavior switches in one shared instance. Most booleans are read from the
 * data store once at construction and then served from fields, and the setters for those fields
 * write the field and the store together. The auto-convert flag has no setter; it is derived from
 * the sniffer and manual-convert switches and rewritten whenever either changes. Player, Dm,
 * recover and translate values bypass the fields and hit the store on every read.
 * buildSettingItems flattens the current values into key, type and string-value items.
 */
package cn.zalnevik.h.settings;

import cn.zalnevik.App;
import cn.zalnevik.helper.Preferences;
import cn.zalnevik.model.SettingItem;

import java.util.ArrayList;
import java.util.List;

/**
 * App模块的setting信息
 *
 */
public class AppSettings {
    /** 是否自动转换*/
    private boolean autoTrans;
    /** 是否允许滑动*/
    private boolean slide;
    /** 是否简繁体都转*/
    private boolean transWord;
    /** 是否手动转换*/
    private boolean trans;
    /** 是否开启浏览器嗅探*/
    private boolean sniffer;
    /** 是否预加载*/
    private boolean preload;
    /** 是否音量键换页*/
    private boolean voiceTurn;

    private static AppSettings instance;
    private Preferences prefs;

    /**
     * Loads the stored auto-convert flag as is rather than recomputing it, so it matches the
     * switches only if the last write went through updateAutoTrans.
     */
    private AppSettings() {
        prefs = App.getDataStore();
        autoTrans = prefs.getBoolean("SETTING_AUTOTRANS");
        slide = prefs.getBoolean("SETTING_SLIDE");
        transWord = prefs.getBoolean("SETTING_TRANSWORD");
        trans = prefs.getBoolean("SETTING_TRANS");
        sniffer = prefs.getBoolean("SETTING_SNIFFER");
        preload = prefs.getBoolean("SETTING_PRELOAD");
        voiceTurn = prefs.getBoolean("SETTING_VOICETURN");
    }

    /**
     * Builds the instance lazily on first call. The second null check inside the lock keeps two
     * threads that both saw null from each constructing one.
     */
    public static AppSettings getInstance() {
        if (instance == null) {
            synchronized (AppSettings.class) {
                if (instance == null) {
                    instance = new AppSettings();
                }
            }
        }
        return instance;
    }

    public void setPlayer(String player) {
        prefs.putString("SETTING_PLAYER", player);
    }

    public void setVoiceTurn(boolean voiceTurn) {
        this.voiceTurn = voiceTurn;
        prefs.putBoolean("SETTING_VOICETURN", voiceTurn);
    }

    /**
     * After this, trans and sniffer are both true, so the derived autoTrans is true as well. Voice
     * turn, preload and the word switch keep their values.
     */
    public void resetDefaults() {
        setTrans(true);
        setSniffer(true);
        updateAutoTrans();
        setSlide(true);
    }

    public void setDm(String dm) {
        prefs.putString("SETTING_DM", dm);
    }

    public void setTransWord(boolean transWord) {
        this.transWord = transWord;
        prefs.putBoolean("SETTING_TRANSWORD", transWord);
    }

    public void setSlide(boolean slide) {
        this.slide = slide;
        prefs.putBoolean("SETTING_SLIDE", slide);
    }

    public boolean isVoiceTurn() {
        return voiceTurn;
    }

    public void setRecover(boolean recover) {
        prefs.putBoolean("SETTING_RECOVER", recover);
    }

    public boolean isAutoTrans() {
        return autoTrans;
    }

    /**
     * 转换状态改变update
     */
    public void updateAutoTrans() {
        // Either switch is enough: trans false with sniffer true still gives true, and only both
        // false gives false. The result is persisted so the constructor reloads the same value.
        autoTrans = isSniffer() || isTrans();
        prefs.putBoolean("SETTING_AUTOTRANS", autoTrans);
    }

    /**
     * Recomputes auto-convert after storing, so the derived flag follows this switch at once.
     */
    public void setTrans(boolean trans) {
        this.trans = trans;
        prefs.putBoolean("SETTING_TRANS", trans);
        updateAutoTrans();
    }

    public String getPlayer() {
        return prefs.getString("SETTING_PLAYER");
    }

    public void setSniffer(boolean sniffer) {
        this.sniffer = sniffer;
        prefs.putBoolean("SETTING_SNIFFER", sniffer);
        updateAutoTrans();
    }

    public String getDm() {
        return prefs.getString("SETTING_DM");
    }

    public void setPreload(boolean preload) {
        this.preload = preload;
        prefs.putBoolean("SETTING_PRELOAD", preload);
    }

    public int getTranslate() {
        return prefs.getInt("SETTING_TRANSLATE");
    }

    public boolean isTransWord() {
        return transWord;
    }

    public boolean isSlide() {
        return slide;
    }

    public boolean isRecover() {
        return prefs.getBoolean("SETTING_RECOVER");
    }

    public boolean isTrans() {
        return trans;
    }

    public boolean isSniffer() {
        return sniffer;
    }

    public boolean isPreload() {
        return preload;
    }

    /**
     * 构建设置项列表
     */
    public List<SettingItem> buildSettingItems() {
        // Each value passes through String.valueOf, so a null string setting such as Dm is
        // exported as the text "null". The type tags tell a reader how to parse each value back.
        List<SettingItem> items = new ArrayList<SettingItem>();
        //SETTING_AUTOTRANS
        items.add(new SettingItem("SETTING_AUTOTRANS", "boolean", String.valueOf(isAutoTrans())));
        //SETTING_DM
        items.add(new SettingItem("SETTING_DM", "string", String.valueOf(getDm())));
        //SETTING_PLAYER
        items.add(new SettingItem("SETTING_PLAYER", "string", String.valueOf(getPlayer())));
        //SETTING_PRELOAD
        items.add(new SettingItem("SETTING_PRELOAD", "boolean", String.valueOf(isPreload())));
        //SETTING_RECOVER
        items.add(new SettingItem("SETTING_RECOVER", "boolean", String.valueOf(isRecover())));
        //SETTING_SLIDE
        items.add(new SettingItem("SETTING_SLIDE", "boolean", String.valueOf(isSlide())));
        //SETTING_SNIFFER
        items.add(new SettingItem("SETTING_SNIFFER", "boolean", String.valueOf(isSniffer())));
        //SETTING_TRANS
        items.add(new SettingItem("SETTING_TRANS", "boolean", String.valueOf(isTrans())));
        //SETTING_TRANSLATE
        items.add(new SettingItem("SETTING_TRANSLATE", "int", String.valueOf(getTranslate())));
        //SETTING_TRANSWORD
        items.add(new SettingItem("SETTING_TRANSWORD", "boolean", String.valueOf(isTransWord())));
        //SETTING_VOICETURN
        items.add(new SettingItem("SETTING_VOICETURN", "boolean", String.valueOf(isVoiceTurn())));
        return items;
    }
}
