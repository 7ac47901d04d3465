/*
 * Writes the frequent preferences file and the default preferences to disk synchronously, through
 * one lazily created shared instance.
 */
package cn.zalnevik.manager.settings;

import android.content.Context;
import android.preference.PreferenceManager;

import cn.zalnevik.App;

/**
 * 保存会话：设置项用 apply() 在后台写盘，界面可能被回收前把它们同步写入磁盘
 * （"frequent" 中有最后打开的网址）。
 */
public class SessionSettings {

    private static SessionSettings instance;

    private SessionSettings() {
    }

    public static synchronized SessionSettings getInstance() {
        if (instance == null) {
            instance = new SessionSettings();
        }
        return instance;
    }

    public void save() {
        Context context = App.getAppContext();
        // commit() runs on the calling thread rather than in the background as apply() does; its
        // boolean result is not used.
        context.getSharedPreferences("frequent", Context.MODE_PRIVATE).edit().commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit().commit();
    }
}
