/*
 * Maps page urls to scripts through wildcard patterns. Enabled user rules from the html table and
 * built-in rules from a JSON asset are indexed by a six-character slice of their pattern;
 * matchRule slides a six-character window over a url, looks each window up in both indexes and
 * confirms a hit with a full regex match. reload rebuilds the indexes on a background thread under
 * the instance lock, which matchRule and indexRule also take, and each change to the table calls
 * it. findRule opens the matched script through ResourceDao.
 */
package cn.zalnevik.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.zalnevik.App;
import cn.zalnevik.bridge.CachedResource;
import cn.zalnevik.util.ResourceStreams;
import cn.zalnevik.util.StreamUtils;
import cn.zalnevik.webapp.model.WebAppEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HtmlRuleDao {
    private static HtmlRuleDao instance;
    private SQLiteDatabase db;
    /**
     * Six-character key to enabled user rule; cleared and refilled by loadFromDb.
     */
    private HashMap<String, WebAppEntry> keywordRules = new HashMap<>();
    /**
     * Pattern to converted regex; entries are added and never removed.
     */
    private HashMap<String, String> regexCache = new HashMap<>();
    private HashMap<String, WebAppEntry> builtinRules = new HashMap<>();

    private HtmlRuleDao() {
        db = App.getDatabase();
        // The load runs on another thread, so right after construction the indexes may still be
        // empty and findRule can return null.
        reload();
    }

    public static HtmlRuleDao getInstance() {
        if (instance == null) {
            synchronized (HtmlRuleDao.class) {
                if (instance == null) {
                    instance = new HtmlRuleDao();
                }
            }
        }
        return instance;
    }

    /**
     * A slice containing '*', '.' or "://" is never used as a key.
     */
    private boolean containsWildcard(String key) {
        return key.contains("*")||key.contains(".")||key.contains("://");
    }

    private WebAppEntry parseRule(Cursor cur) {
        int id = cur.getInt(cur.getColumnIndex("id"));
        int group = cur.getInt(cur.getColumnIndex("appid"));
        String name = cur.getString(cur.getColumnIndex("keyword"));
        String pattern = cur.getString(cur.getColumnIndex("regex"));
        String script = cur.getString(cur.getColumnIndex("url"));
        String desc = cur.getString(cur.getColumnIndex("name"));
        String remark = cur.getString(cur.getColumnIndex("debug"));
        boolean enable = (cur.getInt(cur.getColumnIndex("enable")) == 1);
        return new WebAppEntry(id, group, name, pattern, script, desc, remark, enable);
    }

    // Picks the last six-character slice of the pattern that has no wildcard and is not yet a key
    private String findFreeKey(String pattern, HashMap<String, WebAppEntry> set) {
        for (int tot = pattern.length(), pos = tot - 1; pos >= 5; --pos) {
            String key = pattern.substring(pos - 5, pos + 1);
            if (!containsWildcard(key) && !set.containsKey(key)) {
                return key;
            }
        }
        return null;
    }

    private String toRegex(String pattern) {
        String regex;
        if (regexCache.containsKey(pattern)) {
            regex = regexCache.get(pattern);
        } else {
            // '*' becomes ".*" and '?' a literal question mark; other characters pass through as
            // regex syntax, so '.' matches any character.
            regex = pattern.replace("*", ".*").replace("?", "\\?");
            regexCache.put(pattern, regex);
        }
        return regex;
    }

    private synchronized void indexRule(WebAppEntry rule) {
        String key = findFreeKey(rule.pattern, keywordRules);
        // A rule with no free key is not indexed and so never matches.
        if (key != null) {
            keywordRules.put(key, rule);
        }
    }

    // User rules win at once; a built-in match is kept only if no user rule matches
    private synchronized String matchRule(String url) {
        String script = null;
        for (int i = 0, tot = url.length() - 5; i < tot; ++i) {
            String key = url.substring(i, i + 6);
            if (keywordRules.containsKey(key)) {
                WebAppEntry rule = keywordRules.get(key);
                if (url.matches(toRegex(rule.pattern))) {
                    script = rule.script;
                    break;
                }
            }
            if (builtinRules.containsKey(key)) {
                WebAppEntry rule = builtinRules.get(key);
                if (url.matches(toRegex(rule.pattern))) {
                    script = rule.script;
                }
            }
        }
        return script;
    }

    private void loadBuiltin() {
        // Built-ins are read once; later reloads keep them.
        if (builtinRules.size() != 0) {
            return;
        }
        try {
            String text = StreamUtils.readStreamText(ResourceStreams.openAsset("file:///meta_asset/html.json"));
            JSONArray json = new JSONArray(text.replace("\n", ""));
            for (int i = 0; i < json.length(); ++i) {
                JSONObject obj = json.getJSONObject(i);
                String pattern = obj.getString("regex");
                String script = obj.getString("url");
                String key = findFreeKey(pattern, builtinRules);
                builtinRules.put(key, new WebAppEntry(pattern, script));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadFromDb() {
        keywordRules.clear();
        String sql = "select * from html where enable=1";
        Cursor cur = db.rawQuery(sql, new String[0]);
        while (cur.moveToNext()) {
            // Rows are indexed in query order, so when two rules share every usable slice, the
            // later one gets no key.
            indexRule(parseRule(cur));
        }
        cur.close();
    }

    /**
     * Returns null if no pattern matches or ResourceDao opens nothing for the script.
     */
    public CachedResource findRule(String url) {
        CachedResource res = null;
        String script = matchRule(url);
        if (script != null) {
            CachedResource mine = ResourceDao.getInstance().openResource(script);
            if (mine != null) {
                res = mine;
            }
        }
        return res;
    }

    public void deleteById(int id) {
        db.execSQL("delete from html where id=?", new Object[]{id});
        reload();
    }

    public void saveRule(WebAppEntry rule) {
        rule.pattern = (rule.pattern.replace(".*", "*").replace("\\?", "?"));
        if (rule.enabled) {
            indexRule(rule);
        }
        String sql = "replace into html(id,time,appid,enable,keyword,regex,url,name,debug) values(?,?,?,?,?,?,?,?,?);";
        long time = System.currentTimeMillis();
        // The rule's createdTime serves as the row id, so saving with the same createdTime
        // replaces that row.
        db.execSQL(sql, new Object[]{rule.createdTime, time, rule.groupId, rule.enabled ? 1 : 0,
                rule.name, rule.pattern, rule.script, rule.description, rule.remark});
        // Rebuilds the index so an edited or disabled rule stops matching under its old key.
        reload();
    }

    /**
     * Returns at once; the rebuild happens later on a new thread.
     */
    public void reload() {
        new Thread() {
            @Override
            public void run() {
                synchronized (HtmlRuleDao.this) {
                    loadBuiltin();
                    loadFromDb();
                }
            }
        }.start();
    }

    public void deleteByAppId(int appId) {
        db.execSQL("delete from html where appid=?", new Object[]{appId});
        reload();
    }

    /**
     * Returns disabled rules too, straight from the table, without touching the indexes.
     */
    public List<WebAppEntry> getByAppId(int appId) {
        List<WebAppEntry> list = new ArrayList<>();
        Cursor cur = db.rawQuery("select * from html where appid=?", new String[]{String.valueOf(appId)});
        while (cur.moveToNext()) {
            list.add(parseRule(cur));
        }
        cur.close();
        return list;
    }
}
