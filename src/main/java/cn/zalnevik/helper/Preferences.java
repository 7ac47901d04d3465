/*
 * Thin wrapper over SharedPreferences. The no-argument constructor opens the app's default
 * preferences, and the named constructor opens a private file; both go through App's context. Each
 * put takes a fresh editor and calls apply, so the disk write is asynchronous but the value is
 * visible to gets immediately. Getters return fixed defaults for missing keys (null, 0, 0f, 0L,
 * false), so a stored zero or false cannot be told apart from an absent key.
 */
package cn.zalnevik.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cn.zalnevik.App;

public class Preferences {
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    @SuppressLint("CommitPrefEdits")
    public Preferences() {
        prefs = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
        editor = prefs.edit();
    }

    public Preferences(String name) {
        prefs = App.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public void putFloat(String key, float value) {
        // The editor is replaced on every write, so a put never carries changes staged by an
        // earlier editor.
        editor = prefs.edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    public void putInt(String key, int value) {
        editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public void putLong(String key, long value) {
        editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public void putString(String key, String value) {
        editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public void putBoolean(String key, boolean value) {
        editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public float getFloat(String key) {
        return prefs.getFloat(key, 0f);
    }

    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    public long getLong(String key) {
        return prefs.getLong(key, 0);
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }
}
